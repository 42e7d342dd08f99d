/*
 * Sets up a handshake between an editor and the shape input method. The editor side writes a
 * versioned profile, root, table and nonce into EditorInfo extras. The input method side reads
 * them back and accepts them only when every field matches its own expectations. Each word command
 * is then packed into a Bundle together with that nonce and a sequence number, so target must
 * yield a Target before command can be built.
 */
package app.tellerel.ime

import android.os.Bundle
import android.view.inputmethod.EditorInfo

object ShapeWordInputProtocol {
    const val ACTION = "app.tellerel.ime.SHAPE_WORD_INPUT"
    const val SEQUENCE = "sequence"
    const val EVIDENCE = "evidence"

    const val VERSION = "app.tellerel.ime.word_input.version"
    const val PROFILE = "app.tellerel.ime.word_input.profile"
    const val ROOT = "app.tellerel.ime.word_input.root"
    const val TABLE = "app.tellerel.ime.word_input.table"
    const val NONCE = "app.tellerel.ime.word_input.nonce"

    data class Target(val root: String, val table: String, val nonce: String)

    fun advertise(info: EditorInfo, target: Target) {
        /**
         * Adds to any existing extras instead of replacing them, so other keys already in the
         * bundle are kept.
         */
        info.extras = (info.extras ?: Bundle()).apply {
            putInt(VERSION, 1)
            putString(PROFILE, "shape")
            putString(ROOT, target.root)
            putString(TABLE, target.table)
            putString(NONCE, target.nonce)
        }
    }

    fun target(info: EditorInfo?, ownPackage: String, root: String, table: String): Target? {
        // Returns null when there are no extras or the editor is another package; runCatching also
        // turns any exception thrown while reading extras into null.
        val extras = info?.extras ?: return null
        if (info.packageName != ownPackage) return null
        return runCatching {
            checkedTarget(
                editorPackage = info.packageName,
                ownPackage = ownPackage,
                version = extras.getInt(VERSION),
                profile = extras.getString(PROFILE),
                advertisedRoot = extras.getString(ROOT),
                advertisedTable = extras.getString(TABLE),
                nonce = extras.getString(NONCE),
                root = root,
                table = table,
            )
        }.getOrNull()
    }

    fun checkedTarget(
        editorPackage: String?,
        ownPackage: String,
        version: Int,
        profile: String?,
        advertisedRoot: String?,
        advertisedTable: String?,
        nonce: String?,
        root: String,
        table: String,
    ): Target? {
        // The nonce must be 1 to 128 characters long, so a 129-character nonce yields null; the
        // advertised root and table must exactly equal the caller's own.
        if (editorPackage != ownPackage || version != 1 || profile != "shape" ||
            advertisedRoot != root || advertisedTable != table || nonce.isNullOrEmpty() || nonce.length > 128
        ) return null
        return Target(root, table, nonce)
    }

    /**
     * Repeats the target fields so the receiver can match the command to the handshake; the
     * evidence travels as JSON text.
     */
    fun command(target: Target, sequence: Long, evidence: ShapeInputEvidence): Bundle = Bundle().apply {
        putString(NONCE, target.nonce)
        putString(ROOT, target.root)
        putString(TABLE, target.table)
        putLong(SEQUENCE, sequence)
        putString(EVIDENCE, ShapeInputEvidenceJson.encode(evidence))
    }
}
