/*
 * Blank view whose measured height follows the keyboard geometry: onMeasure multiplies its width
 * by KeyboardGeometry.verticalScaleAtMeasure and by heightRatio, then honours the parent's height
 * constraint.
 */
package app.tellerel.ime

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import kotlin.math.min

/**
 * Spacer whose height is the view width times the keyboard's vertical scale times [heightRatio].
 */
@SuppressLint("ViewConstructor")
internal class KeyboardLiftSpacer(context: Context) : View(context) {
    /**
     * Setting this does not call requestLayout, so a new value is only read at the next measure
     * pass.
     */
    var heightRatio: Float = 0f

    /**
     * Passed as totalRatio, so larger values lower the scale cap.
     */
    var totalHeightRatio: Float = 1f
        set(value) {
            // Skipping equal values avoids needless layout passes.
            if (field == value) return
            field = value
            requestLayout()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Width 1080 with scale 1 and heightRatio 0.1 gives 108 px, and the result is truncated
        // toward zero.
        var height = (
            width *
                KeyboardGeometry.verticalScaleAtMeasure(this, width, totalHeightRatio) *
                heightRatio
            ).toInt()
        // With UNSPECIFIED the computed height is kept unchanged.
        when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.AT_MOST -> height = min(height, MeasureSpec.getSize(heightMeasureSpec))
            MeasureSpec.EXACTLY -> height = MeasureSpec.getSize(heightMeasureSpec)
        }
        setMeasuredDimension(width, height)
    }
}
