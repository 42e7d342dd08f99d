/*
 * Presents a keyboard drawn on one canvas to accessibility services as a set of virtual views
 * built from the `elements` list, which is read again on every lookup. Hit tests, node contents
 * and actions all resolve ids against that current list, so ids must stay stable while it is on
 * screen. Clicks from the accessibility service and lift-to-type activations on hover exit both go
 * through the `LiftToTypePolicy` instance. Scroll actions on the host are passed to the `scroll`
 * callback.
 */
package app.tellerel.ime

import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.customview.widget.ExploreByTouchHelper

/**
 * Exposes a custom-drawn keyboard to Android accessibility (TalkBack) as a tree of virtual
 * views. Each [Element] maps a rectangle of the canvas to a label and a click handler.
 */
class CanvasAccessibility(
    private val host: View,
    private val elements: () -> List<Element>,
    private val liftToType: () -> Boolean = { false },
    private val scroll: (Boolean) -> Boolean = { false },
) : ExploreByTouchHelper(host) {
    // One virtual view. Elements with a null `click` are announced as text and get no click
    // action.
    data class Element(
        val id: Int,
        val label: String,
        val bounds: RectF,
        val click: (() -> Unit)? = null,
        val longClick: (() -> Unit)? = null,
        val actions: List<Action> = emptyList(),
        val selected: Boolean = false,
    )

    // A custom accessibility action whose `id` is matched against the action id that the service
    // sends back.
    data class Action(
        val id: Int,
        val label: String,
        val run: () -> Unit,
    )

    private val lift = LiftToTypePolicy()
    private val accessibilityManager =
        host.context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager

    companion object {
        const val CUSTOM_ACTION_BASE = android.R.id.background
    }

    init {
        // Without this delegate the framework never asks the helper for the virtual tree, and the
        // keys stay invisible to the service.
        ViewCompat.setAccessibilityDelegate(host, this)
    }

    // When bounds overlap, the earlier element in the list wins.
    override fun getVirtualViewAt(x: Float, y: Float): Int =
        elements().firstOrNull { it.bounds.contains(x, y) }?.id ?: ExploreByTouchHelper.INVALID_ID

    override fun getVisibleVirtualViews(virtualViewIds: MutableList<Int>) {
        elements().forEach { virtualViewIds.add(it.id) }
    }

    override fun onPopulateNodeForVirtualView(virtualViewId: Int, node: AccessibilityNodeInfoCompat) {
        val element = elements().firstOrNull { it.id == virtualViewId }
        // For an id no longer in the list, the node gets a fixed placeholder label, empty bounds,
        // and is disabled and unfocusable.
        node.contentDescription = element?.label ?: "不可用"
        val bounds = Rect()
        // `roundOut` widens to whole pixels, e.g. (1.2, 3.7, 10.1, 20.0) becomes (1, 3, 11, 20),
        // so the node covers the whole drawn key.
        element?.bounds?.roundOut(bounds)
        node.setBoundsInParent(bounds)
        node.className = if (element?.click != null) "android.widget.Button" else "android.widget.TextView"
        node.isEnabled = element != null && host.isEnabled
        node.isFocusable = element != null
        node.isSelected = element?.selected == true
        if (element?.click != null) {
            node.isClickable = true
            node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK)
        }
        if (element?.longClick != null) {
            node.isLongClickable = true
            node.addAction(AccessibilityNodeInfoCompat.ACTION_LONG_CLICK)
        }
        element?.actions?.forEach { action ->
            node.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat(action.id, action.label))
        }
    }

    override fun onPerformActionForVirtualView(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
        // Runs before the lift check, so a disabled host never advances the policy's click state.
        if (!host.isEnabled) return false
        if (action == AccessibilityNodeInfoCompat.ACTION_CLICK &&
            !lift.allowClick(virtualViewId, SystemClock.uptimeMillis())
        ) {
            // A click the policy rejects is reported as handled but runs nothing.
            return true
        }
        val element = elements().firstOrNull { it.id == virtualViewId } ?: return false
        val operation = when (action) {
            AccessibilityNodeInfoCompat.ACTION_CLICK -> element.click
            AccessibilityNodeInfoCompat.ACTION_LONG_CLICK -> element.longClick
            else -> element.actions.firstOrNull { it.id == action }?.run
        } ?: return false
        // The event is sent before the handler runs.
        sendEventForVirtualView(
            virtualViewId,
            if (action == AccessibilityNodeInfoCompat.ACTION_LONG_CLICK)
                AccessibilityEvent.TYPE_VIEW_LONG_CLICKED
            else AccessibilityEvent.TYPE_VIEW_CLICKED,
        )
        operation()
        return true
    }

    override fun onPopulateNodeForHost(node: AccessibilityNodeInfoCompat) {
        super.onPopulateNodeForHost(node)
        // Exposes scrolling on the host node so the service can page the keyboard.
        node.addAction(AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD)
        node.addAction(AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD)
    }

    override fun performAccessibilityAction(host: View, action: Int, arguments: Bundle?): Boolean = when (action) {
        AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD -> scroll(true)
        // The callback's result is returned as the action's result.
        AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD -> scroll(false)
        else -> super.performAccessibilityAction(host, action, arguments)
    }

    /** On hover exit under touch exploration, lift-to-type may activate the clickable element under the finger. */
    fun hover(event: MotionEvent): Boolean {
        // The result of normal hover dispatch is returned whether or not a lift activation
        // follows.
        val handled = dispatchHoverEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_HOVER_EXIT) {
            // A missing AccessibilityManager counts as touch exploration being off.
            val touchExplorationEnabled = accessibilityManager?.let {
                it.isEnabled && it.isTouchExplorationEnabled
            } == true
            val canLiftToType = host.isEnabled && liftToType()
            val target = if (touchExplorationEnabled && canLiftToType) {
                elements().firstOrNull {
                    it.click != null && it.bounds.contains(event.x, event.y)
                }
            } else {
                null
            }
            // The policy receives every hover exit, even with no target, and returns the id to
            // activate or null.
            val tappedId = lift.onLift(
                touchExplorationEnabled,
                canLiftToType,
                target?.id,
                SystemClock.uptimeMillis(),
            )
            if (tappedId != null) {
                sendEventForVirtualView(tappedId, AccessibilityEvent.TYPE_VIEW_CLICKED)
                // The event uses the id the policy returned, but the handler invoked is always the
                // target's, so nothing runs when there is no target.
                target?.click?.invoke()
            }
        }
        return handled
    }
}
