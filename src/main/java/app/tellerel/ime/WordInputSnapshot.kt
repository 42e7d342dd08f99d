/*
 * Ordered evidence segments whose words join into the draft text.
 */
package app.tellerel.ime

data class WordInputSnapshot(val segments: List<ShapeInputEvidence>) {
    val word: String
        get() = segments.joinToString("") { it.word }
}
