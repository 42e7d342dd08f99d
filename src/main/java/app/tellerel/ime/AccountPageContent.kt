/*
 * Draws the sync-server part of the account card using only state holders passed in by the caller,
 * so every toggle and field edit here writes straight back into the caller's state. An expand flag
 * opens a section, and the create flag picks whether that section shows the saved-server list or a
 * form. Picking a listed server, or saving a form whose parsed server has a different api, only
 * sets pendingServer. Saving a form whose api matches the current server calls saveServer with the
 * account and sync states. The busy flag disables every control while it is set.
 */
package app.tellerel.ime

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Card content of the account page: the current sync server, the list of saved servers
 * and the form for creating or editing a server.
 */
@Composable
internal fun ColumnScope.AccountPageContent(
    serverState: MutableState<CloudServerAddress.Server>,
    busyState: MutableState<Boolean>,
    editingServerState: MutableState<Boolean>,
    creatingServerState: MutableState<Boolean>,
    savedServersState: MutableState<List<CloudServerAddress.Server>>,
    editedApiState: MutableState<String?>,
    pendingServerState: MutableState<CloudServerAddress.Server?>,
    serverAddressState: MutableState<String>,
    serverPortState: MutableState<String>,
    serverRemarkState: MutableState<String>,
    deleteServerState: MutableState<CloudServerAddress.Server?>,
    scope: CoroutineScope,
    context: Context,
    identifierState: MutableState<String>,
    nameState: MutableState<String>,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    recoveryState: MutableState<String>,
    recoveryCodeState: MutableState<String>,
    statusState: MutableState<String>,
    cloudState: MutableState<CloudSync.State>,
) {
    // Read-only delegates cover states this function never writes. The var delegates are the ones
    // the click handlers below assign to, and each assignment updates the caller's MutableState,
    // which recomposes the card.
    val server by serverState
    val busy by busyState
    var editingServer by editingServerState
    var creatingServer by creatingServerState
    val savedServers by savedServersState
    var editedApi by editedApiState
    var pendingServer by pendingServerState
    var serverAddress by serverAddressState
    var serverPort by serverPortState
    var serverRemark by serverRemarkState
    var deleteServer by deleteServerState
    var status by statusState
    Column(modifier = Modifier.padding(16.dp)) {
        Text("同步服务器 · ${server.displayName}", fontWeight = FontWeight.Bold)
        // Official servers show only their display name; the raw origin line appears just for
        // custom ones.
        if (!server.official) Text(server.origin, style = MaterialTheme.typography.bodySmall)
                // Collapsing also clears the create flag, so the next expand always opens on the
                // saved list rather than on the form.
                TextButton(onClick = {
                    editingServer = !editingServer
                    if (!editingServer) creatingServer = false
                }, enabled = !busy) {
                    Text(if (editingServer) "收起服务器地址" else "编辑服务器地址")
                }
                // The list and the form never show together: with the section expanded,
                // creatingServer alone picks which one renders.
                if (editingServer && !creatingServer) {
                    Text("已保存服务器", fontWeight = FontWeight.Bold)
                    savedServers.forEach { item ->
                        Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            // An entry is marked as in use when its api string equals the current
                            // server's api, not by object identity.
                            Text(item.displayName + if (item.api == server.api) " · 使用中" else "")
                            if (!item.official) {
                                Text(item.origin, style = MaterialTheme.typography.bodySmall)
                            }
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Clearing editedApi marks this as a switch rather than an edit.
                                // The button is disabled for the entry whose api matches the
                                // current server, so this handler never sets pendingServer to the
                                // active server.
                                TextButton(
                                    onClick = {
                                        editedApi = null
                                        pendingServer = item
                                    },
                                    enabled = !busy && item.api != server.api
                                ) { Text("使用") }
                                // Official entries get only the use button; edit and delete are
                                // offered for custom servers alone.
                                if (!item.official) {
                                    // Editing copies the entry's address, port and remark into the
                                    // shared form fields and keeps its api in editedApi. The form
                                    // title reads editedApi to show edit mode, and the same state
                                    // is handed to saveServer.
                                    TextButton(
                                        onClick = {
                                            editedApi = item.api
                                            serverAddress = item.address
                                            serverPort = item.port
                                            serverRemark = item.remark
                                            creatingServer = true
                                        },
                                        enabled = !busy
                                    ) { Text("编辑") }
                                    // Deletion only records the target in deleteServer; nothing is
                                    // removed inside this function.
                                    TextButton(
                                        onClick = { deleteServer = item },
                                        enabled = !busy
                                    ) { Text("删除") }
                                }
                            }
                        }
                    }
                    // Clearing editedApi and all three fields keeps values from an earlier edit
                    // out of the new-server form.
                    OutlinedButton(
                        onClick = {
                            editedApi = null
                            serverAddress = ""
                            serverPort = ""
                            serverRemark = ""
                            creatingServer = true
                        },
                        enabled = !busy
                    ) { Text("新建服务器") }
                    // The help note sits under the list only; the form itself shows no hints.
                    Note(
                        "默认使用码圈官方。自建 Windows 局域网测试可填写 http://电脑IP，端口 8787。使用 HTTPS 时可直接连接服务器生成的自签名证书，仍会核对证书中的 IP/域名；导入受信任证书也同样支持。无需手填 /api/v1。具体使用请参考官网。"
                    )
                }
                if (editingServer && creatingServer) {
                    // A null editedApi means a new server; any non-null value means an existing
                    // entry is being edited.
                    Text(
                        if (editedApi == null) "新建服务器" else "编辑服务器",
                        Modifier.padding(vertical = 8.dp),
                        fontWeight = FontWeight.Bold
                    )
                    OutlinedTextField(
                        serverRemark,
                        { serverRemark = it },
                        Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text("备注") },
                        singleLine = true
                    )
                    Spacer(Modifier.height(8.dp))
                    // The Uri keyboard type is only an input hint. The typed text is not checked
                    // until save, where CloudServerAddress.parse decides whether it is usable.
                    OutlinedTextField(
                        serverAddress,
                        { serverAddress = it },
                        Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text("服务器 IP 或域名") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                        singleLine = true
                    )
                    Spacer(Modifier.height(8.dp))
                    // The port stays a raw string. The number keyboard does not stop other
                    // characters, so parse is what rejects bad values.
                    OutlinedTextField(
                        serverPort,
                        { serverPort = it },
                        Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text("端口") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // runCatching turns any exception from parse into the status text instead
                        // of letting it escape the click handler; a null message shows as an empty
                        // status. On success, the parsed api is compared with the current server's
                        // api to choose between the two branches.
                        Button(onClick = {
                            runCatching {
                                CloudServerAddress.parse(serverAddress, serverPort, serverRemark)
                            }.onSuccess {
                                // A different server needs confirmation first; the current one is saved directly
                                if (it.api != server.api) {
                                    pendingServer = it
                                } else {
                                    // The parsed server goes last. All other arguments are the
                                    // same state holders this function received, so saveServer can
                                    // update the busy flag, the form, the saved list and the
                                    // account fields that the UI reads.
                                    saveServer(
                                        scope,
                                        busyState,
                                        context,
                                        editedApiState,
                                        serverState,
                                        serverAddressState,
                                        serverPortState,
                                        serverRemarkState,
                                        savedServersState,
                                        editingServerState,
                                        creatingServerState,
                                        identifierState,
                                        nameState,
                                        emailState,
                                        passwordState,
                                        recoveryState,
                                        recoveryCodeState,
                                        statusState,
                                        cloudState,
                                        it
                                    )
                                }
                            }.onFailure { status = it.message.orEmpty() }
                        }, enabled = !busy) { Text("保存") }
                        // Back only leaves the form. Field values and editedApi are left as they
                        // are until the next edit or new-server click overwrites them.
                        OutlinedButton(onClick = { creatingServer = false }, enabled = !busy) { Text("返回") }
                    }
                }
    }
}
