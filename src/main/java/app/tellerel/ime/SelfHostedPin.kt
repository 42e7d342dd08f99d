/*
 * Supports trust-on-first-use certificate pinning. fingerprint gives the lowercase hex SHA-256 of
 * the DER bytes, and decide compares it with any stored pin.
 */
package app.tellerel.ime

import java.security.MessageDigest

// TOFU 自签证书指纹校验：计算证书 DER 的 SHA-256，
// 与首次锁定的指纹比较。纯函数，无 Android 依赖。
object SelfHostedPin {
    enum class Decision { PIN, ACCEPT, REJECT }

    // 首次（无已锁定指纹）接受并锁定该 pin；之后指纹不符即拒绝。
    fun decide(pinned: String?, presented: String): Decision = when {
        pinned == null -> Decision.PIN
        pinned == presented -> Decision.ACCEPT
        else -> Decision.REJECT
    }

    fun fingerprint(der: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(der)
            .joinToString("") { "%02x".format(it) }
}
