/*
 * Records which (device, key) pairs were accepted for candidate navigation, so that a later
 * release of the same pair can be recognised and removed.
 */
package app.tellerel.ime

internal class PhysicalCandidateNavigation {
    private val pressed = HashSet<Pair<Int, Int>>()

    fun isHeld(device: Int, key: Int): Boolean = pressed.isNotEmpty() && (device to key) in pressed

    fun accepted(device: Int, key: Int) {
        pressed.add(device to key)
    }

    fun release(device: Int, key: Int): Boolean = pressed.remove(device to key)

    fun clear() { pressed.clear() }

}
