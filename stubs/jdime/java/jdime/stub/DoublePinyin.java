/*
 * Stand-in for the unavailable native engine (jdime_mobile_core + jdime_jni): not the real engine.
 *
 * DoublePinyin decodes double-pinyin key pairs into full pinyin with a schema in a small subset of
 * the Rime schema.yaml syntax: a "name:" line and, under preedit_format, rules
 *
 *     - xform/<java regex>/<replacement>/
 *     - xlit/<from letters>/<to letters>/
 *
 * The typed code is cut into syllables of two keys (an apostrophe forces a cut; a digit 1-5 right
 * after a syllable is kept as its tone), and every rule is applied in order to each two-key
 * syllable. A trailing single key is an initial. The built-in template below is the stand-in's
 * own layout (zh = v, ch = i, sh = u; one key per final). Sessions on any caizi-double-*.jdx
 * scheme use the saved custom schema when the scheme is caizi-double-custom.jdx, otherwise this
 * template, over the full-pinyin table.
 */
package jdime.stub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

final class DoublePinyin {
    static final String CUSTOM_TABLE = "caizi-double-custom.jdx";
    static final String CUSTOM_SCHEMA = "caizi-double-custom.schema.yaml";

    private static final String RULES = String.join("\n",
            "    - xform/^aa$/a/",
            "    - xform/^ee$/e/",
            "    - xform/^oo$/o/",
            "    - xform/^ah$/ang/",
            "    - xform/^eg$/eng/",
            "    - xform/^([jqx])s$/$1iong/",
            "    - xform/^([bpmfdtnlgkhjqxzcsrywviu])s$/$1ong/",
            "    - xform/^([jqxnlb])d$/$1iang/",
            "    - xform/^([bpmfdtnlgkhjqxzcsrywviu])d$/$1uang/",
            "    - xform/^([jqxdlmn])w$/$1ia/",
            "    - xform/^([bpmfdtnlgkhjqxzcsrywviu])w$/$1ua/",
            "    - xform/^([bpmfdtnlgkhjqxzcsrywviu])t$/$1ue/",
            "    - xform/^([gkhviu])y$/$1uai/",
            "    - xform/^([bpmfdtnlgkhjqxzcsrywviu])y$/$1ing/",
            "    - xform/^([nl])v$/$1v/",
            "    - xform/^([bpmfdtgkhzcsrywviu])v$/$1ui/",
            "    - xform/^([bpmfy])o$/$1o/",
            "    - xform/^([dtnlgkhzcsrwviu])o$/$1uo/",
            "    - xform/^([bpmfdtnlgkhjqxzcsrywviu])q$/$1iu/",
            "    - xform/^([bpmfdtnlgkhjqxzcsrywviu])r$/$1uan/",
            "    - xform/^([bpmfdtnlgkhjqxzcsrywviu])p$/$1un/",
            "    - xform/^([bpmfdtnlgkhjqxzcsrywviu])f$/$1en/",
            "    - xform/^([bpmfdtnlgkhjqxzcsrywviu])g$/$1eng/",
            "    - xform/^([bpmfdtnlgkhjqxzcsrywviu])h$/$1ang/",
            "    - xform/^([bpmfdtnlgkhjqxzcsrywviu])j$/$1an/",
            "    - xform/^([bpmfdtnlgkhjqxzcsrywviu])k$/$1ao/",
            "    - xform/^([bpmfdtnlgkhjqxzcsrywviu])l$/$1ai/",
            "    - xform/^([bpmfdtnlgkhjqxzcsrywviu])z$/$1ei/",
            "    - xform/^([bpmfdtnlgkhjqxzcsrywviu])x$/$1ie/",
            "    - xform/^([bpmfdtnlgkhjqxzcsrywviu])c$/$1iao/",
            "    - xform/^([bpmfdtnlgkhjqxzcsrywviu])b$/$1ou/",
            "    - xform/^([bpmfdtnlgkhjqxzcsrywviu])n$/$1in/",
            "    - xform/^([bpmfdtnlgkhjqxzcsrywviu])m$/$1ian/",
            "    - xform/^v/zh/",
            "    - xform/^i/ch/",
            "    - xform/^u/sh/");

    static String template(boolean toned) {
        String name = toned ? "自定义双拼（带调）" : "自定义双拼";
        return "# 双拼方案：Rime schema.yaml 的子集（替身内核）\n"
                + "# 每个音节两键：声母键 + 韵母键；zh = v，ch = i，sh = u；零声母音节如 aa = a、ah = ang。\n"
                + "# preedit_format 里的 xform/正则/替换/ 依次作用在每个两键音节上；xlit/甲/乙/ 逐字替换。\n"
                + (toned ? "# 带调：音节后可接 1-5 表示声调，例如 hk3 = hao3。\n" : "")
                + "schema:\n"
                + "  schema_id: caizi_double_custom\n"
                + "name: " + name + "\n"
                + "translator:\n"
                + "  preedit_format:\n"
                + RULES + "\n";
    }

    /** One compiled rule. */
    private static final class Rule {
        final Pattern pattern; // xform
        final String replacement;
        final String from; // xlit
        final String to;

