/*
 * Keeps the latest AI completion status as one timestamped string in the "ui" preferences. record
 * writes "MM-dd HH:mm", a tab and the message, and line reads it back through describe.
 */
package app.tellerel.ime

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * AI 补充最近一次状态留痕（时间 + 消息）。
 * [describe] 为纯函数，展示时去掉控制字符并截断到 60 字。
 */
object AiPredictStatus {
    const val PREF = "ai_predict_last"

    fun record(context: Context, text: String) {
        val stamp = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date())
        context.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putString(PREF, "$stamp\t$text").apply()
    }

    fun line(context: Context): String? = context.getSharedPreferences("ui", Context.MODE_PRIVATE).getString(PREF, null)?.let(::describe)

    fun describe(record: String): String? {
        // Splits at the first tab only, so later tabs stay in the message and are then dropped as
        // control characters. A record without a tab, or with a blank message, yields null.
        val parts = record.split('\t', limit = 2)
        if (parts.size != 2 || parts[1].isBlank()) return null
        return "最近一次（${parts[0]}）：${parts[1].filter { !it.isISOControl() }.take(60)}"
    }
}
