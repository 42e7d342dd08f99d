/*
 * Reads a content URI as UTF-8 text on IO and decodes it into language labels, returning the
 * outcome as a Result.
 */
package app.tellerel.ime

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads and decodes the picked label file on IO.
internal class LabelImportReader(
  private val context: Context,
  private val uri: Uri,
) {
  suspend operator fun invoke(): Result<SecondaryLabelCodec.LanguageLabels> =
    withContext(Dispatchers.IO) {
      runCatching {
        val text =
          context.contentResolver.openInputStream(uri)
            ?.bufferedReader(Charsets.UTF_8)
            ?.use { it.readText() }
            ?: error("无法读取文件")
        // getOrThrow rethrows a decode failure inside runCatching, so read and decode errors come
        // back as the same kind of failed Result.
        SecondaryLabelCodec.decodeBundle(text).getOrThrow()
      }
    }
}
