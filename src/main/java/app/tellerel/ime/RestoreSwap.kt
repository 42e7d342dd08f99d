/*
 * Checks and installs restored database files from a staging tree into a live root, covering the
 * user-data folders of the pinyin and shape profiles. validate requires each staged .db to start
 * with the SQLite header and each .db-wal to have its .db beside it, then hands each database to a
 * caller check. apply does not call validate itself; it moves staged files in, parks replaced live
 * files in a KEEP folder, and reverses every completed rename if any step throws. copyLimited caps
 * how many bytes a stream copy may write.
 */
package app.tellerel.ime

import java.io.File
import java.io.InputStream
import java.io.OutputStream

object RestoreSwap {
    /**
     * Name of the folder inside each live user-data directory where replaced files are parked
     * during apply.
     */
    const val KEEP = ".before-restore"

    private val PROFILES = listOf("pinyin", "shape")
    private val SQLITE_HEADER = "SQLite format 3\u0000".toByteArray(Charsets.US_ASCII)

    fun isBackedUpFile(name: String) = name.endsWith(".db") || name.endsWith(".db-wal")

    fun validate(staging: File, deepCheck: (File) -> Unit) {
        PROFILES.forEach { profile ->
            val dir = File(staging, "$profile/user-data")
            // A missing or unreadable folder makes listFiles return null, so the list is empty and
            // that profile is skipped.
            val files = dir.listFiles()?.filter { it.isFile }.orEmpty()
            // Every WAL must sit beside its database; for example, words.db-wal needs words.db.
            files.filter { it.name.endsWith(".db-wal") }.forEach { wal ->
                require(File(dir, wal.name.removeSuffix("-wal")).isFile) { "备份里的 ${wal.name} 缺少对应的词库" }
            }
            files.filter { it.name.endsWith(".db") }.forEach { db ->
                val header = ByteArray(SQLITE_HEADER.size)
                // A file shorter than the 16-byte header returns a smaller count and fails the
                // check below.
                val read = db.inputStream().use { it.readFully(header) }
                require(read == header.size && header.contentEquals(SQLITE_HEADER)) { "备份里的 ${db.name} 不是个人词库文件" }
                deepCheck(db)
            }
        }
    }

    fun apply(staging: File, root: File, prepare: (old: File, new: File) -> Unit = { _, _ -> }): Int {
        PROFILES.forEach { profile ->
            val from = File(staging, "$profile/user-data")
            // prepare runs before any move and only for profiles with staged databases, so a throw
            // here leaves nothing to undo.
            if (from.databasesIn().isNotEmpty()) prepare(from, File(root, "$profile/user-data"))
        }

        val moves = ArrayList<Pair<File, File>>()

        fun move(from: File, to: File) {
            check(from.renameTo(to)) { "无法移动 ${from.name}" }
            moves += from to to
        }

        try {
            var databases = 0
            PROFILES.forEach { profile ->
                val from = File(staging, "$profile/user-data")
                val dbs = from.databasesIn()
                if (dbs.isEmpty()) return@forEach
                val to = File(root, "$profile/user-data").apply { check(isDirectory || mkdirs()) { "无法创建 $name" } }
                val keep = File(to, KEEP)
                // Clearing an earlier KEEP folder means only the most recently replaced set
                // survives.
                if (keep.exists()) keep.deleteRecursively()
                check(keep.mkdirs()) { "无法保留旧词库" }
                dbs.sortedBy { it.name }.forEach { db ->
                    listOf("", "-wal", "-shm").forEach { suffix ->
                        val old = File(to, db.name + suffix)
                        // The live database and its -wal and -shm companions are all parked, so no
                        // stale sidecar stays beside the new file.
                        if (old.exists()) move(old, File(keep, old.name))
                    }
                    move(db, File(to, db.name))
                    databases++
                    val wal = File(from, "${db.name}-wal")
                    if (wal.isFile) {
                        move(wal, File(to, wal.name))
                        // WAL files add to the returned count, so one database with a WAL counts
                        // as 2.
                        databases++
                    }
                }
            }
            return databases
        } catch (e: Throwable) {
            // Undo every completed move, newest first
            moves.asReversed().forEach { (from, to) -> to.renameTo(from) }
            throw e
        }
    }

    fun copyLimited(input: InputStream, output: OutputStream, limit: Long, name: String): Long {
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return total
            total += read
            // The check runs before writing, so a chunk that crosses the limit is never written.
            // With a limit of 100 and two reads of 64, it fails at 128 after writing only 64.
            require(total <= limit) { "备份里的 $name 太大，已停止恢复" }
            output.write(buffer, 0, read)
        }
    }

    private fun File.databasesIn() = listFiles()?.filter { it.isFile && it.name.endsWith(".db") }.orEmpty()

    /**
     * Loops because one read may return fewer bytes than asked, and stops early at end of stream.
     */
    private fun InputStream.readFully(into: ByteArray): Int {
        var total = 0
        while (total < into.size) {
            val read = read(into, total, into.size - total)
            if (read < 0) break
            total += read
        }
        return total
    }
}
