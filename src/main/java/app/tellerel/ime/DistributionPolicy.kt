package app.tellerel.ime

/** Compile-time switches for distribution flavors. */
object DistributionPolicy {
    /** Informational channel marker. */
    const val channel: String = "direct"
    /** Compatibility constant for call sites. */
    const val isMarketOffline: Boolean = false
    /** Optional network capability for cloud sync only. */
    const val networkFeaturesEnabled: Boolean = true
    /** Whether a privacy consent is required on first launch. */
    const val firstLaunchPrivacyRequired: Boolean = false
    const val aboutAuthor: String = "示例作者"

    /**
     * Throws IllegalStateException naming the feature and channel when network features are
     * disabled.
     */
    fun requireNetwork(feature: String) {
        check(networkFeaturesEnabled) {
            "$feature 在 $channel 构建中没有启用网络权限"
        }
    }
}
