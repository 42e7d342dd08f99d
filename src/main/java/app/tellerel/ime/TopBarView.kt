/*
 * Draws the keyboard's top strip and turns touches on it into callbacks. With no composing code it
 * lays out a row of tool cells. Otherwise it shows an optional code row above candidates packed
 * into width-fitted chunks, plus paging arrows and an expand marker when there is more than one
 * chunk or page. update stores snapshot state, onMeasure builds the chunks and wrapped lines that
 * onDraw reads, and onDraw records the hit rectangles that indexAt and onTouchEvent resolve, so a
 * touch maps only against the latest drawing. Candidate text is split into per-typeface runs so
 * glyphs missing from the default font can come from external fonts.
 */
package app.tellerel.ime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

/** Top strip: tool bar when idle, encoding + candidates while composing. */
class TopBarView(context: Context) : View(context) {

    /**
     * The toolbar's left-to-right order comes from the list built in drawToolbar, not from this
     * declaration order.
     */
    enum class Tool { SCHEME, ENGLISH, UNDO, CURSOR, REDO, CLIPBOARD, EMOJI, MORE, HIDE }

    /**
     * An empty code switches onMeasure, onDraw, indexAt and the touch handler into toolbar mode.
     */
    private var code = ""
    private var totalPages = 0
    /**
     * Used as a 1-based page: paging back is allowed while it is above 1, and paging forward while
     * it is below totalPages.
     */
    private var pageNumber = 0
    private var phraseAssociation = false
    /**
     * While set, onDraw draws only this message and onMeasure skips candidate measurement.
     */
    private var errorText: String? = null

    private var englishMode = false
    private var chineseSymbols = true
    private var fullWidth = false

    /**
     * Set when stepping back to an earlier page, so that the next update opens that page at its
     * last chunk rather than its first.
     */
    private var landOnLastChunk = false

    /**
     * Changing this can show or hide the code row, which moves candidateTop and changes the
     * measured height, hence the layout request.
     */
    var codeDisplay = Settings.CODE_IN_BAR
        set(value) { field = value; requestLayout(); invalidate() }

    var schemeLabel = "\u5F62"
        set(value) { field = value; invalidate() }

    /**
     * candidates and candidateHints are parallel: the hint for candidates[i] is candidateHints[i],
     * or empty when there is none.
     */
    private val candidates = mutableListOf<String>()
    private val candidateHints = mutableListOf<String>()

    private data class GlyphChoice(val text: String, val typeface: Typeface)
    private data class GlyphRun(val text: String, val typeface: Typeface)

    /**
     * Keyed by code point and not size-limited; cleared whenever the font settings change or
     * trimFontCaches runs.
     */
    private val glyphChoiceCache = HashMap<Int, GlyphChoice>()

