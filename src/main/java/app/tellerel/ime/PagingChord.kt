/*
 * Holds a letter-key paging shortcut with a modifier mask and an optional device descriptor, and
 * converts it to and from a pipe-separated string; decode returns a chord only when valid accepts
 * it.
 */
package app.tellerel.ime

import android.view.KeyEvent

/** Immutable paging shortcut on a raw Android key code. */
data class PagingChord(val key: Int, val modifiers: Int, val device: String = "") {
  /** Serialized as "key|modifiers|device". */
  fun encode(): String = listOf(key.toString(), modifiers.toString(), device).joinToString("|")

  /**
   * Banning '|' in device keeps the encoded form splitting into exactly three fields.
   */
  fun valid(): Boolean =
      key in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z &&
          modifiers != 0 && modifiers and PagingKey.MODIFIERS.inv() == 0 &&
          device.length <= 256 && device.none { it == '|' || it.isISOControl() }

  /** An empty device matches events from any device. */
  fun matches(event: PagingKey, effectiveModifiers: Int): Boolean =
      key == event.key && modifiers == effectiveModifiers && (device.isEmpty() || device == event.device)

  companion object {
    fun decode(raw: String?): PagingChord? {
      if (raw == null || raw.length > 300) return null
      val parts = raw.split('|')
      // Example: "29|4096|" splits into three parts with an empty device, which matches any
      // device.
      if (parts.size != 3) return null
      val key = parts[0].toIntOrNull() ?: return null
      val modifiers = parts[1].toIntOrNull() ?: return null
      return PagingChord(key, modifiers, parts[2]).takeIf(PagingChord::valid)
    }
  }
}
