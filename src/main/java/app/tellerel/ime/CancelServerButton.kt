/*
 * Renders a button that dismisses the pending server switch by clearing the shared pendingServer
 * state, and changes nothing else.
 */
package app.tellerel.ime

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CancelServerButton(
    private val pendingServer: MutableState<CloudServerAddress.Server?>,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { pendingServer.value = null }, content = { Text("取消") })
    }
}
