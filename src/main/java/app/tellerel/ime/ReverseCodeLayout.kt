/*
 * Wraps a code string into rows no wider than a measured limit, keeping each word with its
 * trailing spaces and splitting only groups too wide for a row.
 */
package app.tellerel.ime

object ReverseCodeLayout {
    private val groups = Regex("""\S+\s*|\s+""")

    fun wrap(code: String, width: Float, measure: (String) -> Float): List<String> {
        if (code.isEmpty()) return emptyList()
        val limit = width.coerceAtLeast(1f)
        val rows = ArrayList<String>()
        var current = ""
        groups.findAll(code).forEach { match ->
            val group = match.value
            // A group that would overflow the current row flushes that row first.
            if (current.isNotEmpty() && measure(current + group) > limit) {
                rows += current
                current = ""
            }
            if (measure(group) > limit) {
                // A single group wider than a row is broken up character by character
                val wrapped = CandidateLineLayout.wrap(group, "", limit, 0f, measure) { 0f }
                // All broken pieces but the last become rows; the last stays open for later
                // groups.
                rows += wrapped.dropLast(1).map { it.text }
                current = wrapped.last().text
            } else {
                current += group
            }
        }
        if (current.isNotEmpty()) rows += current
        return rows
    }
}
