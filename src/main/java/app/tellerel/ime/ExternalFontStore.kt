/*
 * Imports user-chosen font files from content URIs into a private directory and keeps their
 * metadata as a JSON array in SharedPreferences. import copies each URI to a temp file while
 * hashing it, then applies size, signature, total-size, Typeface and cmap checks. A file that
 * passes is renamed to its SHA-256 hex name, so identical content shows up as a duplicate. entries
 * reads the stored list and drops records whose file is gone; import and remove rewrite the list
 * through save. loadFonts parses coverage for every stored file up front but builds each Typeface
 * only on demand.
 */
package app.tellerel.ime

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class ExternalFontStore(private val context: Context) {
    /**
     * One stored font record; fileName is relative to the store directory, and byteSize is the
     * copied length counted toward the total-size limit.
     */
    data class Entry(
        val id: String,
        val displayName: String,
        val fileName: String,
        val byteSize: Long
    )

    data class ImportResult(
        val imported: Int,
        val duplicates: Int,
        val rejected: List<String>
    ) {
        /**
         * Builds user-facing text: the imported count, a skip clause only when duplicates exist,
         * then each rejection reason joined by full-width semicolons.
         */
        fun message(): String = buildString {
            append("已导入 $imported 个字体")
            if (duplicates > 0) append("，跳过 $duplicates 个重复文件")
            if (rejected.isNotEmpty()) append("；" + rejected.joinToString("；"))
        }
    }

    class LoadedFont(
        val id: String,
        private val file: File,
        val coverage: SfntFontCoverage
    ) {
        @Volatile
        private var cachedTypeface: Typeface? = null

        @Volatile
        private var loadAttempted = false

        /**
         * Double-checked locking: the volatile cache is read without the lock, then rechecked
         * inside it. After a failed attempt it returns null without retrying until releaseTypeface
         * resets the flag.
         */
        fun resolveTypeface(): Typeface? {
            cachedTypeface?.let { return it }

            return synchronized(this) {
                cachedTypeface?.let { return@synchronized it }
                if (loadAttempted) return@synchronized null
                // The flag is set before creating the Typeface, so a file that throws is not
                // reparsed on every call.
                loadAttempted = true
                try {
                    Typeface.createFromFile(file).also { cachedTypeface = it }
                } catch (_: Exception) {
                    null
                }
            }
        }

        /**
         * Clears both the cache and the flag, so the next resolveTypeface reads the file again.
         */
        fun releaseTypeface() {
            synchronized(this) {
                cachedTypeface = null
                loadAttempted = false
            }
        }
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Created at construction so that createTempFile in import has an existing parent.
     */
    private val directory = File(context.filesDir, DIRECTORY).apply { mkdirs() }

    /**
     * The filtered list is what import and remove later save, so records with missing files drop
     * out of prefs on the next write.
     */
    fun entries(): List<Entry> = decode(prefs.getString(KEY_ENTRIES, null))
        .filter { File(directory, it.fileName).isFile }

    fun import(uris: List<Uri>): ImportResult {
        if (uris.isEmpty()) return ImportResult(0, 0, emptyList())

        val current = entries().toMutableList()
        var imported = 0
        var duplicates = 0
        val rejected = mutableListOf<String>()

        for (uri in uris) {
            // Checked against current, which grows with each import; once 16 entries exist, the
            // remaining URIs are skipped with a single reason.
            if (current.size >= MAX_FONT_COUNT) {
                rejected += "最多只能外挂 $MAX_FONT_COUNT 个字体"
                break
            }

            val sourceName = displayName(uri)
            // Taken from the display name, e.g. "Foo.TTF" gives "ttf"; a name with no dot gives ""
            // and is rejected.
            val extension = sourceName.substringAfterLast('.', "").lowercase(Locale.ROOT)
            if (extension !in SUPPORTED_EXTENSIONS) {
                rejected += "$sourceName：仅支持 TTF、OTF、TTC、OTC"
                continue
            }

            // Placed in the same directory, so the later renameTo stays within one filesystem.
            val temporaryFile = File.createTempFile("font-", ".$extension", directory)
            try {
                // The content hash is computed while copying and becomes the entry id.
                val digest = MessageDigest.getInstance("SHA-256")
                var copiedBytes = 0L
                context.contentResolver.openInputStream(uri)?.use { input ->
                    temporaryFile.outputStream().buffered().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            copiedBytes += read
                            // Checked per chunk, so the copy stops once 128 MiB is passed instead
                            // of reading the whole stream; the thrown message becomes the
                            // rejection reason.
                            require(copiedBytes <= MAX_SINGLE_BYTES) {
                                "单个字体不能超过 ${MAX_SINGLE_BYTES / 1024 / 1024} MB"
                            }
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                    }
                } ?: error("无法读取文件")

                // At least 12 bytes are needed for the header check below.
                require(copiedBytes >= 12L) { "文件过小" }
                val header = ByteArray(12)
                temporaryFile.inputStream().use { input ->
                    val read = input.read(header).coerceAtLeast(0)
                    require(ExternalFontPolicy.hasSupportedSignature(header.copyOf(read))) {
                        "不是有效的字体文件"
                    }
                }

                // Sums the sizes of current entries, including fonts imported earlier in this
                // call; e.g. 500 MiB stored plus 20 MiB new exceeds 512 MiB.
                val currentBytes = current.sumOf { it.byteSize }
                require(currentBytes + copiedBytes <= MAX_TOTAL_BYTES) {
                    "外挂字体总大小不能超过 ${MAX_TOTAL_BYTES / 1024 / 1024} MB"
                }

                // The result is discarded; any exception here rejects the file.
                Typeface.createFromFile(temporaryFile)
                requireNotNull(SfntFontCoverage.fromFile(temporaryFile)) {
                    "字体没有可读的 Unicode cmap"
                }
                // Lowercase hex of the 32-byte digest, 64 characters.
                val id = digest.digest().joinToString("") { "%02x".format(it) }
                // Runs after all checks; continue still runs finally, which deletes the temp file.
                if (current.any { it.id == id }) {
                    duplicates++
                    continue
                }

                val fileName = "$id.$extension"
                // After a successful rename the temp path is gone, so the delete in finally has
                // nothing to remove.
                check(temporaryFile.renameTo(File(directory, fileName))) { "保存字体失败" }
                current += Entry(id, sourceName, fileName, copiedBytes)
                imported++
            } catch (error: Throwable) {
                // Catches every Throwable and falls back to generic text when the message is null.
                rejected += "$sourceName：${error.message ?: "导入失败"}"
            } finally {
                temporaryFile.delete()
            }
        }

        // Prefs are written only when something was added; distinct collapses repeated reasons.
        if (imported > 0) save(current)
        return ImportResult(imported, duplicates, rejected.distinct())
    }

    /**
     * Returns false for an unknown id, or for an entry whose file is already missing, since
     * entries filters those out.
     */
    fun remove(id: String): Boolean {
        val current = entries().toMutableList()
        val entry = current.find { it.id == id } ?: return false
        File(directory, entry.fileName).delete()
        current.removeAll { it.id == id }
        save(current)
        return true
    }

    /**
     * Fonts whose coverage can't be parsed are silently omitted.
     */
    fun loadFonts(): List<LoadedFont> = entries().mapNotNull { entry ->
        try {
            val file = File(directory, entry.fileName)
            LoadedFont(
                id = entry.id,
                file = file,
                coverage = requireNotNull(SfntFontCoverage.fromFile(file)) {
                    "字体 cmap 无效"
                }
            )
        } catch (_: Throwable) {
            null
        }
    }

    private fun save(entries: List<Entry>) {
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(
                JSONObject()
                    .put("id", entry.id)
                    .put("name", entry.displayName)
                    .put("file", entry.fileName)
                    .put("size", entry.byteSize)
            )
        }
        // apply commits asynchronously; the in-memory prefs update immediately.
        prefs.edit().putString(KEY_ENTRIES, array.toString()).apply()
    }

    /**
     * A missing pref decodes as an empty array. Malformed JSON or a missing field empties the
     * whole list, not just the bad item.
     */
    private fun decode(source: String?): List<Entry> = try {
        val array = JSONArray(source ?: "[]")
        buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    Entry(
                        id = item.getString("id"),
                        displayName = item.getString("name"),
                        fileName = item.getString("file"),
                        byteSize = item.getLong("size")
                    )
                )
            }
        }
    } catch (_: Throwable) {
        emptyList()
    }

    private fun displayName(uri: Uri): String {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (column >= 0) return cursor.getString(column)
                }
            }
        // Falls back to the text after the last slash of the last path segment, else a fixed
        // placeholder name.
        return uri.lastPathSegment?.substringAfterLast('/') ?: "未命名字体"
    }

    companion object {
        private const val PREFS = "external_fonts"
        private const val KEY_ENTRIES = "entries"
        private const val DIRECTORY = "external-fonts"
        /**
         * Limits: 16 fonts, 128 MiB per font, 512 MiB in total.
         */
        private const val MAX_FONT_COUNT = 16
        private const val MAX_SINGLE_BYTES = 128L * 1024L * 1024L
        private const val MAX_TOTAL_BYTES = 512L * 1024L * 1024L
        private val SUPPORTED_EXTENSIONS = setOf("ttf", "otf", "ttc", "otc")
    }
}
