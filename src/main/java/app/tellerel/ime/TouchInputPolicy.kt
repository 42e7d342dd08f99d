/*
 * Answers which key actions get a tap preview or a second pointer, whether a move event is
 * skipped, cancelled or handled, and how far a touch lies from a key rectangle.
 */
package app.tellerel.ime

/** Pure rules shared by the custom keyboard's touch behaviour. */
internal object TouchInputPolicy {
    const val PREVIEW_MINIMUM_MS = 72L

    fun supportsTapPreview(action: KeyAction): Boolean =
        when (action) {
            KeyAction.CHAR, KeyAction.CHAR_ASCII, KeyAction.CHAR_UNPAIRED,
            KeyAction.LITERAL, KeyAction.CHAR_PAIR, KeyAction.T9_LETTERS,
            KeyAction.T9_COMBINATION -> true
            else -> false
        }

    /**
     * Repeatable keys never accept a secondary pointer; space and enter do, though they get no tap
     * preview.
     */
    fun supportsSecondaryPointer(action: KeyAction, repeatable: Boolean): Boolean =
        !repeatable && when (action) {
            KeyAction.CHAR, KeyAction.CHAR_ASCII, KeyAction.CHAR_UNPAIRED,
            KeyAction.LITERAL, KeyAction.CHAR_PAIR, KeyAction.T9_LETTERS,
            KeyAction.T9_COMBINATION, KeyAction.SPACE, KeyAction.ENTER -> true
            else -> false
        }

    enum class Move { SKIP, CANCEL, HANDLE }

    /**
     * Empty key or bounds lists, or no pressed key, skip the move; an index past either list
     * cancels it.
     */
    fun moveDecision(keyCount: Int, boundsCount: Int, pressedIndex: Int): Move = when {
        keyCount == 0 || boundsCount == 0 || pressedIndex < 0 -> Move.SKIP
        pressedIndex >= keyCount || pressedIndex >= boundsCount -> Move.CANCEL
        else -> Move.HANDLE
    }

    /** Squared distance from (x, y) to the nearest point of the rectangle; zero inside it. */
    fun distanceSquaredToRect(left: Float, top: Float, right: Float, bottom: Float, x: Float, y: Float): Float {
        val dx = when {
            x < left -> left - x
            x > right -> x - right
            else -> 0f
        }
        val dy = when {
            y < top -> top - y
            y > bottom -> y - bottom
            else -> 0f
        }
        return dx * dx + dy * dy
    }

    fun insideWithSlop(left: Float, top: Float, right: Float, bottom: Float, x: Float, y: Float, rowHeight: Float): Boolean {
        // Each edge is widened by a fifth of the row height, so with a 50-pixel row a touch 10
        // pixels outside the key still counts.
        val slop = rowHeight * 0.20f
        return x >= left - slop && x <= right + slop && y >= top - slop && y <= bottom + slop
    }
}
