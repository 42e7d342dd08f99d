/*
 * Saves the chosen cloud server off the main thread and, on success, refills the server form from
 * what was stored rather than from the chosen value. Busy stays true for the whole sequence and is
 * cleared only after cloud state is reloaded, whether the save succeeded or failed. The Boolean
 * result decides whether the typed account credentials are wiped.
 */
package app.tellerel.ime

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun accountPageSave(
    context: Context,
    chosen: CloudServerAddress.Server,
    cloud: MutableState<CloudSync.State>,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    editedApi: MutableState<String?>,
    server: MutableState<CloudServerAddress.Server>,
    serverAddress: MutableState<String>,
    serverPort: MutableState<String>,
    serverRemark: MutableState<String>,
    savedServers: MutableState<List<CloudServerAddress.Server>>,
    editingServer: MutableState<Boolean>,
    creatingServer: MutableState<Boolean>,
    identifier: MutableState<String>,
    name: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    recovery: MutableState<String>,
    recoveryCode: MutableState<String>
) {
    busy.value = true
    val result = withContext(Dispatchers.IO) {
        accountPageSaveServer(context, chosen, editedApi.value)
    }
    result.onSuccess { needsLogin ->
        val latest = CloudSync.server(context)
        server.value = latest
        serverAddress.value = latest.displayAddress
        serverPort.value = latest.port
        serverRemark.value = latest.displayName
        savedServers.value = CloudSync.savedServers(context)
        // Clearing editedApi and both editing flags closes the server editor.
        editedApi.value = null
        editingServer.value = false
        creatingServer.value = false
        // A true result means a login is needed on the newly saved server, so every typed account
        // field is cleared; false reports only the remark as saved.
        if (needsLogin) {
            identifier.value = ""
            name.value = ""
            email.value = ""
            password.value = ""
            recovery.value = ""
            recoveryCode.value = ""
            status.value = "服务器已保存。请在这台服务器重新登录并启用同步；本地个人词库保持不变。"
        } else {
            status.value = "服务器备注已保存"
        }
    }
    // On failure the form fields and editor flags keep their current values.
    result.onFailure { status.value = "保存失败：${it.message}" }
    cloud.value = withContext(Dispatchers.IO) {
        accountPageSaveCloudState(context)
    }
    busy.value = false
}
