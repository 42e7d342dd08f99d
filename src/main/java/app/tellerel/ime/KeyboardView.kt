/*
 * Draws one keyboard page on a canvas and turns touches into keys. Setting spec lays keys out as
 * slots (a key, its rect and an optional scrolling Region); onDraw paints the slots, then the tap
 * preview, then the long-press bubble. Touches flow through press, move and release: press picks
 * the nearest slot and starts feedback and timers, move steers the bubble, scrolls a region or
 * marks a drag, and release sends the bubble choice, a swipe target or the key through onKey.
 * Accessibility reads the same slots. Gesture fields are reset together by cancelGesture whenever
 * the spec changes.
 */
package app.tellerel.ime

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import java.io.File
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 键盘画布：按 [spec] 画出一页键（行、可滚动的方块网格、九宫侧栏），
 * 点按、连发、长按气泡与上下滑都经 [onKey] 报给输入法。
 */
@SuppressLint("ViewConstructor")
class KeyboardView(context: Context, private val settings: Settings) : View(context) {

    /**
     * One stretch of a label drawn in a single typeface; runsOf splits labels into these.
     */
    data class CandidateGlyphRun(val text: String, val typeface: Typeface)

    /**
     * An equal spec returns early, so setting the same page again does not break a gesture in
     * progress; a new spec drops the gesture first, because pressed indexes the old slot list.
     */
    var spec = KeyboardSpec("empty", emptyList())
        set(value) {
            if (field == value) return
            field = value
            cancelGesture()
            layoutKeys()
            invalidate()
        }
    var skin: Skin = Skin.LIGHT_CAPS
        set(value) { field = value; invalidate() }
    /**
     * These two ratios feed onMeasure, so they request layout instead of just redrawing.
     */
    var heightRatio = 0.62f
        set(value) { field = value; requestLayout() }
    var totalHeightRatio = 1f
        set(value) { field = value; requestLayout() }
    var keyTextScale = 0.42f
        set(value) { field = value; invalidate() }
    var showSecondaryLabels = true
        set(value) { field = value; invalidate() }
    var shiftUppercase = false
        set(value) { field = value; invalidate() }
    /**
     * Runs depend on which font covers each code point, so a font change empties the run cache.
     */
    var externalCandidateFonts: List<ExternalFontStore.LoadedFont> = emptyList()
        set(value) { field = value; glyphRuns.clear(); invalidate() }
    /**
     * Every typed key, repeat, bubble choice, swipe target and accessibility click leaves the view
     * through this callback.
     */
    var onKey: (Key) -> Unit = {}

    /** A scrolling part of the page: the tile grid or the T9 side column. */
    private class Region(val rect: RectF, val content: Float) {
        /**
         * Scroll distance of the region; every writer here keeps it within 0..maxScroll.
         */
        var offset = 0f
        val maxScroll: Float get() = TileGridPolicy.maxScroll(content, rect.height())
    }

    private class Slot(val key: Key, val rect: RectF, val region: Region?) {
        /**
         * Region slots store unscrolled rects; shown returns a shifted copy. A cell at top 300 in
         * a region scrolled by 120 is drawn and hit-tested at 180.
         */
        fun shown(): RectF = region?.let { RectF(rect).apply { offset(0f, -it.offset) } } ?: rect
    }

    /**
     * index is the highlighted option; it starts at start, move changes it, and release sends
     * options[index].
     */
    private class Bubble(val options: List<Key>, val cells: List<RectF>, val vertical: Boolean, val start: Int) {
        var index = start
    }

