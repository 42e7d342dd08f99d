/*
 * Converts per-key secondary labels to and from a line-based text format with one key, a tab and a
 * value per line. encode writes a v1 header and a line for every KEYS entry, and encodeBundle puts
 * two such bodies under [zh] and [en] below a v2 header. decodeBundle accepts either format: it
 * rebuilds each v2 section as v1 text and passes it to decode, which checks keys, duplicates and
 * value length.
 */
package app.tellerel.ime

object SecondaryLabelCodec {
    const val HEADER = "TelleRelIME secondary-labels v1"
    const val BUNDLE_HEADER = "TelleRelIME secondary-labels v2"
    const val LEGACY_KEYS = "abcdefghijklmnopqrstuvwxyz;,./"
    const val KEYS = "abcdefghijklmnopqrstuvwxyz;,./⌫"
    const val DEFAULT_BACKSPACE_SUB = "清空"
    private const val LEGACY_PUNCTUATION_KEYS = "abcdefghijklmnopqrstuvwxyz,."
    const val ALPHABET = "abcdefghijklmnopqrstuvwxyz"
    const val BACKSPACE_KEY = '⌫'

    data class LanguageLabels(
        val chinese: Map<Char, String>,
        val english: Map<Char, String>?,
    )

    fun encode(labels: Map<Char, String>): String = buildString {
        appendLine(HEADER)
        KEYS.forEach { key ->
            appendLine("$key\t${sanitize(labels[key] ?: if (key == BACKSPACE_KEY) DEFAULT_BACKSPACE_SUB else "")}")
        }
    }

    fun encodeBundle(chinese: Map<Char, String>, english: Map<Char, String>): String = buildString {
        appendLine(BUNDLE_HEADER)
        appendLine("[zh]")
        // Dropping the first line removes the v1 header, so only key lines remain under the
        // section marker.
        append(encode(chinese).substringAfter('\n'))
        appendLine("[en]")
        append(encode(english).substringAfter('\n'))
    }

    fun decodeBundle(text: String): Result<LanguageLabels> = runCatching {
        require(text.length <= 64 * 1024) { "文件超过 64 KB" }
        val normalized = text.replace("\r\n", "\n").replace('\r', '\n')
        // A plain v1 file is still accepted here; it fills only the Chinese labels and leaves
        // english null.
        if (normalized.lineSequence().firstOrNull()?.trim() == HEADER) {
            return@runCatching LanguageLabels(decode(normalized).getOrThrow(), null)
        }
        val lines = normalized.lines()
        require(lines.firstOrNull()?.trim() == BUNDLE_HEADER) { "不是码圈副字符文件" }
        require(lines.getOrNull(1) == "[zh]") { "缺少中文副字符分组" }
        val englishHeader = lines.indexOf("[en]")
        // indexOf returns -1 when [en] is absent, and index 2 would mean [en] comes straight after
        // [zh]. Both cases fail this check.
        require(englishHeader > 2) { "中英文分组缺失或重复" }
        require(lines.count { it == "[zh]" } == 1 && lines.count { it == "[en]" } == 1) {
            "中英文分组缺失或重复"
        }
        val chinese = decode(
            HEADER + "\n" + lines.subList(2, englishHeader).joinToString("\n")
        ).getOrThrow()
        val english = decode(
            HEADER + "\n" + lines.drop(englishHeader + 1).joinToString("\n")
        ).getOrThrow()
        // decode alone also accepts 26- and 28-key sets, but a bundle needs 30 or 31 keys, with
        // the same count in both sections.
        require(chinese.size in setOf(30, 31) && english.size == chinese.size) {
            "中英文须各包含完整的 30 个旧版按键或 31 个新版按键"
        }
        LanguageLabels(chinese, english)
    }

    fun decode(text: String): Result<Map<Char, String>> = runCatching {
        require(text.length <= 64 * 1024) { "文件超过 64 KB" }
        val normalized = text.replace("\r\n", "\n").replace('\r', '\n')
        val lines = normalized.lines()
        require(lines.firstOrNull()?.trim() == HEADER) { "不是码圈副字符 v1 文件" }
        val result = linkedMapOf<Char, String>()
        lines.drop(1).filter { it.isNotEmpty() }.forEach { line ->
            val tab = line.indexOf('\t')
            // A tab at index 1 means the key name is exactly one character.
            require(tab == 1) { "格式错误：每行应为 键名+Tab+副字符" }
            // Uppercase letters are accepted and stored lowercase. ⌫ has no case and stays the
            // same.
            val key = line[0].lowercaseChar()
            require(key in KEYS) { "无效键名：$key" }
            require(!result.containsKey(key)) { "键名 $key 重复" }
            val value = sanitize(line.substring(tab + 1))
            // The limit counts code points, so a surrogate pair counts as one, and it applies
            // after sanitize.
            require(value.codePointCount(0, value.length) <= 8) { "$key 的副字符超过 8 个字符" }
            result[key] = value
        }
        // Allowed key sets are 26 letters, letters plus comma and period (28), the legacy 30, or
        // all 31 with backspace.
        require(
            result.keys == ALPHABET.toSet() ||
                result.keys == LEGACY_PUNCTUATION_KEYS.toSet() ||
                result.keys == LEGACY_KEYS.toSet() ||
                result.keys == KEYS.toSet()
        ) { "必须完整包含 a-z；标点键须成组提供，新版还包含退格键 ⌫" }
        result
    }

    fun sanitize(value: String): String =
        value.replace("\t", "").replace("\r", "").replace("\n", "")
}
