/*
 * Keeps a most-recent-first list of emoji, capped at MAX_RECENTS and stored as one tab-separated
 * string. record moves a pick to the front and drops its older copy, encode writes the stored
 * form, and parse reads it back.
 */
package app.tellerel.ime

object RecentEmojiPolicy {

    const val MAX_RECENTS = 40

    fun parse(raw: String): List<String> =
        raw
            .split('\t')
            .map(String::trim)
            .filter(String::isNotEmpty)
            .take(MAX_RECENTS)

    fun encode(items: List<String>): String =
        items
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinctBy { it.replace("\uFE0F", "") }
            .take(MAX_RECENTS)
            .joinToString("\t")

    fun record(existing: List<String>, picked: String): List<String> {
        val selected = picked.trim()
        if (selected.isEmpty()) return existing.take(MAX_RECENTS)

        val selectedKey = selected.replace("\uFE0F", "")
        val result = ArrayList<String>(MAX_RECENTS)
        result += selected

        for (item in existing) {
            val trimmed = item.trim()
            if (trimmed.isEmpty()) continue
            // The comparison ignores U+FE0F, so the same emoji with and without the variation
            // selector counts as one entry.
            if (trimmed.replace("\uFE0F", "") == selectedKey) continue
            result += trimmed
            if (result.size >= MAX_RECENTS) break
        }
        return result
    }
}
