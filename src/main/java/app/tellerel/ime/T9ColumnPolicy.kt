/*
 * Turns spaced pinyin resolutions into one column of syllable choices, given syllables locked by
 * earlier picks. build keeps resolutions that start with the locked prefix, or all of them if none
 * do, skips positions where the candidates agree, and offers one resolution per distinct syllable
 * at the first position where they differ; lockedAfterPick and trimmed extend or shorten that
 * prefix.
 */
package app.tellerel.ime

internal object T9ColumnPolicy {
    data class Column(val position: Int, val entries: List<Pair<String, String>>)

    fun build(resolutions: List<String>, locked: List<String>): Column {
        if (resolutions.isEmpty()) return Column(0, emptyList())
        val parsed = resolutions.map { it to syllables(it) }
        val constrained = parsed.filter { it.second.size >= locked.size && it.second.take(locked.size) == locked }
        val candidates = constrained.ifEmpty { parsed }
        val start = if (constrained.isEmpty()) 0 else locked.size
        val position = run {
            val maxLength = candidates.maxOf { it.second.size }
            var reached = start.coerceAtMost(maxLength)
            // Example: "zhong guo" and "zhong wen" with nothing locked stop at position 1, since
            // both share "zhong" at 0; the loop never goes past maxLength - 1.
            while (reached + 1 < maxLength) {
                val values = candidates.mapNotNull { it.second.getOrNull(reached) }
                if (values.distinct().size > 1) break
                reached += 1
            }
            reached
        }
        val choices = buildMap {
            candidates.forEach { (resolution, parts) ->
                parts.getOrNull(position)?.let { putIfAbsent(it, resolution) }
            }
        }
        return if (choices.isEmpty()) {
            Column(position, candidates.map { it.first to it.first })
        } else {
            Column(position, choices.entries.map { it.key to it.value })
        }
    }

    fun lockedAfterPick(spaced: String, position: Int): List<String> = syllables(spaced).take(position + 1)

    fun trimmed(locked: List<String>, digits: Int): List<String> {
        var current = locked
        // Drops trailing syllables until their letters fit within the typed digit count.
        while (current.isNotEmpty() && current.sumOf { it.length } > digits) current = current.dropLast(1)
        return current
    }

    private fun syllables(spaced: String): List<String> = spaced.split(' ').filter { it.isNotEmpty() }
}
