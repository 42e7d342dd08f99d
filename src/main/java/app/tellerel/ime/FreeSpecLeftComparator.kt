/*
 * Orders keys by their frame's left edge; a missing frame throws.
 */
package app.tellerel.ime

import java.util.Comparator

internal class FreeSpecLeftComparator : Comparator<Key> {
    override fun compare(a: Key, b: Key): Int = compareValues(a.workshopFrame!!.left, b.workshopFrame!!.left)
}
