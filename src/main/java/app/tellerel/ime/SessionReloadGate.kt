package app.tellerel.ime

/**
 * Deduplicates reloads by fingerprint: only one reload may be in flight at a
 * time, and a fingerprint that is already loaded is not started again. A failed
 * reload leaves the loaded fingerprint untouched so it can be retried.
 */
class SessionReloadGate {
    private var inFlight: String? = null
    private var loaded: String = ""

    @Synchronized
    fun begin(
        fingerprint: String,
    ): Boolean {
        // Any reload in flight refuses a new begin, even one for a different fingerprint.
        if (fingerprint == loaded || inFlight != null) return false
        inFlight = fingerprint
        return true
    }

    @Synchronized
    fun complete(
        fingerprint: String,
        success: Boolean,
    ) {
        if (inFlight == fingerprint) inFlight = null
        // The fingerprint is recorded on success even when it is not the one in flight.
        if (success) loaded = fingerprint
    }

    @Synchronized
    fun abort(
        fingerprint: String,
    ) {
        if (inFlight == fingerprint) inFlight = null
    }

    @Synchronized
    fun forget(
        fingerprint: String,
    ) {
        // Lets that fingerprint begin again. Any other loaded value is kept.
        if (loaded == fingerprint) loaded = ""
    }

    @Synchronized
    fun loadedFingerprint(): String = loaded
}