    /**
     * The position in this list is the key id used by pressed and by the accessibility elements.
     */
    private val slots = ArrayList<Slot>()
    private val regions = ArrayList<Region>()
    private var rowHeight = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.LEFT }
    private val glyphRuns = CandidateGlyphRunCache()
    private val timers = Handler(Looper.getMainLooper())
    /**
     * Created on the first sounded key press in feedback and released on detach.
     */
    private var sound: KeySoundPlayer? = null
    /** TalkBack sees every key as a virtual view; lifting the finger off a key types it. */
    private val a11y = CanvasAccessibility(this, AccessibleKeysFunction(this), { true }, ScrollAccessibleKeysFunction(this))

    /**
     * -1 means no key is held; otherwise it is an index into slots.
     */
    private var pressed = -1
    /**
     * Only this pointer's up ends the gesture; -1 when none is tracked.
     */
    private var pointerId = -1
    private var downX = 0f
    private var downY = 0f
    /**
     * Previous y of a scroll drag, so each move scrolls by its own delta.
     */
    private var lastY = 0f
    private var downAt = 0L
    private var moved = false
    /**
     * Set when the repeat fired or long-press Enter sent its AI action; release then types nothing
     * more.
     */
    private var repeated = false
    private var scrolling: Region? = null
    private var bubble: Bubble? = null
    private var preview: Slot? = null

    private val longPress = Runnable { openBubble() }
    private val repeat = object : Runnable {
        // Re-posts itself every repeatIntervalMs until stopTimers removes it; if pressed no longer
        // names a slot, it stops without re-posting.
        override fun run() {
            val slot = slots.getOrNull(pressed) ?: return
            repeated = true
            onKey(slot.key)
            timers.postDelayed(this, settings.repeatIntervalMs.toLong())
        }
    }
    /**
     * release posts this so the preview stays up at least PREVIEW_MINIMUM_MS from touch-down.
     */
    private val endPreview = Runnable { preview = null; invalidate() }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val scale = KeyboardGeometry.verticalScaleAtMeasure(this, width, totalHeightRatio)
        // For example, width 1080, scale 1 and heightRatio 0.62 give a height of 669 px.
        setMeasuredDimension(width, (width * scale * heightRatio).toInt())
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // layoutKeys reads width and height itself, so the passed sizes are not needed.
        layoutKeys()
    }

    /**
     * Ratios of the spec are of the view width; keyRadius is of the key's shorter side. Every row
     * fills the width by its own weights. The grid follows rows[0]; [KeyboardSpec.symbolAreaWeight]
     * 0 gives it what the rows leave of a four-row page.
     */
    private fun layoutKeys() {
        // Clearing first means a zero-sized view ends up with no slots, so nothing draws and keyAt
        // finds nothing.
        slots.clear()
        regions.clear()
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        val s = spec
        // Every spacing ratio is multiplied by the width, including vertical ones such as rowGap
        // and bottomPadding.
        val pad = s.horizontalPadding * w
        val gap = s.gap * w
        val rowGap = s.rowGap * w
        val top = rowGap
        val bottom = h - s.bottomPadding * w
        val grid = s.moreKeys.isNotEmpty()
        val rowUnits = s.rows.sumOf { it.heightScale.toDouble() }.toFloat()
        // The grid counts as one more part, and gaps sit only between parts: four rows plus a grid
        // give five parts and four gaps.
        val parts = s.rows.size + if (grid) 1 else 0
        val available = bottom - top - rowGap * (parts - 1).coerceAtLeast(0)
        val units = rowUnits + if (grid) s.symbolAreaWeight else 0f
        // With units and either no grid or a positive grid weight, each unit gets available /
        // units: 600 px over four rows of scale 1 plus weight 2 gives 100 px. Otherwise rows take
        // a fixed VISIBLE_ROWS split of the whole height.
        rowHeight = if (units > 0f && !(grid && s.symbolAreaWeight == 0f)) {
            available / units
        } else {
            (bottom - top - rowGap * (TileGridPolicy.VISIBLE_ROWS - 1)) / TileGridPolicy.VISIBLE_ROWS
        }
        // No moreKeys means no grid; a positive weight scales rowHeight; weight 0 takes whatever
        // the rows leave of available.
        val gridHeight = when {
            !grid -> 0f
            s.symbolAreaWeight > 0f -> rowHeight * s.symbolAreaWeight
            else -> available - rowHeight * rowUnits
        }
        var y = top
        // Lays the tiles out row by row at unscrolled positions, records the content height the
        // region can scroll through, then moves y past the grid.
        fun placeGrid() {
            val columns = if (s.moreAutoColumns > 0) s.moreAutoColumns else AUTO_COLUMNS
            val cellHeight = TileGridPolicy.cellHeight(gridHeight, rowGap)
            // One gap is added before dividing because each tile later gives one gap back, so the
            // last tile ends exactly at w - pad.
            val cellWidth = (w - pad * 2 + gap) / columns
            // Ceiling division: 12 tiles in 5 columns need 3 lines.
            val lines = (s.moreKeys.size + columns - 1) / columns
            // Content height is lines × (cell + gap) minus the trailing gap; maxScroll compares it
            // with the visible height.
            val region = Region(RectF(pad, y, w - pad, y + gridHeight), lines * (cellHeight + rowGap) - rowGap)
            regions += region
            s.moreKeys.forEachIndexed { i, key ->
                val left = pad + (i % columns) * cellWidth
                val cellTop = y + (i / columns) * (cellHeight + rowGap)
                slots += Slot(key, RectF(left, cellTop, left + cellWidth - gap, cellTop + cellHeight), region)
            }
            y += gridHeight + rowGap
        }
        // A grid-only page puts the grid at the top; otherwise it follows the first row.
        if (s.rows.isEmpty() && grid) placeGrid()
        s.rows.forEachIndexed { index, row ->
            val height = rowHeight * row.heightScale
            val total = row.leadingWeight + row.trailingWeight + row.keys.sumOf { it.weight.toDouble() }.toFloat()
            // The coercion keeps a row with zero total weight from dividing by zero.
            val unit = (w - pad * 2 + gap) / total.coerceAtLeast(0.01f)
            var x = pad + row.leadingWeight * unit
            for (key in row.keys) {
                // A role-2 Enter spans two rows and the gap between them; the next row's keys are
                // placed without regard to it.
                val keyHeight = if (key.enterRole == 2) height * 2 + rowGap else height
                slots += Slot(key, RectF(x, y, x + key.weight * unit - gap, y + keyHeight), null)
                x += key.weight * unit
            }
            // The side column hangs from the first row: it is sideWeight units wide, covers
            // scrollableRows rows, and stacks one key per cell.
            if (index == 0 && s.sideKeys.isNotEmpty()) {
                val cover = height * s.scrollableRows + rowGap * (s.scrollableRows - 1)
                val cellHeight = TileGridPolicy.cellHeight(cover, rowGap)
                val region = Region(RectF(pad, y, pad + s.sideWeight * unit - gap, y + cover),
                    s.sideKeys.size * (cellHeight + rowGap) - rowGap)
                regions += region
                s.sideKeys.forEachIndexed { i, key ->
                    val cellTop = y + i * (cellHeight + rowGap)
                    slots += Slot(key, RectF(region.rect.left, cellTop, region.rect.right, cellTop + cellHeight), region)
                }
            }
            y += height + rowGap
            if (index == 0 && grid) placeGrid()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Not drawColor: the root lets the bubble reach over the top bar, so the clip is wider than the view.
        paint.color = skin.background
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        // Region slots are clipped to their region, so scrolled tiles never paint outside it.
        slots.forEachIndexed { i, slot ->
            val region = slot.region
            if (region != null) {
                canvas.save()
                canvas.clipRect(region.rect)
            }
            // The pressed face is suppressed while a bubble is open or a region is scrolling.
            drawKey(canvas, slot.key, slot.shown(), i == pressed && bubble == null && scrolling == null)
            if (region != null) canvas.restore()
        }
        preview?.let { slot ->
            val r = slot.shown()
            // The preview is one row tall and ends 0.1 row above the key; for the top row it lies
            // above the view's own bounds.
            val box = RectF(r.left, r.top - rowHeight * 1.1f, r.right, r.top - rowHeight * 0.1f)
            paint.color = skin.bubbleFace
            canvas.drawRoundRect(box, rowHeight * 0.12f, rowHeight * 0.12f, paint)
            drawCentered(canvas, shown(slot.key), box, rowHeight * keyTextScale * 1.3f, skin.bubbleLabel)
        }
        bubble?.let { b ->
            val all = RectF(b.cells.first()).apply { b.cells.forEach { union(it) } }
            paint.color = skin.bubbleFace
            canvas.drawRoundRect(all, rowHeight * 0.12f, rowHeight * 0.12f, paint)
            b.cells.forEachIndexed { i, cell ->
                if (i == b.index) {
                    paint.color = skin.accent
                    canvas.drawRoundRect(cell, rowHeight * 0.1f, rowHeight * 0.1f, paint)
                }
                drawCentered(canvas, b.options[i].main, cell, rowHeight * keyTextScale,
                    if (i == b.index) skin.onAccent else skin.bubbleLabel)
            }
        }
    }

    private fun drawKey(canvas: Canvas, key: Key, r: RectF, down: Boolean) {
        // Filler keys (an empty candidate row) and inert hints draw no face.
        if (key.main.isBlank() && key.glyph.isEmpty() && key.action != KeyAction.SPACE) return
        // The shorter of key height and rowHeight is used, so a two-row Enter keeps normal-size
        // text.
        val base = min(r.height(), rowHeight) * keyTextScale
        // NONE keys draw only a dim label at 0.8 size, with no face.
        if (key.action == KeyAction.NONE) {
            drawCentered(canvas, key.main, r, base * 0.8f, skin.subLabel)
            return
        }
        // accentFace only chooses the label colour; it is false while the key is pressed.
        val accentFace = !down && (key.selected || (key.action == KeyAction.SHIFT && shiftUppercase) ||
            (key.action == KeyAction.ENTER && skin.enterAccent))
        // The first matching case wins, so a pressed key always shows pressedFace even if it is
        // selected or is Enter.
        val face = when {
            down -> skin.pressedFace
            key.selected || (key.action == KeyAction.SHIFT && shiftUppercase) -> skin.shortcutSelected
            key.action == KeyAction.ENTER && skin.enterAccent -> skin.accent
            // A colour of 0 means the skin leaves this face unset, and the next case applies.
            key.action == KeyAction.ENTER && skin.enterFace != 0 -> skin.enterFace
            key.action == KeyAction.SPACE && skin.spaceFace != 0 -> skin.spaceFace
            key.wide -> skin.modifierFace
            else -> skin.keyFace
        }
        val radius = spec.keyRadius * min(r.width(), r.height()) * skin.keyCornerScale
        paint.style = Paint.Style.FILL
        // The shadow is drawn first and shifted down by a share of the key height, so the face
        // covers all of it except the bottom edge.
        if (skin.keyShadow != 0) {
            paint.color = skin.keyShadow
            val shift = skin.keyShadowOffsetRatio * r.height()
            canvas.drawRoundRect(r.left, r.top + shift, r.right, r.bottom + shift, radius, radius, paint)
        }
        paint.color = face
        canvas.drawRoundRect(r, radius, radius, paint)
        val stroke = if (key.action == KeyAction.ENTER && skin.enterStroke != 0) skin.enterStroke else skin.keyStroke
        if (stroke != 0) {
            paint.style = Paint.Style.STROKE
            paint.color = stroke
            paint.strokeWidth = skin.keyStrokeWidthRatio * min(r.width(), r.height())
            canvas.drawRoundRect(r, radius, radius, paint)
            // paint is shared, so fill is restored for whatever draws next.
            paint.style = Paint.Style.FILL
        }
        val pressedLabel = skin.pressedLabel
        val label = when {
            accentFace -> skin.onAccent
            down && pressedLabel != null -> pressedLabel
            key.wide -> skin.modifierLabel
            else -> skin.label
        }
        if (key.autoSubcaption) {
            // Shortcut tile: the glyph large, the name as a caption under it.
            val glyphBox = RectF(r.left, r.top, r.right, r.top + r.height() * 0.62f)
            drawCentered(canvas, key.glyph, glyphBox, base * 1.1f, if (key.selected) label else skin.accent)
            drawCentered(canvas, key.main, RectF(r.left, glyphBox.bottom - r.height() * 0.08f, r.right, r.bottom), base * 0.62f, label)
            return
        }
        if (spec.moreShowsCode) {
            // Reverse-lookup list: the word on the left, its codes wrapped on the right.
            val half = RectF(r.left, r.top, r.centerX(), r.bottom)
            drawCentered(canvas, key.main, half, base, label)
            textPaint.textSize = base * 0.7f
            val lines = ReverseCodeLayout.wrap(key.code, r.width() * 0.46f, CandidateKeyTextWidthFunction(this))
            // The key is cut into lines + 1 slices, and line i is centred on the border after
            // slice i; two lines in a 90 px key centre at 30 and 60.
            val lineHeight = r.height() / (lines.size + 1)
            lines.forEachIndexed { i, line ->
                drawCentered(canvas, line, RectF(r.centerX(), r.top + lineHeight * (i + 0.5f), r.right, r.top + lineHeight * (i + 1.5f)), base * 0.7f, skin.code)
            }
            return
        }
        drawCentered(canvas, shown(key), r, base, label)
        // The secondary label sits at half size in the top-right corner, inset by 8% of the key's
        // size.
        if (showSecondaryLabels && key.sub.isNotEmpty()) {
            textPaint.textSize = base * 0.5f
            textPaint.color = skin.subLabel
            textPaint.typeface = Typeface.DEFAULT
            val width = textPaint.measureText(key.sub)
            canvas.drawText(key.sub, r.right - width - r.width() * 0.08f, r.top + r.height() * 0.08f - textPaint.ascent(), textPaint)
        }
    }

    private fun shown(key: Key): String {
        val letter = key.main.singleOrNull()
        // Only a single-letter CHAR key is uppercased under shift; multi-letter labels and symbols
        // stay as they are.
        return if (shiftUppercase && key.action == KeyAction.CHAR && letter != null && letter.isLetter()) letter.uppercase() else key.main
    }

    /** Text centred in [box], shrunk to fit 86% of its width; drawn over its glyph runs. */
    private fun drawCentered(canvas: Canvas, text: String, box: RectF, size: Float, color: Int) {
        if (text.isEmpty()) return
        textPaint.textSize = size
        val width = candidateKeyTextWidth(text)
        // Text wider than 86% of the box is scaled down to fit: 200 px of text in a 200 px box
        // becomes size × 172 / 200.
        if (width > box.width() * 0.86f) {
            textPaint.textSize = size * box.width() * 0.86f / width
        }
        textPaint.color = color
        // The width is measured again at the shrunk size so the text stays centred.
        var x = box.centerX() - candidateKeyTextWidth(text) / 2f
        // The baseline is offset by half of ascent plus descent, which centres the glyphs
        // vertically rather than the baseline.
        val baseline = box.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f
        for (run in runsOf(text)) {
            textPaint.typeface = run.typeface
            canvas.drawText(run.text, x, baseline, textPaint)
            x += textPaint.measureText(run.text)
        }
        // textPaint is shared with measureText callers, so it is left on the default typeface.
        textPaint.typeface = Typeface.DEFAULT
    }

    private fun runsOf(text: String): List<CandidateGlyphRun> {
        // Without external fonts, the whole text is one default run and nothing is cached.
        if (externalCandidateFonts.isEmpty()) return listOf(CandidateGlyphRun(text, Typeface.DEFAULT))
        return glyphRuns.getOrPut(text) {
            val runs = ArrayList<CandidateGlyphRun>()
            var i = 0
            while (i < text.length) {
                // Stepping by whole code points keeps surrogate pairs in one unit.
                val codePoint = text.codePointAt(i)
                val unit = String(Character.toChars(codePoint))
                textPaint.typeface = Typeface.DEFAULT
                // The default typeface first, then the first external font that covers the code point.
                val typeface = if (textPaint.hasGlyph(unit)) Typeface.DEFAULT else externalCandidateFonts
                    .firstOrNull { it.coverage.supports(codePoint) }?.resolveTypeface() ?: Typeface.DEFAULT
                val last = runs.lastOrNull()
                // Neighbouring units whose typefaces are the same object are merged, so a label
                // switches typeface only where coverage changes.
                if (last != null && last.typeface === typeface) runs[runs.lastIndex] = CandidateGlyphRun(last.text + unit, typeface)
                else runs += CandidateGlyphRun(unit, typeface)
                i += Character.charCount(codePoint)
            }
            textPaint.typeface = Typeface.DEFAULT
            runs
        }
    }

    /** Width of [text] at the current text size, over its glyph runs. */
    fun candidateKeyTextWidth(text: String): Float {
        // The width is measured at the current text size, so callers set textSize first, as
        // drawCentered and openBubble do.
        var width = 0f
        for (run in runsOf(text)) {
            textPaint.typeface = run.typeface
            width += textPaint.measureText(run.text)
        }
        textPaint.typeface = Typeface.DEFAULT
        return width
    }

    internal fun accessibleKeys(): List<CanvasAccessibility.Element> = slots.mapIndexedNotNull { i, slot ->
        val r = slot.shown()
        // Region slots scrolled fully out of view are left out; the element id is the slot index.
        if (slot.region?.rect?.let { RectF.intersects(it, r) } == false) return@mapIndexedNotNull null
        val sub = subKey(slot.key)
        CanvasAccessibility.Element(
            i,
            if (slot.key.action == KeyAction.SPACE) "空格" else slot.key.main.ifEmpty { slot.key.glyph },
            r,
            click = { onKey(slot.key) },
            longClick = sub?.let { { onKey(it) } },
            selected = slot.key.selected,
        )
    }

    /** Scrolls the first scrollable region a page; true if it moved. */
    fun scrollAccessibleKeys(down: Boolean): Boolean {
        // Only the first region that can scroll is paged, by one region height, within
        // 0..maxScroll. At offset 250 with max 300, one page down gives 300; the next call does
        // not move and returns false.
        val region = regions.firstOrNull { it.maxScroll > 0f } ?: return false
        val next = (region.offset + if (down) region.rect.height() else -region.rect.height()).coerceIn(0f, region.maxScroll)
        if (next == region.offset) return false
        region.offset = next
        invalidate()
        return true
    }

    override fun dispatchHoverEvent(event: MotionEvent): Boolean = a11y.hover(event)

    private fun subKey(key: Key): Key? =
        if (key.hasSubAction) Key(key.sub, action = key.subAction, payload = key.subPayload.ifEmpty { key.sub }) else null

    /**
     * Returns the slot nearest the touch among those whose rect, widened by slop, contains it.
     * Slots whose region does not contain the point are skipped, so scrolled-away tiles cannot be
     * hit. Strict < keeps the earlier slot on a tie, and -1 means no key.
     */
    private fun keyAt(x: Float, y: Float): Int {
        var best = -1
        var bestDistance = Float.MAX_VALUE
        slots.forEachIndexed { i, slot ->
            if (slot.region?.rect?.contains(x, y) == false) return@forEachIndexed
            val r = slot.shown()
            if (!TouchInputPolicy.insideWithSlop(r.left, r.top, r.right, r.bottom, x, y, rowHeight)) return@forEachIndexed
            val distance = TouchInputPolicy.distanceSquaredToRect(r.left, r.top, r.right, r.bottom, x, y)
            if (distance < bestDistance) {
                best = i
                bestDistance = distance
            }
        }
        return best
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // A new press on index 0 replaces whatever gesture state was left.
            MotionEvent.ACTION_DOWN -> press(event, 0)
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A second finger types the first key at once when the policy allows it.
                val current = slots.getOrNull(pressed)
                // If the policy refuses, the second finger is ignored and the first press
                // continues.
                if (current != null && bubble == null && scrolling == null &&
                    TouchInputPolicy.supportsSecondaryPointer(current.key.action, current.key.repeatable)
                ) {
                    stopTimers()
                    // pressed is cleared before onKey, so the new press starts from a clean slot.
                    pressed = -1
                    onKey(current.key)
                    press(event, event.actionIndex)
                }
            }
            MotionEvent.ACTION_MOVE -> move(event)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP ->
                if (event.getPointerId(event.actionIndex) == pointerId) release(event.getX(event.actionIndex), event.getY(event.actionIndex))
            MotionEvent.ACTION_CANCEL -> cancelGesture()
        }
        // Returning true keeps the whole gesture coming to this view.
        return true
    }

    /**
     * Resets all gesture state, then feedback and timers run only if a key was hit. A repeatable
     * key gets the repeat timer and any other key the long-press timer, never both.
     */
    private fun press(event: MotionEvent, index: Int) {
        pointerId = event.getPointerId(index)
        downX = event.getX(index)
        downY = event.getY(index)
        lastY = downY
        downAt = SystemClock.uptimeMillis()
        moved = false
        repeated = false
        scrolling = null
        bubble = null
        pressed = keyAt(downX, downY)
        val slot = slots.getOrNull(pressed) ?: return
        feedback()
        if (slot.key.repeatable) {
            timers.postDelayed(repeat, RepeatTimingPolicy.INITIAL_DELAY_MS)
        } else if (settings.subLongPress) {
            timers.postDelayed(longPress, settings.longPressDelayMs.toLong())
        }
        if (settings.keyPopupPreview && TouchInputPolicy.supportsTapPreview(slot.key.action)) {
            // A pending clear from the last release is removed, so it cannot hide the new preview
            // early.
            timers.removeCallbacks(endPreview)
            preview = slot
        }
        invalidate()
    }

    private fun move(event: MotionEvent) {
        val index = event.findPointerIndex(pointerId)
        if (index < 0) return
        val x = event.getX(index)
        val y = event.getY(index)
        bubble?.let { b ->
            val cell = b.cells.first()
            // The bubble moves by whole cells from the down point: with 80 px cells, a 170 px drag
            // gives 2.125 steps, which rounds to 2, and the index is clamped to the options.
            val step = if (b.vertical) (y - downY) / cell.height() else (x - downX) / cell.width()
            b.index = (b.start + step.roundToInt()).coerceIn(0, b.options.lastIndex)
            invalidate()
            return
        }
        scrolling?.let { region ->
            region.offset = (region.offset + lastY - y).coerceIn(0f, region.maxScroll)
            lastY = y
            invalidate()
            return
        }
        // SKIP and CANCEL end handling here; only HANDLE goes on to the slop check.
        when (TouchInputPolicy.moveDecision(slots.size, slots.size, pressed)) {
            TouchInputPolicy.Move.SKIP -> return
            TouchInputPolicy.Move.CANCEL -> { cancelGesture(); return }
            TouchInputPolicy.Move.HANDLE -> Unit
        }
        // The slop is 20% of a row. Once a press counts as moved, later moves change nothing
        // unless it became a scroll.
        val slop = rowHeight * 0.2f
        if (moved || (abs(x - downX) <= slop && abs(y - downY) <= slop)) return
        // Past the slop the press is a drag: it scrolls its region, or it is a swipe or a slide.
        moved = true
        // A drag cancels any pending long-press or repeat.
        stopTimers()
        val region = slots[pressed].region
        // A mostly vertical drag inside a scrollable region becomes a scroll and drops the key, so
        // release types nothing. Any other drag keeps pressed for release to judge as a swipe or a
        // tap.
        if (region != null && region.maxScroll > 0f && abs(y - downY) > abs(x - downX)) {
            scrolling = region
            // The offset is taken from downY, so the travel within the slop counts too.
            region.offset = (region.offset + downY - y).coerceIn(0f, region.maxScroll)
            lastY = y
            pressed = -1
            preview = null
        }
        invalidate()
    }

    private fun release(x: Float, y: Float) {
        stopTimers()
        pointerId = -1
        // The preview is cleared once PREVIEW_MINIMUM_MS has passed since touch-down: with a 100
        // ms minimum, a 30 ms tap clears 70 ms later, and a 150 ms hold clears at once.
        if (preview != null) timers.postDelayed(endPreview, (TouchInputPolicy.PREVIEW_MINIMUM_MS - (SystemClock.uptimeMillis() - downAt)).coerceAtLeast(0))
        val open = bubble
        bubble = null
        scrolling = null
        val slot = slots.getOrNull(pressed)
        pressed = -1
        invalidate()
        // An open bubble wins: its highlighted option is sent and nothing else.
        if (open != null) {
            open.options.getOrNull(open.index)?.let(onKey)
            return
        }
        // A key that has already repeated is not typed again on release.
        if (slot == null || repeated) return
        val upward = downY - y
        // The threshold is 0.45 of a row. Upward travel is positive and takes the sub key;
        // downward travel takes SubGesturePolicy.downwardKey. A null target falls through to a
        // normal tap.
        if (SubGesturePolicy.triggersSwipe(upward, rowHeight * SWIPE_ROWS, settings.subSwipeUp, settings.subSwipeDown)) {
            val target = if (upward > 0) subKey(slot.key) else SubGesturePolicy.downwardKey(slot.key)
            if (target != null) {
                onKey(target)
                return
            }
        }
        val r = slot.shown()
        // The tap is sent only if the finger still lies within slop of the key, so sliding off a
        // key and lifting types nothing.
        if (TouchInputPolicy.insideWithSlop(r.left, r.top, r.right, r.bottom, x, y, rowHeight)) onKey(slot.key)
    }

    private fun openBubble() {
        val slot = slots.getOrNull(pressed) ?: return
        val key = slot.key
        // Mode options and long-press options come first; only when both are empty do the
        // clipboard entry actions apply.
        val options = (modeOptions(key) + KeyboardSpecs.longPressOptions(key, settings.simpleBwLayout)).ifEmpty { itemActions(key) }
        if (options.isEmpty()) {
            // Long-press Enter picks an AI prompt (AiPromptSettings: 长按回车键选用); the release sends nothing more.
            if (key.action == KeyAction.ENTER) {
                // Marks the press as used, so release sends nothing more.
                repeated = true
                onKey(Key(key.main, action = KeyAction.AI_POLISH, payload = AI_CHOOSE))
            }
            return
        }
        val r = slot.shown()
        val vertical = BubbleLayoutPolicy.verticalList(KeyboardSpecs.usesModeKeyMenu(key))
        val gap = spec.gap * width
        // top is this view's position in its parent; the bubble layout uses it as the room
        // available above the view.
        val overhang = top.toFloat()
        // The text size is set before measuring, because candidateKeyTextWidth measures at the
        // current size.
        textPaint.textSize = rowHeight * keyTextScale
        val widest = options.maxOf { candidateKeyTextWidth(it.main) }
        val count = if (vertical) 1 else options.size
        val cellWidth = BubbleLayoutPolicy.horizontalCellWidth(r.width(), rowHeight, width.toFloat(), gap, count, widest)
        val height = if (vertical) BubbleLayoutPolicy.verticalHeight(r.top, rowHeight, overhang, gap, options.size) else rowHeight * 0.92f
        val bubbleTop = BubbleLayoutPolicy.bubbleTop(r.top, height, overhang, gap, rowHeight)
        // The bubble is centred on the key and clamped inside the gaps; the lower bound is applied
        // last, so it wins on a narrow view. With width 1080, gap 10, three 100 px cells and a key
        // centred at 1000, left is 770.
        val left = (r.centerX() - cellWidth * count / 2f).coerceAtMost(width - gap - cellWidth * count).coerceAtLeast(gap)
        val cellHeight = if (vertical) height / options.size else height
        val cells = options.indices.map { i ->
            if (vertical) RectF(left, bubbleTop + i * cellHeight, left + cellWidth, bubbleTop + (i + 1) * cellHeight)
            else RectF(left + i * cellWidth, bubbleTop, left + (i + 1) * cellWidth, bubbleTop + height)
        }
        // Some keys open on their selected option, or on the first option if none is selected; the
        // rest ask KeyboardSpecs for the default index.
        val start = if (KeyboardSpecs.usesSelectedBubbleDefault(key)) options.indexOfFirst { it.selected }.coerceAtLeast(0)
        else KeyboardSpecs.longPressDefaultIndex(key, options)
        bubble = Bubble(options, cells, vertical, start)
        preview = null
        invalidate()
    }

    /**
     * The mode key's modes, the current one selected, above its reverse lookup; in full pinyin the
     * language key offers the quick pinyin and shape schemes instead.
     */
    private fun modeOptions(key: Key): List<Key> {
        // Language-key branch: the scheme lists are read from the jdime folder in filesDir.
        if (key.action == KeyAction.LANGUAGE && settings.additionalKeyboardMenu && settings.usingPinyin) {
            val root = File(context.filesDir, "jdime")
            // With these settings only full pinyin shows the language key (double pinyin shows the mode key).
            return KeyboardModeMenuPolicy.fullPinyinBubbleOptions(SchemeCatalog.list(root, "pinyin"), SchemeCatalog.list(root, "shape"),
                SchemeCatalog.resolve(root, "pinyin", settings.pinyinTable), settings.favoritePinyinTables, settings.favoriteShapeTables)
        }
        if (key.action != KeyAction.INPUT_MODE) return emptyList()
        // The menu kind picks the modes; the LANGUAGE kind gives no options, so the bubble falls
        // back to the long-press options.
        val modes = when (KeyboardModeMenuPolicy.kind(settings.additionalKeyboardMenu, settings.usingPinyin, settings.pinyinTable)) {
            KeyboardModeMenuPolicy.Kind.SHAPE_MODE -> listOf(
                KeyboardModeMenuPolicy.LABEL_SENTENCE, KeyboardModeMenuPolicy.LABEL_SINGLE, KeyboardModeMenuPolicy.LABEL_NORMAL)
            KeyboardModeMenuPolicy.Kind.AUXILIARY -> listOf(KeyboardModeMenuPolicy.LABEL_AUXILIARY, KeyboardModeMenuPolicy.LABEL_NORMAL)
            KeyboardModeMenuPolicy.Kind.LANGUAGE -> emptyList()
        }
        // Each option's payload is its label, and the option equal to the key's current label is
        // marked selected.
        return modes.map { Key(it, action = KeyAction.INPUT_MODE, payload = it, selected = it == key.main) }
    }

    /** The clipboard panel's entry actions, in the order the entry lists them. */
    private fun itemActions(key: Key): List<Key> =
        (listOf(key.longPressAction) + key.longPressActions).filter { it != KeyAction.NONE }.map { action ->
            val label = when (action) {
                KeyAction.CLIP_SAVE_PHRASE -> "存为常用语"
                KeyAction.CLIP_PIN -> if (key.pinned) "取消置顶" else "置顶"
                KeyAction.PHRASE_PROMOTE -> "提前"
                else -> "删除"
            }
            Key(label, action = action, payload = key.payload)
        }

    /** Key feedback on touch-down: the sound and the vibration Settings asks for. */
    private fun feedback() {
        if (settings.keySound) {
            // runCatching keeps an exception from sound playback from leaving the touch handler;
            // the player is made on first use.
            runCatching { (sound ?: KeySoundPlayer(context).also { sound = it }).play(settings.keySoundStyle, settings.keySoundVolume) }
        }
        if (!settings.keyVibration) return
        val vibrator = context.getSystemService(Vibrator::class.java) ?: return
        // The vibration length comes from keyVibrationMs at default amplitude; a missing vibrator
        // service skips it.
        runCatching { vibrator.vibrate(VibrationEffect.createOneShot(settings.keyVibrationMs.toLong(), VibrationEffect.DEFAULT_AMPLITUDE)) }
    }

    override fun onDetachedFromWindow() {
        // Frees the cached tracks; the next sounded press creates a new player.
        sound?.release()
        sound = null
        super.onDetachedFromWindow()
    }

    private fun stopTimers() {
        timers.removeCallbacks(longPress)
        timers.removeCallbacks(repeat)
    }

    /**
     * Unlike release, this types nothing, and it removes the preview at once instead of after the
     * minimum time.
     */
    private fun cancelGesture() {
        stopTimers()
        pressed = -1
        pointerId = -1
        bubble = null
        scrolling = null
        preview = null
        invalidate()
    }

    private companion object {
        /** Tiles per row when a grid leaves its column count to the view (the shortcut pages). */
        const val AUTO_COLUMNS = 5
        /** A swipe travels this share of a row height. */
        const val SWIPE_ROWS = 0.45f
        /** AiPolishController.start's presetId that opens the prompt picker. */
        const val AI_CHOOSE = "__choose__"
    }
}
