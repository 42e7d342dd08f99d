/*
 * Stand-in for the unavailable native engine (jdime_mobile_core + jdime_jni): not the real engine.
 *
 * Table is the stand-in's own scheme-table format, kept under the file names the app uses
 * (*.jdx): UTF-8 text, one entry per line as
 *
 *     code<TAB>word[<TAB>weight]
 *
 * Leading "# key: value" lines are header fields (name, remote_id, remote_version); other lines
 * starting with '#' and blank lines are ignored. Within one code, entries rank by weight (higher
 * first, default 0) and then by file order. Parsed tables are cached by path, size and mtime.
 */
package jdime.stub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

final class Table {
    static final class Entry {
        final String code;
        final String word;
        final int rank;
        final int weight;
        final int source;

        Entry(String code, String word, int rank, int weight, int source) {
            this.code = code;
            this.word = word;
            this.rank = rank;
            this.weight = weight;
            this.source = source;
        }
    }

    static final Pattern CODE = Pattern.compile("[a-z;',./]{1,64}");

    final Map<String, String> header = new LinkedHashMap<>();
    final TreeMap<String, List<Entry>> byCode = new TreeMap<>();
    final Map<String, List<Entry>> byWord = new HashMap<>();
    final List<Entry> entries = new ArrayList<>();
    int maxCodeLength;

    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();

    static Table empty() {
        return new Table();
    }

