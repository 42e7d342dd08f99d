/*
 * Draws one tappable row of a lazy lexicon list, with the entry's word above a one-line summary on
 * the left, a chevron on the right and a divider below. Tapping passes the entry and the shared
 * selected-key state to selectLexiconEntry.
 */
package app.tellerel.ime

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.LexiconRowItem(
    items: List<JdimeSession.LexiconEntry>,
    selectedKey: MutableState<String?>,
    fonts: ExternalFontText?,
    data: JdimeSession.Lexicon,
    index: Int
) {
    // The index must be within the bounds of items, or this throws.
    val entry = items[index]
    // The click lambda is remembered per selectedKey and entry, so clickable gets the same
    // instance across recompositions.
    val openEntry = remember(selectedKey, entry) { { selectLexiconEntry(entry, selectedKey) } }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = openEntry)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight lets the text column fill the space the chevron leaves.
        Column(Modifier.weight(1f)) {
            // fonts may be null, so of must be an extension that accepts a null receiver.
            Text(fonts.of(entry.word), maxLines = 1, style = MaterialTheme.typography.bodyLarge)
            Text(
                lexiconRowSummary(data, entry),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    HorizontalDivider()
}
