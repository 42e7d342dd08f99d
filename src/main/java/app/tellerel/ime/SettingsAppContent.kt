/*
 * Shows the settings screen for the page held in pageState, where null means the home page. Pages
 * get the shared state objects and write navigation targets and status messages back into them
 * instead of keeping their own. Every page sits inside key on revisionState, so a change to the
 * revision drops that page's remembered composition state and builds it again. UserWords and
 * AdvancedEdit return early with their own layout, and every other page shares one scrolling
 * column.
 */
package app.tellerel.ime

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Status strings and the candidate profile are stored here, outside the keyed page content, so
 * they keep their values when a revision change rebuilds the page.
 */
internal class SettingsAppContent(
    private val settings: Settings,
    private val pageState: MutableState<Page?>,
    private val revisionState: MutableState<Int>,
    private val refresh: () -> Unit,
    private val onEnableIme: () -> Unit,
    private val onSwitchIme: () -> Unit,
    private val appearanceUi: AppearanceUiState,
    private val schemeStatusState: MutableState<String?>,
    private val pinyinAuxiliaryStatusState: MutableState<String?>,
    private val candidateProfileState: MutableState<String?>,
    private val backupStatusState: MutableState<String?>
) {
    @Composable
    operator fun invoke(insets: PaddingValues) {
        // These pages manage their own layout instead of the shared scrolling column.
        if (pageState.value == Page.UserWords) {
            // The key restarts this page's composition whenever revisionState changes, the same as
            // for the column pages below.
            key(revisionState.value) { UserWordsPage(insets) }
            return
        }
        if (pageState.value == Page.AdvancedEdit) {
            key(revisionState.value) {
                // onDone calls refresh before setting the page to Advanced, so the next
                // composition takes the shared column path below.
                AdvancedEditPage(
                    insets = insets,
                    settings = settings,
                    onDone = {
                        refresh()
                        pageState.value = Page.Advanced
                    }
                )
            }
            return
        }
        // Insets are applied before verticalScroll, so the scroll area stays inside them; the
        // later padding applies to the scrolled content itself.
        Column(
            Modifier.fillMaxSize().padding(insets)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            key(revisionState.value) {
                when (pageState.value) {
                    // Navigation from the home page only writes pageState, and the next
                    // composition picks the matching branch.
                    null -> HomePage(
                        onEnableIme = onEnableIme,
                        onSwitchIme = onSwitchIme,
                        navigate = { page -> pageState.value = page }
                    )
                    // The page gets the status value together with its setter, so the message is
                    // kept in schemeStatusState rather than inside the page.
                    Page.Scheme -> SchemePage(
                        settings = settings,
                        refresh = refresh,
                        schemeStatus = schemeStatusState.value,
                        setSchemeStatus = { message -> schemeStatusState.value = message }
                    )
                    Page.Shape -> ShapePage(settings, refresh)
                    Page.Pinyin -> PinyinPage(
                        settings = settings,
                        refresh = refresh,
                        auxiliaryStatus = pinyinAuxiliaryStatusState.value,
                        setAuxiliaryStatus = { status -> pinyinAuxiliaryStatusState.value = status }
                    )
                    Page.Keyboard -> KeyboardPage(settings, refresh)
                    Page.Candidates -> CandidatePage(
                        settings = settings,
                        profile = candidateProfileState.value,
                        setProfile = { profile -> candidateProfileState.value = profile },
                        refresh = refresh
                    )
                    // openSkinImport moves to SkinImport by writing pageState, the same way
                    // HomePage navigates.
                    Page.Appearance -> AppearancePage(
                        settings = settings,
                        refresh = refresh,
                        ui = appearanceUi,
                        openSkinImport = { pageState.value = Page.SkinImport }
                    )
                    Page.SkinImport -> SkinImportPage(settings)
                    Page.Feedback -> FeedbackPage(settings, refresh)
                    Page.Lexicon -> LexiconPage(settings, refresh)
                    // This branch draws nothing because the early return above already handled
                    // UserWords; it exists so the when lists every Page.
                    Page.UserWords -> Unit
                    Page.Supplemental -> SupplementalPage(settings, refresh)
                    Page.Online -> OnlinePage()
                    Page.Account -> AccountPage()
                    Page.Advanced -> AdvancedPage(
                        settings = settings,
                        refresh = refresh,
                        openAdvancedEdit = { pageState.value = Page.AdvancedEdit }
                    )
                    // AdvancedEdit also returns early above, so this branch is empty as well.
                    Page.AdvancedEdit -> Unit
                    Page.Backup -> BackupPage(
                        refresh = refresh,
                        status = backupStatusState.value,
                        setStatus = { status -> backupStatusState.value = status }
                    )
                    Page.About -> AboutPage(settings, refresh)
                    Page.Debug -> DebugPage(settings)
                }
            }
            // The spacer comes after whichever page was drawn, giving every scrolling page the
            // same bottom space.
            Spacer(Modifier.height(24.dp))
        }
    }
}
