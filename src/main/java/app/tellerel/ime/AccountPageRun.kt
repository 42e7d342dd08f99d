/*
 * Runs an account-page task on the IO dispatcher with busy set, writes a success or failure
 * message to status, then reloads cloud state before clearing busy.
 */
package app.tellerel.ime

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun accountPageRun(
    context: Context,
    cloud: MutableState<CloudSync.State>,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    successMessage: String?,
    task: () -> Result<*>
) {
    busy.value = true
    val result = accountPageRunTask(task)
    result
        // Without a success message, a String result of the task is shown instead.
        .onSuccess { status.value = successMessage ?: (it as? String ?: "操作完成") }
        .onFailure { status.value = "操作失败：${it.message}" }
    // Cloud state is reloaded after either outcome, so the page shows what the task changed.
    cloud.value = withContext(Dispatchers.IO) { accountPageRunCloudState(context) }
    busy.value = false
}
