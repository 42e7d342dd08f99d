/*
 * Stand-in for the unavailable native engine (jdime_mobile_core + jdime_jni): not the real engine.
 *
 * AiProtocol answers JdimeCore.nativeAiPolish: one JSON request naming its operation under "op",
 * one JSON reply. The plans check a request and build the chat-completions call the app then sends
 * with its API key (POST url, body as JSON):
 *   {"op":"prompt_plan","config","text","prompt"}           -> {url, body}
 *   {"op":"conversation_plan","config","messages","prompt"} -> {url, body}
 *   {"op":"builtin_prompts"}                                  -> {prompts:[{id,name,prompt}]}
 *   {"op":"remote_prompts_activate","root"}                   -> {version}
 *   {"op":"remote_prompts_install","root","manifest"}         -> {installed, version}
 *   {"op":"remote_prompts_status"}                            -> {version}
 * config: {base, model, ...}; body: {model, messages:[{role,content}], stream:false}.
 * Official prompts: the manifest {"version":n,"prompts":[{id,name,prompt}]} is kept as
 * <root>/ai-prompts/remote.json; once active its prompts replace the bundled ones of the same id.
 */
package jdime.stub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AiProtocol {
    static final int MAX_ROUNDS = 12;
    private static final String[][] BUNDLED = {
        {"default", "AI 润色", "请润色用户给出的文字：改正错别字和病句，让表达通顺自然，保持原意、语气和语言不变。只输出润色后的文字，不要解释。"},
        {"qa", "AI 问答", "请直接回答用户的问题，简明准确；不确定时如实说明。只输出回答内容。"},
    };
    private static volatile JSONObject remote;

    private AiProtocol() {}

    static String handle(String input) throws Exception {
        JSONObject request = new JSONObject(input);
        String op = request.getString("op");
        switch (op) {
            case "prompt_plan": {
                String text = request.optString("text");
                String prompt = request.optString("prompt");
                if (text.isBlank() && prompt.isBlank()) throw new IllegalArgumentException("请填写文字或明确的写作要求");
                JSONArray messages = new JSONArray().put(new JSONObject().put("role", "user")
                        .put("content", text.isBlank() ? "请按照上述要求生成正文。" : text));
                return plan(request.getJSONObject("config"), messages, prompt).toString();
            }
            case "conversation_plan": {
                JSONArray messages = request.getJSONArray("messages");
                int users = 0;
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject m = messages.getJSONObject(i);
                    String role = i % 2 == 0 ? "user" : "assistant";
                    if (!role.equals(m.optString("role")) || !(m.opt("content") instanceof String)) {
                        throw new IllegalArgumentException("对话记录格式不对，请新建对话");
                    }
                    if (i % 2 == 0) users++;
                }
                if (users == 0 || messages.length() % 2 == 0) throw new IllegalArgumentException("对话记录格式不对，请新建对话");
                if (messages.getJSONObject(messages.length() - 1).getString("content").isBlank()) {
                    throw new IllegalArgumentException("请填写文字或明确的写作要求");
                }
                if (users > MAX_ROUNDS) throw new IllegalArgumentException("本窗口已满" + MAX_ROUNDS + "轮，请新建对话");
                return plan(request.getJSONObject("config"), messages, request.optString("prompt")).toString();
            }
            case "builtin_prompts": {
                JSONArray out = new JSONArray();
                JSONObject active = remote;
                JSONArray extra = active == null ? new JSONArray() : active.getJSONArray("prompts");
                for (String[] p : BUNDLED) {
                    JSONObject item = new JSONObject().put("id", p[0]).put("name", p[1]).put("prompt", p[2]);
                    for (int i = 0; i < extra.length(); i++) {
                        if (extra.getJSONObject(i).getString("id").equals(p[0])) item = extra.getJSONObject(i);
                    }
                    out.put(item);
                }
                return new JSONObject().put("prompts", out).toString();
            }
            case "remote_prompts_activate": {
                File file = manifestFile(request.getString("root"));
                if (file.isFile()) remote = checked(new JSONObject(Files.readString(file.toPath(), StandardCharsets.UTF_8)));
                return new JSONObject().put("version", version()).toString();
            }
            case "remote_prompts_install": {
                Object m = request.get("manifest");
                JSONObject manifest = checked(m instanceof JSONObject ? (JSONObject) m : new JSONObject(m.toString()));
                if (manifest.getLong("version") <= version()) {
                    return new JSONObject().put("installed", false).put("version", version()).toString();
                }
                Tables.writeAtomically(manifestFile(request.getString("root")), manifest.toString().getBytes(StandardCharsets.UTF_8));
                remote = manifest;
                return new JSONObject().put("installed", true).put("version", version()).toString();
            }
            case "remote_prompts_status":
                return new JSONObject().put("version", version()).toString();
            default:
                throw new IllegalArgumentException("AI 核心不认识的操作：" + op);
        }
    }

    private static JSONObject plan(JSONObject config, JSONArray messages, String prompt) throws JSONException {
        String base = config.optString("base").trim();
        String model = config.optString("model").trim();
        if (!(base.startsWith("http://") || base.startsWith("https://")) || model.isEmpty()) {
            throw new IllegalArgumentException("请先在高级设置填写这个模型配置的服务地址和模型");
        }
        JSONArray all = new JSONArray();
        if (!prompt.isBlank()) all.put(new JSONObject().put("role", "system").put("content", prompt));
        for (int i = 0; i < messages.length(); i++) all.put(messages.getJSONObject(i));
        JSONObject body = new JSONObject().put("model", model).put("messages", all).put("stream", false);
        return new JSONObject().put("url", base.replaceAll("/+$", "") + "/chat/completions").put("body", body);
    }

    private static long version() throws JSONException {
        JSONObject active = remote;
        return active == null ? 0 : active.getLong("version");
    }

    private static JSONObject checked(JSONObject manifest) throws JSONException {
        JSONArray prompts = manifest.optJSONArray("prompts");
        if (manifest.optLong("version") <= 0 || prompts == null) throw new IllegalArgumentException("提示词清单格式不对");
        for (int i = 0; i < prompts.length(); i++) {
            JSONObject p = prompts.optJSONObject(i);
            if (p == null || p.optString("id").isBlank() || p.optString("name").isBlank() || p.optString("prompt").isBlank()) {
                throw new IllegalArgumentException("提示词清单格式不对");
            }
        }
        return manifest;
    }

    private static File manifestFile(String root) {
        return new File(new File(root, "ai-prompts"), "remote.json");
    }
}
