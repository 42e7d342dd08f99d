package app.tellerel.ime

import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection

/** One atomic clear: remember the complete original field and replace it in one commit. */
internal object EditorClearTransaction {
    /**
     * deleted and cursor mean something only when cleared is true.
     */
    data class Result(
        val cleared: Boolean,
        val deleted: String = "",
        val cursor: Int = 0
    )

    /**
     * Drives the target application's normal Select All command. Extracted text
     * cannot see the whole document, so using it as the undo baseline would
     * shorten long text after every clear+undo.
     */
    fun clear(connection: InputConnection): Result {
        /**
         * A batch edit lets the app see one change; endBatchEdit in finally covers every early
         * return.
         */
        connection.beginBatchEdit()
        try {
            // Read before Select All so the selection reflects the user's caret, not the whole
            // document.
            val extracted = connection.getExtractedText(
                ExtractedTextRequest(),
                0
            )
            if (!connection.performContextMenuAction(android.R.id.selectAll)) {
                return Result(false)
            }
            val exactBefore = connection.getSelectedText(0)?.toString().orEmpty()
            // Absolute caret, e.g. startOffset 100 plus selectionStart 5 gives 105; without
            // extracted text it falls to the end.
            val cursor = extracted?.let { it.startOffset + it.selectionStart }
                ?: exactBefore.length
            if (!connection.commitText("", 1)) return Result(false)
            // Clamped so a later undo never places the caret past the restored text.
            return Result(true, exactBefore, cursor.coerceIn(0, exactBefore.length))
        } finally {
            connection.endBatchEdit()
        }
    }

    /** Clears the visible text before the cursor without changing other fields. */
    fun clearBeforeCursor(connection: InputConnection): Result {
        connection.beginBatchEdit()
        try {
            val extracted = connection.getExtractedText(
                ExtractedTextRequest(),
                0
            ) ?: return Result(false)
            val start = extracted.startOffset +
                minOf(extracted.selectionStart, extracted.selectionEnd)
            val end = extracted.startOffset +
                maxOf(extracted.selectionStart, extracted.selectionEnd)
            // A collapsed caret is widened to 0..start so the text before it can be read and
            // deleted.
            val temporarySelection = end <= start
            if (temporarySelection) {
                // A caret at 0 has nothing before it.
                if (start <= 0 || !connection.setSelection(0, start)) {
                    return Result(false)
                }
            }
            // Ask the app for the real selected characters instead of trusting a
            // potentially scrolled extracted-text snapshot.
            val exactBefore = connection.getSelectedText(0)?.toString().orEmpty()
            if (exactBefore.isEmpty() || !connection.commitText("", 1)) {
                // Put the caret back where it was so a failed clear leaves no visible selection.
                if (temporarySelection) connection.setSelection(start, start)
                return Result(false)
            }
            // With the widened selection the caret ends at 0; otherwise it stays at the removed
            // range's start.
            return Result(true, exactBefore, if (temporarySelection) 0 else start)
        } finally {
            connection.endBatchEdit()
        }
    }

    /**
     * The long-held backward key targets the app field when nothing is
     * displayed and no local composition is active.
     */
    fun targetsEditor(code: String?, localComposition: Boolean): Boolean {
        // Null does not count as empty; only an empty string without local composition qualifies.
        return code != null && code.isEmpty() && !localComposition
    }
}
