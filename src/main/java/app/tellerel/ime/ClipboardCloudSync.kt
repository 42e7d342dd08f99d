/*
 * Keeps phrases and clipboard history in step with an encrypted cloud store, one namespace per
 * channel, with per-channel switches and sync progress kept in SharedPreferences. Enabling a
 * channel binds the current account identity; syncAll checks login, secrets and that binding, then
 * runs syncChannel for each enabled channel. syncChannel either confirms the remote generation
 * with a HEAD request or runs a fetch, merge, apply and upload cycle, and records generation,
 * local fingerprint and sync time. Debounced pushes, throttled panel-open pulls and manual syncs
 * all run on one background thread, and syncLock serialises whole runs. Results go back to callers
 * on the main thread.
 */
package app.tellerel.ime

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * A singleton, so the executor, locks, pending tasks and throttle timestamps are shared by every
 * caller in the process.
 */
object ClipboardCloudSync {
    /**
     * Holds the switches, each channel's generation, local fingerprint, last sync time in seconds,
     * and the account binding; clearState wipes all of it.
     */
    private const val PREFS = "clipboard_cloud_sync"
    private const val KEY_SYNC_PHRASES = "sync_phrases_enabled"
    private const val KEY_SYNC_CLIPBOARD = "sync_clipboard_enabled"
    /**
     * Last remote generation this device agreed with; 0 means none, which disables the HEAD
     * shortcut in syncChannel.
     */
    private const val KEY_PHRASES_GEN = "phrases_generation"
    private const val KEY_CLIPBOARD_GEN = "clipboard_generation"
    /**
     * Local fingerprint recorded at the last successful sync, compared with the current one to
     * detect local edits since then.
     */
    private const val KEY_PHRASES_FP = "phrases_local_fp"
    private const val KEY_CLIPBOARD_FP = "clipboard_local_fp"
    private const val KEY_LAST_PHRASES_SYNC = "last_phrases_sync"
    private const val KEY_LAST_CLIPBOARD_SYNC = "last_clipboard_sync"
    /**
     * Identity from ClipboardSyncPolicy.accountIdentity, written when a channel is enabled;
     * syncAll refuses to run when the current identity differs.
     */
    private const val KEY_ACCOUNT_BINDING = "sync_clip_account"

    /**
     * Minimum delay of every scheduled push, so a burst of edits collapses into one sync.
     */
    private const val PUSH_DEBOUNCE_MS = 1_500L
    const val PANEL_PULL_COOLDOWN_MS = 4_000L
    /**
     * True only while syncAll holds syncLock; volatile so isSyncing() sees it from other threads.
     */
    @Volatile
    private var isSyncing = false

    /**
     * Minimum spacing between the starts of two scheduled pushes on the same channel; used in the
     * delay arithmetic of schedulePushPhrases and schedulePushClipboard.
     */
    const val CHANNEL_COOLDOWN_MS = 3_000L

