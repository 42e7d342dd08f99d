/*
 * Orders keys by the vertical midpoint of their workshop frames; a key without a frame throws.
 */
package app.tellerel.ime

import java.util.Comparator

internal class FreeSpecCenterYComparator : Comparator<Key> {
    override fun compare(a: Key, b: Key): Int {
        // A frame with top 0.2 and bottom 0.4 gives a midpoint of 0.3.
        val aCenter = (a.workshopFrame!!.top + a.workshopFrame!!.bottom) / 2f
        val bCenter = (b.workshopFrame!!.top + b.workshopFrame!!.bottom) / 2f
        return compareValues(aCenter, bCenter)
    }
}
