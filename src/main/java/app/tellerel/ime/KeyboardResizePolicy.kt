package app.tellerel.ime

import kotlin.math.abs

internal object KeyboardResizePolicy {
    private const val MIN_STEP = 0.0015f
    private const val MAX_RATIO = 0.85f

    /** Maps upward finger travel to a larger live keyboard-height ratio. */
    fun targetRatio(
        startRatio: Float,
        startRawY: Float,
        rawY: Float,
        width: Int,
        minRatio: Float = 0.50f,
        maxRatio: Float = MAX_RATIO,
    ): Float {
        // Taking the max keeps coerceIn from throwing when minRatio exceeds maxRatio.
        val ceiling = maxOf(minRatio, maxRatio)
        // Zero width would divide by zero, so the start ratio is kept.
        if (width <= 0) return startRatio.coerceIn(minRatio, ceiling)
        // Raw Y falls as the finger moves up. A 100 px drag up on a 1000 px width adds 0.1.
        return (startRatio + (startRawY - rawY) / width)
            .coerceIn(minRatio, ceiling)
    }

    /** Skips ratio changes smaller than [MIN_STEP]. */
    fun shouldUpdate(lastRatio: Float, targetRatio: Float): Boolean =
        abs(targetRatio - lastRatio) >= MIN_STEP
}
