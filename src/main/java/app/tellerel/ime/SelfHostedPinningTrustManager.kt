/*
 * Accepts any server chain the system trust manager accepts. Otherwise it pins the leaf
 * certificate's fingerprint on first use, keyed by the api string in SharedPreferences, and later
 * compares against that pin. Client checks and accepted issuers go straight to the system manager.
 */
package app.tellerel.ime

import android.content.SharedPreferences

import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

class SelfHostedPinningTrustManager(
    private val system: X509TrustManager,
    private val pins: SharedPreferences,
    private val api: String,
) : X509TrustManager {

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        system.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        if (runCatching { system.checkServerTrusted(chain, authType) }.isSuccess) return
        // Not trusted by the system: fall back to the fingerprint pinned for this server on first use.
        val leaf = chain.firstOrNull() ?: throw CertificateException("服务器没有给出证书")
        val observed = SelfHostedPin.fingerprint(leaf.encoded)

        // Identical string literals are interned to one object, so this lock serializes the read,
        // decide and write across threads, and two concurrent first connections cannot both pin.
        synchronized("cloud_sync_server_pins") {
            val trusted = pins.getString(api, null)
            when (SelfHostedPin.decide(trusted, observed)) {
                SelfHostedPin.Decision.PIN -> {
                    // commit() writes synchronously, so the pin is stored before the handshake
                    // continues.
                    pins.edit().putString(api, observed).commit()
                }
                SelfHostedPin.Decision.ACCEPT -> Unit
                SelfHostedPin.Decision.REJECT -> throw CertificateException(
                    "自建服务器的证书和第一次连接时不一样，已停止连接。若是你换过证书，请在「同步服务器」里删掉它再重新添加。"
                )
            }
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers
}
