/*
 * Adds a long-press edit bar (select all, cut, copy, paste) to EditText fields, shown in a
 * PopupWindow hosted on the input method window. For each field, bind installs four pieces: a
 * touch listener that records the press offset and focuses the field, a GestureDetector that turns
 * a long press into performLongClick, a long-click listener that selects a word and calls show,
 * and a detach listener that cancels the gesture and dismisses the bar. At most one bar is held in
 * popup, and show dismisses any earlier one first. editable gates every edit, activate runs before
 * each edit, and notice reports refusals and failures.
 */
package app.tellerel.ime

import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.inputmethodservice.InputMethodService
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow

/**
 * Long-press edit panel (select all / cut / copy / paste) for text fields in the
 * AI editor. When the panel cannot be shown it is dismissed and a notice is shown.
 */
internal class AiEditorContextMenu(
    private val context: InputMethodService,
    private val editable: () -> Boolean,
    private val activate: (EditText) -> Unit,
    private val notice: (String) -> Unit
) {
    /**
     * The single live bar; it is assigned before showAtLocation and cleared by dismiss.
     */
    private var popup: PopupWindow? = null

    private val density = context.resources.displayMetrics.density
    /**
     * Truncates toward zero; e.g. 52 dp at density 2.75 gives 143 px.
     */
    private fun dp(value: Int): Int = (value * density).toInt()

    fun dismiss() {
        popup?.dismiss()
        popup = null
    }

    fun bind(field: EditText) {
        // Per-field state captured by the touch and long-click listeners below, which read and
        // write it in turn.
        var pressing = false
        var pressOffset = 0
        var dragging = false
        val gesture = GestureDetector(
            context,
            object : GestureDetector.SimpleOnGestureListener() {
                // Returning true on down keeps the detector tracking the gesture, so onLongPress
                // can fire.
                override fun onDown(event: MotionEvent): Boolean = true

                override fun onLongPress(event: MotionEvent) {
                    // Sends the detector's long press through performLongClick, so touch and
                    // non-touch long clicks reach the same listener.
                    field.performLongClick()
                }
            }
        )
        field.isLongClickable = true
        // Touch events are consumed only after a long press has opened the panel.
        field.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // A new press dismisses any panel left from the previous long press.
                    dismiss()
                    dragging = false
                    pressing = true
                    // The finger-down offset is kept so the word selection targets the pressed
                    // word rather than the caret.
                    pressOffset = field.getOffsetForPosition(event.x, event.y)
                    if (editable()) {
                        // Keep parent views from intercepting the gesture.
                        field.parent?.requestDisallowInterceptTouchEvent(true)
                        field.requestFocus()
                        activate(field)
                    }
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    pressing = false
                    // Clearing pressing makes a later non-touch long click fall back to the caret
                    // position.
                    field.parent?.requestDisallowInterceptTouchEvent(false)
                }
            }
            // Every event goes to the detector. Returning dragging means the field handles touches
            // normally until a long press opens the bar, and after that the rest of the gesture is
            // consumed.
            gesture.onTouchEvent(event)
            dragging
        }
        field.setOnLongClickListener {
            // Every branch returns true, consuming the long click, including this one where a bar
            // from the same gesture is already showing.
            if (dragging && popup?.isShowing == true) return@setOnLongClickListener true
            if (!field.isAttachedToWindow || !field.isShown) return@setOnLongClickListener true
            if (!editable() || !field.isEnabled) {
                notice("请先完成当前编码或处理，再编辑文字")
                return@setOnLongClickListener true
            }
            dragging = true
            field.requestFocus()
            activate(field)
            // Without a selection, select the word at the press position, or at
            // the caret when the long click did not come from a touch.
            if (field.selectionStart == field.selectionEnd && field.text.isNotEmpty()) {
                val anchor = if (pressing) pressOffset else field.selectionStart
                val word = AiEditorSelection.word(field.text.toString(), anchor)
                // word returns an end-exclusive range, so last + 1 is the exclusive end; e.g. "ab
                // cd" at offset 4 gives 3..<5 and selects 3 to 5.
                field.setSelection(word.first, word.last + 1)
            }
            show(field)
            true
        }
        field.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) = Unit
            override fun onViewDetachedFromWindow(view: View) {
                // A synthetic CANCEL resets the detector so a pending long press cannot fire for a
                // detached view.
                val cancel = MotionEvent.obtain(
                    0L,
                    0L,
                    MotionEvent.ACTION_CANCEL,
                    0f,
                    0f,
                    0
                )
                try {
                    gesture.onTouchEvent(cancel)
                } finally {
                    // An obtained MotionEvent must be recycled, and finally does this even if
                    // onTouchEvent throws.
                    cancel.recycle()
                }
                dismiss()
            }
        })
    }

    private fun show(field: EditText) {
        dismiss()
        val textColorValue = field.currentTextColor
        // The RGB sum ranges from 0 to 765; below 384 counts as dark text on a light bar, so black
        // text (0) gets the near-white surface and white text (765) the dark one.
        val luminance = Color.red(textColorValue) + Color.green(textColorValue) + Color.blue(textColorValue)
        val surfaceColor = if (luminance < 384) 0xFFFCFCFF.toInt() else 0xFF303139.toInt()
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(4), dp(3), dp(4), dp(3))
            contentDescription = "文字编辑菜单"
        }
        // The root width minus 24 dp, clamped to 200 to 360 dp; e.g. 1080 px at density 3 gives
        // 1008, which lies within 600 to 1080.
        val desiredWidth = (field.rootView.width - dp(24)).coerceAtLeast(dp(200)).coerceAtMost(dp(360))
        // A non-focusable popup leaves focus, and with it the selection, on the field.
        val window = PopupWindow(row, desiredWidth, dp(52), false).apply {
            setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG)
            setIsLaidOutInScreen(true)
            setAttachedInDecor(false)
            inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
            isOutsideTouchable = true
            elevation = dp(8).toFloat()
            setBackgroundDrawable(
                GradientDrawable().apply {
                    setColor(surfaceColor)
                    cornerRadius = dp(12).toFloat()
                }
            )
        }
        // True only for a non-empty selection; selectionStart is -1 when there is none.
        fun canEdit(): Boolean = field.selectionStart >= 0 && field.selectionStart != field.selectionEnd
        listOf(
            "全选" to android.R.id.selectAll,
            "剪切" to android.R.id.cut,
            "复制" to android.R.id.copy,
            "粘贴" to android.R.id.paste
        ).forEach { (label, id) ->
            Button(context).apply {
                text = label
                contentDescription = label
                textSize = 14f
                isAllCaps = false
                // Non-focusable buttons keep taps from moving focus away from the field.
                isFocusable = false
                minWidth = 0
                minimumWidth = 0
                setPadding(0, 0, 0, 0)
                setTextColor(textColorValue)
                setBackgroundColor(Color.TRANSPARENT)
                isEnabled = when (id) {
                    android.R.id.selectAll -> field.text.isNotEmpty()
                    android.R.id.cut, android.R.id.copy -> canEdit()
                    else -> true
                }
                setOnClickListener {
                    if (editable() && field.isEnabled && field.isAttachedToWindow) {
                        field.requestFocus()
                        activate(field)
                        // Runs the standard text action on the field; false means nothing was
                        // done, and the user gets a notice.
                        val handled = field.onTextContextMenuItem(id)
                        if (!handled) {
                            notice(
                                if (id == android.R.id.paste) "剪贴板没有可粘贴的文字"
                                else "请先选中文字"
                            )
                        }
                        if (id == android.R.id.selectAll) {
                            // Re-show the panel for the new selection.
                            show(field)
                        } else {
                            dismiss()
                        }
                    } else {
                        dismiss()
                    }
                }
                row.addView(
                    this,
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                )
            }
        }

        val local = Rect()
        field.getLocalVisibleRect(local)
        val location = IntArray(2)
        field.getLocationOnScreen(location)
        // Converts the visible rect from view-local to screen coordinates so it matches the
        // display frame.
        local.offset(location[0], location[1])
        val root = Rect()
        field.rootView.getWindowVisibleDisplayFrame(root)
        val maxX = (root.right - desiredWidth).coerceAtLeast(root.left)
        // Keeps the bar inside the frame horizontally; maxX never drops below left, even when the
        // frame is narrower than the bar.
        val x = local.left.coerceIn(root.left, maxX)
        // Place the bar above the field, clamped to the visible display frame.
        val maxY = (root.bottom - dp(52)).coerceAtLeast(root.top)
        // 58 dp is the 52 dp bar plus a 6 dp gap; with no room above, y clamps to root.top and the
        // bar may cover the field.
        val y = (local.top - dp(58)).coerceIn(root.top, maxY)
        // Assigned before showing so dismiss in the failure branch can still clear it.
        popup = window
        // Host the popup on the input method window's decor view.
        val host = context.window?.window?.decorView
        // runCatching turns a throwing showAtLocation into a failure; a missing host and a failed
        // show are handled the same way.
        if (host == null || !runCatching { window.showAtLocation(host, Gravity.TOP or Gravity.LEFT, x, y) }.isSuccess) {
            dismiss()
            notice("当前窗口无法显示编辑菜单，请重新打开AI窗口")
        }
    }
}
