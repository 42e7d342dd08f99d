/*
 * Turns the comma and full-stop character keys into candidate picks while the policy is active;
 * every other key, and any key while inactive, passes through unchanged.
 */
package app.tellerel.ime

/** While active, the ',' key picks the third candidate and the '.' key picks the second. */
object ShapeSecondThirdSelectionPolicy {
    fun effectiveKey(key: Key, active: Boolean): Key = when {
        !active -> key
        // The copy keeps the key's other fields but clears the sub label and sub payload, so the
        // remapped key carries no secondary character.
        key.action == KeyAction.CHAR_ASCII && key.payload == "," -> key.copy(
            main = "3",
            payload = "3",
            action = KeyAction.CAND_PICK,
            sub = "",
            subAction = KeyAction.CHAR_ASCII,
            subPayload = ""
        )
        key.action == KeyAction.CHAR_ASCII && key.payload == "." -> key.copy(
            main = "2",
            payload = "2",
            action = KeyAction.CAND_PICK,
            sub = "",
            subAction = KeyAction.CHAR_ASCII,
            subPayload = ""
        )
        else -> key
    }
}
