/*
 * Immutable result with three counts, a more-results flag and string pairs, all empty by default.
 */
package app.tellerel.ime

data class UserEntries(
    val total: Int = 0,
    val frequencies: Int = 0,
    val orders: Int = 0,
    val hasMore: Boolean = false,
    val entries: List<Pair<String, String>> = emptyList(),
)
