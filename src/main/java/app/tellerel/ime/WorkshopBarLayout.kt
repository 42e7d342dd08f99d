/*
 * Turns candidate-bar sizes into ratios: bar height over the 390-wide canvas, the code row's share
 * of the bar, and each text size over its row or bar height. Each size is clamped first; a NaN or
 * infinite value falls back to a default.
 */
package app.tellerel.ime

import kotlin.math.max

/**
 * 编码行 / 侯选行 之间的比例：随侯选区高度线性放大，使高形态下码位与侯选仍按比例摆放；
 * 编码字号始终不超过该行高度，避免高侯选时仍由较窄的编码行撑满。
 */
internal object WorkshopBarLayout {

    data class Metrics(
        val heightRatio: Float,
        val codeRowFraction: Float,
        val codeTextScale: Float,
        val candidateTextScale: Float,
    )

    fun resolve(
        candidateHeight: Double,
        codeSize: Double,
        candidateSize: Double,
        codeHeight: Double?,
    ): Metrics {
        val candidateRowHeight = resolveBound(candidateHeight, 53.0, 38.0, 92.0)
        val codeTextSize = resolveBound(codeSize, 12.0, 10.0, 24.0)
        val candidateTextSize = resolveBound(candidateSize, 20.0, 14.0, 32.0)
        val requestedCodeRowHeight = codeHeight
            ?.takeIf { it.isFinite() }
            ?.coerceIn(20.0, 72.0)
            ?: (candidateRowHeight * 0.34)
        /**
         * The floor keeps the code row tall enough for its text: 12-point code needs 22.4, which
         * beats the default 53 × 0.34 = 18.02.
         */
        val codeRowHeight = max(requestedCodeRowHeight, codeTextSize * 1.2 + 8.0)
        /**
         * Only 66% of the candidate height is added: defaults give 22.4 + 34.98 = 57.38, so
         * heightRatio ≈ 0.147.
         */
        val barHeight = codeRowHeight + candidateRowHeight * 0.66
        return Metrics(
            heightRatio = (barHeight / 390.0).toFloat(),
            codeRowFraction = (codeRowHeight / barHeight).toFloat(),
            codeTextScale = (codeTextSize / codeRowHeight).toFloat(),
            candidateTextScale = (candidateTextSize / barHeight).toFloat(),
        )
    }

    private fun resolveBound(value: Double, fallback: Double, min: Double, max: Double): Double {
        val safe = if (value.isNaN() || value.isInfinite()) fallback else value
        return safe.coerceIn(min, max)
    }
}
