package app.tellerel.ime

/**
 * 键盘上的一个键。
 *
 * - `main` / `sub` 是键面上的主标与副标；`sub` 空表示无副标
 * - `action` 是点按时的动作；`NONE` = 虚位
 * - `payload` 是动作携带的数据；空 = 用键面本身；`hold`/`trailing` 是长按与滑动的动作
 * - `subAction` / `subPayload` 是点副标时走的动作
 * - `tile` —— 可点按的标签块
 * - `glyph` —— 键面显示的图标名
 * - `selected` —— 亮态（仅显示）
 * - `workshopId` / `workshopLabel` / `workshopSecondary` / `workshopHeight` / `workshopFrame` —— 店铺键的标识、显示与尺寸
 */
data class Key(
    val main: String,
    val sub: String = "",
    val action: KeyAction = KeyAction.CHAR,
    val weight: Float = 1f,
    val wide: Boolean = false,
    val payload: String = "",
    val longPressAction: KeyAction = KeyAction.NONE,
    val longPressActions: List<KeyAction> = emptyList(),
    val enterRole: Int = 1,
    val pinned: Boolean = false,
    val code: String = "",
    val subAction: KeyAction = KeyAction.CHAR_ASCII,
    val subPayload: String = "",
    val autoSubcaption: Boolean = false,
    val glyph: String = "",
    val selected: Boolean = false,
    val workshopId: String = "",
    val workshopLabel: String? = null,
    val workshopSecondary: String? = null,
    val workshopHeight: Float = 1f,
    val workshopFrame: WorkshopFrame? = null,
) {
    /** 这个键是否有副标动作：sub 非空、subAction 不是默认值，或 subPayload 非空 */
    val hasSubAction: Boolean
        get() = sub.isNotEmpty() || subAction != KeyAction.CHAR_ASCII || subPayload.isNotEmpty()

    /** 长按是否启用连发：仅退格、向前删除与光标方向键 */
    val repeatable: Boolean
        get() = action == KeyAction.BACKSPACE ||
            action == KeyAction.DELETE_FORWARD ||
            action == KeyAction.CURSOR_LEFT ||
            action == KeyAction.CURSOR_RIGHT ||
            action == KeyAction.CURSOR_UP ||
            action == KeyAction.CURSOR_DOWN
}
