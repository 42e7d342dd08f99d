/*
 * Draws the quick menu state onto a Canvas, and setting state invalidates the view so the next
 * onDraw repaints it. Geometry comes from PhysicalQuickMenuLayout.metrics, which is fed the screen
 * height, density, font scale and whether the menu is auxiliary. onDraw passes the view's own
 * width and height as the width and available space.
 */
package app.tellerel.ime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/** The F11/F12 popup of a physical keyboard: a header, the numbered rows of the page and the page count, laid out by PhysicalQuickMenuLayout. */
class PhysicalQuickMenuView(context: Context) : View(context) {
    var state: PhysicalSchemeQuickMenu.State? = null
        set(v) { field = v; invalidate() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun metrics(width: Float, available: Float) = PhysicalQuickMenuLayout.metrics(width, resources.displayMetrics.heightPixels.toFloat(),
        resources.displayMetrics.density, resources.configuration.fontScale, state?.kind == PhysicalSchemeQuickMenu.Kind.AUXILIARY, available)

    override fun onDraw(canvas: Canvas) {
        // With no state the view draws nothing, not even the white background.
        val s = state ?: return
        val m = metrics(width.toFloat(), height.toFloat())
        canvas.drawColor(Color.WHITE)
        paint.textSize = m.textSize
        paint.color = Color.DKGRAY
        val title = if (s.kind == PhysicalSchemeQuickMenu.Kind.AUXILIARY) "辅助码" else "形码"
        canvas.drawText(title, m.textSize / 2, (m.header + m.textSize) / 2, paint)
        canvas.drawText("${s.pageIndex + 1}/${s.pageCount}", m.textSize / 2, m.height - (m.footer - m.textSize) / 2, paint)
        // In the horizontal auxiliary layout, items split the width evenly, e.g. 4 items on 400 px
        // give 100 px cells, and coerceAtLeast(1) avoids dividing by zero on an empty page.
        // Otherwise each row spans the full width, and rows stack below the header.
        val cell = if (m.horizontalAuxiliary) width.toFloat() / s.items.size.coerceAtLeast(1) else width.toFloat()
        s.items.forEachIndexed { i, entry ->
            val x = if (m.horizontalAuxiliary) cell * i else 0f
            val top = m.header + if (m.horizontalAuxiliary) 0f else m.rowHeight * i
            if (entry.focused) {
                paint.color = Color.LTGRAY
                canvas.drawRect(x, top, x + cell, top + m.rowHeight, paint)
            }
            paint.color = if (entry.item.selected) Color.BLUE else Color.BLACK
            // Labels wrap to the cell width minus half a text size of padding on each side, and at
            // most two lines are drawn, so longer labels are cut off.
            PhysicalQuickMenuLayout.labelLines("${entry.number}. ${entry.item.label}", cell - m.textSize, paint::measureText)
                .take(2).forEachIndexed { line, text -> canvas.drawText(text, x + m.textSize / 2, top + m.textSize * (line + 1.2f), paint) }
        }
    }
}