        Rule(Pattern pattern, String replacement, String from, String to) {
            this.pattern = pattern;
            this.replacement = replacement;
            this.from = from;
            this.to = to;
        }

        String apply(String s) {
            if (pattern != null) return pattern.matcher(s).replaceAll(replacement);
            StringBuilder sb = new StringBuilder(s);
            for (int i = 0; i < sb.length(); i++) {
                int k = from.indexOf(sb.charAt(i));
                if (k >= 0 && k < to.length()) sb.setCharAt(i, to.charAt(k));
            }
            return sb.toString();
        }
    }

    final String name;
    private final List<Rule> rules;

    private DoublePinyin(String name, List<Rule> rules) {
        this.name = name;
        this.rules = rules;
    }

    static DoublePinyin builtIn() {
        try {
            return parse(template(false));
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Parses a schema; throws IllegalArgumentException with a readable message. */
    static DoublePinyin parse(String yaml) {
        String name = "";
        List<Rule> rules = new ArrayList<>();
        String[] lines = yaml.replace("\r", "").split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (name.isEmpty() && line.startsWith("name:")) name = line.substring(5).trim();
            if (!line.startsWith("- ")) continue;
            String body = line.substring(2).trim();
            if (body.startsWith("\"") && body.endsWith("\"") && body.length() > 1) body = body.substring(1, body.length() - 1);
            // Rime spelling algebra also has derive, abbrev, erase and fuzz rules; this stub skips
            // any line of those kinds without an error, so only xform and xlit lines take effect.
            if (!body.startsWith("xform") && !body.startsWith("xlit")) continue;
            if (body.length() < 6) throw new IllegalArgumentException("第 " + (i + 1) + " 行规则不完整");
            boolean xform = body.startsWith("xform");
            char sep = body.charAt(xform ? 5 : 4);
            String[] parts = body.substring(xform ? 6 : 5).split(Pattern.quote(String.valueOf(sep)), -1);
            if (parts.length < 2) throw new IllegalArgumentException("第 " + (i + 1) + " 行规则不完整");
            if (xform) {
                try {
                    rules.add(new Rule(Pattern.compile(parts[0]), parts[1], null, null));
                } catch (PatternSyntaxException e) {
                    throw new IllegalArgumentException("第 " + (i + 1) + " 行正则有误：" + e.getDescription());
                }
            } else {
                if (parts[0].length() != parts[1].length()) {
                    throw new IllegalArgumentException("第 " + (i + 1) + " 行 xlit 两边长度不同");
                }
                rules.add(new Rule(null, null, parts[0], parts[1]));
            }
        }
        if (rules.isEmpty()) throw new IllegalArgumentException("方案里没有 preedit_format 的 xform/xlit 规则");
        return new DoublePinyin(name, rules);
    }

    static File customSchemaFile(File pinyinRoot) {
        return new File(new File(pinyinRoot, "tables"), CUSTOM_SCHEMA);
    }

    static DoublePinyin forScheme(File root, String tableName) {
        if (CUSTOM_TABLE.equals(tableName)) {
            File f = customSchemaFile(root);
            if (f.isFile()) {
                try {
                    return parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                } catch (IOException | IllegalArgumentException e) {
                    Engine.setError("自定义双拼方案无效，改用内置键位：" + e.getMessage());
                }
            }
        }
        return builtIn();
    }

    /** One decoded syllable: its pinyin (tone digit removed) and the raw span it came from. */
    static final class Syllable {
        final String pinyin;
        final String tone;
        final int rawStart;
        final int rawEnd;
        final boolean partial;

        Syllable(String pinyin, String tone, int rawStart, int rawEnd, boolean partial) {
            this.pinyin = pinyin;
            this.tone = tone;
            this.rawStart = rawStart;
            this.rawEnd = rawEnd;
            this.partial = partial;
        }
    }

    List<Syllable> decode(String raw) {
        List<Syllable> out = new ArrayList<>();
        int i = 0;
        while (i < raw.length()) {
            char c = raw.charAt(i);
            if (c == '\'' || c == ' ') {
                i++;
                continue;
            }
            if (!Character.isLetter(c)) {
                i++;
                continue;
            }
            int start = i;
            if (i + 1 < raw.length() && Character.isLetter(raw.charAt(i + 1))) {
                String pair = raw.substring(i, i + 2).toLowerCase();
                i += 2;
                String tone = "";
                if (i < raw.length() && raw.charAt(i) >= '1' && raw.charAt(i) <= '5') tone = String.valueOf(raw.charAt(i++));
                String s = pair;
                for (Rule r : rules) s = r.apply(s);
                out.add(new Syllable(s, tone, start, i, false));
            } else {
                String s = String.valueOf(Character.toLowerCase(c));
                if (s.equals("v")) s = "zh";
                else if (s.equals("i")) s = "ch";
                else if (s.equals("u")) s = "sh";
                i++;
                out.add(new Syllable(s, "", start, i, true));
            }
        }
        return out;
    }

    /** The spaced standard pinyin for a test code, with tones when typed. */
    String decodeForDisplay(String raw) {
        StringBuilder sb = new StringBuilder();
        for (Syllable s : decode(raw)) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(s.pinyin).append(s.tone);
        }
        return sb.toString();
    }
}
