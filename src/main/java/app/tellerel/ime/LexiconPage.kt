/*
 * Builds the learning settings page from choice rows and switches, each writing one Settings field
 * and then calling refresh so the page rebuilds with the new value. The pinyin and shape
 * auto-phrase blocks share the same option lists, so both offer identical choices. The frequency
 * threshold shares those lists too. The last section runs a lexicon sync on the IO dispatcher, and
 * the busy flag and status text for that sync live in state remembered by this page.
 */
package app.tellerel.ime

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each pair is (label, stored value). The second element is what gets persisted, so changing a
 * value string changes what existing settings match.
 */
private val AUTO_PHRASE_MODES = listOf(
    "选中即存" to "save_selected",
    "翻页后选中才存" to "paged_selection",
    "只在本次输入" to "session",
    "不造词" to "disabled",
)

/**
 * Options 1 to 5, each stored as its bare number string, e.g. "3". Handlers turn it back with
 * toInt(), and the selected value is built the same way from the Int setting.
 */
private val TIMES = (1..5).map { "$it 次" to "$it" }

/** 学习与造词：自动造词、调频阈值、学习开关、最新词源。 */
@Composable
internal fun LexiconPage(settings: Settings, refresh: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val syncing = remember { mutableStateOf(false) }
    // Read once on first composition, then again only after a manual sync returns.
    val latestStatus = remember { mutableStateOf(LatestLexicon.lastStatus(context)) }

    PageSectionTitle("拼音自动造词")
    PageChoiceRow(AUTO_PHRASE_MODES, settings.autoPhraseMode) {
        settings.autoPhraseMode = it
        refresh()
    }
    Note("连续选择几次后保存")
    PageChoiceRow(TIMES, "${settings.autoPhraseSaveAfter}") {
        settings.autoPhraseSaveAfter = it.toInt()
        refresh()
    }
    PageSectionTitle("形码自动造词")
    PageChoiceRow(AUTO_PHRASE_MODES, settings.shapeAutoPhraseMode) {
        settings.shapeAutoPhraseMode = it
        refresh()
    }
    Note("连续选择几次后保存")
    PageChoiceRow(TIMES, "${settings.shapeAutoPhraseSaveAfter}") {
        settings.shapeAutoPhraseSaveAfter = it.toInt()
        refresh()
    }
    PageSectionTitle("调频")
    SettingSwitch("永久保存选词频次", null, settings.persistentFrequency) {
        settings.persistentFrequency = it
        refresh()
    }
    Note("选择几次后提升频次")
    PageChoiceRow(TIMES, "${settings.frequencyPromoteAfter}") {
        settings.frequencyPromoteAfter = it.toInt()
        refresh()
    }
    SettingSwitch("语法引擎", null, settings.grammarEnabled) {
        settings.grammarEnabled = it
        refresh()
    }
    SettingSwitch("候选端侧重排", null, settings.neuralRerankEnabled) {
        settings.neuralRerankEnabled = it
        refresh()
    }
    SettingSwitch("拼音联想模型学习", null, settings.aiPredictionLearningPinyin) {
        settings.aiPredictionLearningPinyin = it
        refresh()
    }
    SettingSwitch("形码联想模型学习", null, settings.aiPredictionLearningShape) {
        settings.aiPredictionLearningShape = it
        refresh()
    }
    PageSectionTitle("最新词源")
    SettingSwitch("自动更新最新词源", null, settings.latestLexiconEnabled) {
        settings.latestLexiconEnabled = it
        // Called after the flag is stored, so it sees the new value.
        LatestLexicon.reconcileAutomatic(context)
        refresh()
    }
    OutlinedButton(
        onClick = {
            scope.launch {
                syncing.value = true
                // The sync runs off the main thread. syncing is cleared once it returns, and until
                // then the button is disabled and shows the in-progress label.
                val result = withContext(Dispatchers.IO) { LatestLexicon.sync(context) }
                syncing.value = false
                latestStatus.value = LatestLexicon.lastStatus(context)
                // 新词源要写进配置的附加词库列表才会被键盘用上。
                if (result.isSuccess) refresh()
            }
        },
        enabled = !syncing.value,
    ) { Text(if (syncing.value) "正在更新…" else "立即更新") }
    Note(latestStatus.value)
}
