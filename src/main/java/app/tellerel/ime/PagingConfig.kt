package app.tellerel.ime

import android.view.KeyEvent

/** Paging-shortcut configuration. */
data class PagingConfig(
    val enabled: Boolean = false,
    val layout: String = "left",
    val previous: PagingChord? = null,
    val next: PagingChord? = null,
) {
  /**
   * Resolved once at construction. Preset layouts ignore previous and next. Custom gives null
   * unless both chords are valid and distinguishable, and unknown layouts give null.
   */
  private val resolvedBindings: Pair<PagingChord, PagingChord>? = when (layout) {
    "right" -> PagingChord(KeyEvent.KEYCODE_Q, KeyEvent.META_SYM_ON) to PagingChord(KeyEvent.KEYCODE_W, KeyEvent.META_SYM_ON)
    "left" -> PagingChord(KeyEvent.KEYCODE_O, KeyEvent.META_SYM_ON) to PagingChord(KeyEvent.KEYCODE_P, KeyEvent.META_SYM_ON)
    "custom" -> if (previous != null && previous.valid() && next != null && next.valid() &&
        // Identical key and modifiers are allowed only when both chords are scoped
        // to different devices.
        (previous.key != next.key || previous.modifiers != next.modifiers ||
            previous.device.isNotEmpty() && next.device.isNotEmpty() && previous.device != next.device)
    ) previous to next else null
    else -> null
  }

  /**
   * Null means this configuration has no usable paging shortcuts.
   */
  fun bindings(): Pair<PagingChord, PagingChord>? = resolvedBindings

  /** Paging stays enabled only in full keyboard mode. */
  fun forFullKeyboardMode(fullKeyboard: Boolean): PagingConfig = copy(enabled = enabled && fullKeyboard)
}
