package app.tellerel.ime

object PhysicalQuickMenuLayout {
    data class Metrics(val height: Float, val header: Float, val footer: Float, val rowHeight: Float, val horizontalAuxiliary: Boolean, val textSize: Float)

    fun metrics(width: Float, screenHeight: Float, density: Float, fontScale: Float, auxiliary: Boolean, availableHeight: Float = Float.MAX_VALUE): Metrics {
        /**
         * The clamp keeps every pixel size above zero.
         */
        val d = density.coerceAtLeast(0.1f)
        // The horizontal auxiliary layout is used when the panel is wide enough for the
        // threshold, which grows with the font scale up to 1.5x. Without an auxiliary pane
        // the menu uses five rows.
        val horizontal = auxiliary && width >= 318f * d * fontScale.coerceAtLeast(1f).coerceAtMost(1.5f)
        val rows = if (auxiliary) if (horizontal) 1 else 3 else 5
        val base = if (horizontal) 140f * d else if (auxiliary) 226f * d else 296f * d
        val semanticCap = screenHeight.coerceAtLeast(1f) * 0.55f
        val available = availableHeight.coerceAtLeast(1f)
        /**
         * Height is capped at 55% of the screen and at the available space, and is never below 1.
         * At density 2 with a vertical auxiliary pane, base 452 on an 800 screen gives 440.
         */
        val full = base.coerceAtMost(semanticCap).coerceAtMost(available).coerceAtLeast(1f)
        /**
         * Header and footer are each capped at 19%, so rows keep at least 62%.
         */
        val header = minOf(36f * d, full * 0.19f)
        val footer = minOf(36f * d, full * 0.19f)
        val rowHeight = maxOf(1f, (full - header - footer) / rows)
        /**
         * Text is capped so it fits within a row.
         */
        val text = (16f * d * fontScale.coerceAtLeast(1f)).coerceAtMost(rowHeight / if (horizontal) 1.6f else 2.25f)
        return Metrics(full, header, footer, rowHeight, horizontal, text)
    }

    fun labelLines(label: String, maxWidth: Float, measure: (String) -> Float): List<String> =
        CandidateLineLayout.wrap(label, "", maxWidth, 0f, measure) { 0f }.map { it.text }
}
