package app.tellerel.ime

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 下载并安装语音识别模型，进度与状态在主线程更新。
 *
 * Downloads and installs the voice model; progress and status updates are posted to the main thread.
 */
class VoiceModelDownloadTask(
    private val context: Context,
    private val scope: CoroutineScope,
    private val progress: MutableState<Int?>,
    private val statusMessage: MutableState<String?>,
) {
    /**
     * The parameter is ignored; updates go through the constructor's scope on Dispatchers.Main, so
     * Compose state is written on the main thread.
     */
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") coroutineScope: CoroutineScope): kotlin.Result<Long> =
        VoiceModelManager.downloadAndInstall(context) { pct, msg ->
            scope.launch(Dispatchers.Main) {
                progress.value = pct
                statusMessage.value = msg
            }
        }
}
