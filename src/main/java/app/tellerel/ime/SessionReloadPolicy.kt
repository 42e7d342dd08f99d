package app.tellerel.ime

internal object SessionReloadPolicy {

    data class Decision(
        val installShape: Boolean,
        val installPinyin: Boolean,
        val complete: Boolean,
        val retireIdle: Boolean = false
    )

    fun decide(
        stillCurrent: Boolean,
        hasFreshShape: Boolean,
        hasFreshPinyin: Boolean,
        hasPreparationError: Boolean,
        wantPinyin: Boolean = true
    ): Decision {
        // A work item that is no longer current installs and retires nothing.
        if (!stillCurrent) return Decision(
            installShape = false,
            installPinyin = false,
            complete = false
        )

        /**
         * Only the wanted mode's fresh bundle counts toward completion.
         */
        val acceptedFresh = if (wantPinyin) hasFreshPinyin else hasFreshShape
        /**
         * A preparation error blocks completion, but fresh bundles below are still installed.
         */
        val complete = acceptedFresh && !hasPreparationError
        /**
         * Retire the idle bundle only when the wanted mode got a fresh bundle and the other did
         * not. For example, fresh pinyin with no fresh shape gives retireIdle true.
         */
        val missingFresh = acceptedFresh && (if (wantPinyin) !hasFreshShape else !hasFreshPinyin)

        return Decision(
            installShape = hasFreshShape,
            installPinyin = hasFreshPinyin,
            complete = complete,
            retireIdle = missingFresh
        )
    }

    // Switches to the other mode when the chosen bundle is unavailable but the
    // other one is; otherwise keeps the requested mode.
    fun availableMode(
        usingPinyin: Boolean,
        shapeAvailable: Boolean,
        pinyinAvailable: Boolean
    ): Boolean = when {
        usingPinyin && !pinyinAvailable && shapeAvailable -> false
        !usingPinyin && !shapeAvailable && pinyinAvailable -> true
        else -> usingPinyin
    }
}
