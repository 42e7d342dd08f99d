package app.tellerel.ime

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * AI 润色／问答：开关、模型配置（"ui" 偏好，仅本机）、各配置的 API Key（单独的私有存储，不进备份）、
 * 提示词，以及经内核的协议。请求由内核按配置拼好（prompt_plan / conversation_plan），这里带上 Key
 * 发给用户自己的 AI 服务（OpenAI 兼容的 chat completions）。发请求的函数都会阻塞，放在 [task] 里跑。
 */
object AiPolish {
    private const val KEYS = "ai_polish_keys"
    private const val PROMPTS = "ai_prompts"
    private const val LEGACY = "legacy"

    data class Prompt(val id: String, val name: String, val prompt: String, val builtin: Boolean)

    /** 一次后台请求；取消后结果不再交回。 */
    class Task internal constructor() : AiPredictCancellable {
        @Volatile internal var cancelled = false
        @Volatile internal var thread: Thread? = null

        override fun cancel() {
            cancelled = true
            thread?.interrupt()
        }
    }

    private fun ui(context: Context) = context.getSharedPreferences("ui", Context.MODE_PRIVATE)
    private fun keys(context: Context) = context.getSharedPreferences(KEYS, Context.MODE_PRIVATE)

    fun enabled(context: Context): Boolean = ui(context).getBoolean("ai_polish_enabled", false)

    // ── 模型配置 ──────────────────────────────────────────────────────────────

    /**
     * {"default_profile": id, "profiles": [{id, name, base, model}]}。还没保存过配置时只有 "legacy"，
     * 由旧版的 ai_polish_base / ai_polish_model 组成。
     */
    fun profiles(context: Context): JSONObject {
        val prefs = ui(context)
        val stored = runCatching { JSONObject(prefs.getString("ai_polish_profiles", null) ?: "{}") }.getOrElse { JSONObject() }
        if ((stored.optJSONArray("profiles")?.length() ?: 0) == 0) {
            stored.put("profiles", JSONArray().put(JSONObject().put("id", LEGACY).put("name", "默认")
                .put("base", prefs.getString("ai_polish_base", "").orEmpty())
                .put("model", prefs.getString("ai_polish_model", "").orEmpty())))
        }
        return stored
    }

    /** 新建（id 为空）或修改一个配置，返回它的 id；key 留空时保留已存的 Key。 */
    fun saveProfile(context: Context, id: String, name: String, base: String, model: String, key: String): String {
        require(name.isNotBlank() && base.isNotBlank() && model.isNotBlank()) { "请填写名称、服务地址和模型" }
        val stored = profiles(context)
        val list = stored.getJSONArray("profiles")
        val savedId = id.ifEmpty { UUID.randomUUID().toString() }
        val at = (0 until list.length()).firstOrNull { list.getJSONObject(it).getString("id") == savedId } ?: list.length()
        list.put(at, JSONObject().put("id", savedId).put("name", name.trim()).put("base", base.trim()).put("model", model.trim()))
        ui(context).edit().putString("ai_polish_profiles", stored.toString()).apply()
        if (key.isNotBlank()) keys(context).edit().putString(savedId, key.trim()).apply()
        return savedId
    }

    fun deleteProfile(context: Context, id: String) {
        val stored = profiles(context)
        val list = stored.getJSONArray("profiles")
        require(list.length() > 1) { "至少保留一个模型配置" }
        (0 until list.length()).firstOrNull { list.getJSONObject(it).getString("id") == id }?.let(list::remove)
        if (stored.optString("default_profile").ifEmpty { LEGACY } == id) stored.put("default_profile", list.getJSONObject(0).getString("id"))
        ui(context).edit().putString("ai_polish_profiles", stored.toString()).apply()
        keys(context).edit().remove(id).apply()
    }

    fun setDefaultProfile(context: Context, id: String) {
        ui(context).edit().putString("ai_polish_profiles", profiles(context).put("default_profile", id).toString()).apply()
    }

