/*
 * Intercepts the start of the platform input method for the word field. It wraps the connection
 * Compose would create in a ShapeWordInputConnection tagged with a fresh target identity, which is
 * advertised into the editor attributes. Each wrapper reads the field value from the shared
 * reference. It reports evidence changes and invalidation through the changed callback and hands
 * settled commits to applyValue. Wrappers are tracked both per session and in the list shared with
 * the composable, and are released when the session ends.
 */
package app.tellerel.ime

import android.view.View
import androidx.compose.runtime.State
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.PlatformTextInputSession
import androidx.compose.ui.text.input.TextFieldValue
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

internal class ShapeWordTextFieldInterceptor(
    private val liveConnections: ArrayList<ShapeWordInputConnection>,
    private val root: String,
    private val table: String,
    private val draft: WordInputDraft,
    private val view: View,
    private val valueReference: AtomicReference<TextFieldValue>,
    private val changed: State<() -> Unit>,
    private val applyValue: State<(TextFieldValue) -> Unit>,
) : PlatformTextInputInterceptor {
    /**
     * startInputMethod suspends until the session is cancelled, so the finally block is the only
     * way out and always runs the cleanup.
     */
    override suspend fun interceptStartInputMethod(
        request: PlatformTextInputMethodRequest,
        session: PlatformTextInputSession,
    ): Nothing {
        // Holds only this session's connections, so cleanup leaves connections from other sessions
        // in the shared list untouched.
        val sessionConnections = ArrayList<ShapeWordInputConnection>()
        try {
            session.startInputMethod(
                PlatformTextInputMethodRequest { outAttributes ->
                    val inner = request.createInputConnection(outAttributes)
                    // A new random id per connection keeps repeated connections from the same
                    // field distinguishable.
                    val target = ShapeWordInputProtocol.Target(
                        root,
                        table,
                        UUID.randomUUID().toString(),
                    )
                    ShapeWordInputProtocol.advertise(outAttributes, target)
                    ShapeWordInputConnection(
                        target = inner,
                        identity = target,
                        draft = draft,
                        currentValue = { valueReference.get() },
                        view = view,
                        onEvidenceChanged = { changed.value() },
                        onInvalidated = { changed.value() },
                        onCommitSettled = { nextValue -> applyValue.value(nextValue) },
                    ).also { connection ->
                        sessionConnections += connection
                        // Joining the shared list lets the composable's applyValue call
                        // onValueApplied on this connection.
                        liveConnections += connection
                    }
                },
            )
        } finally {
            // Connections opened by this session stop capturing once it ends.
            sessionConnections.forEach(ShapeWordInputConnection::stopCapture)
            liveConnections.removeAll(sessionConnections.toSet())
        }
    }
}
