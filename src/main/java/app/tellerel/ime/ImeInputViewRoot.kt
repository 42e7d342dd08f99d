/*
 * Root LinearLayout that lets ImePanelHeight.stabilize replace its measured height, carrying the
 * last stable height from one measure pass to the next. wantsExpandedHeight is polled on every
 * pass, and resetIdleStableHeight clears the carried height so the next pass starts fresh.
 */
package app.tellerel.ime

import android.content.Context
import android.widget.LinearLayout

/**
 * 输入法根 View：在 `onMeasure` 中经 [ImePanelHeight.stabilize] 稳定面板高度，
 * 吸收测量过程中的高度抖动。
 */
class ImeInputViewRoot(context: Context) : LinearLayout(context) {

    /** 是否需要保持展开高度的判定。 */
    var wantsExpandedHeight: () -> Boolean = { false }

    /** 跨测量事件保留的最近稳定高度。 */
    private var idleStableHeight: Int = 0

    fun resetIdleStableHeight() {
        idleStableHeight = 0
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val measuredHeight = measuredHeight
        val keepExpanded = wantsExpandedHeight()
        val (target, nextIdleHeight) = ImePanelHeight.stabilize(
            measuredHeight,
            idleStableHeight,
            keepExpanded
        )
        idleStableHeight = nextIdleHeight
        // A zero or negative target leaves the height measured by super in place.
        if (target != measuredHeight && target > 0) {
            // 用稳定后的高度覆盖本次测量结果
            setMeasuredDimension(measuredWidth, target)
        }
    }
}
