/*
 * Shows the candidate settings for one of the two input schemes at a time and writes each change
 * straight into the matching pinyin or shape field of Settings. The chip row only reports the
 * chosen scheme through setProfile. Each control calls refresh right after its write, so the page
 * is rebuilt with the new values.
 */
package app.tellerel.ime

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 候选设置页：拼音与形码各自的候选数、编码显示位置与词语联想。profile 记着正在看的方案
 * （"pinyin" / "shape"），放在页外，refresh 重建本页后仍停在同一方案；null 时跟随当前输入方案。
 */
@Composable
internal fun CandidatePage(
    settings: Settings,
    profile: String?,
    setProfile: (String?) -> Unit,
    refresh: () -> Unit,
) {
    // If profile is null, the current scheme is used: usingPinyin = true gives "pinyin". Any
    // string other than "pinyin" shows the shape settings.
    val pinyin = (profile ?: if (settings.usingPinyin) "pinyin" else "shape") == "pinyin"
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both chips only pass a string up to the caller, which holds profile, so a refresh does
        // not reset the choice.
        FilterChip(selected = pinyin, onClick = { setProfile("pinyin") }, label = { Text("拼音") })
        FilterChip(selected = !pinyin, onClick = { setProfile("shape") }, label = { Text("形码") })
    }
    // Every control below chooses its field with the same pinyin flag. A new pair of settings must
    // be branched the same way.
    SettingCard(if (pinyin) "拼音候选" else "形码候选") {
        SettingSlider(
            title = "每页候选数",
            value = if (pinyin) settings.pinyinCandidateCount else settings.shapeCandidateCount,
            range = 3..15,
            unit = " 个",
        ) { count ->
            if (pinyin) settings.pinyinCandidateCount = count else settings.shapeCandidateCount = count
            refresh()
        }
        val display = if (pinyin) settings.pinyinCodeDisplay else settings.shapeCodeDisplay
        SettingChoices(
            title = Settings.codeDisplayName(display),
            options = listOf(
                "候选行" to Settings.CODE_IN_BAR,
                "输入区" to Settings.CODE_IN_EDITOR,
                "两处都显示" to Settings.CODE_IN_BOTH,
            ),
            selected = display,
        ) { value ->
            if (pinyin) settings.pinyinCodeDisplay = value else settings.shapeCodeDisplay = value
            refresh()
        }
        SettingSwitch(
            "词语联想",
            "上屏后接着给出可能的下文",
            if (pinyin) settings.pinyinPhraseAssociationEnabled else settings.shapePhraseAssociationEnabled,
        ) { on ->
            if (pinyin) settings.pinyinPhraseAssociationEnabled = on else settings.shapePhraseAssociationEnabled = on
            refresh()
        }
    }
}
