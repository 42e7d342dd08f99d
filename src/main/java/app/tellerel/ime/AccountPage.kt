package app.tellerel.ime

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.tellerel.ime.CloudServerAddress.Server
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 账户与同步：服务器、登录或注册、启用端到端同步、个人词库和常用语/剪贴板同步。 */
@Composable
fun AccountPage() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val server = remember { mutableStateOf(CloudSync.server(context)) }
    val busy = remember { mutableStateOf(false) }
    val editingServer = remember { mutableStateOf(false) }
    val creatingServer = remember { mutableStateOf(false) }
    val savedServers = remember { mutableStateOf(CloudSync.savedServers(context)) }
    val editedApi = remember { mutableStateOf<String?>(null) }
    val pendingServer = remember { mutableStateOf<Server?>(null) }
    val serverAddress = remember { mutableStateOf(server.value.displayAddress) }
    val serverPort = remember { mutableStateOf(server.value.port) }
    val serverRemark = remember { mutableStateOf(server.value.displayName) }
    val deleteServer = remember { mutableStateOf<Server?>(null) }
    val identifier = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val recovery = remember { mutableStateOf("") }
    val recoveryCode = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val cloud = remember { mutableStateOf(CloudSync.State()) }
    val registering = remember { mutableStateOf(false) }
    val clip = remember { mutableStateOf(ClipboardCloudSync.state(context)) }
    LaunchedEffect(Unit) { accountPageCloudLoad(context, cloud) }

    fun runTask(successMessage: String?, task: () -> Result<*>) = scope.launch {
        accountPageRun(context, cloud, busy, status, successMessage, task)
        clip.value = ClipboardCloudSync.state(context)
    }

    // 打开常用语或剪贴板同步后立即同步一次。
    fun switchClip(phrases: Boolean, on: Boolean) = scope.launch {
        busy.value = true
        val result = withContext(Dispatchers.IO) {
            if (phrases) ClipboardCloudSync.setSyncPhrases(context, on) else ClipboardCloudSync.setSyncClipboard(context, on)
        }
        busy.value = false
        result.onSuccess { clip.value = it }.onFailure { status.value = "操作失败：${it.message}" }
        if (result.isSuccess && on) {
            ClipboardCloudSync.syncManualAsync(context) { synced ->
                status.value = synced.fold({ it.message }, { "常用语/剪贴板同步失败：${it.message}" })
                clip.value = ClipboardCloudSync.state(context)
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Card(Modifier.fillMaxWidth()) {
            AccountPageContent(
                server, busy, editingServer, creatingServer, savedServers, editedApi, pendingServer, serverAddress,
                serverPort, serverRemark, deleteServer, scope, context, identifier, name, email, password, recovery,
                recoveryCode, status, cloud,
            )
        }
        pendingServer.value?.let { chosen ->
            AlertDialog(
                onDismissRequest = { pendingServer.value = null },
                confirmButton = {
                    SaveServerButton(
                        scope, context, chosen, pendingServer, busy, editedApi, server, serverAddress, serverPort,
                        serverRemark, savedServers, editingServer, creatingServer, identifier, name, email, password,
                        recovery, recoveryCode, status, cloud,
                    )()
                },
                dismissButton = { CancelServerButton(pendingServer)() },
                text = { ServerSwitchMessage(chosen)() },
            )
        }
        deleteServer.value?.let { chosen ->
            AlertDialog(
                onDismissRequest = { deleteServer.value = null },
                confirmButton = {
                    DeleteServerButton(
                        chosen, scope, context, deleteServer, busy, server, savedServers, serverAddress, serverPort,
                        serverRemark, editedApi, password, recovery, recoveryCode, status, cloud,
                    ) { Text("删除") }
                },
                dismissButton = { DismissDeleteButton(deleteServer) { Text("取消") } },
                text = { DeleteWarningText(chosen, server) },
            )
        }
        val state = cloud.value
        val idle = !busy.value
        if (!state.loggedIn) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (registering.value) {
                        Field(name, "用户名", idle)
                        Field(email, "邮箱", idle, KeyboardType.Email)
                    } else {
                        Field(identifier, "邮箱或用户名", idle)
                    }
                    Field(password, "密码", idle, KeyboardType.Password)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = {
                            if (registering.value) {
                                runTask("注册成功") { CloudSync.register(context, name.value, email.value, password.value) }
                            } else {
                                runTask("登录成功") { CloudSync.login(context, identifier.value, password.value) }
                            }
                        }, enabled = idle) { RegisterLoginLabel(registering) }
                        TextButton(onClick = { registering.value = !registering.value }, enabled = idle) {
                            ReturnOrCreateLabel(registering)
                        }
                    }
                }
            }
        } else {
            Card(Modifier.fillMaxWidth()) {
                val lastSync = if (state.lastSyncSeconds > 0) {
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(state.lastSyncSeconds * 1000))
                } else {
                    "尚未同步"
                }
                AccountSummaryCard(CloudSyncDisplay.accountLabel(state), state, lastSync)
            }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (!state.enabled) {
                        Note("第一次启用时恢复码留空，会生成新的恢复码；这个账户在其他设备启用过时，请输入当时保存的恢复码。")
                        Field(recovery, "恢复码", idle)
                        Button(onClick = {
                            scope.launch { accountPageEnableAction(busy, context, recovery, recoveryCode, status, cloud) }
                        }, enabled = idle) { Text("启用云同步") }
                    } else {
                        Button(onClick = { runTask(null) { CloudSync.syncLexicon(context) } }, enabled = idle) { Text("立即同步") }
                        SettingSwitch("自动同步", null, state.automatic, idle) { on ->
                            runTask(if (on) "已开启自动同步" else "已关闭自动同步") { CloudSync.setAutomatic(context, on) }
                        }
                        SettingSwitch("同步常用语", null, clip.value.syncPhrases, idle) { switchClip(phrases = true, on = it) }
                        SettingSwitch("同步剪贴板", null, clip.value.syncClipboard, idle) { switchClip(phrases = false, on = it) }
                        CloudSyncDisplay.friendlyStoredMessage(state.lastMessage).takeIf { it.isNotEmpty() }?.let { Note(it) }
                    }
                    OutlinedButton(onClick = { runTask("已退出登录") { CloudSync.logout(context) } }, enabled = idle) { Text("退出登录") }
                }
            }
        }
        if (recoveryCode.value.isNotEmpty()) {
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                RecoveryCodeCardContent(recoveryCode.value, context) { recoveryCode.value = "" }
            }
        }
        if (status.value.isNotEmpty()) Info(status.value)
    }
}

