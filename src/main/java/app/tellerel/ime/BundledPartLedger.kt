/*
 * Keeps a text record of tab-separated asset-to-stamp pairs, which is used to tell whether an
 * asset was already installed with a given stamp.
 */
package app.tellerel.ime

import java.io.File
import java.io.IOException

object BundledPartLedger {
    fun read(file: File): MutableMap<String, String> = runCatching {
        file.readLines().mapNotNull { line ->
            val split = line.lastIndexOf('\t')
            // The split uses the last tab, so "a\tb\t7" gives key "a\tb" and value "7". Lines with
            // no tab, a leading tab or an empty value are dropped, and an unreadable file yields
            // an empty map.
            if (split <= 0 || split + 1 >= line.length) null
            else line.substring(0, split) to line.substring(split + 1)
        }.toMap(mutableMapOf())
    }.getOrElse { mutableMapOf() }

    fun isComplete(completed: Map<String, String>, asset: String, stamp: String, target: File): Boolean =
        completed[asset] == stamp && target.isFile && target.length() > 0L

    @Throws(IOException::class)
    fun write(file: File, completed: Map<String, String>) {
        file.parentFile?.mkdirs()
        val temporary = File(file.parentFile, ".${file.name}.new")
        // Entries are sorted by key, so the same map always produces the same file text.
        temporary.writeText(completed.entries.sortedBy { it.key }.joinToString("\n") { "${it.key}\t${it.value}" })
        if (file.exists()) check(file.delete()) { "无法替换旧完成记录" }
        check(temporary.renameTo(file)) { "完成记录临时文件无法就位" }
    }
}
