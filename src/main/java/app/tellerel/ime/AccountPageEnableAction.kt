/*
 * Handles an enable request from the account page. It marks the page busy, calls enable off the
 * main thread and turns the result into a status message. It then reloads the sync state and
 * clears busy.
 */
package app.tellerel.ime

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun accountPageEnableAction(
    busy: MutableState<Boolean>,
    context: Context,
    recovery: MutableState<String>,
    recoveryCode: MutableState<String>,
    status: MutableState<String>,
    cloud: MutableState<CloudSync.State>,
) {
    busy.value = true
    val enableResult = withContext(Dispatchers.IO) {
        accountPageEnable(context, recovery)
    }
    // A failure only updates the status; the state refresh below still runs.
    val failure = enableResult.exceptionOrNull()
    status.value = if (failure == null) {
        val result = enableResult.getOrThrow()
        // A newly created setup leaves the status empty and shows the recovery code, which is
        // blank if none came back; otherwise a fixed unlock message is shown.
        if (result.created) {
            recoveryCode.value = result.recoveryCode ?: ""
            ""
        } else {
            "本机已用恢复码解锁云同步"
        }
    } else {
        "启用失败：${failure.message}"
    }
    val cloudState = withContext(Dispatchers.IO) {
        accountPageRefreshState(context)
    }
    cloud.value = cloudState
    busy.value = false
}
