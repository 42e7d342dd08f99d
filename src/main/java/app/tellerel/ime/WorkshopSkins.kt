package app.tellerel.ime

import android.content.Context
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

fun InputStream.readBytesLimited(limit: Int): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    val buffer = ByteArray(8 * 1024)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // Checked before writing, so exactly limit bytes passes and one more throws.
        if (out.size() + read > limit) throw IllegalArgumentException("皮肤数据过大")
        out.write(buffer, 0, read)
    }
    return out.toByteArray()
}

/**
 * 工坊与本机导入的皮肤：工坊导出的 .mqtheme 项目（LocalSkinProject 已校验）原样存放在
 * filesDir/workshop/<uuid>.json 与 filesDir/workshop/imported/<uuid>.json，id 为
 * "workshop:<uuid>" / "imported:<uuid>"。
 */
object WorkshopSkins {
    /** 工坊尺寸以 390 宽的画布为准，与 WorkshopBarLayout 一致。 */
    private const val CANVAS_WIDTH = 390.0
    private val ID = Regex("(workshop|imported):([0-9a-f-]{36})")
    private val cache = HashMap<String, Pair<Long, Theme>>()

    /** 一份皮肤项目：Android 平台的设计令牌已叠加在通用令牌之上。 */
    class Theme(val id: String, val project: JSONObject) {
        private val tokens: JSONObject = merge(project.getJSONObject("tokens"),
            project.optJSONObject("platforms")?.optJSONObject("android") ?: JSONObject())
        private val colors = tokens.getJSONObject("colors")
        private val geometry = tokens.getJSONObject("geometry")
        private val keyboard = tokens.getJSONObject("keyboard")
        val title: String get() = project.optString("name").ifBlank { id }
        val layout: String get() = keyboard.getString("layout")

        /** Four rows of keyHeight with their gaps and the padding above and below. */
        fun bodyHeightRatio(): Float = ((geometry.getDouble("keyHeight") * 4 + geometry.getDouble("gap") * 3 +
            geometry.getDouble("padding") * 2) / CANVAS_WIDTH).toFloat()

        fun liftRatio(): Float = (keyboard.optDouble("lift", 0.0).takeIf { it.isFinite() } ?: 0.0)
            .div(CANVAS_WIDTH).toFloat().coerceIn(0f, 0.3f)

        /** Null when the skin sets no candidate bar of its own. */
        internal fun barLayout(): WorkshopBarLayout.Metrics? = tokens.optJSONObject("candidateBar")?.let {
            WorkshopBarLayout.resolve(it.optDouble("height", 53.0), it.optDouble("codeSize", 12.0),
                it.optDouble("candidateSize", 20.0), if (it.has("codeHeight")) it.optDouble("codeHeight") else null)
        }

        /** fontSize is in canvas units; a 52-high key with 22-point labels gives 0.42. */
        fun keyTextScale(): Float = (keyboard.optDouble("fontSize", 0.0).takeIf { it > 0 }
            ?.let { it / geometry.getDouble("keyHeight") * 0.42 / (22.0 / 52.0) } ?: 0.42).toFloat()

        fun showSecondary(): Boolean = keyboard.optBoolean("showSecondary", true)

        fun skin(): Skin {
            fun c(name: String) = Color.parseColor(colors.getString(name))
            return Skin(
                id = id, background = c("background"), keyFace = c("keyFace"), modifierFace = c("modifierFace"),
                pressedFace = c("pressedFace"), label = c("label"), subLabel = c("subLabel"), code = c("code"),
                accent = c("accent"), keycaps = tokens.optJSONObject("material")?.optDouble("dish", 0.0)
                    ?.let { it > 0 } ?: false, onAccent = c("onAccent"), candidate = c("candidate"),
                primaryCandidateBackground = c("primaryCandidateBackground"), bubbleFace = c("bubbleFace"),
                bubbleLabel = c("bubbleLabel"), keyStroke = c("keyStroke"),
                workshopCandidateBackground = c("candidateBackground"), workshopPrimaryText = c("primaryCandidateText"),
            )
        }
    }

    private fun merge(first: JSONObject, second: JSONObject): JSONObject = JSONObject(first.toString()).also { out ->
        second.keys().forEach { key ->
            val left = first.optJSONObject(key)
            val right = second.optJSONObject(key)
            out.put(key, if (left != null && right != null) merge(left, right) else second.get(key))
        }
    }

    private fun dir(context: Context, imported: Boolean) =
        File(context.filesDir, if (imported) "workshop/imported" else "workshop")

    private fun fileOf(context: Context, id: String): File? = ID.matchEntire(id)?.let {
        File(dir(context, it.groupValues[1] == "imported"), it.groupValues[2] + ".json")
    }

