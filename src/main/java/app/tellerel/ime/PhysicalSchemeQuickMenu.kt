/*
 * Keeps at most one open menu, either the fixed auxiliary-code choices or a caller-supplied shape
 * list, and pages it five items at a time. The open calls load the choices and put focus on the
 * first selected item. handleEvent turns each key into an Effect for the caller and moves focus,
 * page or selection through pick, moveFocus and page. dismiss clears all fields, and state is
 * rebuilt from them on every read.
 */
package app.tellerel.ime

/** F10-F12 候选弹窗状态机；不持有 UI 对象，只返回数字选择、翻页和二次键盘事件。 */
class PhysicalSchemeQuickMenu {
  enum class Kind { AUXILIARY, SHAPES }
  enum class Key { F10, F11, F12, DIGIT, UP, DOWN, ENTER, PAGE_UP, PAGE_DOWN, ESCAPE, OTHER }

  data class Item(val id: String, val label: String, val selected: Boolean = false)

  data class Entry(val number: Int, val absoluteIndex: Int, val item: Item, val focused: Boolean)

  data class State(
    val kind: Kind,
    val items: List<Entry>,
    val pageIndex: Int,
    val pageCount: Int,
    val totalCount: Int,
  )

  sealed interface Effect {
    data object PassThrough : Effect
    data object Consumed : Effect
    data class Updated(val state: State) : Effect
    data class Picked(val kind: Kind, val item: Item) : Effect
    data object OpenAux : Effect
    data object OpenShapes : Effect
    data object RequestToggle : Effect
  }

  private var kind: Kind? = null
  private var choices: List<Item> = emptyList()
  private var pageIndex = 0
  private var focusedIndex = 0
  /**
   * Null while no menu is open. pageCount is never below 1: with 0 items it is 1, and with 7 items
   * it is (7+4)/5 = 2. Entry numbers run from 1 within the page.
   */
  val state get() = kind?.let { k ->
    val start = pageIndex * PAGE_SIZE
    val total = choices.size
    val items = choices.drop(start).take(PAGE_SIZE).mapIndexed { i, item ->
      val abs = start + i
      Entry(i + 1, abs, item, abs == focusedIndex)
    }
    State(k, items, pageIndex, ((total.coerceAtLeast(1) + PAGE_SIZE - 1) / PAGE_SIZE), total)
  }

  fun openAuxiliary(currentId: String): State = open(Kind.AUXILIARY, listOf(
      Item(AUX_OFF, "关闭辅助码", currentId == AUX_OFF),
      Item(AUX_DIRECT, "直接辅助码", currentId == AUX_DIRECT),
      Item(AUX_INDIRECT, "间接辅助码", currentId == AUX_INDIRECT),
    ))

  fun openShapes(items: List<Item>, includeAllEntry: Boolean = true): State = open(
    Kind.SHAPES,
    items.filter { it.id.isNotBlank() && it.id != ALL_SHAPES_ID }.distinctBy { it.id } +
      if (includeAllEntry) listOf(Item(ALL_SHAPES_ID, "全部已安装形码…")) else emptyList(),
  )

  private fun open(menuKind: Kind, items: List<Item>): State {
    kind = menuKind
    choices = items.toList()
    // indexOfFirst gives -1 when nothing is selected, so focus falls back to 0. The page follows
    // focus, so focus 7 opens page 1.
    focusedIndex = choices.indexOfFirst { it.selected }.coerceAtLeast(0)
    pageIndex = focusedIndex / PAGE_SIZE
    return requireNotNull(state)
  }

  fun handleEvent(key: Key, number: Int = 0, modified: Boolean = false, repeat: Boolean = false): Effect {
    // Any modified key closes the menu and is passed on.
    if (modified) { dismiss(); return Effect.PassThrough }
    when (key) {
      // A held F10–F12 is swallowed without closing the menu, so it does not re-trigger.
      Key.F10 -> { if (repeat) return Effect.Consumed; dismiss(); return Effect.RequestToggle }
      Key.F11 -> { if (repeat) return Effect.Consumed; dismiss(); return Effect.OpenAux }
      Key.F12 -> { if (repeat) return Effect.Consumed; dismiss(); return Effect.OpenShapes }
      else -> if (kind == null) return Effect.PassThrough
    }
    // Unknown keys close the menu even on repeat, because this check runs before the repeat check.
    if (key == Key.OTHER) { dismiss(); return Effect.PassThrough }
    if (repeat) return Effect.Consumed
    when (key) {
      Key.ESCAPE -> { dismiss(); return Effect.Consumed }
      // Digits address the current page, so page 1 with digit 3 picks index 7. Other digits are
      // consumed.
      Key.DIGIT -> return if (number in 1..PAGE_SIZE) pick(pageIndex * PAGE_SIZE + number - 1) else Effect.Consumed
      Key.ENTER -> return pick(focusedIndex)
      Key.UP -> return moveFocus(-1)
      Key.DOWN -> return moveFocus(1)
      Key.PAGE_UP -> return page(false)
      Key.PAGE_DOWN -> return page(true)
      else -> Unit
    }
    return Effect.PassThrough
  }

  fun pick(absoluteIndex: Int): Effect {
    val menuKind = kind ?: return Effect.PassThrough
    // A digit past the end of the list is consumed and the menu stays open.
    val item = choices.getOrNull(absoluteIndex) ?: return Effect.Consumed
    dismiss()
    return Effect.Picked(menuKind, item)
  }

  fun page(forward: Boolean): Effect {
    if (kind == null) return Effect.PassThrough
    // Paging keeps the focus column: focus 7 paged forward becomes 12, clamped to the last item.
    // At either end the page is unchanged but Updated is still returned.
    val skip = focusedIndex % PAGE_SIZE
    val maxPage = ((choices.size - 1).coerceAtLeast(0)) / PAGE_SIZE
    val next = (pageIndex + if (forward) 1 else -1).coerceIn(0, maxPage)
    if (next != pageIndex) {
      pageIndex = next
      focusedIndex = (pageIndex * PAGE_SIZE + skip).coerceAtMost((choices.size - 1).coerceAtLeast(0))
    }
    return Effect.Updated(requireNotNull(state))
  }

  private fun moveFocus(delta: Int): Effect {
    // Focus stops at both ends without wrapping, and the page follows it.
    focusedIndex = (focusedIndex + delta).coerceIn(0, (choices.size - 1).coerceAtLeast(0))
    pageIndex = focusedIndex / PAGE_SIZE
    return Effect.Updated(requireNotNull(state))
  }

  /**
   * Returns whether a menu had been open.
   */
  fun dismiss(): Boolean { val was = kind != null; kind = null; choices = emptyList(); focusedIndex = 0; pageIndex = 0; return was }

  companion object {
    const val PAGE_SIZE = 5
    const val AUX_OFF = "off"
    const val AUX_DIRECT = "direct"
    const val AUX_INDIRECT = "indirect"
    const val ALL_SHAPES_ID = "__all_shapes__"
  }
}
