/*
 * Decides when to announce the highlighted candidate. latest holds the newest target message and
 * spoken holds the last one voiced. update reports whether to cancel a pending announcement and
 * which message to queue, and consume later confirms that a queued message is still current and
 * not yet voiced.
 */
package app.tellerel.ime

class CandidateAnnouncementPolicy {
    data class Decision(val cancelPending: Boolean, val message: String? = null)

    private var latest: String? = null
    private var spoken: String? = null

    fun update(
        code: String,
        candidates: List<String>,
        target: Int,
        enabled: Boolean,
    ): Decision {
        // Null results from disabling, from an empty code, or from an out-of-range or blank
        // candidate all clear both fields.
        val current = if (enabled && code.isNotEmpty()) targetMessage(candidates, target) else null
        if (current == null) {
            reset()
            return Decision(cancelPending = true)
        }
        // An unchanged message leaves the pending announcement in place.
        if (current == latest) return Decision(cancelPending = false)
        latest = current
        // After A is spoken, moving to B and back to A returns no message, because A equals
        // spoken.
        return Decision(cancelPending = true, message = current.takeIf { it != spoken })
    }

    fun consume(message: String): Boolean {
        // Rejects messages that a later update has superseded, and repeats of the last spoken one.
        if (message != latest || message == spoken) return false
        spoken = message
        return true
    }

    /**
     * Marks the message both latest and spoken, so a following update with the same text is not
     * announced again.
     */
    fun recordImmediate(message: String) {
        latest = message
        spoken = message
    }

    fun reset() {
        latest = null
        spoken = null
    }

    companion object {
        const val SETTLE_MS = 120L
        /**
         * Target 0 gives "首选，X" and target 2 gives "候选 3，X", because positions are shown
         * one-based.
         */
        fun targetMessage(candidates: List<String>, target: Int): String? =
            candidates.getOrNull(target)?.takeIf(String::isNotBlank)?.let { candidate ->
                if (target == 0) "首选，$candidate" else "候选 ${target + 1}，$candidate"
            }
    }
}
