/*
 * Runs the server deletion confirmed in the dialog. The click first clears the pending
 * deleteServer selection. A coroutine then marks the screen busy and calls CloudSync.deleteServer
 * on the IO dispatcher. On success it reloads the active server and the saved list into the form
 * fields. Either way the run ends with a status message, a refreshed cloud state and busy set back
 * to false.
 */
package app.tellerel.ime

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.tellerel.ime.CloudServerAddress.Server
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Removes the saved server entry; if it was the active server, the local login fields are cleared too.
@Composable
internal fun DeleteServerButton(
    chosen: Server,
    scope: CoroutineScope,
    context: Context,
    deleteServer: MutableState<Server?>,
    busy: MutableState<Boolean>,
    server: MutableState<Server>,
    savedServers: MutableState<List<Server>>,
    serverAddress: MutableState<String>,
    serverPort: MutableState<String>,
    serverRemark: MutableState<String>,
    editedApi: MutableState<String?>,
    password: MutableState<String>,
    recovery: MutableState<String>,
    recoveryCode: MutableState<String>,
    status: MutableState<String>,
    cloud: MutableState<CloudSync.State>,
    content: @Composable RowScope.() -> Unit,
) {
    TextButton(
        onClick = {
            deleteServer.value = null
            scope.launch {
                busy.value = true
                // This check must run before deletion, because server is reloaded afterwards and
                // would no longer show which entry was active.
                val deletingCurrent = chosen.api == server.value.api
                val result =
                        withContext(Dispatchers.IO) {
                            // runCatching turns a thrown error into a failed Result, so the
                            // coroutine still reaches the refresh and the busy reset below.
                            runCatching {
                                CloudSync.deleteServer(context, chosen)
                            }
                        }
                if (result.isSuccess) {
                    // The active server is read back from CloudSync rather than kept, so deleting
                    // the current entry picks up whatever is stored now, and the address, port and
                    // remark fields follow it.
                    server.value = CloudSync.server(context)
                    savedServers.value = CloudSync.savedServers(context)
                    serverAddress.value = server.value.displayAddress
                    serverPort.value = server.value.port
                    serverRemark.value = server.value.displayName
                    editedApi.value = null
                    if (deletingCurrent) {
                        password.value = ""
                        recovery.value = ""
                        recoveryCode.value = ""
                    }
                    status.value = "已删除服务器配置" + if (deletingCurrent) "，已恢复官网默认，请重新登录" else ""
                }
                result.exceptionOrNull()?.let {
                    status.value = "删除失败：" + it.message
                }
                // This runs whether the deletion succeeded or failed, before busy is released.
                cloud.value = withContext(Dispatchers.IO) { refreshCloudState(context) }
                busy.value = false
            }
        },
        content = content,
    )
}
