package app.tellerel.ime

import android.app.AlertDialog
import android.inputmethodservice.InputMethodService
import android.text.Html
import android.text.TextUtils
import android.view.WindowManager
import android.widget.ScrollView
import android.widget.TextView

/** AI 结果的只读预览：按 Markdown 或 HTML 排版，挂在键盘窗口上且不抢焦点。 */
object AiPolishPreview {
    fun show(service: InputMethodService, text: String, markdown: Boolean): AlertDialog? {
        val token = service.window?.window?.decorView?.windowToken ?: return null
        val pad = (18 * service.resources.displayMetrics.density).toInt()
        val body = TextView(service).apply {
            this.text = Html.fromHtml(if (markdown) markdownHtml(text) else text, Html.FROM_HTML_MODE_COMPACT)
            textSize = 16f
            setPadding(pad, pad / 2, pad, pad / 2)
        }
        val dialog = AlertDialog.Builder(service)
            .setTitle(if (markdown) "Markdown 预览" else "HTML 预览")
            .setView(ScrollView(service).apply { addView(body) })
            .setPositiveButton("关闭", null)
            .create()
        dialog.window?.run {
            // Same window setup as the AI window: attached to the keyboard and never focusable, so
            // the app keeps its input connection.
            setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG)
            attributes = attributes.apply { this.token = token }
            addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }
        return runCatching { dialog.show(); dialog }.getOrNull()
    }

    /** 常用 Markdown（标题、列表、引用、粗体、斜体、行内代码、链接）转成 Html.fromHtml 认得的 HTML。 */
    internal fun markdownHtml(markdown: String): String = markdown.lines().joinToString("<br>") { raw ->
        val line = inline(TextUtils.htmlEncode(raw))
        val heading = Regex("^(#{1,6})\\s+(.*)$").find(line)
        when {
            heading != null -> "<b>${heading.groupValues[2]}</b>"
            line.matches(Regex("^\\s*[-*+]\\s+.*")) -> "• " + line.replaceFirst(Regex("^\\s*[-*+]\\s+"), "")
            line.startsWith("&gt; ") -> "<i>${line.removePrefix("&gt; ")}</i>"
            else -> line
        }
    }

    private fun inline(line: String): String = line
        .replace(Regex("`([^`]+)`"), "<tt>$1</tt>")
        .replace(Regex("\\*\\*(.+?)\\*\\*"), "<b>$1</b>")
        .replace(Regex("(?<![*\\w])\\*([^*]+)\\*(?!\\*)"), "<i>$1</i>")
        .replace(Regex("\\[([^\\]]+)]\\(([^)\\s]+)\\)"), "<a href=\"$2\">$1</a>")
}
