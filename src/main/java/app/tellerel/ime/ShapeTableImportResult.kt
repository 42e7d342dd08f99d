/*
 * Holds the outcome of importing a shape code table and builds the message shown afterwards. parse
 * rebuilds it from a tab-separated string of id, file, display name, an optional skipped count and
 * an optional warning summary, and returns null when the string is missing or malformed.
 */
package app.tellerel.ime

internal data class ShapeTableImportResult(
    val id: String,
    val file: String,
    val displayName: String,
    val skippedEntries: Int = 0,
    val warningSummary: String = "",
) {
    fun successMessage(): String = buildString {
        append("已导入码表“")
        append(displayName)
        append("”，并设为当前形码码表。")
        // The ignored-records sentence appears only when entries were skipped, and the warning
        // summary is shown only inside it.
        if (skippedEntries > 0) {
            append(" 已忽略 ")
            append(skippedEntries)
            append(" 条无效记录")
            if (warningSummary.isNotBlank()) {
                append("：")
                append(warningSummary)
            }
            append("。原文件未修改。")
        }
    }

    companion object {
        fun parse(value: String?): ShapeTableImportResult? {
            if (value == null) return null
            val parts = value.split('\t')
            if (parts.size < 3 || parts[0].isBlank() || parts[1].isBlank()) return null
            // A non-numeric count becomes 0, and a negative one is clamped, so "-3" also yields 0.
            val skipped = parts.getOrNull(3)?.toIntOrNull()?.coerceAtLeast(0) ?: 0
            return ShapeTableImportResult(
                id = parts[0],
                file = parts[1],
                displayName = parts[2],
                skippedEntries = skipped,
                warningSummary = parts.getOrNull(4).orEmpty(),
            )
        }
    }
}
