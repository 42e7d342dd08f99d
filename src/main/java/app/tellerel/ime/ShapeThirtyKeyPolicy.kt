/*
 * Maps one key to the key actually shown in shape mode. Keys come back unchanged when the fixed
 * thirty-key layout flag is set or shape input is inactive. Otherwise the extreme-gray flag
 * decides which character each key group gets. With the flag on, the language and input-mode keys
 * become ';' and the numbers key becomes '/'. With it off, the two characters swap.
 */
package app.tellerel.ime

/**
 * While shape input is active, replaces the language, input-mode and numbers keys with
 * ';' or '/' character keys, depending on the extreme-gray setting.
 */
object ShapeThirtyKeyPolicy {
    fun effectiveKey(key: Key, active: Boolean, extremeGray: Boolean, fixedThirtyKeyLayout: Boolean = false): Key {
        if (fixedThirtyKeyLayout || !active) return key
        // LANGUAGE and INPUT_MODE are grouped so both always receive the same replacement
        // character.
        val reservedAction = key.action == KeyAction.LANGUAGE || key.action == KeyAction.INPUT_MODE
        return when {
            // Each replacement keeps the key's other properties through copy but clears the sub
            // label and sub payload.
            extremeGray && reservedAction -> key.copy(
                main = ";",
                sub = "",
                action = KeyAction.CHAR_ASCII,
                payload = ";",
                subAction = KeyAction.CHAR_ASCII,
                subPayload = "",
            )
            extremeGray && key.action == KeyAction.NUMBERS -> key.copy(
                main = "/",
                sub = "",
                action = KeyAction.CHAR_ASCII,
                payload = "/",
                subAction = KeyAction.CHAR_ASCII,
                subPayload = "",
            )
            !extremeGray && key.action == KeyAction.NUMBERS -> key.copy(
                main = ";",
                sub = "",
                action = KeyAction.CHAR_ASCII,
                payload = ";",
                subAction = KeyAction.CHAR_ASCII,
                subPayload = "",
            )
            !extremeGray && reservedAction -> key.copy(
                main = "/",
                sub = "",
                action = KeyAction.CHAR_ASCII,
                payload = "/",
                subAction = KeyAction.CHAR_ASCII,
                subPayload = "",
            )
            else -> key
        }
    }
}
