/*
 * Lists the actions a Key can carry for a tap, a long press and a sub-caption tap. Key defaults a
 * tap to CHAR, a long press to NONE and a sub-caption tap to CHAR_ASCII, and its hasSubAction
 * counts any sub action other than CHAR_ASCII as present.
 */
package app.tellerel.ime

enum class KeyAction {
    /** 虚位：不响应点按 */
    NONE,
    /**
     * CHAR_ASCII is the Key.subAction default, so choosing it alone leaves hasSubAction false.
     * BACKSPACE is one of the actions that Key.repeatable lets repeat on long press.
     */
    CHAR, CHAR_ASCII, LITERAL, CHAR_PAIR, CHAR_UNPAIRED, SPACE, BACKSPACE, ENTER, AI_POLISH, SHIFT,
    SYMBOLS, NUMBERS,
    /** 切换输入语言 */
    LANGUAGE,
    /** 计算器面板 */
    CALCULATOR,
    /** 切换输入模式 */
    INPUT_MODE,
    /** 反查模式 */
    REVERSE_LOOKUP,
    LETTERS,
    SHORTCUT_PAGE, SHORTCUT_PICK_SKIN, WORKSHOP_SYNC, WORKSHOP_COMMAND, SHORTCUT_PICK_SIMPLE_BW_LAYOUT,
    SHORTCUT_PICK_CODE_DISPLAY, SHORTCUT_PICK_LAYOUT,
    SHORTCUT_PICK_SHAPE, SHORTCUT_PICK_PINYIN, SHORTCUT_PICK_AUX_MODE, SHORTCUT_PICK_CHARACTER_SCOPE,
    SHORTCUT_TOGGLE_NON_GENERAL, SHORTCUT_SKIN,
    SHORTCUT_CODE_DISPLAY,
    SHORTCUT_KEYBOARD_SMALLER, SHORTCUT_KEYBOARD_BIGGER, SHORTCUT_KEYBOARD_LOWER, SHORTCUT_KEYBOARD_RAISE,
    SHORTCUT_SIZE_RESET, SHORTCUT_CANDIDATE_SMALLER, SHORTCUT_CANDIDATE_BIGGER,
    SHORTCUT_SETTINGS, SHORTCUT_RESTORE_WORDS,
    PANEL_CURSOR, PANEL_CLIPBOARD, PANEL_RESIZE,
    /**
     * Key.repeatable lets the four direction actions repeat on long press, but not CURSOR_HOME or
     * CURSOR_END.
     */
    CURSOR_LEFT, CURSOR_RIGHT, CURSOR_UP, CURSOR_DOWN, CURSOR_HOME, CURSOR_END,
    /** 清空编辑区 */
    EDIT_CLEAR,
    /**
     * Of the actions on this line, only DELETE_FORWARD repeats on long press under Key.repeatable.
     */
    DELETE_FORWARD, EDIT_SELECT_ALL, EDIT_CUT, EDIT_COPY, EDIT_PASTE,
    /** 候选选词 / 翻页 / 折叠展开 */
    CAND_PICK, CAND_PREV_PAGE, CAND_NEXT_PAGE, CAND_COLLAPSE,
    T9_LETTERS, T9_COMBINATION,
    T9_SPLIT,
    /** 清空编码区 */
    COMPOSING_CLEAR,
    SHORTCUT_LAYOUT,
    /** 符号分类切换 */
    SYMBOL_CATEGORY,
    EMOJI_PICK,
    EMOJI_KIND,
    EMOJI_GROUP,
    PANEL_EMOJI,
    PANEL_KAOMOJI,
    /** 剪贴板条目 */
    CLIP_ITEM,
    CLIP_DELETE, CLIP_PIN, CLIP_SAVE_PHRASE, PHRASE_PROMOTE, PHRASE_ADD_FROM_INPUT,
    /** 清空剪贴历史 */
    CLIP_CLEAR,
    /** 剪贴板面板页签 */
    CLIP_TAB,
    PHRASE_ADD_FROM_CLIPBOARD,
    PHRASE_DELETE,
    /** 长按菜单「提前」 */
    MENU_PROMOTE,
    /** 长按菜单「挪到」 */
    MENU_MOVE_TO,
    /** 长按菜单「删除」 */
    MENU_DELETE,
    /** 长按菜单里的删除确认 */
    MENU_DELETE_CONFIRM,
    /** 长按菜单里的取消 */
    MENU_CANCEL,
    /** 单独发副标 */
    SUB,
    /** 退格键滑动清空 */
    BACKSPACE_SWIPE_CLEAR,
    /** 撤销 */
    EDIT_UNDO,
    /** 重做 */
    EDIT_REDO
}
