/*
 * A Compose settings page for the keyboard layout, sub-character gestures, keyboard behaviour and
 * physical-key paging. Each control writes one Settings field and then calls refresh, which
 * rebuilds the page from the new values. The layout choice writes through T9ModePolicy rather than
 * setting the field directly.
 */
package app.tellerel.ime

import androidx.compose.runtime.Composable

/**
 * 键盘布局页：26 键 / 九宫格、副字符手势、默认收起与实体键盘翻页。每项写入后 refresh，
 * 由它重写引擎配置并重建本页。
 */
@Composable
internal fun KeyboardPage(settings: Settings, refresh: () -> Unit) {
    SettingCard("按键布局") {
        // The highlighted option comes from T9ModePolicy.normalizedLayout, not from the raw stored
        // value.
        SettingChoices(
            title = Settings.layoutName(settings.layout),
            options = listOf("26 键" to Settings.LAYOUT_QWERTY, "九宫格" to Settings.LAYOUT_T9),
            selected = T9ModePolicy.normalizedLayout(settings.layout),
        ) { layout ->
            // T9 also switches the pinyin scheme to full pinyin and remembers the previous one.
            T9ModePolicy.applyLayoutChange(settings, layout)
            // refresh runs after applyLayoutChange, so the rebuilt page shows both the new layout
            // and the pinyin scheme it may have switched.
            refresh()
        }
        Note("九宫格只用于全拼：选九宫格会换到全拼，换回 26 键时恢复原来的拼音方案。")
    }
    SettingCard("副字符手势") {
        // Each switch stores its new value before refresh; the other way round, the page would be
        // rebuilt from the old value.
        SettingSwitch("上滑输入副字符", null, settings.subSwipeUp) { settings.subSwipeUp = it; refresh() }
        SettingSwitch("下滑输入大写字母或符号", null, settings.subSwipeDown) { settings.subSwipeDown = it; refresh() }
        SettingSwitch("长按选择副字符", null, settings.subLongPress) { settings.subLongPress = it; refresh() }
    }
    SettingCard("键盘") {
        SettingSwitch("默认收起键盘", "收起时用 ; 和 ' 选第二、三候选", settings.collapseKeyboardByDefault) {
            settings.collapseKeyboardByDefault = it; refresh()
        }
        SettingSwitch("滑动移动光标", "输入编码时在按键上横滑，移动编码里的光标", settings.slideCursor) {
            settings.slideCursor = it; refresh()
        }
        SettingSwitch("附加键盘菜单", "模式键切换整句、单字或辅码；关闭后只切换中/英", settings.additionalKeyboardMenu) {
            settings.additionalKeyboardMenu = it; refresh()
        }
        SettingSwitch("成对符号智能配对", null, settings.symbolSmartPairing) {
            settings.symbolSmartPairing = it; refresh()
        }
    }
    // This section takes neither settings nor refresh from this page.
    SettingCard("实体键盘") { PhysicalPagingSection() }
}
