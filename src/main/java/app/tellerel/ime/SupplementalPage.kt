package app.tellerel.ime

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * 附加词库页：拼音方案的补充候选（英文与 IT 词库、表情、颜文字）及其后置。都写进拼音的
 * jdime.toml，每项写入后 refresh。
 */
@Composable
internal fun SupplementalPage(settings: Settings, refresh: () -> Unit) {
    Note(SettingsReport.supplemental(LocalContext.current))
    SettingCard("附加词库") {
        SettingSwitch("启用附加词库", "拼音输入时从附加词库补充候选", settings.supplementalEnabled) {
            settings.supplementalEnabled = it; refresh()
        }
        SettingSwitch("英文与 IT 词库", null, settings.englishLexicon) { settings.englishLexicon = it; refresh() }
        SettingSwitch("表情", null, settings.emojiLexicon) { settings.emojiLexicon = it; refresh() }
        SettingSwitch("颜文字", null, settings.kaomojiLexicon) { settings.kaomojiLexicon = it; refresh() }
    }
    SettingCard("候选后置") {
        SettingSwitch("附加候选放在后面", "排在主词库候选之后", settings.supplementalPostposed) {
            settings.supplementalPostposed = it; refresh()
        }
        if (settings.supplementalPostposed) {
            SettingSlider("后置页数", settings.supplementalPostposePages, 1..10, " 页") {
                settings.supplementalPostposePages = it; refresh()
            }
        }
    }
}
