/*
 * Ends a DisposableEffect by removing the given observer from the owner's lifecycle; with a null
 * owner, disposal does nothing.
 */
package app.tellerel.ime

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class AdvancedEditPageDisposable(
    private val lifecycleOwner: LifecycleOwner?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner?.lifecycle?.removeObserver(observer)
    }
}
