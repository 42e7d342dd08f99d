/*
 * Stand-in for the unavailable native engine (jdime_mobile_core + jdime_jni): not the real engine.
 *
 * Sync is the stand-in's end-to-end sync: a vault that wraps a random master key under a recovery
 * code, sealing of bundles for the server, and merging of a remote sealed bundle with local data.
 * It is NOT real cryptography (a SHA-256 keystream and tag), only enough that the server stores
 * an opaque blob and that a wrong recovery code or master key is refused.
 *
 * CreateVault -> {"master": hex, "recovery_code": "XXXX-XXXX-XXXX-XXXX-XXXX-XXXX",
 *                 "envelope": {"format","salt","wrapped","check"}}
 * UnlockVault(envelope JSON (or an object holding "envelope"), recovery code) -> master | null
 * Sealed bundle: {"format":"jdime-stand-in-seal/1","kind","account","rev","nonce","data"(base64),"tag"}
 *
 * Lexicon bundle payload: {"files":{"pinyin/pinyin.db":{entries,gone,categories,orders,hidden,freq}},
 * "quick_symbols": text}. Merge: an entry present on one side is added unless the other side
 * removed it later; the newer change of an entry wins; uses and frequencies take the larger
 * count; categories, hidden entries and removals are unions; a local manual order wins.
 * Phrases {"phrases":{"entries":[...]}} and clipboard {"history":{"epoch":{"clock"},"copies":[...]}}:
 * items are matched by "id" (else "text", else their whole JSON); the newer one by the first of
 * updated_at / updated / time / modified / created_at wins (ties keep the local one); clipboard
 * keeps only the copies of the side(s) with the higher epoch clock. Merge replies
 * {"bundle":{...},"changed":local differs,"upload_needed":remote differs}.
 */
