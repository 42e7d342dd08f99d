/*
 * Stand-in for the unavailable native engine (jdime_mobile_core + jdime_jni): not the real engine.
 *
 * Session is one open handle: a pinyin or shape profile on a data root
 * (<root>/tables, <root>/user-data, <root>/jdime.toml). It composes typed keys into a code, looks
 * the code up in the scheme table and the personal lexicon, pages the candidates, commits on
 * space / enter / selection, and writes the binary snapshot the app reads (Snapshot.kt):
 * little-endian, magic 0x534D444A, version 1, a 52-byte header, then length-prefixed UTF-8
 * strings.
 *
 * Candidate order for a code: the advanced-text phrases, then exact matches (personal entries,
 * then the table; a manual order and, when enabled, selection frequency move words forward), then
 * in pinyin a whole-code sentence built from the fewest table codes, then longer codes starting
 * with the code (shape shows the rest of their code as a hint), then in pinyin words for a leading
 * part of the code (selecting one keeps the rest composing), then supplemental lexicons (source
 * byte 1). Pinyin with nothing found offers the letters themselves.
 */
package jdime.stub;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Session {
    // key codes (JdimeCore.KEY_*)
    static final int KEY_CHARACTER = 0, KEY_SPACE = 1, KEY_ENTER = 2, KEY_BACKSPACE = 3, KEY_DELETE = 4,
            KEY_ESCAPE = 5, KEY_TAB = 6, KEY_PAGE_UP = 7, KEY_PAGE_DOWN = 8, KEY_LEFT = 11, KEY_RIGHT = 12,
            KEY_UP = 18, KEY_DOWN = 19;
    static final int MOD_CONTROL = 1;

    // snapshot actions
    static final int PASS = 0, PREEDIT = 1, COMMIT = 2, COMMIT_CODE = 3, COMMIT_SYMBOL = 4, COMMIT_DIRECT = 5,
            COMMIT_PAIRED = 6, COMMIT_ENGLISH = 8;

    static final int MAGIC = 0x534D444A;
    static final int HEADER = 52;

    enum Kind { ADVANCED, USER, TABLE, SENTENCE, PARTIAL, RAW, SUPPLEMENTAL, CALC }

    static final class Cand {
        final String word;
        final int consumed; // raw characters this candidate uses up
        final String code; // lookup code it stands for
        final Kind kind;
        final String hint;

        Cand(String word, int consumed, String code, Kind kind, String hint) {
            this.word = word;
            this.consumed = consumed;
            this.code = code;
            this.kind = kind;
            this.hint = hint;
        }

        int source() {
            return kind == Kind.SUPPLEMENTAL ? 1 : 0;
        }
    }

    private static final class Piece {
        final String word;
        final String raw;
        final String code;

        Piece(String word, String raw, String code) {
            this.word = word;
            this.raw = raw;
            this.code = code;
        }
    }

    /** A lookup code and, for each of its positions, the raw index it corresponds to (-1: none). */
    private static final class Lookup {
        final String code;
        final int[] rawAt;

        Lookup(String code, int[] rawAt) {
            this.code = code;
            this.rawAt = rawAt;
        }
    }

    final File root;
    final boolean shape;
    final String tableName;
    final Table table;
    final List<Table> supplemental = new ArrayList<>();
    final UserStore user;
    final Toml config;
    final DoublePinyin doublePinyin;
    final int pageSize;
    final Set<Character> codeAlphabet = new HashSet<>();
    private final boolean prefixHints;
    private final String shapeOrder;
    private final int firstCommitLength;
    private final boolean autoSelect;
    private final int clearOnNoCandidate;
    private final boolean frequencyOrder;
    private final int promoteAfter;
    private final String autoLearn;
    private final int saveAfter;
    private final String secondKey;
    private final String thirdKey;
    private final boolean smartPairs;
    private final Map<String, List<String>> advanced;
    private final Map<String, List<String>> auxiliary;
    private final String auxiliaryTrigger;

    // composition state
    private final StringBuilder raw = new StringBuilder();
    private int caret;
    private final List<Piece> pieces = new ArrayList<>();
    private int page;
    private int highlight;
    private List<Cand> cands;
    private boolean english;
    private boolean chineseSymbols = true;
    private boolean fullWidth;
    private boolean smartSymbols;
    private boolean smzm;
    private boolean calculator;
    private boolean codeEditing;
    private boolean privateField;
    private boolean openDoubleQuote = true;
    private boolean openSingleQuote = true;
    private String lastCommit = "";
    private String lastCommitCode = "";
    private String evidence; // JSON text or null

    Session(File root, String table, int flags, String pinyinRoot) {
        this.root = root;
        this.config = Toml.read(new File(root, "jdime.toml"));
        if ((flags & 4) != 0) shape = true;
        else if ((flags & 2) != 0) shape = false;
        else if (config.string("input.mode", "").equals("wubi")) shape = true;
        else if (config.string("input.mode", "").equals("pinyin")) shape = false;
        else shape = root.getName().equals("shape");

        String name = table == null || table.isBlank()
                ? config.string(shape ? "profile.table" : "profile.pinyin_table", "")
                : table;
        File tables = new File(root, "tables");
        if (name.isBlank()) name = Tables.firstTable(tables, shape);
        if (name == null || name.isBlank()) throw new IllegalStateException("没有可用的码表：" + tables);
        File file = new File(tables, name);
        DoublePinyin dp = null;
        if (!file.isFile() && !shape && name.startsWith("caizi-double-")) {
            // double pinyin shares the full-pinyin table and decodes the keys first
            file = new File(tables, "caizi-full-pinyin.jdx");
            if (!file.isFile()) {
                String other = Tables.firstTable(tables, false);
                if (other != null) file = new File(tables, other);
            }
            dp = DoublePinyin.forScheme(root, name);
        }
        if (!file.isFile() || !Tables.inside(tables, file)) throw new IllegalStateException("码表不存在：" + name);
        this.tableName = name;
        this.doublePinyin = dp;
        try {
            this.table = Table.load(file, 0);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("读取码表失败：" + e.getMessage());
        }
        for (Table.Entry e : this.table.entries) for (char c : e.code.toCharArray()) codeAlphabet.add(c);
        for (char c = 'a'; c <= 'z'; c++) codeAlphabet.add(c);

        File userFile = new File(new File(root, "user-data"), userFileName(shape, name));
        this.user = (flags & 1) != 0 ? UserStore.inMemory(userFile) : UserStore.shared(userFile);
        this.user.refresh();

        int size = config.integer(shape ? "candidates.page_size" : "pinyin.page_size", 9);
        this.pageSize = Math.max(1, Math.min(30, size));
        this.prefixHints = shape && config.bool("candidates.show_prefix_hints", false);
        this.shapeOrder = config.string("candidates.shape_candidate_order", "fixed");
        this.firstCommitLength = shape ? config.integer("candidates.first_candidate_commit_code_length", 0) : 0;
        this.autoSelect = shape && config.bool("candidates.auto_select.enabled", false);
        this.clearOnNoCandidate = shape ? config.integer("lookup.clear_on_no_candidate_code_length", 0) : 0;
        if (shape) {
            this.frequencyOrder = config.bool("phrases.auto_adjust", false) || shapeOrder.equals("frequency");
            this.promoteAfter = 1;
            this.autoLearn = config.string("phrases.auto_learn", "disabled");
            this.saveAfter = config.integer("phrases.auto_phrase_save_after", 2);
        } else {
            this.frequencyOrder = config.bool("pinyin.persistent_frequency", false);
            this.promoteAfter = Math.max(1, config.integer("pinyin.frequency_promote_after", 2));
            this.autoLearn = config.string("pinyin.auto_learn", "disabled");
            this.saveAfter = Math.max(1, config.integer("pinyin.auto_phrase_save_after", 2));
        }
        this.secondKey = config.string("selection.second_key", "disable");
        this.thirdKey = config.string("selection.third_key", "disable");
        this.smartPairs = config.bool("symbols.smart", false);
        this.advanced = Texts.advancedPhrases(config.string("advanced.text", ""));
        if (!shape && config.bool("pinyin.supplemental_lexicons_enabled", false)) {
            for (String lex : config.list("pinyin.supplemental_lexicons")) {
                File f = new File(tables, lex);
                if (!f.isFile() || !Tables.inside(tables, f)) continue;
                try {
                    supplemental.add(Table.load(f, 1));
                } catch (java.io.IOException ignored) {
                    // a broken supplemental lexicon is skipped
                }
            }
        }
        Map<String, List<String>> aux = null;
        String trigger = "";
        if (dp != null && config.bool("pinyin.auxiliary.enabled", false)
                && config.string("pinyin.auxiliary.table", "").equals("custom")) {
            String custom = config.string("pinyin.auxiliary.custom_file", "");
            if (custom.matches("auxiliary/[A-Za-z0-9_-]{1,100}\\.tsv")) {
                aux = Tables.readAuxiliary(new File(root, custom));
                trigger = config.string("pinyin.auxiliary.trigger", ",");
            }
        }
        this.auxiliary = aux;
        this.auxiliaryTrigger = trigger;
    }

    static String userFileName(boolean shape, String table) {
        if (!shape) return "pinyin.db";
        String base = table.replaceAll("\\.(jdx|mb|txt)$", "").replaceAll("[^A-Za-z0-9_-]", "_");
        return "shape-" + base + ".db";
    }

    boolean composing() {
        return raw.length() > 0 || !pieces.isEmpty();
    }

    // ================================================================== keys

    int keyDown(int key, int codePoint, int modifiers, ByteBuffer buf) {
        evidence = null;
        if ((modifiers & MOD_CONTROL) != 0) return write(buf, PASS, "");
        switch (key) {
            case KEY_CHARACTER:
                return character(codePoint, buf);
            case KEY_SPACE:
                if (composing()) return select(highlight, buf);
                if (fullWidth && english) return write(buf, COMMIT_DIRECT, "\u3000");
                return write(buf, PASS, "");
            case KEY_ENTER:
                if (!composing()) return write(buf, PASS, "");
                {
                    String text = piecesText() + raw;
                    clear();
                    return write(buf, COMMIT_CODE, text);
                }
            case KEY_BACKSPACE:
                if (!composing()) return write(buf, PASS, "");
                if (caret > 0) {
                    raw.deleteCharAt(caret - 1);
                    caret--;
                } else if (!pieces.isEmpty()) {
                    Piece p = pieces.remove(pieces.size() - 1);
                    raw.insert(0, p.raw);
                    caret = p.raw.length();
                }
                changed();
                return write(buf, PREEDIT, "");
            case KEY_DELETE:
                if (!composing()) return write(buf, PASS, "");
                if (caret < raw.length()) raw.deleteCharAt(caret);
                changed();
                return write(buf, PREEDIT, "");
            case KEY_ESCAPE:
                if (!composing()) return write(buf, PASS, "");
                clear();
                return write(buf, PREEDIT, "");
            case KEY_TAB:
            case KEY_PAGE_DOWN:
                if (!composing()) return write(buf, PASS, "");
                turnPage(1);
                return write(buf, PREEDIT, "");
            case KEY_PAGE_UP:
                if (!composing()) return write(buf, PASS, "");
                turnPage(-1);
                return write(buf, PREEDIT, "");
            case KEY_LEFT:
                if (!composing()) return write(buf, PASS, "");
                if (caret > 0) caret--;
                return write(buf, PREEDIT, "");
            case KEY_RIGHT:
                if (!composing()) return write(buf, PASS, "");
                if (caret < raw.length()) caret++;
                return write(buf, PREEDIT, "");
            case KEY_UP:
            case KEY_DOWN:
                if (!composing()) return write(buf, PASS, "");
                moveHighlight(key == KEY_DOWN ? 1 : -1);
                return write(buf, PREEDIT, "");
            default:
                return write(buf, PASS, "");
        }
    }

    int keyUp(ByteBuffer buf) {
        return snapshot(buf);
    }

    int snapshot(ByteBuffer buf) {
        return write(buf, composing() ? PREEDIT : PASS, "");
    }

    private int character(int cp, ByteBuffer buf) {
        String ch = new String(Character.toChars(cp));
        if (english) {
            if (cp == ' ' && !fullWidth) return write(buf, PASS, "");
            return write(buf, COMMIT_ENGLISH, fullWidth ? Texts.fullWidth(ch) : ch);
        }
        if (calculator && (Character.isDigit(cp) || (composing() && "+-*/.()%^".indexOf(cp) >= 0) || cp == '(')) {
            insert(ch);
            return write(buf, PREEDIT, "");
        }
        boolean lower = cp >= 'a' && cp <= 'z';
        if (composing() && auxiliary != null && ch.equals(auxiliaryTrigger) && raw.indexOf(auxiliaryTrigger) < 0) {
            insert(ch);
            return write(buf, PREEDIT, "");
        }
        if (lower || (composing() && cp < 128 && codeAlphabet.contains((char) cp) && !isSelectionKey(ch))
                || (!shape && composing() && cp == '\'')) {
            return codeKey(ch, buf);
        }
        if (cp >= 'A' && cp <= 'Z') {
            if (composing()) return codeKey(ch.toLowerCase(), buf);
            return write(buf, COMMIT_DIRECT, fullWidth ? Texts.fullWidth(ch) : ch);
        }
        if (composing() && cp >= '0' && cp <= '9') {
            // 1-9 pick on the page; other digits are swallowed while composing
            int n = cp - '1';
            if (cp != '0' && n < pageCount()) return select(n, buf);
            return write(buf, PREEDIT, "");
        }
        if (composing() && isSelectionKey(ch)) {
            int n = ch.equals(secondKey) ? 1 : 2;
            if (n < pageCount()) return select(n, buf);
        }
        if (cp < 128 && !Character.isLetterOrDigit(cp) && cp != ' ') {
            String symbol = chineseSymbols ? chineseSymbol(ch) : (fullWidth ? Texts.fullWidth(ch) : ch);
            if (composing()) {
                String first = pageCount() > 0 ? currentPage().get(0).word : raw.toString();
                String text = piecesText() + first;
                learnCommit(pageCount() > 0 ? currentPage().get(0) : null);
                clear();
                return write(buf, COMMIT, text + symbol);
            }
            if (!chineseSymbols && !fullWidth) return write(buf, PASS, "");
            String close = smartSymbols || smartPairs ? Texts.closingPair(symbol) : null;
            if (close != null) return write(buf, COMMIT_PAIRED, symbol + close, symbol.length());
            return write(buf, COMMIT_SYMBOL, symbol);
        }
        if (Character.isDigit(cp) || cp == ' ') {
            if (fullWidth) return write(buf, COMMIT_DIRECT, Texts.fullWidth(ch));
            return write(buf, PASS, "");
        }
        // any other character (CJK, emoji...) goes straight through as text
        if (composing()) {
            String text = piecesText() + (pageCount() > 0 ? currentPage().get(0).word : raw.toString());
            clear();
            return write(buf, COMMIT, text + ch);
        }
        return write(buf, COMMIT_DIRECT, ch);
    }

    private boolean isSelectionKey(String ch) {
        return ch.equals(secondKey) || ch.equals(thirdKey);
    }

    private String chineseSymbol(String ch) {
        if (ch.equals("\"")) {
            String s = openDoubleQuote ? "\u201C" : "\u201D";
            openDoubleQuote = !openDoubleQuote;
            return s;
        }
        if (ch.equals("'")) {
            String s = openSingleQuote ? "\u2018" : "\u2019";
            openSingleQuote = !openSingleQuote;
            return s;
        }
        String s = Texts.CHINESE_PUNCTUATION.get(ch);
        return s == null ? (fullWidth ? Texts.fullWidth(ch) : ch) : s;
    }

    private int codeKey(String letter, ByteBuffer buf) {
        if (shape && raw.length() > 0 && pieces.isEmpty() && caret == raw.length()) {
            int limit = firstCommitLength > 0 ? firstCommitLength : table.maxCodeLength;
            if (limit > 0 && raw.length() >= limit && pageCount() > 0) {
                // the code is full: the first candidate goes up and the key starts a new code
                Cand first = currentPage().get(0);
                learnCommit(first);
                String text = first.word;
                recordEvidence(text, raw.toString());
                clear();
                insert(letter);
                return write(buf, COMMIT, text);
            }
        }
        insert(letter);
        if (shape && pieces.isEmpty()) {
            List<Cand> all = candidates();
            if (autoSelect && raw.length() >= Math.max(1, table.maxCodeLength) && all.size() == 1
                    && all.get(0).code.equals(raw.toString())) {
                return select(0, buf);
            }
            if (clearOnNoCandidate > 0 && raw.length() >= clearOnNoCandidate && all.isEmpty()) {
                clear();
                return write(buf, PREEDIT, "");
            }
        }
        return write(buf, PREEDIT, "");
    }

    private void insert(String s) {
        raw.insert(caret, s);
        caret += s.length();
        changed();
    }

    private void changed() {
        cands = null;
        page = 0;
        highlight = 0;
    }

    private void clear() {
        raw.setLength(0);
        caret = 0;
        pieces.clear();
        changed();
    }

    boolean abandon() {
        boolean had = composing();
        clear();
        return had;
    }

    private String piecesText() {
        StringBuilder sb = new StringBuilder();
        for (Piece p : pieces) sb.append(p.word);
        return sb.toString();
    }

    // ================================================================== paging and selection

    int totalPages() {
        int n = candidates().size();
        return n == 0 ? 0 : (n + pageSize - 1) / pageSize;
    }

    private int pageCount() {
        return currentPage().size();
    }

    private List<Cand> currentPage() {
        List<Cand> all = candidates();
        int from = Math.min(all.size(), page * pageSize);
        return all.subList(from, Math.min(all.size(), from + pageSize));
    }

    private void turnPage(int delta) {
        int pages = totalPages();
        if (pages == 0) return;
        page = Math.max(0, Math.min(pages - 1, page + delta));
        highlight = 0;
    }

    private void moveHighlight(int delta) {
        int n = pageCount();
        if (n == 0) return;
        int next = highlight + delta;
        if (next >= n) {
            if (page + 1 < totalPages()) {
                page++;
                highlight = 0;
            }
        } else if (next < 0) {
            if (page > 0) {
                page--;
                highlight = pageCount() - 1;
            }
        } else {
            highlight = next;
        }
    }

    /** Selects candidate index (0-based within the page). */
    int select(int index, ByteBuffer buf) {
        List<Cand> pageList = currentPage();
        if (index < 0 || index >= pageList.size()) {
            if (!composing()) return write(buf, PASS, "");
            Engine.setError("没有第 " + (index + 1) + " 个候选");
            return Engine.ERR_INVALID_ARGUMENT;
        }
        Cand c = pageList.get(index);
        int consumed = Math.min(c.consumed, raw.length());
        String usedRaw = raw.substring(0, consumed);
        if (consumed < raw.length()) {
            pieces.add(new Piece(c.word, usedRaw, c.code));
            raw.delete(0, consumed);
            caret = Math.max(0, caret - consumed);
            changed();
            return write(buf, PREEDIT, "");
        }
        String text;
        if (pieces.isEmpty()) {
            learnCommit(c);
            text = c.word;
        } else {
            pieces.add(new Piece(c.word, usedRaw, c.code));
            text = piecesText();
            learnPhrase();
        }
        if (shape) recordEvidence(text, pieces.isEmpty() ? usedRaw : allRaw());
        clear();
        return write(buf, COMMIT, text);
    }

    private String allRaw() {
        StringBuilder sb = new StringBuilder();
        for (Piece p : pieces) sb.append(p.raw);
        return sb.append(raw).toString();
    }

    int selectNumber(int number, ByteBuffer buf) {
        return select(number - 1, buf);
    }

    int deleteCandidate(int number, ByteBuffer buf) {
        List<Cand> pageList = currentPage();
        if (number < 1 || number > pageList.size()) {
            Engine.setError("没有第 " + number + " 个候选");
            return Engine.ERR_INVALID_ARGUMENT;
        }
        Cand c = pageList.get(number - 1);
        user.refresh();
        if (c.kind == Kind.USER) {
            user.remove(c.code, c.word);
        } else if (c.kind == Kind.TABLE || c.kind == Kind.PARTIAL) {
            user.hidden.add(UserStore.key(c.code, c.word));
        } else {
            Engine.setError("这个候选不能删除");
            return Engine.ERR_INVALID_ARGUMENT;
        }
        if (!user.saveQuietly()) return Engine.ERR_USER_DATA;
        int keepPage = page;
        changed();
        page = Math.min(keepPage, Math.max(0, totalPages() - 1));
        return write(buf, PREEDIT, "");
    }

    int reorderCandidate(int from, int to, ByteBuffer buf) {
        List<Cand> all = new ArrayList<>(candidates());
        int base = page * pageSize;
        int a = base + from - 1;
        if (from < 1 || to < 1 || a >= all.size()) {
            Engine.setError("候选位置超出范围");
            return Engine.ERR_INVALID_ARGUMENT;
        }
        int b = Math.min(base + to - 1, all.size() - 1);
        Cand moved = all.get(a);
        if (!orderable(moved)) {
            Engine.setError("这个候选不能调整位置");
            return Engine.ERR_INVALID_ARGUMENT;
        }
        all.remove(a);
        all.add(b, moved);
        // the words up to the last touched position become the code's manual order
        List<String> words = new ArrayList<>();
        for (int i = 0; i <= Math.max(a, b); i++) if (orderable(all.get(i))) words.add(all.get(i).word);
        user.refresh();
        user.orders.put(lookup().code, words);
        if (!user.saveQuietly()) return Engine.ERR_USER_DATA;
        int keepPage = page;
        changed();
        page = keepPage;
        return write(buf, PREEDIT, "");
    }

    private static boolean orderable(Cand c) {
        return c.kind != Kind.SENTENCE && c.kind != Kind.RAW && c.kind != Kind.CALC;
    }

    // ================================================================== learning

    private boolean learning() {
        return !privateField;
    }

    private void learnCommit(Cand c) {
        lastCommit = c == null ? raw.toString() : c.word;
        lastCommitCode = c == null ? raw.toString() : c.code;
        if (c == null || !learning() || !frequencyOrder) return;
        if (c.kind != Kind.USER && c.kind != Kind.TABLE && c.kind != Kind.PARTIAL) return;
        user.refresh();
        user.countFreq(c.code, c.word);
        user.saveQuietly();
    }

    private void learnPhrase() {
        StringBuilder code = new StringBuilder();
        StringBuilder word = new StringBuilder();
        for (Piece p : pieces) {
            code.append(p.code);
            word.append(p.word);
        }
        lastCommit = word.toString();
        lastCommitCode = code.toString();
        if (!learning() || autoLearn.equals("disabled") || pieces.size() < 2) return;
        user.refresh();
        int n = user.countSeen(code.toString(), word.toString());
        if (n >= saveAfter) user.add(code.toString(), word.toString(), null, "auto");
        user.saveQuietly();
    }

    private void recordEvidence(String word, String code) {
        if (word.isEmpty() || code.isEmpty()) return;
        List<String> chars = new ArrayList<>();
        int count = word.codePointCount(0, word.length());
        if (count == 1) {
            chars.add(code);
        } else {
            for (int i = 0; i < word.length(); ) {
                int cp = word.codePointAt(i);
                String ch = new String(Character.toChars(cp));
                String full = fullCodeOf(ch);
                if (full == null) {
                    chars.clear();
                    break;
                }
                chars.add(full);
                i += Character.charCount(cp);
            }
        }
        org.json.JSONObject o = new org.json.JSONObject();
        try {
            o.put("word", word).put("code", code).put("character_codes", new org.json.JSONArray(chars));
        } catch (org.json.JSONException e) {
            return;
        }
        evidence = o.toString();
    }

    String shapeInputEvidence() {
        return evidence == null ? "null" : evidence;
    }

    // ================================================================== candidates

    private Lookup lookup() {
        String r = raw.toString();
        if (auxiliary != null) {
            int t = r.indexOf(auxiliaryTrigger);
            if (t >= 0) r = r.substring(0, t);
        }
        if (doublePinyin != null) {
            StringBuilder code = new StringBuilder();
            List<Integer> at = new ArrayList<>();
            at.add(0);
            for (DoublePinyin.Syllable s : doublePinyin.decode(r)) {
                for (int i = 0; i < s.pinyin.length() - 1; i++) at.add(-1);
                code.append(s.pinyin);
                at.add(s.rawEnd);
            }
            int[] rawAt = new int[at.size()];
            for (int i = 0; i < rawAt.length; i++) rawAt[i] = at.get(i);
            return new Lookup(code.toString(), rawAt);
        }
        StringBuilder code = new StringBuilder();
        List<Integer> at = new ArrayList<>();
        at.add(0);
        for (int i = 0; i < r.length(); i++) {
            char c = r.charAt(i);
            if (!shape && c == '\'') {
                at.set(at.size() - 1, i + 1);
                continue;
            }
            code.append(c);
            at.add(i + 1);
        }
        int[] rawAt = new int[at.size()];
        for (int i = 0; i < rawAt.length; i++) rawAt[i] = at.get(i);
        return new Lookup(code.toString(), rawAt);
    }

    List<Cand> candidates() {
        if (cands == null) cands = build();
        return cands;
    }

    private List<Cand> build() {
        List<Cand> out = new ArrayList<>();
        if (raw.length() == 0) return out;
        String r = raw.toString();
        if (calculator && r.matches("[0-9+\\-*/.()%^ ]+") && r.chars().anyMatch(Character::isDigit)) {
            String value = Texts.calculate(r);
            if (value != null) {
                out.add(new Cand(value, r.length(), r, Kind.CALC, ""));
                out.add(new Cand(r + "=" + value, r.length(), r, Kind.CALC, ""));
            }
            out.add(new Cand(r, r.length(), r, Kind.CALC, ""));
            return out;
        }
        user.refresh();
        Lookup lk = lookup();
        String code = lk.code;
        int all = r.length();
        if (auxiliary != null && r.contains(auxiliaryTrigger)) all = r.length();
        Set<String> seenWords = new HashSet<>();

        List<String> fixed = advanced.get(code);
        if (fixed != null) for (String w : fixed) addUnique(out, seenWords, new Cand(w, all, code, Kind.ADVANCED, ""));

        List<Cand> exact = exactCandidates(code, all);
        for (Cand c : exact) addUnique(out, seenWords, c);

        if (!shape && code.length() > 1) {
            String sentence = sentence(code, lk.rawAt);
            if (sentence != null) addUnique(out, seenWords, new Cand(sentence, all, code, Kind.SENTENCE, ""));
        }

        int longerLimit = 60;
        for (UserStore.UEntry e : user.withPrefix(code)) {
            if (hiddenWord(e.code, e.word)) continue;
            addUnique(out, seenWords, new Cand(e.word, all, e.code, Kind.USER, e.code.substring(code.length())));
        }
        for (Table.Entry e : table.longer(code, longerLimit)) {
            if (hiddenWord(e.code, e.word)) continue;
            addUnique(out, seenWords, new Cand(e.word, all, e.code, Kind.TABLE, e.code.substring(code.length())));
        }

        if (!shape) {
            for (int k = code.length() - 1; k >= 1; k--) {
                if (k >= lk.rawAt.length || lk.rawAt[k] < 0) continue;
                for (Cand c : exactCandidates(code.substring(0, k), lk.rawAt[k])) {
                    addUnique(out, seenWords, new Cand(c.word, c.consumed, c.code, Kind.PARTIAL, ""));
                }
            }
        }

        for (Table sup : supplemental) {
            for (Table.Entry e : sup.exact(code)) addUnique(out, seenWords, new Cand(e.word, all, e.code, Kind.SUPPLEMENTAL, ""));
            for (Table.Entry e : sup.longer(code, 20)) {
                addUnique(out, seenWords, new Cand(e.word, all, e.code, Kind.SUPPLEMENTAL, e.code.substring(code.length())));
            }
        }

        applyOrder(code, out);
        if (auxiliary != null) {
            int t = r.indexOf(auxiliaryTrigger);
            if (t >= 0) {
                String aux = r.substring(t + auxiliaryTrigger.length());
                if (!aux.isEmpty()) out.removeIf(c -> !auxiliaryMatches(c.word, aux));
            }
        }
        if (out.isEmpty() && !shape) out.add(new Cand(code.isEmpty() ? r : code, all, code, Kind.RAW, ""));
        return out;
    }

    private boolean auxiliaryMatches(String word, String aux) {
        if (word.isEmpty()) return false;
        String first = new String(Character.toChars(word.codePointAt(0)));
        List<String> codes = auxiliary.get(first);
        if (codes == null) return false;
        for (String c : codes) if (c.startsWith(aux)) return true;
        return false;
    }

    private static void addUnique(List<Cand> out, Set<String> seen, Cand c) {
        if (seen.add(c.word)) out.add(c);
    }

    private boolean hiddenWord(String code, String word) {
        return user.hidden.contains(UserStore.key(code, word));
    }

    /** Exact matches of code: personal entries first, then the table; frequency order applied. */
    private List<Cand> exactCandidates(String code, int consumed) {
        List<Cand> list = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (UserStore.UEntry e : user.withCode(code)) {
            if (hiddenWord(code, e.word)) continue;
            if (seen.add(e.word)) list.add(new Cand(e.word, consumed, code, Kind.USER, ""));
        }
        for (Table.Entry e : table.exact(code)) {
            if (hiddenWord(code, e.word)) continue;
            if (seen.add(e.word)) list.add(new Cand(e.word, consumed, code, Kind.TABLE, ""));
        }
        if (frequencyOrder) {
            final Map<String, Integer> f = new HashMap<>();
            for (Cand c : list) {
                int n = user.freq.getOrDefault(UserStore.key(code, c.word), 0);
                f.put(c.word, n >= promoteAfter ? n : 0);
            }
            list.sort((x, y) -> Integer.compare(f.get(y.word), f.get(x.word)));
        }
        if (shape && shapeOrder.equals("single_first")) {
            list.sort((x, y) -> Integer.compare(x.word.codePointCount(0, x.word.length()) == 1 ? 0 : 1,
                    y.word.codePointCount(0, y.word.length()) == 1 ? 0 : 1));
        }
        return list;
    }

    /** A manual order for the code moves its words to the front, in that order. */
    private void applyOrder(String code, List<Cand> out) {
        List<String> order = user.orders.get(code);
        if (order == null || order.isEmpty()) return;
        List<Cand> front = new ArrayList<>();
        for (String w : order) {
            for (Cand c : out) {
                if (c.word.equals(w) && orderable(c)) {
                    front.add(c);
                    break;
                }
            }
        }
        out.removeAll(front);
        out.addAll(0, front);
    }

    /** The first word of an exact code, personal entries first; null if none. */
    private String firstWord(String code) {
        List<Cand> list = exactCandidates(code, 0);
        applyOrder(code, list);
        return list.isEmpty() ? null : list.get(0).word;
    }

    /** Covers the whole code with the fewest known codes (at boundaries); null if impossible. */
    private String sentence(String code, int[] rawAt) {
        int n = code.length();
        int[] best = new int[n + 1];
        int[] from = new int[n + 1];
        Arrays.fill(best, Integer.MAX_VALUE);
        best[0] = 0;
        int max = Math.max(1, Math.max(table.maxCodeLength, 12));
        Map<String, String> memo = new HashMap<>();
        for (int i = 1; i <= n; i++) {
            if (i < rawAt.length && rawAt[i] < 0) continue;
            for (int j = Math.max(0, i - max); j < i; j++) {
                if (best[j] == Integer.MAX_VALUE) continue;
                if (j < rawAt.length && rawAt[j] < 0) continue;
                String part = code.substring(j, i);
                String w = memo.computeIfAbsent(part, p -> {
                    String x = firstWord(p);
                    return x == null ? "" : x;
                });
                if (w.isEmpty()) continue;
                if (best[j] + 1 < best[i]) {
                    best[i] = best[j] + 1;
                    from[i] = j;
                }
            }
        }
        if (best[n] == Integer.MAX_VALUE || best[n] < 2) return null;
        List<String> words = new ArrayList<>();
        for (int i = n; i > 0; i = from[i]) words.add(0, memo.get(code.substring(from[i], i)));
        return String.join("", words);
    }

    // ================================================================== states

    int setState(int which, int value, ByteBuffer buf) {
        boolean current;
        switch (which) {
            case 0: current = english; break;
            case 1: current = chineseSymbols; break;
            case 2: current = fullWidth; break;
            case 3: current = smartSymbols; break;
            case 4: current = smzm; break;
            case 5: current = calculator; break;
            case 6: current = codeEditing; break;
            case 7: current = privateField; break;
            default:
                Engine.setError("未知的状态 " + which);
                return Engine.ERR_INVALID_ARGUMENT;
        }
        boolean next;
        if (value == 0) next = false;
        else if (value == 1) next = true;
        else if (value == 2) next = !current;
        else {
            Engine.setError("未知的状态值 " + value);
            return Engine.ERR_INVALID_ARGUMENT;
        }
        String commit = "";
        switch (which) {
            case 0:
                if (next && composing()) {
                    commit = piecesText() + raw;
                    clear();
                }
                english = next;
                break;
            case 1: chineseSymbols = next; break;
            case 2: fullWidth = next; break;
            case 3: smartSymbols = next; break;
            case 4: smzm = next; break;
            case 5:
                calculator = next;
                clear();
                break;
            case 6: codeEditing = next; break;
            default: privateField = next; break;
        }
        if (!commit.isEmpty()) return write(buf, COMMIT_CODE, commit);
        return write(buf, composing() ? PREEDIT : PASS, "");
    }

    // ================================================================== snapshot

    private int write(ByteBuffer buf, int action, String commit) {
        return write(buf, action, commit, -1);
    }

    /** Writes the snapshot; caretOverride is the caret for a paired commit. */
    private int write(ByteBuffer buf, int action, String commit, int caretOverride) {
        List<Cand> pageList = composing() ? currentPage() : List.of();
        String display = piecesText() + raw;
        int flags = 1;
        if (english) flags |= 2;
        if (smartSymbols) flags |= 8;
        if (fullWidth) flags |= 16;
        if (chineseSymbols && !english) flags |= 32;
        int pages = composing() ? totalPages() : 0;
        int total = composing() ? candidates().size() : 0;

        List<byte[]> cand = new ArrayList<>();
        List<Integer> sources = new ArrayList<>();
        List<byte[]> hints = new ArrayList<>();
        for (Cand c : pageList) {
            cand.add(utf8(c.word));
            sources.add(c.source());
            if (prefixHints && !c.hint.isEmpty()) {
                hints.add(utf8(c.word));
                hints.add(utf8(c.hint));
            }
        }
        byte[][] head = {utf8(commit), utf8(display), new byte[0], new byte[0], new byte[0]};
        int size = HEADER;
        for (byte[] s : head) size += 4 + s.length;
        int cap = buf.capacity();
        // drop hints, then trailing candidates, until everything fits in the buffer
        while (size + sizeOf(cand, 1) + sizeOf(hints, 0) > cap && !hints.isEmpty()) {
            hints.remove(hints.size() - 1);
            hints.remove(hints.size() - 1);
        }
        while (size + sizeOf(cand, 1) > cap && !cand.isEmpty()) {
            cand.remove(cand.size() - 1);
            sources.remove(sources.size() - 1);
        }
        if (size > cap) {
            Engine.setError("快照超出缓冲区");
            return Engine.ERR_BUFFER_TOO_SMALL;
        }
        ByteBuffer b = buf.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        b.clear();
        b.putInt(MAGIC);
        b.putShort((short) 1);
        b.putShort((short) HEADER);
        b.put((byte) action);
        b.put((byte) 0);
        b.put((byte) flags);
        b.put((byte) 0xFF);
        int codeCaret = piecesText().length() + Math.min(caret, raw.length());
        b.putInt(caretOverride >= 0 ? caretOverride : codeCaret);
        b.putInt(pages == 0 ? 0 : page + 1);
        b.putInt(pages);
        b.putInt(total);
        b.putInt(cand.size());
        b.putInt(hints.size() / 2);
        b.putInt(0);
        b.putInt(-1);
        b.putInt(composing() ? codeCaret : -1);
        b.putInt(Math.min(highlight, Math.max(0, cand.size() - 1)));
        for (byte[] s : head) putString(b, s);
        for (int i = 0; i < cand.size(); i++) {
            b.put((byte) (int) sources.get(i));
            putString(b, cand.get(i));
        }
        for (byte[] h : hints) putString(b, h);
        return b.position();
    }

    private static int sizeOf(List<byte[]> list, int extra) {
        int n = 0;
        for (byte[] s : list) n += 4 + s.length + extra;
        return n;
    }

    private static void putString(ByteBuffer b, byte[] s) {
        b.putInt(s.length);
        b.put(s);
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    // ================================================================== lookups for the app

    /** Codes of a single character in this table (personal entries included), longest first. */
    List<String> codesOf(String word) {
        List<String> out = new ArrayList<>();
        for (UserStore.UEntry e : user.entries.values()) if (e.word.equals(word) && !out.contains(e.code)) out.add(e.code);
        for (Table.Entry e : table.ofWord(word)) if (!out.contains(e.code)) out.add(e.code);
        out.sort((a, b) -> Integer.compare(b.length(), a.length()));
        return out;
    }

    private String fullCodeOf(String ch) {
        List<Table.Entry> list = table.ofWord(ch);
        String best = null;
        for (Table.Entry e : list) if (best == null || e.code.length() > best.length()) best = e.code;
        return best;
    }

    private String pinyinOf(String ch) {
        List<Table.Entry> list = table.ofWord(ch);
        if (list.isEmpty()) return null;
        Table.Entry best = list.get(0);
        for (Table.Entry e : list) if (e.weight > best.weight) best = e;
        return best.code;
    }

    /** The session whose table answers reverseLookup, when this one only finds the words. */
    private Session codes;

    Session codesFrom(Session codes) {
        this.codes = codes;
        return this;
    }

    String reverseLookup(String word) {
        if (codes != null) return codes.reverseLookup(word);
        user.refresh();
        if (word.codePointCount(0, word.length()) == 1) return String.join("/", codesOf(word));
        List<String> codes = codesOf(word);
        if (!codes.isEmpty()) return codes.get(codes.size() - 1);
        return derive(word, null);
    }

    /** A code for a word: the table's own, else built from its characters; "" when impossible. */
    String derive(String word, List<String> characterCodes) {
        word = word.trim();
        if (word.isEmpty()) return "";
        List<String> chars = new ArrayList<>();
        for (int i = 0; i < word.length(); ) {
            int cp = word.codePointAt(i);
            chars.add(new String(Character.toChars(cp)));
            i += Character.charCount(cp);
        }
        if (!shape) {
            if (characterCodes == null) {
                List<Table.Entry> own = table.ofWord(word);
                if (!own.isEmpty()) return own.get(0).code;
            }
            StringBuilder sb = new StringBuilder();
            for (String ch : chars) {
                String p = pinyinOf(ch);
                if (p == null) return "";
                sb.append(p);
            }
            return sb.toString();
        }
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < chars.size(); i++) {
            String c = characterCodes != null && i < characterCodes.size() ? characterCodes.get(i) : fullCodeOf(chars.get(i));
            if (c == null || c.isEmpty()) return "";
            codes.add(c);
        }
        if (characterCodes == null && chars.size() > 1) {
            List<Table.Entry> own = table.ofWord(word);
            if (!own.isEmpty()) return own.get(0).code;
        }
        return Texts.shapeWordCode(codes);
    }

    // ================================================================== T9

    /** Digit-string resolutions: "code\tpreview\tscore\tspaced" lines, best first. */
    String t9(String digits, int limit) {
        if (shape) throw new IllegalStateException("九宫格只用于拼音方案");
        if (!digits.matches("[2-9]{1,32}")) throw new IllegalArgumentException("九宫格只接受数字 2-9");
        Set<String> syllables = new HashSet<>();
        for (Table.Entry e : table.entries) {
            if (e.word.codePointCount(0, e.word.length()) == 1 && e.code.matches("[a-z]+")) syllables.add(e.code);
        }
        Map<String, List<String>> byDigits = new HashMap<>();
        Set<String> prefixes = new HashSet<>();
        for (String s : syllables) {
            byDigits.computeIfAbsent(Texts.t9Digits(s), k -> new ArrayList<>()).add(s);
            for (int k = 1; k < s.length(); k++) prefixes.add(s.substring(0, k));
        }
        Map<String, List<String>> prefixByDigits = new HashMap<>();
        for (String p : prefixes) prefixByDigits.computeIfAbsent(Texts.t9Digits(p), k -> new ArrayList<>()).add(p);

        List<List<String>> paths = new ArrayList<>();
        t9Walk(digits, 0, new ArrayList<>(), byDigits, prefixByDigits, paths, 400);
        Map<String, long[]> scored = new LinkedHashMap<>();
        Map<String, String> spacedOf = new HashMap<>();
        for (List<String> path : paths) {
            String code = String.join("", path);
            String spaced = String.join(" ", path);
            boolean complete = syllables.contains(path.get(path.size() - 1));
            long score = 1000 - 100L * path.size() + (complete ? 50 : 0);
            if (!table.exact(code).isEmpty()) score += 500;
            long[] old = scored.get(code);
            if (old == null || old[0] < score) {
                scored.put(code, new long[] {score});
                spacedOf.put(code, spaced);
            }
        }
        List<String> codes = new ArrayList<>(scored.keySet());
        codes.sort((a, b) -> {
            int c = Long.compare(scored.get(b)[0], scored.get(a)[0]);
            return c != 0 ? c : a.compareTo(b);
        });
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (String code : codes) {
            if (n++ >= Math.max(1, limit)) break;
            String preview = firstWord(code);
            if (preview == null) {
                int[] rawAt = new int[code.length() + 1];
                for (int i = 0; i <= code.length(); i++) rawAt[i] = i;
                preview = sentence(code, rawAt);
            }
            if (preview == null) preview = code;
            sb.append(code).append('\t').append(preview).append('\t').append(scored.get(code)[0]).append('\t')
                    .append(spacedOf.get(code)).append('\n');
        }
        return sb.toString();
    }

    private static void t9Walk(String digits, int at, List<String> path, Map<String, List<String>> full,
            Map<String, List<String>> partial, List<List<String>> out, int cap) {
        if (out.size() >= cap) return;
        if (at == digits.length()) {
            if (!path.isEmpty()) out.add(new ArrayList<>(path));
            return;
        }
        for (int end = Math.min(digits.length(), at + 6); end > at; end--) {
            String d = digits.substring(at, end);
            List<String> syl = full.get(d);
            if (syl != null) {
                for (String s : syl) {
                    path.add(s);
                    t9Walk(digits, end, path, full, partial, out, cap);
                    path.remove(path.size() - 1);
                }
            }
            if (end == digits.length()) {
                List<String> pre = partial.get(d);
                if (pre != null) {
                    for (String p : pre) {
                        path.add(p);
                        out.add(new ArrayList<>(path));
                        path.remove(path.size() - 1);
                    }
                }
            }
        }
    }

    // ================================================================== prediction hooks

    org.json.JSONObject predictionSource() throws org.json.JSONException {
        // While a code is typed: the code, its first candidate and the text it would commit.
        if (composing() && pageCount() > 0) {
            String first = currentPage().get(0).word;
            return new org.json.JSONObject().put("input", new org.json.JSONObject()
                    .put("text", piecesText() + first)
                    .put("code", raw.toString())
                    .put("first", first)
                    .put("pinyin", !shape));
        }
        return new org.json.JSONObject().put("input", new org.json.JSONObject()
                .put("text", lastCommit)
                .put("code", lastCommitCode)
                .put("first", lastCommit.isEmpty() ? "" : new String(Character.toChars(lastCommit.codePointAt(0))))
                .put("pinyin", !shape));
    }
}
