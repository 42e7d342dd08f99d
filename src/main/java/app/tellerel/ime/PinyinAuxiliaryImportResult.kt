package app.tellerel.ime

import android.content.Context
import android.net.Uri
import java.io.File

internal fun importPinyinAuxiliaryResult(
    context: Context,
    uri: Uri,
    pinyinRoot: File,
): Result<PinyinAuxiliaryImportReceipt> = runCatching {
    // A missing stream and unreadable content both end up as the same error.
    val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
        PinyinAuxiliaryUiPolicy.readImportBytes(input)
    } ?: error("无法读取所选文件")
    // A null receipt means the core rejected the bytes; its last error text is shown, with a
    // fallback when blank.
    val receipt = JdimeCore.nativeImportAuxiliaryTable(pinyinRoot.absolutePath, bytes)
        ?: error(JdimeCore.lastError.ifBlank { "辅助码导入失败" })
    PinyinAuxiliaryImportReceipt.parse(receipt)
}
