/*
 * Downloads a manifest, a table and a model from a fixed base URL and passes all three byte arrays
 * to the native installer, which installs them under the app's files directory. The outcome
 * message and its time are stored in private preferences, which lastStatus reads back.
 * reconcileAutomatic either cancels the periodic job or schedules it hourly with a network
 * constraint, depending on the enabled setting. The worker then calls sync.
 */
package app.tellerel.ime

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object LatestLexicon {
    private const val BASE = "https://update.vendor.example/downloads/jdime/latest-lexicon/v1/"
    private const val MAX_MANIFEST = 64 * 1024
    private const val MAX_TABLE = 32 * 1024 * 1024
    private const val MAX_MODEL = 16 * 1024 * 1024
    private const val PERIODIC_WORK = "tellerel-latest-lexicon"
    private const val PREFS = "latest_lexicon"

    /**
     * runCatching turns every thrown check or error into a failure Result, and onFailure records
     * that message as well. The three downloads run in order, so any failure stops before the
     * native call and nothing partial is installed.
     */
    fun sync(context: Context): Result<String> = runCatching {
        DistributionPolicy.requireNetwork("最新词源联网更新")
        val manifest = download("manifest.json", MAX_MANIFEST)
        val table = download("caizi-latest-source.mb", MAX_TABLE)
        val model = download("caizi-latest-source.czp", MAX_MODEL)
        val directory = File(context.filesDir, "jdime/pinyin").apply(File::mkdirs)
        // A null result from the native installer becomes an error. It uses the installer's last
        // error text, or a fixed message when that text is empty.
        val json = JdimeCore.nativeInstallLatestLexicon(directory.absolutePath, manifest, table, model)
            ?: error(JdimeCore.lastError.ifEmpty { "最新词源安装失败" })
        val installResult = JSONObject(json)
        // Only the status "installed" increments userDataGeneration and reports the version and
        // entry count. Every other status is reported as already up to date.
        val message = if (installResult.optString("status") == "installed") {
            val settings = Settings(context)
            settings.userDataGeneration += 1
            "已更新到 v${installResult.getLong("version")}，${installResult.getInt("entries")} 条词"
        } else {
            "已是服务器最新版本"
        }
        record(context, message, success = true)
        message
    }.onFailure { error ->
        record(context, error.message ?: "未知错误", success = false)
    }

    /**
     * The unique name keeps a single job. With UPDATE, re-running this while enabled updates the
     * existing request instead of adding a second one, so calling it repeatedly is harmless.
     */
    fun reconcileAutomatic(context: Context) {
        val work = WorkManager.getInstance(context.applicationContext)
        if (!Settings(context).latestLexiconEnabled) {
            work.cancelUniqueWork(PERIODIC_WORK)
            return
        }
        val request = PeriodicWorkRequestBuilder<LatestLexiconWorker>(1, TimeUnit.HOURS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        work.enqueueUniquePeriodicWork(
            PERIODIC_WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    fun lastStatus(context: Context): String {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val message = preferences.getString("message", "尚未手动同步").orEmpty()
        val timestamp = preferences.getLong("time", 0)
        // A zero time means record has never run, so the default message is shown without a time.
        if (timestamp == 0L) return message
        return "$message（${formatTime(timestamp)}）"
    }

    /**
     * Both outcomes overwrite the previous message and time. Failures get a prefix, so lastStatus
     * can show them apart.
     */
    private fun record(context: Context, message: String, success: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("message", if (success) message else "同步失败：$message")
            .putLong("time", System.currentTimeMillis())
            .apply()
    }

    /**
     * The whole body is held in memory, capped at maximum bytes. Redirects are not followed, so a
     * 3xx response fails the status check below.
     */
    private fun download(name: String, maximum: Int): ByteArray {
        val connection = (URL(BASE + name).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 120_000
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/octet-stream, application/json")
            setRequestProperty("User-Agent", "码圈输入法安卓最新词源/0.1")
        }
        try {
            val code = connection.responseCode
            check(code in 200..299) { "下载 $name 失败：HTTP $code" }
            val declared = connection.contentLengthLong
            // contentLengthLong is -1 when the length is unknown, which passes this check; the
            // read loop still enforces the cap.
            check(declared <= maximum) { "$name 体积超过安全上限" }
            // The buffer is presized only when the declared length is in 1..maximum. For example,
            // 5000 declared against 65536 presizes 5000, while -1 or 0 falls back to
            // DEFAULT_BUFFER_SIZE.
            val output = ByteArrayOutputStream(if (declared in 1..maximum.toLong()) declared.toInt() else DEFAULT_BUFFER_SIZE)
            var total = 0
            connection.inputStream.use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 2)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    total += count
                    // The declared length may be missing or wrong, so the limit is enforced while reading too.
                    check(total <= maximum) { "$name 体积超过安全上限" }
                    output.write(buffer, 0, count)
                }
            }
            return output.toByteArray()
        } finally {
            // This runs after a success and after every failed check alike.
            connection.disconnect()
        }
    }

    /**
     * Uses the device's default locale and time zone.
     */
    private fun formatTime(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            .format(Date(millis))
}
