/*
 * Turns a typed server address, port and remark into a Server that holds a canonical http or https
 * URL ending in /api/v1, and derives the flags and display strings for it. parse checks its input
 * in a fixed order: trimming, adding a default scheme, URI structure, resolving the port, the
 * plaintext policy, and finally canonicalApi, which maps the old official URL to the current one.
 * isLocalNetworkHost decides which hosts may use http, and Server.plaintextAllowed applies the
 * same test to an address that has already been stored.
 */
package app.tellerel.ime

import java.net.URI
import java.net.URISyntaxException

/**
 * 云同步服务器地址：解析用户输入，并提供名称、地址和端口的显示形式。
 */
object CloudServerAddress {
    /**
     * This is the default api of Server, and only exact string equality with it makes a server
     * official, so any other spelling counts as custom.
     */
    const val OFFICIAL = "https://sync.official.example/api/v1"
    const val OFFICIAL_NAME = ""
    /**
     * canonicalApi rewrites this endpoint to OFFICIAL, so a config that still holds it is treated
     * as official.
     */
    const val PREVIOUS_OFFICIAL = "https://sync.legacy.example/api/v1"

    data class Server(
        val api: String = OFFICIAL,
        val remark: String = ""
    ) {
        val official: Boolean get() = api == OFFICIAL

        /** 官方服务器不显示名称；自定义服务器显示备注。 */
        val displayName: String get() = if (official) OFFICIAL_NAME else remark
        val displayAddress: String get() = if (official) "" else address
        /**
         * Gives the remark and the origin on separate lines for custom servers.
         */
        val displaySummary: String get() = if (official) "" else "$remark\n$origin"

        /** 以 http:// 开头的明文地址。 */
        val insecure: Boolean get() = api.startsWith("http://")

        /** 明文地址只允许指向本机或局域网主机。 */
        @get:Throws(URISyntaxException::class)
        val plaintextAllowed: Boolean
            get() = !insecure || CloudServerAddress.isLocalNetworkHost(URI(api).host.orEmpty())

        /** 非官方的 HTTPS 服务器接受自签名证书。 */
        val acceptsSelfSignedCertificate: Boolean
            get() = !official && !insecure

        /** 去掉 /api/v1 后的服务器根地址。 */
        val origin: String get() = api.removeSuffix("/api/v1")
        val address: String get() {
            val uri = URI(api)
            return URI(uri.scheme, null, uri.host, -1, null, null, null).toString()
        }
        /**
         * Empty when the URL has no explicit port, because URI.port returns -1 in that case.
         */
        val port: String get() = URI(api).port.takeIf { it >= 0 }?.toString().orEmpty()
    }

