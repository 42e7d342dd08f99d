package app.tellerel.ime

/** Supplies the keyboard's accessible keys on demand. */
internal class AccessibleKeysFunction(private val owner: KeyboardView) : Function0<List<CanvasAccessibility.Element>> {
    /**
     * Asks the view on each call, so it returns its current keys.
     */
    override fun invoke(): List<CanvasAccessibility.Element> = owner.accessibleKeys()
}
