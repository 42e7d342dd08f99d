/*
 * Runs the AI polishing dialog that is opened from the input method. start() snapshots the focused
 * editor's text through AiPolishEditor and builds a form in a dialog attached to the IME window.
 * It sends the request on an AiPolish task and writes the reply back only if a fresh snapshot
 * still matches. A single generation counter ties each dialog, timeout and task to the session
 * that created it; invalidate() bumps the counter and tears everything down, so stale callbacks
 * see a mismatch and do nothing. Direct mode replaces the captured text in the host editor, while
 * full edit keeps the result in the dialog with undo/redo and a multi-turn history.
 */
package app.tellerel.ime

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.ArrayDeque

/**
 * Owns the one foreground AI workflow for the current IME process.
 * Results are written back only while the captured snapshot is still current.
 */
class AiPolishController(
    private val service: InputMethodService,
    private val timeoutMs: Long = 45_000L,
    private val composing: () -> Boolean,
) {
    /**
     * Main-looper handler; the request timeout is posted here and removed again by finishRequest
     * or invalidate.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Session counter. start() takes ++generation as its own value and invalidate() increments it,
     * so any callback holding an older value knows its dialog is gone.
     */
    private var generation = 0L
    private var dialog: AlertDialog? = null
    /**
     * Current Markdown/HTML preview; it is dismissed before a new one is shown, so at most one
     * stays open.
     */
    private var preview: AlertDialog? = null
    private var editorMenu: AiEditorContextMenu? = null
    /**
     * Running request; it is cancelled by invalidate() and by the timeout runnable.
     */
    private var task: AiPolish.Task? = null
    /**
     * Pending timeout runnable, kept so it can be removed when the request ends early.
     */
    private var deadline: Runnable? = null

    /**
     * Ends the session. Incrementing generation first turns any in-flight result callback or
     * timeout into a no-op before anything is torn down.
     */
    fun invalidate() {
        generation++
        deadline?.let(main::removeCallbacks)
        deadline = null
        task?.cancel()
        task = null
        host?.aiEndField()
        editorMenu?.dismiss(); editorMenu = null
        preview?.dismiss(); preview = null
        // dialog is nulled before dismiss(), so the dismiss listener set in start(), which
        // compares dialog with its own alert, sees a mismatch and does not re-enter invalidate().
        dialog?.let { current ->
            dialog = null
            current.dismiss()
        }
    }

    private fun notice(text: String) = Toast.makeText(service, text, Toast.LENGTH_LONG).show()
    /**
     * Null when the service is not a JdimeInputMethodService; every host call is then skipped
     * through the safe call.
     */
    private val host get() = service as? JdimeInputMethodService

    /**
     * Converts dp to pixels and truncates; for example, 18 dp at density 2.0 gives 36 px.
     */
    private fun dp(value: Int) = (value * service.resources.displayMetrics.density).toInt()

    /**
     * True only while the session is current, the connection is the same object the host (or the
     * service) reports now, nothing is composing, and a fresh capture equals the original
     * snapshot.
     */
    private fun unchanged(
        expected: Long,
        connection: InputConnection,
        capture: AiPolishEditor.Capture,
    ): Boolean = expected == generation &&
        connection === (host?.aiHostConnection() ?: service.currentInputConnection) &&
        !composing() && AiPolishEditor.capture(connection) == capture

    /**
     * Every guard before the generation bump shows a toast and returns, so a refused start leaves
     * an existing session untouched.
     */
    fun start(presetId: String? = null) {
        if (!AiPolish.enabled(service)) { notice("请先在高级设置中启用 AI 润色"); return }
        if (dialog?.isShowing == true) { notice("请先完成或关闭当前 AI 窗口"); return }

        val attribute = service.currentInputEditorInfo ?: return
        // Password input types and fields flagged with no personalized learning are refused.
        if (AiPolishEditor.password(attribute.inputType) ||
            (attribute.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0
        ) { notice("密码或隐私输入框不支持 AI 润色"); return }
        if (composing()) { notice("请先将当前编码上屏，再打开 AI 窗口"); return }

        val connection = service.currentInputConnection ?: return
        // A null capture means the editor text could not be read, so no dialog opens.
        val capture = AiPolishEditor.capture(connection)
            ?: run { notice("当前应用不支持安全读取编辑区，请换输入框后重试"); return }

        var config = AiPolish.config(service)
        // Any exception from loading prompts is reported as a core that needs updating.
        val presets = runCatching { AiPolish.prompts(service) }.getOrNull()
            ?: run { notice("AI 核心需要更新，请安装同批新包"); return }
        // An unknown or null presetId falls back to the first preset, so the list must not be
        // empty.
        var prompt = presets.firstOrNull { it.id == presetId } ?: presets.first()
        // The sentinel id asks for the preset picker to open right after the dialog shows, but
        // only when there is more than one preset to choose from.
        val pickPresetFirst = presetId == "__choose__" && presets.size > 1
        var inFlight = false
        val requestGeneration = ++generation
        // Numbers the requests within this session; the timeout and the result both compare
        // against it, so whichever of them arrives second is ignored.
        var requestCount = 0
        var customPrompt = false
        var advanced = false
        // Role/content messages of the previous turns; reset whenever the model, prompt, mode or
        // draft changes, so old context is never sent with new input.
        var history = JSONArray()
        // Bumped on every change to the result, whether typed or programmatic; a reply is applied
        // only if this is unchanged since the request was sent.
        var responseRevision = 0L
        val undo = ArrayDeque<String>()
        val redo = ArrayDeque<String>()
        // True while setResult writes the field, so the watcher below does not record that write a
        // second time.
        var syncingResult = false
        var lastResultText = ""

        // Status line that hides itself whenever its text is blank.
        val messages = TextView(service).apply {
            textSize = 14f
            visibility = View.GONE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
                override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) {
                    visibility = if (s.isNullOrBlank()) View.GONE else View.VISIBLE
                }
                override fun afterTextChanged(s: Editable?) = Unit
            })
        }
        // The first lambda enables the menu only when idle and not composing; the others pass a
        // field to the host and show text in the status line.
        val contextMenu = AiEditorContextMenu(
            service,
            { !inFlight && !composing() },
            { field -> host?.aiEditField(field) },
            { text -> messages.text = text },
        )
        editorMenu = contextMenu
        val content = LinearLayout(service).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(4), dp(18), dp(8))
        }
        val presetRow = LinearLayout(service).apply { orientation = LinearLayout.HORIZONTAL }
        val presetButton = Button(service).apply {
            text = prompt.name + if (presets.size > 1) " ▾" else ""
            isSelected = true
        }
        val customPromptButton = Button(service).apply { text = "自定义要求" }
        presetRow.addView(presetButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        presetRow.addView(customPromptButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        content.addView(presetRow)
        // Custom prompt input, capped at 8,000 characters and hidden until custom mode is chosen.
        val customPromptField = field(
            content, contextMenu, { inFlight }, "", "AI 提示词", 8_000,
        ).apply { hint = "例如：拒绝得更委婉，保持明确立场；或写一段有趣的买家评价。" }
            .also { it.visibility = View.GONE }

        label(content, "原文")
        // Seeded with the captured text. Edits here change what is sent, but the direct write-back
        // still targets the captured span.
        val originalField = field(content, contextMenu, { inFlight }, capture.text, "AI 待处理文字", 16_000).apply {
            minLines = 6; maxLines = 10
        }
        val modelButton = Button(service).apply {
            text = "本次模型：${config.getString("model")}"
            isFocusable = false
        }
        content.addView(modelButton)
        // Lists the profile's model options; choosing one rewrites config through profileAction
        // and clears history, so earlier turns are not sent to the new service.
        modelButton.setOnClickListener {
            if (inFlight || composing()) return@setOnClickListener
            val profile = AiPolish.profileData(config)
            val models = profile.getJSONArray("options")
            val labelText = ArrayList<String>()
            for (i in 0 until models.length()) {
                val model = models.getJSONObject(i)
                labelText += "${model.getString("name")} · ${model.getString("model")}"
            }
            AlertDialog.Builder(service)
                .setTitle("本次使用的模型（默认项在高级设置中选择）")
                .setItems(labelText.toTypedArray()) { _, index ->
                    config = AiPolish.profileAction(
                        config,
                        "select_profile",
                        models.getJSONObject(index).getString("id"),
                    )
                    history = JSONArray()
                    modelButton.text = "本次模型：${config.getString("model")}"
                    messages.text = "已切换模型，旧上下文已清除，不会自动上传给新服务。"
                }
                .create().also { modelDialog ->
                    modelDialog.window?.run {
                        // Attached to the IME window's token and made not focusable, like the
                        // other pop-up dialogs in this class.
                        setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG)
                        attributes = attributes.apply {
                            token = service.window?.window?.decorView?.windowToken
                        }
                        addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                    }
                    modelDialog.show()
                }
        }
        val advancedButton = Button(service).apply {
            text = "进入完整编辑（结果预览／多轮调整）"
            isFocusable = false
        }
        content.addView(advancedButton)
        // Holds the result, tools and revision field; it is visible only in full-edit mode.
        val resultPanel = LinearLayout(service).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        content.addView(resultPanel)
        label(resultPanel, "结果")
        val resultField = field(resultPanel, contextMenu, { inFlight }, "", "AI 润色结果", 32_000).apply {
            minLines = 6; maxLines = 10
            // onTextChanged only sees the new text, so lastResultText supplies the previous value
            // for undo. User edits push it onto undo (capped at 64), clear redo and bump the
            // revision.
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
                override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) {
                    if (!syncingResult) {
                        undo.addLast(lastResultText)
                        if (undo.size > 64) undo.removeFirst()
                        redo.clear()
                        lastResultText = s.toString()
                        responseRevision++
                    }
                }
                override fun afterTextChanged(s: Editable?) = Unit
            })
        }
        label(
            resultPanel,
            "继续修改要求（有结果后可用；只发送本窗口上下文，最多12轮）",
        )
        val revisionField = field(
            resultPanel,
            contextMenu,
            { inFlight },
            "",
            "AI 继续修改要求",
            16_000,
        )
        // Replaces the result programmatically. Undo and redo pass addUndo=false because they move
        // entries between the stacks themselves. For example, with undo [a] and field b, undo
        // moves b to redo, shows a and leaves undo empty.
        fun setResult(value: String, addUndo: Boolean = true) {
            if (addUndo) {
                undo.addLast(resultField.text.toString())
                if (undo.size > 64) undo.removeFirst()
                redo.clear()
            }
            syncingResult = true
            resultField.setText(value)
            syncingResult = false
            lastResultText = value
            responseRevision++
        }
        val tools = HorizontalScrollView(service)
        val toolRow = LinearLayout(service).apply { orientation = LinearLayout.HORIZONTAL }
        tools.addView(toolRow)
        resultPanel.addView(tools)
        // Each tool refuses while a request runs or text is composing, and reports this in the
        // status line.
        fun tool(text: String, action: () -> Unit) = Button(service).apply {
            this.text = text
            isFocusable = false
            setOnClickListener {
                if (inFlight || composing()) { messages.text = "请先完成当前输入或处理"; return@setOnClickListener }
                action()
            }
            toolRow.addView(this)
        }
        tool("撤销") {
            if (undo.isNotEmpty()) { redo.addLast(resultField.text.toString()); setResult(undo.removeLast(), false) }
        }
        tool("重做") {
            if (redo.isNotEmpty()) { undo.addLast(resultField.text.toString()); setResult(redo.removeLast(), false) }
        }
        tool("全选") { resultField.requestFocus(); host?.aiEditField(resultField); resultField.selectAll() }
        tool("复制") {
            (service.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("AI 润色结果", resultField.text))
            messages.text = "已复制，请自行粘贴使用"
        }
        // Goes through setResult with undo on, so restoring the original can itself be undone.
        tool("恢复原文") { setResult(capture.text) }
        // Moves the result into the original field and drops history and the revision text,
        // starting a fresh thread from that draft.
        tool("作为新草稿") {
            originalField.setText(resultField.text.toString())
            history = JSONArray()
            revisionField.setText("")
            messages.text = "已作为新草稿，上下文已清除"
        }
        tool("Markdown") {
            preview?.dismiss()
            preview = AiPolishPreview.show(service, resultField.text.toString(), true)
        }
        tool("HTML") {
            preview?.dismiss()
            preview = AiPolishPreview.show(service, resultField.text.toString(), false)
        }
        // The host field is ended before checking. On a changed snapshot or a refused replace, the
        // result stays and the host is pointed back at the result field; on success, invalidate()
        // closes everything.
        tool("写回原输入框") {
            if (resultField.text.isNullOrBlank()) { messages.text = "结果为空"; return@tool }
            host?.aiEndField()
            if (!unchanged(requestGeneration, connection, capture) ||
                !AiPolishEditor.replace(connection, capture, resultField.text.toString())
            ) {
                messages.text = "原输入框或光标已改变，未写回；请复制使用"
                host?.aiEditField(resultField)
                return@tool
            }
            invalidate()
            notice("已写回，尚未发送")
        }
        // Clears all context and both text fields; the cleared result is pushed onto undo.
        tool("新建对话") {
            history = JSONArray()
            originalField.setText("")
            setResult("")
            revisionField.setText("")
            messages.text = "已清除上下文，新的内容不会附带之前的对话"
        }

        // Switching mode always resets history, so a conversation never carries across modes.
        fun refreshAdvanced() {
            resultPanel.visibility = if (advanced) View.VISIBLE else View.GONE
            advancedButton.text = if (advanced) {
            "返回直接润色（结果写回原文）"
        } else { "进入完整编辑（结果预览／多轮调整）" }
            history = JSONArray()
            messages.text = if (advanced) "完整编辑：结果留在此处，主动写回或复制"
            else "直接润色：确认处理后写回原输入框"
        }
        advancedButton.setOnClickListener {
            if (inFlight || composing()) return@setOnClickListener
            advanced = !advanced
            refreshAdvanced()
        }
        // Never added to any layout; during a direct-mode request the host is pointed at it
        // instead of a visible form field.
        val target = EditText(service).apply {
            isSaveEnabled = false
            inputType = InputType.TYPE_CLASS_TEXT
        }
        // With several presets and not in custom mode, this opens the picker; otherwise it only
        // switches back from custom mode to the preset.
        presetButton.setOnClickListener {
            if (!customPrompt && presets.size > 1) {
                choosePreset(
                    { inFlight },
                    presets,
                    presetButton,
                    messages,
                    presetButton,
                    customPromptButton,
                    customPromptField,
                    contextMenu,
                    originalField,
                    { customPrompt = it },
                    { history = JSONArray() },
                ) { prompt = it }
                return@setOnClickListener
            }
            choosePrompt({ inFlight }, messages, presetButton,
                customPromptButton, customPromptField, contextMenu, originalField, false,
                { customPrompt = it }) { history = JSONArray() }
        }
        customPromptButton.setOnClickListener {
            choosePrompt({ inFlight }, messages, presetButton,
                customPromptButton, customPromptField, contextMenu, originalField, true,
                { customPrompt = it }) { history = JSONArray() }
        }
        label(
            content,
            "仅点击处理后上传至本次所选服务，费用由你的 AI 账号承担。对话仅留在内存，关闭即清除；请勿填写隐私或机密。直接润色会写回，完整编辑则先保留结果。",
        )
        val scroller = ScrollView(service).apply { addView(content) }
        val cursorPad = LinearLayout(service).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        // Moves the caret through the host with a D-pad key code. When not composing, the focused
        // visible field is handed to the host first; a false or null return shows a hint.
        fun cursor(symbol: String, key: Int, description: String) {
            val button = Button(service).apply {
                text = symbol
                contentDescription = description
                isFocusable = false
                setOnClickListener {
                    if (inFlight) return@setOnClickListener
                    if (!composing()) {
                        host?.aiEditField(selectedTextField(
                            revisionField, resultField, customPromptField, originalField))
                    }
                    if (host?.aiMoveCaret(key) != true) {
                        messages.text = "请先选字或上屏当前编码，再移动光标"
                    }
                }
            }
            cursorPad.addView(button, LinearLayout.LayoutParams(0, dp(44), 1f))
        }
        cursor("←", KeyEvent.KEYCODE_DPAD_LEFT, "左移光标")
        cursor("↑", KeyEvent.KEYCODE_DPAD_UP, "上移光标")
        cursor("↓", KeyEvent.KEYCODE_DPAD_DOWN, "下移光标")
        cursor("→", KeyEvent.KEYCODE_DPAD_RIGHT, "右移光标")
        val dialogContent = LinearLayout(service).apply {
            orientation = LinearLayout.VERTICAL
            addView(scroller, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(cursorPad, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            messages.setPadding(dp(18), dp(6), dp(18), dp(6))
            addView(messages, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // Both buttons get null listeners; the positive click handler is set later on the button
        // itself, so pressing it does not dismiss the dialog.
        val alert = AlertDialog.Builder(service)
            .setTitle("AI 润色／问答")
            .setView(dialogContent)
            .setNegativeButton("关闭", null)
            .setPositiveButton("开始处理", null)
            .create()
        // Forces the dialog's content and window to be built before the window type and token are
        // configured.
        alert.create()
        // Without the IME window's token the dialog cannot attach, so start stops here without a
        // message.
        val windowToken = service.window?.window?.decorView?.windowToken ?: return
        alert.window?.run {
            setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG)
            attributes = attributes.apply { token = windowToken }
            // Clearing ALT_FOCUSABLE_IM while adding NOT_FOCUSABLE keeps the dialog window from
            // taking input focus.
            clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }
        // Only the dialog that is still current triggers invalidate() when dismissed.
        alert.setOnDismissListener { if (dialog === alert) invalidate() }
        runCatching { alert.show() }
            .getOrElse { notice("当前应用无法打开 AI 窗口"); return }
        dialog = alert
        alert.window?.run {
            setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)
            // Uses the host's form top when it exceeds 180 dp, otherwise half the screen height;
            // height is that top minus 32 dp, but at least 150 dp. For example, at density 2 with
            // a top of 1000 px, the height is 1000 − 64 = 936 px.
            val stableTop = host?.aiFormTop().takeIf { it != null && it > dp(180) }
            val dialogTop = stableTop ?: (service.resources.displayMetrics.heightPixels / 2)
            setLayout(service.resources.displayMetrics.widthPixels - dp(24),
                (dialogTop - dp(32)).coerceAtLeast(dp(150)))
            attributes = attributes.also { it.y = dp(16) }
        }
        originalField.requestFocus()
        host?.aiEditField(originalField)
        // The picker opens only after the dialog is showing, so it can attach to the same window
        // token.
        if (pickPresetFirst) {
            choosePreset({ inFlight }, presets, presetButton, messages,
                presetButton, customPromptButton, customPromptField, contextMenu,
                originalField, { customPrompt = it }, { history = JSONArray() }) { prompt = it }
        }

        // Re-enables the form after a request ends, whatever its outcome.
        fun finishRequest(message: String) {
            inFlight = false
            // Removing the deadline stops a timeout from firing after a request has already
            // finished.
            deadline?.let(main::removeCallbacks)
            deadline = null
            messages.text = message
            alert.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
            customPromptField.isEnabled = true
            originalField.isEnabled = true
            modelButton.isEnabled = true
            advancedButton.isEnabled = true
            if (!composing()) {
                host?.aiEditField(selectedTextField(revisionField, resultField, customPromptField, originalField))
            }
        }

        // Sends the request. Inputs are built and validated first, and the form is locked only
        // after every check has passed.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (inFlight) return@setOnClickListener
            if (composing()) {
                messages.text = "请先选字或上屏当前编码，再开始处理"
                return@setOnClickListener
            }
            val input = originalField.text.toString()
            val requestPrompt = if (customPrompt) customPromptField.text.toString() else prompt.prompt
            // In full edit, history is deep-copied through its string form and its last entry is
            // overwritten with the current result, so manual edits are sent. For example, [user A,
            // assistant B] with the result edited to B′ and revision R becomes [user A, assistant
            // B′, user R].
            val messagesJson = if (advanced && history.length() > 0) {
                JSONArray(history.toString()).apply {
                    put(length() - 1, JSONObject().put("role", "assistant").put("content", resultField.text.toString()))
                    put(JSONObject().put("role", "user").put("content", revisionField.text.toString()))
                }
            } else {
                JSONArray().put(JSONObject().put("role", "user").put(
                    "content", if (input.isBlank() && customPrompt) "请按照上述要求生成正文。" else input
                ))
            }
            // protocol() acts as validation here; its exception message, or a default hint, is
            // shown instead of sending.
            val protocol = runCatching {
                AiPolish.protocol(
                    if (advanced) JSONObject()
                        .put("op", "conversation_plan")
                        .put("config", config)
                        .put("messages", messagesJson)
                        .put("prompt", requestPrompt)
                    else
                        JSONObject()
                            .put("op", "prompt_plan")
                            .put("config", config)
                            .put("text", input)
                            .put("prompt", requestPrompt)
                )
            }
            if (protocol.isFailure) {
                messages.text = protocol.exceptionOrNull()?.message ?: "请填写文字或明确的写作要求"
                return@setOnClickListener
            }
            if (!AiPolish.hasKey(service, config)) {
                messages.text = "请先在高级设置保存这个服务的 API Key"
                return@setOnClickListener
            }
            // Direct mode needs the editor snapshot unchanged because it will write back; both
            // modes need the feature still enabled.
            if ((!advanced && !unchanged(requestGeneration, connection, capture)) ||
                !AiPolish.enabled(service)
            ) {
                messages.text = "原输入框或设置已改变，请关闭后重新打开"
                host?.aiEditField(selectedTextField(revisionField, resultField, customPromptField, originalField))
                return@setOnClickListener
            }
            inFlight = true
            requestCount++
            val requestId = requestCount
            contextMenu.dismiss()
            // Records the result revision at send time, for the overwrite check when the reply
            // arrives.
            val startRevision = responseRevision
            customPromptField.isEnabled = false
            originalField.isEnabled = false
            modelButton.isEnabled = false
            advancedButton.isEnabled = false
            if (advanced) resultField.requestFocus()
            host?.aiEditField(if (advanced) resultField else target)
            alert.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            messages.text = "正在处理，最长等待45秒；关闭窗口可取消，原文暂不改动。"
            // Acts only if both the session and this request are still current. Bumping
            // requestCount makes a late reply fail its own check, and the task is cancelled.
            val timeout = Runnable {
                if (requestGeneration == generation && requestCount == requestId) {
                    requestCount++
                    task?.cancel()
                    finishRequest("连接或服务响应超时，原文未改动。请检查服务地址、模型、额度和网络后重试。")
                }
            }
            main.postDelayed(timeout, timeoutMs)
            deadline = timeout
            // Deep copy, so the running request keeps the config exactly as it was when sent.
            val requestConfig = JSONObject(config.toString())
            task = AiPolish.task({
                if (advanced) AiPolish.conversation(service, requestConfig, messagesJson, requestPrompt)
                else AiPolish.polish(service, requestConfig, input, requestPrompt)
            }) { result ->
                if (requestGeneration == generation && requestCount == requestId) {
                    // Direct mode checks the snapshot again on arrival, because the host editor
                    // may have changed while waiting.
                    if (!advanced && !unchanged(requestGeneration, connection, capture)) {
                        finishRequest("原输入框、原文或光标已改变，未写回结果。请关闭窗口重新打开。")
                    } else {
                        result.onSuccess { text ->
                            if (!AiPolish.enabled(service)) {
                                finishRequest("功能已关闭，未写回结果")
                            } else if (advanced) {
                                // The reply is applied only if the result was not edited
                                // meanwhile. History becomes the sent messages plus the reply, so
                                // the round count is its length halved; for example, 4 entries is
                                // round 2.
                                if (responseRevision == startRevision && !composing()) {
                                    setResult(text)
                                    history = JSONArray(messagesJson.toString())
                                        .put(JSONObject().put("role", "assistant").put("content", text))
                                    revisionField.setText("")
                                    finishRequest(
                                        "第${history.length() / 2}轮完成，可复制、预览、继续修改或主动写回。没有自动写回。"
                                    )
                                } else {
                                    finishRequest("你已编辑结果区，未覆盖你的修改")
                                }
                            } else if (text == capture.text) {
                                finishRequest("处理完成，文字无需修改。可以修改要求后再试。")
                            } else if (!AiPolishEditor.replace(connection, capture, text)) {
                                finishRequest("当前应用拒绝安全写入，原文未改动")
                            } else {
                                // A successful write ends the session and closes every window.
                                invalidate()
                                notice("已完成，尚未发送")
                            }
                        }.onFailure { error ->
                            finishRequest(
                                if (error is IOException) "连接失败或超时，原文未改动。请检查网络后重试。"
                                else error.message ?: "AI 处理失败，原文未改动"
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a 14 sp caption with top and bottom padding to parent.
     */
    private fun label(parent: LinearLayout, text: String) = TextView(service).apply {
        this.text = text
        textSize = 14f
        setPadding(0, dp(8), 0, dp(4))
        parent.addView(this)
    }

    /**
     * Builds a multi-line form field that does not show the soft keyboard on focus, opts out of
     * extract UI, personalized learning, autofill and state saving, and truncates input at max
     * characters. Gaining focus hands the field to the host unless disabled() is true.
     */
    private fun field(
        parent: LinearLayout,
        contextMenu: AiEditorContextMenu,
        disabled: () -> Boolean,
        initial: String,
        contentLabel: String,
        max: Int,
    ) = EditText(service).apply {
        setText(initial)
        contentDescription = contentLabel
        textSize = 16f
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        showSoftInputOnFocus = false
        filters = arrayOf(InputFilter.LengthFilter(max))
        minLines = 3
        maxLines = 6
        gravity = Gravity.TOP or Gravity.START
        isVerticalScrollBarEnabled = true
        isSaveEnabled = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }
        setOnFocusChangeListener { _, focused ->
            if (focused && !disabled()) {
                host?.aiEditField(this)
            }
        }
        contextMenu.bind(this)
        parent.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Returns the first candidate that is both focused and visible, in argument order, and
     * otherwise the fourth; callers pass the original field last as the default.
     */
    private fun selectedTextField(
        first: EditText,
        second: EditText,
        third: EditText,
        fourth: EditText,
    ): EditText = listOf(first, second, third, fourth)
        .firstOrNull { it.hasFocus() && it.visibility == View.VISIBLE } ?: fourth

    /**
     * Switches between preset and custom mode. Busy returns silently, while composing shows a
     * hint; every switch resets history and clears the status line.
     */
    private fun choosePrompt(
        busy: () -> Boolean,
        messages: TextView,
        presetButton: Button,
        customPromptButton: Button,
        customPromptField: EditText,
        contextMenu: AiEditorContextMenu,
        target: EditText,
        custom: Boolean,
        setCustom: (Boolean) -> Unit,
        resetHistory: () -> Unit,
    ) {
        if (busy()) return
        if (composing()) {
            messages.text = "请先选字或上屏当前编码，再切换处理要求"
            return
        }
        setCustom(custom)
        presetButton.isSelected = !custom
        customPromptButton.isSelected = custom
        resetHistory()
        customPromptField.visibility = if (custom) View.VISIBLE else View.GONE
        contextMenu.dismiss()
        (if (custom) customPromptField else target).requestFocus()
        host?.aiEditField(if (custom) customPromptField else target)
        messages.text = ""
    }

    /**
     * Shows the preset picker as a non-focusable attached dialog; it is silently skipped while
     * busy or composing.
     */
    private fun choosePreset(
        busy: () -> Boolean,
        presets: List<AiPolish.Prompt>,
        presetButton: Button,
        messages: TextView,
        selectPresetButton: Button,
        customPromptButton: Button,
        customPromptField: EditText,
        contextMenu: AiEditorContextMenu,
        target: EditText,
        setCustom: (Boolean) -> Unit,
        resetHistory: () -> Unit,
        setPrompt: (AiPolish.Prompt) -> Unit,
    ) {
        if (busy() || composing()) return
        val names = presets.map { it.name }
        AlertDialog.Builder(service)
            .setTitle("使用哪个提示词（在高级设置 › AI 润色里管理）")
            .setItems(names.toTypedArray()) { _, index ->
                val selected = presets[index]
                setPrompt(selected)
                // The arrow is always appended because this picker is reached only when there is
                // more than one preset.
                presetButton.text = selected.name + " ▾"
                resetHistory()
                choosePrompt(
                    busy, messages, selectPresetButton, customPromptButton,
                    customPromptField, contextMenu, target, false, setCustom, resetHistory,
                )
                // Set after choosePrompt, which blanks the status line, so the confirmation stays
                // visible.
                messages.text = "已选用「${selected.name}」"
            }
            .create().also { picker ->
                picker.window?.run {
                    setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG)
                    attributes = attributes.apply {
                        token = service.window?.window?.decorView?.windowToken
                    }
                    addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                }
                picker.show()
            }
    }

}
