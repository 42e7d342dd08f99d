/*
 * Chooses the download button's label from the pending update version and from whether a model is
 * installed.
 */
package app.tellerel.ime

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.UpdateButtonLabel(
    voiceUpdateAvailableVersion: MutableState<String>,
    voiceStatus: MutableState<VoiceModelManager.LocalStatus>,
) {
    Text(
        when {
            // A non-empty pending version outranks the installed flag, so an installed model with
            // an update shows the update text.
            voiceUpdateAvailableVersion.value.isNotEmpty() -> "更新离线语音模型"
            voiceStatus.value.installed -> "重新下载离线语音模型"
            else -> "下载离线语音模型"
        },
    )
}
