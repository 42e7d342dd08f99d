package app.tellerel.ime

import java.util.LinkedHashMap

/**
 * Access-ordered cache of candidate glyph runs, keeping at most 512 entries.
 */
class CandidateGlyphRunCache internal constructor() :
    LinkedHashMap<String, List<KeyboardView.CandidateGlyphRun>>(128, 0.75f, true) {
    /**
     * Checked after each insert; returning true evicts the least recently accessed entry, capping
     * size at 512.
     */
    override fun removeEldestEntry(
        eldest: MutableMap.MutableEntry<String, List<KeyboardView.CandidateGlyphRun>>,
    ): Boolean = size > 512
}
