/*
 * onLift returns the key to type during touch exploration and remembers its id and time.
 * allowClick then blocks a click on that same id arriving within the window, so the key is typed
 * once.
 */
package app.tellerel.ime

class LiftToTypePolicy(private val duplicateWindowMs: Long = DUPLICATE_WINDOW_MS) {
    private var lastId = NONE
    private var lastAt = Long.MIN_VALUE

    fun onLift(touchExploring: Boolean, enabled: Boolean, hitId: Int?, now: Long): Int? {
        if (!touchExploring || !enabled || hitId == null || hitId == NONE) return null
        lastId = hitId
        lastAt = now
        return hitId
    }

    fun allowClick(id: Int, now: Long): Boolean {
        // Example: a lift at 1000 followed by a click at 1200, with a 250 ms window, is blocked
        // and clears the id. A later click, or a click at 1300, is allowed.
        val duplicate = id == lastId && now - lastAt in 0..duplicateWindowMs
        if (duplicate) lastId = NONE
        return !duplicate
    }

    companion object {
        const val NONE = Int.MIN_VALUE
        const val DUPLICATE_WINDOW_MS = 250L
    }
}
