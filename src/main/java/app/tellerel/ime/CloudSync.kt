/*
 * Manages the cloud account and syncs the personal lexicon over blocking HTTP. Plain settings and
 * sync progress live in one preference file, the session token and master key in another, and
 * certificate pins per server in a third. The usual order is to pick a server, register or log in,
 * then enable, which stores the master key; only then does syncLexicon run, by hand or through the
 * hourly WorkManager job. Every account or server change bumps sessionEpoch. A running sync
 * captures the value before its writes and aborts if it has changed. All traffic goes through
 * request, which pins TLS for self-hosted HTTPS servers.
 */
package app.tellerel.ime

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * 账户与个人词库云同步：服务器地址、登录会话、端到端同步密钥、自动同步和 HTTP 请求。
 * 所有函数都会阻塞，调用方放在后台线程里执行。
 */
object CloudSync {
    /**
     * The file holding account id, name, email, the automatic flag and sync progress.
     */
    private const val PREFS = "cloud_sync"
    /**
     * Holds only the "session" token and the "master" key. localLogout clears this whole file.
     */
    private const val SECRETS = "cloud_sync_secrets"
    /**
     * Pinned certificate fingerprints, keyed by server api. They are removed when a server's api
     * is edited or the server is deleted.
     */
    private const val PINS = "cloud_sync_server_pins"
    private const val PERIODIC_WORK = "cloud_sync_automatic"

    /** 账号或服务器每变一次加一；进行中的同步据此放弃写入。 */
    val sessionEpoch = AtomicLong()

    /**
     * A snapshot built by state() from the two preference files. Copies do not follow later
     * changes.
     */
    data class State(
        val loggedIn: Boolean = false,
        val enabled: Boolean = false,
        val automatic: Boolean = false,
        val accountId: String = "",
        val name: String = "",
        val email: String = "",
        val generation: Long = 0,
        val lastSyncSeconds: Long = 0,
        val lastMessage: String = "",
        val lastAutomaticSuccess: Boolean? = null,
    )

    /**
     * created is true when this device made a new vault. Only then is recoveryCode set.
     */
    data class EnableResult(val created: Boolean, val recoveryCode: String?)

    /** 一次请求的结果；generation 取自 ETag。 */
    class Response(val status: Int, val generation: Long?, val body: String) {
        // 2xx passes. Otherwise the message is the body's "error" field, or "HTTP 503" and the
        // like when the body has none or is not JSON.
        fun requireSuccess() {
            if (status in 200..299) return
            val message = runCatching { JSONObject(body).optString("error") }.getOrNull().orEmpty()
            throw IllegalStateException(message.ifEmpty { "HTTP $status" })
        }

        // Throws JSONException when the body is not a JSON object, so callers use it only after a
        // successful status.
        fun json(): JSONObject = JSONObject(body)
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun secrets(context: Context) = context.getSharedPreferences(SECRETS, Context.MODE_PRIVATE)
    private fun pins(context: Context) = context.getSharedPreferences(PINS, Context.MODE_PRIVATE)

    fun state(context: Context): State {
        val prefs = prefs(context)
        val accountId = prefs.getString("account_id", "").orEmpty()
        val secrets = secrets(context)
        return State(
            loggedIn = !secrets.getString("session", null).isNullOrEmpty() && accountId.isNotEmpty(),
            enabled = !secrets.getString("master", null).isNullOrEmpty(),
            automatic = prefs.getBoolean("automatic", false),
            accountId = accountId,
            name = prefs.getString("name", "").orEmpty(),
            email = prefs.getString("email", "").orEmpty(),
            generation = prefs.getLong("generation", 0),
            lastSyncSeconds = prefs.getLong("last_sync", 0),
            lastMessage = prefs.getString("last_message", "").orEmpty(),
            lastAutomaticSuccess = if (prefs.contains("last_auto_success")) prefs.getBoolean("last_auto_success", false) else null,
        )
    }

    // ── 服务器 ────────────────────────────────────────────────────────────────

