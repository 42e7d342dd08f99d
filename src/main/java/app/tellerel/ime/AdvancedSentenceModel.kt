/*
 * Manages an optional downloadable sentence model for the pinyin engine: it fetches a catalog,
 * turns it into an install plan, downloads the left-to-right and right-to-left model files and
 * hands them to native code, or removes the installed model. Parsing and installing are done by
 * JdimeCore, which returns tab-separated strings that are split here and reports failures through
 * JdimeCore.lastError. Installing or removing changes Settings and then calls reconcileAutomatic,
 * which schedules or cancels a periodic background worker. The last outcome is kept in private
 * SharedPreferences so lastStatus can show it.
 */
package app.tellerel.ime

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

object AdvancedSentenceModel {

    data class InstalledInfo(val id: String, val displayName: String, val version: String)
    /**
     * Fields are filled by position from the nine-field native plan string, and totalBytes is the
     * sum of the two declared file sizes.
     */
    data class Plan(
        val catalogToml: String,
        val id: String,
        val displayName: String,
        val version: String,
        val l2rUrl: String,
        val l2rBytes: Long,
        val r2lUrl: String,
        val r2lBytes: Long,
        val beta: String,
        val terms: String
    ) { val totalBytes get() = l2rBytes + r2lBytes }

    private const val PREFS = "advanced_sentence_model"
    private const val PERIODIC_WORK = "tellerel-advanced-sentence-model"
    /**
     * Download caps of 256 KiB for the catalog and 64 MiB for each model file, enforced by
     * download.
     */
    private const val MAX_CATALOG_BYTES = 256 * 1024
    private const val MAX_MODEL_BYTES = 64 * 1024 * 1024
    private const val CATALOG_V2_URL =
        "https://downloads.example/jdime-models/v2/catalog.toml"
    private const val ALLOWED_ROOT_URL =
        "https://downloads.example/jdime-models/"

    /**
     * Returns null when native status is null, blank or has fewer than three fields; limit = 3
     * keeps any further tabs inside the version.
     */
    fun installedStatus(context: Context): InstalledInfo? {
        val value = JdimeCore.nativeAdvancedModelStatus(pinyinRoot(context).absolutePath)?.trim().orEmpty()
        if (value.isEmpty()) return null
        // Native status is "id<TAB>displayName<TAB>version".
        val parts = value.split('\t', limit = 3)
        if (parts.size < 3) return null
        return InstalledInfo(parts[0], parts[1], parts[2])
    }

    /**
     * Checks the network policy, downloads the catalog, asks native code for a "mobile" plan and
     * requires nine tab fields. An unparsable size becomes 0, so "abc" for the r2l size gives
     * r2lBytes = 0 and installPlan skips that file.
     */
    fun fetchPlan(context: Context): Result<Plan> = runCatching {
        DistributionPolicy.requireNetwork("下载智能整句高级模型")
        val catalogBytes = download(CATALOG_V2_URL, MAX_CATALOG_BYTES)
        val catalog = catalogBytes.decodeToString()
        val value = JdimeCore.nativeAdvancedModelPlanV2(catalog, "mobile")
            ?: throw IllegalStateException(JdimeCore.lastError.ifEmpty { "读取高级模型目录失败" })
        val parts = value.split('\t', limit = 9)
        if (parts.size < 9) throw IllegalStateException("高级模型目录内容无效，已取消下载")
        Plan(
            catalog,
            parts[0],
            parts[1],
            parts[2],
            parts[3],
            parts[4].toLongOrNull() ?: 0L,
            parts[5],
            parts[6].toLongOrNull() ?: 0L,
            parts[7],
            parts[8]
        )
    }

    /**
     * Downloads a direction only when its URL is non-empty and its size is positive; otherwise
     * null is passed to native install. Any failure in this block is recorded as a failed update
     * by onFailure.
     */
    fun installPlan(context: Context, plan: Plan): Result<InstalledInfo> = runCatching {
        DistributionPolicy.requireNetwork("下载智能整句高级模型")
        val l2r = if (plan.l2rUrl.isNotEmpty() && plan.l2rBytes > 0L) {
            download(plan.l2rUrl, MAX_MODEL_BYTES)
        } else {
            null
        }
        val r2l = if (plan.r2lUrl.isNotEmpty() && plan.r2lBytes > 0L) {
            download(plan.r2lUrl, MAX_MODEL_BYTES)
        } else {
            null
        }
        val value = JdimeCore.nativeAdvancedModelInstallV2(
            pinyinRoot(context).absolutePath,
            plan.catalogToml,
            "mobile",
            l2r,
            r2l
        ) ?: throw IllegalStateException(JdimeCore.lastError.ifEmpty { "安装高级模型失败" })
        // Missing fields fall back to the plan's values, so a native reply of just an id still
        // yields a full InstalledInfo.
        val parts = value.split('\t', limit = 3)
        val installed = InstalledInfo(
            parts.getOrElse(0) { plan.id },
            parts.getOrElse(1) { plan.displayName },
            parts.getOrElse(2) { plan.version }
        )
        Settings(context).apply {
            smartSentenceModel = "advanced"
            userDataGeneration++
        }
        // Runs after Settings is set to "advanced", so the reconcile check sees the new model and
        // schedules the periodic work.
        reconcileAutomatic(context)
        record(context, "已安装 ${installed.displayName} ${installed.version}", true)
        installed
    }.onFailure { record(context, it.message.orEmpty(), false) }