package jdime.stub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Sync {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CODE_ALPHABET = "ABCDEFGHJKMNPQRSTVWXYZ23456789";
    private static final String SEAL = "jdime-stand-in-seal/1";
    private static final String VAULT = "jdime-stand-in-vault/1";

    private Sync() {}

    // ------------------------------------------------------------ vault

    static String createVault() throws Exception {
        byte[] master = new byte[32];
        RANDOM.nextBytes(master);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            if (i > 0 && i % 4 == 0) code.append('-');
            code.append(CODE_ALPHABET.charAt(RANDOM.nextInt(CODE_ALPHABET.length())));
        }
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        byte[] wrap = sha256(concat(salt, normalizeCode(code.toString()).getBytes(StandardCharsets.UTF_8)));
        JSONObject envelope = new JSONObject().put("format", VAULT).put("salt", hex(salt))
                .put("wrapped", hex(xor(master, wrap))).put("check", check(master));
        return new JSONObject().put("master", hex(master)).put("recovery_code", code.toString())
                .put("envelope", envelope).toString();
    }

    static String unlockVault(String envelopeText, String recovery) throws Exception {
        JSONObject env = new JSONObject(envelopeText);
        Object inner = env.opt("envelope");
        if (inner instanceof JSONObject) env = (JSONObject) inner;
        else if (inner instanceof String) env = new JSONObject((String) inner);
        if (!VAULT.equals(env.optString("format"))) throw new IllegalArgumentException("云端保险箱的格式不认识");
        byte[] salt = unhex(env.getString("salt"));
        byte[] wrapped = unhex(env.getString("wrapped"));
        byte[] wrap = sha256(concat(salt, normalizeCode(recovery).getBytes(StandardCharsets.UTF_8)));
        byte[] master = xor(wrapped, wrap);
        if (!check(master).equals(env.getString("check"))) return null;
        return hex(master);
    }

    private static String normalizeCode(String code) {
        return code == null ? "" : code.toUpperCase().replaceAll("[^A-Z0-9]", "");
    }

    private static String check(byte[] master) throws Exception {
        return hex(sha256(concat("check".getBytes(StandardCharsets.UTF_8), master))).substring(0, 16);
    }

    // ------------------------------------------------------------ sealing

    static String seal(String kind, String account, long rev, String master, String payload) throws Exception {
        if (master == null || master.isEmpty()) throw new IllegalArgumentException("缺少同步密钥");
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        byte[] data = crypt(master, nonce, payload.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("format", SEAL).put("kind", kind).put("account", account).put("rev", rev)
                .put("nonce", hex(nonce)).put("data", Base64.getEncoder().encodeToString(data))
                .put("tag", tag(master, kind, account, nonce, data)).toString();
    }

    static String unseal(String kind, String account, String master, String sealedText) throws Exception {
        JSONObject sealed = new JSONObject(sealedText);
        if (!SEAL.equals(sealed.optString("format"))) throw new IllegalArgumentException("云端数据的格式不认识");
        if (!kind.equals(sealed.optString("kind"))) throw new IllegalArgumentException("云端数据不是" + kind);
        if (!account.equals(sealed.optString("account"))) throw new IllegalArgumentException("云端数据不属于这个账户");
        byte[] nonce = unhex(sealed.getString("nonce"));
        byte[] data = Base64.getDecoder().decode(sealed.getString("data"));
        if (!tag(master, kind, account, nonce, data).equals(sealed.getString("tag"))) {
            throw new IllegalArgumentException("同步密钥不对，无法打开云端数据");
        }
        return new String(crypt(master, nonce, data), StandardCharsets.UTF_8);
    }

    private static byte[] crypt(String master, byte[] nonce, byte[] in) throws Exception {
        byte[] key = master.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[in.length];
        for (int block = 0; block * 32 < in.length; block++) {
            byte[] counter = {(byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block};
            byte[] stream = sha256(concat(concat(key, nonce), counter));
            for (int i = 0; i < 32 && block * 32 + i < in.length; i++) out[block * 32 + i] = (byte) (in[block * 32 + i] ^ stream[i]);
        }
        return out;
    }

    private static String tag(String master, String kind, String account, byte[] nonce, byte[] data) throws Exception {
        byte[] head = ("tag\0" + master + "\0" + kind + "\0" + account + "\0").getBytes(StandardCharsets.UTF_8);
        return hex(sha256(concat(concat(head, nonce), data)));
    }

    // ------------------------------------------------------------ lexicon

    static String sealLexicon(File root, String account, long rev, String master) throws Exception {
        JSONObject files = new JSONObject();
        for (String profile : new String[] {"pinyin", "shape"}) {
            for (File f : Tables.userDataFiles(new File(new File(root, profile), "user-data"))) {
                UserStore s = UserStore.shared(f);
                s.refresh();
                files.put(profile + "/" + f.getName(), export(s));
            }
        }
        JSONObject payload = new JSONObject().put("files", files);
        File quick = new File(root, "quick-symbols-local.yaml");
        if (quick.isFile()) payload.put("quick_symbols", new String(java.nio.file.Files.readAllBytes(quick.toPath()), StandardCharsets.UTF_8));
        return seal("lexicon", account, rev, master, payload.toString());
    }

    private static JSONObject export(UserStore s) throws Exception {
        JSONArray entries = new JSONArray();
        JSONArray gone = new JSONArray();
        JSONArray cats = new JSONArray();
        JSONObject orders = new JSONObject();
        JSONArray hidden = new JSONArray();
        JSONObject freq = new JSONObject();
        synchronized (s) {
            for (UserStore.UEntry e : s.entries.values()) {
                entries.put(new JSONObject().put("code", e.code).put("word", e.word)
                        .put("category", e.category == null ? JSONObject.NULL : e.category)
                        .put("sentence", e.sentence == null ? JSONObject.NULL : e.sentence)
                        .put("source", e.source == null ? JSONObject.NULL : e.source)
                        .put("uses", e.uses).put("time", e.time));
            }
            for (Map.Entry<String, Long> g : s.gone.entrySet()) {
                String[] k = g.getKey().split("\t", 2);
                gone.put(new JSONObject().put("code", k[0]).put("word", k[1]).put("time", g.getValue()));
            }
            for (UserStore.Category c : s.categories) {
                cats.put(new JSONObject().put("id", c.id).put("name", c.name).put("sentence_default", c.sentenceDefault)
                        .put("position", c.position));
            }
            for (Map.Entry<String, List<String>> o : s.orders.entrySet()) orders.put(o.getKey(), new JSONArray(o.getValue()));
            for (String h : s.hidden) hidden.put(h);
            for (Map.Entry<String, Integer> q : s.freq.entrySet()) freq.put(q.getKey(), q.getValue());
        }
        return new JSONObject().put("entries", entries).put("gone", gone).put("categories", cats).put("orders", orders)
                .put("hidden", hidden).put("freq", freq);
    }

    static String mergeLexicon(File root, String account, long generation, String master, String sealed) throws Exception {
        JSONObject payload = new JSONObject(unseal("lexicon", account, master, sealed));
        JSONObject files = payload.optJSONObject("files");
        int inserted = 0;
        int frequencies = 0;
        boolean changed = false;
        if (files != null) {
            for (Iterator<String> it = files.keys(); it.hasNext(); ) {
                String name = it.next();
                if (!name.matches("(pinyin|shape)/[A-Za-z0-9_.-]+\\.db")) continue;
                File f = new File(root, name.replace("/", "/user-data/"));
                UserStore s = UserStore.shared(f);
                s.refresh();
                int[] r;
                synchronized (s) {
                    r = merge(s, files.getJSONObject(name));
                }
                if (r[2] != 0 && !s.saveQuietly()) throw new IllegalStateException(Engine.lastError());
                inserted += r[0];
                frequencies += r[1];
                changed |= r[2] != 0;
            }
        }
        return new JSONObject().put("inserted_events", inserted).put("merged_frequency_components", frequencies)
                .put("changed", changed).toString();
    }

    /** Merges a remote export into s; returns {inserted, frequency merges, changed 0|1}. */
    private static int[] merge(UserStore s, JSONObject remote) throws Exception {
        int inserted = 0;
        int freqMerged = 0;
        boolean changed = false;
        JSONArray gone = remote.optJSONArray("gone");
        if (gone != null) {
            for (int i = 0; i < gone.length(); i++) {
                JSONObject g = gone.getJSONObject(i);
                String k = UserStore.key(g.getString("code"), g.getString("word"));
                long t = g.getLong("time");
                UserStore.UEntry local = s.entries.get(k);
                if (local != null && local.time < t) {
                    s.entries.remove(k);
                    inserted++;
                    changed = true;
                }
                Long old = s.gone.get(k);
                if (old == null || old < t) {
                    s.gone.put(k, t);
                    changed = true;
                }
            }
        }
        JSONArray entries = remote.optJSONArray("entries");
        if (entries != null) {
            for (int i = 0; i < entries.length(); i++) {
                JSONObject e = entries.getJSONObject(i);
                String code = e.getString("code");
                String word = e.getString("word");
                String k = UserStore.key(code, word);
                long t = e.optLong("time", 0);
                UserStore.UEntry local = s.entries.get(k);
                Long removed = s.gone.get(k);
                if (local == null) {
                    if (removed != null && removed >= t) continue;
                    UserStore.UEntry n = new UserStore.UEntry();
                    n.code = code;
                    n.word = word;
                    n.category = e.isNull("category") ? null : e.optString("category", null);
                    n.sentence = e.isNull("sentence") ? null : e.optBoolean("sentence");
                    n.source = e.isNull("source") ? "sync" : e.optString("source", "sync");
                    n.uses = e.optInt("uses", 0);
                    n.time = t;
                    s.entries.put(k, n);
                    s.gone.remove(k);
                    inserted++;
                    changed = true;
                    continue;
                }
                if (t > local.time) {
                    local.category = e.isNull("category") ? null : e.optString("category", null);
                    local.sentence = e.isNull("sentence") ? null : e.optBoolean("sentence");
                    local.time = t;
                    changed = true;
                }
                int uses = e.optInt("uses", 0);
                if (uses > local.uses) {
                    local.uses = uses;
                    freqMerged++;
                    changed = true;
                }
            }
        }
        JSONArray cats = remote.optJSONArray("categories");
        if (cats != null) {
            for (int i = 0; i < cats.length(); i++) {
                JSONObject c = cats.getJSONObject(i);
                if (s.category(c.getString("id")) != null) continue;
                UserStore.Category n = new UserStore.Category();
                n.id = c.getString("id");
                n.name = c.optString("name", n.id);
                n.sentenceDefault = c.optBoolean("sentence_default", true);
                n.position = c.optInt("position", s.categories.size());
                s.categories.add(n);
                changed = true;
            }
        }
        for (UserStore.UEntry e : s.entries.values()) if (e.category != null && s.category(e.category) == null) e.category = null;
        JSONObject orders = remote.optJSONObject("orders");
        if (orders != null) {
            for (Iterator<String> it = orders.keys(); it.hasNext(); ) {
                String code = it.next();
                if (s.orders.containsKey(code)) continue;
                JSONArray w = orders.getJSONArray(code);
                List<String> list = new ArrayList<>();
                for (int i = 0; i < w.length(); i++) list.add(w.getString(i));
                s.orders.put(code, list);
                changed = true;
            }
        }
        JSONArray hidden = remote.optJSONArray("hidden");
        if (hidden != null) for (int i = 0; i < hidden.length(); i++) changed |= s.hidden.add(hidden.getString(i));
        JSONObject freq = remote.optJSONObject("freq");
        if (freq != null) {
            for (Iterator<String> it = freq.keys(); it.hasNext(); ) {
                String k = it.next();
                int n = freq.getInt(k);
                if (n > s.freq.getOrDefault(k, 0)) {
                    s.freq.put(k, n);
                    freqMerged++;
                    changed = true;
                }
            }
        }
        return new int[] {inserted, freqMerged, changed ? 1 : 0};
    }

    static String extractQuickSymbols(String account, String master, String sealed) throws Exception {
        JSONObject payload = new JSONObject(unseal("lexicon", account, master, sealed));
        return payload.optString("quick_symbols", "");
    }

    // ------------------------------------------------------------ phrases and clipboard

    static String mergePhrases(String account, String master, String local, String remoteSealed) throws Exception {
        JSONObject l = new JSONObject(local);
        JSONObject r = new JSONObject(unseal("phrases", account, master, remoteSealed));
        JSONObject lp = l.optJSONObject("phrases");
        JSONObject rp = r.optJSONObject("phrases");
        JSONArray le = lp == null ? new JSONArray() : lp.optJSONArray("entries");
        JSONArray re = rp == null ? new JSONArray() : rp.optJSONArray("entries");
        JSONArray merged = union(le == null ? new JSONArray() : le, re == null ? new JSONArray() : re);
        JSONObject bundle = withRemoteKeys(l, r);
        JSONObject phrases = lp != null ? new JSONObject(lp.toString()) : rp != null ? new JSONObject(rp.toString()) : new JSONObject();
        phrases.put("entries", merged);
        bundle.put("phrases", phrases);
        return reply(bundle, !same(merged, le), !same(merged, re));
    }

    static String mergeClipboard(String account, String master, String local, String remoteSealed) throws Exception {
        JSONObject l = new JSONObject(local);
        JSONObject r = new JSONObject(unseal("clipboard", account, master, remoteSealed));
        JSONObject lh = l.optJSONObject("history");
        JSONObject rh = r.optJSONObject("history");
        if (lh == null) lh = new JSONObject();
        if (rh == null) rh = new JSONObject();
        long lc = lh.optJSONObject("epoch") == null ? 0 : lh.optJSONObject("epoch").optLong("clock", 0);
        long rc = rh.optJSONObject("epoch") == null ? 0 : rh.optJSONObject("epoch").optLong("clock", 0);
        JSONArray lcopies = lh.optJSONArray("copies") == null ? new JSONArray() : lh.optJSONArray("copies");
        JSONArray rcopies = rh.optJSONArray("copies") == null ? new JSONArray() : rh.optJSONArray("copies");
        JSONArray copies;
        JSONObject history;
        if (lc == rc) {
            copies = union(lcopies, rcopies);
            history = new JSONObject(lh.toString());
        } else if (rc > lc) {
            copies = rcopies;
            history = new JSONObject(rh.toString());
        } else {
            copies = lcopies;
            history = new JSONObject(lh.toString());
        }
        history.put("copies", copies);
        JSONObject bundle = withRemoteKeys(l, r);
        bundle.put("history", history);
        boolean changed = !same(copies, lcopies) || rc > lc;
        boolean upload = !same(copies, rcopies) || lc > rc;
        return reply(bundle, changed, upload);
    }

    private static JSONObject withRemoteKeys(JSONObject local, JSONObject remote) throws Exception {
        JSONObject out = new JSONObject(local.toString());
        for (Iterator<String> it = remote.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!out.has(k)) out.put(k, remote.get(k));
        }
        return out;
    }

    private static String reply(JSONObject bundle, boolean changed, boolean upload) throws Exception {
        return new JSONObject().put("bundle", bundle).put("changed", changed).put("upload_needed", upload).toString();
    }

    private static boolean same(JSONArray a, JSONArray b) {
        if (a == null || b == null) return a == b || (a == null ? b.length() == 0 : a.length() == 0);
        if (a.length() != b.length()) return false;
        for (int i = 0; i < a.length(); i++) {
            if (!identity(a.opt(i)).equals(identity(b.opt(i))) || time(a.opt(i)) != time(b.opt(i))) return false;
        }
        return true;
    }

    /** Local items in their order, remote-only items after; the newer of a matched pair wins. */
    private static JSONArray union(JSONArray local, JSONArray remote) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < local.length(); i++) out.put(identity(local.opt(i)), local.opt(i));
        for (int i = 0; i < remote.length(); i++) {
            Object item = remote.opt(i);
            String id = identity(item);
            Object mine = out.get(id);
            if (mine == null || time(item) > time(mine)) out.put(id, item);
        }
        JSONArray a = new JSONArray();
        for (Object o : out.values()) a.put(o);
        return a;
    }

    private static String identity(Object item) {
        if (item instanceof JSONObject) {
            JSONObject o = (JSONObject) item;
            if (o.has("id") && !o.isNull("id")) return "id:" + o.opt("id");
            if (o.has("text") && !o.isNull("text")) return "text:" + o.opt("text");
        }
        return "json:" + item;
    }

    private static long time(Object item) {
        if (item instanceof JSONObject) {
            JSONObject o = (JSONObject) item;
            for (String k : new String[] {"updated_at", "updated", "time", "modified", "created_at"}) {
                if (o.has(k)) return o.optLong(k, 0);
            }
        }
        return 0;
    }

    // ------------------------------------------------------------ bytes

    static byte[] sha256(byte[] in) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(in);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) out[i] = (byte) (a[i] ^ b[i % b.length]);
        return out;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static byte[] unhex(String s) {
        if (s.length() % 2 != 0) throw new IllegalArgumentException("不是十六进制");
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