    fun server(context: Context): CloudServerAddress.Server {
        // With nothing saved, the official address is used. The stored value is canonicalized
        // before comparing.
        val api = CloudServerAddress.canonicalApi(prefs(context).getString("server_api", null) ?: CloudServerAddress.OFFICIAL)
        if (api == CloudServerAddress.OFFICIAL) return CloudServerAddress.Server()
        // A current api missing from the saved list is still returned, with default fields from
        // the one-argument constructor.
        return selfHosted(context).firstOrNull { it.api == api } ?: CloudServerAddress.Server(api)
    }

    /** 官方服务器在前，其后是按保存顺序排列的自建服务器。 */
    fun savedServers(context: Context): List<CloudServerAddress.Server> =
        listOf(CloudServerAddress.Server()) + selfHosted(context)

    private fun selfHosted(context: Context): List<CloudServerAddress.Server> {
        // A malformed list reads as empty instead of failing.
        val array = runCatching { JSONArray(prefs(context).getString("saved_servers", "[]")) }.getOrElse { JSONArray() }
        return (0 until array.length()).mapNotNull { index ->
            array.optJSONObject(index)?.let {
                CloudServerAddress.Server(CloudServerAddress.canonicalApi(it.optString("api")), it.optString("remark"))
            }
        }.filter { it.api.isNotEmpty() && !it.official }
    }

    private fun storeSelfHosted(editor: SharedPreferences.Editor, servers: List<CloudServerAddress.Server>) {
        val array = JSONArray()
        servers.forEach { array.put(JSONObject().put("api", it.api).put("remark", it.remark)) }
        editor.putString("saved_servers", array.toString())
    }

    /**
     * 保存并改用 server；editedApi 非空时替换那一条。换了服务器时先退出本机登录并返回 true，
     * 只改了备注时返回 false。
     */
    fun saveServer(context: Context, server: CloudServerAddress.Server, editedApi: String?): Result<Boolean> = runCatching {
        // Rejects plain http addresses that the Server rules do not allow, before anything is
        // written. runCatching turns the exception into a failed Result.
        require(server.plaintextAllowed) { "公网地址请用 https://；http:// 只能用于本机或局域网里的服务器" }
        val previous = server(context).api
        if (!server.official) {
            val list = selfHosted(context)
            // The new entry takes the place of the first entry matching either the old or the new
            // api, and both are removed first. Example: with [A, B, C], replacing B by C′ (same
            // api as C) gives at = 1 and kept = [A], and the result is [A, C′]. With no match it
            // is appended.
            val at = list.indexOfFirst { it.api == editedApi || it.api == server.api }
            val kept = list.filterNot { it.api == editedApi || it.api == server.api }.toMutableList()
            kept.add(if (at < 0) kept.size else at.coerceAtMost(kept.size), server)
            val editor = prefs(context).edit()
            storeSelfHosted(editor, kept)
            editor.commit()
        }
        // A changed address loses its old pin, so the new address pins its own certificate on
        // first contact.
        if (editedApi != null && editedApi != server.api) pins(context).edit().remove(editedApi).commit()
        // Saving also switches to this server, even when it was not the current one.
        prefs(context).edit().putString("server_api", server.api).commit()
        // True only when the current api changes. A remark-only edit of the current server returns
        // false and keeps the login.
        val changed = previous != server.api
        if (changed) localLogout(context)
        changed
    }

    fun deleteServer(context: Context, server: CloudServerAddress.Server) = deleteServer(context, server.api)

    /** 删除自建服务器及其证书指纹；删的是当前服务器时恢复官网默认并退出本机登录。失败时抛出异常。 */
    fun deleteServer(context: Context, api: String) {
        // The official address is never deleted. require throws before any write.
        require(api != CloudServerAddress.OFFICIAL) { "官网服务器不能删除" }
        val editor = prefs(context).edit()
        storeSelfHosted(editor, selfHosted(context).filterNot { it.api == api })
        // Checked before commit, while prefs still hold the old value.
        val current = server(context).api == api
        if (current) editor.putString("server_api", CloudServerAddress.OFFICIAL)
        // Unlike the pin removal below, a failed commit of the list here throws.
        check(editor.commit()) { "无法保存服务器列表" }
        pins(context).edit().remove(api).commit()
        // Logs out only after the new list and server are saved, so reconcileAutomatic sees the
        // official server.
        if (current) localLogout(context)
    }

