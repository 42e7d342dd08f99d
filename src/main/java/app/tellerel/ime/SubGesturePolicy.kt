package app.tellerel.ime

/**
 * Pure decisions behind the secondary key gestures.
 */
object SubGesturePolicy {

    /**
     * The key typed by a swipe down on [key]: the uppercase form of a single-letter character key,
     * or the symbol of a single printable ASCII punctuation key. Null for any other key.
     */
    fun downwardKey(key: Key): Key? = when (key.action) {
        // Only a single ASCII letter qualifies, and either case maps to its uppercase form, typed
        // as a literal.
        KeyAction.CHAR ->
            key.main.singleOrNull()
                ?.takeIf { it in 'a'..'z' || it in 'A'..'Z' }
                ?.uppercaseChar()
                ?.toString()
                ?.let { letter ->
                    Key(
                        main = letter,
                        action = KeyAction.LITERAL,
                        payload = letter,
                    )
                }
        // The payload, not the label, is checked. The range 0x21..0x7e excludes space and control
        // chars, and letters and digits are excluded too.
        KeyAction.CHAR_ASCII ->
            key.payload.singleOrNull()
                ?.takeIf { it.code in 0x21..0x7e && !it.isLetterOrDigit() }
                ?.toString()
                ?.let { variant ->
                    Key(
                        main = variant,
                        action = KeyAction.LITERAL,
                        payload = variant,
                    )
                }
        else -> null
    }

    /**
     * Whether a finished contact counts as a swipe: upward when [upwardDelta] exceeds [threshold],
     * downward when it is below -[threshold], each only when that direction is enabled.
     */
    fun triggersSwipe(
        upwardDelta: Float,
        threshold: Float,
        upwardEnabled: Boolean,
        downwardEnabled: Boolean,
    ): Boolean = upwardEnabled && upwardDelta > threshold || downwardEnabled && upwardDelta < -threshold
}
