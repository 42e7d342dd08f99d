/*
 * Annotates a word with codes: blank or control input gives null, and a single character gets its
 * raw lookup. Otherwise each character's longest slash-separated code, or ?, is joined by spaces.
 */
package app.tellerel.ime

object ReverseCharacterAnnotation {
    fun code(word: String, lookup: (String) -> String?): String? = if (word.isBlank() || word.any { it.isISOControl() }) {
        null
    } else {
        val characters = word.codePoints().toArray().map { String(Character.toChars(it)) }
        if (characters.size == 1) {
            lookup(word)
        } else {
            characters.joinToString(" ") { character ->
                lookup(character)?.split('/')?.filter { it.isNotBlank() }?.maxByOrNull { it.codePointCount(0, it.length) } ?: "?"
            }
        }
    }
}