    /** 默认配置（含 "model"），其余配置带在 "profiles" 里供 AI 窗口本次切换。 */
    fun config(context: Context): JSONObject {
        val stored = profiles(context)
        return profileAction(JSONObject().put("profiles", stored.getJSONArray("profiles")), "select_profile",
            stored.optString("default_profile").ifEmpty { LEGACY })
    }

    fun profileData(config: JSONObject): JSONObject = JSONObject().put("options", config.getJSONArray("profiles"))

    /** select_profile：换成 id 那个配置（找不到时用第一个），只作用于这份 config，不改默认项。 */
    fun profileAction(config: JSONObject, action: String, id: String): JSONObject {
        require(action == "select_profile") { "未知的配置操作：$action" }
        val profiles = config.getJSONArray("profiles")
        val all = (0 until profiles.length()).map(profiles::getJSONObject)
        val profile = all.firstOrNull { it.getString("id") == id } ?: all.first()
        return JSONObject(profile.toString()).put("profiles", profiles)
    }

    fun hasKey(context: Context, config: JSONObject): Boolean =
        !keys(context).getString(config.optString("id"), null).isNullOrEmpty()

    // ── 提示词 ────────────────────────────────────────────────────────────────

    /** 内核里的内置提示词：随包版本，或官网更新后激活的版本。 */
    private fun builtins(): List<Prompt> {
        val array = (protocol(JSONObject().put("op", "builtin_prompts")) as JSONObject).getJSONArray("prompts")
        return (0 until array.length()).map(array::getJSONObject).map {
            Prompt(it.getString("id"), it.getString("name"), it.getString("prompt"), true)
        }
    }

    fun builtinPrompt(id: String): Prompt? = builtins().firstOrNull { it.id == id }

    /** 默认提示词在前；内置提示词在第一次读取时放进本机列表，之后可改可删（默认的只能改）。 */
    fun prompts(context: Context): List<Prompt> {
        AiPrompts.ensureActive(context)
        if (!ui(context).getBoolean("ai_prompts_seeded_v1", false)) {
            store(context, builtins())
            ui(context).edit().putBoolean("ai_prompts_seeded_v1", true).apply()
        }
        val array = JSONArray(context.getSharedPreferences(PROMPTS, Context.MODE_PRIVATE).getString("items", null) ?: "[]")
        val items = (0 until array.length()).map(array::getJSONObject).map {
            Prompt(it.getString("id"), it.getString("name"), it.getString("prompt"), it.optBoolean("builtin"))
        }
        return items.sortedBy { it.id != "default" }
    }

    fun savePrompt(context: Context, id: String?, name: String, prompt: String) {
        require(prompt.isNotBlank()) { "请填写提示词" }
        require(id == "default" || name.isNotBlank()) { "请填写名称" }
        val items = prompts(context).toMutableList()
        if (id == null) {
            require(items.count { it.id != "default" } < 8) { "最多添加 8 个提示词" }
            items += Prompt(UUID.randomUUID().toString(), name.trim(), prompt, false)
        } else {
            val at = items.indexOfFirst { it.id == id }
            require(at >= 0) { "这个提示词已不存在" }
            items[at] = items[at].let { it.copy(name = if (id == "default") it.name else name.trim(), prompt = prompt) }
        }
        store(context, items)
    }

    fun deletePrompt(context: Context, id: String) {
        require(id != "default") { "默认提示词不能删除" }
        val items = prompts(context)
        require(items.any { it.id == id }) { "这个提示词已不存在" }
        store(context, items.filter { it.id != id })
    }

    private fun store(context: Context, items: List<Prompt>) {
        val array = JSONArray()
        items.forEach { array.put(JSONObject().put("id", it.id).put("name", it.name).put("prompt", it.prompt).put("builtin", it.builtin)) }
        context.getSharedPreferences(PROMPTS, Context.MODE_PRIVATE).edit().putString("items", array.toString()).commit()
    }

    // ── 协议与请求 ────────────────────────────────────────────────────────────

