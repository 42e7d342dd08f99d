package app.tellerel.ime

import java.text.Normalizer
import kotlin.math.abs
import kotlin.math.max

/**
 * Pure rules behind "slide to move the caret while typing the raw code".
 *
 * The composing display is trusted only when its letters line up with the raw code buffer, with
 * at most separators inserted between syllables; otherwise no caret position is derived from it.
 */
object SlideCursorPolicy {
    /**
     * Auxiliary mode values reported by the engine; only these three allow a slide.
     */
    private const val AUXILIARY_NORMAL = 0
    private const val AUXILIARY_TEMPORARY_RARE = 1
    private const val AUXILIARY_TEMPORARY_PINYIN = 2

    /** Whether a press on a key with [action] may turn into a caret slide. */
    fun startsSlide(action: KeyAction, repeatable: Boolean): Boolean =
        !repeatable && when (action) {
            // Only character and space keys qualify, and a repeatable key is ruled out before this
            // is consulted.
            KeyAction.CHAR, KeyAction.CHAR_ASCII, KeyAction.CHAR_UNPAIRED,
            KeyAction.CHAR_PAIR, KeyAction.SPACE -> true
            else -> false
        }

    /**
     * True only on the full keyboard with a non-empty code, outside association, English,
     * reverse-lookup and calculator states.
     */
    fun available(
        enabled: Boolean,
        nineKey: Boolean,
        code: String,
        auxiliaryMode: Int,
        phraseAssociation: Boolean,
        englishMode: Boolean,
        reverseLookup: Boolean,
        calculator: Boolean,
    ): Boolean = enabled &&
        !nineKey && code.isNotEmpty() &&
        !phraseAssociation && !englishMode && !reverseLookup && !calculator &&
        (auxiliaryMode == AUXILIARY_NORMAL || auxiliaryMode == AUXILIARY_TEMPORARY_RARE ||
            auxiliaryMode == AUXILIARY_TEMPORARY_PINYIN)

    /** [caret] when it lies within [code], else -1. */
    fun caretInCode(caret: Int, code: String): Int =
        if (caret in 0..code.length) caret else -1

    /** Number of selected candidate code points consumed before [caret], or -1 when the
     * segmentation cannot be trusted or does not cover the candidate. */
    fun candidateCaret(
        grouped: String,
        raw: String,
        caret: Int,
        candidate: String?,
        doublePinyin: Boolean = false,
    ): Int {
        if (candidate.isNullOrEmpty() || raw.isEmpty() || caret !in 0..raw.length) return -1
        // Exact alignment is tried first. The double-pinyin offset rule is only a fallback, used
        // when alignment fails.
        val syllables = alignedEnds(grouped, raw) ?: if (doublePinyin) {
            doublePinyinEnds(grouped, raw)
        } else {
            null
        } ?: return -1
        val units = candidate.codePointCount(0, candidate.length)
        // Fewer syllables than candidate code points means the segmentation cannot cover the
        // candidate.
        if (syllables.size < units) return -1
        // For example, grouped "ni hao" over raw "nihao" gives ends [2, 5]. Caret 3 consumes 1,
        // and caret 5 consumes 2, capped at the candidate's length.
        val consumed = syllables.count { it <= caret }
        return consumed.coerceAtMost(units)
    }

    /** Raw end offsets of the syllables in [grouped]. Each non-separator grouped character must map
     * to the next raw character in order, and every raw character must be accounted for; any break
     * means the display rewrote the input and null is returned. */
    private fun alignedEnds(grouped: String, raw: String): List<Int>? {
        val ends = mutableListOf<Int>()
        var index = 0
        var inSyllable = false
        for (ch in grouped) {
            // A match advances through raw. An unmatched letter or digit means a rewritten
            // display, and anything else is a separator that closes the current syllable.
            if (index < raw.length && sameLetter(ch, raw[index])) {
                index += 1
                inSyllable = true
            } else if (ch.isLetterOrDigit()) {
                return null
            } else if (inSyllable) {
                ends += index
                inSyllable = false
            }
        }
        // Raw characters left unmatched mean the display dropped part of the input.
        if (index != raw.length) return null
        if (inSyllable) ends += index
        return ends
    }

    /** Double pinyin types two keys per syllable, so each shown syllable ends at an even raw
     * offset; only the last one may be a single key. */
    private fun doublePinyinEnds(grouped: String, raw: String): List<Int>? {
        // Any non-ASCII-letter key means the even-offset rule cannot apply.
        if (raw.any { it !in 'a'..'z' && it !in 'A'..'Z' }) return null
        var syllables = 0
        var insideSyllable = false
        for (ch in grouped) {
            if (ch.isLetterOrDigit()) {
                if (!insideSyllable) syllables += 1
                insideSyllable = true
            } else {
                insideSyllable = false
            }
        }
        // Three syllables accept a raw length of 5 or 6.
        if (syllables == 0 || raw.length != syllables * 2 && raw.length != syllables * 2 - 1) {
            return null
        }
        // For example, raw length 5 with three syllables gives ends [2, 4, 5].
        return (1..syllables).map { (it * 2).coerceAtMost(raw.length) }
    }

