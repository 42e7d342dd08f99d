/*
 * Renders a scrollable editor for a custom double-pinyin schema, with a test field that decodes a
 * code against the schema text being edited and a button that loads a toned template. All four
 * values arrive as MutableState and are read and written through delegated locals, so whoever
 * created them sees every edit. The error string also serves as status: editing the schema clears
 * it, a failed decode or template load fills it from JdimeCore.lastError, and a loaded template
 * sets an unsaved notice.
 */
package app.tellerel.ime

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

internal class CustomDoublePinyinDialogContent(
  private val schemaState: MutableState<String>,
  private val errorState: MutableState<String>,
  private val testCodeState: MutableState<String>,
  private val testResultState: MutableState<String>,
) {
  @Composable
  operator fun invoke() {
    var schema by schemaState
    var error by errorState
    var testCode by testCodeState
    var testResult by testResultState
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
      Note(
        "方案是 Rime 兼容 schema：name 可自定义，preedit_format 中的 xform 顺序即键位规则。所有双拼共用同一份词库，不会各存一份。键位含声调的方案（像自然龙）从「带调模板」开始改。",
      )
      OutlinedTextField(
        value = schema,
        onValueChange = { newSchema ->
          schema = newSchema
          error = ""
        },
        modifier = Modifier.fillMaxWidth().height(320.dp),
        textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
        label = { Text("自定义方案 · schema.yaml") },
        minLines = 12,
      )
      Spacer(Modifier.height(8.dp))
      Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
          value = testCode,
          onValueChange = { testCode = it.lowercase() },
          modifier = Modifier.weight(1.0f),
          label = { Text("测试编码") },
          singleLine = true,
        )
        Spacer(Modifier.width(8.dp))
        OutlinedButton(
          onClick = {
            // Decode the test code with the schema currently being edited
            val decoded = JdimeCore.nativeCustomPinyinDecode(schema, testCode)
            testResult = decoded ?: ""
            error = if (testResult.isEmpty()) JdimeCore.lastError else ""
          },
        ) {
          Text("decode")
        }
      }
      TextButton(
        onClick = {
          val toned = JdimeCore.nativeCustomPinyinTonedDefault()
          if (toned != null) {
            schema = toned
            error = "已换成带调模板，尚未保存。"
          } else {
            error = JdimeCore.lastError
          }
          testResult = ""
        },
      ) {
        Text("带调模板")
      }
      if (testResult.isNotEmpty()) {
        Info("标准拼音：$testResult")
      }
      if (error.isNotEmpty()) {
        Note(error)
      }
    }
  }
}
