/*
 * Builds the pinyin settings page. Choice rows and switches each write one Settings field and call
 * refresh, while two document launchers handle importing an auxiliary code table and exporting a
 * TSV template. The import and export work runs through importPinyinAuxiliary and
 * exportPinyinAuxiliary on the page's coroutine scope. Both share the busy flag that disables the
 * two buttons, and both report through setAuxiliaryStatus. The message is held by the caller and
 * comes back here as auxiliaryStatus.
 */
package app.tellerel.ime

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import java.io.File
import kotlinx.coroutines.launch

/** 拼音设置：双拼辅助码、简拼、音节分隔与还原显示。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PinyinPage(
    settings: Settings,
    refresh: () -> Unit,
    auxiliaryStatus: String?,
    setAuxiliaryStatus: (String?) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The directory passed to the import, along with settings and refresh.
    val pinyinRoot = remember { File(context.filesDir, "jdime/pinyin") }
    val busy = remember { mutableStateOf(false) }
    // Launchers are registered during composition. A cancelled picker returns a null uri and
    // starts nothing.
    val importTable = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            scope.launch { importPinyinAuxiliary(setAuxiliaryStatus, busy, context, uri, pinyinRoot, settings, refresh) }
        }
    }
    val exportTemplate = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/tab-separated-values")) { uri ->
        if (uri != null) scope.launch { exportPinyinAuxiliary(setAuxiliaryStatus, busy, context, uri) }
    }

    PageSectionTitle("双拼辅助码")
    SettingSwitch("启用辅助码", null, settings.pinyinAuxiliaryEnabled) {
        settings.pinyinAuxiliaryEnabled = it
        refresh()
    }
    // The mode, table and trigger option lists come from PinyinAuxiliaryUiPolicy, and each row
    // stores the chosen value string in its own setting.
    PageChoiceRow(PinyinAuxiliaryUiPolicy.modes, settings.pinyinAuxiliaryMode) {
        settings.pinyinAuxiliaryMode = it
        refresh()
    }
    PageChoiceRow(PinyinAuxiliaryUiPolicy.tables, settings.pinyinAuxiliaryTable) {
        settings.pinyinAuxiliaryTable = it
        refresh()
    }
    PageChoiceRow(PinyinAuxiliaryUiPolicy.triggers, settings.pinyinAuxiliaryTrigger) {
        settings.pinyinAuxiliaryTrigger = it
        refresh()
    }
    FlowRow {
        // The picker accepts any MIME type, so any file can be chosen.
        OutlinedButton(onClick = { importTable.launch(arrayOf("*/*")) }, enabled = !busy.value) { Text("导入辅助码") }
        OutlinedButton(onClick = { exportTemplate.launch("auxiliary-template.tsv") }, enabled = !busy.value) { Text("导出模板") }
    }
    auxiliaryStatus?.let { Info(it) }
    PageSectionTitle("简拼与显示")
    SettingSwitch("双拼词库简拼", null, settings.doublePinyinLexiconAbbreviationsEnabled) {
        settings.doublePinyinLexiconAbbreviationsEnabled = it
        refresh()
    }
    SettingSwitch("双拼用户词简拼", null, settings.doublePinyinUserAbbreviationsEnabled) {
        settings.doublePinyinUserAbbreviationsEnabled = it
        refresh()
    }
    SettingSwitch("连打时插入音节分隔", null, settings.syllableSeparator) {
        settings.syllableSeparator = it
        refresh()
    }
    SettingSwitch("双拼编码区显示全拼", null, settings.doublePinyinDisplayPinyin) {
        settings.doublePinyinDisplayPinyin = it
        refresh()
    }
}
