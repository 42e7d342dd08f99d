package app.tellerel.ime

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Being an object, synchronized(this) in importFrom serializes every import in the process.
 */
object Backup {
    private const val SETTINGS_ENTRY = "settings.tsv"
    private const val USER_DATA_PREFIX = "user-data/"

    /**
     * Staging lives under filesDir/jdime, next to the live scheme directories it replaces.
     */
    private const val STAGING = ".restore-staging"
    private const val RESTORE_SETTINGS = "restore-settings.tsv"

    // 归档来自用户所选文件：限制单个条目以及全部条目合计的解压输出大小。
    private const val MAX_ENTRY_BYTES = 256L * 1024L * 1024L
    /**
     * The total cap is three times the per-entry cap, so at most three maximum-size entries fit in
     * one archive.
     */
    private const val MAX_TOTAL_BYTES = 768L * 1024L * 1024L

    /** 把个人资料（设置 + 个人词库）打成 zip 写到 [target]（一份 Uri）。
     *  Result<Int> = 条目数；任一失败都返回 Result.failure。 */
    fun export(context: Context, target: Uri): Result<Int> = runCatching {
        // Counts the settings entry plus each user file, e.g. settings plus three pinyin files
        // gives 4.
        var entries = 0
        (context.contentResolver.openOutputStream(target)
            ?: error("打不开导出目标"))
            .use { out ->
                ZipOutputStream(out.buffered()).use { zip ->
                    zip.putNextEntry(ZipEntry(SETTINGS_ENTRY))
                    zip.write(dumpSettings(context).toByteArray(Charsets.UTF_8))
                    zip.closeEntry()
                    entries++
                    UserDataIoGate.run {
                        for (scheme in listOf("pinyin", "shape")) {
                            val dir = File(context.filesDir, "jdime/$scheme/user-data")
                            // A missing directory makes listFiles return null, which orEmpty turns
                            // into no entries; sorting by name keeps the archive order stable.
                            for (f in dir.listFiles().orEmpty()
                                .filter { it.isFile && RestoreSwap.isBackedUpFile(it.name) }
                                .sortedBy { it.name }) {
                                zip.putNextEntry(ZipEntry("$USER_DATA_PREFIX$scheme/${f.name}"))
                                f.inputStream().use { it.copyTo(zip) }
                                zip.closeEntry()
                                entries++
                            }
                        }
                    }
                }
            }
        entries
    }

    /** 把 [source] 里的个人资料恢复到本机：个人词库 + 设置。
     *  Result<Int> = 从归档解出的文件数。 */
    fun importFrom(context: Context, source: Uri): Result<Int> = runCatching {
        synchronized(this) {
            val jdimeDir = File(context.filesDir, "jdime")
            val staging = File(jdimeDir, STAGING)
            // Clears leftovers of an earlier failed import so stale files cannot be swapped in.
            staging.deleteRecursively()
            // 设置先解到缓存目录，之后由 applyRestoredSettings 写入。
            val settingsTmp = File(context.cacheDir, RESTORE_SETTINGS)
            settingsTmp.delete() // 上次失败残留
            val count: Int
            try {
                (context.contentResolver.openInputStream(source)
                    ?: error("打不开备份文件"))
                    .use { input ->
                        var total = 0L
                        ZipInputStream(input.buffered()).use { zip ->
                            var fileCount = 0
                            var entry: ZipEntry? = zip.nextEntry
                            while (entry != null) {
                                val name = entry.name
                                if (!entry.isDirectory) {
                                    // A null target skips the entry, but closeEntry below still
                                    // advances past its data.
                                    val dest = resolveTarget(staging, context, name)
                                    if (dest != null) {
                                        dest.parentFile?.mkdirs()
                                        // Shrinks each entry's budget to what is left of the
                                        // total, e.g. after 600 MiB extracted the next entry may
                                        // use min(256, 168) = 168 MiB.
                                        val entryLimit = minOf(
                                            MAX_ENTRY_BYTES,
                                            MAX_TOTAL_BYTES - total
                                        )
                                        dest.outputStream().use { out ->
                                            total += RestoreSwap.copyLimited(
                                                zip, out, entryLimit, name
                                            )
                                        }
                                        fileCount++
                                    }
                                }
                                zip.closeEntry()
                                entry = zip.nextEntry
                            }
                            // Counts only written entries, including settings.tsv, not skipped or
                            // directory entries.
                            count = fileCount
                        }
                    }
                // 先校验 staging 里的数据库，通过后才交换到现役目录。
                RestoreSwap.validate(staging, Backup::checkDatabase)
                UserDataIoGate.run {
                    RestoreSwap.apply(
                        staging = staging,
                        root = jdimeDir,
                        prepare = Backup::forkSyncIdentity
                    )
                }
                // Bumped only after the swap has returned without error.
                Settings(context).userDataGeneration += 1
            } catch (error: Throwable) {
                // Any failure removes both staging and the settings temp file, so a later
                // applyRestoredSettings finds nothing and returns (0, 0).
                staging.deleteRecursively()
                settingsTmp.delete()
                throw error
            }
            staging.deleteRecursively()
            count
        }
    }

