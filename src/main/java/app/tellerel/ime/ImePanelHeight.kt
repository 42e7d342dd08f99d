/*
 * Works out the panel height to use and the new stable idle height. While not expanded, it ignores
 * changes of 1 to 16 pixels from the stable height.
 */
package app.tellerel.ime

object ImePanelHeight {
    const val JITTER_PX = 16

    fun stabilize(
        natural: Int,
        stableIdle: Int,
        expanded: Boolean,
    ): Pair<Int, Int> {
        // A non-positive natural height collapses the panel to 0 and keeps the stable height. For
        // example, natural -1 with stableIdle 300 gives (0, 300).
        if (natural <= 0) return 0 to stableIdle
        if (expanded) return natural to stableIdle
        if (stableIdle <= 0) return natural to natural
        val diff = kotlin.math.abs(natural - stableIdle)
        // Small jitter keeps the old height. For example, natural 310 with stableIdle 300 differs
        // by 10 and gives (300, 300), while natural 320 gives (320, 320).
        if (diff in 1..JITTER_PX) return stableIdle to stableIdle
        return natural to natural
    }
}