    /** The shown letter matches the typed key ignoring case, or its NFD base letter does; an
     * accented `u` such as `ü` also matches a typed `v`. */
    private fun sameLetter(shown: Char, typed: Char): Boolean {
        if (shown.equals(typed, ignoreCase = true)) return true
        // NFD splits an accented letter into its base plus combining marks, so the first char is
        // the base letter.
        val base = Normalizer.normalize(shown.toString(), Normalizer.Form.NFD).firstOrNull() ?: return false
        return base.equals(typed, ignoreCase = true) ||
            (base.equals('u', ignoreCase = true) &&
                shown != base &&
                typed.equals('v', ignoreCase = true))
    }

    /** Horizontal travel that counts as one step: a fixed fraction of the view width, never below
     * [minimum]. */
    fun stepWidth(viewWidth: Float, minimum: Float): Float =
        max(viewWidth / 22f, minimum)

    /** Index of the boundary nearest [x]; ties go to the lower index. */
    fun nearestEdge(x: Float, edges: FloatArray): Int {
        if (edges.isEmpty()) return 0
        var best = 0
        for (i in edges.indices) {
            // The strict comparison keeps the earlier index on ties.
            if (abs(edges[i] - x) < abs(edges[best] - x)) best = i
        }
        return best
    }

    /**
     * Translate a caret offset inside the displayed composition into the raw code.
     *
     * Raw characters are matched in order against the display, ignoring case. When every raw
     * character is found, the caret maps to the number of raw characters matched before it;
     * otherwise it is mapped proportionally by length.
     */
    fun rawIndex(display: String, raw: String, displayIndex: Int): Int {
        val clamped = displayIndex.coerceIn(0, display.length)
        if (display == raw) return clamped
        var matched = 0
        var mapped = 0
        for ((i, ch) in display.withIndex()) {
            // The position is recorded before the character at the caret is matched, so it counts
            // only characters before the caret.
            if (i == clamped) mapped = matched
            if (matched < raw.length && raw[matched].equals(ch, ignoreCase = true)) matched += 1
        }
        // A caret at the end of the display takes the full match count.
        if (clamped == display.length) mapped = matched
        if (matched == raw.length) return mapped.coerceIn(0, raw.length)
        if (display.isEmpty()) return raw.length
        // For example, a 4-char display over a 6-char raw code maps index 1 to (6 * 1 / 4 +
        // 0.5).toInt() = 2.
        return (raw.length.toFloat() * clamped / display.length + 0.5f).toInt().coerceIn(0, raw.length)
    }

    /** Caret x (after the text before it plus half the gap) and the total width including the
     * gap. */
    fun caretLayout(beforeWidth: Float, textWidth: Float, gap: Float): Pair<Float, Float> =
        beforeWidth + gap / 2f to textWidth + gap

    /** Scroll offset that keeps the caret visible. Text that fits is pinned at 0; otherwise the
     * current scroll is kept unless the caret comes within [margin] of either edge. */
    fun scrollToShowCaret(
        current: Float,
        caretX: Float,
        textWidth: Float,
        viewport: Float,
        margin: Float,
    ): Float {
        if (textWidth <= viewport) return 0f
        val maxScroll = textWidth - viewport
        val keptScroll = current.coerceIn(0f, maxScroll)
        var scroll = keptScroll
        if (caretX - scroll > viewport - margin) scroll = caretX - viewport + margin
        // This runs after the right-edge check, so the left margin wins when the viewport is
        // narrower than two margins.
        if (caretX - scroll < margin) scroll = caretX - margin
        return scroll.coerceIn(0f, maxScroll)
    }

    /** Width of the gap drawn at the caret, scaled to the text size. */
    fun caretGap(textSize: Float): Float = textSize * 0.32f

    /** Whether [caret] sits strictly inside the code rather than at its end. */
    fun keepsCaret(caret: Int, codeLength: Int): Boolean =
        caret in 0 until codeLength

    /** Accumulates horizontal travel and reports whole steps, carrying the remainder so slow drags
     * neither drop nor double a step. */
    class Tracker(private val step: Float) {
        private var anchor = 0f

        /** Start tracking at [x]. */
        fun begin(x: Float) {
            anchor = x
        }

        /** Pointer now at [x]: advance the anchor by the whole steps crossed and return that signed
         * count. Motion of less than a step returns 0 and is kept. */
        fun advance(x: Float): Int {
            // A non-positive step would divide by zero or flip direction, so it reports nothing.
            if (step <= 0f) return 0
            // toInt truncates toward zero, so partial steps in either direction stay in the
            // anchor. With step 10, anchor 0 and x 25, this returns 2 and moves the anchor to 20.
            val cells = ((x - anchor) / step).toInt()
            anchor += cells * step
            return cells
        }
    }
}
