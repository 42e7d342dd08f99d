/*
 * Builds one dropdown item per dwell choice. Clicking an item updates the shared dwell state,
 * saves it under ai_predict_dwell_ms and closes the menu.
 */
package app.tellerel.ime

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun ColumnScope.AiPolishDwellMenu(
    prefs: SharedPreferences,
    dwell: MutableIntState,
    dwellOpen: MutableState<Boolean>,
) {
    AiPredictPolicy.DWELL_CHOICES.forEach { (ms, label) ->
        val text: @Composable (() -> Unit) = { Text(label) }
        // Keyed on ms and prefs, so each item keeps the same click lambda across recompositions
        // instead of allocating a new one.
        val onClick: () -> Unit = remember(ms, prefs) {
            {
                dwell.intValue = ms.toInt()
                // Saves the value just written to the state rather than ms, so the stored and
                // in-memory values match; apply() writes asynchronously.
                prefs.edit().putInt("ai_predict_dwell_ms", dwell.intValue).apply()
                dwellOpen.value = false
            }
        }
        DropdownMenuItem(
            text = text,
            onClick = onClick,
        )
    }
}
