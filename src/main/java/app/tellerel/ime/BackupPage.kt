package app.tellerel.ime

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 备份与恢复：把设置和个人词库导出成一个 zip，或从 zip 恢复。
 * 状态文字由外面保存，恢复后 refresh() 重建页面时仍在。
 */
@Composable
fun BackupPage(refresh: () -> Unit, status: String?, setStatus: (String?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var confirmRestore by remember { mutableStateOf(false) }

    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            busy = true
            setStatus("正在导出…")
            val result = withContext(Dispatchers.IO) { Backup.export(context, uri) }
            busy = false
            setStatus(result.fold({ "已导出 $it 个文件。" }, { "导出失败：" + (it.message ?: it.toString()) }))
        }
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            busy = true
            setStatus("正在恢复…")
            val result = withContext(Dispatchers.IO) {
                Backup.importFrom(context, uri).map { files -> files to Backup.applyRestoredSettings(context) }
            }
            busy = false
            result.onSuccess { (files, settings) ->
                setStatus(
                    "已恢复 $files 个文件，设置 ${settings.applied} 项" +
                        if (settings.ignored > 0) "（忽略 ${settings.ignored} 项）。" else "。"
                )
                refresh()
            }.onFailure {
                setStatus("恢复失败：" + (it.message ?: it.toString()))
            }
        }
    }

    Note("备份包含设置和拼音、形码个人词库。")
    Button(
        onClick = { exportLauncher.launch("tellerel-backup.zip") },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
    ) { Text("导出备份") }
    OutlinedButton(
        onClick = { confirmRestore = true },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
    ) { Text("从备份恢复") }
    status?.let { Info(it) }

    if (confirmRestore) {
        AlertDialog(
            onDismissRequest = { confirmRestore = false },
            title = { Text("从备份恢复") },
            text = { Text("恢复会用备份里的设置和个人词库替换本机现有的。") },
            confirmButton = {
                TextButton(onClick = {
                    confirmRestore = false
                    importLauncher.launch(arrayOf("application/zip", "application/octet-stream"))
                }) { Text("选择备份文件") }
            },
            dismissButton = { TextButton(onClick = { confirmRestore = false }) { Text("取消") } },
        )
    }
}
