/*
 * Stand-in for the unavailable native engine (jdime_mobile_core + jdime_jni): not the real engine.
 *
 * Texts holds the stand-in's small text rules: Chinese punctuation and full-width forms, paired
 * symbols, a calculator, phone-keypad digits, the shape word-code rule, and the formats, templates
 * and checks of the "advanced edit" text, the quick-symbols dictionary and the pinyin auxiliary
 * code table.
 *
 * Advanced text (stand-in format): one fixed phrase per line, "code<space or TAB>phrase"; the
 * phrase is put first among that code's candidates. Lines starting with '#' are comments.
 * Quick-symbols dictionary: "key: symbol" lines, key of 1-4 visible ASCII characters.
 */
package jdime.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Texts {
    private Texts() {}

    static final Map<String, String> CHINESE_PUNCTUATION = new HashMap<>();
    private static final Map<String, String> PAIRS = new HashMap<>();

    static {
        String[][] p = {
            {",", "\uFF0C"}, {".", "\u3002"}, {"?", "\uFF1F"}, {"!", "\uFF01"}, {":", "\uFF1A"}, {";", "\uFF1B"},
            {"(", "\uFF08"}, {")", "\uFF09"}, {"[", "\u3010"}, {"]", "\u3011"}, {"<", "\u300A"}, {">", "\u300B"},
            {"\\", "\u3001"}, {"^", "\u2026\u2026"}, {"_", "\u2014\u2014"}, {"~", "\uFF5E"}, {"$", "\uFFE5"},
            {"{", "\u300C"}, {"}", "\u300D"}, {"`", "\u00B7"},
        };
        for (String[] x : p) CHINESE_PUNCTUATION.put(x[0], x[1]);
        String[][] pairs = {
            {"\uFF08", "\uFF09"}, {"\u3010", "\u3011"}, {"\u300A", "\u300B"}, {"\u201C", "\u201D"},
            {"\u2018", "\u2019"}, {"\u300C", "\u300D"}, {"(", ")"}, {"[", "]"}, {"{", "}"}, {"<", ">"},
        };
        for (String[] x : pairs) PAIRS.put(x[0], x[1]);
    }

    static String closingPair(String open) {
        return PAIRS.get(open);
    }

    static String fullWidth(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ') sb.append('\u3000');
            else if (c > ' ' && c < 0x7f) sb.append((char) (c + 0xFEE0));
            else sb.append(c);
        }
        return sb.toString();
    }

    static String t9Digits(String letters) {
        StringBuilder sb = new StringBuilder();
        for (char c : letters.toCharArray()) {
            if (c >= 'a' && c <= 'c') sb.append('2');
            else if (c <= 'f') sb.append('3');
            else if (c <= 'i') sb.append('4');
            else if (c <= 'l') sb.append('5');
            else if (c <= 'o') sb.append('6');
            else if (c <= 's') sb.append('7');
            else if (c <= 'v') sb.append('8');
            else sb.append('9');
        }
        return sb.toString();
    }

    /** Word code from per-character full codes: 1: whole; 2: 2+2; 3: 1+1+2; 4+: first three and last, 1 each. */
    static String shapeWordCode(List<String> codes) {
        int n = codes.size();
        if (n == 0) return "";
        if (n == 1) return codes.get(0);
        if (n == 2) return take(codes.get(0), 2) + take(codes.get(1), 2);
        if (n == 3) return take(codes.get(0), 1) + take(codes.get(1), 1) + take(codes.get(2), 2);
        return take(codes.get(0), 1) + take(codes.get(1), 1) + take(codes.get(2), 1) + take(codes.get(n - 1), 1);
    }

    private static String take(String s, int n) {
        return s.length() <= n ? s : s.substring(0, n);
    }

    // ------------------------------------------------------------ calculator

    /** Evaluates + - * / % ^ and parentheses; null when the expression is incomplete. */
    static String calculate(String expr) {
        try {
            Parser p = new Parser(expr.replace(" ", ""));
            double v = p.sum();
            if (p.at != p.s.length() || Double.isNaN(v) || Double.isInfinite(v)) return null;
            if (v == Math.rint(v) && Math.abs(v) < 1e15) return String.valueOf((long) v);
            String s = new java.math.BigDecimal(v).round(new java.math.MathContext(12)).stripTrailingZeros().toPlainString();
            return s;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static final class Parser {
        final String s;
        int at;

        Parser(String s) {
            this.s = s;
        }

        double sum() {
            double v = product();
            while (at < s.length() && (s.charAt(at) == '+' || s.charAt(at) == '-')) {
                char op = s.charAt(at++);
                double r = product();
                v = op == '+' ? v + r : v - r;
            }
            return v;
        }

        double product() {
            double v = power();
            while (at < s.length() && "*/%".indexOf(s.charAt(at)) >= 0) {
                char op = s.charAt(at++);
                double r = power();
                v = op == '*' ? v * r : op == '/' ? v / r : v % r;
            }
            return v;
        }

        double power() {
            double v = unary();
            if (at < s.length() && s.charAt(at) == '^') {
                at++;
                v = Math.pow(v, power());
            }
            return v;
        }

        double unary() {
            if (at < s.length() && s.charAt(at) == '-') {
                at++;
                return -unary();
            }
            if (at < s.length() && s.charAt(at) == '(') {
                at++;
                double v = sum();
                if (at >= s.length() || s.charAt(at) != ')') throw new IllegalStateException();
                at++;
                return v;
            }
            int start = at;
            while (at < s.length() && (Character.isDigit(s.charAt(at)) || s.charAt(at) == '.')) at++;
            if (start == at) throw new IllegalStateException();
            return Double.parseDouble(s.substring(start, at));
        }
    }

    // ------------------------------------------------------------ advanced edit

    static String advancedTemplate() {
        return "# 高级编辑（替身内核的格式）\n"
                + "# 每行一条固定短语：编码、空格或制表符、短语。短语排在这个编码所有候选的最前面。\n"
                + "# 编码只用小写字母和 ;',./ ；以 # 开头的行是注释，空行不算。\n"
                + "# 例：\n"
                + "# yx\tname@example.com\n"
                + "# dz\t某市某区某路 1 号\n";
    }

    /** "1" + summary when valid, else "0" + the first problem. */
    static String advancedCheck(String text) {
        String[] lines = normalize(text).split("\n", -1);
        int n = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("[ \t]+", 2);
            if (parts.length < 2 || parts[1].trim().isEmpty()) return "0第 " + (i + 1) + " 行缺少短语：" + line;
            if (!Table.isCode(parts[0])) return "0第 " + (i + 1) + " 行的编码只能用小写字母和 ;',./：" + parts[0];
            n++;
        }
        return "1检查通过：" + n + " 条固定短语";
    }

    static Map<String, List<String>> advancedPhrases(String text) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (text == null) return out;
        for (String raw : normalize(text).split("\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("[ \t]+", 2);
            if (parts.length < 2 || !Table.isCode(parts[0]) || parts[1].trim().isEmpty()) continue;
            out.computeIfAbsent(parts[0], k -> new ArrayList<>()).add(parts[1].trim());
        }
        return out;
    }

    /** The text to edit: the saved text when it has content, else null (the app shows the template). */
    static String advancedEditorText(String saved) {
        if (saved == null || saved.isBlank()) return null;
        return normalize(saved);
    }

    static String quickSymbolsCheck(String text) {
        String[] lines = normalize(text).split("\n", -1);
        int n = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int colon = line.indexOf(": ");
            if (colon < 0 && line.endsWith(":")) colon = line.length() - 1;
            if (colon <= 0) return "0第 " + (i + 1) + " 行应写成「键: 符号」：" + line;
            String key = line.substring(0, colon).trim();
            if (key.startsWith("\"") && key.endsWith("\"") && key.length() >= 2) key = key.substring(1, key.length() - 1);
            String value = line.substring(colon + 1).trim();
            if (key.isEmpty() || key.length() > 4 || !key.matches("[\\x21-\\x7e]+")) {
                return "0第 " + (i + 1) + " 行的键要是 1-4 个可见 ASCII 字符：" + key;
            }
            if (value.isEmpty()) return "0第 " + (i + 1) + " 行缺少符号：" + line;
            n++;
        }
        if (n == 0) return "0快符词典是空的";
        return "1检查通过：" + n + " 个快符";
    }

    static String auxiliaryTemplate() {
        return "# 拼音辅助码表模板（替身内核的格式，UTF-8）\n"
                + "# 每行：一个汉字、制表符、1-2 个小写字母的辅助码；同一个字有几个辅助码就写几行，\n"
                + "# 或在同一行用空格隔开。以 # 开头的行是注释。\n"
                + "# 例：\n"
                + "# 你\tr\n"
                + "# 好\tnz\n";
    }

    static String normalize(String s) {
        if (s == null) return "";
        if (s.startsWith("\uFEFF")) s = s.substring(1);
        return s.replace("\r\n", "\n").replace('\r', '\n');
    }
}
