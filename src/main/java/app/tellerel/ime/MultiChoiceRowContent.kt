/*
 * Draws the rows of a multi-choice dialog from a fixed selected set. Taps report the key with the
 * inverted state through onToggle, so the caller must supply a new selected set before the
 * checkmarks change.
 */
package app.tellerel.ime

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 多选项对话框适配器：列出 labeled(label,key) 项，已选前置 ✓，点总是"切换"。
 * 上限 420dp + 内滚兜底。
 */
class MultiChoiceRowContent(
    private val options: List<Pair<String, String>>,
    private val selected: Set<String>,
    private val onToggle: (key: String, checked: Boolean) -> Unit
) {
    @Composable
    operator fun invoke() {
        Column(
            Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())
        ) {
            options.forEach { (label, key) ->
                val on = key in selected
                // Unselected rows get a full-width space prefix so their labels line up with
                // checked ones. The click lambda is remembered per key and state, so tapping a
                // checked row sends false.
                Text(
                    if (on) "✓ $label" else "　$label",
                    Modifier.fillMaxWidth()
                        .clickable(onClick = remember(onToggle, key, on) { { onToggle(key, !on) } })
                        .padding(vertical = 12.dp),
                    color = if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                )
            }
        }
    }
}
