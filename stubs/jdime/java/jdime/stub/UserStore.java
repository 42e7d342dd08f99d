/*
 * Stand-in for the unavailable native engine (jdime_mobile_core + jdime_jni): not the real engine.
 *
 * UserStore is one personal lexicon: user entries with category / sentence flag / source / uses,
 * removal tombstones (for sync), categories, manual same-code orders, hidden base entries,
 * selection frequencies and counts of composed phrases. It is kept under <root>/user-data/ as a
 * SQLite file (see SqliteFile) of tab-separated records:
 *
 *   meta  key value                       replica id, sync epoch
 *   entry code word category sentence source uses time
 *   gone  code word time                  a removed entry (kept so sync can tell)
 *   cat   id name sentence_default position
 *   order code word1 word2 ...            manual order of a code's candidates
 *   hide  code word                       a hidden base-table entry
 *   freq  code word count                 how often a candidate was chosen
 *   seen  code word count                 how often a composed phrase was committed
 *
 * One instance per file is shared by every session in the process; a change of the file on disk
 * (restore, clear, another writer) is noticed and reloaded before each use.
 */
package jdime.stub;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class UserStore {
    static final String USER_CATEGORY = "user";

    static final class UEntry {
        String code;
        String word;
        String category; // null = default
        Boolean sentence; // null = category default
        String source; // "user", "auto", "import", "sync" or null
        int uses;
        long time;

        UEntry copy() {
            UEntry e = new UEntry();
            e.code = code;
            e.word = word;
            e.category = category;
            e.sentence = sentence;
            e.source = source;
            e.uses = uses;
            e.time = time;
            return e;
        }
    }

    static final class Category {
        String id;
        String name;
        boolean sentenceDefault;
        int position;
    }

    final File file;
    final boolean persistent;
    private long stamp = Long.MIN_VALUE;

    final Map<String, String> meta = new LinkedHashMap<>();
    final LinkedHashMap<String, UEntry> entries = new LinkedHashMap<>();
    final Map<String, Long> gone = new LinkedHashMap<>();
    final List<Category> categories = new ArrayList<>();
    final Map<String, List<String>> orders = new LinkedHashMap<>();
    final java.util.Set<String> hidden = new java.util.LinkedHashSet<>();
    final Map<String, Integer> freq = new LinkedHashMap<>();
    final Map<String, Integer> seen = new LinkedHashMap<>();

    private static final Map<String, UserStore> SHARED = new ConcurrentHashMap<>();

    private UserStore(File file, boolean persistent) {
        this.file = file;
        this.persistent = persistent;
    }

    static UserStore shared(File file) {
        return SHARED.computeIfAbsent(file.getAbsolutePath(), k -> new UserStore(file, true));
    }

    /** A private copy that is never written back (open flag 1). */
    static UserStore inMemory(File file) {
        UserStore s = new UserStore(file, false);
        s.reload();
        return s;
    }

    static String key(String code, String word) {
        return code + "\t" + word;
    }

    // ------------------------------------------------------------ persistence

    /** Reloads when the file changed since it was last read or written. */
    synchronized void refresh() {
        if (!persistent) return;
        long now = file.isFile() ? file.lastModified() * 31 + file.length() : -1;
        if (now != stamp) reload();
    }

    private void reload() {
        clear();
        if (file.isFile()) {
            try {
                for (String line : SqliteFile.read(file)) parse(line);
            } catch (IOException e) {
                Engine.setError("个人词库读取失败：" + e.getMessage());
            }
        }
        ensureDefaults();
        stamp = file.isFile() ? file.lastModified() * 31 + file.length() : -1;
    }

    private void clear() {
        meta.clear();
        entries.clear();
        gone.clear();
        categories.clear();
        orders.clear();
        hidden.clear();
        freq.clear();
        seen.clear();
    }

    private void ensureDefaults() {
        if (category(USER_CATEGORY) == null) {
            Category c = new Category();
            c.id = USER_CATEGORY;
            c.name = "用户词";
            c.sentenceDefault = true;
            c.position = 0;
            categories.add(0, c);
        }
        categories.sort((a, b) -> Integer.compare(a.position, b.position));
        if (!meta.containsKey("replica")) meta.put("replica", UUID.randomUUID().toString());
        if (!meta.containsKey("epoch")) meta.put("epoch", "0");
    }

    private void parse(String line) {
        String[] f = line.split("\t", -1);
        if (f.length == 0) return;
        try {
            switch (f[0]) {
                case "meta":
                    if (f.length >= 3) meta.put(f[1], f[2]);
                    break;
                case "entry":
                    if (f.length >= 8) {
                        UEntry e = new UEntry();
                        e.code = f[1];
                        e.word = f[2];
                        e.category = f[3].isEmpty() ? null : f[3];
                        e.sentence = f[4].isEmpty() ? null : f[4].equals("1");
                        e.source = f[5].isEmpty() ? null : f[5];
                        e.uses = Integer.parseInt(f[6]);
                        e.time = Long.parseLong(f[7]);
                        entries.put(key(e.code, e.word), e);
                    }
                    break;
                case "gone":
                    if (f.length >= 4) gone.put(key(f[1], f[2]), Long.parseLong(f[3]));
                    break;
                case "cat":
                    if (f.length >= 5) {
                        Category c = new Category();
                        c.id = f[1];
                        c.name = f[2];
                        c.sentenceDefault = f[3].equals("1");
                        c.position = Integer.parseInt(f[4]);
                        categories.add(c);
                    }
                    break;
                case "order":
                    if (f.length >= 3) {
                        List<String> words = new ArrayList<>();
                        for (int i = 2; i < f.length; i++) if (!f[i].isEmpty()) words.add(f[i]);
                        orders.put(f[1], words);
                    }
                    break;
                case "hide":
                    if (f.length >= 3) hidden.add(key(f[1], f[2]));
                    break;
                case "freq":
                    if (f.length >= 4) freq.put(key(f[1], f[2]), Integer.parseInt(f[3]));
                    break;
                case "seen":
                    if (f.length >= 4) seen.put(key(f[1], f[2]), Integer.parseInt(f[3]));
                    break;
                default:
                    break;
            }
        } catch (RuntimeException ignored) {
            // a damaged record is dropped
        }
    }

    synchronized List<String> lines() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String> m : meta.entrySet()) out.add("meta\t" + m.getKey() + "\t" + m.getValue());
        for (Category c : categories) {
            out.add("cat\t" + c.id + "\t" + Table.clean(c.name) + "\t" + (c.sentenceDefault ? "1" : "0") + "\t" + c.position);
        }
        for (UEntry e : entries.values()) {
            out.add("entry\t" + e.code + "\t" + e.word + "\t" + (e.category == null ? "" : e.category) + "\t"
                    + (e.sentence == null ? "" : e.sentence ? "1" : "0") + "\t" + (e.source == null ? "" : e.source)
                    + "\t" + e.uses + "\t" + e.time);
        }
        for (Map.Entry<String, Long> g : gone.entrySet()) out.add("gone\t" + g.getKey() + "\t" + g.getValue());
        for (Map.Entry<String, List<String>> o : orders.entrySet()) {
            out.add("order\t" + o.getKey() + "\t" + String.join("\t", o.getValue()));
        }
        for (String h : hidden) out.add("hide\t" + h);
        for (Map.Entry<String, Integer> q : freq.entrySet()) out.add("freq\t" + q.getKey() + "\t" + q.getValue());
        for (Map.Entry<String, Integer> q : seen.entrySet()) out.add("seen\t" + q.getKey() + "\t" + q.getValue());
        return out;
    }

    synchronized void save() throws IOException {
        if (!persistent) return;
        SqliteFile.write(file, lines());
        stamp = file.lastModified() * 31 + file.length();
    }

    /** Saves, turning an I/O failure into the engine's last error; returns false on failure. */
    synchronized boolean saveQuietly() {
        try {
            save();
            return true;
        } catch (IOException e) {
            Engine.setError("个人词库写入失败：" + e.getMessage());
            return false;
        }
    }

    // ------------------------------------------------------------ queries and edits

    synchronized Category category(String id) {
        for (Category c : categories) if (c.id.equals(id)) return c;
        return null;
    }

    synchronized List<UEntry> withCode(String code) {
        List<UEntry> out = new ArrayList<>();
        for (UEntry e : entries.values()) if (e.code.equals(code)) out.add(e);
        out.sort((a, b) -> Integer.compare(b.uses, a.uses));
        return out;
    }

    synchronized List<UEntry> withPrefix(String prefix) {
        List<UEntry> out = new ArrayList<>();
        for (UEntry e : entries.values()) {
            if (e.code.length() > prefix.length() && e.code.startsWith(prefix)) out.add(e);
        }
        out.sort((a, b) -> Integer.compare(a.code.length(), b.code.length()));
        return out;
    }

    synchronized UEntry add(String code, String word, String category, String source) {
        String k = key(code, word);
        UEntry e = entries.get(k);
        if (e == null) {
            e = new UEntry();
            e.code = code;
            e.word = word;
            e.source = source;
            entries.put(k, e);
        }
        if (category != null) e.category = category;
        e.time = System.currentTimeMillis();
        gone.remove(k);
        hidden.remove(k);
        return e;
    }

    synchronized boolean remove(String code, String word) {
        String k = key(code, word);
        if (entries.remove(k) == null) return false;
        gone.put(k, System.currentTimeMillis());
        freq.remove(k);
        List<String> order = orders.get(code);
        if (order != null) order.remove(word);
        return true;
    }

    synchronized int countFreq(String code, String word) {
        String k = key(code, word);
        int n = freq.getOrDefault(k, 0) + 1;
        freq.put(k, n);
        UEntry e = entries.get(k);
        if (e != null) {
            e.uses++;
            e.time = System.currentTimeMillis();
        }
        return n;
    }

    synchronized int countSeen(String code, String word) {
        String k = key(code, word);
        int n = seen.getOrDefault(k, 0) + 1;
        seen.put(k, n);
        return n;
    }

    /** Drops automatic order data (frequencies, counts, manual orders); returns how many. */
    synchronized int restoreAutomaticOrder() {
        int n = freq.size() + orders.size();
        freq.clear();
        seen.clear();
        orders.clear();
        return n;
    }
}
