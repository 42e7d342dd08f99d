/*
 * Shows a single-line outlined text field whose platform text input is routed through
 * ShapeWordTextFieldInterceptor, so the keyboard talks to a ShapeWordInputConnection wrapper
 * instead of the field's own connection. Every value change, whether typed into the field or
 * settled by a connection commit, goes through applyValue. applyValue records the value in
 * latestValue, forwards it to onValueChange, then tells each live connection it was applied.
 * latestValue and liveConnections are shared with the interceptor and are recreated only when
 * draft changes.
 */
package app.tellerel.ime

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.input.TextFieldValue
import java.util.concurrent.atomic.AtomicReference

@Composable
fun ShapeWordTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    draft: WordInputDraft,
    root: String,
    table: String,
    index: Int,
    onEvidenceChanged: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val view = LocalView.current
    // Connections read the field's current value through this reference rather than through a
    // captured parameter.
    val latestValue = remember(draft) { AtomicReference(value) }
    val liveConnections = remember(draft) { ArrayList<ShapeWordInputConnection>() }
    // Set on every recomposition, so the reference also follows values changed by the caller and
    // not only those passed through applyValue.
    latestValue.set(value)
    val currentOnEvidenceChanged = rememberUpdatedState(onEvidenceChanged)
    val applyValue = remember(latestValue, onValueChange, liveConnections) {
        { nextValue: TextFieldValue ->
            latestValue.set(nextValue)
            onValueChange(nextValue)
            // Iterates over a copy, so a connection added or removed during onValueApplied does
            // not disturb the loop.
            liveConnections.toList().forEach(ShapeWordInputConnection::onValueApplied)
        }
    }
    // The interceptor is not rebuilt when applyValue changes, so it reads this State to always
    // call the newest lambda.
    val currentApplyValue = rememberUpdatedState(applyValue)
    // index is only a key here: changing it rebuilds the interceptor even though the interceptor
    // does not receive it.
    val interceptor = remember(draft, root, table, index, view) {
        ShapeWordTextFieldInterceptor(
            liveConnections = liveConnections,
            root = root,
            table = table,
            draft = draft,
            view = view,
            valueReference = latestValue,
            changed = currentOnEvidenceChanged,
            applyValue = currentApplyValue,
        )
    }
    InterceptPlatformTextInput(interceptor = interceptor) {
        OutlinedTextField(
            value = value,
            onValueChange = remember(currentApplyValue) {
                { nextValue: TextFieldValue -> currentApplyValue.value(nextValue) }
            },
            modifier = modifier,
            label = { Text("Word") },
            singleLine = true,
        )
    }
}