    /** The stored skin for [id], cached by file time; null for built-in, unknown or unreadable ids. */
    fun current(context: Context, id: String): Theme? {
        val file = fileOf(context, id)?.takeIf { it.isFile } ?: return null
        synchronized(cache) {
            cache[id]?.takeIf { it.first == file.lastModified() }?.let { return it.second }
            val theme = runCatching { Theme(id, JSONObject(file.readText())).also { it.skin() } }.getOrNull()
                ?: return null
            cache[id] = file.lastModified() to theme
            return theme
        }
    }

    /** Title of a skin [current] has already read, for texts that have no context at hand. */
    internal fun knownTitle(id: String): String? = synchronized(cache) { cache[id]?.second?.title }

    /** (id, title) of every stored skin, workshop ones first, each group by title. */
    fun list(context: Context): List<Pair<String, String>> = listOf(false, true).flatMap { imported ->
        dir(context, imported).listFiles { f -> f.isFile && f.name.endsWith(".json") }.orEmpty()
            .map { (if (imported) "imported:" else "workshop:") + it.name.removeSuffix(".json") }
            .mapNotNull { id -> current(context, id)?.let { id to it.title } }
            .sortedBy { it.second }
    }

    /**
     * The four base rows a project may rearrange but not change, as native key names read off this
     * keyboard's own layouts: "nine" is the T9 pad, every other layout the 26 keys.
     */
    fun defaultRows(layout: String): JSONArray {
        val spec = if (layout == "nine") KeyboardSpecs.t9(KeyboardSpecs.XUNFEI) else KeyboardSpecs.qwerty(KeyboardSpecs.XUNFEI)
        return JSONArray(spec.rows.mapIndexed { index, row ->
            JSONObject().put("id", "base-$index").put("keys", JSONArray(row.keys.mapNotNull(::nativeKey)))
        })
    }

    /** Keys without a native name (T9 split and clear) have no place in a project. */
    private fun nativeKey(key: Key): String? = when (key.action) {
        KeyAction.CHAR -> key.main.lowercase()
        KeyAction.T9_LETTERS -> key.payload
        KeyAction.CHAR_ASCII -> mapOf("," to "comma", "." to "period", ";" to "semicolon", "/" to "slash")[key.payload]
        KeyAction.SHIFT -> "shift"
        KeyAction.BACKSPACE -> "backspace"
        KeyAction.SYMBOLS -> "symbol"
        KeyAction.NUMBERS -> "number"
        KeyAction.SPACE -> "space"
        KeyAction.LANGUAGE -> "language"
        KeyAction.ENTER -> "enter"
        else -> null
    }

    /**
     * Free placements: layout -> key -> frame {left, top, right, bottom} as fractions of the keyboard
     * body. Each key is a base key of that layout or one of the project's [keys]; throws otherwise.
     */
    fun validateFreeLayouts(freeLayouts: JSONObject, keys: JSONObject) {
        freeLayouts.keys().forEach { layout ->
            val base = defaultRows(layout).let { rows -> (0 until rows.length()).flatMap { i ->
                rows.getJSONObject(i).getJSONArray("keys").let { k -> (0 until k.length()).map(k::getString) } } }
            val frames = freeLayouts.getJSONObject(layout)
            frames.keys().forEach { key ->
                require(key in base || keys.has(key)) { "按键标识无效" }
                val frame = frames.getJSONObject(key)
                val (left, top, right, bottom) = listOf("left", "top", "right", "bottom").map { frame.getDouble(it) }
                require(listOf(left, top, right, bottom).all { it.isFinite() && it in 0.0..1.0 } && left < right && top < bottom) {
                    "$key 位置超出范围"
                }
            }
        }
    }

    /**
     * Downloads the account's workshop skins, validates each with LocalSkinProject and stores it as
     * workshop:<uuid>; returns how many were stored. Throws on failure, leaving the local skins untouched.
     */
    fun sync(context: Context): Int {
        DistributionPolicy.requireNetwork("皮肤同步")
        val token = CloudSync.requireSecret(context, "session", "请先登录账户")
        val response = CloudSync.request(context, "GET", "/workshop/skins", token)
        check(response.status != HttpURLConnection.HTTP_NOT_FOUND) { "当前服务器没有皮肤工坊" }
        response.requireSuccess()
        val skins = response.json().getJSONArray("skins")
        val stored = (0 until skins.length()).map { index ->
            val skin = skins.getJSONObject(index)
            val uuid = UUID.fromString(skin.getString("id")).toString()
            uuid to LocalSkinProject.parse(skin.getJSONObject("project").toString())
        }
        dir(context, false).mkdirs()
        stored.forEach { (uuid, project) -> fileOf(context, "workshop:$uuid")!!.writeText(project.toString()) }
        return stored.size
    }

    /** Stores a project that LocalSkinProject.parse accepted; returns its new id. */
    fun importLocal(context: Context, project: JSONObject): String {
        val id = "imported:" + UUID.randomUUID()
        val file = fileOf(context, id)!!
        file.parentFile?.mkdirs()
        file.writeText(project.toString())
        return id
    }
}
