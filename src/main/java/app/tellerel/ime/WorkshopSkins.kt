package app.tellerel.ime

import android.content.Context
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.UUID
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

    /** (id, title) of every stored skin, workshop ones first, each group by title. */
    fun list(context: Context): List<Pair<String, String>> = listOf(false, true).flatMap { imported ->
        dir(context, imported).listFiles { f -> f.isFile && f.name.endsWith(".json") }.orEmpty()
            .map { (if (imported) "imported:" else "workshop:") + it.name.removeSuffix(".json") }
            .mapNotNull { id -> current(context, id)?.let { id to it.title } }
            .sortedBy { it.second }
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
