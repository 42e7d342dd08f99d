/*
 * Chooses the catalog button text: one label while entries is null, the other once any list, even
 * an empty one, is present.
 */
package app.tellerel.ime

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EntriesButtonLabel(private val entries: MutableState<List<RemoteCatalog.Entry>?>) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(text = if (entries.value == null) "获取目录" else "刷新目录")
    }
}