    // ── 账户 ──────────────────────────────────────────────────────────────────

    fun register(context: Context, name: String, email: String, password: String): Result<State> = runCatching {
        DistributionPolicy.requireNetwork("账户注册")
        require(name.isNotBlank() && email.isNotBlank() && password.isNotEmpty()) { "请填写用户名、邮箱和密码" }
        // Names and emails are trimmed. The password is sent as typed.
        signIn(context, "/auth/register", JSONObject().put("name", name.trim()).put("email", email.trim()).put("password", password))
    }

    fun login(context: Context, identifier: String, password: String): Result<State> = runCatching {
        DistributionPolicy.requireNetwork("账户登录")
        require(identifier.isNotBlank() && password.isNotEmpty()) { "请填写账号和密码" }
        signIn(context, "/auth/login", JSONObject().put("identifier", identifier.trim()).put("password", password))
    }

    private fun signIn(context: Context, path: String, body: JSONObject): State {
        // Sent without a session token.
        val response = request(context, "POST", path, null, body)
        response.requireSuccess()
        val json = response.json()
        val account = json.getJSONObject("account")
        val id = account.getString("id")
        val prefs = prefs(context)
        // Also true on the first login, when no id is stored yet. The old master key, progress and
        // clipboard sync state are dropped, and the epoch bump makes any running sync abort.
        if (prefs.getString("account_id", "") != id) {
            // 换了账号：上一个账号的同步密钥和进度都不能再用。
            secrets(context).edit().remove("master").commit()
            clearProgress(prefs.edit()).commit()
            ClipboardCloudSync.clearState(context)
            sessionEpoch.incrementAndGet()
        }
        // The token is saved for every login, including repeat logins to the same account.
        secrets(context).edit().putString("session", json.getString("token")).commit()
        prefs.edit()
            .putString("account_id", id)
            .putString("name", CloudSyncDisplay.clean(account.opt("name")))
            .putString("email", CloudSyncDisplay.clean(account.opt("email")))
            .commit()
        return state(context)
    }

    /** 通知服务器注销会话（失败也不影响），再清除本机登录。 */
    fun logout(context: Context): Result<Unit> = runCatching {
        // A failed server call is swallowed by the inner runCatching, so the local logout always
        // runs.
        secrets(context).getString("session", null)?.takeIf { it.isNotEmpty() }?.let { token ->
            runCatching { request(context, "POST", "/auth/logout", token) }
        }
        localLogout(context)
    }

    private fun clearProgress(editor: SharedPreferences.Editor): SharedPreferences.Editor = editor
        .remove("generation").remove("local_fp").remove("last_sync").remove("last_message")
        .remove("last_auto_start").remove("last_auto_success")

    private fun localLogout(context: Context) {
        // Clears both the session token and the master key, so state() reports neither logged in
        // nor enabled.
        secrets(context).edit().clear().commit()
        clearProgress(prefs(context).edit())
            .remove("account_id").remove("name").remove("email").remove("automatic")
            .commit()
        ClipboardCloudSync.clearState(context)
        sessionEpoch.incrementAndGet()
        // Rescheduling runs after the state is cleared, so it is judged against the logged-out
        // state.
        reconcileAutomatic(context)
    }

    /**
     * Treats a missing or empty secret the same and throws with the given message.
     */
    fun requireSecret(context: Context, name: String, message: String): String =
        secrets(context).getString(name, null)?.takeIf { it.isNotEmpty() } ?: throw IllegalStateException(message)

