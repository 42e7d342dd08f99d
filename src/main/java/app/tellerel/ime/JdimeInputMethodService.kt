/*
 * Runs the keyboard with three engine sessions: shape, reverse lookup on the shape table, and
 * pinyin. reload opens them on a single worker thread and install swaps them in on the main
 * thread, while the session property picks which one receives keys. Touch keys enter through onKey
 * and hardware keys through physicalKey; both call engine, which runs one session call and passes
 * its Snapshot to apply. apply commits text, updates the composing code, the bar, predictions and
 * announcements, and refresh then rebuilds the keyboard spec from the panel, menu and grid state.
 * Commits go to an AI dialog field while aiEditField has routed one, otherwise to the app editor.
 */
package app.tellerel.ime

import android.content.ClipboardManager
import android.content.Intent
import android.content.res.Configuration
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.File
import java.util.concurrent.Executors
import android.widget.Toast
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 输入法服务：拼音、形码与反查三个引擎会话，顶栏 + 键盘 + 抬升垫的输入视图，
 * 把每个键交给引擎并把快照落到编辑框。
 */
class JdimeInputMethodService : InputMethodService() {
    private lateinit var settings: Settings
    private lateinit var diagnostics: ImeRuntimeDiagnostics
    private lateinit var root: File
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so reloads and the restore-words task run one at a time in submission
     * order, and only this thread reads or writes deployed.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val scope = MainScope()
    /**
     * reload opens sessions only when begin accepts the fingerprint; forget lets the same
     * fingerprint open again after a change that only rewrites the config.
     */
    private val reloadGate = SessionReloadGate()
    /** Worker-thread only: the bundled data was deployed once in this process. */
    private var deployed = false

    private var shapeSession: JdimeSession? = null
    private var pinyinSession: JdimeSession? = null
    private var reverseSession: JdimeSession? = null
    /**
     * The table files and display names of the installed sessions; only install sets them, from
     * the resolved names the worker produced.
     */
    private var shapeTable = ""
    private var pinyinTable = ""
    private var shapeName = ""
    private var pinyinName = ""
    /**
     * The mode really in use, recomputed from which sessions exist, so it can differ from
     * settings.usingPinyin.
     */
    private var usingPinyin = true
    /**
     * True from the start of a reload until install runs; it adds the ellipsis to the scheme label
     * and makes hardware letters be buffered.
     */
    private var loading = false
    /** Reverse lookup: the next word is typed in the reverse session, its shape codes shown beside the candidates. */
    private var reversing = false
    /**
     * Reverse lookup takes priority over the mode; when the chosen session is null, engine runs
     * each key's pass-through instead.
     */
    private val session: JdimeSession? get() = if (reversing) reverseSession else if (usingPinyin) pinyinSession else shapeSession

    private var inputRoot: ImeInputViewRoot? = null
    private lateinit var topBar: TopBarView
    private lateinit var keyboard: KeyboardView
    private lateinit var liftSpacer: KeyboardLiftSpacer

    /**
     * Before any editor starts, Enter is decided for no IME action and no input type.
     */
    private var enter = EnterKeyPolicy.decide(EditorInfo.IME_NULL, InputType.TYPE_NULL)
    private var labels = KeyboardSpecs.XUNFEI
    private var english = false
    /**
     * The engine's current code. Empty means nothing is being composed, which dropComposition,
     * commitLiteral, the hardware digits and apply all test.
     */
    private var code = ""
    private var pageNumber = 0
    private var totalPages = 0
    /**
     * The last committed text; only its length is used, when the engine asks to delete the
     * previous candidate.
     */
    private var lastCommit = ""
    private val shift = ShiftStateController()
    /** The page on the keyboard: LETTERS or the action that opened a panel. */
    private var panel = KeyAction.LETTERS
    private var symbolCategory = KeyboardSpecs.SymbolCategory.Chinese
    private var emojiGroup = 0
    private var shortcutPage = KeyboardSpecs.ShortcutPage.Root
    /** Candidate number whose long-press menu is open, 0 = none. */
    private var menuNumber = 0
    /**
     * Set by the first delete tap in a candidate menu, so the menu asks for confirmation before
     * MENU_DELETE_CONFIRM deletes.
     */
    private var confirmingDelete = false
    /**
     * Only the most recent clear can be undone; any commit, a paired commit or a new editor drops
     * it.
     */
    private var clearUndo: ClearUndo? = null
    /**
     * Non-null while commits are routed into an AI dialog field; apply also turns off AI
     * predictions while it is set.
     */
    private var aiConnection: InputConnection? = null
    private lateinit var aiPolish: AiPolishController
    private lateinit var aiPredict: AiPredictController
    /** The snapshot on the bar, and the AI predictions shown after its candidates. */
    private var shown: Snapshot? = null
    private var predictions: List<String> = emptyList()
    private lateinit var clipboard: ClipboardHistory
    /** T9: the digits typed, the syllables picked from the column, the forced splits and the column shown. */
    private var t9Digits = ""
    private var t9Locked = emptyList<String>()
    private var t9Forced = emptySet<Int>()
    private var t9Column = emptyList<Pair<String, String>>()
    private var t9Position = 0
    /** The letters typed for the T9 digits: the end of the code, after any words picked from its front. */
    private val t9Typed get() = code.takeLastWhile { it in 'a'..'z' }.length
    private val physicalPaging = PhysicalPagingPolicy()
    private val physicalLanguage = PhysicalLanguageShortcut()
    private val capsLock = PhysicalCapsLock()
    private val physicalCandidates = PhysicalCandidateNavigation()
    private val announcements = CandidateAnnouncementPolicy()
    /**
     * Kept so that a later snapshot can cancel the announcement while it is still pending.
     */
    private var announce: Runnable? = null
    /** The clipboard panel shows the phrases tab. */
    private var clipPhrases = false
    /** The app's own word field, when the editor advertises one for the current shape table; it gets each word's evidence. */
    private val shapeTarget get() = ShapeWordInputProtocol.target(currentInputEditorInfo, packageName, "$root/shape", shapeTable)
    /**
     * Increases with each evidence command sent, numbering the commands for the receiving field.
     */
    private var shapeSequence = 0L
    private val quickMenu = PhysicalSchemeQuickMenu()
    /** Hardware letters typed while the sessions reopen, replayed into the new ones; a new editor starts a new generation. */
    private val switchInput = PhysicalSwitchInputBuffer<KeyEvent>()
    /**
     * Passed with the fingerprint to both offer and drain, so buffered letters are tied to the
     * editor they were typed in.
     */
    private var editorGeneration = 0L
    /**
     * Created on first use and reused; it is dismissed and cleared when the menu state becomes
     * null.
     */
    private var quickMenuPopup: android.widget.PopupWindow? = null
    /** Every copy in the system goes into the clipboard history. */
    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener {
        systemClip()?.let {
            clipboard.add(it)
            // Each new clip also schedules a cloud push of the history.
            ClipboardCloudSync.schedulePushClipboard(this)
            // An open clipboard panel is rebuilt so the new item appears at once.
            if (panel == KeyAction.PANEL_CLIPBOARD) refresh()
        }
    }

    /** What an undo of a clear puts back: [text] at [at], then the caret at [caret]. */
    private class ClearUndo(val text: String, val at: Int, val caret: Int)

    override fun onCreate() {
        super.onCreate()
        settings = Settings(this)
        diagnostics = ImeRuntimeDiagnostics(this)
        diagnostics.record("ime-create")
        root = File(filesDir, "jdime")
        /**
         * Starts in the stored mode; install later narrows it to a session that actually opened.
         */
        usingPinyin = settings.usingPinyin
        aiPolish = AiPolishController(this, composing = { code.isNotEmpty() })
        /**
         * Ties the prediction controller's delays and clock to the main handler and uptime, so its
         * tasks run on the main thread.
         */
        val scheduler = object : AiPredictScheduler {
            override fun post(delayMs: Long, task: Runnable) { main.postDelayed(task, delayMs) }
            override fun cancel(task: Runnable) = main.removeCallbacks(task)
            override fun now(): Long = SystemClock.uptimeMillis()
        }
        aiPredict = AiPredictController(scheduler,
            source = { session?.predictionSource() ?: error("没有可补全的输入") },
            request = { probe, done -> session?.let { AiPolish.predict(this, it.predictionEvidence(probe), done) } },
            show = ::showPredictions,
            note = { AiPredictStatus.record(this, it) })
        clipboard = ClipboardHistory(this)
        /**
         * The listener is added here and removed again in onDestroy.
         */
        getSystemService(ClipboardManager::class.java)?.addPrimaryClipChangedListener(clipListener)
        /**
         * Starts the first session load before any input view exists; refresh returns early until
         * one does.
         */
        reload()
    }

