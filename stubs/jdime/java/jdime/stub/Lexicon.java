/*
 * Stand-in for the unavailable native engine (jdime_mobile_core + jdime_jni): not the real engine.
 *
 * Lexicon answers the JSON lexicon commands of a session (nativeLexiconCommand), the user-entry
 * calls, the system-dictionary browser and the personal lexicon text export/import.
 *
 * A request names its command under "op"; a category id travels under "id":
 *   {"op":"list","limit":n[,"category":id]}        -> {shape,long_word_rule,categories:[{id,name,
 *                                                       sentence_default,position}],entries:[{code,
 *                                                       word,category,sentence,source,uses}],truncated}
 *   {"op":"add","code","word","category"}            {"op":"set_category","code","word","category"}
 *   {"op":"set_sentence","code","word","sentence"}   {"op":"define_category","name"[,"id"][,
 *                                                       "sentence_default"]} -> {"id":...}
 *   {"op":"remove_category","id"}                    {"op":"same_code","code"} -> {items:[{word,mine}],
 *                                                       hidden:[word],manual}
 *   {"op":"set_order","code","words":[...]}          {"op":"reset_order","code"}
 *   {"op":"set_hidden","code","word","hidden"}       {"op":"prediction_source"} -> {input:{...}}
 *   {"op":"prediction_evidence","input":{...}}       {"op":"commit_prediction","text","answer"}
 * Commands without a documented reply answer {"ok":true}.
 *
 * Export formats: 0 txt ("code<TAB>word"), 1 csv (header 编码,词条,分类,使用次数), 3 jdlex (the
 * store's own records after a "# JDLEX 1" line). Import (-1) detects the format.
 */
