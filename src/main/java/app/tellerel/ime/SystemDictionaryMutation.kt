/*
 * Bundles one dictionary entry with a separate hidden flag, profile and table name.
 */
package app.tellerel.ime

internal data class SystemDictionaryMutation(
    val entry: SystemDictionaryEntry,
    val hidden: Boolean,
    val profile: String,
    val table: String,
)