    override fun onDestroy() {
        aiPolish.invalidate()
        scope.cancel()
        ImeRuntimeState.setInputViewVisible(false)
        getSystemService(ClipboardManager::class.java)?.removePrimaryClipChangedListener(clipListener)
        // Already queued work still runs, but install sees isShutdown and closes whatever that
        // reload opened.
        worker.shutdown()
        // The installed sessions are closed on the main thread after the worker has been told to
        // stop.
        listOf(shapeSession, pinyinSession, reverseSession).forEach { it?.close() }
        shapeSession = null
        pinyinSession = null
        reverseSession = null
        super.onDestroy()
    }

    /**
     * Tab-joined shape table, pinyin table and user-data generation; for example tables a and b at
     * generation 3 give "a\tb\t3". Changing any part makes reload open new sessions, while
     * config-only changes need reloadGate.forget first.
     */
    private fun fingerprint() = "${settings.shapeTable}\t${settings.pinyinTable}\t${settings.userDataGeneration}"

    /**
     * Opens the sessions for the chosen tables off the main thread, once per fingerprint; the
     * first run deploys the bundled data, later runs rewrite the engine config.
     */
    private fun reload() {
        val fingerprint = fingerprint()
        // When begin refuses, nothing changes: the loading flag stays as it was and no new buffer
        // generation starts.
        if (!reloadGate.begin(fingerprint)) return
        // Hardware letters typed from here on are buffered under this fingerprint and replayed by
        // install.
        switchInput.begin(fingerprint)
        loading = true
        // Shows the loading ellipsis before the worker starts.
        refresh()
        worker.execute {
            // Only a prepare with no fatal error sets deployed, so after a failure the next reload
            // tries to prepare again instead of only rewriting configs.
            val error = if (!deployed) {
                BundledDataRoot.prepare(this, settings).also { deployed = it.fatalError == null }.fatalError
            } else {
                BundledDataRoot.writeConfigs(root, settings)
                null
            }
            // The resolved names can differ from the settings values, and install stores these
            // resolved ones.
            val shapeTable = SchemeCatalog.resolve(root, "shape", settings.shapeTable)
            val pinyinTable = SchemeCatalog.resolve(root, "pinyin", settings.pinyinTable)
            // Shape and reverse both open the shape table and also get the pinyin directory; the
            // reverse one adds the reverse-lookup flag.
            val shape = JdimeSession.open("$root/shape", shapeTable, JdimeCore.OPEN_FORCE_SHAPE, "$root/pinyin")
            val reverse = JdimeSession.open("$root/shape", shapeTable,
                JdimeCore.OPEN_FORCE_SHAPE or JdimeCore.OPEN_REVERSE_LOOKUP, "$root/pinyin")
            val pinyin = JdimeSession.open("$root/pinyin", pinyinTable, JdimeCore.OPEN_FORCE_PINYIN)
            // Display names come out in shape, pinyin order, which install reads as names[0] and
            // names[1]; a table missing from the catalog falls back to SchemeCatalog.displayName.
            val names = listOf("shape" to shapeTable, "pinyin" to pinyinTable).map { (profile, table) ->
                SchemeCatalog.list(root, profile).firstOrNull { it.file == table }?.display ?: SchemeCatalog.displayName(table)
            }
            main.post {
                // A prepare error wins; otherwise JdimeCore.lastError is reported only when shape
                // or pinyin failed to open, so a missing reverse session alone reports nothing.
                install(fingerprint, error ?: JdimeCore.lastError.takeIf { shape == null || pinyin == null },
                    shapeTable to shape, reverse, pinyinTable to pinyin, names)
            }
        }
    }

    private fun install(
        fingerprint: String,
        error: String?,
        shape: Pair<String, JdimeSession?>,
        reverse: JdimeSession?,
        pinyin: Pair<String, JdimeSession?>,
        names: List<String>,
    ) {
        // The service was destroyed during the load, so everything just opened is closed and
        // nothing is installed.
        if (worker.isShutdown) {
            listOf(shape.second, reverse, pinyin.second).forEach { it?.close() }
            return
        }
        // False when settings changed while the worker ran, for example a table picked mid-load;
        // the gate is then aborted and reload runs again at the end.
        val current = fingerprint == fingerprint()
        val decision = SessionReloadPolicy.decide(current, shape.second != null, pinyin.second != null, error != null, settings.usingPinyin)
        // Runs before any swap, because it calls abandonContext on the current session, which may
        // be closed just below.
        dropComposition()
        // Reverse lookup is installed, replaced and retired together with the shape session,
        // because both use the shape table.
        if (decision.installShape) {
            shapeSession?.close()
            reverseSession?.close()
            shapeSession = shape.second
            reverseSession = reverse
            shapeTable = shape.first
            shapeName = names[0]
        } else {
            // Sessions the decision rejects are closed here, so each opened session is either
            // installed or closed.
            shape.second?.close()
            reverse?.close()
        }
        if (decision.installPinyin) {
            pinyinSession?.close()
            pinyinSession = pinyin.second
            pinyinTable = pinyin.first
            pinyinName = names[1]
        } else {
            pinyin.second?.close()
        }
        // Closes the session of the mode not in use: shape and reverse in pinyin mode, pinyin in
        // shape mode.
        if (decision.retireIdle) {
            if (settings.usingPinyin) {
                shapeSession?.close(); shapeSession = null
                reverseSession?.close(); reverseSession = null
            } else {
                pinyinSession?.close(); pinyinSession = null
            }
        }
        if (current) reloadGate.complete(fingerprint, decision.complete) else reloadGate.abort(fingerprint)
        loading = false
        // Recomputed after the swap, so a mode whose session is missing is not kept as current.
        usingPinyin = SessionReloadPolicy.availableMode(settings.usingPinyin, shapeSession != null, pinyinSession != null)
        diagnostics.record("sessions", "shape=$shapeTable pinyin=$pinyinTable ${error.orEmpty()}")
        refresh()
        // The error is shown only when the input view exists, because topBar is set only in
        // onCreateInputView.
        if (error != null && inputRoot != null) topBar.showError(error)
        // A current load replays the letters buffered during it into the new sessions; a stale one
        // starts another reload for the newer settings.
        if (current) switchInput.drain(fingerprint, editorGeneration).forEach(::physicalKey) else reload()
    }

