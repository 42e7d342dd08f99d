/*
 * Parses a tab-separated core reply into a file path plus character and entry counts, and throws
 * IllegalArgumentException or IllegalStateException on malformed input.
 */
package app.tellerel.ime

internal data class PinyinAuxiliaryImportReceipt(
    val file: String,
    val characters: Int,
    val entries: Int
) {
    companion object {
        fun parse(wire: String): PinyinAuxiliaryImportReceipt {
            val parts = wire.split('\t')
            require(parts.size == 3 && PinyinAuxiliaryUiPolicy.validManagedFile(parts[0])) {
                "核心返回的辅助码文件信息不完整"
            }
            val characters = parts[1].toIntOrNull() ?: error("核心返回的字符统计无效")
            val entries = parts[2].toIntOrNull() ?: error("核心返回的辅码统计无效")
            // For example, 5 characters with 3 entries fails because characters may not exceed
            // entries.
            require(characters in 1..250_000 && characters <= entries && entries <= 250_000) { "核心返回的辅助码统计越界" }
            return PinyinAuxiliaryImportReceipt(parts[0], characters, entries)
        }
    }
}
