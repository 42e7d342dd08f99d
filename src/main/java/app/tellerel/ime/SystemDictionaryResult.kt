/*
 * One page of entries with an optional next cursor; the defaults describe an empty result.
 */
package app.tellerel.ime

data class SystemDictionaryResult(
    val entries: List<SystemDictionaryEntry> = emptyList(),
    val nextCursor: Long? = null,
    val queryRequired: Boolean = false,
)
