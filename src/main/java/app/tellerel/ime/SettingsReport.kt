/*
 * Builds plain-text reports for the settings page and runs user-dictionary maintenance for the
 * "pinyin" and "shape" profiles under filesDir/jdime. The report functions read file sizes, the
 * scheme catalog and native core state. Several of their steps are wrapped in runCatching, so an
 * unavailable core or an unreadable file becomes placeholder text instead of an exception. Every
 * function that opens a JdimeSession closes it in a finally block. userEntries, removeUserEntry
 * and restoreAutomaticOrder run inside UserDataIoGate.run, while clearUserData deletes directories
 * directly, outside that gate.
 */
package app.tellerel.ime

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 设置页面的「解释与管理」：当前拼音方案、附加词库、个人词库占用、诊断与自检，
 * 以及个人词库的查看、删除、恢复自动词序与清理。
 */
object SettingsReport {

    /** 「当前拼音方案」解释块：显示名、方案 id，以及双拼方案下词库/用户简拼的开关状态。 */
    fun scheme(context: Context, settings: Settings): String {
        val dir = File(context.filesDir, "jdime")
        val schemeId = SchemeCatalog.resolve(dir, "pinyin", settings.pinyinTable)
        if (schemeId.isEmpty()) return "当前拼音方案：尚未解压"
        val name = SchemeCatalog.displayName(schemeId)
        // Double pinyin is detected from the id text alone: "double" in any letter case, or the
        // Chinese term. Any other id is treated as full pinyin, where abbreviations are always on
        // and the two settings are not consulted.
        val doublePinyin = schemeId.lowercase().contains("double") || schemeId.contains("双拼")
        val abbreviations = if (doublePinyin) {
            "词库${if (settings.doublePinyinLexiconAbbreviationsEnabled) "开" else "关"}，" +
                "用户${if (settings.doublePinyinUserAbbreviationsEnabled) "开" else "关"}"
        } else "全开（全拼固定）"
        return "当前拼音方案：$name（$schemeId）\n简拼：$abbreviations"
    }

    /** 「已识别的附加词库」：附加词库的文件名与字节数。 */
    fun supplemental(context: Context): String {
        val dir = File(context.filesDir, "jdime")
        val items = SchemeCatalog.supplementalLexicons(dir, "pinyin")
        if (items.isEmpty()) return "已识别的附加词库：无"
        // Each item is a path relative to pinyin/tables, and only its file name is shown.
        // File.length() reports 0 for a file that does not exist.
        return "已识别的附加词库：" + items.joinToString("，") { rel ->
            val f = File(dir, "pinyin/tables/$rel")
            "${f.name}（${f.length()} 字节）"
        }
    }

    /** 「个人词库」占用：拼音与形码各自 user-data 目录内文件的总字节数。 */
    fun userData(context: Context): String {
        val dir = File(context.filesDir, "jdime")
        val mains = listOf("pinyin" to "拼音", "shape" to "形码")
        val parts = mains.map { (profile, label) ->
            var bytes = 0L
            // Sums regular files at any depth below user-data. A total of 0 is shown as empty
            // rather than "0 bytes".
            File(dir, "$profile/user-data").walkTopDown().filter { it.isFile }
                .forEach { bytes += it.length() }
            "$label ${if (bytes > 0) "$bytes 字节" else "空"}"
        }
        return "个人词库：${parts.joinToString("，")}"
    }

    /** 诊断区：核心版本/ABI、已解压表清单、数据指纹、运行期诊断、AI 状态，
     *  以及通过 ApplicationExitInfo 读取的系统记录的最近进程退出原因（Android 10 及以下无系统记录）。 */
    fun diagnostics(context: Context): String {
        val b = StringBuilder()
        // Reading the core version can throw if the native core fails to load. The error message
        // is shown instead, so the rest of the report still renders.
        val core = runCatching {
            "${JdimeCore.coreVersion}（ABI ${JdimeCore.abiVersion}）"
        }.getOrElse { "加载失败：${it.message}" }
        b.append("核心：").append(core).append('\n')
        val dir = File(context.filesDir, "jdime")
        for (profile in listOf("shape", "pinyin")) {
            // listFiles() returns null for a missing directory. orEmpty turns that into the
            // not-yet-extracted message.
            val tables = File(dir, "$profile/tables").listFiles()?.sortedBy { it.name }.orEmpty()
            b.append(profile).append("：")
            if (tables.isEmpty()) b.append("尚未解压（启用输入法后再回来看）")
            else b.append(tables.joinToString("，") { "${it.name} ${it.length()} 字节" })
            b.append('\n')
        }
        b.append("数据指纹：")
        // Shows only the first 16 characters of the trimmed stamp. A missing or unreadable file
        // shows the placeholder.
        b.append(runCatching { File(dir, ".stamp").readText().trim().take(16) }.getOrElse { "（无）" })
        b.append('\n').append(ImeRuntimeDiagnostics(context).report())
        b.append("\nAI 预测")
            .append(AiPredictStatus.line(context) ?: "：尚无记录")
        b.append("\nAI 提示词：")
            .append(runCatching { AiPrompts.status(context) }.getOrElse { "（核心不可用）" })
        b.append('\n').append(processExitHistory(context))
        return b.toString()
    }

