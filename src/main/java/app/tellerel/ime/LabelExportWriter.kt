/*
 * Writes a string to a content URI on IO and reports the outcome as a Result.
 */
package app.tellerel.ime

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Writes the encoded labels to the picked file on IO.
internal class LabelExportWriter(
  private val context: Context,
  private val uri: Uri,
  private val encoded: String,
) {
  suspend operator fun invoke(): Result<Unit> =
    withContext(Dispatchers.IO) {
      runCatching {
        // Mode "wt" truncates, so an older longer file keeps no leftover bytes. A null stream
        // raises an error that runCatching turns into a failure.
        context.contentResolver.openOutputStream(uri, "wt")
          ?.bufferedWriter(Charsets.UTF_8)
          ?.use { it.write(encoded) }
          ?: error("无法写入文件")
      }
    }
}
