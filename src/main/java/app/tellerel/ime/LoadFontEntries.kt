/*
 * Suspending call that returns the font store's current list of entries.
 */
package app.tellerel.ime

internal suspend fun loadFontEntries(fontStore: ExternalFontStore): List<ExternalFontStore.Entry> =
    fontStore.entries()
