/*
 * Decides, for each (device, key) event, whether to pass it, consume it or toggle the input
 * language. A lone Shift toggles on release, while Control+Space toggles on press. down records
 * the pending state and up removes it, so every tracked down needs a matching up or a clear.
 */
package app.tellerel.ime

internal class PhysicalLanguageShortcut {
    enum class Result { PASS, CONSUME, TOGGLE }

    private val shiftPending = HashMap<Pair<Int, Int>, Boolean>()
    private val spaceConsumed = HashSet<Pair<Int, Int>>()

    fun down(
        device: Int,
        key: Int,
        shift: Boolean,
        controlSpace: Boolean,
        otherModifier: Boolean,
        repeat: Boolean = false,
    ): Result {
        // Fast path: with nothing tracked and no Shift or Control+Space, the event passes
        // untouched.
        if (!shift && !controlSpace && shiftPending.isEmpty() && spaceConsumed.isEmpty()) {
            return Result.PASS
        }
        val id = device to key
        if (id in spaceConsumed) return Result.CONSUME

        if (shift && id in shiftPending) {
            if (otherModifier) shiftPending[id] = false
            return Result.CONSUME
        }

        // 同一键盘上再按下其他键时，该键盘上未释放的 Shift 不再触发切换；其他键盘的 Shift 不受影响。
        val staleShifts = shiftPending.keys.filter { it.first == device }
        // Example: Shift is held on device 1, then A is pressed on device 1. Shift's entry becomes
        // false, so its up returns CONSUME, not TOGGLE.
        staleShifts.forEach { shiftPending[it] = false }

        return when {
            shift -> {
                if (otherModifier || repeat) Result.PASS
                else {
                    // A second Shift pressed while another is pending on the same device is stored
                    // as false, so neither one toggles.
                    shiftPending[id] = staleShifts.isEmpty()
                    Result.CONSUME
                }
            }
            controlSpace -> {
                spaceConsumed += id
                if (repeat) Result.CONSUME else Result.TOGGLE
            }
            else -> Result.PASS
        }
    }

    fun up(device: Int, key: Int, canceled: Boolean = false): Result {
        val id = device to key
        if (spaceConsumed.remove(id)) return Result.CONSUME
        return when (shiftPending.remove(id)) {
            true -> if (canceled) Result.CONSUME else Result.TOGGLE
            false -> Result.CONSUME
            null -> Result.PASS
        }
    }

    fun clear() {
        shiftPending.clear()
        spaceConsumed.clear()
    }

}
