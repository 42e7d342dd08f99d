/*
 * Holds the download catalog for input tables: it fetches a small TOML-like catalog over HTTP,
 * parses it into Entry records, and installs, removes or renames tables through JdimeCore native
 * calls on a root directory. fetch runs fetchNetworkCatalog through download and then parse, and
 * records any failure in lastError. install downloads one entry's archive and passes the bytes to
 * the native installer. Each mutating call returns null on success or an error message otherwise.
 */
package app.tellerel.ime

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object RemoteCatalog {
    const val CATALOG_URL = "https://downloads.example/jdime-shape/v1/catalog-ling-zref-v2.toml"
    const val LEGACY_CATALOG_URL = "https://downloads.example/jdime-shape/v1/catalog.toml"
    const val BASE_URL = "https://downloads.example/jdime-shape/v1/"
    /**
     * 1 shl 20 is 1 MiB for the catalog, and 64 shl 20 is 64 MiB for a table archive.
     */
    private const val MAX_CATALOG_BYTES = 1 shl 20
    private const val MAX_TABLE_BYTES = 64 shl 20
    private const val TIMEOUT_MS = 20_000

    // Catalog ids that are never offered as separate downloads.
    private val HIDDEN_IDS = setOf(
        "86", "", "array30", "", "",
        "mishi", "", "", "moran", "", "yuling5", "", "yigrand", "yichen", "zrlong", "hxlong",
    )

    data class Entry(
        val id: String,
        val display: String,
        val family: String,
        val version: String,
        val path: String,
        val sha256: String,
        val bytes: Long,
        val catalog: String = "",
    ) {
        // Uses the megabyte branch from 1048576 bytes upward; below that it uses kilobytes with
        // integer division, so 1536 bytes gives 1.
        val size: String
            get() = if (bytes >= 1024L * 1024L) "".format(bytes / 1024.0 / 1024.0)
            else "".format(bytes / 1024)
        // The last path segment, so "a/b.zip" gives "b.zip".
        val file: String
            get() = path.substringAfterLast('/')

        override fun toString(): String = "Entry(id=$id, version=$version)"
    }

    class HttpStatusException(val status: Int) : IllegalStateException("" + status)

    /**
     * Volatile makes a message written by fetch on one thread visible to readers on another.
     */
    @Volatile
    var lastError: String = ""
        private set

    /**
     * Only a 404 on the current catalog falls back to the legacy URL; other statuses and I/O
     * errors propagate. The fetcher parameter lets callers supply something other than download.
     */
    internal fun fetchNetworkCatalog(fetcher: (String, Int) -> ByteArray): ByteArray =
        try {
            fetcher(CATALOG_URL, MAX_CATALOG_BYTES)
        } catch (error: HttpStatusException) {
            if (error.status != HttpURLConnection.HTTP_NOT_FOUND) throw error
            fetcher(LEGACY_CATALOG_URL, MAX_CATALOG_BYTES)
        }

    /**
     * Returns null and sets lastError on a network failure or an empty parse result; on success
     * lastError is cleared.
     */
    fun fetch(context: Context): List<Entry>? {
        val text = runCatching { fetchNetworkCatalog(::download).toString(Charsets.UTF_8) }
            .getOrElse {
                lastError = "" + (it.message ?: it.javaClass.simpleName)
                return null
            }
        val entries = parse(text)
        if (entries.isEmpty()) {
            lastError = "目录是空的或格式不认识"
            return null
        }
        lastError = ""
        return entries
    }

    /**
     * Checks the catalog's claimed size before downloading. The catalog field picks the native
     * install call, and the result is null when the native code returns OK.
     */
    fun install(context: Context, root: File, entry: Entry): String? {
        if (entry.bytes > MAX_TABLE_BYTES) {
            return "这张表声称有 ${entry.size}，超过上限，没有下载"
        }
        val zip = runCatching { download("$BASE_URL${entry.path}", MAX_TABLE_BYTES) }
            .getOrElse { return "" + (it.message ?: it.javaClass.simpleName) }
        val code = if (entry.catalog.isNotEmpty()) {
            JdimeCore.nativeInstallCatalogTable(
                root.absolutePath,
                entry.catalog,
                entry.id,
                zip,
            )
        } else {
            JdimeCore.nativeInstallTable(
                root.absolutePath,
                entry.id,
                entry.version,
                entry.display,
                entry.sha256,
                zip,
            )
        }
        // The message comes from JdimeCore.lastError, with the numeric code as a fallback when
        // that is empty.
        return code
            .takeIf { it != JdimeCore.OK }
            ?.let { JdimeCore.lastError.ifEmpty { "" + it + "" } }
    }

    fun remove(root: File, id: String): String? =
        JdimeCore.nativeRemoveTable(root.absolutePath, id)
            .takeIf { it != JdimeCore.OK }
            ?.let { JdimeCore.lastError.ifEmpty { "" + it + "" } }

    fun rename(root: File, id: String, name: String): String? =
        JdimeCore.nativeRenameTable(root.absolutePath, id, name)
            .takeIf { it != JdimeCore.OK }
            ?.let { JdimeCore.lastError.ifEmpty { "" + it + "" } }

    fun installed(root: File): Set<String> = installedVersions(root).keys

    /** Remote id to installed version for removable managed tables that came from the catalog. */
    fun installedVersions(root: File): Map<String, String> =
        SchemeCatalog.managed(root)
            .filter { it.removable && it.remoteId.isNotEmpty() }
            .associate { it.remoteId to it.remoteVersion }

    /**
     * With redirects off, a 3xx reply is not HTTP_OK and so surfaces as HttpStatusException. The
     * limit is checked after the whole body is read, and check throws IllegalStateException when
     * the body is too large.
     */
    private fun download(path: String, limit: Int): ByteArray =
        (URL(path).openConnection() as HttpURLConnection).run {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            instanceFollowRedirects = false
            try {
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw HttpStatusException(responseCode)
                }
                inputStream.use { it.readBytes() }
                    .also { bytes ->
                        check(bytes.size <= limit) { "" + limit + "" }
                    }
            } finally {
                // Runs on both the success path and the failure path, so the connection is
                // released either way.
                disconnect()
            }
        }

    private fun readAsset(context: Context, path: String, limit: Int): ByteArray =
        context.assets.open(path).use { it.readBytes() }
            .also { check(it.size <= limit) { "" + limit + "" } }

    /**
     * Each [[tables]] header starts a record. A subsection such as [tables.runtime] prefixes later
     * keys, so path = "a.zip" is stored as runtime.path = a.zip. A record is emitted only if it
     * has runtime.path, runtime.sha256 and an id that is not in HIDDEN_IDS.
     */
    internal fun parse(text: String): List<Entry> {
        val result = ArrayList<Entry>()
        val pending = HashMap<String, String>()
        var current = ""
        fun flush() {
            // These early returns leave pending uncleared, so the caller clears it again after
            // flush.
            val path = pending["runtime.path"] ?: return
            val hash = pending["runtime.sha256"] ?: return
            pending["id"]?.takeUnless { it in HIDDEN_IDS }?.let { id ->
                result.add(
                    Entry(
                        id,
                        pending["display_name"] ?: id,
                        pending["family_name"].orEmpty(),
                        pending["version"].orEmpty(),
                        path,
                        hash,
                        pending["runtime.bytes"]?.toLongOrNull() ?: 0L,
                        text,
                    ),
                )
            }
            pending.clear()
        }
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            if (line == "[[tables]]") {
                flush()
                pending.clear()
                current = ""
                continue
            }
            if (line.startsWith("[")) {
                current = line.trim('[', ']').removePrefix("tables.")
                continue
            }
            val index = line.indexOf('=')
            // Skips lines with no '=' or with an empty key, where index is 0.
            if (index <= 0) continue
            val key = line.substring(0, index).trim()
            val value = line.substring(index + 1).trim().trim('"')
            pending[if (current.isEmpty()) key else "$current.$key"] = value
        }
        // Emits the last record, which no following header would flush.
        flush()
        return result
    }
}
