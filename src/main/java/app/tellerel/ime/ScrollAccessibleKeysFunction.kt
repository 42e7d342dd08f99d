/*
 * Forwards the down flag to KeyboardView.scrollAccessibleKeys and returns its Boolean result
 * unchanged.
 */
package app.tellerel.ime

internal class ScrollAccessibleKeysFunction(private val owner: KeyboardView) : Function1<Boolean, Boolean> {
    override fun invoke(down: Boolean): Boolean = owner.scrollAccessibleKeys(down)
}
