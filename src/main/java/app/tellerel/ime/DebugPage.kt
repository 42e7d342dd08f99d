/*
 * Shows a status card whose text is built once from four SettingsReport sections, read on the IO
 * dispatcher and joined by newlines. A self-test card runs SettingsReport.selfTest off the main
 * thread and shows either its result or the error it threw.
 */
package app.tellerel.ime

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 调试页：核心与数据根状态（SettingsReport 的诊断、方案、附加词库、个人词库占用），以及输入自检。
 * 都在 IO 线程读取；自检要开引擎会话，失败时把原因显示出来。
 */
@Composable
internal fun DebugPage(settings: Settings) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the IO read finishes, and the card shows a loading line until then.
    var report by remember { mutableStateOf<String?>(null) }
    var selfTest by remember { mutableStateOf<String?>(null) }
    // Disables the button while a run is in flight, so a second self-test cannot start beside the
    // first.
    var busy by remember { mutableStateOf(false) }

    // Keyed on Unit, so the report is read once each time the page enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        report = withContext(Dispatchers.IO) {
            listOf(
                SettingsReport.diagnostics(context),
                SettingsReport.scheme(context, settings),
                SettingsReport.supplemental(context),
                SettingsReport.userData(context),
            ).joinToString("\n")
        }
    }

    SettingCard("状态") { Text(report ?: "正在读取…") }
    SettingCard("自检") {
        OutlinedButton(enabled = !busy, onClick = {
            busy = true
            scope.launch {
                selfTest = withContext(Dispatchers.IO) {
                    // Any exception becomes the shown text: its message, or the exception's simple
                    // class name when the message is null.
                    runCatching { SettingsReport.selfTest(context, settings) }
                        .getOrElse { "自检失败：${it.message ?: it.javaClass.simpleName}" }
                }
                // Runs after withContext returns, so the button is enabled again even when the
                // self-test failed.
                busy = false
            }
        }) { Text(if (busy) "正在自检…" else "输入自检") }
        selfTest?.let { Text(it) }
    }
}
