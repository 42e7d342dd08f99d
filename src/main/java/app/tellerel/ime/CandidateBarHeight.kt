/*
 * Adds the base, code band and one candidate line per line beyond the first, then rounds up; a
 * line count below one counts as one.
 */
package app.tellerel.ime

import kotlin.math.ceil

object CandidateBarHeight {
    fun expanded(base: Float, codeBand: Float, candidateLine: Float, lines: Int): Int =
        ceil(base + codeBand + candidateLine * (lines.coerceAtLeast(1) - 1)).toInt()
}
