/*
 * Defines clamping ranges and defaults for key-repeat interval, long-press and double-tap timing,
 * with Int and Long overloads of each clamp.
 */
package app.tellerel.ime

/**
 * Shared bounds and defaults for key repeat, long-press and double-tap timing.
 */
object RepeatTimingPolicy {
    const val INITIAL_DELAY_MS = 300L
    const val DEFAULT_INTERVAL_MS = 30
    const val MIN_INTERVAL_MS = 20
    const val MAX_INTERVAL_MS = 60

    const val DEFAULT_LONG_PRESS_MS = 300
    const val MIN_LONG_PRESS_MS = 100
    const val MAX_LONG_PRESS_MS = 500

    const val DEFAULT_DOUBLE_TAP_MS = 300
    const val MIN_DOUBLE_TAP_MS = 150
    const val MAX_DOUBLE_TAP_MS = 500

    /**
     * The plain normalized overloads are aliases that clamp to the repeat-interval range.
     */
    fun normalized(value: Int): Int = normalizedInterval(value)
    fun normalized(value: Long): Long = normalizedInterval(value)

    /**
     * Clamps to the interval range: 10 gives 20, 100 gives 60, and 45 stays 45.
     */
    fun normalizedInterval(value: Int): Int = value.coerceIn(MIN_INTERVAL_MS, MAX_INTERVAL_MS)

    /**
     * The Long overloads widen the Int bounds, so they clamp exactly as the Int versions do.
     */
    fun normalizedInterval(value: Long): Long = value.coerceIn(MIN_INTERVAL_MS.toLong(), MAX_INTERVAL_MS.toLong())

    fun normalizedLongPress(value: Int): Int = value.coerceIn(MIN_LONG_PRESS_MS, MAX_LONG_PRESS_MS)

    fun normalizedLongPress(value: Long): Long = value.coerceIn(MIN_LONG_PRESS_MS.toLong(), MAX_LONG_PRESS_MS.toLong())

    fun normalizedDoubleTap(value: Int): Int = value.coerceIn(MIN_DOUBLE_TAP_MS, MAX_DOUBLE_TAP_MS)

    fun normalizedDoubleTap(value: Long): Long = value.coerceIn(MIN_DOUBLE_TAP_MS.toLong(), MAX_DOUBLE_TAP_MS.toLong())
}