    /**
     * The third constructor argument true gives access order, so together with removeEldestEntry
     * this acts as a least-recently-used cache capped at 512 strings.
     */
    private val glyphRunCache = object : LinkedHashMap<String, List<GlyphRun>>(128, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<GlyphRun>>?): Boolean =
            size > 512
    }

    /**
     * Maps each display position to an index in candidates; positions, not candidate indices, are
     * what chunks and wrappedCandidates use.
     */
    private var order = mutableListOf<Int>()
    private var chunk = 0
    /**
     * Start display positions of each chunk: chunk k covers chunks[k] until chunks[k + 1], or
     * until order.size for the last chunk.
     */
    private val chunks = mutableListOf<Int>()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * hitBoxes and hitTools are filled in the same order, so the index of a hit box is also the
     * index of its tool.
     */
    private val hitBoxes = mutableListOf<RectF>()
    private val hitTools = mutableListOf<Tool>()
    /**
     * Holds one box per candidate drawn in the current chunk, in drawing order, so an index here
     * is a position within that chunk.
     */
    private val candidateBoxes = mutableListOf<RectF>()
    /**
     * pageBoxes and pageForward are parallel and hold only arrows that were enabled when drawn.
     */
    private val pageBoxes = mutableListOf<RectF>()
    private val pageForward = mutableListOf<Boolean>()
    /**
     * -1 means no target, EXPAND_INDEX means the expand marker, and any other value is an index as
     * returned by indexAt.
     */
    private var downIndex = -1
    private var downAt = 0L
    private var downOnTopRow = false
    private var expandBox: RectF? = null
    /**
     * Set once the long-press runnable fires, so that the following ACTION_UP does not also select
     * the candidate.
     */
    private var longPressFired = false
    private var longPressRunnable: Runnable? = null

    var onCandidate: ((Int) -> Unit)? = null
    var onCandidateLongPress: ((Int) -> Unit)? = null
    var onPage: ((Boolean) -> Unit)? = null
    var onExpand: (() -> Unit)? = null
    var onTool: ((Tool) -> Unit)? = null
    var keyboardCollapsed: Boolean = false
        set(value) { field = value; invalidate() }
    var candidatesExpanded: Boolean = false
        set(value) { if (field != value) { field = value; invalidate() } }

    /**
     * Removes any pending long-press runnable from the view's queue so it cannot fire after the
     * gesture has ended or changed.
     */
    private fun cancelCandidateLongPress() {
        longPressRunnable?.let { removeCallbacks(it) }
        longPressRunnable = null
    }

    /**
     * Takes a 1-based candidate number; out-of-range numbers give null.
     */
    fun candidateAt(number: Int): String? = candidates.getOrNull(number - 1)
    fun candidateCount(): Int = candidates.size

    /**
     * Both lookups go through order first, and any position outside order or candidates yields an
     * empty string.
     */
    private fun displayWord(i: Int): String = order.getOrNull(i)?.let { candidates.getOrNull(it) }.orEmpty()
    private fun displayHint(i: Int): String = order.getOrNull(i)?.let { candidateHints.getOrNull(it) }.orEmpty()

    /**
     * Width of the word drawn run by run, plus, when a hint exists, the hint measured at the
     * smaller hint size and the gap. For example, at a 40 px base size the hint is measured at
     * 23.2 px and the gap is 3.2 px. The text size is restored afterwards, but the typeface is
     * left as DEFAULT.
     */
    private fun displayWidth(i: Int): Float {
        val baseSize = textPaint.textSize
        val word = candidateTextWidth(displayWord(i))
        val hint = displayHint(i)
        if (hint.isEmpty()) return word
        textPaint.typeface = Typeface.DEFAULT
        textPaint.textSize = baseSize * HINT_TEXT_SCALE
        val hintWidth = textPaint.measureText(hint)
        textPaint.textSize = baseSize
        return word + hintWidth + baseSize * HINT_GAP_SCALE
    }

    /**
     * Turns a position within the current chunk into a 1-based candidate number. Example: chunks
     * [0, 4], chunk 1 and i 2 give rendered position 6; if order[6] is 7, the result is 8. A
     * position missing from order falls back to itself.
     */
    private fun candidateNumber(i: Int): Int {
        val rendered = (chunks.getOrNull(chunk) ?: 0) + i
        return (order.getOrNull(rendered) ?: rendered) + 1
    }

    /**
     * Set only in onMeasure, and only when there are candidates and no error.
     */
    private var candidateFontSize = 0f
    var heightRatio = 0.15f
    var totalHeightRatio: Float = 1.0f
        set(value) { field = value; requestLayout() }
    private var verticalScale = 1f
    var textScale = 0.50f
        set(value) { field = value; requestLayout(); invalidate() }
    var codeTextScale = 0.62f
        set(value) { field = value; invalidate() }

    var skin: Skin = Skin.LIGHT_CAPS
        set(value) { field = value; invalidate() }

    /**
     * The list is copied with toList, and both glyph caches are cleared because every cached
     * choice depends on which fonts are available.
     */
    var externalCandidateFonts: List<ExternalFontStore.LoadedFont> = emptyList()
        set(value) {
            field = value.toList()
            glyphChoiceCache.clear()
            glyphRunCache.clear()
            requestLayout()
            invalidate()
        }

    /**
     * Changing the preference invalidates every cached glyph choice and run, since the lookup
     * order in glyphChoice depends on it.
     */
    var preferSystemCandidateFont: Boolean = true
        set(value) {
            field = value
            glyphChoiceCache.clear()
            glyphRunCache.clear()
            requestLayout()
            invalidate()
        }
    private var downX = 0f
    private var swipedPage = false
    /**
     * Wrapped lines keyed by display position; onMeasure rebuilds it each pass, and only for the
     * current chunk.
     */
    private val wrappedCandidates = HashMap<Int, List<CandidateLineLayout.Line>>()

    var reverseLookup = false
    var reverseLookupCodeOf: ((String) -> String)? = null

    /**
     * Height of a single-row strip, derived from the width. For example, width 1080, scale 1 and
     * ratio 0.15 give 162 px.
     */
    private val baseHeight: Float
        get() = measuredWidth * verticalScale * heightRatio

    /**
     * With the 162 px example, the code row is 55.08 px.
     */
    private val codeRow: Float
        get() = baseHeight * 0.34f

    /**
     * With the example values, this is 106.92 px when the code row shows and 162 px when it does
     * not.
     */
    private val candidateLineHeight: Float
        get() = baseHeight - candidateTop

    /**
     * With codeDisplay CODE_IN_EDITOR the code row is hidden, except during phrase association.
     */
    private val showingCode: Boolean
        get() = code.isNotEmpty() && (phraseAssociation || codeDisplay != Settings.CODE_IN_EDITOR)

    /**
     * Candidates start below the code row only when that row is actually visible.
     */
    private val candidateTop: Float
        get() = if (showingCode) codeRow else 0f

    /**
     * An invalid snapshot is ignored and all current state is kept. In phrase association or
     * reverse lookup, the shown code is replaced by, or prefixed with, a fixed label.
     */
    fun update(snapshot: Snapshot) {
        if (!snapshot.isValid()) return
        errorText = null
        phraseAssociation = snapshot.isPhraseAssociation()
        code = when {
            phraseAssociation -> "\u8BCD\u7EC4\u8054\u60F3"
            reverseLookup && snapshot.code.isEmpty() -> "\u53CD\u67E5"
            reverseLookup -> "\u53CD\u67E5 ${snapshot.code}"
            else -> snapshot.code
        }
        totalPages = snapshot.totalPages
        pageNumber = snapshot.pageNumber
        englishMode = snapshot.isEnglishMode()
        chineseSymbols = snapshot.isChineseSymbols()
        fullWidth = snapshot.isFullWidth()
        candidates.clear()
        candidates.addAll(snapshot.candidates)
        // Prefix hints come as "word reading"; the first reading per word wins.
        val prefixHints = HashMap<String, String>()
        for (entry in snapshot.prefixHints) {
            // Splits at the last space, so a word containing spaces keeps them: "ab cd ef" gives
            // word "ab cd" and reading "ef". Entries whose only space is first or last are
            // skipped.
            val space = entry.lastIndexOf(' ')
            if (space > 0 && space + 1 < entry.length) {
                prefixHints.putIfAbsent(
                    entry.substring(0, space),
                    entry.substring(space + 1))
            }
        }
        candidateHints.clear()
        // A non-empty reverse-lookup reading takes precedence; an empty one falls back to the
        // prefix hint for the same word.
        val reverse = if (reverseLookup) reverseLookupCodeOf else null
        for (candidate in candidates) {
            val reading = reverse?.invoke(candidate).orEmpty()
            candidateHints.add(reading.ifEmpty { prefixHints[candidate].orEmpty() })
        }
        // Only the first candidate whose source is SOURCE_SUPPLEMENTAL gets a display position.
        // Later ones stay in candidates but are never shown. For example, sources [0, 1, 1, 0]
        // give order [0, 1, 3], and shown candidates keep their original numbers.
        order.clear()
        var addedSupplemental = false
        for (i in candidates.indices) {
            val source = snapshot.candidateSources.getOrNull(i)
            if (source == SOURCE_SUPPLEMENTAL) {
                if (addedSupplemental) continue
                addedSupplemental = true
            }
            order.add(i)
        }

        // Int.MAX_VALUE is a sentinel that onMeasure clamps to the last chunk once chunks are
        // rebuilt.
        chunk = if (landOnLastChunk) Int.MAX_VALUE else 0
        landOnLastChunk = false
        requestLayout()
        invalidate()
    }

    /**
     * The message stays until clearError or the next valid update.
     */
    fun showError(message: String) {
        errorText = message
        requestLayout()
        invalidate()
    }

    fun clearError() {
        if (errorText == null) return
        errorText = null
        requestLayout()
        invalidate()
    }

    /**
     * Leaves the view in toolbar mode, because code becomes empty.
     */
    fun clearComposition() {
        phraseAssociation = false
        code = ""
        candidates.clear()
        candidateHints.clear()
        order.clear()
        chunk = 0
        landOnLastChunk = false
        requestLayout()
        invalidate()
    }

    /**
     * Starts from one row of height. Only while composing with candidates and no error does it
     * build chunks, wrap the current chunk's candidates, and grow the height to the tallest wrap.
     * chunk and the wrap results must be ready here, because drawCandidates reads them without
     * recomputing.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        verticalScale = KeyboardGeometry.verticalScaleAtMeasure(this, width, totalHeightRatio)
        setMeasuredDimension(width, (verticalScale * width * heightRatio).toInt())
        // Cleared on every pass, so drawCandidates only draws candidates wrapped for the current
        // chunk and width.
        wrappedCandidates.clear()
        if (code.isEmpty()) return

        if (candidates.isNotEmpty() && errorText == null) {
            val pad = baseHeight * 0.09f
            val rowH = candidateLineHeight
            // The font is capped at 78% of the line height. In the example, 162 × 0.5 = 81 and
            // 106.92 × 0.78 ≈ 83.4, so 81 is used.
            candidateFontSize = minOf(baseHeight * textScale, rowH * 0.78f)
            textPaint.textSize = candidateFontSize
            // Room reserved on the right for the two arrows and the expand marker.
            val arrowZone = rowH * 1.72f
            var rows = 1
            // Chunks are first packed at full width. If that gives more than one chunk, or more
            // pages exist, they are repacked narrower so the arrows fit.
            buildChunks(width - pad * 2f, pad)
            paging = chunks.size > 1 || totalPages > 1
            if (paging) buildChunks(width - pad * 2f - arrowZone, pad)
            // buildChunks always leaves at least one entry, so the range is valid; this also
            // clamps the Int.MAX_VALUE sentinel from update.
            chunk = chunk.coerceIn(0, chunks.lastIndex)
            candidateLimit = if (paging) width - pad * 2f - arrowZone else width - pad * 2f
            val start = chunks[chunk]
            for (index in start until (chunks.getOrNull(chunk + 1) ?: order.size)) {
                // The wrap width is candidateLimit minus one pad, and the hint is measured at the
                // hint size, which is then restored for the next word.
                val lines = CandidateLineLayout.wrap(displayWord(index), displayHint(index),
                    candidateLimit - pad, candidateFontSize * HINT_GAP_SCALE,
                    ::candidateTextWidth
                ) { hint ->
                    textPaint.typeface = Typeface.DEFAULT
                    textPaint.textSize = candidateFontSize * HINT_TEXT_SCALE
                    textPaint.measureText(hint).also {
                        textPaint.textSize = candidateFontSize
                    }
                }
                wrappedCandidates[index] = lines
                rows = maxOf(rows, lines.size)
            }
            // Example: a 55.08 px code row plus two wrapped lines of 106.92 px gives ceil(268.92)
            // = 269 px.
            setMeasuredDimension(
                width, ceil(candidateTop + candidateLineHeight * rows).toInt()
            )
        }
    }

    /**
     * The offset starts at a third of the width, positive when moving forward, so the new chunk
     * slides in from the right. A layout is requested because the new chunk must be wrapped.
     */
    private fun startSlide(forward: Boolean) {
        slideOffset = (if (forward) width else -width) * 0.33f
        slideFrom = AnimationUtils.currentAnimationTimeMillis()
        requestLayout()
        invalidate()
    }

    /**
     * Every hit list is cleared before drawing, so touches resolve only against what this pass
     * draws. An error message replaces everything else.
     */
    override fun onDraw(canvas: Canvas) {
        textPaint.typeface = Typeface.DEFAULT
        paint.color = skin.background
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

        hitBoxes.clear()
        hitTools.clear()
        candidateBoxes.clear()
        pageBoxes.clear()
        pageForward.clear()
        expandBox = null
        val pad = baseHeight * 0.09f
        textPaint.textAlign = Paint.Align.CENTER
        errorText?.let {
            textPaint.textAlign = Paint.Align.LEFT
            textPaint.color = skin.accent
            textPaint.textSize = height * 0.26f
            canvas.drawText(it, pad, height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
            textPaint.textAlign = Paint.Align.CENTER
            return
        }

        if (code.isEmpty()) { drawToolbar(canvas, pad); return }

        if (showingCode) drawCode(canvas, pad)
        drawCandidates(canvas, pad)
    }

    private fun drawToolbar(canvas: Canvas, pad: Float) {
        // The tool row is 62% of the height, centred vertically, with equal-width cells spread
        // between the side paddings.
        val rowH = height * 0.62f
        textPaint.textSize = rowH * 0.56f
        val tools = listOf(
            Tool.SCHEME to "",
            Tool.ENGLISH to "",
            Tool.UNDO to "\u21B6",
            Tool.CURSOR to "",
            Tool.REDO to "\u21B7",
            Tool.CLIPBOARD to "",
            Tool.EMOJI to "",
            Tool.MORE to "",
            Tool.HIDE to ""
        )
        val top = (height - rowH) / 2f
        val bottom = top + rowH
        val cell = (width - pad * 2f) / tools.size
        tools.forEachIndexed { i, (kind, label) ->
            val box = RectF(pad + i * cell, top, pad + (i + 1) * cell, bottom)
            textPaint.color = skin.toolbarLabel
            // The separator before HIDE is drawn only for the LIGHT_CAPS skin, at alpha 42 of 255;
            // alpha is then reset for later drawing.
            if (kind == Tool.HIDE && skin.id == Skin.LIGHT_CAPS.id) {
                paint.style = Paint.Style.STROKE
                paint.color = skin.toolbarLabel
                paint.alpha = 42
                paint.strokeWidth = max(1f, height * 0.008f)
                canvas.drawLine(box.left, top + rowH * 0.16f, box.left, bottom - rowH * 0.16f, paint)
                paint.alpha = 255
            }
            when {
                // One of two labels is picked from schemeLabel's first character, and a specific
                // trailing character turns on the loading dot.
                kind == Tool.SCHEME -> drawModeIndicator(
                    canvas, box, if (schemeLabel.startsWith("\u62FC")) "\u62FC" else "\u5F62",
                    loading = schemeLabel.endsWith("\u2026")
                )
                kind == Tool.ENGLISH -> drawModeIndicator(
                    canvas, box, if (englishMode) "\u82F1" else "\u4E2D")
                // UNDO and REDO are not in this set, so they fall through to drawing their text
                // labels.
                kind in setOf(Tool.CURSOR, Tool.CLIPBOARD, Tool.EMOJI, Tool.MORE, Tool.HIDE) ->
                    drawToolIcon(canvas, kind, box, textPaint.color)
                else -> canvas.drawText(label, box.centerX(), box.centerY() -
                    (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
            }
            hitBoxes.add(box)
            hitTools.add(kind)
        }
    }

    /**
     * Saves and restores the text size, colour and typeface so the caller's paint state is
     * unchanged. The letter is sized at 58% of the box's smaller side.
     */
    private fun drawModeIndicator(
        canvas: Canvas, box: RectF, current: String, loading: Boolean = false
    ) {
        val oldSize = textPaint.textSize
        val oldColor = textPaint.color
        val oldTypeface = textPaint.typeface
        val letterSize = minOf(box.height() * 0.58f, box.width() * 0.58f)
        textPaint.textSize = letterSize
        val baseline = box.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textPaint.color = skin.toolbarLabel
        // Only the active mode is drawn.
        canvas.drawText(current, box.centerX(), baseline, textPaint)
        if (loading) {
            paint.style = Paint.Style.FILL
            paint.color = skin.toolbarLabel
            // The loading dot sits up and to the right of the letter, with a radius of at least
            // 1.5 px.
            canvas.drawCircle(box.centerX() + letterSize * 0.42f,
                box.centerY() - letterSize * 0.42f, max(1.5f, letterSize * 0.075f), paint)
        }
        textPaint.textSize = oldSize
        textPaint.color = oldColor
        textPaint.typeface = oldTypeface
    }

    private fun drawToolIcon(canvas: Canvas, tool: Tool, box: RectF, color: Int) {
        // Icons scale to 67% of the cell's smaller side, with a stroke of at least 1.2 px. Setting
        // the colour also resets the alpha.
        val size = minOf(box.width(), box.height()) * 0.67f
        val cx = box.centerX()
        val cy = box.centerY()
        paint.color = color
        paint.strokeWidth = max(1.2f, size * 0.045f)
        paint.strokeCap = Paint.Cap.ROUND
        when (tool) {
            Tool.CURSOR -> {
                paint.style = Paint.Style.STROKE
                canvas.drawLine(cx, cy - size * 0.43f, cx, cy + size * 0.43f, paint)
                canvas.drawLine(cx - size * 0.40f, cy, cx + size * 0.40f, cy, paint)
                canvas.drawLine(cx - size * 0.40f, cy, cx - size * 0.25f, cy - size * 0.13f, paint)
                canvas.drawLine(cx - size * 0.40f, cy, cx - size * 0.25f, cy + size * 0.13f, paint)
                canvas.drawLine(cx + size * 0.40f, cy, cx + size * 0.25f, cy - size * 0.13f, paint)
                canvas.drawLine(cx + size * 0.40f, cy, cx + size * 0.25f, cy + size * 0.13f, paint)
            }
            Tool.CLIPBOARD -> {
                paint.style = Paint.Style.STROKE
                val board = RectF(cx - size * 0.33f, cy - size * 0.34f, cx + size * 0.33f, cy + size * 0.42f)
                canvas.drawRoundRect(board, size * 0.08f, size * 0.08f, paint)
                val clip = RectF(cx - size * 0.16f, cy - size * 0.44f, cx + size * 0.16f, cy - size * 0.25f)
                canvas.drawRoundRect(clip, size * 0.06f, size * 0.06f, paint)
            }
            Tool.EMOJI -> {
                paint.style = Paint.Style.STROKE
                canvas.drawCircle(cx, cy, size * 0.45f, paint)
                paint.style = Paint.Style.FILL
                canvas.drawCircle(cx - size * 0.16f, cy - size * 0.10f, size * 0.045f, paint)
                canvas.drawCircle(cx + size * 0.16f, cy - size * 0.10f, size * 0.045f, paint)
                paint.style = Paint.Style.STROKE
                val smile = RectF(cx - size * 0.22f, cy - size * 0.03f, cx + size * 0.22f, cy + size * 0.28f)
                canvas.drawArc(smile, 15f, 150f, false, paint)
            }
            Tool.MORE -> {
                paint.style = Paint.Style.FILL
                val radius = size * 0.075f
                for (offset in -1..1) canvas.drawCircle(cx + offset * radius * 3.2f, cy, radius, paint)
            }
            Tool.HIDE -> {
                paint.style = Paint.Style.STROKE
                val display = RectF(cx - size * 0.43f, cy - size * 0.35f, cx + size * 0.43f, cy + size * 0.18f)
                canvas.drawRoundRect(display, size * 0.07f, size * 0.07f, paint)
                for (row in 0..1) for (column in 0..3) {
                    canvas.drawPoint(display.left + size * (0.15f + column * 0.19f),
                        display.top + size * (0.14f + row * 0.18f), paint)
                }
                canvas.drawLine(cx - size * 0.16f, cy + size * 0.30f, cx, cy + size * 0.44f, paint)
                canvas.drawLine(cx, cy + size * 0.44f, cx + size * 0.16f, cy + size * 0.30f, paint)
            }
            else -> {}
        }
        // Restores fill style and butt caps, so other drawing code is not left with stroke
        // settings.
        paint.style = Paint.Style.FILL
        paint.strokeCap = Paint.Cap.BUTT
    }

    private fun drawCode(canvas: Canvas, pad: Float) {
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.color = skin.code
        textPaint.textSize = codeRow * codeTextScale
        // The code text is centred vertically within the code row, and the alignment is put back
        // to CENTER afterwards.
        canvas.drawText(code, pad, codeRow / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
        textPaint.textAlign = Paint.Align.CENTER
    }

    /**
     * Zero means no slide is running; otherwise it holds the starting offset.
     */
    private var slideOffset = 0f
    private var slideFrom = 0L
    private var paging = false
    /**
     * Candidate width computed in onMeasure; drawCandidates uses the same value for clipping and
     * for the right edge of hit boxes.
     */
    private var candidateLimit = 0f

    // Offset decays exponentially from the slide start; slideOffset keeps the initial value.
    private fun advanceSlide(): Float {
        if (slideOffset == 0f) return 0f
        val elapsed = (AnimationUtils.currentAnimationTimeMillis() - slideFrom).coerceAtLeast(0)
        // With SLIDE_TAU at 60 ms, a 356 px start falls to about 356 × e^-2 ≈ 48 px after 120 ms,
        // and ends once it drops below 1 px, about 352 ms in.
        val offset = slideOffset * exp(-elapsed / SLIDE_TAU).toFloat()
        if (abs(offset) < 1f) {
            slideOffset = 0f
            return 0f
        }
        // Keeps requesting animation frames until the offset settles.
        postInvalidateOnAnimation()
        return offset
    }

    /**
     * Draws the current chunk left to right from the pad, shifted by the slide offset. It clips to
     * the candidate area so sliding text stays clear of the arrow zone, then draws the expand
     * marker and arrows when paging.
     */
    private fun drawCandidates(canvas: Canvas, pad: Float) {
        if (candidates.isEmpty()) return
        val top = candidateTop
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.textSize = candidateFontSize
        if (chunks.isEmpty()) return
        val start = chunks[chunk]
        val end = chunks.getOrNull(chunk + 1) ?: order.size
        val limit = candidateLimit
        var x = pad + advanceSlide()
        val clip = canvas.save()
        canvas.clipRect(0f, top, pad + limit, height.toFloat())
        for (i in start until end) {
            val lines = wrappedCandidates[i] ?: continue
            val size = textPaint.textSize
            val width = minOf(displayWidth(i), (candidateLimit - pad))
            // The highlight badge is drawn only at display position 0, and only when the skin's
            // badge colour has a non-zero alpha.
            if (i == 0 && Color.alpha(skin.primaryCandidateBackground) > 0) {
                paint.style = Paint.Style.FILL
                paint.color = skin.primaryCandidateBackground
                val badge = RectF(x - pad * 0.65f, top + pad * 0.24f, x + width + pad * 0.65f,
                    height - pad * 0.24f)
                canvas.drawRoundRect(badge, candidateLineHeight * 0.18f, candidateLineHeight * 0.18f, paint)
            }
            textPaint.color = skin.candidate
            textPaint.typeface = Typeface.DEFAULT
            lines.forEachIndexed { lineIndex, line ->
                textPaint.color = skin.candidate
                // Each wrapped line sits in its own band of candidateLineHeight, with its baseline
                // centred in that band.
                val baseline = top + candidateLineHeight * (lineIndex + .5f) -
                    (textPaint.descent() + textPaint.ascent()) / 2f
                val wordWidth = drawCandidateText(canvas, line.text, x, baseline)
                if (line.hint.isNotEmpty()) {
                    textPaint.typeface = Typeface.DEFAULT
                    textPaint.textSize = size * HINT_TEXT_SCALE
                    textPaint.color = skin.code
                    // The hint follows the word plus the gap, and starts at the word's x when the
                    // line has no word text.
                    canvas.drawText(line.hint, x + wordWidth + if (line.text.isEmpty()) 0f else size * HINT_GAP_SCALE, baseline, textPaint)
                    textPaint.textSize = size
                }
            }
            // The hit box extends one pad beyond each side of the candidate, clamped to the view's
            // left edge and the clip edge.
            candidateBoxes.add(RectF(
                max(0f, x - pad),
                top,
                min(pad + limit, x + width + pad),
                height.toFloat()
            ))
            // Advances by the same width plus three pads that buildChunks used, so drawn chunks
            // match measured chunks.
            x += width + 3f * pad
        }
        canvas.restoreToCount(clip)
        textPaint.typeface = Typeface.DEFAULT
        textPaint.textAlign = Paint.Align.CENTER
        if (!paging) return
        // Laid out from the right edge leftwards: the expand marker, then the forward arrow, then
        // the back arrow.
        val arrowW = candidateLineHeight * 0.62f
        val rightEdge = width - pad
        val expand = RectF(rightEdge - arrowW, top, rightEdge, height.toFloat())
        textPaint.color = skin.accent
        canvas.drawText(if (candidatesExpanded) "\u25B4" else "\u25BE",
            expand.centerX(), expand.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
        expandBox = expand
        var right = expand.left
        for ((symbol, forward) in listOf("\u203A" to true, "\u2039" to false)) {
            val left = right - candidateLineHeight * 0.55f
            // An arrow is enabled when another chunk or another page exists in its direction.
            val enabled = if (forward) chunk + 1 < chunks.size || pageNumber < totalPages
                          else chunk > 0 || pageNumber > 1
            // A disabled arrow keeps its RGB with alpha forced to 0x5A. It is not added to
            // pageBoxes, so it cannot be tapped.
            textPaint.color = if (enabled) skin.toolbarLabel else (skin.toolbarLabel and 0xFFFFFF) or 0x5A000000
            canvas.drawText(symbol, (left + right) / 2f,
                (top + height) / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
            if (enabled) {
                pageBoxes.add(RectF(left, top, right, height.toFloat()))
                pageForward.add(forward)
            }
            right = left
        }
    }

    /**
     * Splits text into runs of consecutive code points that share a typeface, so each run can be
     * measured or drawn with a single font. Without external fonts the whole text is one default
     * run and nothing is cached.
     */
    private fun glyphRuns(text: String): List<GlyphRun> {
        if (text.isEmpty() || externalCandidateFonts.isEmpty()) {
            return listOf(GlyphRun(text, Typeface.DEFAULT))
        }
        glyphRunCache[text]?.let { return it }

        val runs = ArrayList<GlyphRun>()
        val pending = StringBuilder()
        var pendingTypeface: Typeface? = null
        var index = 0

        while (index < text.length) {
            val codePoint = text.codePointAt(index)
            val unit = String(Character.toChars(codePoint))
            // Combining code points keep the previous run's typeface, so a base character and its
            // marks are not split across fonts.
            val choice = if (pendingTypeface != null && isContinuationCodePoint(codePoint)) {
                GlyphChoice(unit, pendingTypeface)
            } else {
                glyphChoice(codePoint, unit)
            }

            // Compares typefaces by reference, so a new run starts only when a different Typeface
            // object is chosen.
            if (pendingTypeface != null && pendingTypeface !== choice.typeface) {
                runs.add(GlyphRun(pending.toString(), pendingTypeface))
                pending.setLength(0)
            }

            pendingTypeface = choice.typeface
            pending.append(choice.text)
            index += Character.charCount(codePoint)
        }

        if (pending.isNotEmpty()) {
            runs.add(GlyphRun(pending.toString(),
                pendingTypeface ?: Typeface.DEFAULT))
        }

        glyphRunCache[text] = runs
        return runs
    }

    /**
     * True for the listed code points and ranges, and for the three combining-mark character
     * categories.
     */
    private fun isContinuationCodePoint(codePoint: Int): Boolean {
        if (codePoint == 0x200D ||
            codePoint in 0xFE00..0xFE0F ||
            codePoint in 0xE0100..0xE01EF
        ) return true

        return when (Character.getType(codePoint)) {
            Character.COMBINING_SPACING_MARK.toInt(),
            Character.ENCLOSING_MARK.toInt(),
            Character.NON_SPACING_MARK.toInt() -> true
            else -> false
        }
    }

    /**
     * Lookup order: the default font, if preferred and it has the glyph; then the first external
     * font that covers the code point and resolves; then the default font, if it has the glyph;
     * otherwise a substitute character. Every result is cached, including substitutions.
     */
    private fun glyphChoice(codePoint: Int, unit: String): GlyphChoice {
        glyphChoiceCache[codePoint]?.let { return it }
        if (preferSystemCandidateFont) {
            textPaint.typeface = Typeface.DEFAULT
            if (textPaint.hasGlyph(unit)) {
                return GlyphChoice(unit, Typeface.DEFAULT).also {
                    glyphChoiceCache[codePoint] = it
                }
            }
        }

        for (font in externalCandidateFonts) {
            if (!font.coverage.supports(codePoint)) continue
            val typeface = font.resolveTypeface() ?: continue
            return GlyphChoice(unit, typeface).also {
                glyphChoiceCache[codePoint] = it
            }
        }

        textPaint.typeface = Typeface.DEFAULT
        val fallback = if (textPaint.hasGlyph(unit)) unit else "\u25A1"
        return GlyphChoice(fallback, Typeface.DEFAULT).also {
            glyphChoiceCache[codePoint] = it
        }
    }

    fun trimFontCaches() {
        glyphChoiceCache.clear()
        glyphRunCache.clear()
        invalidate()
    }

    /**
     * Measures run by run so the width matches what drawCandidateText draws, and leaves the
     * typeface as DEFAULT.
     */
    private fun candidateTextWidth(text: String): Float {
        var width = 0f
        for (run in glyphRuns(text)) {
            textPaint.typeface = run.typeface
            width += textPaint.measureText(run.text)
        }
        textPaint.typeface = Typeface.DEFAULT
        return width
    }

    /**
     * Returns the total advance width, which drawCandidates uses to place the hint.
     */
    private fun drawCandidateText(
        canvas: Canvas,
        text: String,
        left: Float,
        baseline: Float
    ): Float {
        var x = left
        for (run in glyphRuns(text)) {
            textPaint.typeface = run.typeface
            canvas.drawText(run.text, x, baseline, textPaint)
            x += textPaint.measureText(run.text)
        }
        textPaint.typeface = Typeface.DEFAULT
        return x - left
    }

    /**
     * Greedy packing: each chunk takes candidates until the next one would pass the limit, but
     * always takes at least one, so an overwide candidate still gets its own chunk. Example: limit
     * 500, pad 10 and widths 200, 150, 180 give x values 240, then 420, then 600 > 500, so chunks
     * are [0, 2]. An empty order gives [0].
     */
    private fun buildChunks(limit: Float, pad: Float) {
        chunks.clear()
        if (order.isEmpty()) { chunks.add(0); return }
        var i = 0
        while (i < order.size) {
            chunks.add(i)
            var x = pad
            var n = 0
            while (i < order.size) {
                val width = displayWidth(i)
                if (n > 0 && x + width > limit) break
                x += width + 3f * pad
                i++
                n++
            }
        }
    }

    fun pageFromPhysicalKeyboard(forward: Boolean) {
        if (code.isEmpty() || candidates.isEmpty()) return
        stepPage(forward)
    }

    /** Candidate number for a physical-keyboard selection position within the current chunk. */
    fun physicalCandidateNumber(position: Int): Int? {
        val first = chunks.getOrNull(chunk) ?: 0
        val end = chunks.getOrNull(chunk + 1) ?: order.size
        // Passes the current chunk's display-position bounds and order to the shared selection
        // helper.
        return PhysicalPagingSelection.number(position, first, end, order)
    }

    /**
     * Moves between chunks first, and asks the owner for another page through onPage only at
     * either end. Going back sets landOnLastChunk, so the update after the page change opens at
     * its last chunk.
     */
    private fun stepPage(forward: Boolean) {
        if (forward) {
            if (chunk + 1 < chunks.size) { chunk++; startSlide(true); return }
            if (pageNumber < totalPages) onPage?.invoke(true)
        } else {
            if (chunk > 0) { chunk--; startSlide(false); return }
            if (pageNumber > 1) { landOnLastChunk = true; onPage?.invoke(false) }
        }
    }

    /**
     * The touch mode and target are fixed at ACTION_DOWN, using the boxes from the last draw, and
     * every event is consumed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downAt = event.eventTime
                downOnTopRow = code.isEmpty()
                downIndex = indexAt(event.x, event.y)
                downX = event.x
                swipedPage = false
                longPressFired = false
                cancelCandidateLongPress()
                val index = downIndex
                // Long press applies only to candidate boxes outside phrase association, and the
                // candidate number is captured at down time.
                if (!downOnTopRow && index in candidateBoxes.indices && !phraseAssociation) {
                    val number = candidateNumber(index)
                    val run = Runnable {
                        longPressRunnable = null
                        // Fires only if the same target is still held and no swipe has paged the
                        // candidates.
                        if (!swipedPage && downIndex == index) {
                            longPressFired = true
                            onCandidateLongPress?.invoke(number)
                        }
                    }
                    longPressRunnable = run
                    postDelayed(run, LONG_PRESS_MS)
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!downOnTopRow && !swipedPage && downIndex >= 0) {
                    val dx = event.x - downX
                    // A horizontal move beyond half of baseHeight pages once per gesture. A
                    // leftward swipe, where dx is negative, pages forward.
                    if (kotlin.math.abs(dx) > baseHeight * 0.5f) {
                        swipedPage = true
                        cancelCandidateLongPress()
                        stepPage(dx < 0)
                    }
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> { downIndex = -1; cancelCandidateLongPress(); longPressFired = false; return true }

            MotionEvent.ACTION_UP -> {
                val pressed = downIndex
                downIndex = -1
                cancelCandidateLongPress()
                // An ACTION_UP after a long press or a swipe is consumed without selecting
                // anything.
                if (longPressFired) { longPressFired = false; return true }
                if (swipedPage) return true
                if (pressed == EXPAND_INDEX) {
                    onExpand?.invoke()
                    return true
                }
                if (pressed < 0) return true
                if (downOnTopRow)
                    hitTools.getOrNull(pressed)?.let { onTool?.invoke(it) }
                else if (pressed < candidateBoxes.size)
                    onCandidate?.invoke(candidateNumber(pressed))
                else
                    stepPage(pageForward[pressed - candidateBoxes.size])
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * In toolbar mode returns a tool cell index. Otherwise it returns EXPAND_INDEX, a candidate
     * position, candidateBoxes.size plus a page-arrow index, or -1. The expand marker is checked
     * first.
     */
    private fun indexAt(x: Float, y: Float): Int {
            if (code.isEmpty()) return hitBoxes.indexOfFirst { it.contains(x, y) }

            expandBox?.let { if (it.contains(x, y)) return EXPAND_INDEX }
            candidateBoxes.indexOfFirst { it.contains(x, y) }.let { if (it >= 0) return it }
            pageBoxes.indexOfFirst { it.contains(x, y) }
                .let { return if (it >= 0) candidateBoxes.size + it else -1 }
        }

    private companion object {
        /**
         * Negative so it never clashes with a box index, and distinct from -1, which means no
         * target.
         */
        const val EXPAND_INDEX = -2
        const val HINT_GAP_SCALE = 0.08f
        const val HINT_TEXT_SCALE = 0.58f
        const val LONG_PRESS_MS = 500L
        /**
         * Time constant of the slide decay, in milliseconds, as used in advanceSlide.
         */
        const val SLIDE_TAU = 60.0
        const val SOURCE_SUPPLEMENTAL = 1
    }
}
