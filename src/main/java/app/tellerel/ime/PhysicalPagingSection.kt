/*
 * Renders a settings section for paging Chinese candidates with hardware key chords, and records
 * custom chords through a native AlertDialog. The composable keeps a PagingConfig in Compose
 * state, seeded from PhysicalPagingPreferences. Edits go through save, while reset reloads from
 * preferences. Choosing a custom slot sets recording, which mounts RecordPagingChordDialog. The
 * dialog returns a chord through onSave or closes through onDismiss, and both paths clear
 * recording. chordLabel formats a chord for the buttons and for the dialog message.
 */
package app.tellerel.ime

import android.app.AlertDialog
import android.view.WindowManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun PhysicalPagingSection() {
    val context = LocalContext.current
    // remember keeps one preferences instance across recompositions, and config is read from it
    // only on first composition.
    val preferences = remember { PhysicalPagingPreferences(context) }
    var config by remember { mutableStateOf(preferences.read()) }
    // Holds the slot being recorded, "previous" or "next", or null while no dialog is shown.
    var recording by remember { mutableStateOf<String?>(null) }

    // Storage is written before state is updated, so the recomposed UI shows what was persisted.
    fun save(next: PagingConfig) { preferences.save(next); config = next }

    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("实体键翻候选页", style = MaterialTheme.typography.titleMedium)
                Text("仅在有中文候选时生效；默认关闭", style = MaterialTheme.typography.bodySmall)
            }
            Switch(config.enabled, { save(config.copy(enabled = it)) })
        }

        // Disabling hides these controls, but copy keeps the stored layout and chords unchanged.
        if (config.enabled) {
            // Each pair is a layout id stored in config.layout plus its label; tapping the whole
            // row or the radio button selects it.
            listOf("left" to "Sym 在左侧：O 上一页 / P 下一页", "right" to "Sym 在右侧：Q 上一页 / W 下一页", "custom" to "自定义：录入上一页、下一页组合键").forEach { (layout, label) ->
                Row(Modifier.fillMaxWidth().clickable { save(config.copy(layout = layout)) }, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(config.layout == layout, { save(config.copy(layout = layout)) })
                    Text(label, style = MaterialTheme.typography.bodyMedium)
                }
            }
            if (config.layout == "custom") {
                OutlinedButton({ recording = "previous" }, Modifier.fillMaxWidth()) { Text("上一页：${chordLabel(config.previous)}") }
                OutlinedButton({ recording = "next" }, Modifier.fillMaxWidth()) { Text("下一页：${chordLabel(config.next)}") }
                // The warning appears whenever bindings() returns null for the current config.
                if (config.bindings() == null) Text("请录入两个不同的组合键，录完两项后才生效。", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Text("按住 Sym 再按字母，每次按下翻一页。Sym 事件能送达时，单按打开符号面板。设置只保存在本机；关闭全键盘模式即停止生效。", style = MaterialTheme.typography.bodySmall)
            Text("如果系统先弹出输入法选择器，请在手机的实体键盘设置中检查 Sym 映射，或改用自定义 Ctrl / Alt 组合键。", style = MaterialTheme.typography.bodySmall)
            // Reset bypasses save and reads the preferences back, so state matches whatever reset
            // stored.
            TextButton({ preferences.reset(); config = preferences.read() }) { Text("恢复默认") }
        }
    }

    // The opposite slot's chord is passed as forbidden so both directions cannot be given the same
    // chord.
    recording?.let { slot ->
        RecordPagingChordDialog(if (slot == "previous") "录入上一页按键" else "录入下一页按键", if (slot == "previous") config.next else config.previous, { recording = null }) { chord ->
            save(if (slot == "previous") config.copy(previous = chord) else config.copy(next = chord)); recording = null
        }
    }
}

/**
 * Modifier names are added in the fixed order Sym, Ctrl, Alt, Shift, then the key name without its
 * KEYCODE_ prefix, joined by a full-width plus; for example META_CTRL_ON with KEYCODE_P gives
 * Ctrl＋P. A null chord yields the prompt text.
 */
