package app.tellerel.ime

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * 关于页：程序信息、隐私声明与恢复默认设置。恢复只清 Settings 的偏好，实体键盘翻页、外挂字体
 * 与隐私同意各存各处，不受影响。
 */
@Composable
internal fun AboutPage(settings: Settings, refresh: () -> Unit) {
    val context = LocalContext.current
    val about = remember {
        AppIdentity.aboutText(
            context.packageName,
            versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty(),
            author = DistributionPolicy.aboutAuthor,
        )
    }
    var showStatement by remember { mutableStateOf(false) }
    var confirmReset by remember { mutableStateOf(false) }

    SettingCard(AppIdentity.appName) {
        Text(about)
        OutlinedButton(onClick = { showStatement = true }) { Text("隐私声明") }
    }
    SettingCard("重置") {
        Note("把全部设置恢复为默认值；个人词库不受影响。")
        OutlinedButton(onClick = { confirmReset = true }) { Text("恢复默认设置") }
    }

    if (showStatement) PrivacyStatementDialog(onClose = { showStatement = false })
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text("恢复默认设置？") },
            text = { Text("当前的各项设置都会被清除。") },
            confirmButton = {
                TextButton(onClick = {
                    confirmReset = false
                    settings.resetToDefaults()
                    refresh()
                }) { Text("恢复") }
            },
            dismissButton = { TextButton(onClick = { confirmReset = false }) { Text("取消") } },
        )
    }
}
