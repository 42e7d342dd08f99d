/*
 * Pure checks for automatic cloud sync, with a 600 s minimum gap between automatic starts.
 */
package app.tellerel.ime

/** 自动同步纯策略：只用云端代数与本地指纹判断是否有变更。 */
object AutoSyncPolicy {
    const val MIN_AUTOMATIC_GAP_SECONDS = 600L

    fun shouldSchedule(state: CloudSync.State): Boolean = state.loggedIn && state.enabled && state.automatic

    /**
     * An unknown or non-positive remote generation, or a null synced fingerprint, always counts as
     * changed.
     */
    fun unchanged(remoteGeneration: Long?, syncedGeneration: Long, localFingerprint: String, syncedFingerprint: String?): Boolean =
        remoteGeneration != null && remoteGeneration > 0L &&
            remoteGeneration == syncedGeneration && syncedFingerprint == localFingerprint

    fun shouldRetry(attempt: Int): Boolean = attempt < 3

    /**
     * A clock earlier than the last start is never too soon. E.g. with last start 1000 s, now 1500
     * s is too soon and now 1600 s is not.
     */
    fun tooSoon(lastStartSeconds: Long, nowSeconds: Long): Boolean =
        nowSeconds >= lastStartSeconds && nowSeconds - lastStartSeconds < MIN_AUTOMATIC_GAP_SECONDS
}
