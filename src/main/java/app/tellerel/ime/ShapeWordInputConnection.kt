/*
 * Wraps an editor connection so that a commit from the keyboard can be paired with word evidence
 * sent back later through a private command. commitText records a ticket from the draft.
 * performPrivateCommand checks the evidence against that ticket and queues a receipt, and
 * onValueApplied drains queued receipts once the editor's current value matches. Every other
 * editing call first drains and then discards pending receipts and the ticket, so evidence only
 * attaches to the commit directly before it. Closing marks the wrapper closed and cancels the
 * draft's connection for this nonce.
 */
package app.tellerel.ime

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Wraps the editor connection and accepts word evidence sent through private commands only when
 * the nonce, root, table and sequence match and the last committed range holds the evidence word.
 */
class ShapeWordInputConnection(
    target: InputConnection,
    private val identity: ShapeWordInputProtocol.Target,
    private val draft: WordInputDraft,
    private val currentValue: () -> TextFieldValue,
    private val view: View,
    private val onEvidenceChanged: () -> Unit,
    private val onInvalidated: () -> Unit,
    private val onCommitSettled: (TextFieldValue) -> Unit,
) : InputConnectionWrapper(target, false) {
    /**
     * Receipts already accepted but waiting for the editor value to match before they are applied
     * to the draft.
     */
    private val receipts = WordInputReceiptQueue()
    /**
     * Uses the view's handler, or a main-looper handler when the view has none, and returns it
     * from getHandler.
     */
    private val editorHandler = view.handler ?: Handler(Looper.getMainLooper())
    private var closed = false
    override fun getHandler(): Handler = editorHandler

    /**
     * Registers this nonce with the draft; stopCapture cancels it again.
     */
    init {
        draft.beginConnection(identity.nonce)
    }

    fun onValueApplied() {
        // Does nothing after close or off the main thread. onEvidenceChanged fires only when drain
        // reports that a receipt was applied.
        if (closed || Looper.myLooper() != Looper.getMainLooper()) return
        val value = currentValue()
        if (receipts.drain(
                draft = draft,
                text = value.text,
                start = value.selection.start,
                end = value.selection.end,
            )
        ) {
            onEvidenceChanged()
        }
    }

    /**
     * Drains first so receipts that already match are applied before the queue and ticket are
     * dropped.
     */
    private fun beforeEditorEvent() {
        onValueApplied()
        receipts.clear()
        lastCommit = null
    }

    override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
        beforeEditorEvent()
        val before = currentValue()
        // For example, while "ab" is composing at 3..5 the range is 3..5; with no composition the
        // selection is used, which is empty at a bare cursor.
        val range = before.composition ?: before.selection
        val revision = draft.revision
        draft.invalidateRange(range.min, range.max)
        // A ticket is prepared only when the cursor lands after the inserted text and the editor
        // text still equals the draft text.
        val ticket = if (newCursorPosition == 1 && before.text == draft.text) {
            draft.prepareCommit(identity.nonce, text?.toString().orEmpty(), range.min, range.max)
        } else {
            null
        }
        val result = super.commitText(text, newCursorPosition)
        if (result && !closed) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Catches a commit that left the editor value unchanged and hands the settled
                // value to the caller.
                settledIdenticalShapeCommit(before, currentValue(), ticket, draft)?.let(onCommitSettled)
            }
            lastCommit = ticket
        }
        // The draft's revision moving during this call, for example through invalidateRange, is
        // reported as an invalidation.
        if (!closed && draft.revision != revision) onInvalidated()
        return result
    }

    private var lastCommit: WordInputCommit? = null
    /**
     * The highest sequence accepted so far; evidence with an equal or lower sequence is rejected.
     */
    private var lastSequence: Long = 0

    override fun performPrivateCommand(action: String?, data: Bundle?): Boolean {
        if (action != "app.tellerel.ime.SHAPE_WORD_INPUT") {
            return super.performPrivateCommand(action, data)
        }
        val ticket = lastCommit
        // The ticket is consumed before validation, so each commit gets exactly one evidence
        // attempt, even a rejected one.
        lastCommit = null
        if (closed || ticket == null || data == null) return false
        // Any exception while reading the bundle or taking the substring turns into a rejection.
        val receipt = runCatching {
            val sequence = data.getLong("sequence")
            val evidence = ShapeInputEvidenceJson.parse(data.getString("evidence"))
            // For example, with expected text "你好世界", start 2 and end 4, the evidence word must be
            // "世界", in addition to matching identity fields and a newer sequence.
            val exact = data.getString("app.tellerel.ime.word_input.nonce") == identity.nonce &&
                data.getString("app.tellerel.ime.word_input.root") == identity.root &&
                data.getString("app.tellerel.ime.word_input.table") == identity.table &&
                sequence > lastSequence &&
                evidence != null &&
                ticket.expectedText.substring(ticket.start, ticket.end) == evidence.word
            if (exact) sequence to evidence else null
        }.getOrNull() ?: return false
        lastSequence = receipt.first
        receipts.offer(ticket, receipt.first, receipt.second)
        // Drains now and again after a posted callback, so a receipt can still settle if the
        // editor value updates later.
        onValueApplied()
        view.post { onValueApplied() }
        return true
    }

    override fun setComposingText(text: CharSequence?, newCursorPosition: Int): Boolean {
        beforeEditorEvent()
        return super.setComposingText(text, newCursorPosition)
    }

    override fun setComposingRegion(start: Int, end: Int): Boolean {
        beforeEditorEvent()
        return super.setComposingRegion(start, end)
    }

    override fun finishComposingText(): Boolean {
        beforeEditorEvent()
        return super.finishComposingText()
    }

    override fun setSelection(start: Int, end: Int): Boolean {
        beforeEditorEvent()
        return super.setSelection(start, end)
    }

    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
        beforeEditorEvent()
        return super.deleteSurroundingText(beforeLength, afterLength)
    }

    override fun deleteSurroundingTextInCodePoints(beforeLength: Int, afterLength: Int): Boolean {
        beforeEditorEvent()
        return super.deleteSurroundingTextInCodePoints(beforeLength, afterLength)
    }

    override fun performContextMenuAction(id: Int): Boolean {
        beforeEditorEvent()
        // Cut and paste replace the selected text, so that range is invalidated; the posted
        // callback is skipped if the connection closes first.
        if (id == android.R.id.cut || id == android.R.id.paste) {
            val range = currentValue().selection
            draft.invalidateRange(range.min, range.max)
            view.post { if (!closed) onInvalidated() }
        }
        return super.performContextMenuAction(id)
    }

    override fun closeConnection() {
        stopCapture()
        super.closeConnection()
    }

    /**
     * Marks the wrapper closed so later calls stop recording evidence, and drops anything still
     * pending.
     */
    fun stopCapture() {
        closed = true
        receipts.clear()
        lastCommit = null
        draft.cancelConnection(identity.nonce)
    }
}

/**
 * Returns the value with the cursor at the ticket's end and the composition removed when a commit
 * changed nothing, because its text equalled the range it replaced; otherwise it returns null. The
 * ticket must not be marked as text-changed, the text must match the ticket, and the draft must
 * still hold the commit pending.
 */
fun settledIdenticalShapeCommit(
    before: TextFieldValue,
    after: TextFieldValue,
    ticket: WordInputCommit?,
    draft: WordInputDraft,
): TextFieldValue? {
    if (ticket == null || ticket.textChanged || before != after) return null
    if (before.text != ticket.expectedText || !draft.isPendingCommit(ticket)) return null
    val range = before.composition ?: before.selection
    // The replaced range must equal the ticket range and be non-empty; a composition at 2..4 with
    // a ticket at 2..4 yields the cursor at 4.
    if (range.min != ticket.start || range.max != ticket.end || range.collapsed) return null
    return before.copy(selection = TextRange(ticket.end), composition = null)
}
