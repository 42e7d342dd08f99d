/*
 * Keeps a single latest progress marker for the input method in private shared preferences and
 * turns it into a Chinese-language report. record overwrites the marker with a stage, a detail,
 * clock readings, the process id and Java heap use, and saves asynchronously. recordCrash writes
 * the same fields plus a separate last-crash entry, and saves synchronously. Both bump a stored
 * sequence counter while holding this instance's lock. Preferences persist across processes, so
 * report may show a marker left by an earlier process.
 */
package app.tellerel.ime

import android.content.Context
import android.content.SharedPreferences
import android.os.Process
import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ImeRuntimeDiagnostics(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized
    fun record(stage: String, detail: String = "") {
        val runtime = Runtime.getRuntime()
        // Heap use is in whole MiB, truncated by integer division. For example, 52,428,800 bytes
        // in use gives 50.
        val usedMiB = (runtime.totalMemory() - runtime.freeMemory()) / MIB
        val maxMiB = runtime.maxMemory() / MIB
        // Read-modify-write of the counter; it starts at 1 when the key is absent.
        val sequence = prefs.getLong(KEY_SEQUENCE, 0L) + 1L
        prefs.edit()
            .putLong(KEY_SEQUENCE, sequence)
            .putString(KEY_STAGE, stage.take(80))
            .putString(KEY_DETAIL, detail.take(300))
            .putLong(KEY_WALL_TIME, System.currentTimeMillis())
            .putLong(KEY_ELAPSED_TIME, SystemClock.elapsedRealtime())
            .putInt(KEY_PID, Process.myPid())
            .putLong(KEY_USED_MIB, usedMiB)
            .putLong(KEY_MAX_MIB, maxMiB)
            .apply()
    }

    /** Written synchronously so the record survives the process dying right after. */
    @Synchronized
    fun recordCrash(detail: String) {
        val runtime = Runtime.getRuntime()
        val sequence = prefs.getLong(KEY_SEQUENCE, 0L) + 1L
        prefs.edit()
            .putLong(KEY_SEQUENCE, sequence)
            .putString(KEY_STAGE, "uncaught-exception")
            .putString(KEY_DETAIL, detail.take(300))
            .putString(KEY_LAST_CRASH, detail.take(300))
            .putLong(KEY_LAST_CRASH_TIME, System.currentTimeMillis())
            .putLong(KEY_WALL_TIME, System.currentTimeMillis())
            .putLong(KEY_ELAPSED_TIME, SystemClock.elapsedRealtime())
            .putInt(KEY_PID, Process.myPid())
            .putLong(KEY_USED_MIB, (runtime.totalMemory() - runtime.freeMemory()) / MIB)
            .putLong(KEY_MAX_MIB, runtime.maxMemory() / MIB)
            .commit()
    }

    fun report(): String {
        // If no stage is stored, nothing has been recorded yet, and a fixed message replaces the
        // report.
        val stage = prefs.getString(KEY_STAGE, null) ?: return "输入法运行路标：尚无记录"
        val wallTime = prefs.getLong(KEY_WALL_TIME, 0L)
        // A wall time of 0 or less, which is also the default when the key is missing, prints as
        // unknown.
        val formattedTime = if (wallTime <= 0L) "未知" else {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(wallTime))
        }
        val detail = prefs.getString(KEY_DETAIL, "").orEmpty()
        val lastCrash = prefs.getString(KEY_LAST_CRASH, "").orEmpty()
        return buildString {
            append("输入法运行路标：").append(stage)
            append("\n时间：").append(formattedTime)
            append("；进程：").append(prefs.getInt(KEY_PID, 0))
            append("；Java 堆：").append(prefs.getLong(KEY_USED_MIB, 0L))
                .append('/').append(prefs.getLong(KEY_MAX_MIB, 0L)).append(" MiB")
            if (detail.isNotEmpty()) append("\n说明：").append(detail)
            // Only recordCrash writes the last-crash key, so the crash line stays in the report
            // after later record calls.
            if (lastCrash.isNotEmpty()) append("\n最近 Java 崩溃：").append(lastCrash)
        }
    }

    private companion object {
        const val PREFS = "ime_runtime_diagnostics"
        const val KEY_SEQUENCE = "sequence"
        const val KEY_STAGE = "stage"
        const val KEY_DETAIL = "detail"
        const val KEY_WALL_TIME = "wall_time"
        const val KEY_ELAPSED_TIME = "elapsed_time"
        const val KEY_PID = "pid"
        const val KEY_USED_MIB = "used_mib"
        const val KEY_MAX_MIB = "max_mib"
        const val KEY_LAST_CRASH = "last_crash"
        const val KEY_LAST_CRASH_TIME = "last_crash_time"
        const val MIB = 1024L * 1024L
    }
}
