package app.tellerel.ime

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Label for the manual update-check button; shows a progress text while
 * `voiceCheckingUpdate` is set.
 */
@Composable
internal fun RowScope.CheckUpdateButtonLabel(voiceCheckingUpdate: MutableState<Boolean>) {
    // checkUpdate clears this flag once the check finishes, whether it succeeds or fails.
    Text(if (voiceCheckingUpdate.value) "检查中…" else "检查更新")
}
