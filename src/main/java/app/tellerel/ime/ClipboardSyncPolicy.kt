package app.tellerel.ime

/** 常用语与剪贴板同步的纯规则。 */
object ClipboardSyncPolicy {
    /** 绑定同步授权的身份：同一服务器上的同一账户。 */
    fun accountIdentity(serverApi: String, accountId: String): String = "$serverApi#$accountId"

    /** 时钟回拨（now 早于 last）时也允许拉取。 */
    fun canAutoPull(lastMs: Long, nowMs: Long, cooldownMs: Long): Boolean =
        nowMs < lastMs || nowMs - lastMs >= cooldownMs
}
