package app.tellerel.ime

/** Letter case for physical keyboards: Caps Lock inverts Shift. */
internal object PhysicalLetterCase {
    /** Letter under an active lock: Shift gives lowercase, otherwise uppercase. */
    fun lockedLetter(mapped: Char, shift: Boolean): Char =
        if (shift) mapped.lowercaseChar() else mapped.uppercaseChar()

    /** ASCII letters reported by the device are kept; otherwise Shift xor Caps Lock picks the case. */
    fun resolve(lower: Char, unicode: Int, shift: Boolean, caps: Boolean): Char =
        if (unicode in 0x61..0x7A || unicode in 0x41..0x5A) unicode.toChar()
        else if (shift xor caps) lower.uppercaseChar() else lower
}