@Composable
private fun Field(state: MutableState<String>, label: String, enabled: Boolean, type: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        state.value,
        { state.value = it },
        Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

/** 在页面的协程里保存服务器（accountPageSave 负责忙碌标记、列表、表单和登录字段）。 */
internal fun saveServer(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    context: Context,
    editedApi: MutableState<String?>,
    server: MutableState<Server>,
    serverAddress: MutableState<String>,
    serverPort: MutableState<String>,
    serverRemark: MutableState<String>,
    savedServers: MutableState<List<Server>>,
    editingServer: MutableState<Boolean>,
    creatingServer: MutableState<Boolean>,
    identifier: MutableState<String>,
    name: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    recovery: MutableState<String>,
    recoveryCode: MutableState<String>,
    status: MutableState<String>,
    cloud: MutableState<CloudSync.State>,
    chosen: Server,
) {
    scope.launch {
        accountPageSave(
            context, chosen, cloud, busy, status, editedApi, server, serverAddress, serverPort, serverRemark,
            savedServers, editingServer, creatingServer, identifier, name, email, password, recovery, recoveryCode,
        )
    }
}

/** Reads sync state; DeleteServerButton calls it on IO. */
internal fun refreshCloudState(context: Context): CloudSync.State = accountPageRunCloudState(context)