    /** 把 {"op": …} 请求交给内核；内核拒绝时抛出它给的原因。 */
    fun protocol(request: JSONObject): Any {
        val reply = JdimeCore.nativeAiPolish(request.toString())
        if (reply.isNullOrEmpty()) throw IllegalStateException(JdimeCore.lastError.ifEmpty { "AI 核心没有回应" })
        return JSONTokener(reply).nextValue()
    }

    fun polish(context: Context, config: JSONObject, text: String, prompt: String): String =
        send(context, config, protocol(JSONObject().put("op", "prompt_plan").put("config", config)
            .put("text", text).put("prompt", prompt)) as JSONObject)

    fun conversation(context: Context, config: JSONObject, messages: JSONArray, prompt: String): String =
        send(context, config, protocol(JSONObject().put("op", "conversation_plan").put("config", config)
            .put("messages", messages).put("prompt", prompt)) as JSONObject)

    /**
     * AI 补全：把正在输入的编码、首选与内核给的证据（[input]，见 JdimeSession.predictionEvidence）交给默认配置的
     * 服务，请它给出至多 3 个写法（每行一个；附注放在 [AiPredictPolicy.ANSWER_MARK] 之后）。12 秒为限；
     * 返回的 [Task] 即取消句柄，结果在主线程交给 done。
     */
    fun predict(context: Context, input: JSONObject, done: (Result<List<String>>) -> Unit): Task {
        val config = config(context)
        val first = input.optString("first")
        val prompt = "用户正在用输入法打字，下面是编码、首选候选和词库证据（JSON）：$input\n" +
            "请给出用户最可能想输入的写法，至多 ${AiPredictPolicy.MAX_RESULTS} 个，每行一个，只输出写法本身。"
        return task({
            send(context, config, protocol(JSONObject().put("op", "prompt_plan").put("config", config)
                .put("text", first).put("prompt", prompt)) as JSONObject, AiPredictPolicy.TIMEOUT_MS)
        }) { result ->
            done(result.map { reply ->
                reply.lines().map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(AiPredictPolicy.MAX_RESULTS)
            })
        }
    }

    /**
     * 发出内核拼好的请求，返回回答的文字；连接与读取合计不超过 [limitMs]。网络出错时抛 IOException，
     * 服务拒绝时抛出带原因的异常。
     */
    private fun send(context: Context, config: JSONObject, plan: JSONObject, limitMs: Int = 40_000): String {
        val key = keys(context).getString(config.optString("id"), null)
        check(!key.isNullOrEmpty()) { "请先在高级设置保存这个服务的 API Key" }
        val connection = URL(plan.getString("url")).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            // Both limits together stay under the AI window's 45 s timeout.
            connection.connectTimeout = limitMs / 4
            connection.readTimeout = limitMs - limitMs / 4
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer $key")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(plan.getJSONObject("body").toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            val body = (if (status >= 400) connection.errorStream else connection.inputStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            if (status !in 200..299) {
                val reason = runCatching { JSONObject(body).getJSONObject("error").getString("message") }.getOrDefault("")
                throw IllegalStateException("AI 服务拒绝了请求（HTTP $status）" + if (reason.isBlank()) "" else "：${reason.take(80)}")
            }
            val content = runCatching {
                JSONObject(body).getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
            }.getOrNull()
            return content?.trim()?.takeIf { it.isNotEmpty() } ?: throw IllegalStateException("AI 服务没有返回文字")
        } finally {
            connection.disconnect()
        }
    }

    /** 在后台线程跑 work，结果交回主线程的 done；取消后不再调用 done。 */
    fun task(work: () -> String, done: (Result<String>) -> Unit): Task {
        val task = Task()
        val main = Handler(Looper.getMainLooper())
        Thread({
            val result = runCatching(work)
            if (!task.cancelled) main.post { if (!task.cancelled) done(result) }
        }, "ai-polish").apply {
            isDaemon = true
            task.thread = this
            start()
        }
        return task
    }
}