    /** 校验地址、端口和备注，生成规范化的 /api/v1 地址；地址和端口都为空时使用官方服务器。 */
    fun parse(address: String, port: String, remark: String): Server {
        val rawAddress = address.trim()
        val rawPort = port.trim()
        // Both fields blank means the official server; a port given without an address falls
        // through to the next check.
        if (rawAddress.isEmpty() && rawPort.isEmpty()) return Server()
        require(rawAddress.isNotEmpty()) { "" }
        require(rawAddress.length <= 512 && rawAddress.none { it.isWhitespace() || Character.isISOControl(it) }) {
            "服务器地址不能含空白字符"
        }

        val normalized = if (!rawAddress.contains("://")) {
            "https://$rawAddress"
        } else {
            rawAddress
        }
        // Any parse failure is rethrown as IllegalArgumentException, so callers only need to catch
        // that one type.
        val uri = try { URI(normalized) } catch (_: Exception) {
            throw IllegalArgumentException("服务器地址格式不正确")
        }
        val scheme = uri.scheme.orEmpty().lowercase()
        require(scheme == "https" || scheme == "http") { "" }
        val host = uri.host.orEmpty().lowercase()
        require(host.isNotEmpty()) { "" }
        // Credentials, query and fragment are rejected because the rebuilt URL would silently drop
        // them.
        require(uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null) { "" }
        require((uri.rawPath.orEmpty()).trimEnd(*charArrayOf()) in listOf("", "/api/v1")) {
            "地址不需要其他路径，系统自动使用 /api/v1"
        }

        // A non-empty port field overrides any port inside the address, and a non-numeric or
        // out-of-range value throws.
        val portNumber = if (rawPort.isNotEmpty()) {
            rawPort.toIntOrNull()?.takeIf { it in 1..65535 }
                ?: throw IllegalArgumentException("")
        } else {
            uri.port.takeIf { it != -1 }
        }
        // This checks the range again because a port taken from the address was not limited by the
        // branch above.
        if (portNumber != null) {
            require(portNumber in 1..65535) { "" }
        }
        // 协议默认端口不写进地址
        val normalizedPort = portNumber?.takeUnless {
            (scheme == "https" && it == 443) || (scheme == "http" && it == 80)
        }
        // The official and legacy domains are rejected over http before the local-network rule
        // gets a chance to allow them.
        if (scheme == "http" && (host == "legacy.example" || host.endsWith(".legacy.example") ||
                host == "official.example" || host.endsWith(".official.example"))
        ) {
            throw IllegalArgumentException("Example 官网必须使用 HTTPS")
        }
        if (scheme == "http" && !isLocalNetworkHost(host)) {
            throw IllegalArgumentException("公网地址请用 https://；http:// 只能用于本机或局域网里的服务器")
        }

        val api = URI(scheme, null, host, normalizedPort ?: -1, "/api/v1", null, null)
            .toASCIIString()
        val canonical = canonicalApi(api)
        val trimmedRemark = remark.trim()
        require(trimmedRemark.length <= 60 && trimmedRemark.none { Character.isISOControl(it) }) {
            "备注最多 60 字，不能包含控制字符"
        }
        // The official server keeps no remark, and a custom server with no remark is labelled with
        // its host.
        return Server(canonical, if (canonical == OFFICIAL) "" else trimmedRemark.ifEmpty { host })
    }

    fun canonicalApi(api: String): String =
        if (api == PREVIOUS_OFFICIAL) OFFICIAL else api

    fun isLocalNetworkHost(host: String): Boolean {
        // Strips the brackets that URI.getHost keeps around IPv6 literals.
        val name = host.removePrefix("[").removeSuffix("]").lowercase()
        val ipv4 = name.split(*charArrayOf())
        if (ipv4.size == 4 && ipv4.all { part ->
                part.isNotEmpty() && part.length <= 3 &&
                    part.all { it.isDigit() } && part.toInt() <= 255
            }
        ) {
            val a = ipv4[0].toInt()
            val b = ipv4[1].toInt()
            // 本机、私网、链路本地和 100.64.0.0/10 地址段
            return a == 127 || a == 10 ||
                (a == 172 && b in 16..31) ||
                (a == 192 && b == 168) ||
                (a == 169 && b == 254) ||
                (a == 100 && b in 64..127)
        }
        if (name.contains(':')) {
            if (name == "::1") return true
            if (name.startsWith("")) return isLocalNetworkHost(name.removePrefix(""))
            // Masks the first group to test fc00::/7 and fe80::/10, so fd12 and 0xfe00 gives
            // 0xfc00 and returns true. A leading :: counts as 0, and a group that is not hex gives
            // false.
            return name.substringBefore(':').ifEmpty { "0" }.toIntOrNull(16)?.let { firstGroup ->
                firstGroup and 0xfe00 == 0xfc00 || firstGroup and 0xffc0 == 0xfe80
            } ?: false
        }
        // Exactly localhost returns true at once.
        val labels = name.trimEnd(*charArrayOf()).takeIf { it != "localhost" } ?: return true
        // 不含点的主机名视为本地；其余只接受内网专用后缀。
        if (!labels.contains('.')) return true
        return labels.endsWith(".localhost") ||
            labels.endsWith(".local") ||
            labels.endsWith("") ||
            labels.endsWith(".home.arpa") ||
            labels.endsWith(".internal") ||
            labels.endsWith(".localdomain")
    }
}