    override fun onCreateInputView(): View {
        topBar = TopBarView(this).apply {
            onCandidate = ::pick
            // Opening a candidate's menu resets any pending delete confirmation, and refresh swaps
            // the keyboard for the menu.
            onCandidateLongPress = { n -> menuNumber = n; confirmingDelete = false; refresh() }
            // Paging from the bar has no pass-through, so it does nothing without a session.
            onPage = { forward -> engine({ it.keyDown(if (forward) JdimeCore.KEY_PAGE_DOWN else JdimeCore.KEY_PAGE_UP) }) }
            onExpand = { candidatesExpanded = !candidatesExpanded; refresh() }
            onTool = ::onTool
        }
        keyboard = KeyboardView(this, settings).apply { onKey = ::onKey }
        liftSpacer = KeyboardLiftSpacer(this)
        val view = ImeInputViewRoot(this).apply {
            orientation = LinearLayout.VERTICAL
            // The long-press bubble of the first row reaches over the top bar.
            clipChildren = false
            // The window asks for more height while the candidate grid, a panel or a candidate
            // menu covers the letters.
            wantsExpandedHeight = { topBar.candidatesExpanded || panel != KeyAction.LETTERS || menuNumber > 0 }
            listOf(topBar, keyboard, liftSpacer).forEach { addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) }
        }
        // The bottom padding follows the navigation bar, and stableBottom gets both the visible
        // inset and the one that ignores visibility.
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = WindowInsetsCompat.Type.navigationBars()
            v.setPadding(0, 0, 0, NavigationBarPadding.stableBottom(
                insets.getInsets(bars).bottom, insets.getInsetsIgnoringVisibility(bars).bottom))
            // The insets are returned unchanged.
            insets
        }
        // Set before applyAppearance and refresh, which both return early while inputRoot is null.
        inputRoot = view
        applyAppearance()
        refresh()
        return view
    }

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        // A clear undo belongs to the editor it was made in.
        clearUndo = null
        editorGeneration++
    }

    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        settings.syncFollowSystemTheme(SystemThemeSkinPolicy.isSystemDark(resources.configuration))
        enter = EnterKeyPolicy.decide(info.imeOptions, info.inputType)
        shift.clear()
        // Read at each editor start, so a timing changed on the feedback page applies from the
        // next start.
        shift.doubleTapTimeoutMs = settings.doubleTapTimeoutMs.toLong()
        panel = KeyAction.LETTERS
        menuNumber = 0
        setReversing(false)
        // candidatesExpanded lives on topBar, which exists only after onCreateInputView.
        if (inputRoot != null) topBar.candidatesExpanded = false
        val ui = getSharedPreferences("ui", MODE_PRIVATE)
        // Prediction on/off and dwell are read from the "ui" preferences at each start, with
        // predictions off by default.
        aiPredict.setEnabled(ui.getBoolean("ai_predict_enabled", false))
        aiPredict.setDwellMs(AiPredictPolicy.dwellMs(ui))
        ImeRuntimeState.setInputViewVisible(true)
        diagnostics.record("start-input-view", info.packageName.orEmpty())
        // Reloading at each start picks up table or user-data changes made in the settings app,
        // while an unchanged fingerprint is turned away by the gate.
        reload()
        applyAppearance()
        refresh()
    }

    override fun onFinishInput() {
        // A pending polish is invalidated when the editor finishes, just as when the window hides
        // or the service is destroyed.
        aiPolish.invalidate()
        super.onFinishInput()
    }

    override fun onWindowHidden() {
        aiPolish.invalidate()
        super.onWindowHidden()
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        dropComposition()
        ImeRuntimeState.setInputViewVisible(false)
        // User data of both main sessions is flushed each time the input view finishes.
        shapeSession?.flushUserData()
        pinyinSession?.flushUserData()
        super.onFinishInputView(finishingInput)
    }

    /** Drops the code being typed, in the engine, the editor and the bar. */
    private fun dropComposition() {
        // A pending prediction is cancelled even when nothing is being composed.
        aiPredict.cancel()
        if (code.isEmpty()) return
        // The engine forgets its context before the field's composing text is emptied and
        // finished.
        session?.abandonContext()
        code = ""
        connection()?.let {
            it.setComposingText("", 1)
            it.finishComposingText()
        }
        if (inputRoot != null) {
            topBar.clearComposition()
            topBar.candidatesExpanded = false
        }
        menuNumber = 0
    }

    private fun applyAppearance() {
        val view = inputRoot ?: return
        val skin = settings.resolvedSkin()
        val bar = settings.candidateBarHeight
        val body = settings.keyboardHeight
        val lift = settings.keyboardLift
        // The three ratios are summed so each view gets both its own ratio and the total; for
        // example bar 0.1, body 0.4 and lift 0.05 give a total of 0.55, of which the keyboard gets
        // 0.4.
        val total = bar + body + lift
        topBar.heightRatio = bar
        topBar.totalHeightRatio = total
        topBar.textScale = settings.candidateTextScale
        topBar.codeTextScale = settings.codeTextScale
        topBar.codeDisplay = settings.codeDisplay
        topBar.skin = skin
        keyboard.heightRatio = body
        keyboard.totalHeightRatio = total
        keyboard.keyTextScale = settings.keyTextScale
        keyboard.showSecondaryLabels = settings.showSecondaryLabels
        keyboard.skin = skin
        liftSpacer.heightRatio = lift
        liftSpacer.totalHeightRatio = total
        // The bar's font preference is assigned only when it differs from the setting.
        if (topBar.preferSystemCandidateFont != settings.preferSystemCandidateFont) {
            topBar.preferSystemCandidateFont = settings.preferSystemCandidateFont
        }
        // When enabled, external fonts are loaded again on every call, and the same list is shared
        // by bar and keyboard.
        val fonts = if (settings.externalFontsEnabled) ExternalFontStore(this).loadFonts() else emptyList()
        topBar.externalCandidateFonts = fonts
        keyboard.externalCandidateFonts = fonts
        view.setBackgroundColor(skin.background)
        view.requestLayout()
    }

    /** Puts the current page on the keyboard and the scheme on the bar. */
    private fun refresh() {
        val view = inputRoot ?: return
        // For example 拼… while loading in pinyin mode, and 形 once the shape mode has loaded.
        topBar.schemeLabel = (if (usingPinyin) "拼" else "形") + if (loading) "…" else ""
        // Labels are rebuilt on every refresh, so the secondary overrides follow the English state
        // and the Enter label follows the current editor.
        labels = KeyboardSpecs.labelsFor(settings.skinId, settings.simpleBwLayout)
            .withSecondaryOverrides(settings.secondaryLabelOverrides(english))
            .withEnterLabel(enter.label)
        keyboard.shiftUppercase = shift.uppercase
        keyboard.spec = currentSpec()
        view.requestLayout()
    }

    /**
     * A candidate menu wins over the expanded grid, which wins over the panels; LETTERS and any
     * panel not listed fall through to lettersSpec.
     */
    private fun currentSpec(): KeyboardSpec = when {
        menuNumber > 0 -> KeyboardSpecs.candidateMenu(topBar.candidateAt(menuNumber).orEmpty(), menuNumber,
            topBar.candidateCount(), confirmingDelete)
        // The grid shows the bar's candidates 1..count, and the reverse-lookup code function is
        // passed only while reverse lookup is on.
        topBar.candidatesExpanded -> KeyboardSpecs.candidateGrid(
            (1..topBar.candidateCount()).mapNotNull { topBar.candidateAt(it) }, pageNumber, totalPages,
            topBar.reverseLookupCodeOf.takeIf { topBar.reverseLookup })
        else -> when (panel) {
            KeyAction.NUMBERS -> KeyboardSpecs.numbers(labels)
            KeyAction.SYMBOLS -> KeyboardSpecs.symbols(labels, symbolCategory)
            KeyAction.PANEL_CURSOR -> KeyboardSpecs.cursorPanel(labels)
            KeyAction.PANEL_CLIPBOARD -> KeyboardSpecs.clipboardPanel(clipboard.items(), clipboard.phrases(), clipPhrases, clipboard.pinned())
            KeyAction.PANEL_EMOJI, KeyAction.PANEL_KAOMOJI -> emojiSpec()
            KeyAction.SHORTCUT_PAGE -> KeyboardSpecs.shortcuts(
                shortcutPage, settings.skinId, settings.codeDisplay, settings.layout,
                SchemeCatalog.list(root, "shape"), SchemeCatalog.list(root, "pinyin"), shapeTable, pinyinTable,
                settings.characterScope, settings.searchNonGeneralOnEmpty, WorkshopSkins.list(this),
            )
            else -> lettersSpec()
        }
    }

    private fun lettersSpec(): KeyboardSpec {
        val shape = !usingPinyin
        val modeKey = KeyboardModeMenuPolicy.label(settings.additionalKeyboardMenu, usingPinyin, pinyinTable,
            settings.shapeSmartSentence, settings.shapeCandidateOrder, settings.pinyinAuxiliaryEnabled)
        // T9 only when the effective layout is T9 for this mode, pinyin table and English state;
        // otherwise qwerty.
        val spec = if (T9ModePolicy.effectiveLayout(settings.layout, usingPinyin, pinyinTable, english) == Settings.LAYOUT_T9) {
            KeyboardSpecs.t9(labels, t9Column, modeKey)
        } else {
            KeyboardSpecs.qwerty(labels, english, settings.shapeSecondThirdSelection && shape,
                SchemeSpaceLabel.shortName(if (usingPinyin) pinyinName else shapeName), "", modeKey)
        }
        // The two gray skins change how the thirty-key policy draws keys, and the second one is
        // also passed on its own.
        val gray = labels.id == KeyboardSpecs.EXTREME_GRAY.id || labels.id == KeyboardSpecs.WUQUE_GRAY.id
        // Each key passes through the thirty-key, second/third selection and free-wildcard
        // policies in that order, each active only in shape mode, then gets the backspace
        // sub-label.
        val rows = spec.rows.map { row ->
            row.copy(keys = row.keys.map { key ->
                var k = ShapeThirtyKeyPolicy.effectiveKey(key, settings.shapeThirtyKeyMode && shape, gray,
                    labels.id == KeyboardSpecs.WUQUE_GRAY.id)
                k = ShapeSecondThirdSelectionPolicy.effectiveKey(k, settings.shapeSecondThirdSelection && shape)
                k = ShapeFreeWildcardPolicy.effectiveKey(k, settings.shapeFreeWildcard && shape)
                KeyboardSpecs.withBackspaceSub(k, labels.backspaceSub)
            })
        }
        return spec.copy(rows = rows)
    }

    private fun emojiSpec(): KeyboardSpec {
        // Recent emoji are group 0, so emojiGroup is one higher than the matching index in
        // EmojiData.GROUPS.
        val groups = listOf(EmojiData.RECENT_TITLE to settings.recentEmojis) + EmojiData.GROUPS
        val kaomoji = panel == KeyAction.PANEL_KAOMOJI
        // Clamped, so a stale group index cannot fall outside the list.
        val group = emojiGroup.coerceIn(0, groups.lastIndex)
        return KeyboardSpecs.emoji(if (kaomoji) EmojiData.KAOMOJI else groups[group].second, kaomoji, groups.map { it.first }, group)
    }

    private fun onTool(tool: TopBarView.Tool) {
        when (tool) {
            TopBarView.Tool.SCHEME -> selectScheme(!usingPinyin)
            TopBarView.Tool.HIDE -> requestHideSelf(0)
            TopBarView.Tool.MORE -> {
                // The MORE tool toggles the shortcut page and always opens it at the root.
                panel = PanelTogglePolicy.target(panel, KeyAction.SHORTCUT_PAGE, KeyAction.LETTERS)
                shortcutPage = KeyboardSpecs.ShortcutPage.Root
                refresh()
            }
            else -> onKey(Key("", action = when (tool) {
                TopBarView.Tool.ENGLISH -> KeyAction.LANGUAGE
                TopBarView.Tool.UNDO -> KeyAction.EDIT_UNDO
                TopBarView.Tool.REDO -> KeyAction.EDIT_REDO
                TopBarView.Tool.CURSOR -> KeyAction.PANEL_CURSOR
                TopBarView.Tool.CLIPBOARD -> KeyAction.PANEL_CLIPBOARD
                else -> KeyAction.PANEL_EMOJI
            }))
        }
    }

    /** Switches between the pinyin and the shape session; a table change reloads them. */
    private fun selectScheme(pinyin: Boolean) {
        // The composition is dropped first, while the old session is still the current one.
        dropComposition()
        setReversing(false)
        settings.usingPinyin = pinyin
        // Falls back when the wanted session is absent; the reload below may install it, and
        // install recomputes the mode.
        usingPinyin = SessionReloadPolicy.availableMode(pinyin, shapeSession != null, pinyinSession != null)
        reload()
        refresh()
    }

    private fun onKey(key: Key) {
        // The payload falls back to the key's main label when it is empty.
        val payload = key.payload.ifEmpty { key.main }
        when (key.action) {
            KeyAction.CHAR -> {
                // The letter is cased by the shift state first, then consumeLetter tells the shift
                // controller that a letter was used.
                val c = payload.first()
                val typed = if (shift.uppercase) c.uppercaseChar() else c
                shift.consumeLetter()
                // Without a session, or when the engine passes the key through, the letter is
                // committed as typed.
                engine({ it.character(typed) }) { commit(typed.toString()) }
            }
            KeyAction.CHAR_ASCII -> engine({ it.character(payload[0]) }) { commit(payload.take(1)) }
            KeyAction.SPACE -> engine({ it.keyDown(JdimeCore.KEY_SPACE) }) { commit(" ") }
            // While T9 digits are pending, backspace drops the last digit and resolves again
            // instead of sending the engine a backspace.
            KeyAction.BACKSPACE -> if (t9Digits.isNotEmpty()) t9(t9Digits.dropLast(1)) else engine({ it.keyDown(JdimeCore.KEY_BACKSPACE) }) { sendKey(KeyEvent.KEYCODE_DEL) }
            KeyAction.DELETE_FORWARD -> engine({ it.keyDown(JdimeCore.KEY_DELETE) }) { sendKey(KeyEvent.KEYCODE_FORWARD_DEL) }
            KeyAction.ENTER -> engine({ it.keyDown(JdimeCore.KEY_ENTER) }) {
                // An editor action chosen by EnterKeyPolicy wins; otherwise a plain Enter key
                // event goes to the editor.
                enter.editorAction?.let { connection()?.performEditorAction(it) } ?: sendKey(KeyEvent.KEYCODE_ENTER)
            }
            // The AI key opens the window on the default prompt; long-press Enter asks for the prompt.
            KeyAction.AI_POLISH -> aiPolish.start(key.payload.ifEmpty { null })
            KeyAction.COMPOSING_CLEAR -> engine({ it.keyDown(JdimeCore.KEY_ESCAPE) })
            // A group with no digit gives null and does nothing.
            KeyAction.T9_LETTERS -> T9.digitForGroup(payload)?.let { t9(t9Digits + it) }
            KeyAction.T9_COMBINATION -> {
                // Picking a syllable locks it at the column's position, then the same digits are
                // resolved again around it.
                t9Locked = T9ColumnPolicy.lockedAfterPick(payload, t9Position)
                t9(t9Digits)
            }
            // Adds the next split boundary of the top entry; null means no boundary is left, and
            // nothing changes.
            KeyAction.T9_SPLIT -> T9SplitPolicy.nextBoundary(t9Column.firstOrNull()?.second.orEmpty(), t9Forced, t9Digits.length)?.let {
                t9Forced = t9Forced + it
                t9(t9Digits)
            }
            KeyAction.CAND_PREV_PAGE -> engine({ it.keyDown(JdimeCore.KEY_PAGE_UP) })
            KeyAction.CAND_NEXT_PAGE -> engine({ it.keyDown(JdimeCore.KEY_PAGE_DOWN) })
            KeyAction.CAND_PICK -> {
                topBar.candidatesExpanded = false
                // The payload carries the candidate number.
                pick(payload.toInt())
            }
            KeyAction.CAND_COLLAPSE -> topBar.candidatesExpanded = false
            KeyAction.LANGUAGE -> engine({ it.setState(JdimeCore.STATE_ENGLISH_MODE, JdimeCore.STATE_TOGGLE) })
            KeyAction.CALCULATOR -> engine({ it.setState(JdimeCore.STATE_CALCULATOR, JdimeCore.STATE_TOGGLE) })
            KeyAction.REVERSE_LOOKUP -> {
                dropComposition()
                // Turns off when on; turning on needs a reverse session, otherwise it stays off.
                setReversing(!reversing && reverseSession != null)
            }
            KeyAction.INPUT_MODE -> inputMode(key.payload)
            KeyAction.SHIFT -> shift.tap(SystemClock.uptimeMillis())
            KeyAction.LITERAL -> commitLiteral(payload)
            // The closing mark as shown; English types its ASCII form.
            KeyAction.CHAR_UNPAIRED -> commitLiteral(if (english) payload else key.main)
            KeyAction.EMOJI_PICK -> {
                commitLiteral(payload)
                // Only emoji, not kaomoji, go into the recent list.
                if (panel == KeyAction.PANEL_EMOJI) settings.recordRecentEmoji(payload)
            }
            KeyAction.CHAR_PAIR -> {
                // The empty literal only confirms any pending code; then the payload is split in
                // half, for example （） into （ and ）.
                commitLiteral("")
                commitPair(payload.take(payload.length / 2), payload.drop(payload.length / 2))
            }
            KeyAction.CURSOR_LEFT -> engine({ it.keyDown(JdimeCore.KEY_LEFT) }) { sendKey(KeyEvent.KEYCODE_DPAD_LEFT) }
            KeyAction.CURSOR_RIGHT -> engine({ it.keyDown(JdimeCore.KEY_RIGHT) }) { sendKey(KeyEvent.KEYCODE_DPAD_RIGHT) }
            KeyAction.CURSOR_UP -> engine({ it.keyDown(JdimeCore.KEY_UP) }) { sendKey(KeyEvent.KEYCODE_DPAD_UP) }
            KeyAction.CURSOR_DOWN -> engine({ it.keyDown(JdimeCore.KEY_DOWN) }) { sendKey(KeyEvent.KEYCODE_DPAD_DOWN) }
            KeyAction.CURSOR_HOME -> sendKey(KeyEvent.KEYCODE_MOVE_HOME)
            KeyAction.CURSOR_END -> sendKey(KeyEvent.KEYCODE_MOVE_END)
            KeyAction.EDIT_SELECT_ALL -> connection()?.performContextMenuAction(android.R.id.selectAll)
            KeyAction.EDIT_CUT -> connection()?.performContextMenuAction(android.R.id.cut)
            KeyAction.EDIT_COPY -> connection()?.performContextMenuAction(android.R.id.copy)
            KeyAction.EDIT_PASTE -> connection()?.performContextMenuAction(android.R.id.paste)
            // Undoing a full clear puts the deleted text back at 0 and restores the old caret.
            KeyAction.EDIT_CLEAR -> connection()?.let(EditorClearTransaction::clear)?.takeIf { it.cleared }?.let {
                clearUndo = ClearUndo(it.deleted, 0, it.cursor)
            }
            // The swipe clears the editor before the caret when targetsEditor allows it, otherwise
            // it cancels the code with Escape.
            KeyAction.BACKSPACE_SWIPE_CLEAR -> if (EditorClearTransaction.targetsEditor(code, false)) {
                connection()?.let(EditorClearTransaction::clearBeforeCursor)?.takeIf { it.cleared }?.let {
                    // For example, deleting abc before the caret so that the caret ends at 0
                    // stores the text at 0 with the caret back at 3.
                    clearUndo = ClearUndo(it.deleted, it.cursor, it.cursor + it.deleted.length)
                }
            } else {
                engine({ it.keyDown(JdimeCore.KEY_ESCAPE) })
            }
            KeyAction.EDIT_UNDO -> undo()
            // Redo sends Ctrl+Shift+Z to the editor; the engine is not involved.
            KeyAction.EDIT_REDO -> sendKey(KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON or KeyEvent.META_SHIFT_ON)
            KeyAction.SYMBOLS, KeyAction.NUMBERS, KeyAction.PANEL_CURSOR, KeyAction.PANEL_EMOJI, KeyAction.PANEL_KAOMOJI,
            KeyAction.PANEL_CLIPBOARD -> {
                // target picks between the tapped panel and LETTERS, given the panel that is open
                // now.
                panel = PanelTogglePolicy.target(panel, key.action, KeyAction.LETTERS)
                // Opens on the recent group when there are recent emoji, otherwise on group 1, the
                // first EmojiData group.
                if (panel == KeyAction.PANEL_EMOJI) emojiGroup = if (settings.recentEmojis.isEmpty()) 1 else 0
                // Pulls from the cloud and refreshes again when the pull is done.
                if (panel == KeyAction.PANEL_CLIPBOARD) ClipboardCloudSync.pullOnPanelOpen(this) { refresh() }
            }
            KeyAction.LETTERS -> panel = KeyAction.LETTERS
            KeyAction.SYMBOL_CATEGORY -> symbolCategory = KeyboardSpecs.SymbolCategory.valueOf(payload)
            KeyAction.EMOJI_KIND -> panel = if (panel == KeyAction.PANEL_KAOMOJI) KeyAction.PANEL_EMOJI else KeyAction.PANEL_KAOMOJI
            KeyAction.EMOJI_GROUP -> {
                emojiGroup = payload.toInt()
                panel = KeyAction.PANEL_EMOJI
            }
            KeyAction.SHORTCUT_PAGE -> {
                shortcutPage = KeyboardSpecs.ShortcutPage.valueOf(payload)
                panel = KeyAction.SHORTCUT_PAGE
            }
            KeyAction.MENU_PROMOTE, KeyAction.MENU_MOVE_TO, KeyAction.MENU_DELETE_CONFIRM -> {
                // The number is saved and the menu closed before the engine call, because refresh
                // follows.
                val n = menuNumber
                menuNumber = 0
                // Delete confirms the candidate's removal; promote moves it to position 1, and
                // move-to takes the position from the payload.
                engine({
                    if (key.action == KeyAction.MENU_DELETE_CONFIRM) it.deleteCandidate(n)
                    else it.reorderCandidate(n, if (key.action == KeyAction.MENU_PROMOTE) 1 else payload.toInt())
                })
            }
            KeyAction.MENU_DELETE -> confirmingDelete = true
            KeyAction.MENU_CANCEL -> menuNumber = 0
            KeyAction.CLIP_TAB -> clipPhrases = payload == "phrases"
            KeyAction.CLIP_ITEM -> commitLiteral(payload)
            KeyAction.CLIP_DELETE, KeyAction.CLIP_PIN, KeyAction.CLIP_CLEAR -> {
                when (key.action) {
                    KeyAction.CLIP_DELETE -> clipboard.delete(payload)
                    KeyAction.CLIP_PIN -> clipboard.togglePin(payload)
                    else -> clipboard.clear()
                }
                ClipboardCloudSync.schedulePushClipboard(this)
            }
            KeyAction.CLIP_SAVE_PHRASE, KeyAction.PHRASE_PROMOTE, KeyAction.PHRASE_DELETE,
            KeyAction.PHRASE_ADD_FROM_INPUT, KeyAction.PHRASE_ADD_FROM_CLIPBOARD -> {
                when (key.action) {
                    KeyAction.CLIP_SAVE_PHRASE -> clipboard.addPhrase(payload)
                    KeyAction.PHRASE_PROMOTE -> clipboard.promotePhrase(payload)
                    KeyAction.PHRASE_DELETE -> clipboard.deletePhrase(payload)
                    KeyAction.PHRASE_ADD_FROM_INPUT -> connection()?.let {
                        // The field's text on both sides of the caret, up to MAX_PHRASE characters
                        // each, becomes one phrase.
                        clipboard.addPhrase("${it.getTextBeforeCursor(MAX_PHRASE, 0) ?: ""}${it.getTextAfterCursor(MAX_PHRASE, 0) ?: ""}")
                    }
                    else -> systemClip()?.let(clipboard::addPhrase)
                }
                // Phrase changes schedule the phrase push, while clipboard item changes schedule
                // the clipboard push.
                ClipboardCloudSync.schedulePushPhrases(this)
            }
            else -> onShortcut(key, payload)
        }
        // Every touch key ends in refresh, including keys that only changed local state.
        refresh()
    }

    private fun setReversing(on: Boolean) {
        reversing = on
        // The flag changes even before the view exists; only the bar updates below need it.
        if (inputRoot == null) return
        topBar.reverseLookup = on
        // Codes are looked up through whatever reverse session is installed at the moment the bar
        // asks.
        topBar.reverseLookupCodeOf = { reverseSession?.reverseLookupCharacterCodes(it).orEmpty() }
        topBar.invalidate()
    }

    /** The mode key: [target] is the mode picked in its bubble; a tap moves to the next one. */
    private fun inputMode(target: String) {
        when (KeyboardModeMenuPolicy.kind(settings.additionalKeyboardMenu, usingPinyin, pinyinTable)) {
            KeyboardModeMenuPolicy.Kind.SHAPE_MODE -> {
                // An empty target cycles to the next mode, while a label sets that mode directly.
                val next = if (target.isEmpty()) {
                    KeyboardModeMenuPolicy.nextShapeMode(settings.shapeSmartSentence, settings.shapeCandidateOrder)
                } else {
                    KeyboardModeMenuPolicy.ShapeMode(target == KeyboardModeMenuPolicy.LABEL_SENTENCE, target == KeyboardModeMenuPolicy.LABEL_SINGLE)
                }
                val order = settings.shapeCandidateOrder
                // Remembers the last order that was not single-first, so leaving single-first
                // restores it.
                if (order != Settings.SHAPE_ORDER_SINGLE_FIRST) settings.shapeCandidateOrderBeforeSingle = order
                settings.shapeSmartSentence = next.smartSentence
                settings.shapeCandidateOrder =
                    if (next.singleFirst) Settings.SHAPE_ORDER_SINGLE_FIRST else settings.shapeCandidateOrderBeforeSingle
            }
            KeyboardModeMenuPolicy.Kind.AUXILIARY -> settings.pinyinAuxiliaryEnabled =
                if (target.isEmpty()) !settings.pinyinAuxiliaryEnabled else target == KeyboardModeMenuPolicy.LABEL_AUXILIARY
            // The language kind toggles English in the engine and returns before any reload.
            KeyboardModeMenuPolicy.Kind.LANGUAGE -> return engine({ it.setState(JdimeCore.STATE_ENGLISH_MODE, JdimeCore.STATE_TOGGLE) })
        }
        // Same tables: the sessions reopen on the rewritten config.
        reloadGate.forget(fingerprint())
        reload()
    }

    /** The text on the system clipboard, if any. */
    private fun systemClip(): String? = getSystemService(ClipboardManager::class.java)?.primaryClip
        ?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()?.takeIf { it.isNotEmpty() }

    /** The shortcut pages: each pick is stored in the settings and applied at once. */
    private fun onShortcut(key: Key, payload: String) {
        when (key.action) {
            KeyAction.SHORTCUT_PICK_SKIN -> settings.selectSkinManually(payload)
            KeyAction.SHORTCUT_PICK_SIMPLE_BW_LAYOUT -> settings.selectSimpleBwLayout(payload)
            KeyAction.SHORTCUT_PICK_CODE_DISPLAY -> settings.codeDisplay = payload.toInt()
            // Sizes change in steps of SIZE_STEP, so two taps on bigger add 0.04 to
            // keyboardHeight; applyAppearance at the end shows the change.
            KeyAction.SHORTCUT_KEYBOARD_SMALLER -> settings.keyboardHeight -= SIZE_STEP
            KeyAction.SHORTCUT_KEYBOARD_BIGGER -> settings.keyboardHeight += SIZE_STEP
            KeyAction.SHORTCUT_KEYBOARD_LOWER -> settings.keyboardLift -= SIZE_STEP
            KeyAction.SHORTCUT_KEYBOARD_RAISE -> settings.keyboardLift += SIZE_STEP
            KeyAction.SHORTCUT_CANDIDATE_SMALLER -> settings.candidateTextScale -= SIZE_STEP
            KeyAction.SHORTCUT_CANDIDATE_BIGGER -> settings.candidateTextScale += SIZE_STEP
            KeyAction.SHORTCUT_SIZE_RESET -> settings.resetSizes()
            KeyAction.SHORTCUT_PICK_LAYOUT -> {
                T9ModePolicy.applyLayoutChange(settings, payload)
                reload()
            }
            KeyAction.SHORTCUT_PICK_SHAPE, KeyAction.SHORTCUT_PICK_PINYIN -> {
                val pinyin = key.action == KeyAction.SHORTCUT_PICK_PINYIN
                // The new table is stored first, so selectScheme's reload sees a new fingerprint.
                if (pinyin) settings.pinyinTable = payload else settings.shapeTable = payload
                selectScheme(pinyin)
            }
            KeyAction.SHORTCUT_PICK_CHARACTER_SCOPE, KeyAction.SHORTCUT_TOGGLE_NON_GENERAL -> {
                if (key.action == KeyAction.SHORTCUT_TOGGLE_NON_GENERAL) {
                    settings.searchNonGeneralOnEmpty = !settings.searchNonGeneralOnEmpty
                } else {
                    settings.characterScope = payload
                }
                // Same tables: the sessions reopen on the rewritten config.
                reloadGate.forget(fingerprint())
                reload()
            }
            KeyAction.SHORTCUT_RESTORE_WORDS -> worker.execute {
                // On the session worker, so it never runs beside a reload; the sessions then reopen on the restored order.
                val result = SettingsReport.restoreAutomaticOrder(this)
                main.post {
                    result.onSuccess {
                        // Bumping the generation changes the fingerprint, so reload opens sessions
                        // that carry the restored order.
                        settings.userDataGeneration += 1
                        reload()
                        Toast.makeText(this, "已恢复自动词序（$it 处）", Toast.LENGTH_SHORT).show()
                    }.onFailure { topBar.showError(it.message ?: "恢复自动词序失败") }
                }
            }
            KeyAction.WORKSHOP_SYNC -> scope.launch {
                // Runs in the service's main scope; a non-null message is shown as a long toast.
                syncWorkshop(this@JdimeInputMethodService, ::refresh, {}) { message ->
                    message?.let { Toast.makeText(this@JdimeInputMethodService, it, Toast.LENGTH_LONG).show() }
                }
            }
            KeyAction.SHORTCUT_SETTINGS -> {
                val intent = Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // A non-empty payload names the settings page to open.
                if (key.payload.isNotEmpty()) intent.putExtra(MainActivity.EXTRA_SETTINGS_PAGE, key.payload)
                startActivity(intent)
                // The keyboard goes back to letters after it opens the settings.
                panel = KeyAction.LETTERS
            }
            else -> return
        }
        // Every handled shortcut reapplies the appearance, even one that changed no size.
        applyAppearance()
    }

    /**
     * T9: resolves [digits] into the syllable column (after the picked syllables and forced
     * splits) and types the best resolution's letters into the engine.
     */
    private fun t9(digits: String) {
        // Without a session nothing changes, not even t9Digits.
        val s = session ?: return
        // Locked syllables and forced splits beyond the new digit count are dropped, for example
        // after a backspace.
        t9Locked = T9ColumnPolicy.trimmed(t9Locked, digits.length)
        t9Forced = T9SplitPolicy.trimmed(t9Forced, digits.length)
        // Empty digits build the column from no resolutions.
        val column = T9ColumnPolicy.build(if (digits.isEmpty()) emptyList() else s.t9Resolutions(digits).map { it.spaced }, t9Locked)
        val entries = T9SplitPolicy.apply(column.entries, t9Forced)
        // Only the letters typed for the digits go; words picked from the front stay.
        var snapshot: Snapshot? = null
        // Erases exactly the letters typed for the digits, for example 3 for 中guo, and then types
        // the best entry's letters with spaces removed.
        repeat(t9Typed) { snapshot = s.keyDown(JdimeCore.KEY_BACKSPACE) }
        entries.firstOrNull()?.second?.filter { it != ' ' }?.forEach { snapshot = s.character(it) }
        // Only the last snapshot is applied, with no pass-through; if neither loop ran, nothing is
        // applied.
        snapshot?.let { apply(it) {} }
        // Assigned after apply, which clears the T9 fields when the code becomes empty, so these
        // values are the ones that stay.
        t9Digits = digits
        t9Column = entries
        t9Position = column.position
    }

    /**
     * Both key directions go through physicalKey, and keys it does not use fall back to the
     * default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = physicalKey(event) || super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean = physicalKey(event) || super.onKeyUp(keyCode, event)

    /**
     * A hardware key: paging chords and Sym, Shift or Ctrl+Space for 中/英, Caps Lock, letters into
     * the engine, digits picking candidates, and space, backspace and enter while a code is typed.
     * True when the key was used here.
     */
    private fun physicalKey(e: KeyEvent): Boolean {
        // While sessions reload, plain letter key-downs are copied and buffered for replay; when
        // offer refuses, handling goes on below.
        if (loading && inputRoot != null && e.action == KeyEvent.ACTION_DOWN && e.keyCode in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z &&
            !(e.isCtrlPressed || e.isAltPressed || e.isMetaPressed) && switchInput.offer(fingerprint(), editorGeneration, KeyEvent(e))) return true
        // With no view or no session, the system handles the key.
        if (inputRoot == null || session == null) return false
        val down = e.action == KeyEvent.ACTION_DOWN
        // The quick menu sees every key before paging, language or letters.
        if (quickMenuKey(e)) return true
        val device = e.deviceId
        val composing = code.isNotEmpty()
        // Paging preferences are read on every key and adjusted for whether the device reports a
        // QWERTY hardware keyboard.
        val config = PhysicalPagingPreferences(this).read()
            .forFullKeyboardMode(resources.configuration.keyboard == Configuration.KEYBOARD_QWERTY)
        // Paging gets the candidates only while composing with a non-empty bar.
        when (physicalPaging.handle(PagingKey.from(e), config, composing && topBar.candidateCount() > 0)) {
            PagingAction.PREVIOUS -> return true.also { topBar.pageFromPhysicalKeyboard(false) }
            PagingAction.NEXT -> return true.also { topBar.pageFromPhysicalKeyboard(true) }
            PagingAction.SYMBOLS -> return true.also { onKey(Key("", action = KeyAction.SYMBOLS)) }
            PagingAction.CONSUME -> return true
            PagingAction.PASS -> Unit
        }
        val shiftKey = e.keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || e.keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT
        // A key-down passes whether it is Shift, Ctrl+Space, whether any modifier is held and
        // whether it repeats; a key-up passes only whether it was cancelled.
        val language = if (down) {
            physicalLanguage.down(device, e.keyCode, shiftKey, e.keyCode == KeyEvent.KEYCODE_SPACE && e.isCtrlPressed,
                e.isCtrlPressed || e.isAltPressed || e.isMetaPressed, e.repeatCount > 0)
        } else {
            physicalLanguage.up(device, e.keyCode, e.isCanceled)
        }
        when (language) {
            PhysicalLanguageShortcut.Result.TOGGLE -> return true.also { onKey(Key("", action = KeyAction.LANGUAGE)) }
            PhysicalLanguageShortcut.Result.CONSUME -> return true
            PhysicalLanguageShortcut.Result.PASS -> Unit
        }
        // Caps Lock is handled entirely here and never reaches the letter code below.
        if (e.keyCode == KeyEvent.KEYCODE_CAPS_LOCK) {
            return if (down) capsLock.press(device, e.isCapsLockOn, e.repeatCount > 0) else capsLock.release(device, e.isCapsLockOn, e.isCanceled)
        }
        // Key-ups of all other keys return what physicalCandidates.release decides, paired with
        // the accepted call made for the digit's key-down.
        if (!down) return physicalCandidates.release(device, e.keyCode)
        // Chords with Ctrl, Alt or Meta go to the app.
        if (e.isCtrlPressed || e.isAltPressed || e.isMetaPressed) return false
        val caps = capsLock.observe(device, e.isCapsLockOn)
        when (e.keyCode) {
            in KeyEvent.KEYCODE_1..KeyEvent.KEYCODE_9 -> if (composing) {
                // Digits 1..9 are mapped to candidates through the bar; a digit with no candidate
                // is still consumed.
                val n = topBar.physicalCandidateNumber(e.keyCode - KeyEvent.KEYCODE_0) ?: return true
                physicalCandidates.accepted(device, e.keyCode)
                pick(n)
            } else return false
            in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> {
                // For example KEYCODE_C gives 'c' before its case is resolved from the event's
                // unicode char, Shift and the caps state.
                val c = PhysicalLetterCase.resolve('a' + (e.keyCode - KeyEvent.KEYCODE_A), e.unicodeChar, e.isShiftPressed, caps)
                engine({ it.character(c) }) { commit(c.toString()) }
            }
            // Space, delete and enter reach the engine only while composing; otherwise the app
            // gets them.
            KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER -> if (composing) {
                engine({ it.keyDown(when (e.keyCode) {
                    KeyEvent.KEYCODE_SPACE -> JdimeCore.KEY_SPACE
                    KeyEvent.KEYCODE_DEL -> JdimeCore.KEY_BACKSPACE
                    else -> JdimeCore.KEY_ENTER
                }) })
            } else return false
            else -> return false
        }
        // Handled keys refresh the keyboard just as touch keys do.
        refresh()
        return true
    }

    /** F10 switches the scheme, F11 opens the auxiliary-code menu, F12 the shape menu; an open menu takes digits, arrows, Enter, paging and Esc. */
    private fun quickMenuKey(e: KeyEvent): Boolean {
        val key = when (e.keyCode) {
            KeyEvent.KEYCODE_F10 -> PhysicalSchemeQuickMenu.Key.F10
            KeyEvent.KEYCODE_F11 -> PhysicalSchemeQuickMenu.Key.F11
            KeyEvent.KEYCODE_F12 -> PhysicalSchemeQuickMenu.Key.F12
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> PhysicalSchemeQuickMenu.Key.DIGIT
            KeyEvent.KEYCODE_DPAD_UP -> PhysicalSchemeQuickMenu.Key.UP
            KeyEvent.KEYCODE_DPAD_DOWN -> PhysicalSchemeQuickMenu.Key.DOWN
            KeyEvent.KEYCODE_ENTER -> PhysicalSchemeQuickMenu.Key.ENTER
            KeyEvent.KEYCODE_PAGE_UP -> PhysicalSchemeQuickMenu.Key.PAGE_UP
            KeyEvent.KEYCODE_PAGE_DOWN -> PhysicalSchemeQuickMenu.Key.PAGE_DOWN
            KeyEvent.KEYCODE_ESCAPE -> PhysicalSchemeQuickMenu.Key.ESCAPE
            else -> PhysicalSchemeQuickMenu.Key.OTHER
        }
        // The key-up of a key the menu took goes with it.
        if (e.action != KeyEvent.ACTION_DOWN) return quickMenu.state != null && key != PhysicalSchemeQuickMenu.Key.OTHER ||
            e.keyCode in KeyEvent.KEYCODE_F10..KeyEvent.KEYCODE_F12
        val effect = quickMenu.handleEvent(key, e.keyCode - KeyEvent.KEYCODE_0, e.isCtrlPressed || e.isAltPressed || e.isMetaPressed, e.repeatCount > 0)
        when (effect) {
            PhysicalSchemeQuickMenu.Effect.PassThrough -> Unit
            PhysicalSchemeQuickMenu.Effect.Consumed -> Unit
            // F10's toggle goes through selectScheme, just like the bar's scheme tool.
            PhysicalSchemeQuickMenu.Effect.RequestToggle -> selectScheme(!usingPinyin)
            // The auxiliary menu opens on the current mode, or on off when auxiliary codes are
            // disabled.
            PhysicalSchemeQuickMenu.Effect.OpenAux -> quickMenu.openAuxiliary(
                if (settings.pinyinAuxiliaryEnabled) settings.pinyinAuxiliaryMode else PhysicalSchemeQuickMenu.AUX_OFF)
            // The shape list marks the installed table as the current one.
            PhysicalSchemeQuickMenu.Effect.OpenShapes -> quickMenu.openShapes(SchemeCatalog.list(root, "shape")
                .map { PhysicalSchemeQuickMenu.Item(it.file, it.display, it.file == shapeTable) }, includeAllEntry = false)
            is PhysicalSchemeQuickMenu.Effect.Updated -> Unit
            is PhysicalSchemeQuickMenu.Effect.Picked -> if (effect.kind == PhysicalSchemeQuickMenu.Kind.AUXILIARY) {
                settings.pinyinAuxiliaryEnabled = effect.item.id != PhysicalSchemeQuickMenu.AUX_OFF
                if (settings.pinyinAuxiliaryEnabled) settings.pinyinAuxiliaryMode = effect.item.id
                // Same tables: the sessions reopen on the rewritten config.
                reloadGate.forget(fingerprint())
                reload()
            } else {
                settings.shapeTable = effect.item.id
                selectScheme(false)
            }
        }
        // The popup follows the menu state after every key-down, closing when the state is null.
        showQuickMenu(quickMenu.state)
        // Every effect except PassThrough keeps the key from the rest of physicalKey.
        return effect != PhysicalSchemeQuickMenu.Effect.PassThrough
    }

    private fun showQuickMenu(state: PhysicalSchemeQuickMenu.State?) {
        if (state == null) return run { quickMenuPopup?.dismiss(); quickMenuPopup = null }
        // A single popup is created on first use and reused while the menu stays open.
        val popup = quickMenuPopup ?: android.widget.PopupWindow(PhysicalQuickMenuView(this)).also { quickMenuPopup = it }
        val view = popup.contentView as PhysicalQuickMenuView
        view.state = state
        popup.width = keyboard.width
        // The height comes from the view's metrics for the keyboard's current size.
        popup.height = view.metrics(keyboard.width.toFloat(), keyboard.height.toFloat()).height.toInt()
        // Anchored at the keyboard's top start; a popup already showing is resized instead of
        // shown again.
        if (popup.isShowing) popup.update(keyboard.width, popup.height) else popup.showAtLocation(keyboard, android.view.Gravity.TOP or android.view.Gravity.START, 0, 0)
    }

    /** Runs [op] on the current session and applies its snapshot; [passThrough] does the key's own work. */
    private fun engine(op: (JdimeSession) -> Snapshot?, passThrough: () -> Unit = {}) {
        val snapshot = session?.let(op)
        // A null snapshot, either from no session or from an op that returns null, runs the
        // pass-through directly.
        if (snapshot == null) passThrough() else apply(snapshot, passThrough)
    }

    /** Carries one engine snapshot out into the editor and the bar. */
    private fun apply(s: Snapshot, passThrough: () -> Unit) {
        // Whether a code existed before, so that a snapshot ending it still clears the composing
        // text.
        val hadCode = code.isNotEmpty()
        when (s.action) {
            Snapshot.ACTION_PASS_THROUGH -> passThrough()
            Snapshot.ACTION_UPDATE_PREEDIT -> Unit
            // The engine's caret offset splits the paired symbol into the text before and after
            // the caret.
            Snapshot.ACTION_COMMIT_PAIRED_SYMBOL -> PairedSymbolPolicy.split(s.commitText, s.caretUtf16).let { (before, after) -> commitPair(before, after) }
            Snapshot.ACTION_ADVANCE_CARET -> sendKey(KeyEvent.KEYCODE_DPAD_RIGHT)
            // Deletes the length of the last commit before the caret, for example 2 characters
            // after committing 中国.
            Snapshot.ACTION_DELETE_PREVIOUS_CANDIDATE -> connection()?.deleteSurroundingText(lastCommit.length, 0)
            else -> commit(s.commitText)
        }
        code = s.code
        english = s.isEnglishMode()
        pageNumber = s.pageNumber
        totalPages = s.totalPages
        // Composing text is written unless the code is shown only in the bar; it also runs when
        // the code has just become empty, which clears the old composing text.
        if (settings.codeDisplay != Settings.CODE_IN_BAR && (hadCode || code.isNotEmpty())) {
            connection()?.setComposingText(code, 1)
        }
        // A reverse lookup ends with the word it typed.
        if (reversing && code.isEmpty() && s.commitText.isNotEmpty()) setReversing(false)
        // Without a view the engine state is still kept, but the bar, predictions and
        // announcements are skipped.
        if (inputRoot == null) return
        topBar.update(s)
        // After a shape commit, the session's evidence goes to the app's word field when the
        // editor advertises one, numbered with the next sequence.
        if (!usingPinyin && s.commitText.isNotEmpty()) shapeTarget?.let { target ->
            session?.shapeInputEvidence()?.let { connection()?.performPrivateCommand(ShapeWordInputProtocol.ACTION, ShapeWordInputProtocol.command(target, ++shapeSequence, it)) }
        }
        shown = s
        // Predictions from the previous snapshot are cleared, and observe may return new ones at
        // once.
        predictions = emptyList()
        // Predictions are allowed only outside English mode and outside an AI dialog field.
        aiPredict.observe(code, s.pageNumber, s.candidates.firstOrNull(), usingPinyin, !english && aiConnection == null)
            .takeIf { it.isNotEmpty() }?.let(::showPredictions)
        announceCandidate(s)
        // An empty code ends the T9 state, the expanded grid and any candidate menu.
        if (code.isEmpty()) {
            t9Digits = ""
            t9Column = emptyList()
            t9Locked = emptyList()
            t9Forced = emptySet()
            topBar.candidatesExpanded = false
            menuNumber = 0
        }
    }

    /** Candidate [n] of the bar: an engine candidate, or an AI prediction after them. */
    private fun pick(n: Int) {
        // Numbers past the engine candidates index the predictions from 0; for example with 5
        // candidates, n = 6 asks for prediction 0.
        val item = shown?.let { aiPredict.choice(n - it.candidates.size - 1) }
        if (item == null) {
            engine({ it.selectCandidate(n) })
            // A word picked from the front of a T9 code leaves the digits of the letters still typed.
            if (t9Digits.isNotEmpty()) {
                t9Locked = emptyList()
                t9Forced = emptySet()
                // Keeps as many trailing digits as letters remain in the code after the pick; for
                // example 6 digits with 2 letters left keep the last 2.
                t9(t9Digits.takeLast(t9Typed))
            }
            return
        }
        val text = AiPredictPolicy.commitText(item)
        // The session is captured before dropComposition, which empties the code.
        val learn = session
        dropComposition()
        commit(text)
        // The session learns the committed prediction, and isAnswer tells it which kind the
        // prediction was.
        learn?.commitPrediction(text, AiPredictPolicy.isAnswer(item))
        refresh()
    }

    /** Puts [items] on the bar after the candidates of the shown snapshot. */
    private fun showPredictions(items: List<String>) {
        val s = shown ?: return
        // A list equal to the one already shown does nothing.
        if (inputRoot == null || items == predictions) return
        predictions = items
        // The snapshot's candidates are extended only for the bar update and restored right after,
        // so pick's count still covers engine candidates only.
        val engineCandidates = ArrayList(s.candidates)
        s.candidates.addAll(items.map(AiPredictPolicy::display))
        topBar.update(s)
        s.candidates.clear()
        s.candidates.addAll(engineCandidates)
    }

    /** TalkBack hears the highlighted candidate once the snapshots settle. */
    private fun announceCandidate(s: Snapshot) {
        val a11y = getSystemService(android.view.accessibility.AccessibilityManager::class.java)
        val decision = announcements.update(code, s.candidates, s.candidateHighlight, a11y?.isTouchExplorationEnabled == true)
        // A newer decision can cancel the announcement that is still pending.
        if (decision.cancelPending) announce?.let(main::removeCallbacks)
        val message = decision.message ?: return
        // Posted after SETTLE_MS; consume decides when it runs whether the message still applies.
        announce = Runnable { if (announcements.consume(message)) keyboard.announceForAccessibility(message) }
            .also { main.postDelayed(it, CandidateAnnouncementPolicy.SETTLE_MS) }
    }

    private fun commit(text: String) {
        if (text.isEmpty()) return
        connection()?.commitText(text, 1)
        // Recorded for delete-previous-candidate, and any commit also ends the clear undo.
        lastCommit = text
        clearUndo = null
    }

    /** Commits [text] as it is, after the code being typed goes up with its first candidate. */
    private fun commitLiteral(text: String) {
        // Space confirms the code through the engine, so the first candidate goes in before the
        // literal.
        if (code.isNotEmpty()) engine({ it.keyDown(JdimeCore.KEY_SPACE) })
        commit(text)
    }

    /** Commits both halves with the caret between them. */
    private fun commitPair(before: String, after: String) {
        val ic = connection() ?: return
        // Both halves go in one batch edit, so the editor sees them together.
        ic.beginBatchEdit()
        ic.commitText(before, 1)
        // newCursorPosition 0 leaves the caret before the second half, between the two halves.
        ic.commitText(after, 0)
        ic.endBatchEdit()
        lastCommit = before + after
        clearUndo = null
    }

    private fun undo() {
        // With no clear to undo, Ctrl+Z goes to the editor instead.
        val undo = clearUndo ?: return sendKey(KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON)
        clearUndo = null
        val ic = connection() ?: return
        ic.beginBatchEdit()
        // The caret moves to where the text was removed, the text goes back in, and then the caret
        // returns to where it was before the clear.
        ic.setSelection(undo.at, undo.at)
        ic.commitText(undo.text, 1)
        ic.setSelection(undo.caret, undo.caret)
        ic.endBatchEdit()
    }

    private fun sendKey(keyCode: Int, meta: Int = 0) {
        val ic = connection() ?: return
        val now = SystemClock.uptimeMillis()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            // A down and an up event with the same timestamps, marked as coming from the soft
            // keyboard and the virtual keyboard device.
            ic.sendKeyEvent(KeyEvent(now, now, action, keyCode, 0, meta, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE))
        }
    }

    /** Where commits go: the AI window's field while it edits one, else the app's editor. */
    private fun connection(): InputConnection? = aiConnection ?: currentInputConnection

    /** Stops routing keys into an AI-dialog field. */
    fun aiEndField() {
        aiConnection = null
    }

    /** The app editor's connection. */
    fun aiHostConnection(): InputConnection? = currentInputConnection

    /** Routes commits into [field] until [aiEndField]. */
    fun aiEditField(field: EditText) {
        dropComposition()
        // The connection is made from a blank EditorInfo; the composition is dropped first, so no
        // code carries into the new field.
        aiConnection = field.onCreateInputConnection(EditorInfo())
    }

    /** Moves the caret with a KEYCODE_DPAD_* key; false while a code is being typed. */
    fun aiMoveCaret(key: Int): Boolean {
        // Returns false while composing, so the caret is left to the engine.
        if (code.isNotEmpty()) return false
        sendKey(key)
        return true
    }

    /** Top of the keyboard window on screen, in px. */
    fun aiFormTop(): Int? {
        // Null when there is no view or it is not attached to a window.
        val view = inputRoot?.takeIf { it.isAttachedToWindow } ?: return null
        return IntArray(2).also(view::getLocationOnScreen)[1]
    }

    private companion object {
        /**
         * The step for keyboard height, lift and candidate text scale in the shortcut actions.
         */
        const val SIZE_STEP = 0.02f
        /** Characters read on each side of the caret for a phrase taken from the field. */
        const val MAX_PHRASE = 10_000
    }
}
