package app.tellerel.ime

import java.text.BreakIterator

/**
 * Word selection based on java.text.BreakIterator, without Android dependencies.
 */
internal object AiEditorSelection {
    fun word(text: String, offset: Int): IntRange {
        if (text.isEmpty()) return 0..<0
        // An offset at or past the end selects the last character's word.
        var safeOffset = offset.coerceIn(0, text.length - 1)
        // Move from a trailing surrogate to its leading surrogate so the pair
        // is never split by the range.
        if (
            safeOffset > 0 &&
            Character.isLowSurrogate(text[safeOffset]) &&
            Character.isHighSurrogate(text[safeOffset - 1])
        ) {
            safeOffset--
        }
        // The returned range's end is exclusive.
        val boundaries = BreakIterator.getWordInstance().apply { setText(text) }
        // preceding(o + 1) gives the last boundary ≤ o and following(o) the first boundary > o. In
        // "hello world", offset 7 gives 6..<11. DONE (-1) falls back to the text's ends.
        val start = boundaries.preceding(safeOffset + 1).let { if (it >= 0) it else 0 }
        val end = boundaries.following(safeOffset).let { if (it >= 0) it else text.length }
        return start..<end
    }
}
