/*
 * Manages the remote prompt set through AiPolish.protocol JSON commands. ensureActive activates
 * the cached copy under filesDir/jdime, refresh installs a newer manifest from the official
 * server, and status reports the active version plus the last refresh message kept in the
 * "ai_prompts" preferences. Both refresh and status call ensureActive first, so the cache is
 * active before any install or query.
 */
package app.tellerel.ime

import android.content.Context
import java.io.File
import org.json.JSONObject

/** 远端提示词：激活本机缓存、检查官网更新并记录版本状态。 */
object AiPrompts {
    private const val PREFS = "ai_prompts"

    /**
     * Volatile plus the synchronized re-check gives one activation attempt per process; the flag
     * is set even when activation throws, so a failure is never retried.
     */
    @Volatile
    private var activated: Boolean = false

    private fun root(context: Context): File = File(context.filesDir, "jdime").apply { mkdirs() }

    /** 只负责激活本机已缓存的远端提示词；失败也只尝试一次。 */
    fun ensureActive(context: Context) {
        if (activated) return
        synchronized(this) {
            if (activated) return
            runCatching {
                AiPolish.protocol(JSONObject().put("op", "remote_prompts_activate").put("root", root(context).absolutePath))
            }
            activated = true
        }
    }

    /** AI 开启且使用官方服务器时，检查并安装官网提示词清单，结果记入状态。 */
    fun refresh(context: Context) {
        if (!AiPolish.enabled(context) || !CloudSync.server(context).official) return
        ensureActive(context)
        runCatching {
            // This return leaves refresh itself, because runCatching and run are inline.
            val manifest = CloudSync.promptManifest(context) ?: run {
                record(context, "官网暂无新提示词")
                return
            }
            // A reply that is not a JSONObject throws ClassCastException, which onFailure records
            // like any other error.
            val settlement = AiPolish.protocol(
                JSONObject().put("op", "remote_prompts_install").put("root", root(context).absolutePath).put("manifest", manifest),
            ) as JSONObject
            record(
                context,
                if (settlement.optBoolean("installed")) "已更新到官网第 ${settlement.optLong("version")} 版" else "已是官网最新",
            )
        }.onFailure { record(context, "检查失败：${it.message ?: "未知原因"}") }
    }

    fun status(context: Context): String {
        ensureActive(context)
        val version =
            runCatching {
                (AiPolish.protocol(JSONObject().put("op", "remote_prompts_status")) as JSONObject).optLong("version", 0L)
            }.getOrDefault(0L)
        val last = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("last", null)
        // Version 0, including a failed query, is reported as the bundled version.
        return (if (version > 0) "官网第 $version 版" else "随包版本") + if (last.isNullOrEmpty()) "" else "（$last）"
    }

    private fun record(context: Context, message: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("last", message.take(80)).apply()
    }
}
