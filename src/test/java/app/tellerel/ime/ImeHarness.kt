package app.tellerel.ime

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host's part for the keyboard under Robolectric: an EditText in a window, the input method
 * service created and started on the EditText's connection, its input view under the field, and
 * a finger for both views.
 */
class ImeHarness(configure: EditText.() -> Unit = {}) {
    val activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val editor = EditText(activity).apply(configure)
    val service: JdimeInputMethodService = Robolectric.buildService(JdimeInputMethodService::class.java).create().get()
    val view = service.onCreateInputView() as ViewGroup
    val topBar = view.getChildAt(0) as TopBarView
    val keyboard = view.getChildAt(1) as KeyboardView

    init {
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(editor, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })
        editor.requestFocus()
        // Key events the keyboard sends reach only a window that has focus.
        editor.viewRootImpl.windowFocusChanged(true)
        val start = EditorInfo()
        val connection = editor.onCreateInputConnection(start)
        (service.onCreateInputMethodInterface() as InputMethod).startInput(connection, start)
        service.onStartInputView(start, false)
        settle()
    }

    private val info get() = EditorInfo().also { editor.onCreateInputConnection(it) }

    /** The field shown again, as after a switch between apps: settings changed meanwhile apply. */
    fun restart() {
        service.onFinishInputView(false)
        service.onStartInputView(info, false)
        settle()
    }

    val text: String get() = editor.text.toString()

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper until the engine sessions are open ("拼…" / "形…" while loading). */
    fun settle() {
        repeat(1000) {
            idle()
            if (!topBar.schemeLabel.endsWith("…")) { draw(); return }
            Thread.sleep(10)
        }
        error("the engine sessions did not open")
    }

    /** Draws the input view once, as the window would; the top bar takes its touch targets from drawing. */
    fun draw(): Bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    fun png(file: File) {
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { draw().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun key(label: String) = keyboard.accessibleKeys().firstOrNull { it.label == label }
        ?: error("no key \"$label\" on ${keyboard.spec.id}")

    /** A finger on [target]: down at (x, y), held [holdMs], moved by ([dx], [dy]), lifted. */
    fun touch(target: View, x: Float, y: Float, holdMs: Long = 0, dy: Float = 0f, dx: Float = 0f) {
        val t = SystemClock.uptimeMillis()
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        idle(holdMs)
        if (dy != 0f || dx != 0f) target.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0))
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x + dx, y + dy, 0))
        idle()
        draw()
    }

    /** Taps, holds or swipes (by [dy] key heights, [dx] keyboard widths) the key shown as [label]. */
    fun tap(label: String, holdMs: Long = 0, dy: Float = 0f, dx: Float = 0f) {
        val bounds = key(label).bounds
        touch(keyboard, bounds.centerX(), bounds.centerY(), holdMs, dy * bounds.height(), dx * keyboard.width)
    }

    /** Touches the candidate row of the bar at [x] (the code row takes its top third). */
    fun bar(x: Float, holdMs: Long = 0) = touch(topBar, x, topBar.height * 0.7f, holdMs)

    /** Taps a tool of the idle top bar: nine equal cells between paddings of 9% of the bar height. */
    fun tool(tool: TopBarView.Tool, holdMs: Long = 0) {
        val pad = topBar.height * 0.09f
        val cell = (topBar.width - pad * 2) / TopBarView.Tool.entries.size
        touch(topBar, pad + cell * (tool.ordinal + 0.5f), topBar.height / 2f, holdMs)
    }

    /**
     * Types [keys]: a space is the space key, `{label}` the key shown as label or a top-bar tool by
     * its name (SCHEME, ENGLISH, UNDO, CURSOR, REDO, CLIPBOARD, EMOJI, MORE, HIDE), any other
     * character the key that shows it.
     */
    fun type(keys: String) {
        Regex("""\{([^}]+)}|.""").findAll(keys).forEach { match ->
            val name = match.groupValues[1]
            when {
                name.isEmpty() -> tap(if (match.value == " ") "空格" else match.value)
                TopBarView.Tool.entries.any { it.name == name } -> tool(TopBarView.Tool.valueOf(name))
                else -> tap(name)
            }
        }
    }
}