    /**
     * Returns a notice without network access when the advanced model is off or not installed.
     * When the installed id and version match the catalog, it records success and returns an empty
     * string; otherwise it installs the new plan.
     */
    fun syncIfEnabled(context: Context): Result<String> = runCatching {
        val settings = Settings(context)
        val installed = installedStatus(context)
        if (settings.smartSentenceModel != "advanced" || installed == null) {
            return@runCatching "未开启高级模型自动更新"
        }
        val plan = fetchPlan(context).getOrThrow()
        if (installed.id == plan.id && installed.version == plan.version) {
            record(context, "已是 ${installed.displayName} ${installed.version}", true)
            return@runCatching ""
        }
        installPlan(context, plan).getOrThrow().let { "已更新 ${it.displayName} ${it.version}" }
    }

    /**
     * A nonzero native code throws before Settings is touched, so a failed removal keeps the
     * "advanced" setting.
     */
    fun remove(context: Context): Result<Unit> = runCatching {
        val code = JdimeCore.nativeAdvancedModelRemove(pinyinRoot(context).absolutePath)
        if (code != 0) throw IllegalStateException(JdimeCore.lastError.ifEmpty { "删除高级模型失败" })
        Settings(context).apply {
            smartSentenceModel = "standard"
            userDataGeneration++
        }
        reconcileAutomatic(context)
        record(context, "已切换为内置标准模型", true)
    }

    /**
     * Cancels the unique work unless the advanced model is both selected and installed. UPDATE
     * keeps an existing schedule and updates its request instead of enqueuing a second copy.
     */
    fun reconcileAutomatic(context: Context) {
        val work = WorkManager.getInstance(context.applicationContext)
        if (
            Settings(context).smartSentenceModel != "advanced" ||
            installedStatus(context) == null
        ) {
            work.cancelUniqueWork(PERIODIC_WORK)
            return
        }
        val request = PeriodicWorkRequest.Builder(AdvancedSentenceModelWorker::class.java, 6, TimeUnit.HOURS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.UNMETERED)
                    .build()
            )
            .build()
        work.enqueueUniquePeriodicWork(
            PERIODIC_WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    /**
     * Prefers the installed model's name and version, then a non-blank stored message, then the
     * built-in default text.
     */
    fun lastStatus(context: Context): String =
        installedStatus(context)?.let { "${it.displayName} ${it.version}" }
            ?: context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("message", null)
                ?.takeIf { it.isNotBlank() }
            ?: "当前使用内置标准模型"

    /**
     * mkdirs runs on every call so the directory exists before native code uses it.
     */
    private fun pinyinRoot(context: Context): File =
        File(context.filesDir, "jdime/pinyin").apply { mkdirs() }

    /**
     * Failure messages get a prefix; the timestamp is stored with every outcome.
     */
    private fun record(context: Context, message: String, success: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("message", if (success) message else "高级模型更新失败：$message")
            .putLong("time", System.currentTimeMillis())
            .apply()
    }

    private fun download(urlString: String, maxBytes: Int): ByteArray {
        // Only URLs under the trusted model directory may be fetched.
        if (!urlString.startsWith(CATALOG_V2_URL) && !urlString.startsWith(ALLOWED_ROOT_URL)) {
            throw IllegalStateException("下载地址不在受信任目录")
        }
        val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 300_000
            // Redirects are not followed, so a 3xx reply fails the 2xx check rather than leading
            // to another host.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/octet-stream, text/plain")
            setRequestProperty("User-Agent", "TelleRelIME-Android/2")
        }
        return try {
            val code = connection.responseCode
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            val length = connection.contentLengthLong
            // An unknown length is reported as -1 and passes here; the byte count in the loop
            // still enforces the cap.
            if (length > maxBytes) throw IllegalStateException("模型文件超过安全上限")
            // Presizes the buffer from a known length, e.g. 5000 bytes gives capacity 5000;
            // unknown or zero length starts at 16384.
            val output = ByteArrayOutputStream(if (length in 1..maxBytes.toLong()) length.toInt() else 16_384)
            var copied = 0
            connection.inputStream.use { input ->
                val buffer = ByteArray(32_768)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    copied += read
                    // The total is checked before writing, so a stream even one byte over maxBytes
                    // aborts without returning partial data.
                    if (copied > maxBytes) throw IllegalStateException("模型文件超过安全上限")
                    output.write(buffer, 0, read)
                }
            }
            output.toByteArray()
        } finally {
            // Disconnects on every path, including thrown HTTP and size errors.
            connection.disconnect()
        }
    }
}
