/*
 * Fixed list of selectable candidate colours, plus a format check for colour strings.
 */
package app.tellerel.ime

object CandidateColorPalette {
    val colors = listOf(
        "#111827", "#374151", "#6B7280", "#9CA3AF", "#D1D5DB", "#F9FAFB",
        "#7F1D1D", "#B91C1C", "#EA580C", "#D97706", "#CA8A04", "#65A30D",
        "#166534", "#047857", "#0F766E", "#0C6A6E", "#0891B2", "#0369A1",
        "#1D4ED8", "#4338CA", "#6D28D9", "#9333EA", "#BE185D", "#F4F1EA",
    )

    /**
     * Accepts any uppercase six-digit hex colour, not only listed entries; lowercase digits fail.
     */
    fun valid(color: String): Boolean = color.matches(Regex("^#[0-9A-F]{6}$"))
}
