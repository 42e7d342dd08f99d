/*
 * Loads and stores the paging config in a private preferences file. When a stored value has the
 * wrong type, read falls back instead of throwing: it uses false for enabled and "left" for a
 * layout that is missing or unknown.
 */
package app.tellerel.ime

import android.content.Context

class PhysicalPagingPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("physical_paging", Context.MODE_PRIVATE)

    fun read(): PagingConfig = PagingConfig(
        runCatching { prefs.getBoolean("enabled", false) }.getOrDefault(false),
        runCatching { prefs.getString("layout", "left") }.getOrNull()?.takeIf { it in setOf("left", "right", "custom") } ?: "left",
        PagingChord.decode(runCatching { prefs.getString("previous", null) }.getOrNull()),
        PagingChord.decode(runCatching { prefs.getString("next", null) }.getOrNull())
    )

    /**
     * Writing a null chord string removes that key, so a later read finds it missing.
     */
    fun save(config: PagingConfig) {
        prefs.edit()
            .putBoolean("enabled", config.enabled)
            .putString("layout", config.layout)
            .putString("previous", config.previous?.encode())
            .putString("next", config.next?.encode())
            .apply()
    }

    fun reset() = prefs.edit().clear().apply()
}
