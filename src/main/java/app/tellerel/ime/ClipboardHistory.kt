/*
 * Keeps the keyboard's copy history and saved phrases in one JSON file. Every read parses the
 * whole file again and fills in any missing section. Every change goes through edit, which rereads
 * the file, applies the change and writes it back while holding a lock shared by all instances.
 * Deleted entries become tombstones without text. live hides them, along with any entry that lacks
 * text, so panel lists and lookups never see them. The sync methods export the phrases or history
 * section as a bundle with a SHA-256 fingerprint, and replace that section as a whole with a
 * merged bundle.
 */
package app.tellerel.ime

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 键盘剪贴板面板的复制记录与常用语，存在应用私有目录的 clipboard-history.json 中，格式与同步包相同：
 * {"phrases":{"entries":[…]},"history":{"epoch":{"clock":n},"copies":[…]}}。
 * 删除的条目留下 deleted 标记，清空会推进 epoch 时钟，同步合并时别的设备就不会把它们带回来。
 */
class ClipboardHistory(context: Context) {
    private val file = File(context.applicationContext.filesDir, "clipboard-history.json")

    // ── 面板 ──────────────────────────────────────────────────────────────────

    /** 复制记录，置顶的在前，其余按复制时间从新到旧。 */
    fun items(): List<String> = copies().map { it.getString("text") }

    /**
     * Keeps the order of items(), so pinned copies come out newest first by creation time.
     */
    fun pinned(): List<String> = copies().filter { it.optBoolean("pinned") }.map { it.getString("text") }

    /** 常用语，最近添加或移到最前的在前。 */
    fun phrases(): List<String> = live(read().getJSONObject("phrases").getJSONArray("entries"))
        .sortedByDescending { it.optLong("updated_at") }
        .map { it.getString("text") }

    /** 记下一次复制；相同内容移到最前。 */
    fun add(text: String) {
        // An empty copy is ignored and the file is not touched.
        if (text.isEmpty()) return
        edit { data ->
            val copies = data.getJSONObject("history").getJSONArray("copies")
            val now = System.currentTimeMillis()
            // Only live entries are matched. Copying the same text again keeps its id and pin
            // state and refreshes created_at, so it sorts first.
            val existing = find(copies, text)
            if (existing != null) {
                existing.put("created_at", now).put("updated_at", now)
            } else {
                copies.put(JSONObject().put("id", UUID.randomUUID().toString()).put("text", text).put("created_at", now).put("updated_at", now))
            }
            // 未置顶的只留最近 MAX_COPIES 条
            live(copies).filterNot { it.optBoolean("pinned") }
                .sortedByDescending { it.optLong("created_at") }
                .drop(MAX_COPIES)
                .forEach { remove(it, now) }
            // 删除标记也只留最近一些
            val all = (0 until copies.length()).mapNotNull { copies.optJSONObject(it) }
            // At most 200 tombstones (MAX_COPIES × 4), the most recently updated, are kept. Older
            // ones are dropped from the array entirely.
            val stale = all.filter { it.optBoolean("deleted") }.sortedByDescending { it.optLong("updated_at") }.drop(MAX_COPIES * 4)
            // JSONObject has no equality override, so the set difference removes exactly the stale
            // objects by identity.
            if (stale.isNotEmpty()) data.getJSONObject("history").put("copies", JSONArray(all - stale.toSet()))
        }
    }

    /**
     * If no live copy matches, nothing changes, but edit still writes the file back.
     */
    fun delete(text: String) = edit { data ->
        find(data.getJSONObject("history").getJSONArray("copies"), text)?.let { remove(it, System.currentTimeMillis()) }
    }

    fun togglePin(text: String) = edit { data ->
        find(data.getJSONObject("history").getJSONArray("copies"), text)?.let {
            // A missing flag counts as false, so the first toggle pins. updated_at records the
            // change for sync.
            it.put("pinned", !it.optBoolean("pinned")).put("updated_at", System.currentTimeMillis())
        }
    }

    /** 清空复制记录，置顶的保留。 */
    fun clear() = edit { data ->
        val history = data.getJSONObject("history")
        // A missing clock reads as 0, so the first clear sets it to 1.
        val epoch = history.getJSONObject("epoch")
        epoch.put("clock", epoch.optLong("clock") + 1)
        // Only pinned live copies are kept. Unpinned copies and every tombstone are dropped
        // without leaving a marker, and the epoch bump stands for them.
        val kept = JSONArray()
        live(history.getJSONArray("copies")).filter { it.optBoolean("pinned") }.forEach { kept.put(it) }
        history.put("copies", kept)
    }

    fun addPhrase(text: String) {
        // Phrases are stored and matched trimmed, so " hi " and "hi" count as the same entry.
        val phrase = text.trim()
        if (phrase.isEmpty()) return
        edit { data ->
            val entries = data.getJSONObject("phrases").getJSONArray("entries")
            val now = System.currentTimeMillis()
            // An existing phrase only gets a new updated_at, which moves it to the front.
            // Otherwise a new entry with a fresh id is appended.
            find(entries, phrase)?.put("updated_at", now)
                ?: entries.put(JSONObject().put("id", UUID.randomUUID().toString()).put("text", phrase).put("updated_at", now))
        }
    }

