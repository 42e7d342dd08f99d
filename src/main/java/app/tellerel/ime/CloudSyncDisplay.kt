/*
 * Builds the account-panel text for cloud sync. It normalises JSON values, picks the label shown
 * for an account, and turns a merge report into a one-line summary. syncCompleted embeds that
 * summary, and friendlyStoredMessage passes any JSON object inside a stored message through
 * mergeSummary.
 */
package app.tellerel.ime

import org.json.JSONObject

/**
 * 把云同步结果格式化为账号面板显示的文字。
 */
object CloudSyncDisplay {
    /** 把 JSON 值转为去掉首尾空白的文本；null 视为空。 */
    fun clean(value: Any?): String {
        val text = value?.takeIf { it != JSONObject.NULL }?.toString()?.trim().orEmpty()
        // The literal text null, in any letter case, is also treated as empty.
        return text.takeUnless { it.equals("null", ignoreCase = true) }.orEmpty()
    }

    /** 选出名称、邮箱、账号 ID 中第一个有内容的。 */
    fun accountLabel(state: CloudSync.State): String = sequenceOf(
        state.name,
        state.email,
        state.accountId
    ).map(::clean).firstOrNull(String::isNotEmpty).orEmpty()

    fun mergeSummary(raw: String): String {
        if (raw == "云端尚无个人词库") {
            return "已将本机个人词库保存到云端"
        }
        // A report that is not JSON falls back to a generic checked message instead of failing.
        val root = runCatching { JSONObject(raw) }.getOrNull()
            ?: return "同步内容已核对"
        val inserted = root.optInt("inserted_events", 0)
        val frequencies = root.optInt("merged_frequency_components", 0)
        val changed = root.optBoolean("changed", false)
        // Missing fields count as zero or false, so an empty object {} reports no changes.
        if (!changed && inserted <= 0 && frequencies <= 0) {
            return "本次没有新增或变更"
        }
        val parts = buildList {
            if (inserted > 0) add("新增同步记录 $inserted")
            if (frequencies > 0) add("$frequencies")
        }
        // When changed is true but both counters are zero, the list is empty and the generic
        // merged text is used.
        return parts.joinToString("").ifEmpty { "已合并云端变更" }
    }

    fun syncCompleted(generation: Long, mergeReport: String): String =
        "同步完成\n云端版本：$generation\n${mergeSummary(mergeReport)}"

    fun syncUnchanged(generation: Long): String =
        "同步完成\n云端版本：$generation\n云端和本机都没有新变化"

    /**
     * 把保存的同步消息转换为当前的显示文字；含 JSON 结果时改写为合并摘要。
     */
    fun friendlyStoredMessage(message: String): String {
        val text = clean(message)
        if (text.isEmpty()) return ""
        // The JSON span runs from the first { to the last }, so nested objects stay whole.
        val jsonStart = text.indexOf('{')
        val jsonEnd = text.lastIndexOf('}')
        // A message without a JSON object only gets its prefix and wording rewritten.
        if (jsonStart < 0 || jsonEnd <= jsonStart) {
            return text
                .removePrefix("后台同步成功：")
                .replace("个人词库已同步到第 ", "同步完成\n云端版本：")
                .replace("", "")
        }
        val prefix = Regex("").find(text)?.groupValues?.getOrNull(1).orEmpty()
        val summary = mergeSummary(text.substring(jsonStart, jsonEnd + 1))
        return buildString {
            if (prefix.isNotEmpty()) append("").append(prefix)
            append('\n').append(summary)
        }
    }
}
