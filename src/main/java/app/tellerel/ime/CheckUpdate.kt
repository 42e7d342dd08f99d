/*
 * Checks for a newer offline voice model on the IO dispatcher, then publishes the outcome through
 * the Compose state holders it is given. The checking flag is cleared and the local status is
 * refreshed before the result is read, so both update even when the check fails. A success sets
 * the available version and a status message. A failure shows the exception message and raises the
 * error flag.
 */
package app.tellerel.ime

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun checkUpdate(
    ctx: Context,
    voiceCheckingUpdate: MutableState<Boolean>,
    voiceStatus: MutableState<VoiceModelManager.LocalStatus>,
    voiceUpdateAvailableVersion: MutableState<String>,
    voiceStatusMessage: MutableState<String?>,
    voiceStatusError: MutableState<Boolean>,
) {
    val result = withContext(Dispatchers.IO) { VoiceModelManager.checkForUpdate(ctx) }
    // The flag is cleared before the result is examined, so the progress label resets on every
    // path.
    voiceCheckingUpdate.value = false
    voiceStatus.value = VoiceModelManager.status(ctx)
    result.onSuccess { check ->
        if (check.hasUpdate) {
            voiceUpdateAvailableVersion.value = check.remoteVersion.ifEmpty { "新版" }
            // Example: 5,242,880 bytes gives "约 5.0 MB". A size of zero or less leaves the size
            // text out.
            val mb = if (check.remoteSizeBytes > 0) String.format("，约 %.1f MB", check.remoteSizeBytes / (1024.0 * 1024.0)) else ""
            val localHint = if (check.localVersion.isEmpty()) "；当前本地未记录版本号，建议更新" else ""
            voiceStatusMessage.value = "发现新版离线语音模型（${voiceUpdateAvailableVersion.value}${mb}）${localHint}"
            voiceStatusError.value = false
        } else {
            voiceUpdateAvailableVersion.value = ""
            // If no local version is recorded, the remote version is shown instead. If both are
            // empty, the version suffix is dropped.
            val local = check.localVersion.ifEmpty { check.remoteVersion }
            voiceStatusMessage.value =
                if (local.isNotEmpty()) "当前已是最新离线语音模型（$local）"
                else "当前已是最新离线语音模型"
            voiceStatusError.value = false
        }
    }.onFailure { e ->
        voiceStatusMessage.value = e.message ?: "检查更新失败"
        voiceStatusError.value = true
    }
}
