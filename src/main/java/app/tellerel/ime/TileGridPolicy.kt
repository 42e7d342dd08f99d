package app.tellerel.ime

/** Expands the four visible keyboard rows to fill the existing keyboard height. */
internal object TileGridPolicy {
    const val VISIBLE_ROWS = 4
    const val LEGACY_VISUAL_ROWS = 3.3f

    /**
     * Four rows share three gaps, so a viewport of 400 with gap 8 gives 94. The result is zero
     * when the gaps exceed the viewport.
     */
    fun cellHeight(viewport: Float, gap: Float): Float =
        ((viewport - gap * (VISIBLE_ROWS - 1)) / VISIBLE_ROWS).coerceAtLeast(0f)

    fun maxScroll(contentHeight: Float, viewport: Float): Float =
        (contentHeight - viewport).coerceAtLeast(0f)

    fun visualHeight(cellHeight: Float): Float =
        cellHeight * VISIBLE_ROWS / LEGACY_VISUAL_ROWS
}
