/*
 * Decides for each physical key event whether the input method passes it on, swallows it, moves to
 * the previous or next page of candidates, or opens symbols. State is kept per device: symUsed has
 * an entry only while Sym is held, and consumed remembers presses that were turned into paging.
 * The press and release of one key must both come through handle so that each entry is removed
 * again. Turning the config off clears both.
 */
package app.tellerel.ime

import android.view.KeyEvent

class PhysicalPagingPolicy {
    /**
     * The value is false when Sym goes down and turns true once any other key is pressed during
     * that hold.
     */
    private val symUsed = mutableMapOf<Int, Boolean>()
    /**
     * Device and key pairs whose press was turned into paging, so that their repeats and release
     * are swallowed too.
     */
    private val consumed = mutableSetOf<Pair<Int, Int>>()

    fun reset() {
        symUsed.clear()
        consumed.clear()
    }

    fun handle(event: PagingKey, config: PagingConfig, hasCandidates: Boolean): PagingAction {
        if (!config.enabled) {
            reset()
            return PagingAction.PASS
        }
        val key = event.deviceId to event.key
        if (!event.down) {
            // Releasing Sym opens the symbols only when no other key was pressed while it was
            // held and the release was not canceled; otherwise the release is swallowed.
            if (event.key == KeyEvent.KEYCODE_SYM && symUsed.containsKey(event.deviceId)) {
                val used = symUsed.remove(event.deviceId) == true || event.canceled
                return if (used) PagingAction.CONSUME else PagingAction.SYMBOLS
            }
            return if (consumed.remove(key)) PagingAction.CONSUME else PagingAction.PASS
        }
        if (event.key == KeyEvent.KEYCODE_SYM) {
            // Only the first press sets the flag, so auto-repeat of a held Sym does not clear a
            // true value.
            if (event.repeat == 0) symUsed[event.deviceId] = false
            return PagingAction.CONSUME
        }
        val sym = symDown(event.deviceId)
        if (sym) symUsed[event.deviceId] = true
        if (key in consumed) return PagingAction.CONSUME
        if (event.repeat != 0 || event.canceled || !hasCandidates) return PagingAction.PASS
        val (previous, next) = config.bindings() ?: return PagingAction.PASS
        // A held Sym is added as META_SYM_ON, so a binding such as Sym plus a letter can match.
        val mask = event.modifiers or if (sym) KeyEvent.META_SYM_ON else 0
        val action = when {
            // PREVIOUS is checked first, so it wins when both bindings match.
            previous.matches(event, mask) -> PagingAction.PREVIOUS
            next.matches(event, mask) -> PagingAction.NEXT
            else -> PagingAction.PASS
        }
        if (action != PagingAction.PASS) consumed.add(key)
        return action
    }

    fun symDown(deviceId: Int): Boolean = deviceId in symUsed
}
