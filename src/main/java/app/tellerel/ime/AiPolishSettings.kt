package app.tellerel.ime

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * 高级设置 › AI 润色：开关、模型配置（名称、服务地址、模型、API Key）与默认项、AI 补全开关和停顿时长、
 * 提示词。高级设置页在自己的 Column 里调用它。
 */
@Composable
internal fun AiPolishSettings() {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("ui", Context.MODE_PRIVATE) }
    val initial = remember { AiPolish.config(context) }
    var enabled by remember { mutableStateOf(AiPolish.enabled(context)) }
    var predict by remember { mutableStateOf(prefs.getBoolean("ai_predict_enabled", false)) }
    val stored = remember { mutableStateOf(AiPolish.profiles(context)) }
    // selected is "" while a new profile is being filled in.
    val selected = remember { mutableStateOf(initial.getString("id")) }
    val name = remember { mutableStateOf(initial.getString("name")) }
    var base by remember { mutableStateOf(initial.getString("base")) }
    var model by remember { mutableStateOf(initial.getString("model")) }
    var key by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    val profileOpen = remember { mutableStateOf(false) }
    val dwell = remember { mutableIntStateOf(AiPredictPolicy.dwellMs(prefs).toInt()) }
    val dwellOpen = remember { mutableStateOf(false) }
    val profiles = stored.value.getJSONArray("profiles").let { array -> (0 until array.length()).map(array::getJSONObject) }

    fun pick(profile: JSONObject?) {
        selected.value = profile?.getString("id").orEmpty()
        name.value = profile?.getString("name").orEmpty()
        base = profile?.getString("base").orEmpty()
        model = profile?.getString("model").orEmpty()
        key = ""
        profileOpen.value = false
    }
    fun act(done: String, action: () -> Unit) {
        message = runCatching(action).map { done }.getOrElse { it.message ?: "操作失败" }
        stored.value = AiPolish.profiles(context)
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("AI 润色", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))
        SettingSwitch("启用 AI 润色", null, enabled) {
            enabled = it
            prefs.edit().putBoolean("ai_polish_enabled", it).apply()
        }
        Note("只在 AI 窗口里点击处理后，才把文字发给所选服务；费用由你的 AI 账号承担。")

        Row {
            OutlinedButton({ profileOpen.value = true }) { AiPolishDefaultLabel(name, selected, stored) }
            DropdownMenu(profileOpen.value, { profileOpen.value = false }) {
                profiles.forEach { profile ->
                    DropdownMenuItem({ Text("${profile.getString("name")} · ${profile.getString("model")}") }, { pick(profile) })
                }
                DropdownMenuItem({ Text("新建模型配置") }, { pick(null) })
            }
        }
        OutlinedTextField(name.value, { name.value = it.take(40) }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("名称") })
        OutlinedTextField(base, { base = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("服务地址") },
            placeholder = { Text("例如 https://…/v1（OpenAI 兼容接口）") })
        OutlinedTextField(model, { model = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("模型") })
        val keySaved = selected.value.isNotEmpty() && AiPolish.hasKey(context, JSONObject().put("id", selected.value))
        OutlinedTextField(key, { key = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("API Key") },
            placeholder = { Text(if (keySaved) "已保存，留空则不改" else "尚未保存") },
            visualTransformation = PasswordVisualTransformation())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton({
                act("已保存「${name.value.trim()}」") {
                    selected.value = AiPolish.saveProfile(context, selected.value, name.value, base, model, key)
                    key = ""
                }
            }) { Text("保存配置") }
            if (selected.value.isNotEmpty()) {
                TextButton({ act("已设为默认") { AiPolish.setDefaultProfile(context, selected.value) } }) { Text("设为默认") }
            }
            if (selected.value.isNotEmpty() && profiles.size > 1) {
                TextButton({
                    act("已删除「${name.value}」") { AiPolish.deleteProfile(context, selected.value) }
                    pick(AiPolish.config(context))
                }) { Text("删除配置") }
            }
        }
        if (message.isNotEmpty()) Info(message)

        SettingSwitch("AI 补全候选", null, predict) {
            predict = it
            prefs.edit().putBoolean("ai_predict_enabled", it).apply()
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("停顿多久后询问", Modifier.weight(1f))
            TextButton({ dwellOpen.value = true }) {
                Text(AiPredictPolicy.DWELL_CHOICES.firstOrNull { it.first == dwell.intValue.toLong() }?.second ?: "${dwell.intValue}ms")
            }
            DropdownMenu(dwellOpen.value, { dwellOpen.value = false }) { AiPolishDwellMenu(prefs, dwell, dwellOpen) }
        }
        AiPromptSettings()
    }
}
