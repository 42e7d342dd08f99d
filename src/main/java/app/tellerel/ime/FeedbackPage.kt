/*
 * Edits key feedback settings. The sound, vibration and popup controls write to Settings at once
 * and play a preview through a page-owned KeySoundPlayer or the system vibrator. Local state
 * mirrors those fields so the page redraws without the caller's refresh. The three key timings are
 * read straight from Settings and edited in a dialog that checks the typed number against the
 * timing's range before writing it and calling refresh.
 */
package app.tellerel.ime

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** 三项按键时序：标题、可填范围（RepeatTimingPolicy）与对应的 Settings 字段。 */
private enum class FeedbackKeyTiming(val title: String, val min: Int, val max: Int) {
    LONG_PRESS("长按延迟", RepeatTimingPolicy.MIN_LONG_PRESS_MS, RepeatTimingPolicy.MAX_LONG_PRESS_MS),
    REPEAT("长按连删间隔", RepeatTimingPolicy.MIN_INTERVAL_MS, RepeatTimingPolicy.MAX_INTERVAL_MS),
    DOUBLE_TAP("双击间隔", RepeatTimingPolicy.MIN_DOUBLE_TAP_MS, RepeatTimingPolicy.MAX_DOUBLE_TAP_MS);

    /**
     * read and write each map an entry to the same Settings field, so a new entry needs a branch
     * in both whens.
     */
    fun read(settings: Settings): Int = when (this) {
        LONG_PRESS -> settings.longPressDelayMs
        REPEAT -> settings.repeatIntervalMs
        DOUBLE_TAP -> settings.doubleTapTimeoutMs
    }

    fun write(settings: Settings, value: Int) = when (this) {
        LONG_PRESS -> settings.longPressDelayMs = value
        REPEAT -> settings.repeatIntervalMs = value
        DOUBLE_TAP -> settings.doubleTapTimeoutMs = value
    }
}

/**
 * 按键反馈页：按键音（样式、音量，改动时试听）、震动、弹出预览与按键时序。
 */
@Composable
internal fun FeedbackPage(settings: Settings, refresh: () -> Unit) {
    val context = LocalContext.current
    // Remembered, so one player lives as long as the page is composed; the DisposableEffect keyed
    // on it builds its dispose handler through FeedbackPageOnDispose.
    val previewPlayer = remember { KeySoundPlayer(context) }
    DisposableEffect(previewPlayer) { FeedbackPageOnDispose(previewPlayer) }
    // The keyboard reads these straight from Settings and the engine config holds none of them, so
    // they live in local state: a refresh would rebuild the page and release the player mid-preview.
    var keySound by remember { mutableStateOf(settings.keySound) }
    var style by remember { mutableStateOf(settings.keySoundStyle) }
    var volume by remember { mutableIntStateOf(settings.keySoundVolume) }
    var vibration by remember { mutableStateOf(settings.keyVibration) }
    var vibrationMs by remember { mutableIntStateOf(settings.keyVibrationMs) }
    var popup by remember { mutableStateOf(settings.keyPopupPreview) }
    var editing by remember { mutableStateOf<FeedbackKeyTiming?>(null) }

    SettingCard("声音") {
        SettingSwitch("按键音", null, keySound) {
            keySound = it
            settings.keySound = it
            // Previews only when the sound is turned on, using the current style and volume.
            if (it) previewPlayer.play(style, volume)
        }
        if (keySound) {
            SettingChoices("样式", KeySoundStyle.entries.map { it.label to it.id }, style) {
                style = it
                settings.keySoundStyle = it
                // Passes the newly picked value instead of the state, so the preview always plays
                // the style just chosen.
                previewPlayer.play(it, volume)
            }
            SettingSlider("音量", volume, 0..100, "") {
                volume = it
                settings.keySoundVolume = it
                // Each slider step stores the volume and plays a preview at that volume.
                previewPlayer.play(style, it)
            }
        }
    }
    SettingCard("震动") {
        SettingSwitch("按键震动", null, vibration) {
            vibration = it
            settings.keyVibration = it
            // The vibration preview runs only when the switch is turned on, at the stored
            // duration.
            if (it) vibratePreview(context, vibrationMs)
        }
        if (vibration) {
            // The duration is bounded to 10..60 ms, and each move vibrates once for the new
            // length.
            SettingSlider("震动时长", vibrationMs, 10..60, " 毫秒") {
                vibrationMs = it
                settings.keyVibrationMs = it
                vibratePreview(context, it)
            }
        }
    }
    SettingCard("弹出预览") {
        SettingSwitch("按键弹出预览", "按下时在按键上方放大显示", popup) {
            popup = it
            settings.keyPopupPreview = it
        }
    }
    SettingCard("按键时序") {
        FeedbackKeyTiming.entries.forEach { timing ->
            Row(Modifier.fillMaxWidth().clickable { editing = timing }.padding(vertical = 10.dp)) {
                Text(timing.title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                // The value is read from Settings while the row composes and is not held in local
                // state, so a change only shows once the caller's refresh recomposes the page.
                Text("${timing.read(settings)} 毫秒")
            }
        }
        // resetKeyTimings only changes Settings; refresh is what makes the rows show the restored
        // values.
        TextButton(onClick = { settings.resetKeyTimings(); refresh() }) { Text("恢复默认时序") }
    }

    editing?.let { timing ->
        val input = remember(timing) { mutableStateOf(timing.read(settings).toString()) }
        val error = remember(timing) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(timing.title) },
            text = { TimingInputRow(input, error, timing.min, timing.max)() },
            confirmButton = {
                TextButton(onClick = {
                    val value = input.value.toIntOrNull()
                    if (value == null || value !in timing.min..timing.max) {
                        // Both non-numbers such as "abc" and numbers outside min..max land here,
                        // and the dialog stays open with the range in the message.
                        error.value = "请输入 ${timing.min}–${timing.max} 之间的毫秒数"
                    } else {
                        timing.write(settings, value)
                        // Reached only after the range check has passed; closing the dialog and
                        // then refreshing shows the new value in its row.
                        editing = null
                        refresh()
                    }
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("取消") } },
        )
    }
}

/** 试一下当前的震动时长。 */
private fun vibratePreview(context: Context, millis: Int) {
    // Returns without vibrating when the system gives no Vibrator service.
    val vibrator = context.getSystemService(Vibrator::class.java) ?: return
    // Fires once for millis milliseconds at the device's default amplitude.
    vibrator.vibrate(VibrationEffect.createOneShot(millis.toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
}