    /**
     * Matches on the exact text given, not trimmed, so it must be the stored form that phrases()
     * returns.
     */
    fun deletePhrase(text: String) = edit { data ->
        find(data.getJSONObject("phrases").getJSONArray("entries"), text)?.let { remove(it, System.currentTimeMillis()) }
    }

    /** 移到常用语最前。 */
    fun promotePhrase(text: String) = edit { data ->
        find(data.getJSONObject("phrases").getJSONArray("entries"), text)?.put("updated_at", System.currentTimeMillis())
    }

    // ── 同步（ClipboardCloudSync） ─────────────────────────────────────────────

    /** 换了账户或服务器：删除标记和清空时钟只对旧账户有意义，丢掉它们，保留看得见的内容。 */
    fun resetSyncReplicaForAccountSwitch() = edit { data ->
        val phrases = data.getJSONObject("phrases")
        // Rebuilding from live drops phrase tombstones while keeping visible entries unchanged.
        phrases.put("entries", JSONArray(live(phrases.getJSONArray("entries"))))
        val history = data.getJSONObject("history")
        // The clear clock starts again from 0 for the new account.
        history.put("epoch", JSONObject().put("clock", 0))
        history.put("copies", JSONArray(live(history.getJSONArray("copies"))))
    }

    /**
     * Hex SHA-256 of the exported string. Any change to the section, including tombstones or
     * timestamps, gives a new value.
     */
    fun phrasesLocalFingerprint(): String = sha256(exportPhrasesBundleJson())

    fun exportPhrasesBundleJson(): String = JSONObject().put("phrases", read().getJSONObject("phrases")).toString()

    /** 换成合并后的常用语；本机内容有变化时返回 true。 */
    fun applySyncedPhrasesBundleJson(json: String): Boolean {
        // A bundle without phrases.entries returns false and leaves the file untouched.
        val entries = JSONObject(json).optJSONObject("phrases")?.optJSONArray("entries") ?: return false
        var changed = false
        edit { data ->
            val phrases = data.getJSONObject("phrases")
            // Compares serialized forms, so any difference in entries, including order or
            // tombstones, counts as a change.
            changed = phrases.getJSONArray("entries").toString() != entries.toString()
            phrases.put("entries", entries)
        }
        return changed
    }

    fun clipboardLocalFingerprint(): String = sha256(exportClipboardBundleJson())

    fun exportClipboardBundleJson(): String = JSONObject().put("history", read().getJSONObject("history")).toString()

    fun applySyncedClipboardBundleJson(json: String): Boolean {
        val history = JSONObject(json).optJSONObject("history") ?: return false
        var changed = false
        edit { data ->
            val next = JSONObject()
                .put("epoch", JSONObject().put("clock", history.optJSONObject("epoch")?.optLong("clock") ?: 0))
                .put("copies", history.optJSONArray("copies") ?: JSONArray())
            changed = data.getJSONObject("history").toString() != next.toString()
            data.put("history", next)
        }
        return changed
    }

    // ── 存储 ──────────────────────────────────────────────────────────────────

    private fun copies(): List<JSONObject> = live(read().getJSONObject("history").getJSONArray("copies"))
        .sortedWith(compareByDescending<JSONObject> { it.optBoolean("pinned") }.thenByDescending { it.optLong("created_at") })

    /**
     * Skips non-object elements, tombstones and entries without text. Every panel list and find go
     * through this filter.
     */
    private fun live(array: JSONArray): List<JSONObject> =
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }.filter { !it.optBoolean("deleted") && it.has("text") }

    private fun find(array: JSONArray, text: String): JSONObject? = live(array).firstOrNull { it.getString("text") == text }

    private fun remove(item: JSONObject, now: Long) {
        // The tombstone keeps its id and created_at. Only text and pin state are dropped.
        item.remove("text")
        item.remove("pinned")
        item.put("deleted", true).put("updated_at", now)
    }

    private fun read(): JSONObject = synchronized(LOCK) {
        // A missing or unparsable file is treated as empty rather than throwing. The next edit
        // then overwrites it.
        val data = runCatching { JSONObject(file.readText()) }.getOrElse { JSONObject() }
        if (data.optJSONObject("phrases")?.optJSONArray("entries") == null) {
            data.put("phrases", JSONObject().put("entries", JSONArray()))
        }
        val history = data.optJSONObject("history") ?: JSONObject().also { data.put("history", it) }
        if (history.optJSONObject("epoch") == null) history.put("epoch", JSONObject().put("clock", 0))
        if (history.optJSONArray("copies") == null) history.put("copies", JSONArray())
        data
    }

    /**
     * read also locks on LOCK; JVM monitors are reentrant, so calling it here does not block.
     */
    private fun edit(change: (JSONObject) -> Unit) = synchronized(LOCK) {
        val data = read()
        change(data)
        // The whole document goes to a temporary file first and is then renamed over the real one.
        // If the rename fails, check throws IllegalStateException.
        val temp = File(file.path + ".tmp")
        temp.writeText(data.toString())
        check(temp.renameTo(file)) { "无法保存剪贴板记录" }
    }

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private companion object {
        /**
         * The limit on unpinned copies. Four times this value limits the tombstones kept.
         */
        const val MAX_COPIES = 50
        val LOCK = Any()
    }
}
