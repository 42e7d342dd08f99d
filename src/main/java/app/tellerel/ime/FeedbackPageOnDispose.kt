/*
 * Releases the preview sound player when the enclosing disposable effect leaves composition.
 */
package app.tellerel.ime

import androidx.compose.runtime.DisposableEffectResult

class FeedbackPageOnDispose(
  private val previewPlayer: KeySoundPlayer,
) : DisposableEffectResult {
  override fun dispose() {
    previewPlayer.release()
  }
}