    /**
     * quick_check returns a single "ok" row for a healthy database; any other result makes require
     * throw with the file name.
     */
    private fun checkDatabase(file: File) {
        android.database.sqlite.SQLiteDatabase.openDatabase(
            file.path,
            null,
            android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS
        ).use { db ->
            db.rawQuery("PRAGMA quick_check", null).use { cursor ->
                require(cursor.moveToFirst() && cursor.getString(0) == "ok") {
                    "备份里的 ${file.name} 已损坏"
                }
            }
        }
    }

    /**
     * Passed as the prepare step of RestoreSwap.apply; a negative native result is an error,
     * reported with JdimeCore.lastError or a fallback message carrying the code.
     */
    private fun forkSyncIdentity(staging: File, current: File) {
        val forkEpoch = JdimeCore.nativeForkRestoredUserData(
            staging.absolutePath,
            current.absolutePath
        )
        if (forkEpoch < 0) {
            error(JdimeCore.lastError.ifEmpty {
                "无法为恢复的个人词库换新的同步身份（$forkEpoch）"
            })
        }
    }

    private fun resolveTarget(
        stagingRoot: File,
        context: Context,
        name: String
    ): File? = when {
        // Rejects any name containing "..", even harmless ones such as "a..b".
        name.contains("..") || name.startsWith("/") -> null // zip-slip / 绝对路径守卫
        name == SETTINGS_ENTRY -> File(context.cacheDir, RESTORE_SETTINGS)
        // 只接受白名单内的 user-data 文件；其余未知条目直接跳过。
        name.startsWith(USER_DATA_PREFIX) -> {
            // For "user-data/pinyin/x.db", rest is "pinyin/x.db", scheme "pinyin" and fileName
            // "x.db".
            val rest = name.removePrefix(USER_DATA_PREFIX)
            val scheme = rest.substringBefore('/')
            val fileName = rest.substringAfter('/', "")
            if (scheme in setOf("pinyin", "shape") &&
                fileName.isNotEmpty() &&
                '/' !in fileName &&
                RestoreSwap.isBackedUpFile(fileName)
            ) {
                // 词库条目先解到 staging，再由 RestoreSwap 换入。
                File(stagingRoot, "$scheme/user-data/$fileName")
            } else {
                // Covers "user-data/pinyin" with no file part (empty fileName), nested paths such
                // as "shape/a/b.db", unknown schemes and names RestoreSwap does not back up.
                null
            }
        }
        else -> null
    }

    /** 是否为个人词库的数据库文件（.db 及其 WAL / SHM）。 */
    internal fun isPersonalLexiconFile(name: String): Boolean {
        return name.endsWith(".db") || name.endsWith(".db-wal") || name.endsWith(".db-shm")
    }

    data class RestoreSettingsResult(val applied: Int, val ignored: Int)

    /** 把归档里解出的设置按 BackupSettingsPolicy 的计划写入 ui SP，
     *  返回写入与忽略的键数。 */
    fun applyRestoredSettings(context: Context): RestoreSettingsResult {
        val tmp = File(context.cacheDir, RESTORE_SETTINGS)
        /**
         * Without a pending file, nothing is written and (0, 0) is returned.
         */
        if (!tmp.isFile) return RestoreSettingsResult(0, 0)
        val sp = context.getSharedPreferences("ui", Context.MODE_PRIVATE)
        val editor = sp.edit()
        /**
         * The plan decides which lines become typed values and how many are counted as ignored.
         */
        val report = BackupSettingsPolicy.plan(tmp.readLines())
        for ((key, value) in report.values) {
            when (value) {
                is RestoredSetting.IntValue -> editor.putInt(key, value.value)
                is RestoredSetting.FloatValue -> editor.putFloat(key, value.value)
                is RestoredSetting.BooleanValue -> editor.putBoolean(key, value.value)
                is RestoredSetting.StringValue -> editor.putString(key, value.value)
            }
        }
        val applied = report.values.size
        val ignored = report.ignored
        // apply 异步落盘。
        editor.apply()
        Settings(context)
        tmp.delete()
        return RestoreSettingsResult(applied, ignored)
    }

    // --- 设置序列化：逐行“类型\t键\t值” ---

    private fun dumpSettings(context: Context): String {
        val sp = context.getSharedPreferences("ui", Context.MODE_PRIVATE)
        val lines = ArrayList<String>()
        // Keys are sorted so repeated exports of unchanged settings give identical text; values of
        // other types, such as string sets, are skipped by continue.
        for ((key, value) in sp.all.entries.sortedBy { it.key }) {
            val line = when (value) {
                is Int -> "int\t$key\t$value"
                is Float -> "float\t$key\t$value"
                is Boolean -> "bool\t$key\t$value"
                is String -> "string\t$key\t${
                    if (key == "advanced_text") BackupSettingsPolicy.escapeMultiline(value)
                    else value
                }"
                else -> continue
            }
            lines.add(line)
        }
        // Lines are joined with "\n" and no trailing newline; empty preferences give an empty
        // entry.
        return lines.joinToString("\n")
    }

}
