/*
 * Works out keyboard sizing ratios and a vertical scale that keeps the keyboard panel within a
 * fixed share of the screen height. The view-based pinnedScreenHeight reads the orientation, the
 * display metrics and, on Android R and later, the maximum window bounds. It picks a screen size
 * and hands it to the pure pinnedScreenHeight overload, which caches the short and long edges for
 * each orientation in the object's mutable fields. verticalScaleAtMeasure feeds that height into
 * verticalScale. The pinned fields are shared by every caller of this singleton, so new edges are
 * captured only after an orientation change or a call to resetPinnedScreenSize.
 */
package app.tellerel.ime

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Build
import android.view.View
import android.view.WindowManager

object KeyboardGeometry {
    /**
     * minKeyboardHeight and minCandidateBarHeight return these ratios, picking the tablet value
     * when the smallest width is at least TABLET_MIN_WIDTH_DP.
     */
    const val PHONE_MIN_KEYBOARD_HEIGHT_RATIO = 0.50f
    const val TABLET_MIN_KEYBOARD_HEIGHT_RATIO = 0.30f
    const val MAX_KEYBOARD_HEIGHT_RATIO = 0.85f
    const val PHONE_MIN_CANDIDATE_BAR_HEIGHT_RATIO = 0.12f
    const val TABLET_MIN_CANDIDATE_BAR_HEIGHT_RATIO = 0.08f
    const val MAX_CANDIDATE_BAR_HEIGHT_RATIO = 0.26f
    /**
     * verticalScale uses this to keep the panel within 62 percent of the screen height.
     */
    const val MAX_PANEL_SHARE = 0.62f
    const val MAX_LIFT_RATIO = 0.30f
    const val TABLET_MIN_WIDTH_DP = 600

    /**
     * Screen edges captured for the current orientation. They stay pinned until the orientation
     * changes or [resetPinnedScreenSize] clears them.
     */
    private var pinnedOrientation = Configuration.ORIENTATION_UNDEFINED
    /**
     * Zero means nothing is captured yet, and any non-positive edge forces a fresh capture.
     */
    private var pinnedShortEdge = 0
    private var pinnedLongEdge = 0

    fun resetPinnedScreenSize() {
        pinnedOrientation = Configuration.ORIENTATION_UNDEFINED
        pinnedShortEdge = 0
        pinnedLongEdge = 0
    }

    /** Vertical scale for [width], using the pinned screen height of the view's display. */
    fun verticalScaleAtMeasure(view: View, width: Int, totalRatio: Float): Float {
        return verticalScale(
            width = width,
            screenHeight = pinnedScreenHeight(view, width),
            totalRatio = totalRatio,
        )
    }

    fun pinnedScreenHeight(view: View, viewWidth: Int): Int {
        val orientation = view.resources.configuration.orientation
        val metrics = view.resources.displayMetrics
        // This is null below R or when no WindowManager is available, and the resulting zeros make
        // physicalScreenSize fall back to the display metrics.
        val bounds = maximumWindowBounds(view)
        val screenSize = physicalScreenSize(
            metricsWidth = metrics.widthPixels,
            metricsHeight = metrics.heightPixels,
            boundsWidth = bounds?.first ?: 0,
            boundsHeight = bounds?.second ?: 0,
        )
        return pinnedScreenHeight(
            orientation = orientation,
            viewWidth = viewWidth,
            widthPixels = screenSize.first,
            heightPixels = screenSize.second,
        )
    }

    @SuppressLint("NewApi")
    private fun maximumWindowBounds(view: View): Pair<Int, Int>? {
        // maximumWindowMetrics needs API 30 (R), so older devices return null here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val windowManager = view.context.getSystemService(WindowManager::class.java) ?: return null
        val bounds = windowManager.maximumWindowMetrics.bounds
        return bounds.width() to bounds.height()
    }

    fun physicalScreenSize(
        metricsWidth: Int,
        metricsHeight: Int,
        boundsWidth: Int,
        boundsHeight: Int,
    ): Pair<Int, Int> {
        // Both bounds must be positive to be used, so for example (0, 2400) falls back to the
        // metrics size.
        return if (boundsWidth > 0 && boundsHeight > 0) boundsWidth to boundsHeight
        else metricsWidth to metricsHeight
    }

    fun pinnedScreenHeight(
        orientation: Int,
        viewWidth: Int,
        widthPixels: Int,
        heightPixels: Int,
    ): Int {
        val shortEdge = minOf(widthPixels, heightPixels)
        val longEdge = maxOf(widthPixels, heightPixels)
        // After the first capture, later sizes for the same orientation are ignored even if they
        // differ, until the orientation changes or the edges are reset.
        if (
            orientation != pinnedOrientation ||
                pinnedShortEdge <= 0 ||
                pinnedLongEdge <= 0
        ) {
            pinnedOrientation = orientation
            pinnedShortEdge = shortEdge
            pinnedLongEdge = longEdge
        }
        // A view wider than 1.2 times the short edge is treated as spanning the long edge, so it
        // gets the short edge as its height. With edges 1080 and 2400 the threshold is 1080 + 216
        // = 1296: width 2400 gives 1080, and width 1080 gives 2400.
        return if (viewWidth > pinnedShortEdge + pinnedShortEdge / 5) pinnedShortEdge
        else pinnedLongEdge
    }

    /**
     * Scale of the short screen edge relative to [width]. With a positive [totalRatio] the scale is
     * further capped so the panel fits within [MAX_PANEL_SHARE] of the screen height.
     */
    fun verticalScale(width: Int, screenHeight: Int, totalRatio: Float = 0f): Float {
        // Non-positive sizes give a neutral scale of 1 instead of dividing by zero.
        if (width <= 0 || screenHeight <= 0) return 1f
        // Width 2400 with height 1080 gives 0.45, while width 1080 with height 2400 gives 1.
        val baseScale = minOf(width, screenHeight).toFloat() / width
        // Width 2400, height 1080 and totalRatio 0.85 give 1080 * 0.62 / 0.85 / 2400 ≈ 0.328,
        // which is below the base of 0.45, so 0.328 is used.
        val allowedScale = if (totalRatio > 0f) {
            ((screenHeight * MAX_PANEL_SHARE) / totalRatio / width).coerceAtMost(baseScale)
        } else {
            baseScale
        }
        // The clamp keeps the scale between 0.05 and 1 however extreme the inputs are.
        return allowedScale.coerceIn(0.05f, 1f)
    }

    fun minCandidateBarHeight(smallestWidthDp: Int): Float = when {
        smallestWidthDp >= TABLET_MIN_WIDTH_DP -> TABLET_MIN_CANDIDATE_BAR_HEIGHT_RATIO
        else -> PHONE_MIN_CANDIDATE_BAR_HEIGHT_RATIO
    }

    fun minKeyboardHeight(smallestWidthDp: Int): Float = when {
        smallestWidthDp >= TABLET_MIN_WIDTH_DP -> TABLET_MIN_KEYBOARD_HEIGHT_RATIO
        else -> PHONE_MIN_KEYBOARD_HEIGHT_RATIO
    }
}
