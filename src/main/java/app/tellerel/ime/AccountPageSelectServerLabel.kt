/*
 * Renders a row label whose text follows editingServer: a collapse label while editing, and a
 * select-server prompt otherwise.
 */
package app.tellerel.ime

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.accountPageSelectServerLabel(
    editingServer: MutableState<Boolean>,
) {
    Text(text = if (editingServer.value) "收起" else "选择服务器")
}
