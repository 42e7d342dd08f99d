/*
 * Hosts the settings screens. The current Page, null for home, survives recreation, and a revision
 * counter bumped by refresh rebuilds the shown page. A single SettingsAppContent is created per
 * Settings object, receives all shared state holders, and draws inside the Scaffold's insets. Back
 * goes from SkinImport to Appearance, from AdvancedEdit to Advanced, and from any other page to
 * home.
 */
package app.tellerel.ime

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import java.io.File

/**
 * 设置应用的外壳：当前分页（由 extra 里的 Page 名称打开，null 为首页）、修订号与 refresh、
 * 顶栏（标题与返回）和返回键，页面内容交给 SettingsAppContent。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsApp(
    settings: Settings,
    initialPageName: String?,
    onOpenImeSettings: () -> Unit,
    onChooseImeInput: () -> Unit,
) {
    val context = LocalContext.current
    // An unknown or null name matches no entry, so the app opens on home.
    val pageState = rememberSaveable { mutableStateOf(Page.entries.firstOrNull { it.name == initialPageName }) }
    val revisionState = remember { mutableIntStateOf(0) }
    // Settings reach the engine only through its config files: every change rewrites them, then
    // bumps the revision that rebuilds the shown page.
    val refresh: () -> Unit = remember(settings) {
        {
            BundledDataRoot.writeConfigs(File(context.filesDir, "jdime"), settings)
            revisionState.intValue++
        }
    }
    val appearanceUi = remember { AppearanceUiState() }
    // Keyed on settings, so the status holders created here keep their messages across refreshes
    // but start empty for a new Settings object.
    val content = remember(settings) {
        SettingsAppContent(
            settings = settings,
            pageState = pageState,
            revisionState = revisionState,
            refresh = refresh,
            onEnableIme = onOpenImeSettings,
            onSwitchIme = onChooseImeInput,
            appearanceUi = appearanceUi,
            schemeStatusState = mutableStateOf(null),
            pinyinAuxiliaryStatusState = mutableStateOf(null),
            candidateProfileState = mutableStateOf(null),
            backupStatusState = mutableStateOf(null),
        )
    }
    val page = pageState.value

    // With 跟随系统 on, the skin follows the system's dark mode while the app is open.
    val dark = isSystemInDarkTheme()
    // Runs on entry and on each system dark-mode change, and refreshes only when
    // syncFollowSystemTheme reports that something changed.
    LaunchedEffect(dark) { if (settings.syncFollowSystemTheme(dark)) refresh() }
    // The appearance page's messages are kept across its refreshes, not after leaving it.
    LaunchedEffect(page) { if (page != Page.Appearance && page != Page.SkinImport) appearanceUi.reset() }

    fun back() {
        pageState.value = when (page) {
            Page.SkinImport -> Page.Appearance
            Page.AdvancedEdit -> Page.Advanced
            else -> null
        }
    }
    // Not enabled on home, so the system handles back there.
    BackHandler(enabled = page != null) { back() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(page?.title ?: AppIdentity.appName) },
                navigationIcon = {
                    if (page != null) {
                        IconButton(onClick = { back() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                        }
                    }
                },
            )
        },
    ) { insets -> content(insets) }
}
