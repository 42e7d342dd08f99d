package app.tellerel.ime

/** 携带文本 + 原因的重载结果。 */
data class ExternalReloadResult(
    val outcome: ExternalReloadOutcome,
    val text: String? = null,
)
