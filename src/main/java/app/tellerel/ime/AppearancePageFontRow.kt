/*
 * Draws one row of the external font list: a numbered name, its size in megabytes and a remove
 * button. A successful removal notifies settings, reloads the store's entries into the shared
 * fonts state and sets the status message.
 */
package app.tellerel.ime

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AppearancePageFontRow(
    private val entry: ExternalFontStore.Entry,
    private val index: Int,
    private val fontStore: ExternalFontStore,
    private val settings: Settings,
    private val fonts: MutableState<List<ExternalFontStore.Entry>>,
    private val fontMessage: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // The index is zero-based, so the first entry shows as 1.
                Text("${index + 1}. ${entry.displayName}")
                // Bytes are divided by 1024 twice and shown with one decimal, so 3,145,728 bytes
                // shows as 3.0 MB.
                Text("%.1f MB".format(entry.byteSize / 1024.0 / 1024.0), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // Settings, the list and the message change only when remove returns true; a failed
            // removal leaves them untouched.
            TextButton(onClick = remember(fontStore, entry, settings) { { if (fontStore.remove(entry.id)) { settings.notifyExternalFontsChanged(); fonts.value = fontStore.entries(); fontMessage.value = "已移除 ${entry.displayName}" } } }) { Text("移除") }
        }
    }
}