    /** Loads (or reuses) the table in file; source is the candidate source byte for its entries. */
    static Table load(File file, int source) throws IOException {
        String key = file.getAbsolutePath() + "#" + source;
        long stamp = file.lastModified() * 31 + file.length();
        Object[] cached = CACHE.get(key);
        if (cached != null && (Long) cached[0] == stamp) return (Table) cached[1];
        Table t = parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), source);
        CACHE.put(key, new Object[] {stamp, t});
        return t;
    }

    static Table parse(String text, int source) {
        Table t = new Table();
        boolean inHeader = true;
        int rank = 0;
        for (String raw : text.split("\n")) {
            String line = raw.endsWith("\r") ? raw.substring(0, raw.length() - 1) : raw;
            if (line.isBlank()) continue;
            if (line.startsWith("#")) {
                if (inHeader) {
                    int colon = line.indexOf(':');
                    if (colon > 1) {
                        t.header.put(line.substring(1, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
                continue;
            }
            inHeader = false;
            String[] parts = line.split("\t");
            if (parts.length < 2) continue;
            String code = parts[0].trim();
            String word = parts[1].trim();
            if (code.isEmpty() || word.isEmpty()) continue;
            int weight = 0;
            if (parts.length > 2) {
                try {
                    weight = Integer.parseInt(parts[2].trim());
                } catch (NumberFormatException ignored) {
                    // not a weight
                }
            }
            t.add(new Entry(code, word, rank++, weight, source));
        }
        for (List<Entry> list : t.byCode.values()) {
            list.sort((a, b) -> a.weight != b.weight ? Integer.compare(b.weight, a.weight) : Integer.compare(a.rank, b.rank));
        }
        return t;
    }

    private void add(Entry e) {
        entries.add(e);
        byCode.computeIfAbsent(e.code, k -> new ArrayList<>()).add(e);
        byWord.computeIfAbsent(e.word, k -> new ArrayList<>()).add(e);
        maxCodeLength = Math.max(maxCodeLength, e.code.length());
    }

    List<Entry> exact(String code) {
        List<Entry> list = byCode.get(code);
        return list == null ? Collections.emptyList() : list;
    }

    /** Entries whose code is longer than prefix and starts with it: shorter codes first. */
    List<Entry> longer(String prefix, int limit) {
        List<Entry> out = new ArrayList<>();
        if (prefix.isEmpty()) return out;
        for (Map.Entry<String, List<Entry>> e : byCode.subMap(prefix, false, prefix + Character.MAX_VALUE, false).entrySet()) {
            out.addAll(e.getValue());
            if (out.size() >= limit * 4) break;
        }
        out.sort((a, b) -> a.code.length() != b.code.length()
                ? Integer.compare(a.code.length(), b.code.length())
                : a.code.equals(b.code) ? 0 : a.code.compareTo(b.code));
        return out.size() > limit ? new ArrayList<>(out.subList(0, limit)) : out;
    }

    List<Entry> ofWord(String word) {
        List<Entry> list = byWord.get(word);
        return list == null ? Collections.emptyList() : list;
    }

    String name(String fallback) {
        String n = header.get("name");
        return n == null || n.isBlank() ? fallback : n;
    }

    // ------------------------------------------------------------ writing and loose parsing

    static String format(Map<String, String> header, List<String[]> rows) {
        StringBuilder sb = new StringBuilder();
        sb.append("# jdime stand-in table: code<TAB>word[<TAB>weight]\n");
        for (Map.Entry<String, String> h : header.entrySet()) {
            sb.append("# ").append(h.getKey()).append(": ").append(clean(h.getValue())).append('\n');
        }
        for (String[] r : rows) {
            sb.append(r[0]).append('\t').append(r[1]);
            if (r.length > 2 && r[2] != null && !r[2].isEmpty()) sb.append('\t').append(r[2]);
            sb.append('\n');
        }
        return sb.toString();
    }

    static String clean(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim();
    }

    /** Result of reading a table in a foreign text form. */
    static final class Loose {
        final List<String[]> rows = new ArrayList<>();
        int skipped;
        final List<String> warnings = new ArrayList<>();

        String warningSummary() {
            if (warnings.isEmpty()) return "";
            String s = String.join("；", warnings.subList(0, Math.min(3, warnings.size())));
            return warnings.size() > 3 ? s + " 等" : s;
        }
    }

    static boolean isCode(String token) {
        return CODE.matcher(token).matches();
    }

    static boolean isWord(String token) {
        if (token.isEmpty() || token.length() > 128) return false;
        for (int i = 0; i < token.length(); i++) {
            if (Character.isISOControl(token.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Reads this format, Rime .dict.yaml (word<TAB>code after the "..." line), or one-code-per-line
     * lists such as "code word word2" and "word code".
     */
    static Loose parseLoose(String text) {
        Loose out = new Loose();
        String[] lines = text.replace("\uFEFF", "").split("\n");
        int start = 0;
        boolean rime = false;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().equals("...")) {
                start = i + 1;
                rime = true;
                break;
            }
        }
        for (int i = start; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("[") || line.startsWith(";")) continue;
            String[] tokens = line.contains("\t") ? line.split("\t") : line.split("\\s+");
            List<String> t = new ArrayList<>();
            for (String tok : tokens) if (!tok.isBlank()) t.add(tok.trim());
            if (t.size() < 2) {
                skip(out, i, "缺少编码或词条");
                continue;
            }
            String first = t.get(0).toLowerCase();
            // a tab-separated code column may hold spaced syllables ("ni hao")
            String second = line.contains("\t") ? t.get(1).toLowerCase().replace(" ", "") : t.get(1).toLowerCase();
            boolean tabbed = line.contains("\t");
            if (!rime && !tabbed && isCode(first) && isCode(second)) {
                // "abc def": no way to tell the code from the word
                skip(out, i, "分不清编码和词条");
            } else if (!rime && isCode(first) && (!isCode(t.get(1)) || tabbed)) {
                for (int k = 1; k < t.size(); k++) {
                    if (isWord(t.get(k))) out.rows.add(new String[] {first, t.get(k)});
                }
            } else if (isCode(second) && isWord(t.get(0))) {
                String weight = t.size() > 2 && t.get(2).matches("-?\\d{1,9}") ? t.get(2) : "";
                out.rows.add(new String[] {second, t.get(0), weight});
            } else if (isCode(first) && isWord(t.get(1))) {
                out.rows.add(new String[] {first, t.get(1)});
            } else {
                skip(out, i, "无法识别");
            }
        }
        return out;
    }

    private static void skip(Loose out, int index, String why) {
        out.skipped++;
        if (out.warnings.size() < 10) out.warnings.add("第 " + (index + 1) + " 行" + why);
    }
}
