package app.tellerel.ime

/** Bounded FIFO of commit receipts waiting to be accepted by a [WordInputDraft]. */
class WordInputReceiptQueue {
    private data class Receipt(
        val commit: WordInputCommit,
        val sequence: Long,
        val evidence: ShapeInputEvidence,
    )

    private val pending = ArrayDeque<Receipt>()

    fun offer(commit: WordInputCommit, sequence: Long, evidence: ShapeInputEvidence) {
        // When full, the oldest receipt is dropped.
        if (pending.size == 16) pending.removeFirst()
        pending.addLast(Receipt(commit, sequence, evidence))
    }

    fun clear() {
        pending.clear()
    }

    /** Accepts, in order, the queued receipts that match the given text and caret,
     *  dropping receipts the draft can no longer await. Stops at the first receipt
     *  that does not match yet. Returns true if any receipt was accepted. */
    fun drain(draft: WordInputDraft, text: String, start: Int, end: Int): Boolean {
        var verificationRequired = false
        while (pending.isNotEmpty()) {
            val receipt = pending.first()
            // Stale receipts are discarded.
            if (!draft.canAwaitCommit(receipt.commit)) {
                pending.removeFirst()
                continue
            }
            // A current receipt whose text or collapsed caret hasn't arrived yet holds back those
            // behind it, keeping their order.
            if (text != receipt.commit.expectedText || start != receipt.commit.end || end != start) {
                break
            }
            // Removed before accept, so a rejected receipt is not retried.
            pending.removeFirst()
            val accepted = draft.accept(receipt.commit, receipt.sequence, receipt.evidence, text, start, end)
            if (accepted) verificationRequired = true
        }
        return verificationRequired
    }
}
