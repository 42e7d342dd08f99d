/*
 * Renders the model-configuration label inside a row, adding the default marker when the selected
 * profile equals the stored default profile.
 */
package app.tellerel.ime

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import org.json.JSONObject

@Composable
fun RowScope.AiPolishDefaultLabel(
    name: MutableState<String>,
    selected: MutableState<String>,
    stored: MutableState<JSONObject>,
) {
    // A missing or empty default_profile falls back to "legacy", so "legacy" counts as default
    // until another profile is stored.
    val isDefault = selected.value ==
        stored.value.optString("default_profile").ifEmpty { "legacy" }
    val tail = if (isDefault) "（默认）" else ""
    Text("模型配置：" + name.value + tail)
}
