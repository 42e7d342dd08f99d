/*
 * Renders a numeric text field bound to a shared input state, plus an error line shown whenever a
 * shared error state is non-empty. Each edit strips non-digits, keeps at most four characters, and
 * clears the error; min and max appear only in the label.
 */
package app.tellerel.ime

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * 计时设置输入行：输入 + 错误提示。
 *
 * Input row for timing settings: value input + validation message.
 */
class TimingInputRow(
 private val inputState: MutableState<String>,
 private val errorState: MutableState<String>,
 private val min: Int,
 private val max: Int
) {
 @Composable
 operator fun invoke() {
 Column(
 verticalArrangement = Arrangement.spacedBy(6.dp),
 horizontalAlignment = Alignment.Start
 ) {
 // Typing "12a345" stores "1234", and clearing the error on every edit hides an old message once
 // the value changes.
 OutlinedTextField(
 value = inputState.value,
 onValueChange = { raw ->
 // Keep digits only, at most four of them
 val digits = raw.filter { it.isDigit() }.take(4)
 inputState.value = digits
 errorState.value = ""
 },
 label = { timingInputRowLabel(min, max) },
 keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
 singleLine = true
 )
 // An empty string means no error, so no error line is drawn.
 if (errorState.value.isNotEmpty()) {
 Text(text = errorState.value, color = MaterialTheme.colorScheme.error)
 }
 }
 }
}

/** 输入框标签：可填的毫秒范围。 */
@Composable
private fun timingInputRowLabel(min: Int, max: Int) {
 Text("$min–$max 毫秒")
}
