/*
 * Writes the shared pinyin auxiliary template from the native core to the chosen Uri as UTF-8
 * text, returning a Result.
 */
package app.tellerel.ime

import android.content.Context
import android.net.Uri

internal suspend fun exportPinyinAuxiliaryTemplate(
    context: Context,
    uri: Uri,
) = runCatching {
    val text = JdimeCore.nativeAuxiliaryTemplate()
        ?: error(JdimeCore.lastError.ifBlank { "无法读取共享模板" })
    // If the resolver returns no stream, the elvis turns that into a failure.
    context.contentResolver.openOutputStream(uri)?.use {
        it.write(text.toByteArray(Charsets.UTF_8))
    } ?: error("无法写入所选位置")
}
