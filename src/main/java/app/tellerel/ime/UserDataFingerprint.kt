/*
 * Hashes the file listing of the pinyin and shape user-data trees with SHA-256 into a lowercase
 * hex string, so any added, removed, resized or re-timestamped file changes the result.
 */
package app.tellerel.ime

import java.io.File
import java.security.MessageDigest

internal object UserDataFingerprint {
    /** Stable identity for the user-data files without exposing file contents. */
    fun of(root: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        for (scheme in listOf("pinyin", "shape")) {
            File(root, "$scheme/user-data")
                .walkTopDown()
                .filter { it.isFile }
                .map { it.relativeTo(root).invariantSeparatorsPath to it }
                .sortedBy { it.first }
                .forEach { (relativePath, file) ->
                    digest.update(
                        "$relativePath\u0000${file.length()}\u0000${file.lastModified()}\n"
                            .toByteArray(Charsets.UTF_8),
                    )
                }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
