/*
 * Converts spaced syllables into cumulative end offsets and filters options by boundaries the user
 * forced, keeping all options when none match; trimmed and nextBoundary keep the forced set within
 * the typed digits.
 */
package app.tellerel.ime

/** T9 full-pinyin syllable boundaries as candidate-buffer cursor positions. */
internal object T9SplitPolicy {
    /**
     * For "zhong guo" the offsets are {5, 8}.
     */
    fun boundaries(spaced: String): Set<Int> {
        val result = linkedSetOf<Int>()
        var cursor = 0
        spaced.split(' ').filter { it.isNotEmpty() }.forEach {
            cursor += it.length
            result += cursor
        }
        return result
    }

    fun apply(options: List<Pair<String, String>>, forced: Set<Int>): List<Pair<String, String>> {
        if (forced.isEmpty()) return options
        val filtered = options.filter { boundaries(it.first).containsAll(forced) }
        return filtered.ifEmpty { options }
    }

    fun trimmed(forced: Set<Int>, digits: Int): Set<Int> =
        forced.filterTo(linkedSetOf()) { it < digits }

    fun nextBoundary(topSpaced: String, forced: Set<Int>, digits: Int): Int? {
        if (digits <= 1) return null
        if (!forced.contains(digits)) return digits
        val fullBoundaries = boundaries(topSpaced)
        // Otherwise searches downward for a position that is neither forced nor already a boundary
        // of the top option.
        for (boundary in digits - 1 downTo 1) {
            if (boundary !in forced && boundary !in fullBoundaries) return boundary
        }
        return null
    }
}
