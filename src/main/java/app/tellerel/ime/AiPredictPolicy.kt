/*
 * Decides when to ask the AI for a completion and how to show its answers. Stored dwell settings
 * map to delays, and input is screened by length, characters and typed pinyin keys. The failure
 * cooldown doubles from 30 s and reaches the 10-minute cap at the sixth failure. Candidates split
 * at ANSWER_MARK into commit text and note. Only the SharedPreferences overload of dwellMs touches
 * state.
 */
package app.tellerel.ime

import android.content.SharedPreferences
import java.io.IOException

/** AI 补全协议与策略：停顿时长、触发条件、候选显示与失败退避。 */
object AiPredictPolicy {

    // ---- 停顿时长：用户可选，默认 1 秒 ----
    const val DWELL_PREF = "ai_predict_dwell_ms"
    const val DEFAULT_DWELL_MS = 1_000L
    const val DWELL_MS = 1_000L          // 默认值
    /** 档位表：（毫秒，显示名）。 */
    val DWELL_CHOICES = listOf(
        50L to "50ms", 100L to "100ms", 300L to "300ms",
        500L to "500ms", 1000L to "1秒", 1500L to "1.5秒",
    )

    /** 取用户设置的停顿时长（毫秒）；不在档位表中时回落默认值。读偏好交 [dwellMs(SharedPreferences)]。 */
    fun dwellMs(stored: Int): Long = DWELL_CHOICES.firstOrNull { it.first == stored.toLong() }?.first ?: DWELL_MS

    /**
     * A stored 300 gives 300 ms, while 200, not in DWELL_CHOICES, falls back to 1000 ms.
     */
    fun dwellMs(prefs: SharedPreferences): Long = dwellMs(prefs.getInt(DWELL_PREF, DWELL_MS.toInt()))

    const val AUXILIARY_NORMAL = 0
    const val AUXILIARY_TEMPORARY_PINYIN = 2

    const val MIN_HAN = 4
    const val MAX_CHARS = 32
    const val HOURLY_LIMIT = 600
    /** 首次失败/限流冷却；连续失败指数翻倍（30s→60s→120s→240s→…），封顶 10 分钟。 */
    const val BACKOFF_FIRST_MS = 30_000L
    const val BACKOFF_MAX_MS = 10 * 60_000L
    const val TIMEOUT_MS = 12000
    const val MAX_RESULTS = 3
    const val CACHE_LIMIT = 32
    /** 候选中分隔提交文本与附注的标记。 */
    const val ANSWER_MARK = '\u001f'

    /** 汉字以外允许出现的字符：ASCII 字母数字与少量标点。 */
    private fun allowedExtra(cp: Int): Boolean =
        cp in 'a'.code..'z'.code || cp in 'A'.code..'Z'.code || cp in '0'.code..'9'.code ||
            cp == 0x00B7 || cp == 0x30FB || cp == 0x2014 || cp == 0x2019 ||
            " -_.+#/'%()".any { it.code == cp }

    /**
     * 是否值得发起补全：长度不超过 [MAX_CHARS]，只含汉字与允许字符；
     * 汉字不少于 [MIN_HAN] 个即可，否则要求按键串是足够长的拼音。
     */
    fun eligible(first: String, keys: String = ""): Boolean {
        // Counts code points, so a supplementary-plane Han character counts once toward MAX_CHARS.
        val cps = first.trim().codePoints().toArray()
        if (cps.size > MAX_CHARS) return false
        var han = 0
        for (cp in cps) {
            if (isHan(cp)) han++ else if (!allowedExtra(cp)) return false
        }
        if (han >= MIN_HAN) return true
        // With fewer than MIN_HAN Han characters, text of only punctuation and spaces is rejected.
        // After that the keys decide, so the default empty keys always give false. E.g. "你好" with
        // keys "nihao" passes: 5 key chars, all letters.
        if (cps.none {
                isHan(it) || it in 'a'.code..'z'.code || it in 'A'.code..'Z'.code || it in '0'.code..'9'.code
            }
        ) return false
        if (keys.length !in 4..128) return false
        if (!keys.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it in " '-_" }) return false
        return keys.count { it in 'a'..'z' || it in 'A'..'Z' } >= 4
    }

    /** 连续失败退避：第 n 次失败等待 [BACKOFF_FIRST_MS] 起翻倍，封顶 [BACKOFF_MAX_MS]。纯逻辑。 */
    fun backoffMs(failures: Int): Long = minOf(BACKOFF_FIRST_MS shl (failures - 1).coerceIn(0, 5), BACKOFF_MAX_MS)

    fun isAnswer(item: String): Boolean = ANSWER_MARK in item

    /** 候选中真正上屏的部分（标记之前）。 */
    fun commitText(item: String): String = item.substringBefore(ANSWER_MARK)

    /** 候选显示文本：提交文本，附注非空时后接附注。 */
    fun display(item: String): String {
        // E.g. commit "abc" with note "x" shows "abc x", and a blank note shows just "abc".
        if (ANSWER_MARK !in item) return item
        val note = item.substringAfter(ANSWER_MARK)
        return if (note.isBlank()) commitText(item) else "${commitText(item)} $note"
    }

    fun asked(count: Int, elapsedMs: Long): String =
        (if (count == 0) "已询问，没有更好的写法（" else "已询问，给出 $count 个写法（") + "$elapsedMs 毫秒）"

    /** 失败原因的简短人话：网络错误统一说明，其余取去掉控制字符后的前 40 字。 */
    fun reason(error: Throwable): String {
        if (error is IOException) return "连不上 AI 服务（网络或超时）"
        // Control characters are removed before take(40), and a null or blank result falls back to
        // the generic text.
        return error.message?.filter { !it.isISOControl() }?.take(40)?.takeIf { !it.isBlank() } ?: "请求出错"
    }

    /** CJK 统一表意文字（含扩展区与兼容区）。 */
    private fun isHan(cp: Int): Boolean =
        cp in 0x3400..0x4DBF || cp in 0x4E00..0x9FFF || cp in 0xF900..0xFAFF ||
            cp in 0x20000..0x2FA1F || cp in 0x30000..0x3134F
}
