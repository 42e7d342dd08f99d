/*
 * Normalizes pinyin auxiliary-code settings and enforces import limits. Each valid check pairs
 * with a normalizer that falls back to a default, and keyHint and toml pass raw values through
 * those normalizers. readImportBytes caps imported data at MAX_IMPORT_BYTES. The label/value lists
 * supply options whose second element is the stored value.
 */
package app.tellerel.ime

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/** 拼音辅助码展示、按键联动与导入边界的内核无关规则。 */
internal object PinyinAuxiliaryUiPolicy {
    const val MAX_IMPORT_BYTES: Int = 4 * 1024 * 1024
    const val DEFAULT_TRIGGER: String = ","

    /**
     * Each pair is a display label and the stored table id, and validTable accepts only these ids,
     * custom included.
     */
    val tables: List<Pair<String, String>> = listOf(
        "自然码" to "natural",
        "小鹤" to "flypy",
        "墨奇" to "moqi",
        "虎码首末" to "tiger_first_last",
        "五笔前2" to "wubi_first_two",
        "首右2.0" to "shouyou20",
        "首右plus" to "shouyou_plus",
        "夜莺" to "nightingale",
        "汉心码" to "hanxin",
        "自定义（导入文件）" to "custom"
    )

    val modes: List<Pair<String, String>> = listOf(
        "间接辅助码（引导符）" to "indirect",
        "直接辅助码（自由混合0/1/2码）" to "direct"
    )

    val triggers: List<Pair<String, String>> = listOf(
        "逗号 ,（普通皮肤可直接按）" to ",",
        "斜杠 /" to "/",
        "分号 ;" to ";"
    )

    fun validMode(value: String): Boolean = value == "indirect" || value == "direct"

    fun mode(value: String): String = if (validMode(value)) value else "indirect"

    fun validTable(value: String): Boolean = tables.any { it.second == value }

    fun validTrigger(value: String): Boolean = value == "/" || value == "," || value == ";"

    /**
     * Matches a single name of 1 to 100 letters, digits, underscores or hyphens under auxiliary/
     * ending in .tsv, so the name part can contain no further slashes or dots.
     */
    private val MANAGED_FILE = Regex("""auxiliary/[A-Za-z0-9_-]{1,100}\.tsv""")

    fun validManagedFile(value: String): Boolean = MANAGED_FILE.matches(value)

    fun table(value: String): String = if (validTable(value)) value else "natural"

    fun trigger(value: String): String = if (validTrigger(value)) value else DEFAULT_TRIGGER

    fun managedFile(value: String): String = if (validManagedFile(value)) value else ""

    /**
     * 仅在间接模式下、使用非带调双拼方案且正在组字时返回规范化后的引导符；
     * 其余情况返回空串。
     */
    fun keyHint(
        enabled: Boolean,
        usingPinyin: Boolean,
        scheme: String,
        t9: Boolean,
        english: Boolean,
        composing: Boolean,
        trigger: String,
        mode: String = "indirect"
    ): String = if (
        mode(mode) == "indirect" &&
        enabled &&
        usingPinyin &&
        scheme.startsWith("caizi-double-") &&
        !SchemeCatalog.isTonedDoublePinyin(scheme) &&
        !t9 &&
        !english &&
        composing
    ) trigger(trigger) else ""

    /**
     * 引导符为逗号时，主标签为全角逗号的 ASCII 逗号键显示其主标签；其余情况保持原样。
     */
    fun centeredPunctuationLabel(key: Key, displayed: String, trigger: String): String =
        if (
            trigger == "," &&
            key.action == KeyAction.CHAR_ASCII &&
            key.payload == "," &&
            key.main == "，" &&
            displayed == ","
        ) key.main else displayed

    /** 最多比上限多读一个字节作为哨兵；超过上限即拒绝。 */
    @Throws(IOException::class)
    fun readImportBytes(input: InputStream): ByteArray {
        val buffer = ByteArrayOutputStream()
        val data = ByteArray(8 * 1024)
        while (buffer.size() <= MAX_IMPORT_BYTES) {
            // Each read requests at most what remains up to one byte past the limit. For example,
            // with exactly 4 MiB buffered it asks for one byte, and the loop ends once that
            // sentinel byte arrives.
            val read = input.read(data, 0, minOf(data.size, MAX_IMPORT_BYTES + 1 - buffer.size()))
            if (read < 0) break
            // A zero-length read falls back to a single-byte read so the loop still advances or
            // detects end of stream.
            if (read == 0) {
                val extra = input.read()
                if (extra < 0) break
                buffer.write(extra)
            } else {
                buffer.write(data, 0, read)
            }
        }
        // Only the sentinel byte can push the size past the limit, and in that case this throws
        // IllegalStateException.
        check(buffer.size() <= MAX_IMPORT_BYTES) { "辅助码文件不得超过 4 MiB" }
        return buffer.toByteArray()
    }

    fun toml(enabled: Boolean, table: String, trigger: String, customFile: String, mode: String = "indirect"): String {
        val normalizedTable = table(table)
        val normalizedFile = managedFile(customFile)
        // A custom table without a valid managed file is written as disabled; for example, custom
        // with an empty path yields enabled = false.
        val safeEnabled = enabled && (normalizedTable != "custom" || normalizedFile.isNotEmpty())
        return "\n" + """
[pinyin.auxiliary]
enabled = $safeEnabled
mode = "${mode(mode)}"
table = "$normalizedTable"
trigger = "${trigger(trigger)}"
custom_file = "$normalizedFile"
""".trimIndent() + "\n"
    }
}
