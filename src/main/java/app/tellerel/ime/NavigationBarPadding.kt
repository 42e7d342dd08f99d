/*
 * Gives a bottom navigation-bar inset clamped at zero; stableBottom takes the larger input first,
 * so (0, 48) gives 48.
 */
package app.tellerel.ime

internal object NavigationBarPadding {
    fun bottom(ignoringVisibilityBottom: Int): Int = ignoringVisibilityBottom.coerceAtLeast(0)

    fun stableBottom(visibleBottom: Int, ignoringVisibilityBottom: Int): Int =
        bottom(maxOf(visibleBottom, ignoringVisibilityBottom))
}
