package app.tellerel.ime

/**
 * No dispatcher switch here; entries() runs on the caller's context.
 */
private suspend fun loadFontEntries(fontStore: ExternalFontStore): List<ExternalFontStore.Entry> =
    fontStore.entries()
