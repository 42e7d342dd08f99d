/*
 * Adapts Paint.measureText to a function, so widths follow the wrapped paint's current text
 * settings.
 */
package app.tellerel.ime

import android.graphics.Paint

internal class MeasureTextFunction(private val paint: Paint) : Function1<String, Float> {
    override fun invoke(text: String): Float = paint.measureText(text)
}
