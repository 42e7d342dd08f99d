/*
 * Pairs a word with its typed code and optional per-character codes, and checks them against size
 * and content limits.
 */
package app.tellerel.ime

data class ShapeInputEvidence(
    val word: String,
    val code: String,
    val characterCodes: List<String> = emptyList()
) {
    /**
     * The word may have at most 128 code points, and each code at most 256 UTF-8 bytes, with no
     * control characters anywhere. If characterCodes is given, it needs one entry per code point,
     * so "中文" needs exactly two.
     */
    fun isValid(): Boolean = word.isNotEmpty() &&
        word.codePointCount(0, word.length) <= 128 &&
        word.none(Char::isISOControl) &&
        code.isNotEmpty() &&
        code.toByteArray(Charsets.UTF_8).size <= 256 &&
        code.none(Char::isISOControl) &&
        (characterCodes.isEmpty() || characterCodes.size == word.codePointCount(0, word.length) && characterCodes.all {
            it.isNotEmpty() && it.toByteArray(Charsets.UTF_8).size <= 256 && it.none(Char::isISOControl)
        })
}