    /**
     * Serialises whole syncAll runs, so manual syncs, panel pulls and pushes never interleave
     * their channel writes.
     */
    private val syncLock = Any()
    /**
     * Guards the pending push tasks and lastPanelPullMs.
     */
    private val scheduleLock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One daemon thread runs every scheduled push and async sync in submission order, and does not
     * keep the process alive.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "jdime-clip-sync").apply { isDaemon = true }
    }

    /**
     * Pending debounced pushes, replaced or cancelled only under scheduleLock.
     */
    private var pushPhrasesTask: ScheduledFuture<*>? = null
    private var pushClipboardTask: ScheduledFuture<*>? = null
    /**
     * Epoch milliseconds of the last panel pull that ClipboardSyncPolicy.canAutoPull let through.
     */
    private var lastPanelPullMs = 0L
    /**
     * Set when a scheduled push starts running, not when it is scheduled, so the cooldown counts
     * from actual runs.
     */
    @Volatile
    private var lastPhrasesPushMs = 0L
    @Volatile
    private var lastClipboardPushMs = 0L

    fun isSyncing(): Boolean = isSyncing

    /**
     * Snapshot of stored switches and progress; defaults match missing preference values, and the
     * sync times are in seconds.
     */
    data class State(
        val syncPhrases: Boolean = false,
        val syncClipboard: Boolean = false,
        val phrasesGeneration: Long = 0,
        val clipboardGeneration: Long = 0,
        val lastPhrasesSync: Long = 0,
        val lastClipboardSync: Long = 0,
    ) {
        val anyEnabled: Boolean get() = syncPhrases || syncClipboard
    }

    /**
     * Outcome of one syncAll run; changed is true only when data was downloaded and applied
     * locally, so uploads alone leave it false.
     */
    data class Report(
        val changed: Boolean = false,
        val phrasesUploaded: Boolean = false,
        val phrasesDownloaded: Boolean = false,
        val clipboardUploaded: Boolean = false,
        val clipboardDownloaded: Boolean = false,
        val phrasesGeneration: Long = 0,
        val clipboardGeneration: Long = 0,
        val message: String = "",
    )

    /**
     * Reads preferences on every call, so it reflects writes just made by syncChannel or
     * updateOption.
     */
    fun state(context: Context): State {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return State(
            syncPhrases = prefs.getBoolean(KEY_SYNC_PHRASES, false),
            syncClipboard = prefs.getBoolean(KEY_SYNC_CLIPBOARD, false),
            phrasesGeneration = prefs.getLong(KEY_PHRASES_GEN, 0),
            clipboardGeneration = prefs.getLong(KEY_CLIPBOARD_GEN, 0),
            lastPhrasesSync = prefs.getLong(KEY_LAST_PHRASES_SYNC, 0),
            lastClipboardSync = prefs.getLong(KEY_LAST_CLIPBOARD_SYNC, 0),
        )
    }

    /**
     * Pending pushes are cancelled without interrupting one already running; commit() writes
     * synchronously, so a following state() returns defaults.
     */
    fun clearState(context: Context) {
        synchronized(scheduleLock) {
            pushPhrasesTask?.cancel(false)
            pushPhrasesTask = null
            pushClipboardTask?.cancel(false)
            pushClipboardTask = null
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit()
    }

    /**
     * Failures such as a missing login come back as a failed Result instead of being thrown.
     */
    fun setSyncPhrases(context: Context, enabled: Boolean): Result<State> = runCatching {
        updateOption(context, syncPhrases = enabled, syncClipboard = null)
    }

    fun setSyncClipboard(context: Context, enabled: Boolean): Result<State> = runCatching {
        updateOption(context, syncPhrases = null, syncClipboard = enabled)
    }

    /**
     * A null argument keeps that switch's stored value. Turning both switches off needs neither
     * network nor login and leaves the account binding in place; enabling either one requires a
     * logged-in, unlocked cloud account.
     */
    private fun updateOption(context: Context, syncPhrases: Boolean?, syncClipboard: Boolean?): State {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val nextPhrases = syncPhrases ?: prefs.getBoolean(KEY_SYNC_PHRASES, false)
        val nextClipboard = syncClipboard ?: prefs.getBoolean(KEY_SYNC_CLIPBOARD, false)
        // Example: stored phrases on and clipboard off, then setSyncPhrases(false) leaves both
        // false, so only the flags are written.
        if (!nextPhrases && !nextClipboard) {
            prefs.edit()
                .putBoolean(KEY_SYNC_PHRASES, false)
                .putBoolean(KEY_SYNC_CLIPBOARD, false)
                .commit()
            return state(context)
        }
        // Runs before the login check, so its failure takes precedence over a login error.
        DistributionPolicy.requireNetwork("常用语与剪贴板同步")
        val cloud = CloudSync.state(context)
        require(cloud.loggedIn && cloud.enabled && cloud.accountId.isNotEmpty()) {
            "请先登录账户并输入恢复码解锁云同步"
        }
        val identity = ClipboardSyncPolicy.accountIdentity(CloudSync.server(context).api, cloud.accountId)
        val previousIdentity = prefs.getString(KEY_ACCOUNT_BINDING, "").orEmpty()
        // A different account or server invalidates the local sync replica.
        if (previousIdentity.isNotEmpty() && previousIdentity != identity) {
            // An empty stored binding, as on a first enable or after clearState, skips this reset.
            ClipboardHistory(context).resetSyncReplicaForAccountSwitch()
        }
        // The binding and both flags go out in one synchronous commit.
        prefs.edit()
            .putString(KEY_ACCOUNT_BINDING, identity)
            .putBoolean(KEY_SYNC_PHRASES, nextPhrases)
            .putBoolean(KEY_SYNC_CLIPBOARD, nextClipboard)
            .commit()
        return state(context)
    }

    /**
     * force = true skips the HEAD shortcut for every channel; every failure, including the
     * precondition checks below, becomes a failed Result.
     */
    fun syncAll(context: Context, force: Boolean = false): Result<Report> {
        val appContext = context.applicationContext
        val history = ClipboardHistory(appContext)
        return runCatching {
            // A second caller blocks here until the running sync ends; the finally block clears
            // isSyncing even when a channel throws.
            synchronized(syncLock) {
                isSyncing = true
                try {
                    val current = state(appContext)
                    check(current.anyEnabled) { "请先在「账户与同步」开启常用语或剪贴板同步" }
                    val cloud = CloudSync.state(appContext)
                    require(cloud.loggedIn && cloud.enabled && cloud.accountId.isNotEmpty()) {
                        "请先登录并解锁云同步"
                    }
                    // Captured once; syncChannel compares it before each write and aborts when it
                    // has moved.
                    val sessionEpoch = CloudSync.sessionEpoch.get()
                    val server = CloudSync.server(appContext).api
                    val identity = ClipboardSyncPolicy.accountIdentity(server, cloud.accountId)
                    val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    // Rejects a binding made for another account or server; the user must
                    // re-enable a channel to rebind.
                    check(prefs.getString(KEY_ACCOUNT_BINDING, "").orEmpty() == identity) {
                        "当前账号或服务器已变化，请在设置中重新开启常用语/剪贴板同步授权"
                    }
                    // Both secrets must exist before any network request is made.
                    val token = CloudSync.requireSecret(appContext, "session", "请先登录")
                    val master = CloudSync.requireSecret(appContext, "master", "请先启用云同步")

                    var phrasesUploaded = false
                    var phrasesDownloaded = false
                    var clipboardUploaded = false
                    var clipboardDownloaded = false

                    // Phrases run before clipboard; if phrases throws, clipboard is not attempted
                    // and the whole Result fails.
                    if (current.syncPhrases) {
                        val outcome = syncChannel(
                            context = appContext,
                            namespace = "phrases",
                            token = token,
                            accountId = cloud.accountId,
                            master = master,
                            expectedServer = server,
                            sessionEpoch = sessionEpoch,
                            force = force,
                            cachedGen = prefs.getLong(KEY_PHRASES_GEN, 0),
                            cachedFp = prefs.getString(KEY_PHRASES_FP, null),
                            genKey = KEY_PHRASES_GEN,
                            fpKey = KEY_PHRASES_FP,
                            timeKey = KEY_LAST_PHRASES_SYNC,
                            localFingerprint = { history.phrasesLocalFingerprint() },
                            exportBundle = { history.exportPhrasesBundleJson() },
                            mergeBundle = { local, remote, rev ->
                                JdimeCore.nativeSyncMergePhrases(cloud.accountId, rev, master, local, remote)
                            },
                            sealBundle = { bundle, rev ->
                                JdimeCore.nativeSyncSealPhrases(cloud.accountId, rev, master, bundle)
                            },
                            applyBundle = { history.applySyncedPhrasesBundleJson(it) },
                        )
                        phrasesUploaded = outcome.uploaded
                        phrasesDownloaded = outcome.downloaded
                    }

                    if (current.syncClipboard) {
                        val outcome = syncChannel(
                            context = appContext,
                            namespace = "clipboard",
                            token = token,
                            accountId = cloud.accountId,
                            master = master,
                            expectedServer = server,
                            sessionEpoch = sessionEpoch,
                            force = force,
                            cachedGen = prefs.getLong(KEY_CLIPBOARD_GEN, 0),
                            cachedFp = prefs.getString(KEY_CLIPBOARD_FP, null),
                            genKey = KEY_CLIPBOARD_GEN,
                            fpKey = KEY_CLIPBOARD_FP,
                            timeKey = KEY_LAST_CLIPBOARD_SYNC,
                            localFingerprint = { history.clipboardLocalFingerprint() },
                            exportBundle = { history.exportClipboardBundleJson() },
                            mergeBundle = { local, remote, rev ->
                                JdimeCore.nativeSyncMergeClipboard(cloud.accountId, rev, master, local, remote)
                            },
                            sealBundle = { bundle, rev ->
                                JdimeCore.nativeSyncSealClipboard(cloud.accountId, rev, master, bundle)
                            },
                            applyBundle = { history.applySyncedClipboardBundleJson(it) },
                        )
                        clipboardUploaded = outcome.uploaded
                        clipboardDownloaded = outcome.downloaded
                    }

                    // Re-read so the report carries the generations that syncChannel just
                    // persisted.
                    val after = state(appContext)
                    val parts = buildList {
                        if (phrasesDownloaded || clipboardDownloaded) add("已更新")
                        if (phrasesUploaded || clipboardUploaded) add("已上传")
                    }
                    // Example: phrases downloaded and clipboard uploaded gives changed = true and
                    // the message 已同步（已更新、已上传）.
                    Report(
                        changed = phrasesDownloaded || clipboardDownloaded,
                        phrasesUploaded = phrasesUploaded,
                        phrasesDownloaded = phrasesDownloaded,
                        clipboardUploaded = clipboardUploaded,
                        clipboardDownloaded = clipboardDownloaded,
                        phrasesGeneration = after.phrasesGeneration,
                        clipboardGeneration = after.clipboardGeneration,
                        message = buildString {
                            append("已同步")
                            if (parts.isNotEmpty()) {
                                append("（")
                                append(parts.joinToString("、"))
                                append("）")
                            }
                        },
                    )
                } finally {
                    isSyncing = false
                }
            }
        }
    }

    private data class ChannelOutcome(val uploaded: Boolean, val downloaded: Boolean)

    /**
     * Syncs one namespace; the callbacks supply its data access and crypto, so one loop serves
     * both channels. Every successful return first persists generation, fingerprint and sync time
     * in seconds.
     */
    private fun syncChannel(
        context: Context,
        namespace: String,
        token: String,
        accountId: String,
        master: String,
        expectedServer: String,
        sessionEpoch: Long,
        force: Boolean,
        cachedGen: Long,
        cachedFp: String?,
        genKey: String,
        fpKey: String,
        timeKey: String,
        localFingerprint: () -> String,
        exportBundle: () -> String,
        mergeBundle: (String, String, Long) -> String?,
        sealBundle: (String, Long) -> String?,
        applyBundle: (String) -> Boolean,
    ): ChannelOutcome {
        /**
         * Taken before any request and compared with the fingerprint stored at the last sync.
         */
        val currentFp = localFingerprint()
        // Nothing changed locally: a HEAD request is enough to confirm the remote generation.
        if (!force && cachedGen > 0 && cachedFp == currentFp) {
            val head = CloudSync.request(
                context,
                "HEAD",
                "/sync/bundles/$namespace",
                token,
                expectedServer = expectedServer,
            )
            // Any other status or generation falls through to the full cycle; on a match only the
            // sync time is updated.
            if (head.status in 200..299 && head.generation == cachedGen) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putLong(timeKey, System.currentTimeMillis() / 1000L)
                    .apply()
                return ChannelOutcome(uploaded = false, downloaded = false)
            }
        }

        var downloaded = false
        var uploaded = false
        // Retries the fetch/merge/upload cycle when the upload hits a generation conflict (409).
        repeat(3) {
            // Checked on every attempt, so a retry after a conflict stops if the account changed
            // meanwhile.
            check(CloudSync.sessionEpoch.get() == sessionEpoch) { "账号或服务器已改变，已取消写入" }
            var generation: Long
            var localPush: String
            val response = CloudSync.request(
                context,
                "GET",
                "/sync/bundles/$namespace",
                token,
                expectedServer = expectedServer,
            )
            // Exported after the GET, so the merge sees the latest local data.
            val local = exportBundle()
            // 404 means nothing is stored remotely for this namespace yet.
            if (response.status == HttpURLConnection.HTTP_NOT_FOUND) {
                // Empty local data records generation 0 and the current fingerprint without
                // uploading, so the next sync cannot take the HEAD shortcut.
                if (!hasContent(namespace, local)) {
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putLong(genKey, 0)
                        .putString(fpKey, localFingerprint())
                        .putLong(timeKey, System.currentTimeMillis() / 1000L)
                        .apply()
                    return ChannelOutcome(uploaded = false, downloaded = downloaded)
                }
                // The local bundle is uploaded as generation 1 on base 0.
                generation = 0
                localPush = local
            } else {
                response.requireSuccess()
                val json = response.json()
                generation = json.getLong("generation")
                // A copy without the generation field, so the merge receives only bundle content
                // and gets the generation separately.
                val bundleOnly = JSONObject(json.toString()).apply { remove("generation") }
                val merged = JSONObject(
                    mergeBundle(local, bundleOnly.toString(), generation)
                        ?: throw IllegalStateException(
                            JdimeCore.lastError.ifEmpty { "无法合并$namespace" },
                        ),
                )
                // The merged bundle is applied locally and, when needed, uploaded.
                localPush = merged.getJSONObject("bundle").toString()
                if (merged.optBoolean("changed")) {
                    check(CloudSync.sessionEpoch.get() == sessionEpoch) { "账号或服务器已改变，已放弃写入" }
                    // A false return leaves downloaded unset, but the cycle goes on.
                    if (applyBundle(localPush)) {
                        downloaded = true
                    }
                }
                // The remote already holds everything, so the remote generation is adopted without
                // an upload.
                if (!merged.optBoolean("upload_needed")) {
                    if (CloudSync.sessionEpoch.get() == sessionEpoch) {
                        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                            .putLong(genKey, generation)
                            .putString(fpKey, localFingerprint())
                            .putLong(timeKey, System.currentTimeMillis() / 1000L)
                            .apply()
                        return ChannelOutcome(uploaded = uploaded, downloaded = downloaded)
                    }
                    // Thrown when the epoch moved, so a generation from another account is never
                    // stored.
                    error("账号或服务器已改变")
                }
            }
            // Example: remote generation 7 is sealed as 8, and the PUT carries "7" as its base; a
            // newer remote write yields 409.
            val nextGeneration = generation + 1
            val encrypted = JSONObject(
                sealBundle(localPush, nextGeneration)
                    ?: throw IllegalStateException(
                        JdimeCore.lastError.ifEmpty { "无法加密$namespace" },
                    ),
            )
            val putResponse = CloudSync.request(
                context,
                "PUT",
                "/sync/bundles/$namespace",
                token,
                encrypted,
                "\"$generation\"",
                expectedServer = expectedServer,
            )
            // The next attempt re-fetches and re-merges; downloaded stays true from an earlier
            // attempt.
            if (putResponse.status == HttpURLConnection.HTTP_CONFLICT) return@repeat
            putResponse.requireSuccess()
            val putJson = putResponse.json()
            // Prefers the generation the server reports, falling back to nextGeneration.
            generation = putJson.optLong("generation", nextGeneration)
            uploaded = true
            // The upload has already happened; an epoch change here only skips recording local
            // progress.
            check(CloudSync.sessionEpoch.get() == sessionEpoch) { "账号或服务器已改变" }
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong(genKey, generation)
                .putString(fpKey, localFingerprint())
                .putLong(timeKey, System.currentTimeMillis() / 1000L)
                .apply()
            return ChannelOutcome(uploaded = uploaded, downloaded = downloaded)
        }
        /**
         * Reached only after three consecutive 409 responses.
         */
        throw IllegalStateException("云端${namespace}持续发生冲突，请稍后重试")
    }

    // Unparseable bundles count as having content so they are still uploaded.
    private fun hasContent(namespace: String, bundleJson: String): Boolean = runCatching {
        // Example: a clipboard bundle with epoch clock 0 and no copies returns false, so a 404
        // leads to no upload.
        val json = JSONObject(bundleJson)
        if (namespace == "phrases") {
            val entries = json.optJSONObject("phrases")?.optJSONArray("entries")
            (entries?.length() ?: 0) > 0
        } else {
            val history = json.optJSONObject("history")
            val clock = history?.optJSONObject("epoch")?.optLong("clock", 0) ?: 0
            val copies = history?.optJSONArray("copies")
            clock > 0 || (copies?.length() ?: 0) > 0
        }
    }.getOrDefault(true)

    /**
     * Does nothing while phrases sync is off; otherwise replaces any pending phrases push with a
     * new one.
     */
    fun schedulePushPhrases(context: Context) {
        val appContext = context.applicationContext
        if (!state(appContext).syncPhrases) return
        synchronized(scheduleLock) {
            pushPhrasesTask?.cancel(false)
            val now = System.currentTimeMillis()
            // Example: last push at 10000 ms and now 11000 gives max(1500, 2000) = 2000 ms; at now
            // 20000 the second term is -7000, so 1500 ms.
            val delay = maxOf(PUSH_DEBOUNCE_MS, lastPhrasesPushMs + CHANNEL_COOLDOWN_MS - now)
            pushPhrasesTask = executor.schedule({
                lastPhrasesPushMs = System.currentTimeMillis()
                // Goes through syncAll, so every enabled channel is synced, not only phrases.
                syncChannelOnly(appContext, phrases = true, clipboard = false)
            }, delay, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Same scheduling as phrases, with the clipboard task and timestamp.
     */
    fun schedulePushClipboard(context: Context) {
        val appContext = context.applicationContext
        if (!state(appContext).syncClipboard) return
        synchronized(scheduleLock) {
            pushClipboardTask?.cancel(false)
            val now = System.currentTimeMillis()
            val delay = maxOf(PUSH_DEBOUNCE_MS, lastClipboardPushMs + CHANNEL_COOLDOWN_MS - now)
            pushClipboardTask = executor.schedule({
                lastClipboardPushMs = System.currentTimeMillis()
                syncChannelOnly(appContext, phrases = false, clipboard = true)
            }, delay, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * The throttle timestamp is claimed under scheduleLock before queueing, so two quick opens
     * cannot both start a pull.
     */
    fun pullOnPanelOpen(context: Context, onUpdated: () -> Unit) {
        val appContext = context.applicationContext
        if (!state(appContext).anyEnabled) return
        val now = System.currentTimeMillis()
        synchronized(scheduleLock) {
            if (!ClipboardSyncPolicy.canAutoPull(lastPanelPullMs, now, PANEL_PULL_COOLDOWN_MS)) return
            lastPanelPullMs = now
        }
        executor.execute {
            // Errors are dropped; onUpdated runs on the main thread only when something was
            // downloaded.
            val report = syncAll(appContext, force = false).getOrNull()
            if (report?.changed == true) {
                mainHandler.post { onUpdated() }
            }
        }
    }

    /**
     * Runs with force = true and always posts the Result to the main thread, failures included.
     */
    fun syncManualAsync(context: Context, onFinished: (Result<Report>) -> Unit) {
        val appContext = context.applicationContext
        executor.execute {
            val result = syncAll(appContext, force = true)
            mainHandler.post { onFinished(result) }
        }
    }

    /**
     * Delegates to syncAll without force and discards its Result; syncAll itself rejects a run
     * when no channel is enabled.
     */
    private fun syncChannelOnly(context: Context, phrases: Boolean, clipboard: Boolean) {
        val current = state(context)
        if (phrases && !current.syncPhrases && clipboard && !current.syncClipboard) return
        syncAll(context, force = false)
    }

}
