/*
 * Runs the offline voice model download on the IO dispatcher, then publishes the result to the
 * given Compose state. The download task writes progress and interim messages while it runs. The
 * caller's state is only touched after the download ends: the downloading flag is cleared, the
 * local status is refreshed, and a summary or error is shown.
 */
package app.tellerel.ime

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Download-button tap handler: downloads the offline voice model on the IO
 * dispatcher, then refreshes the local status and reports the outcome.
 */
suspend fun voiceModelDownload(
    ctx: Context,
    scope: CoroutineScope,
    voiceProgress: MutableState<Int?>,
    voiceStatusMessage: MutableState<String?>,
    voiceDownloading: MutableState<Boolean>,
    voiceStatus: MutableState<VoiceModelManager.LocalStatus>,
    voiceUpdateAvailableVersion: MutableState<String>,
    voiceStatusError: MutableState<Boolean>,
) {
    val result = withContext(Dispatchers.IO) { downloadVoiceModel(ctx, scope, voiceProgress, voiceStatusMessage) }
    // This is cleared before the result is checked, so the button re-enables after both success
    // and failure.
    voiceDownloading.value = false
    voiceStatus.value = VoiceModelManager.status(ctx)
    result.onSuccess { bytes ->
        voiceUpdateAvailableVersion.value = ""
        // The byte count becomes MB, e.g. 10,485,760 bytes gives "10.0 MB" in the message.
        val mb = bytes / (1024.0 * 1024.0)
        // This reads the status refreshed two lines above, so it shows the version that was just
        // installed.
        val version = voiceStatus.value.version
        voiceStatusMessage.value =
            if (version.isNotEmpty()) String.format("离线语音模型安装完成（%.1f MB，版本 %s）", mb, version)
            else String.format("离线语音模型安装完成（%.1f MB）", mb)
        voiceStatusError.value = false
    }.onFailure { e ->
        voiceStatusMessage.value = e.message ?: "离线语音模型下载失败"
        voiceStatusError.value = true
    }
}

/** 下载按钮的下载部分：交给 [VoiceModelDownloadTask]，进度与状态写回界面。 */
internal suspend fun downloadVoiceModel(
    ctx: Context,
    scope: CoroutineScope,
    voiceProgress: MutableState<Int?>,
    voiceStatusMessage: MutableState<String?>,
): Result<Long> = VoiceModelDownloadTask(ctx, scope, voiceProgress, voiceStatusMessage)(scope)
