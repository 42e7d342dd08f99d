/*
 * Moves the blocking store import onto the IO dispatcher and returns its result to the suspended
 * caller.
 */
package app.tellerel.ime

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the font import on IO.
internal class FontImportWork(
  private val fontStore: ExternalFontStore,
  private val uris: List<Uri>,
) {
  suspend operator fun invoke(): ExternalFontStore.ImportResult =
    withContext(Dispatchers.IO) { fontStore.import(uris) }
}