package jdime.stub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Lexicon {
    private Lexicon() {}

    static String command(Session s, String request) throws Exception {
        JSONObject req = new JSONObject(request);
        String op = req.optString("op", "");
        UserStore u = s.user;
        u.refresh();
        switch (op) {
            case "list":
                return list(s, req.optInt("limit", 20000), req.isNull("category") ? null : req.optString("category", null));
            case "add": {
                String code = code(s, req);
                String word = word(req);
                String category = category(u, req);
                synchronized (u) {
                    u.add(code, word, category, "user");
                }
                return save(u);
            }
            case "set_category": {
                UserStore.UEntry e = existing(s, req);
                String category = category(u, req);
                synchronized (u) {
                    e.category = category;
                    e.time = System.currentTimeMillis();
                }
                return save(u);
            }
            case "set_sentence": {
                UserStore.UEntry e = existing(s, req);
                synchronized (u) {
                    e.sentence = req.isNull("sentence") ? null : req.getBoolean("sentence");
                    e.time = System.currentTimeMillis();
                }
                return save(u);
            }
            case "define_category": {
                String name = req.optString("name", "").trim();
                if (name.isEmpty()) throw new IllegalArgumentException("分类名称不能为空");
                String id = req.isNull("id") ? null : req.optString("id", null);
                synchronized (u) {
                    UserStore.Category c = id == null ? null : u.category(id);
                    if (c == null) {
                        c = new UserStore.Category();
                        c.id = id != null && id.matches("[A-Za-z0-9_-]{1,64}") ? id : freshId(u);
                        c.sentenceDefault = true;
                        int pos = 0;
                        for (UserStore.Category x : u.categories) pos = Math.max(pos, x.position + 1);
                        c.position = pos;
                        u.categories.add(c);
                    }
                    c.name = name;
                    if (req.has("sentence_default") && !req.isNull("sentence_default")) {
                        c.sentenceDefault = req.getBoolean("sentence_default");
                    }
                    id = c.id;
                }
                save(u);
                return new JSONObject().put("id", id).toString();
            }
            case "remove_category": {
                String id = req.optString("id", "");
                if (id.equals(UserStore.USER_CATEGORY)) throw new IllegalArgumentException("默认分类不能删除");
                synchronized (u) {
                    UserStore.Category c = u.category(id);
                    if (c == null) throw new IllegalArgumentException("没有这个分类：" + id);
                    u.categories.remove(c);
                    for (UserStore.UEntry e : u.entries.values()) if (id.equals(e.category)) e.category = null;
                }
                return save(u);
            }
            case "same_code":
                return sameCode(s, req.getString("code"));
            case "set_order": {
                String code = req.getString("code");
                JSONArray words = req.getJSONArray("words");
                List<String> list = new ArrayList<>();
                for (int i = 0; i < words.length(); i++) list.add(words.getString(i));
                synchronized (u) {
                    u.orders.put(code, list);
                }
                return save(u);
            }
            case "reset_order":
                synchronized (u) {
                    u.orders.remove(req.getString("code"));
                }
                return save(u);
            case "set_hidden": {
                String k = UserStore.key(req.getString("code"), req.getString("word"));
                synchronized (u) {
                    if (req.getBoolean("hidden")) u.hidden.add(k);
                    else u.hidden.remove(k);
                }
                return save(u);
            }
            case "prediction_source":
                return s.predictionSource().toString();
            case "prediction_evidence": {
                JSONObject input = req.getJSONObject("input");
                String text = input.optString("text", "");
                JSONArray codes = new JSONArray();
                for (int i = 0; i < text.length(); ) {
                    int cp = text.codePointAt(i);
                    List<String> c = s.codesOf(new String(Character.toChars(cp)));
                    codes.put(c.isEmpty() ? "" : c.get(0));
                    i += Character.charCount(cp);
                }
                return new JSONObject(input.toString()).put("evidence", new JSONObject().put("codes", codes)).toString();
            }
            case "commit_prediction":
                return new JSONObject().put("committed", !req.optString("text", "").isEmpty()).toString();
            default:
                throw new IllegalArgumentException("未知的词库命令：" + op);
        }
    }

    private static String save(UserStore u) {
        if (!u.saveQuietly()) throw new IllegalStateException(Engine.lastError());
        return "{\"ok\":true}";
    }

    private static String freshId(UserStore u) {
        for (int i = 1; ; i++) if (u.category("c" + i) == null) return "c" + i;
    }

    private static String code(Session s, JSONObject req) {
        String code = req.optString("code", "").trim().toLowerCase();
        if (!validCode(s, code)) throw new IllegalArgumentException("编码不合法：" + code);
        return code;
    }

    static boolean validCode(Session s, String code) {
        return s.shape ? Table.isCode(code) : code.matches("[a-z']{1,64}");
    }

    private static String word(JSONObject req) {
        String word = req.optString("word", "").trim();
        if (!Table.isWord(word) || word.contains("\t")) throw new IllegalArgumentException("词条不合法");
        return word;
    }

    private static String category(UserStore u, JSONObject req) throws org.json.JSONException {
        if (!req.has("category") || req.isNull("category")) return null;
        String id = req.getString("category");
        if (u.category(id) == null) throw new IllegalArgumentException("没有这个分类：" + id);
        return id;
    }

    private static UserStore.UEntry existing(Session s, JSONObject req) {
        UserStore.UEntry e = s.user.entries.get(UserStore.key(req.optString("code", ""), req.optString("word", "")));
        if (e == null) throw new IllegalArgumentException("个人词库里没有这个词");
        return e;
    }

    private static List<UserStore.UEntry> recentFirst(UserStore u) {
        List<UserStore.UEntry> all;
        synchronized (u) {
            all = new ArrayList<>();
            for (UserStore.UEntry e : u.entries.values()) all.add(e.copy());
        }
        all.sort((a, b) -> Long.compare(b.time, a.time));
        return all;
    }

    static String list(Session s, int limit, String category) throws Exception {
        UserStore u = s.user;
        JSONArray cats = new JSONArray();
        synchronized (u) {
            for (UserStore.Category c : u.categories) {
                cats.put(new JSONObject().put("id", c.id).put("name", c.name).put("sentence_default", c.sentenceDefault)
                        .put("position", c.position));
            }
        }
        JSONArray entries = new JSONArray();
        boolean truncated = false;
        for (UserStore.UEntry e : recentFirst(u)) {
            if (category != null) {
                String own = e.category == null ? UserStore.USER_CATEGORY : e.category;
                if (!own.equals(category)) continue;
            }
            if (entries.length() >= Math.max(0, limit)) {
                truncated = true;
                break;
            }
            entries.put(new JSONObject().put("code", e.code).put("word", e.word)
                    .put("category", e.category == null ? JSONObject.NULL : e.category)
                    .put("sentence", e.sentence == null ? JSONObject.NULL : e.sentence)
                    .put("source", e.source == null ? JSONObject.NULL : e.source)
                    .put("uses", e.uses));
        }
        return new JSONObject().put("shape", s.shape)
                .put("long_word_rule", s.shape && s.config.bool("phrases.long_words_skip_sentence", false))
                .put("categories", cats).put("entries", entries).put("truncated", truncated).toString();
    }

    private static String sameCode(Session s, String code) throws Exception {
        UserStore u = s.user;
        JSONArray items = new JSONArray();
        JSONArray hidden = new JSONArray();
        List<String> words = new ArrayList<>();
        List<Boolean> mine = new ArrayList<>();
        synchronized (u) {
            for (UserStore.UEntry e : u.withCode(code)) {
                if (u.hidden.contains(UserStore.key(code, e.word)) || words.contains(e.word)) continue;
                words.add(e.word);
                mine.add(true);
            }
            for (Table.Entry e : s.table.exact(code)) {
                if (u.hidden.contains(UserStore.key(code, e.word))) {
                    if (!contains(hidden, e.word)) hidden.put(e.word);
                    continue;
                }
                if (words.contains(e.word)) continue;
                words.add(e.word);
                mine.add(false);
            }
            List<String> order = u.orders.get(code);
            if (order != null) {
                List<String> w2 = new ArrayList<>();
                List<Boolean> m2 = new ArrayList<>();
                for (String w : order) {
                    int i = words.indexOf(w);
                    if (i >= 0) {
                        w2.add(w);
                        m2.add(mine.get(i));
                        words.remove(i);
                        mine.remove(i);
                    }
                }
                w2.addAll(words);
                m2.addAll(mine);
                words = w2;
                mine = m2;
            }
            for (int i = 0; i < words.size(); i++) items.put(new JSONObject().put("word", words.get(i)).put("mine", mine.get(i)));
            return new JSONObject().put("items", items).put("hidden", hidden).put("manual", order != null).toString();
        }
    }

    private static boolean contains(JSONArray a, String w) {
        for (int i = 0; i < a.length(); i++) if (w.equals(a.optString(i))) return true;
        return false;
    }

    // ------------------------------------------------------------ user entries

    static String userEntries(Session s, int limit) {
        UserStore u = s.user;
        u.refresh();
        List<UserStore.UEntry> all = recentFirst(u);
        int freqs;
        int orders;
        synchronized (u) {
            freqs = u.freq.size();
            orders = u.orders.size();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("# ").append(all.size()).append(' ').append(freqs).append(' ').append(orders).append(' ')
                .append(all.size() > limit ? '1' : '0').append('\n');
        for (int i = 0; i < Math.min(limit, all.size()); i++) {
            sb.append(all.get(i).code).append('\t').append(all.get(i).word).append('\n');
        }
        return sb.toString();
    }

    static int addUserEntry(Session s, String code, String word, String source) {
        code = code.trim().toLowerCase();
        word = word.trim();
        if (!validCode(s, code) || !Table.isWord(word)) {
            Engine.setError("编码或词条不合法");
            return Engine.ERR_INVALID_ARGUMENT;
        }
        s.user.refresh();
        synchronized (s.user) {
            s.user.add(code, word, null, source);
        }
        return s.user.saveQuietly() ? Engine.OK : Engine.ERR_USER_DATA;
    }

    static int removeUserEntry(Session s, String code, String word) {
        s.user.refresh();
        boolean removed;
        synchronized (s.user) {
            removed = s.user.remove(code, word);
        }
        if (!removed) {
            Engine.setError("个人词库里没有 " + word + "（" + code + "）");
            return Engine.ERR_INVALID_ARGUMENT;
        }
        return s.user.saveQuietly() ? Engine.OK : Engine.ERR_USER_DATA;
    }

    static int promoteUserEntry(Session s, String code, String word) {
        s.user.refresh();
        synchronized (s.user) {
            List<String> order = new ArrayList<>(s.user.orders.getOrDefault(code, new ArrayList<>()));
            order.remove(word);
            order.add(0, word);
            s.user.orders.put(code, order);
        }
        return s.user.saveQuietly() ? Engine.OK : Engine.ERR_USER_DATA;
    }

    // ------------------------------------------------------------ system dictionary

    static String systemDictionary(Session s, String query, long cursor, int limit, boolean hiddenOnly) throws Exception {
        UserStore u = s.user;
        u.refresh();
        String q = query == null ? "" : query.trim();
        JSONObject out = new JSONObject();
        JSONArray entries = new JSONArray();
        if (q.length() > 256) throw new IllegalArgumentException("查询太长");
        if (q.isEmpty() && !hiddenOnly) {
            return out.put("entries", entries).put("next_cursor", JSONObject.NULL).put("query_required", true).toString();
        }
        String lower = q.toLowerCase();
        long index = 0;
        long start = Math.max(0, cursor);
        int max = Math.max(1, Math.min(500, limit));
        Long next = null;
        for (Table.Entry e : s.table.entries) {
            boolean hidden = u.hidden.contains(UserStore.key(e.code, e.word));
            if (hiddenOnly && !hidden) continue;
            if (!q.isEmpty() && !e.code.startsWith(lower) && !e.word.contains(q)) continue;
            if (index++ < start) continue;
            if (entries.length() >= max) {
                next = start + max;
                break;
            }
            entries.put(new JSONObject().put("code", e.code).put("word", e.word).put("hidden", hidden));
        }
        return out.put("entries", entries).put("next_cursor", next == null ? JSONObject.NULL : next)
                .put("query_required", false).toString();
    }

    static int setSystemHidden(Session s, String code, String word, boolean hidden) {
        boolean exists = false;
        for (Table.Entry e : s.table.exact(code)) if (e.word.equals(word)) exists = true;
        if (!exists) {
            Engine.setError("系统词库里没有 " + word + "（" + code + "）");
            return Engine.ERR_INVALID_ARGUMENT;
        }
        s.user.refresh();
        synchronized (s.user) {
            if (hidden) s.user.hidden.add(UserStore.key(code, word));
            else s.user.hidden.remove(UserStore.key(code, word));
        }
        return s.user.saveQuietly() ? Engine.OK : Engine.ERR_USER_DATA;
    }

    // ------------------------------------------------------------ text export / import

    static String export(Session s, int format, String scheme) {
        UserStore u = s.user;
        u.refresh();
        List<UserStore.UEntry> all = recentFirst(u);
        StringBuilder sb = new StringBuilder();
        switch (format) {
            case 0:
                sb.append("# 个人词库：").append(Table.clean(scheme)).append("（code<TAB>word）\n");
                for (UserStore.UEntry e : all) sb.append(e.code).append('\t').append(e.word).append('\n');
                return sb.toString();
            case 1:
                sb.append("编码,词条,分类,使用次数\n");
                for (UserStore.UEntry e : all) {
                    UserStore.Category c = e.category == null ? null : u.category(e.category);
                    sb.append(csv(e.code)).append(',').append(csv(e.word)).append(',')
                            .append(csv(c == null ? "" : c.name)).append(',').append(e.uses).append('\n');
                }
                return sb.toString();
            case 3:
                sb.append("# JDLEX 1\t").append(Table.clean(scheme)).append('\n');
                for (String line : u.lines()) {
                    if (line.startsWith("entry\t") || line.startsWith("cat\t") || line.startsWith("order\t")
                            || line.startsWith("hide\t")) {
                        sb.append(line).append('\n');
                    }
                }
                return sb.toString();
            default:
                throw new IllegalArgumentException("不支持的导出格式 " + format);
        }
    }

    private static String csv(String v) {
        if (v.contains(",") || v.contains("\"") || v.contains("\n")) return "\"" + v.replace("\"", "\"\"") + "\"";
        return v;
    }

    private static List<String> parseCsv(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    cur.append('"');
                    i++;
                } else if (c == '"') quoted = false;
                else cur.append(c);
            } else if (c == '"') quoted = true;
            else if (c == ',') {
                out.add(cur.toString());
                cur.setLength(0);
            } else cur.append(c);
        }
        out.add(cur.toString());
        return out;
    }

    static String importText(Session s, int format, String text) {
        String body = Texts.normalize(text);
        String firstLine = "";
        for (String l : body.split("\n")) {
            if (!l.isBlank()) {
                firstLine = l.trim();
                break;
            }
        }
        if (format < 0) {
            if (firstLine.startsWith("# JDLEX")) format = 3;
            else if (firstLine.startsWith("编码,") || (firstLine.contains(",") && !firstLine.contains("\t"))) format = 1;
            else format = 0;
        }
        UserStore u = s.user;
        u.refresh();
        int added = 0;
        int skipped = 0;
        synchronized (u) {
            if (format == 3) {
                for (String line : body.split("\n")) {
                    String[] f = line.split("\t", -1);
                    if (line.startsWith("#") || line.isBlank()) continue;
                    if (f[0].equals("entry") && f.length >= 8 && validCode(s, f[1]) && Table.isWord(f[2])) {
                        UserStore.UEntry e = u.add(f[1], f[2], null, f[5].isEmpty() ? "import" : f[5]);
                        e.category = f[3].isEmpty() ? null : f[3];
                        e.sentence = f[4].isEmpty() ? null : f[4].equals("1");
                        try {
                            e.uses = Math.max(e.uses, Integer.parseInt(f[6]));
                        } catch (NumberFormatException ignored) {
                            // keep uses
                        }
                        added++;
                    } else if (f[0].equals("cat") && f.length >= 5 && u.category(f[1]) == null) {
                        UserStore.Category c = new UserStore.Category();
                        c.id = f[1];
                        c.name = f[2];
                        c.sentenceDefault = f[3].equals("1");
                        try {
                            c.position = Integer.parseInt(f[4]);
                        } catch (NumberFormatException ex) {
                            c.position = u.categories.size();
                        }
                        u.categories.add(c);
                    } else if (f[0].equals("order") && f.length >= 3) {
                        List<String> words = new ArrayList<>();
                        for (int i = 2; i < f.length; i++) if (!f[i].isEmpty()) words.add(f[i]);
                        u.orders.put(f[1], words);
                    } else if (f[0].equals("hide") && f.length >= 3) {
                        u.hidden.add(UserStore.key(f[1], f[2]));
                    } else {
                        skipped++;
                    }
                }
                for (UserStore.UEntry e : u.entries.values()) {
                    if (e.category != null && u.category(e.category) == null) e.category = null;
                }
            } else if (format == 1) {
                for (String line : body.split("\n")) {
                    if (line.isBlank() || line.startsWith("编码,") || line.startsWith("#")) continue;
                    List<String> f = parseCsv(line);
                    String code = f.get(0).trim().toLowerCase();
                    String word = f.size() > 1 ? f.get(1).trim() : "";
                    if (!validCode(s, code) || !Table.isWord(word)) {
                        skipped++;
                        continue;
                    }
                    UserStore.UEntry e = u.add(code, word, null, "import");
                    if (f.size() > 2 && !f.get(2).isBlank()) {
                        for (UserStore.Category c : u.categories) if (c.name.equals(f.get(2).trim())) e.category = c.id;
                    }
                    added++;
                }
            } else if (format == 0) {
                Table.Loose loose = Table.parseLoose(body);
                skipped += loose.skipped;
                for (String[] r : loose.rows) {
                    if (!validCode(s, r[0]) || !Table.isWord(r[1])) {
                        skipped++;
                        continue;
                    }
                    u.add(r[0], r[1], null, "import");
                    added++;
                }
            } else {
                throw new IllegalArgumentException("不支持的导入格式 " + format);
            }
        }
        if (added == 0 && format != 3) throw new IllegalArgumentException("文件里没有可导入的词条");
        if (!u.saveQuietly()) throw new IllegalStateException(Engine.lastError());
        return "已导入 " + added + " 条词" + (skipped > 0 ? "，跳过 " + skipped + " 行" : "") + "。";
    }
}
