/*
 * Tests AiPolish in two ways: through the AiPolishSettings screen composed in a scrolling column,
 * and through direct calls to polish and conversation. The direct calls go through run(), which
 * hands the work to AiPolish.task and pumps the main looper until the callback delivers a result.
 * The settings test toggles flags kept in the ui preferences, saves a profile, and adds and
 * deletes a custom prompt. The request test first checks the refusal when no address is set, then
 * makes a polish request and a conversation request to a local AiServer.
 */
package app.tellerel.ime

import android.content.Context
import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stub.server.AiServer

/** AI settings, prompts and requests against the AI service stand-in. */
@RunWith(SharedNativeRunner::class)
class AiPolishTest {
    @get:Rule
    val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Every click scrolls first, because the settings form is a tall column.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Runs work through AiPolish.task and waits for its result on the main looper. */
    private fun run(work: () -> String): Result<String> {
        var result: Result<String>? = null
        // The callback arrives on the main looper, so the loop must idle that looper or the result
        // never lands.
        AiPolish.task(work) { result = it }
        val end = System.currentTimeMillis() + 15_000
        while (result == null && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // If the 15-second deadline passes, result is still null and !! throws here.
        return result!!
    }

    @Test
    fun settingsTurnOnProfileAndSaveDeletePrompt() {
        compose.setContent { Column(Modifier.verticalScroll(rememberScrollState())) { AiPolishSettings() } }
        // The feature starts disabled.
        assertFalse(AiPolish.enabled(context))
        click("启用 AI 润色")
        assertTrue(AiPolish.enabled(context))
        val predict = { context.getSharedPreferences("ui", Context.MODE_PRIVATE).getBoolean("ai_predict_enabled", false) }
        click("AI 补全候选")
        assertTrue(predict())
        click("AI 补全候选")
        assertFalse(predict())

        // The name is replaced rather than appended to, in case the field already holds text; the
        // other fields are typed into.
        compose.onNodeWithText("名称").performTextReplacement("本机")
        compose.onNodeWithText("服务地址").performTextInput("http://127.0.0.1:8788/v1")
        compose.onNodeWithText("模型").performTextInput("stub")
        compose.onNodeWithText("API Key").performTextInput("k1")
        click("保存配置")
        // The summary line shows the profile's name with its default mark.
        waitFor("模型配置：本机（默认）")
        val config = AiPolish.config(context)
        assertEquals("stub", config.getString("model"))
        assertTrue(AiPolish.hasKey(context, config))

        click("新增提示词")
        // onLast picks the new prompt's fields, because the profile form above also has fields
        // with these labels.
        compose.onAllNodesWithText("名称").onLast().performTextInput("客服")
        compose.onAllNodesWithText("提示词").onLast().performTextInput("请改成客气的客服语气。")
        compose.onNodeWithText("保存").performClick()
        waitFor("已保存「客服」")
        // Adding a prompt leaves exactly the two built-ins, default and qa, in that order.
        assertEquals(listOf("default", "qa"), AiPolish.prompts(context).filter { it.builtin }.map { it.id })
        assertTrue(AiPolish.prompts(context).any { it.name == "客服" && !it.builtin })

        click("客服")
        compose.onNodeWithText("删除").performClick()
        // The small test screen leaves the dialog's last row no height: its click action is run directly.
        compose.onNodeWithText("确认删除").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("已删除「客服」")
        assertTrue(AiPolish.prompts(context).none { it.name == "客服" })
    }

    @Test
    fun polishAndConversationTurnThroughTheService() {
        // Without an address the core refuses to plan the request.
        val unset = run { AiPolish.polish(context, AiPolish.config(context), "你好", "润色") }
        // Only the message prefix is checked.
        assertTrue(unset.exceptionOrNull()!!.message!!.startsWith("请先在高级设置填写"))

        AiServer(0).use { server ->
            val id = AiPolish.saveProfile(context, "", "本机", "http://127.0.0.1:${server.port()}/v1", "stub", "k1")
            AiPolish.setDefaultProfile(context, id)
            val config = AiPolish.config(context)
            // The first listed prompt is used for both requests below.
            val prompt = AiPolish.prompts(context).first().prompt
            // The reply turns the ASCII comma full-width and adds a full stop.
            assertEquals("你好，世界。", run { AiPolish.polish(context, config, "你好,世界", prompt) }.getOrThrow())

            fun turn(role: String, text: String) = JSONObject().put("role", role).put("content", text)
            val history = JSONArray().put(turn("user", "今天开会")).put(turn("assistant", "今天开会。"))
                .put(turn("user", "改成 明天开会"))
            // This history holds two user turns, and the reply is labelled round 2 and ends in a
            // full stop.
            assertEquals("第2轮：改成 明天开会。", run { AiPolish.conversation(context, config, history, prompt) }.getOrThrow())
        }
    }
}
