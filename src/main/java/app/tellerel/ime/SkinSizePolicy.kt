package app.tellerel.ime

import kotlin.ranges.coerceIn

/**
 * Size bounds for skin-dependent scales, and the stored keys that belong to workshop or imported
 * skin scopes.
 */
object SkinSizePolicy {
    /**
     * resolve throws when min exceeds max, because coerceIn rejects an empty range. bounds()
     * always yields min <= default <= max, so its results never do.
     */
    data class Bounds(val default: Float, val min: Float, val max: Float) {
        /** The stored value clamped into [min]..[max], or [default] when nothing finite is stored. */
        fun resolve(stored: Float?): Float =
            if (stored == null || !stored.isFinite()) default else stored.coerceIn(min, max)
    }

    /** Bounds widened so that they always contain the default; a non-finite default falls back
     * to [min]. */
    fun bounds(following: Float, min: Float, max: Float): Bounds {
        val defaultKnob = if (following.isFinite()) following else min
        // For example, bounds(2.5f, 0.5f, 2.0f) gives Bounds(2.5, 0.5, 2.5), and resolve(3.0f) on
        // it yields 2.5.
        return Bounds(defaultKnob, kotlin.math.min(min, defaultKnob), kotlin.math.max(max, defaultKnob))
    }

    /** Skin id as it appears after "<base>.skin." in a stored key. */
    private val WORKSHOP_SKIN = Regex("(workshop|imported):[0-9a-f-]{36}")

    /** The [keys] that sit in a workshop or imported skin scope under one of [bases]. Built-in
     * skins and other prefixes are excluded. */
    fun workshopScopedKeys(keys: Collection<String>, bases: Collection<String>): List<String> =
        keys.filter { key ->
            bases.any { base ->
                key.startsWith("$base.skin.") &&
                    WORKSHOP_SKIN.matches(key.substring(base.length + 6))
            }
        }
}
