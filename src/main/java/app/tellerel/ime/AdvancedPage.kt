package app.tellerel.ime

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 高级设置：改变键盘按键含义的几项（默认都不启用）、高级编辑入口、离线语音模型。
 * 每项改动后 refresh()，由外层重写引擎配置并重建本页。
 */
@Composable
internal fun AdvancedPage(settings: Settings, refresh: () -> Unit, openAdvancedEdit: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Note("以下几项只在形码状态下改变按键含义，默认都不启用。")
        SettingSwitch("句号、逗号二三选", "句号键选第二候选，逗号键选第三候选", settings.shapeSecondThirdSelection) {
            settings.shapeSecondThirdSelection = it; refresh()
        }
        SettingSwitch("自由通配", "符号键改为 *，一个 * 代替任意编码", settings.shapeFreeWildcard) {
            settings.shapeFreeWildcard = it; refresh()
        }
        SettingSwitch("30 键模式", "中英、切换与数字键改为 ; 和 / 两个编码键", settings.shapeThirtyKeyMode) {
            settings.shapeThirtyKeyMode = it; refresh()
        }

        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        // The stored text is checked as the engine would read it, so a problem shows before the editor opens.
        val check = remember { JdimeCore.advancedCheck(settings.advancedText) }
        Column(Modifier.fillMaxWidth().clickable(onClick = openAdvancedEdit).padding(vertical = 8.dp)) {
            Text(Page.AdvancedEdit.title, style = MaterialTheme.typography.titleMedium)
            Text(
                check.line,
                style = MaterialTheme.typography.bodySmall,
                color = if (check.ok) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
            )
        }

        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        AiPolishSettings()

        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        VoiceInputSection(settings, refresh)
    }
}

/** 语音输入开关与离线语音模型：状态、检查更新、下载/更新、删除。 */
@Composable
private fun VoiceInputSection(settings: Settings, refresh: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val voiceStatus = remember { mutableStateOf(VoiceModelManager.LocalStatus(false, 0L, false)) }
    val voiceProgress = remember { mutableStateOf<Int?>(null) }
    val voiceStatusMessage = remember { mutableStateOf<String?>(null) }
    val voiceStatusError = remember { mutableStateOf(false) }
    val voiceDownloading = remember { mutableStateOf(false) }
    val voiceCheckingUpdate = remember { mutableStateOf(false) }
    val voiceUpdateAvailableVersion = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { voiceStatus.value = withContext(Dispatchers.IO) { VoiceModelManager.status(ctx) } }

    SettingSwitch("语音输入", "开启后可下载离线语音模型", settings.voiceInputEnabled) {
        settings.voiceInputEnabled = it; refresh()
    }
    if (!settings.voiceInputEnabled) return
    val status = voiceStatus.value
    Note(
        if (status.installed) {
            "离线语音模型已安装（%.1f MB%s）".format(
                status.sizeBytes / (1024.0 * 1024.0),
                if (status.version.isNotEmpty()) "，版本 ${status.version}" else "",
            )
        } else "尚未下载离线语音模型",
    )
    if (!status.runtimeAvailable) Note("当前安装包不含离线识别组件，模型暂不能用于识别。")
    val busy = voiceDownloading.value || voiceCheckingUpdate.value
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(
            onClick = {
                voiceCheckingUpdate.value = true
                scope.launch {
                    checkUpdate(ctx, voiceCheckingUpdate, voiceStatus, voiceUpdateAvailableVersion, voiceStatusMessage, voiceStatusError)
                }
            },
            enabled = !busy,
        ) { CheckUpdateButtonLabel(voiceCheckingUpdate) }
        OutlinedButton(
            onClick = {
                voiceDownloading.value = true
                scope.launch {
                    voiceModelDownload(
                        ctx, scope, voiceProgress, voiceStatusMessage, voiceDownloading,
                        voiceStatus, voiceUpdateAvailableVersion, voiceStatusError,
                    )
                }
            },
            enabled = !busy,
        ) { UpdateButtonLabel(voiceUpdateAvailableVersion, voiceStatus) }
    }
    if (status.installed || status.sizeBytes > 0) {
        OutlinedButton(
            onClick = {
                scope.launch {
                    val deleted = withContext(Dispatchers.IO) { VoiceModelManager.delete(ctx) }
                    voiceStatus.value = withContext(Dispatchers.IO) { VoiceModelManager.status(ctx) }
                    voiceUpdateAvailableVersion.value = ""
                    voiceStatusMessage.value = if (deleted) "已删除离线语音模型" else "删除离线语音模型失败"
                    voiceStatusError.value = !deleted
                }
            },
            enabled = !busy,
        ) { Text("删除离线语音模型") }
    }
    voiceProgress.value?.takeIf { voiceDownloading.value }?.let { pct ->
        LinearProgressIndicator(progress = { pct / 100f }, modifier = Modifier.fillMaxWidth())
    }
    voiceStatusMessage.value?.let { message ->
        if (voiceStatusError.value) Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        else Info(message)
    }
}
