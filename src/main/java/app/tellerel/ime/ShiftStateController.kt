package app.tellerel.ime

/**
 * Tracks keyboard shift across three modes. tap moves OFF to ONCE, and ONCE to LOCKED when the
 * second tap comes within the timeout; otherwise it goes back to OFF. consumeLetter ends a
 * one-shot shift after a letter, and callers supply the timestamps.
 */
class ShiftStateController(
    doubleTapTimeoutMs: Long = 300L,
) {
    enum class Mode {
        OFF,
        ONCE,
        LOCKED,
    }

    var mode: Mode = Mode.OFF
        private set

    val uppercase: Boolean
        get() = mode != Mode.OFF

    val locked: Boolean
        get() = mode == Mode.LOCKED

    /**
     * Only the constructor value passes through normalizedDoubleTap; later assignments are stored
     * as given.
     */
    var doubleTapTimeoutMs: Long = RepeatTimingPolicy.normalizedDoubleTap(doubleTapTimeoutMs)

    private var firstTapAtMs: Long? = null

    fun tap(nowMs: Long) {
        when (mode) {
            Mode.OFF -> {
                mode = Mode.ONCE
                firstTapAtMs = nowMs
            }

            Mode.ONCE -> {
                val first = firstTapAtMs
                // With a first tap at 1000 and a timeout of 300, a tap at 1250 locks. A tap at
                // 1400, or one earlier than 1000, clears instead.
                if (first != null && nowMs >= first && nowMs - first <= doubleTapTimeoutMs) {
                    mode = Mode.LOCKED
                    firstTapAtMs = null
                } else {
                    clear()
                }
            }

            Mode.LOCKED -> clear()
        }
    }

    fun consumeLetter() {
        // A locked shift survives letters; only tap or clear ends it.
        if (mode == Mode.ONCE) clear()
    }

    fun clear() {
        mode = Mode.OFF
        firstTapAtMs = null
    }
}
