/*
 * Turns an editor's imeOptions and inputType into an Enter label and an IME action code, which is
 * null when no explicit action applies.
 */
package app.tellerel.ime

import android.view.inputmethod.EditorInfo

/** 回车键行为判定。 */
object EnterKeyPolicy {
    data class Decision(val label: String, val editorAction: Int?)

    /**
     * 文本发送、提交等动作必须来自明确的编辑器标记。不能把任意 editorInfo.label
     * 当成发送语义，否则普通“完成”按钮会被误执行为提交。
     */
    fun decide(imeOptions: Int, inputType: Int, fallback: String = "回车"): Decision {
        /**
         * These flags override any action bits, so a multi-line field marked IME_ACTION_SEND still
         * gets 换行.
         */
        if (imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0 ||
            inputType and EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE != 0
        ) {
            return Decision("换行", null)
        }
        /**
         * Action values without a case here, such as NONE or UNSPECIFIED, get the fallback label
         * and no action.
         */
        val action = imeOptions and EditorInfo.IME_MASK_ACTION
        return when (action) {
            EditorInfo.IME_ACTION_GO -> Decision("前往", action)
            EditorInfo.IME_ACTION_SEARCH -> Decision("搜索", action)
            EditorInfo.IME_ACTION_SEND -> Decision("发送", action)
            EditorInfo.IME_ACTION_NEXT -> Decision("下一项", action)
            EditorInfo.IME_ACTION_DONE -> Decision("完成", action)
            EditorInfo.IME_ACTION_PREVIOUS -> Decision("上一项", action)
            else -> Decision(fallback, null)
        }
    }
}
