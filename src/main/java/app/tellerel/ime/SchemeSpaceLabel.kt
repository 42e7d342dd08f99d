/*
 * Derives a short space-bar label from a display name by cutting it at the first middle dot or
 * bullet, stripping a trailing version suffix, then keeping only Han characters and digits.
 */
package app.tellerel.ime

object SchemeSpaceLabel {
    private val jidianSuffix = Regex("""\s+极爽\s*\d+(?:\.\d+)*\s*$""")
    private val dottedVersion = Regex("""\s+\d+\.\d+(?:\.\d+)*\s*$""")

    fun shortName(display: String): String {
        val name = display.trim()
            .substringBefore('·')
            .substringBefore('•')
            .replace(jidianSuffix, "")
            .replace(dottedVersion, "")
        // Names without any Han character get no short label.
        if (name.none(::isHan)) return ""
        // For example, "abc 拼音 2.1" loses " 2.1" to dottedVersion, and then spaces and Latin
        // letters are dropped, leaving "拼音".
        return name.mapNotNull { char ->
            if (isHan(char) || char.isDigit()) char else null
        }.joinToString("")
    }

    private fun isHan(char: Char): Boolean =
        char.code in 0x3400..0x4DBF ||
            char.code in 0x4E00..0x9FFF ||
            char.code in 0xF900..0xFAFF
}
