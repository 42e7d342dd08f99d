/*
 * Wraps candidate text followed by its hint into lines that fit maxWidth, breaking only between
 * character clusters. Text clusters are placed first and hint clusters continue on the same line,
 * so a hint may share a line with the tail of the text. Widths come from the caller's two
 * measuring functions.
 */
package app.tellerel.ime

object CandidateLineLayout {
    data class Line(val text: String, val hint: String = "")

    fun wrap(
        text: String,
        hint: String,
        maxWidth: Float,
        hintGap: Float,
        measureText: (String) -> Float,
        measureHint: (String) -> Float,
    ): List<Line> {
        val lines = mutableListOf<Line>()
        var current = Line("")

        /**
         * The gap counts only when a line holds both text and hint.
         */
        fun width(value: Line): Float =
            measureText(value.text) + measureHint(value.hint) +
                if (value.text.isNotEmpty() && value.hint.isNotEmpty()) hintGap else 0f

        fun append(units: List<String>, isHint: Boolean) {
            for (unit in units) {
                val next = if (isHint) current.copy(hint = current.hint + unit)
                    else current.copy(text = current.text + unit)
                // The first unit on an empty line is always placed even when too wide, so no empty
                // line is emitted mid-wrap; maxWidth below 1 is treated as 1.
                if ((current.text.isNotEmpty() || current.hint.isNotEmpty()) && width(next) > maxWidth.coerceAtLeast(1f)) {
                    lines += current
                    // The overflowing unit opens the new line in its own field, so a wrapped hint
                    // line has empty text.
                    current = if (isHint) Line("", unit) else Line(text = unit)
                } else current = next
            }
        }
        append(clusters(text), isHint = false)
        append(clusters(hint), isHint = true)
        /**
         * Empty text and hint still return one empty Line.
         */
        if (current.text.isNotEmpty() || current.hint.isNotEmpty() || lines.isEmpty()) lines += current
        return lines
    }

    // Splits text into units that keep marks, joiners, skin-tone modifiers, tags and flag pairs together.
    private fun clusters(text: String): List<String> {
        val result = mutableListOf<String>()
        var start = 0
        var index = 0
        var regionalRun = 0
        var previous = -1
        while (index < text.length) {
            val codePoint = text.codePointAt(index)
            val regional = codePoint in 0x1F1E6..0x1F1FF
            // Marks, joiners, the unit after a joiner, skin-tone modifiers, tag characters and the
            // second indicator of a regional pair all stay attached to the previous unit.
            val extends = Character.getType(codePoint) == Character.NON_SPACING_MARK.toInt() ||
                Character.getType(codePoint) == Character.ENCLOSING_MARK.toInt() ||
                Character.getType(codePoint) == Character.COMBINING_SPACING_MARK.toInt() ||
                codePoint == 0x200D || previous == 0x200D || codePoint in 0x1F3FB..0x1F3FF ||
                codePoint in 0xE0020..0xE007F || (regional && regionalRun % 2 == 1)
            // The index > start test keeps the first code point from producing an empty unit.
            if (index > start && !extends) {
                result += text.substring(start, index)
                start = index
            }
            // For three regional indicators in a row, the counts 0, 1 and 2 give one pair plus a
            // single unit.
            regionalRun = if (regional) regionalRun + 1 else 0
            // Stepping by charCount keeps surrogate pairs whole.
            index += Character.charCount(codePoint)
            previous = codePoint
        }
        if (start < text.length) result += text.substring(start)
        return result
    }
}
