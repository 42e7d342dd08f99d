/*
 * Decodes the engine's binary state snapshot into one reusable object whose fields are overwritten
 * by each readFrom call. readFrom returns this same instance on success, or null when the magic,
 * version, header size or any string length does not fit. Fields may already have been overwritten
 * by the time null is returned. After the fixed header, five strings follow, then candidateCount
 * pairs of a source byte and a string, then prefixHintCount word and hint string pairs. The flag
 * accessors each test one bit of the flags byte.
 */
package app.tellerel.ime

import java.nio.Buffer
import java.nio.ByteBuffer

/**
 * Reusable parse target for the engine's binary state snapshot: a fixed header followed by
 * length-prefixed UTF-8 strings.
 */
class Snapshot {
    var action: Int = ACTION_PASS_THROUGH
        private set
    var commitText: String = ""
        private set
    var code: String = ""
        private set
    val candidates: ArrayList<String> = ArrayList(16)
    val candidateSources: ArrayList<Int> = ArrayList(16)
    var caretUtf16: Int = 0
        private set
    var pageNumber: Int = 0
        private set
    var totalPages: Int = 0
        private set
    var totalCandidates: Int = 0
        private set
    var flags: Int = 0
        private set
    var candidateHighlight: Int = 0
        private set
    val prefixHints: ArrayList<String> = ArrayList(8)
    /**
     * Holds 0xff until a snapshot is read, and each successful header read replaces it.
     */
    var commitSource: Int = 0xff
        private set
    var auxiliaryMode: Int = 0
        private set
    var smartDeleteConfirmation: String = ""
        private set
    var onlineWord: String = ""
        private set
    var onlineWordCode: String = ""
        private set
    var sentenceCaretUtf16: Int = -1
        private set
    var codeCaretUtf16: Int = -1
        private set

    fun isValid(): Boolean = (flags and FLAG_SNAPSHOT_VALID) != 0
    /**
     * Unlike the other flag checks, this one also requires the valid bit, so a stale auxiliary
     * mode alone never reports phrase association.
     */
    fun isPhraseAssociation(): Boolean = isValid() && auxiliaryMode == AUXILIARY_PHRASE_ASSOCIATION
    fun isEnglishMode(): Boolean = (flags and FLAG_ENGLISH_MODE) != 0
    fun isFullWidth(): Boolean = (flags and FLAG_FULL_WIDTH) != 0
    fun isChineseSymbols(): Boolean = (flags and FLAG_CHINESE_SYMBOLS) != 0
    fun isSmartSymbols(): Boolean = (flags and FLAG_SMART_SYMBOLS) != 0
    val usesPunctuationCodes: Boolean
        get() = (flags and FLAG_PUNCTUATION_CODES) != 0
    /**
     * A commit counts only with non-empty text and an action other than pass-through or preedit
     * update.
     */
    val hasCommit: Boolean
        get() = commitText.isNotEmpty() && action != ACTION_PASS_THROUGH && action != ACTION_UPDATE_PREEDIT

    fun readFrom(buffer: ByteBuffer, length: Int): Snapshot? {
        // Resetting the position lets one buffer serve every call, and the limit makes remaining()
        // stop at length rather than at the capacity.
        if (length < HEADER_BYTES) return null
        (buffer as Buffer).position(0)
        (buffer as Buffer).limit(length)
        if (buffer.int != MAGIC) return null
        // The 16-bit fields are masked to read them as unsigned, so a value of 0xffff stays 65535
        // instead of -1.
        if (buffer.short.toInt() and 0xffff != FORMAT_VERSION) return null
        val headerBytes = buffer.short.toInt() and 0xffff
        // A header longer than 40 bytes carries optional trailing ints, but it must still fit
        // inside length.
        if (headerBytes < HEADER_BYTES || headerBytes > length) return null
        action = buffer.get().toInt() and 0xff
        auxiliaryMode = buffer.get().toInt() and 0xff
        flags = buffer.get().toInt() and 0xff
        commitSource = buffer.get().toInt() and 0xff
        caretUtf16 = buffer.int
        pageNumber = buffer.int
        totalPages = buffer.int
        totalCandidates = buffer.int
        val candidateCount = buffer.int
        val prefixHintCount = buffer.int
        // Unused header field.
        buffer.int
        // The optional ints are gated by the declared size: 44 bytes gives the sentence caret, 48
        // adds the code caret and 52 adds the highlight. Missing ones default to -1, -1 and 0.
        sentenceCaretUtf16 = if (headerBytes >= HEADER_BYTES + 4) buffer.int else -1
        codeCaretUtf16 = if (headerBytes >= HEADER_BYTES + 8) buffer.int else -1
        candidateHighlight =
            if (headerBytes >= HEADER_BYTES + 12) buffer.int.coerceAtLeast(0) else 0
        (buffer as Buffer).position(headerBytes)
        candidates.clear()
        candidateSources.clear()
        prefixHints.clear()
        commitText = readString(buffer) ?: return null
        code = readString(buffer) ?: return null
        smartDeleteConfirmation = readString(buffer) ?: return null
        onlineWord = readString(buffer) ?: return null
        onlineWordCode = readString(buffer) ?: return null
        repeat(candidateCount) {
            // Each entry needs its source byte before its string; the string's length prefix is
            // then checked by readString.
            if (buffer.remaining() < 1) return null
            val source = buffer.get().toInt() and 0xff
            val candidate = readString(buffer) ?: return null
            candidateSources += source
            candidates += candidate
        }
        repeat(prefixHintCount) {
            val word = readString(buffer) ?: return null
            val hint = readString(buffer) ?: return null
            // The word and hint are stored as one string, joined by a space.
            prefixHints += "$word $hint"
        }
        return this
    }

    private fun readString(buffer: ByteBuffer): String? {
        // The prefix is a 4-byte signed length. A negative count, or one larger than the bytes
        // left, returns null instead of letting the buffer throw on underflow.
        if (buffer.remaining() < 4) return null
        val byteCount = buffer.int
        if (byteCount < 0 || byteCount > buffer.remaining()) return null
        if (byteCount == 0) return ""
        val bytes = ByteArray(byteCount)
        buffer.get(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    companion object {
        const val MAGIC = 0x534D444A
        const val FORMAT_VERSION = 1
        const val HEADER_BYTES = 40

        const val ACTION_PASS_THROUGH = 0
        const val ACTION_UPDATE_PREEDIT = 1
        const val ACTION_COMMIT = 2
        const val ACTION_COMMIT_CODE = 3
        const val ACTION_COMMIT_SYMBOL = 4
        const val ACTION_COMMIT_DIRECT = 5
        const val ACTION_COMMIT_PAIRED_SYMBOL = 6
        const val ACTION_ADVANCE_CARET = 7
        const val ACTION_COMMIT_ENGLISH = 8
        const val ACTION_DELETE_PREVIOUS_CANDIDATE = 9

        const val FLAG_SNAPSHOT_VALID = 1 shl 0
        const val FLAG_ENGLISH_MODE = 1 shl 1
        const val FLAG_INCLUDES_RARE = 1 shl 2
        const val FLAG_SMART_SYMBOLS = 1 shl 3
        const val FLAG_FULL_WIDTH = 1 shl 4
        const val FLAG_CHINESE_SYMBOLS = 1 shl 5
        const val FLAG_PUNCTUATION_CODES = 1 shl 6

        private const val AUXILIARY_PHRASE_ASSOCIATION = 7
    }
}
