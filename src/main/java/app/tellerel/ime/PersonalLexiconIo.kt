/*
 * Imports and exports the personal lexicon of one scheme found in the scheme catalog under
 * filesDir/jdime. Both export and importFrom check that the chosen Target is still listed, open a
 * JdimeSession inside UserDataIoGate.run, and pass it to withFlushAndClose. That helper flushes
 * user data and closes the session in a finally block, so this happens even when the body returns
 * early or throws. Failures come back as message strings, except for an unlisted scheme, which
 * throws IllegalArgumentException out of both calls.
 */
package app.tellerel.ime

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * 个人词库的导入、导出：导出为 JDLEX / txt / csv，导入时自动识别格式。
 * 操作限定在用户所选的拼音或形码方案，方案不在方案仓里时直接拒绝。
 */
object PersonalLexiconIo {
    /**
     * This is 33,554,432 bytes. readLimited throws only once the running total exceeds it, so a
     * file of exactly this size is accepted.
     */
    private const val MAX_IMPORT_BYTES = 32 * 1024 * 1024
    /**
     * Private because only importFrom passes it, letting the session detect the format. Export
     * callers must choose one of the public formats.
     */
    private const val FORMAT_AUTO = -1
    const val FORMAT_TXT = 0
    const val FORMAT_CSV = 1
    const val FORMAT_JDLEX = 3

    /** 词库管理可选的方案。 */
    data class Target(
        val profile: String,   // "pinyin" / "shape"
        val table: String,     // 方案文件名
        val display: String,
    ) {
        /**
         * openSelected compares targets by this key. A table name shared by both profiles still
         * gives two distinct keys.
         */
        val key: String get() = "$profile/$table"
        val label: String get() =
            display + "（" + (if (profile == "pinyin") "拼音" else "形码") + "）"
        /**
         * Passed to JdimeSession.open as the session flags: OPEN_FORCE_PINYIN for the pinyin profile,
         * OPEN_FORCE_SHAPE for any other.
         */
        val flags: Int get() = if (profile == "pinyin") JdimeCore.OPEN_FORCE_PINYIN else JdimeCore.OPEN_FORCE_SHAPE
    }

    /** 可供词库管理的全部方案：方案仓里的拼音/形码方案。 */
    fun targets(context: Context): List<Target> {
        val root = File(context.filesDir, "jdime")
        val out = ArrayList<Target>()
        // Pinyin targets come before shape targets in the returned list.
        for (profile in listOf("pinyin", "shape")) {
            for (t in SchemeCatalog.list(root, profile)) {
                out.add(Target(profile, t.file, t.display))
            }
        }
        return out
    }

    /** 导出：把所选方案词库按 format 写入 target，返回结果文案。 */
    fun export(context: Context, target: Uri, format: Int, scheme: Target): String {
        // A null session means the open call failed, so the message carries JdimeCore.lastError.
        val s = openSelected(context, scheme) ?: return "打不开所选词库 ${scheme.label}：${JdimeCore.lastError}"
        // 会话结束时先落盘再关。
        return s.withFlushAndClose { session ->
            val text = session.exportLexiconText(format, scheme.display) ?: return "导出失败：${JdimeCore.lastError}"
            runCatching {
                // A null stream makes the elvis throw. runCatching turns that into "导出失败：打不开导出目标".
                context.contentResolver.openOutputStream(target)?.use { it.write(text.toByteArray()) }
                    ?: throw IllegalStateException("打不开导出目标")
                if (format == FORMAT_JDLEX)
                    "已导出完整词库（含手动词序与屏蔽项）。"
                else {
                    // Counts non-blank lines that are neither "#" comments nor the CSV header. For
                    // example, a header, one comment and two entries give 2.
                    val lines = text.lineSequence().count { it.isNotBlank() && !it.startsWith("#") && !it.startsWith("编码,") }
                    "已导出 $lines 条词。"
                }
            }.getOrElse { "导出失败：${it.message}" }
        }
    }

    /** 导入：读取选中文件（上限 32 MB），格式自动识别，导入所选方案词库，返回结果文案。 */
    fun importFrom(context: Context, source: Uri, scheme: Target): String {
        // The file is read before any session opens, so an oversized or unreadable file never
        // touches the lexicon.
        val text = runCatching { readLimited(context, source) }.getOrElse { return "读文件失败：${it.message}" }
        val s = openSelected(context, scheme) ?: return "打不开所选词库 ${scheme.label}：${JdimeCore.lastError}"
        // 导入批量写用户词，结束时先落盘再关。
        return s.withFlushAndClose { session ->
            session.importLexiconText(FORMAT_AUTO, text) ?: ("导入失败：" + JdimeCore.lastError)
        }
    }

    private fun readLimited(context: Context, source: Uri): String {
        context.contentResolver.openInputStream(source)?.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8 * 1024); var total = 0
            while (true) {
                val n = input.read(buf); if (n < 0) break
                total += n
                if (total > MAX_IMPORT_BYTES) throw IllegalStateException("文件超过 32 MB，多半不是词库")
                out.write(buf, 0, n)
            }
            return String(out.toByteArray())
        }
        // Reached only when openInputStream returned null, because the use block returns on
        // success.
        throw IllegalStateException("打不开词库文件")
    }

    /** 打开所选方案词库：方案仓未列出视为失效，
     *  不回退——不能悄悄打开另一个词库 */
    private fun openSelected(context: Context, scheme: Target): JdimeSession? {
        // The catalog is re-read on every call, so a scheme removed since selection is caught
        // here.
        val listed = targets(context).any { it.key == scheme.key }
        if (!listed) {
            throw IllegalArgumentException("所选方案已移除，请重新选择")
        }
        // 在 jdime/<profile> 目录下打开方案会话
        return UserDataIoGate.run {
            JdimeSession.open(File(context.filesDir, "jdime/${scheme.profile}").absolutePath, scheme.table, scheme.flags)
        }
    }

    private inline fun <T> JdimeSession.withFlushAndClose(body: (JdimeSession) -> T): T {
        return try { body(this) } finally { UserDataIoGate.run { flushUserData(); close() } }
    }
}
