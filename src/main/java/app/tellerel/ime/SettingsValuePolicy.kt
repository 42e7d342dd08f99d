/*
 * Clamps settings values into a range. Non-finite floats (NaN, infinity) take the fallback instead
 * of being clamped.
 */
package app.tellerel.ime

internal object SettingsValuePolicy {
    fun float(value: Float, fallback: Float, minimum: Float, maximum: Float): Float =
        if (value.isFinite()) value.coerceIn(minimum, maximum) else fallback

    fun int(value: Int, minimum: Int, maximum: Int): Int =
        value.coerceIn(minimum, maximum)
}
