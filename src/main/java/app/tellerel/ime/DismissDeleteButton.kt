/*
 * Cancel button for the delete dialog: it sets the pending deleteServer selection to null and
 * changes no stored server.
 */
package app.tellerel.ime

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.tellerel.ime.CloudServerAddress.Server

@Composable
internal fun DismissDeleteButton(deleteServer: MutableState<Server?>, content: @Composable RowScope.() -> Unit) {
        TextButton(onClick = { deleteServer.value = null },        content = content,)
}
