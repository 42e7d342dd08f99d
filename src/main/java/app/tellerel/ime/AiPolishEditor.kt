/*
 * Reads an editor's whole text and selection through an InputConnection, then writes a rewritten
 * text back over the same span. capture returns a Capture only for a complete buffer that matches
 * the text before and after the cursor. replace captures again and edits only if nothing changed.
 * password spots password input types.
 */
package app.tellerel.ime

import android.text.InputType
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import kotlin.math.max
import kotlin.math.min

object AiPolishEditor {
    private const val MAX_LENGTH = 16_000

    /**
     * With no selection (start == end) the span is the whole text, else the selection in either
     * direction: start 8, end 2 gives 2..8; start = end = 3 on 11 chars gives 0..11.
     */
    data class Capture(val all: String, val start: Int, val end: Int) {
        val from: Int get() = if(start == end) 0 else min(start, end)
        val to: Int get() = if(start == end) all.length else max(start, end)
        val text: String get() = all.substring(from, to)
    }

    fun capture(connection: InputConnection): Capture? { return try {
        val request = ExtractedTextRequest().apply {
            // The hint asks for more than MAX_LENGTH so that a longer text can be refused by the
            // length check below.
            hintMaxChars = MAX_LENGTH + 2
        }
        // 只接受完整 buffer；任何 partial 都说明我们没有读到整段，不能据此判断全选。
        val extracted = connection.getExtractedText(request, 0) ?: return null
        if (extracted.startOffset != 0 || extracted.partialStartOffset >= 0) return null
        val all = extracted.text?.toString() ?: return null
        val start = extracted.selectionStart
        val end = extracted.selectionEnd
        // Offsets outside the text, such as -1, or an over-long text give null.
        if (all.length > MAX_LENGTH || start !in 0..all.length || end !in 0..all.length) return null

        // 用光标前后两个独立视图交叉验证 extractedText。
        val before = connection.getTextBeforeCursor(MAX_LENGTH + 1, 0)?.toString() ?: return null
        if (before != all.substring(0, min(start, end))) return null
        val after = connection.getTextAfterCursor(MAX_LENGTH + 1, 0)?.toString() ?: return null
        if (after != all.substring(max(start, end))) return null
        Capture(all, start, end)
    } catch (_: Throwable) {
        null
    }
    }

    fun replace(connection: InputConnection, original: Capture, result: String): Boolean {
        // 重新确认同一位置、同一原文，避免误改用户后来改过的输入。
        if (capture(connection) != original) return false
        // endBatchEdit runs in finally, so the batch is closed even on an early false.
        if (!connection.beginBatchEdit()) return false
        return try {
            if (!connection.setSelection(original.from, original.to)) return false
            // If the commit fails, the user's original selection is put back before returning
            // false.
            if (!connection.commitText(result, 1)) {
                connection.setSelection(original.start, original.end)
                false
            } else true
        } finally {
            connection.endBatchEdit()
        }
    }

    /**
     * Masks split class and variation bits; only text or number classes with a password variation
     * count.
     */
    fun password(inputType: Int): Boolean {
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        val klass = inputType and InputType.TYPE_MASK_CLASS
        return klass == InputType.TYPE_CLASS_TEXT && variation in setOf(
            InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
        ) || klass == InputType.TYPE_CLASS_NUMBER &&
            variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
    }
}
