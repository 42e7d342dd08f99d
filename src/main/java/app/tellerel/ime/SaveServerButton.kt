/*
 * Connects the confirm button of the server switch dialog to saveServer, passing the chosen server
 * along with every form, account and sync state holder the screen shares.
 */
package app.tellerel.ime

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Confirms switching to the chosen server: closes the dialog, then saves the server.
internal class SaveServerButton(
    private val scope: CoroutineScope,
    private val context: Context,
    private val chosen: CloudServerAddress.Server,
    private val pendingServer: MutableState<CloudServerAddress.Server?>,
    private val busy: MutableState<Boolean>,
    private val editedApi: MutableState<String?>,
    private val server: MutableState<CloudServerAddress.Server>,
    private val serverAddress: MutableState<String>,
    private val serverPort: MutableState<String>,
    private val serverRemark: MutableState<String>,
    private val savedServers: MutableState<List<CloudServerAddress.Server>>,
    private val editingServer: MutableState<Boolean>,
    private val creatingServer: MutableState<Boolean>,
    private val identifier: MutableState<String>,
    private val name: MutableState<String>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val recovery: MutableState<String>,
    private val recoveryCode: MutableState<String>,
    private val status: MutableState<String>,
    private val cloud: MutableState<CloudSync.State>,
) {
    /**
     * The button passes the state holders themselves, not their current values, so saveServer
     * works on whatever the screen holds at click time.
     */
    @Composable
    operator fun invoke() {
        // Clearing pendingServer first drops the pending choice, so the confirmation closes before
        // saveServer is called.
        TextButton(onClick = {
            pendingServer.value = null
            saveServer(
                scope,
                busy,
                context,
                editedApi,
                server,
                serverAddress,
                serverPort,
                serverRemark,
                savedServers,
                editingServer,
                creatingServer,
                identifier,
                name,
                email,
                password,
                recovery,
                recoveryCode,
                status,
                cloud,
                chosen,
            )
        }, content = { Text("切换") })
    }
}