    /** 最近进程退出记录（Android 11+；10 及以下无 ApplicationExitInfo）。 */
    private fun processExitHistory(context: Context): String {
        // ApplicationExitInfo and getHistoricalProcessExitReasons exist only from API 30 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return "最近进程退出：Android 10 及以下不提供系统记录"
        }
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val records = runCatching {
            // Passing pid 0 returns records for every process of this package, at most 3 and
            // newest first. Any failure becomes an empty list, which is reported as "no records".
            am.getHistoricalProcessExitReasons(context.packageName, 0, 3)
        }.getOrDefault(emptyList())
        if (records.isEmpty()) return "最近进程退出：系统暂无记录"
        val fmt = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault())
        val out = StringBuilder("最近进程退出：")
        records.forEachIndexed { i, info ->
            if (i > 0) out.append('\n')
            out.append(fmt.format(Date(info.timestamp)))
                .append(' ').append(exitReasonName(info.reason))
                .append(" pss=").append(info.pss / 1024).append("MiB")
                .append(" rss=").append(info.rss / 1024).append("MiB")
            // Blank descriptions are skipped. Others are cut to 120 characters to keep each line
            // short.
            info.description?.takeIf { it.isNotBlank() }?.let {
                out.append("；").append(it.take(120))
            }
        }
        return out.toString()
    }

    /**
     * Reason codes not listed here print their raw number.
     */
    private fun exitReasonName(reason: Int): String = when (reason) {
        android.app.ApplicationExitInfo.REASON_ANR -> "ANR"
        android.app.ApplicationExitInfo.REASON_SIGNALED -> "系统信号终止"
        android.app.ApplicationExitInfo.REASON_LOW_MEMORY -> "低内存终止"
        android.app.ApplicationExitInfo.REASON_CRASH -> "Java 崩溃"
        android.app.ApplicationExitInfo.REASON_CRASH_NATIVE -> "原生崩溃"
        android.app.ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "依赖进程退出"
        android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "资源占用过高"
        android.app.ApplicationExitInfo.REASON_USER_REQUESTED -> "用户请求停止"
        android.app.ApplicationExitInfo.REASON_USER_STOPPED -> "用户停止应用"
        android.app.ApplicationExitInfo.REASON_EXIT_SELF -> "主动退出"
        android.app.ApplicationExitInfo.REASON_FREEZER -> "后台冻结"
        android.app.ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "包状态变化"
        android.app.ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "应用更新"
        android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "初始化失败"
        android.app.ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "权限变化"
        android.app.ApplicationExitInfo.REASON_OTHER -> "其他原因"
        else -> "未知原因($reason)"
    }

    /** 自检：索引文件体积、Grammar 模型、配置内容、探针输入的候选（每个探针输完后逐字回删）。
     *  纯文本，可贴进反馈。 */
    fun selfTest(context: Context, settings: Settings): String {
        val pinyinDir = File(context.filesDir, "jdime/pinyin")
        val schemeId = SchemeCatalog.resolve(File(context.filesDir, "jdime"), "pinyin", settings.pinyinTable)
        val b = StringBuilder()
        b.append("索引目录：\n")
        val tables = File(pinyinDir, "tables").listFiles()?.sortedBy { it.name }.orEmpty()
        for (f in tables) b.append("  ").append(f.name).append("  ").append(f.length()).append(" 字节\n")
        val grammar = File(pinyinDir, "models/caizi-grammar-v1.tsv")
        b.append("Grammar：").append(if (grammar.isFile) "${grammar.length()} 字节" else "缺失").append("\n")
        b.append("配置：\n")
        b.append(runCatching { File(pinyinDir, "jdime.toml").readText().trim() }
            .getOrDefault("(读不到)").prependIndent("  ")).append("\n\n")
        b.append("探针（").append(schemeId).append("）：\n")
        // Unlike the other sessions in this object, this one is opened with the
        // OPEN_IN_MEMORY_USER_DATA flag.
        val session = JdimeSession.open(pinyinDir.absolutePath, null, JdimeCore.OPEN_IN_MEMORY_USER_DATA)
        if (session == null) {
            b.append("  会话打不开：").append(JdimeCore.lastError.ifEmpty { "未知原因" })
            return b.toString()
        }
        try {
            // Each probe is typed letter by letter, then deleted with one backspace per letter so
            // the next probe starts from an empty composition.
            for (probe in listOf("quan", "js", "cidaiji", "weixiao", "kaixin", "wunai")) {
                // The first character is sent separately so snap starts with a value. Only the
                // snapshot after the last letter is reported.
                var snap = session.character(probe[0])
                for (c in probe.drop(1)) snap = session.character(c)
                val cands = snap?.candidates ?: emptyList()
                // A symbol is the first non-empty candidate with no character in U+4E00..U+9FFF.
                // It is appended after the top four even when it is already among them.
                val symbol = cands.firstOrNull { it.isNotEmpty() && it.all { ch -> ch.code !in 0x4E00..0x9FFF } }
                val shown = (cands.take(4) + listOfNotNull(symbol?.let { "…符号:$it" }))
                    .joinToString(" ").ifEmpty { "(无候选)" }
                b.append("  ").append(probe).append(" → ").append(shown)
                    .append("   [").append(snap?.let { "${it.pageNumber}/${it.totalPages}" } ?: "-").append("]\n")
                // 逐字回删本探针输入的字符
                repeat(probe.length) { session.keyDown(JdimeCore.KEY_BACKSPACE) }
            }
        } finally {
            // Runs even if a probe throws, so the session is never left open.
            session.close()
        }
        return b.toString()
    }

    /**
     * Reads only the pinyin profile, at most limit entries (default 200). If the session cannot be
     * opened, an empty UserEntries is returned.
     */
    fun userEntries(context: Context, limit: Int = 200): UserEntries {
        val data = File(context.filesDir, "jdime/pinyin")
        return UserDataIoGate.run {
            val session = JdimeSession.open(data.absolutePath, null)
            if (session == null) {
                UserEntries()
            } else {
                try {
                    session.userEntries(limit)
                } finally {
                    session.close()
                }
            }
        }
    }

    /**
     * Returns false when the session cannot be opened. Otherwise it returns the session's own
     * result for the code/word pair.
     */
    fun removeUserEntry(context: Context, code: String, word: String): Boolean {
        val data = File(context.filesDir, "jdime/pinyin")
        return UserDataIoGate.run {
            val session = JdimeSession.open(data.absolutePath, null)
            if (session == null) {
                false
            } else {
                try {
                    session.removeUserEntry(code, word)
                } finally {
                    session.close()
                }
            }
        }
    }

    /**
     * runCatching inside the gate turns native errors into Result.failure. Profiles are processed
     * in order, pinyin first. If pinyin applies changes and shape then returns a negative count,
     * the pinyin changes remain while the result is a failure. On success the counts add up, for
     * example 3 + 5 = 8.
     */
    fun restoreAutomaticOrder(context: Context): Result<Int> = UserDataIoGate.run { runCatching {
        val dir = File(context.filesDir, "jdime")
        var changed = 0
        for (schemeId in listOf("pinyin", "shape")) {
            val schemeDir = File(dir, schemeId)
            val applied = JdimeCore.nativeRestoreAutomaticOrder(schemeDir.absolutePath)
            if (applied < 0) error(JdimeCore.lastError.ifEmpty {
                "恢复自动词序失败（$applied）"
            })
            changed += applied
        }
        changed
    } }

    /** 拼音与形码各自的 user-data 目录。 */
    fun userDataDirs(context: Context): List<File> {
        val dir = File(context.filesDir, "jdime")
        // These are the same paths that userData sums and clearUserData deletes.
        return listOf("pinyin", "shape").map { File(dir, "$it/user-data") }
    }

    /** 清空个人词库：删除形码与拼音的 user-data 目录，词库表不受影响。 */
    fun clearUserData(context: Context) {
        val dir = File(context.filesDir, "jdime")
        for (profile in listOf("shape", "pinyin")) {
            // The Boolean from deleteRecursively is not checked, so a partial deletion still
            // returns normally.
            File(dir, "$profile/user-data").deleteRecursively()
        }
    }

}
