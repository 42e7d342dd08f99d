package app.tellerel.ime

/**
 * Requesting the panel that is already shown returns to [letters]; any other request switches to it.
 */
object PanelTogglePolicy {
  /**
   * Uses equals, so requesting letters while letters is current stays on letters.
   */
  fun <T> target(current: T, requested: T, letters: T): T =
      if (current == requested) letters else requested
}
