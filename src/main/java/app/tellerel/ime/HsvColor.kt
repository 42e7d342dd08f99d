/*
 * Converts between packed ARGB ints and HSV using the usual hexcone formulas. fromArgb reads only
 * the low 24 bits, so alpha never affects the result. toArgb always returns opaque alpha, and
 * toHex formats the low 24 bits of toArgb's result.
 */
package app.tellerel.ime

import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/** 纯 ARGB <-> HSV 数学。 */
object HsvColor {

    /** ARGB int（Android Color.toArgb() 布局）→ HSV。 */
    fun fromArgb(color: Int): HsvValue {
        // Shifting and masking take only the RGB bytes, and each channel is scaled to the range
        // 0..1.
        val r = ((color ushr 16) and 0xFF) / 255f
        val g = ((color ushr 8) and 0xFF) / 255f
        val b = (color and 0xFF) / 255f
        val max = maxOf(r, g, b)
        val min = minOf(r, g, b)
        val delta = max - min

        val hue = when {
            delta == 0f -> 0f
            // Float % keeps the sign of the dividend, so a red-max colour with g < b gives a
            // negative hue that the let wraps; for 0xFF00FF, (0-1)/1 % 6 = -1 gives -60 and then
            // 300.
            max == r -> 60f * (((g - b) / delta) % 6f)
            max == g -> 60f * (((b - r) / delta) + 2f)
            else -> 60f * (((r - g) / delta) + 4f)
        }.let { if (it < 0f) it + 360f else it }

        // Black has max 0, and saturation is set to 0 instead of dividing by zero.
        val sat = if (max == 0f) 0f else delta / max
        return HsvValue(hue = hue, saturation = sat, brightness = max)
    }

    /** (hue[0,360), sat[0,1], val[0,1]) → #AARRGGBB ARGB int，alpha = 0xFF。 */
    fun toArgb(hue: Float, saturation: Float, brightness: Float): Int {
        // The double modulo maps any hue, including negatives, into [0,360); -30 gives -30 % 360 =
        // -30, then 330 % 360 = 330.
        val h = ((hue % 360f) + 360f) % 360f
        val s = saturation.coerceIn(0f, 1f)
        val v = brightness.coerceIn(0f, 1f)
        val c = v * s
        // For h=120, s=1, v=1: c=1, (120/60) % 2 = 0, so x = 1 - |0 - 1| = 0, giving (0,1,0) and
        // 0xFF00FF00.
        val x = c * (1f - kotlin.math.abs((h / 60f) % 2f - 1f))
        val m = v - c
        val (rr, gg, bb) = when {
            h < 60f -> Triple(c, x, 0f)
            h < 120f -> Triple(x, c, 0f)
            h < 180f -> Triple(0f, c, x)
            h < 240f -> Triple(0f, x, c)
            h < 300f -> Triple(x, 0f, c)
            else -> Triple(c, 0f, x)
        }
        val r = ((rr + m) * 255f).roundToInt().coerceIn(0, 255)
        val g = ((gg + m) * 255f).roundToInt().coerceIn(0, 255)
        val b = ((bb + m) * 255f).roundToInt().coerceIn(0, 255)
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    /** HSV → "#RRGGBB" 字符串（alpha 丢弃）。 */
    fun toHex(hue: Float, saturation: Float, brightness: Float): String =
        "#%06X".format(toArgb(hue, saturation, brightness) and 0xFFFFFF)
}
