/*
 * Installs a prepared temporary file onto a target path, and skips the replacement when the two
 * files already hold identical bytes. installPrepared first calls sameContents. If the bytes
 * match, it only deletes the temporary copy. Otherwise it removes the old target and renames the
 * temporary file onto it.
 */
package app.tellerel.ime

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

object BundledAssetReplacement {
    @Throws(IOException::class)
    fun sameContents(first: File, second: File): Boolean {
        // Non-files and files of different lengths return false without opening any stream, so a
        // missing target always counts as different.
        if (!first.isFile || !second.isFile || first.length() != second.length()) return false
        BufferedInputStream(FileInputStream(first)).use { left ->
            BufferedInputStream(FileInputStream(second)).use { right ->
                val leftBuffer = ByteArray(64 * 1024)
                val rightBuffer = ByteArray(leftBuffer.size)
                while (true) {
                    val leftCount = left.read(leftBuffer)
                    val rightCount = right.read(rightBuffer)
                    if (leftCount != rightCount) return false
                    // A negative count means both streams ended together after every earlier chunk
                    // matched.
                    if (leftCount < 0) return true
                    for (index in 0 until leftCount) {
                        if (leftBuffer[index] != rightBuffer[index]) return false
                    }
                }
            }
        }
    }

    @Throws(IOException::class)
    fun installPrepared(temporary: File, target: File) {
        // An empty or missing temporary file raises IllegalStateException before the target is
        // touched.
        check(temporary.isFile && temporary.length() > 0L) { "资源为空" }
        if (sameContents(temporary, target)) {
            check(temporary.delete()) { "无法移除已核对的临时文件" }
            return
        }
        // The old target is deleted before the rename, and a failed delete or rename raises
        // IllegalStateException.
        if (target.exists()) check(target.delete()) { "无法替换旧文件" }
        check(temporary.renameTo(target)) { "临时文件无法就位" }
    }
}
