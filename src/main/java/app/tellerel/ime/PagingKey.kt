/*
 * Captures the parts of an Android KeyEvent that paging needs (key code, modifier bits, device,
 * action, repeat and cancellation) as a plain comparable value; PagingChord checks the key and
 * device against it.
 */
package app.tellerel.ime

import android.view.KeyEvent

/** Snapshot of a key event used for paging. */
data class PagingKey(
    val key: Int,
    val modifiers: Int = 0,
    val deviceId: Int = 0,
    val device: String = "",
    val down: Boolean = true,
    val repeat: Int = 0,
    val canceled: Boolean = false,
) {
  companion object {
    const val MODIFIERS = KeyEvent.META_SHIFT_ON or KeyEvent.META_ALT_ON or KeyEvent.META_SYM_ON or KeyEvent.META_CTRL_ON

    /**
     * META_META_ON is outside MODIFIERS; includeDevice = false leaves device empty, which matches
     * only chords that have no device.
     */
    fun from(event: KeyEvent, includeDevice: Boolean = true): PagingKey = PagingKey(
        event.keyCode,
        (if (event.isShiftPressed) KeyEvent.META_SHIFT_ON else 0) or
            (if (event.isAltPressed) KeyEvent.META_ALT_ON else 0) or
            (if (event.isSymPressed) KeyEvent.META_SYM_ON else 0) or
            (if (event.isCtrlPressed) KeyEvent.META_CTRL_ON else 0) or
            (if (event.isMetaPressed) KeyEvent.META_META_ON else 0),
        event.deviceId,
        if (includeDevice) event.device?.descriptor.orEmpty() else "",
        event.action == KeyEvent.ACTION_DOWN,
        event.repeatCount,
        event.isCanceled,
    )
  }
}
