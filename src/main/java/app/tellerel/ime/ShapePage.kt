package app.tellerel.ime

import androidx.compose.runtime.Composable

/**
 * 形码设置页：检字范围、自动上屏、词序、整句与后续编码提示。这些都写进形码的 jdime.toml，
 * 所以每项写入后 refresh（重写引擎配置并重建本页）。
 */
@Composable
internal fun ShapePage(settings: Settings, refresh: () -> Unit) {
    fun codeLengths(off: String, lengths: IntRange) = listOf(off to 0) + lengths.map { "第 $it 码" to it }

    SettingCard("检字范围") {
        SettingChoices(
            title = "候选里出现的字",
            options = listOf(
                "全部" to Settings.CHARACTER_SCOPE_ALL,
                "GB18030" to Settings.CHARACTER_SCOPE_GB18030,
                "通用规范汉字" to Settings.CHARACTER_SCOPE_GENERAL_STANDARD,
            ),
            selected = settings.characterScope,
        ) { settings.characterScope = it; refresh() }
        SettingSwitch("空码查生僻字", "限定范围内无候选时，再从范围外查找", settings.searchNonGeneralOnEmpty) {
            settings.searchNonGeneralOnEmpty = it; refresh()
        }
    }
    SettingCard("自动上屏") {
        SettingSwitch("边打边选", null, settings.autoSelect) { settings.autoSelect = it; refresh() }
        SettingChoices("首选自动上屏", codeLengths("关闭", 4..6), settings.firstCandidateCommitCodeLength) {
            settings.firstCandidateCommitCodeLength = it; refresh()
        }
        SettingChoices("无候选时清空编码", codeLengths("关闭", 2..6), settings.clearOnNoCandidateCodeLength) {
            settings.clearOnNoCandidateCodeLength = it; refresh()
        }
        SettingSwitch("标点顶屏", "输入标点时先把首选上屏", settings.punctuationCommit) {
            settings.punctuationCommit = it; refresh()
        }
        if (settings.punctuationCommit) {
            SettingChoices("标点顶屏起效的编码长度", codeLengths("关闭", 2..6), settings.punctuationCommitFromCodeLength) {
                settings.punctuationCommitFromCodeLength = it; refresh()
            }
        }
    }
    SettingCard("词序") {
        SettingChoices(
            title = "候选顺序",
            options = listOf(
                "固定" to Settings.SHAPE_ORDER_FIXED,
                "单字优先" to Settings.SHAPE_ORDER_SINGLE_FIRST,
                "按使用频率" to Settings.SHAPE_ORDER_FREQUENCY,
            ),
            selected = settings.shapeCandidateOrder,
        ) { settings.shapeCandidateOrder = it; refresh() }
        SettingSwitch("自动调整字码表", null, settings.autoAdjust) { settings.autoAdjust = it; refresh() }
        SettingSwitch("词语频次", null, settings.shapePhraseFrequency) { settings.shapePhraseFrequency = it; refresh() }
        SettingSwitch("重复输入", null, settings.shapeRepeatInput) { settings.shapeRepeatInput = it; refresh() }
    }
    SettingCard("整句") {
        SettingSwitch("智能整句", null, settings.shapeSmartSentence) { settings.shapeSmartSentence = it; refresh() }
        if (settings.shapeSmartSentence) {
            SettingChoices(
                title = "整句方式",
                options = listOf("全码整句" to "full", "二字见词整句" to "two_code"),
                selected = settings.shapeSentenceMode,
            ) { settings.shapeSentenceMode = it; refresh() }
            SettingSwitch("长词不进整句", null, settings.shapeLongWordsSkipSentence) {
                settings.shapeLongWordsSkipSentence = it; refresh()
            }
        }
    }
    SettingCard("提示") {
        SettingSwitch("后续编码提示", "在候选旁提示还可以接着打的编码", settings.showPrefixHints) {
            settings.showPrefixHints = it; refresh()
        }
    }
}