private fun chordLabel(chord: PagingChord?) = chord?.let {
    val parts = ArrayList<String>()
    if (it.modifiers and android.view.KeyEvent.META_SYM_ON != 0) parts += "Sym"
    if (it.modifiers and android.view.KeyEvent.META_CTRL_ON != 0) parts += "Ctrl"
    if (it.modifiers and android.view.KeyEvent.META_ALT_ON != 0) parts += "Alt"
    if (it.modifiers and android.view.KeyEvent.META_SHIFT_ON != 0) parts += "Shift"
    parts += android.view.KeyEvent.keyCodeToString(it.key).removePrefix("KEYCODE_")
    parts.joinToString("＋")
} ?: "点击录入"

@Composable
private fun RecordPagingChordDialog(title: String, forbidden: PagingChord?, onDismiss: () -> Unit, onSave: (PagingChord) -> Unit) {
    val context = LocalContext.current
    // Keying on title rebuilds the dialog when the slot switches, and onDispose dismisses it once
    // recording is cleared or the section leaves composition.
    DisposableEffect(title) {
        // Holds the last accepted chord, which is what the positive button saves; a rejected press
        // resets it to null.
        var pending: PagingChord? = null
        // Devices whose Sym key is currently held down
        val symDevices = mutableSetOf<Int>()
        val dialog = AlertDialog.Builder(context).setTitle(title)
            .setMessage("请按住 Sym（也可 Ctrl / Alt / Shift），再按 A–Z 字母键。\n松开后确认；不支持单独字母、系统键或两个方向重复绑定。")
            .setNegativeButton("取消") { _, _ -> onDismiss() }
            .setPositiveButton("保存") { _, _ -> pending?.let(onSave) }
            .create()
        dialog.setOnCancelListener { onDismiss() }
        // Returning true consumes every key except the volume keys, so recording presses are not
        // passed on for other handling.
        dialog.setOnKeyListener { _, code, event ->
            if (code == android.view.KeyEvent.KEYCODE_BACK || code == android.view.KeyEvent.KEYCODE_ESCAPE) {
                // Back and Escape dismiss only on release, but the down event is consumed as well.
                if (event.action == android.view.KeyEvent.ACTION_UP) onDismiss()
                true
            } else {
                if (code == android.view.KeyEvent.KEYCODE_VOLUME_UP ||
                    code == android.view.KeyEvent.KEYCODE_VOLUME_DOWN) return@setOnKeyListener false
                // Sym is tracked per device id from its own down and up events, then ORed into a
                // letter's modifiers as META_SYM_ON when that same device holds it.
                if (code == android.view.KeyEvent.KEYCODE_SYM) {
                    if (event.action == android.view.KeyEvent.ACTION_DOWN) symDevices += event.deviceId
                    else symDevices -= event.deviceId
                } else if (event.action == android.view.KeyEvent.ACTION_DOWN && event.repeatCount == 0 && code in android.view.KeyEvent.KEYCODE_A..android.view.KeyEvent.KEYCODE_Z) {
                    // Only first presses of A to Z reach here, because repeats are filtered out.
                    // valid() decides acceptance, and a rejected chord leaves candidate null.
                    val raw = PagingKey.from(event)
                    val candidate = PagingChord(
                        code,
                        raw.modifiers or if (raw.deviceId in symDevices) android.view.KeyEvent.META_SYM_ON else 0,
                        raw.device,
                    ).takeIf { it.valid() }
                    // A conflict needs the same key and modifiers, plus the same device unless
                    // either device is empty, which then matches any device. For example, Sym+O on
                    // one keyboard conflicts with a stored Sym+O whose device is empty.
                    val conflict = candidate != null && forbidden != null &&
                        candidate.key == forbidden.key && candidate.modifiers == forbidden.modifiers &&
                        (candidate.device.isEmpty() || forbidden.device.isEmpty() || candidate.device == forbidden.device)
                    pending = if (conflict) null else candidate
                    dialog.setMessage(
                        if (conflict) "与另一个方向相同，请换一个组合键。"
                        else if (candidate == null) "请按修饰键＋字母，单独字母会干扰正常打字。"
                        else "已识别：${chordLabel(candidate)}\n松开按键后点保存。\nkeyCode=$code，scanCode=${event.scanCode}\n只绑定此次录入的键盘设备。",
                    )
                    // Save stays enabled only while a valid, non-conflicting chord is pending.
                    dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).isEnabled = pending != null
                }
                true
            }
        }
        // These flags keep the soft keyboard from appearing over the recording dialog.
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog.show()
        // getButton returns the buttons only after show, so the initial disable has to come here.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).isEnabled = false
        onDispose { dialog.setOnCancelListener(null); dialog.dismiss() }
    }
}
