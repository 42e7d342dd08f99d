/*
 * While active, this replaces the symbols key with a key that types a literal asterisk and has no
 * secondary output; other keys pass through unchanged.
 */
package app.tellerel.ime

internal object ShapeFreeWildcardPolicy {
    fun effectiveKey(key: Key, active: Boolean): Key = if (active && key.action == KeyAction.SYMBOLS) {
        key.copy(
            main = "*",
            sub = "",
            action = KeyAction.CHAR_ASCII,
            payload = "*",
            subAction = KeyAction.CHAR_ASCII,
            subPayload = ""
        )
    } else {
        key
    }
}
