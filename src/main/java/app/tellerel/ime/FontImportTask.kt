/*
 * Imports fonts off the main thread and publishes the outcome into three Compose state holders.
 * The list, the message and the busy flag are written in that order, so the busy flag clears only
 * after the other two are set.
 */
package app.tellerel.ime

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Imports the picked fonts, reloads the font list on IO and updates the page state.
internal class FontImportTask(
  private val settings: Settings,
  private val fontStore: ExternalFontStore,
  private val uris: List<Uri>,
  private val fonts: MutableState<List<ExternalFontStore.Entry>>,
  private val fontMessage: MutableState<String>,
  private val importingFonts: MutableState<Boolean>,
) {
  suspend fun start() {
    val result = FontImportWork(fontStore = fontStore, uris = uris)()
    // Settings are notified only when at least one font was imported, but a zero count still
    // refreshes the list and message below.
    if (result.imported > 0) settings.notifyExternalFontsChanged()
    // The list is re-read from the store on IO rather than taken from the result.
    setFonts(fonts, withContext(Dispatchers.IO) { fontStore.entries() })
    setFontMessage(fontMessage, result.message())
    setImportingFonts(importingFonts, false)
  }
}

internal fun setFonts(fonts: MutableState<List<ExternalFontStore.Entry>>, value: List<ExternalFontStore.Entry>) { fonts.value = value }

internal fun setFontMessage(fontMessage: MutableState<String>, value: String) { fontMessage.value = value }

internal fun setImportingFonts(importingFonts: MutableState<Boolean>, value: Boolean) { importingFonts.value = value }
