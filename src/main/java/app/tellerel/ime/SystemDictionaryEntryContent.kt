/*
 * Renders one row of a lazy list of system dictionary entries: the word, drawn through the
 * external font text, with its code in small type beneath, and a text button on the right. The
 * class is itself a composable taking the item scope and index, so it can serve as a lazy list's
 * item content. All rows share the four mutable states handed to each button's click handler.
 */
package app.tellerel.ime

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class SystemDictionaryEntryContent(
    private val items: List<SystemDictionaryEntry>,
    private val busy: Boolean,
    private val fonts: ExternalFontText,
    private val profileState: MutableState<String>,
    private val shapeState: MutableState<InputShapeMode>,
    private val mutationState: MutableState<MutationStatus?>,
    private val confirmState: MutableState<SystemDictionaryConfirmState?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or this lookup throws.
        val entry = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The weight lets the text column take the leftover width, so the button stays at the
            // row's end.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(fonts.of(entry.word))
                Text(entry.code, style = MaterialTheme.typography.bodySmall)
            }
            // The click handler is remembered per entry and rebuilt only when the entry changes;
            // the button is disabled while busy.
            TextButton(
                onClick = remember(entry) { entry.SystemDictionaryEntryClick(profileState, shapeState, mutationState, confirmState) },
                enabled = !busy
            ) {
                entry.SystemDictionaryEntryLabel()
            }
        }
    }
}
