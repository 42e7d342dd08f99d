package app.tellerel.ime

import android.content.res.Configuration

/**
 * Resolves an Android system day/night mode into one of two fixed skins.
 *
 * The decision uses `Configuration.uiMode` of the configuration passed in.
 */
object SystemThemeSkinPolicy {
    /** Returns whether the configuration requests night mode, independent of any saved skin choice. */
    fun isSystemDark(configuration: Configuration): Boolean =
        (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    /** Dark mode maps to the JIAN_HEI skin, light mode to the LIGHT_CAPS skin. */
    fun targetSkinId(isDark: Boolean): String =
        (if (isDark) Skin.JIAN_HEI else Skin.LIGHT_CAPS).id

    /**
     * Returns the target skin id only when following is enabled and it differs from the current one.
     */
    fun skinIdIfChanged(follow: Boolean, isDark: Boolean, currentSkinId: String): String? {
        // Null means no switch. With following off, null is returned whatever the mode.
        if (!follow) return null
        val target = targetSkinId(isDark)
        // Null also when the current skin already matches, so callers apply only real changes.
        return target.takeUnless { it == currentSkinId }
    }
}
