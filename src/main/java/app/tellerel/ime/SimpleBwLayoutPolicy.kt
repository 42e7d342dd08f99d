/*
 * Maps a stored layout setting to one of two layout names, with wide as the fallback, and
 * recognises the wide simple black-and-white label set.
 */
package app.tellerel.ime

object SimpleBwLayoutPolicy {
    const val CLASSIC = "classic"
    const val WIDE = "wide"
    const val WIDE_SHIFT_LABEL = "中/英"

    const val DEFAULT = WIDE

    const val CLASSIC_STROKE_WIDTH_RATIO = 0.012f

    /**
     * Any value other than classic, including an empty or unknown one, becomes wide.
     */
    fun coerce(value: String): String = when (value) {
        CLASSIC -> CLASSIC
        else -> WIDE
    }

    fun isWide(value: String): Boolean = coerce(value) == WIDE

    fun isWideSimpleBw(labels: LabelSet): Boolean =
        labels.id == Skin.SIMPLE_BW.id && labels.shiftLabel == WIDE_SHIFT_LABEL
}
