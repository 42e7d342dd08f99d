/*
 * Moves a text config through an external editor app and back. stageFile writes the normalized
 * text to a fixed file under the cache directory and returns a session that keeps that text as its
 * baseline. buildEditIntent wraps the file in a FileProvider content URI with read and write
 * grants. After editing, reloadIfChanged reads the file again, checks it with
 * validateImportedBytes (size, NUL bytes, strict UTF-8) and compares the normalized result to the
 * baseline. readBoundedBytes caps reads from a stream, and resolveSavedValue turns blank or
 * template-equal text into an empty string.
 */
package app.tellerel.ime

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/** 外部编辑使用的暂存文件名。 */
const val ADVANCED_EDIT_FILENAME = "tellerel-advanced.txt"

/**
 * 文件导入/导出上限：512KB。
 */
const val ADVANCED_EDIT_MAX_BYTES = 512 * 1024

/**
 * 严格解码：无效 UTF-8 直接拒绝（绝不静默替换）。
 */
object AdvancedEditExternal {

    /**
     * Strips one leading BOM, then converts CRLF before lone CR, so "a\r\nb" becomes "a\nb" rather
     * than "a\n\nb".
     */
    fun normalizeText(raw: String): String =
        raw.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')

    /**
     * @return Pair(规范化后可信任的文本, 用户可见错误信息)。两者恰好二选一。
     */
    fun validateImportedBytes(bytes: ByteArray): Pair<String?, String?> {
        // The size check runs before decoding, so oversized input is never decoded; exactly 524288
        // bytes still passes.
        if (bytes.size > ADVANCED_EDIT_MAX_BYTES) {
            return null to "文件超过 512 KB 上限，无法作为高级配置导入。"
        }
        // A strict UTF-8 decoder accepts U+0000 as valid, so any zero byte is rejected here first.
        if (bytes.any { it.toInt() == 0 }) {
            return null to "文件包含无效空字符（可能是二进制文件），请使用 UTF-8 纯文本。"
        }
        return try {
            // REPORT makes malformed or unmappable input throw CharacterCodingException instead of
            // being silently replaced with U+FFFD.
            val raw = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
            normalizeText(raw) to null
        } catch (_: CharacterCodingException) {
            null to "文件不是有效的 UTF-8 编码文本，请转存为 UTF-8 后重试。"
        }
    }

    /**
     * 从 [input] 读取最多 [maxBytes] + 1 字节。多读一个字节即可判定是否超过上限，
     * 从而避免超大输入先被完整缓冲进内存。
     */
    fun readBoundedBytes(input: InputStream, maxBytes: Int = ADVANCED_EDIT_MAX_BYTES): ByteArray {
        val buffer = ByteArray(8192)
        val out = ByteArrayOutputStream()
        var total = 0
        while (true) {
            val n = input.read(buffer)
            if (n <= 0) break
            // take keeps total at no more than maxBytes + 1; e.g. maxBytes 10, total 8, n 8192
            // gives take 3 and total 11, and the loop stops. A result longer than maxBytes is then
            // rejected by validateImportedBytes.
            val take = minOf(n, maxBytes + 1 - total)
            out.write(buffer, 0, take)
            total += take
            if (total > maxBytes) break
        }
        return out.toByteArray()
    }

    fun stageFile(cacheDir: File, currentText: String): ExternalEditSession {
        val dir = File(cacheDir, "external-edit").apply { mkdirs() }
        val file = File(dir, ADVANCED_EDIT_FILENAME)
        val normalized = normalizeText(currentText)
        // The baseline is the exact normalized text that was written, so reloadIfChanged compares
        // like with like.
        file.writeText(normalized, Charsets.UTF_8)
        return ExternalEditSession(file = file, baselineNormalized = normalized)
    }

    fun reloadIfChanged(session: ExternalEditSession): ExternalReloadResult {
        if (!session.file.isFile) {
            return ExternalReloadResult(ExternalReloadOutcome.MISSING)
        }
        // The length check comes before readBytes, so a huge file is not loaded into memory.
        if (session.file.length() > ADVANCED_EDIT_MAX_BYTES) {
            return ExternalReloadResult(ExternalReloadOutcome.TOO_LARGE)
        }
        val bytes = try {
            session.file.readBytes()
        } catch (_: Exception) {
            return ExternalReloadResult(ExternalReloadOutcome.MISSING)
        }
        val (text, error) = validateImportedBytes(bytes)
        if (error != null || text == null) {
            // After the length check, the size can only be over the limit here if the file grew
            // between length() and readBytes().
            return if (bytes.size > ADVANCED_EDIT_MAX_BYTES) {
                ExternalReloadResult(ExternalReloadOutcome.TOO_LARGE)
            } else {
                ExternalReloadResult(ExternalReloadOutcome.INVALID_TEXT)
            }
        }
        // Both sides are normalized, so an editor that only adds a BOM or CRLF line endings yields
        // UNCHANGED.
        return if (text == session.baselineNormalized) {
            ExternalReloadResult(ExternalReloadOutcome.UNCHANGED, text)
        } else {
            ExternalReloadResult(ExternalReloadOutcome.CHANGED, text)
        }
    }

    fun buildEditIntent(context: Context, file: File): Intent? {
        // getUriForFile throws IllegalArgumentException when the file is not under a path
        // configured for this authority.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        val pm = context.packageManager
        // ACTION_EDIT is tried first and ACTION_VIEW second; null means no activity can open the
        // URI.
        var base = candidateIntent(uri, flags, Intent.ACTION_EDIT)
        if (base.resolveActivity(pm) == null) {
            base = candidateIntent(uri, flags, Intent.ACTION_VIEW)
            if (base.resolveActivity(pm) == null) return null
        }
        return Intent.createChooser(base, "选择外部编辑器").apply {
            addFlags(flags)
        }
    }

    private fun candidateIntent(uri: Uri, flags: Int, action: String): Intent =
        Intent(action).apply {
            setDataAndType(uri, "text/plain")
            // The URI is also put in ClipData so that the grant flags apply to it.
            clipData = ClipData.newRawUri(ADVANCED_EDIT_FILENAME, uri)
            addFlags(flags)
        }

    /** 空白文本或与模板相同的文本返回空字符串。 */
    fun resolveSavedValue(text: String, template: String): String {
        val normalized = normalizeText(text)
        val normalizedTemplate = normalizeText(template)
        // Trimming is used only for the comparison; the returned text keeps its whitespace. E.g.
        // template "a\n" and text "a" give "".
        return if (normalized.isNotBlank() && normalized.trim() != normalizedTemplate.trim()) {
            normalized
        } else {
            ""
        }
    }
}