    /**
     * 启用端到端同步：云端还没有保险箱时新建一个并返回只显示一次的恢复码，否则用恢复码解锁。
     */
    fun enable(context: Context, recovery: String): Result<EnableResult> = runCatching {
        DistributionPolicy.requireNetwork("云同步")
        check(state(context).loggedIn) { "请先登录" }
        val token = requireSecret(context, "session", "请先登录")
        val api = server(context).api
        // expectedServer makes every request below fail if the server is switched meanwhile.
        var vault = request(context, "GET", "/sync/vault", token, expectedServer = api)
        var result: EnableResult? = null
        // 404 means no vault exists for this account yet, so this device creates one.
        if (vault.status == HttpURLConnection.HTTP_NOT_FOUND) {
            val created = JSONObject(JdimeCore.nativeSyncCreateVault() ?: error(JdimeCore.lastError.ifEmpty { "无法生成同步密钥" }))
            val put = request(context, "PUT", "/sync/vault", token, JSONObject().put("envelope", created.get("envelope")), expectedServer = api)
            // 409 means another device created the vault first. After the second GET, the code
            // falls into the recovery-code path below.
            if (put.status == HttpURLConnection.HTTP_CONFLICT) {
                // 另一台设备刚建好了保险箱：改为用恢复码解锁。
                vault = request(context, "GET", "/sync/vault", token, expectedServer = api)
            } else {
                put.requireSuccess()
                // The master key is stored only after the server accepted the new vault.
                storeMaster(context, created.getString("master"))
                result = EnableResult(true, created.getString("recovery_code"))
            }
        }
        // Reached whenever this device did not create the vault: either the first GET found one,
        // or the PUT conflicted.
        result ?: run {
            vault.requireSuccess()
            require(recovery.isNotBlank()) { "这个账户已在其他设备启用云同步，请输入恢复码" }
            // The recovery code is trimmed before unlocking. A wrong code gives null and an error.
            val master = JdimeCore.nativeSyncUnlockVault(vault.body, recovery.trim())
                ?: error(JdimeCore.lastError.ifEmpty { "恢复码不正确" })
            storeMaster(context, master)
            EnableResult(false, null)
        }
    }

    private fun storeMaster(context: Context, master: String) {
        secrets(context).edit().putString("master", master).commit()
        // Dropping generation and local_fp keeps the next sync from treating the data as unchanged
        // under a new key.
        prefs(context).edit().remove("generation").remove("local_fp").commit()
    }

    // ── 自动同步 ──────────────────────────────────────────────────────────────

    fun setAutomatic(context: Context, enabled: Boolean): Result<State> = runCatching {
        prefs(context).edit().putBoolean("automatic", enabled).commit()
        reconcileAutomatic(context)
        state(context)
    }

