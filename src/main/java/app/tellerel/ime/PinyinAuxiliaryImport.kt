/*
 * Imports a chosen auxiliary-code table on the IO dispatcher with the busy flag raised. Success
 * records the imported file in settings, reports character and entry counts, shows a toast and
 * calls refresh; failure only sets a status and leaves settings alone.
 */
package app.tellerel.ime

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importPinyinAuxiliary(
    setStatus: (String) -> Unit,
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    pinyinRoot: File,
    settings: Settings,
    refresh: () -> Unit,
) {
    busy.value = true
    setStatus("正在由共享核心校验并导入辅助码…")
    val result = withContext(Dispatchers.IO) {
        importPinyinAuxiliaryResult(context, uri, pinyinRoot)
    }
    busy.value = false
    result.onSuccess { receipt ->
        settings.acceptPinyinAuxiliaryImport(receipt.file)
        setStatus(
            "导入成功：${receipt.characters} 个字符、${receipt.entries} 组辅码。" +
                "已选中自定义表；启用开关保持原状态。",
        )
        Toast.makeText(context, "辅助码已导入", Toast.LENGTH_SHORT).show()
        refresh()
    }
    // An exception without a message falls back to a generic unknown-error text.
    result.exceptionOrNull()?.let { error ->
        setStatus(
            "导入失败：${error.message ?: "未知错误"}；原设置和码表保持不变。",
        )
    }
}
