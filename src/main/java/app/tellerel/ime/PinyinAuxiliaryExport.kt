/*
 * Exports the auxiliary-code template on the IO dispatcher with the busy flag raised, then reports
 * success or the failure message through setStatus.
 */
package app.tellerel.ime

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportPinyinAuxiliary(
    setStatus: (String) -> Unit,
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
) {
    busy.value = true
    val result = withContext(Dispatchers.IO) { exportPinyinAuxiliaryTemplate(context, uri) }
    busy.value = false
    // Success is decided by the Result carrying no exception.
    val error = result.exceptionOrNull()
    setStatus(
        if (error == null) "已导出 UTF-8 辅助码模板；用 Tab 分隔字符与辅码，同字多码可写多行。"
        else "导出失败：${error.message}",
    )
}