    fun reconcileAutomatic(context: Context) {
        val work = WorkManager.getInstance(context.applicationContext)
        // When scheduling is not wanted, any existing job is cancelled.
        if (!AutoSyncPolicy.shouldSchedule(state(context))) {
            work.cancelUniqueWork(PERIODIC_WORK)
            return
        }
        // Runs at most about hourly and only with a connected network.
        val request = PeriodicWorkRequestBuilder<CloudSyncWorker>(1, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // UPDATE keeps an existing job with this name but applies the new request to it.
        work.enqueueUniquePeriodicWork(PERIODIC_WORK, ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    fun claimAutomaticAttempt(context: Context): Boolean {
        // Times here are in seconds, like last_sync.
        val now = System.currentTimeMillis() / 1000L
        val prefs = prefs(context)
        if (AutoSyncPolicy.tooSoon(prefs.getLong("last_auto_start", 0), now)) return false
        // The start is recorded before the attempt runs, so a failed attempt still counts for
        // tooSoon.
        prefs.edit().putLong("last_auto_start", now).commit()
        return true
    }

    fun recordAutomaticResult(context: Context, message: String, success: Boolean) {
        prefs(context).edit()
            .putString("last_message", (if (success) "后台同步成功：" else "后台同步失败：") + message)
            .putBoolean("last_auto_success", success)
            .commit()
    }

    // ── 个人词库同步 ──────────────────────────────────────────────────────────

    /** 取云端个人词库合并进本机，再把合并结果加密上传；云端和本机都没变时只核对版本。 */
    fun syncLexicon(context: Context): Result<String> = runCatching {
        // CloudSyncSerialGate.run wraps the whole body, so manual and background syncs never
        // overlap inside it.
        CloudSyncSerialGate.run {
            DistributionPolicy.requireNetwork("个人词库云同步")
            val state = state(context)
            check(state.loggedIn && state.enabled) { "请先登录并启用云同步" }
            val token = requireSecret(context, "session", "请先登录")
            val master = requireSecret(context, "master", "请先启用云同步")
            // Captured once. The checks below compare with it before uploading and before saving
            // progress.
            val epoch = sessionEpoch.get()
            val api = server(context).api
            val root = File(context.filesDir, "jdime")
            val prefs = prefs(context)
            // Computed through UserDataIoGate, the same path that wraps native access to the user
            // data.
            val fingerprint = UserDataIoGate.run { UserDataFingerprint.of(root) }
            val head = request(context, "HEAD", "/sync/bundles/lexicon", token, expectedServer = api)
            // HEAD's generation counts only for a 2xx response. If AutoSyncPolicy.unchanged
            // agrees, only the sync time is updated and nothing is downloaded or uploaded.
            if (AutoSyncPolicy.unchanged(
                    head.generation.takeIf { head.status in 200..299 },
                    state.generation,
                    fingerprint,
                    prefs.getString("local_fp", null),
                )
            ) {
                prefs.edit().putLong("last_sync", System.currentTimeMillis() / 1000L).commit()
                return@run CloudSyncDisplay.syncUnchanged(state.generation)
            }
            // Up to three rounds of download, merge and upload. A 409 on the upload starts the
            // next round with a fresh download.
            repeat(3) {
                check(epoch == sessionEpoch.get()) { "账号或服务器已改变，已取消写入" }
                val response = request(context, "GET", "/sync/bundles/lexicon", token, expectedServer = api)
                val generation: Long
                val report: String
                if (response.status == HttpURLConnection.HTTP_NOT_FOUND) {
                    // With no cloud lexicon there is nothing to merge. The upload below then sends
                    // generation 1 with If-Match "0".
                    generation = 0
                    report = "云端尚无个人词库"
                } else {
                    response.requireSuccess()
                    val json = response.json()
                    generation = json.getLong("generation")
                    // The native merge and extract receive a copy of the bundle without its
                    // generation field.
                    val sealed = JSONObject(json.toString()).apply { remove("generation") }.toString()
                    report = UserDataIoGate.run {
                        JdimeCore.nativeSyncMergeLexicon(root.path, state.accountId, generation, master, sealed)
                    } ?: error(JdimeCore.lastError.ifEmpty { "无法合并云端个人词库" })
                    val merged = JSONObject(report)
                    // Bumping userDataGeneration is how the input method learns the lexicon
                    // changed.
                    if (merged.optBoolean("changed") || merged.optInt("inserted_events") > 0) {
                        // 让输入法重新打开会话，读到合并后的词库。
                        Settings(context).userDataGeneration += 1
                    }
                    JdimeCore.nativeSyncExtractCloudQuickSymbols(state.accountId, generation, master, sealed)
                        ?.takeIf { it.isNotBlank() }
                        ?.let { symbols ->
                            val file = BundledDataRoot.cloudQuickSymbolsFile(root)
                            // The file is written and its generation bumped only when the content
                            // differs, so unchanged symbols do not force a reload.
                            if (!file.isFile || file.readText() != symbols) {
                                file.writeText(symbols)
                                Settings(context).quickSymbolsGeneration += 1
                            }
                        }
                }
                val sealedOut = UserDataIoGate.run {
                    // Sealed for the next generation. Example: cloud generation 7 is sealed as 8
                    // and sent with If-Match "7".
                    JdimeCore.nativeSyncSealLexicon(root.path, state.accountId, generation + 1, master)
                } ?: error(JdimeCore.lastError.ifEmpty { "无法加密个人词库" })
                val put = request(context, "PUT", "/sync/bundles/lexicon", token, JSONObject(sealedOut), "\"$generation\"", api)
                // return@repeat only ends this round; the loop continues with the next.
                if (put.status == HttpURLConnection.HTTP_CONFLICT) return@repeat
                put.requireSuccess()
                // Uses the server's generation if given, else the value just sealed.
                val newGeneration = put.json().optLong("generation", generation + 1)
                // Checked before saving progress, so values for a different account or server are
                // never stored.
                check(epoch == sessionEpoch.get()) { "账号或服务器已改变" }
                prefs.edit()
                    .putLong("generation", newGeneration)
                    .putString("local_fp", UserDataIoGate.run { UserDataFingerprint.of(root) })
                    .putLong("last_sync", System.currentTimeMillis() / 1000L)
                    .commit()
                return@run CloudSyncDisplay.syncCompleted(newGeneration, report)
            }
            // Reached only after three rounds all ended in 409.
            error("云端个人词库持续发生冲突，请稍后重试")
        }
    }

    /** 官网提示词清单；官网没有清单时为 null。 */
    fun promptManifest(context: Context): JSONObject? {
        DistributionPolicy.requireNetwork("提示词更新")
        // Sent without a token. A 404 or 204 both mean there is no manifest.
        val response = request(context, "GET", "/prompts/manifest", null)
        if (response.status == HttpURLConnection.HTTP_NOT_FOUND || response.status == HttpURLConnection.HTTP_NO_CONTENT) return null
        response.requireSuccess()
        return response.json()
    }

    // ── HTTP ──────────────────────────────────────────────────────────────────

    /**
     * 向当前服务器的 api + path 发请求，任何状态码都返回 Response；只在网络或证书出错、
     * 或当前服务器已不是 expectedServer 时抛出异常。
     */
    fun request(
        context: Context,
        method: String,
        path: String,
        token: String?,
        body: JSONObject? = null,
        ifMatch: String? = null,
        expectedServer: String? = null,
    ): Response {
        val server = server(context)
        // Checked before connecting. Callers pass the api they started with, so a switch mid-sync
        // aborts the request.
        check(expectedServer == null || server.api == expectedServer) { "账号或服务器已改变" }
        val connection = URL(server.api + path).openConnection() as HttpURLConnection
        // The official server and plain http connections keep the default TLS handling.
        if (connection is HttpsURLConnection && !server.official) {
            connection.sslSocketFactory = pinnedTls(context, server.api).socketFactory
        }
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            // 15 s to connect and 60 s to read, in milliseconds.
            connection.readTimeout = 60_000
            connection.setRequestProperty("Accept", "application/json")
            if (!token.isNullOrEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
            if (ifMatch != null) connection.setRequestProperty("If-Match", ifMatch)
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // Error statuses have their body in errorStream. If either stream is null, the body is
            // empty.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            // W/"12" and "12" both give 12. A missing or non-numeric ETag gives null.
            val generation = connection.getHeaderField("ETag")?.trim()?.removePrefix("W/")?.trim('"')?.toLongOrNull()
            return Response(status, generation, text)
        } finally {
            // Runs on both return and exception.
            connection.disconnect()
        }
    }

    /** 自建 HTTPS：系统信任的证书照常通过，否则按第一次连接时记下的指纹放行。 */
    private fun pinnedTls(context: Context, api: String): SSLContext {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the platform's default trusted certificates.
        factory.init(null as KeyStore?)
        val system = factory.trustManagers.filterIsInstance<X509TrustManager>().first()
        return SSLContext.getInstance("TLS").apply {
            // Only this SSLContext, and so only this connection, uses the pinning manager with
            // this server's pins.
            init(null, arrayOf(SelfHostedPinningTrustManager(system, pins(context), api)), null)
        }
    }
}
