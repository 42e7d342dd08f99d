/*
 * Holds an input method's composing text and attaches shape-input evidence to spans of it,
 * shifting or trimming those spans as the text is edited. A connection nonce and an epoch counter
 * scope commits to one connection. prepareCommit records the expected text and range. The editor's
 * replacement then arrives through updateText, and accept checks the receipt's sequence, text and
 * caret before storing a span. Each change to the text or spans bumps revision, which is how stale
 * commits are detected. snapshot stitches the spans and the uncovered text into ordered segments.
 */
package app.tellerel.ime

/** Tracks the text being composed together with shape-input evidence for
 *  spans of it. Edits shift the spans after the edited range; a span that
 *  overlaps an edit keeps per-character evidence only for the characters
 *  outside the edited range. */
class WordInputDraft(initialText: String = "") {
    /**
     * Half-open UTF-16 range of text; snapshot requires text in that range to equal evidence.word.
     */
    private data class Span(
        val start: Int,
        val end: Int,
        val evidence: ShapeInputEvidence,
    )

    /**
     * Null when no connection is open, which makes prepareCommit and accept reject every commit.
     */
    private var nonce: String? = null
    /**
     * Bumped by beginConnection, a matching cancelConnection and reset, so commits made before any
     * of these can no longer match.
     */
    private var epoch = 0L
    /**
     * Receipts must carry a strictly higher sequence; beginConnection restarts it at 0.
     */
    private var lastSequence = 0L
    private var spans = emptyList<Span>()
    private var preparedCommit: WordInputCommit? = null
    var text = initialText
        private set
    var revision = 0L
        private set

    fun beginConnection(value: String) {
        nonce = value
        preparedCommit = null
        epoch++
        lastSequence = 0
    }

    /**
     * Ignored unless the nonce matches, so a late cancel for an older connection leaves the
     * current one open.
     */
    fun cancelConnection(value: String) {
        if (nonce == value) {
            nonce = null
            preparedCommit = null
            epoch++
        }
    }

    fun reset(value: String = text) {
        text = value
        spans = emptyList()
        nonce = null
        preparedCommit = null
        epoch++
        revision++
    }

    /** Drops all recorded evidence and any prepared commit, keeping the text
     *  and the current connection. */
    fun forgetEvidence() {
        spans = emptyList()
        preparedCommit = null
        revision++
    }

    fun updateText(value: String, replaceStart: Int = -1, replaceEnd: Int = -1) {
        preparedCommit = null
        if (value == text) return
        val oldValue = text
        // End of the replaced range in the new text, e.g. old "abc", new "abXYc", replaceStart 2,
        // replaceEnd 2 gives 5 - 3 + 2 = 4.
        val newReplaceEnd = value.length - oldValue.length + replaceEnd
        // The hinted range is used only if prefix and suffix really match and no index splits a
        // surrogate pair; otherwise the code-point diff below is used.
        if (replaceStart >= 0
            && replaceEnd >= replaceStart
            && replaceEnd <= oldValue.length
            && newReplaceEnd >= replaceStart
            && newReplaceEnd <= value.length
            && isBoundary(oldValue, replaceStart)
            && isBoundary(oldValue, replaceEnd)
            && isBoundary(value, newReplaceEnd)
            && oldValue.substring(0, replaceStart) == value.substring(0, replaceStart)
            && oldValue.substring(replaceEnd) == value.substring(newReplaceEnd)
        ) {
            // Shift is the change in length of the replaced range, 2 in the example above.
            spans = retainOutside(
                replaceStart,
                replaceEnd,
                (newReplaceEnd - replaceStart) - (replaceEnd - replaceStart),
            )
            text = value
            revision++
            if (value.codePointCount(0, value.length) > 128) {
                spans = emptyList()
            }
            return
        }
        // Common prefix by code points: "hello" to "help!" stops at 3, and the suffix scan stops
        // at once, giving retainOutside(3, 5, 0).
        var prefix = 0
        while (prefix < oldValue.length && prefix < value.length) {
            val oldCodePoint = oldValue.codePointAt(prefix)
            if (oldCodePoint != value.codePointAt(prefix)) break
            prefix += Character.charCount(oldCodePoint)
        }
        var oldSuffix = oldValue.length
        var newSuffix = value.length
        // Bounded by prefix so the scans cannot overlap, e.g. "aa" to "aaa" gives prefix 2 and an
        // empty old range.
        while (oldSuffix > prefix && newSuffix > prefix) {
            val oldCodePoint = oldValue.codePointBefore(oldSuffix)
            if (oldCodePoint != value.codePointBefore(newSuffix)) break
            oldSuffix -= Character.charCount(oldCodePoint)
            newSuffix -= Character.charCount(oldCodePoint)
        }
        spans = retainOutside(prefix, oldSuffix, newSuffix - oldSuffix)
        text = value
        revision++
        if (value.codePointCount(0, value.length) > 128) {
            spans = emptyList()
        }
    }

    /**
     * Empty or out-of-bounds ranges return without bumping revision.
     */
    fun invalidateRange(start: Int, end: Int) {
        if (start < 0 || end < start || end > text.length || start == end) return
        spans = retainOutside(start, end, 0)
        revision++
    }

    fun prepareCommit(
        connectionNonce: String,
        word: String,
        start: Int,
        end: Int,
    ): WordInputCommit? {
        if (nonce != connectionNonce
            || word.isEmpty()
            || start < 0
            || end < start
            || end > text.length
            || !isBoundary(text, start)
            || !isBoundary(text, end)
        ) return null
        // The committed word occupies start until start + word.length in the expected text;
        // textChanged is false when the word is already there, so no text update is awaited.
        val expected = text.replaceRange(start, end, word).toString()
        preparedCommit = WordInputCommit(
            connectionNonce,
            epoch,
            revision,
            expected,
            start,
            start + word.length,
            expected != text,
        )
        return preparedCommit
    }

    /**
     * Must be called before updateText, which clears preparedCommit.
     */
    fun hasPreparedReplacement(start: Int, value: String): Boolean {
        val prepared = preparedCommit ?: return false
        return prepared.epoch == epoch
            && prepared.revision == revision
            && prepared.start == start
            && prepared.expectedText == value
    }

    fun isPendingCommit(commit: WordInputCommit): Boolean = preparedCommit == commit
        && nonce == commit.nonce
        && epoch == commit.epoch
        && revision == commit.revision

    /**
     * Allows one extra revision when the commit changes text, for the updateText that applies it,
     * e.g. revision 7 accepts 7 or 8.
     */
    fun canAwaitCommit(commit: WordInputCommit): Boolean = nonce == commit.nonce
        && epoch == commit.epoch
        && revision in commit.revision..(commit.revision + if (commit.textChanged) 1 else 0)

    fun accept(
        commit: WordInputCommit,
        sequence: Long,
        evidence: ShapeInputEvidence,
        currentText: String,
        selectionStart: Int,
        selectionEnd: Int,
    ): Boolean {
        // Connection and sequence are checked first; passing them consumes the sequence.
        if (nonce != commit.nonce
            || epoch != commit.epoch
            || sequence <= lastSequence
            || sequence <= 0
        ) return false
        // The sequence is consumed even when the receipt itself is rejected.
        lastSequence = sequence
        // Requires exactly one text update for a text-changing commit, a collapsed caret at
        // commit.end and the committed word in place.
        if (!evidence.isValid()
            || currentText != text
            || text != commit.expectedText
            || selectionStart != commit.end
            || selectionEnd != commit.end
            || revision != commit.revision + (if (commit.textChanged) 1L else 0L)
            || commit.end > text.length
            || text.substring(commit.start, commit.end) != evidence.word
        ) return false
        // Evidence overlapping the committed range is replaced by the new span; sorting keeps
        // snapshot's order.
        spans = (retainOutside(commit.start, commit.end, 0)
            + Span(commit.start, commit.end, evidence))
            .sortedBy { it.start }
        preparedCommit = null
        revision++
        return true
    }

    fun snapshot(): WordInputSnapshot? {
        // Null also results below when spans overlap, run past the text or no longer match it.
        if (spans.isEmpty() || text.isEmpty()) return null
        if (text.codePointCount(0, text.length) > 128) {
            return null
        }
        val segments = mutableListOf<ShapeInputEvidence>()
        var cursor = 0
        spans.sortedBy { it.start }.forEach { span ->
            if (span.start < cursor
                || span.end > text.length
                || text.substring(span.start, span.end) != span.evidence.word
            ) return null
            if (span.start > cursor) {
                // Text not covered by a span becomes its own segment with an empty second field,
                // e.g. "hi there" with a span on "there" yields "hi " then the span.
                segments += ShapeInputEvidence(text.substring(cursor, span.start), "")
            }
            segments += span.evidence
            cursor = span.end
        }
        if (cursor < text.length) segments += ShapeInputEvidence(text.substring(cursor), "")
        return WordInputSnapshot(segments)
    }

    /**
     * Spans wholly before the range are kept and spans wholly after are shifted. An overlapping
     * span without characterCodes is dropped; otherwise it is split into one-code-point spans,
     * keeping those outside the range.
     */
    private fun retainOutside(start: Int, end: Int, shift: Int): List<Span> {
        val result = mutableListOf<Span>()
        spans.forEach { span ->
            when {
                span.end <= start -> result += span
                span.start >= end -> result += span.copy(
                    start = span.start + shift,
                    end = span.end + shift,
                )
                span.evidence.characterCodes.isEmpty() -> Unit
                else -> {
                    var left = span.start
                    // characterCodes is indexed by code point, while left advances in UTF-16
                    // units.
                    span.evidence.word.codePoints().toArray().forEachIndexed { index, codePoint ->
                        val right = left + Character.charCount(codePoint)
                        val character = span.evidence.characterCodes[index]
                        val word = String(Character.toChars(codePoint))
                        when {
                            right <= start -> result += Span(
                                left,
                                right,
                                ShapeInputEvidence(word, character, listOf(character)),
                            )
                            left >= end -> result += Span(
                                left + shift,
                                right + shift,
                                ShapeInputEvidence(word, character, listOf(character)),
                            )
                        }
                        left = right
                    }
                }
            }
        }
        return result
    }

    /**
     * False only when at falls between a high and a low surrogate.
     */
    private fun isBoundary(value: String, at: Int): Boolean = at == 0
        || at == value.length
        || !value[at - 1].isHighSurrogate()
        || !value[at].isLowSurrogate()

}
