/*
 * Stand-in for the unavailable native engine (jdime_mobile_core + jdime_jni): not the real engine.
 *
 * Tables manages the table files on a data root (filesDir/jdime): the list of shape tables,
 * imported and installed ("managed") tables under shape/tables/managed/<id>.jdx (their header
 * carries name, id, remote_id, remote_version), rename and removal, the pinyin auxiliary-code
 * import (pinyin/auxiliary/<name>.tsv), the latest-lexicon install (a supplemental pinyin lexicon),
 * resetting automatic word order, and giving restored personal data a new sync identity.
 *
 * ListTables lines: id<TAB>file<TAB>display<TAB>removable(1|0)[<TAB>remoteId<TAB>remoteVersion],
 * file relative to shape/tables.
 */
package jdime.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class Tables {
    static final String MANAGED = "managed";

    private Tables() {}

    static boolean isTableFile(String name) {
        return name.endsWith(".jdx") || name.endsWith(".mb");
    }

    /** A default table of a tables directory: full pinyin first, then non-fixture, then any. */
    static String firstTable(File tables, boolean shape) {
        String[] names = tables.list();
        if (names == null) return null;
        Arrays.sort(names);
        if (!shape && new File(tables, "caizi-full-pinyin.jdx").isFile()) return "caizi-full-pinyin.jdx";
        String any = null;
        for (String n : names) {
            if (!isTableFile(n) || !new File(tables, n).isFile()) continue;
            if (!n.contains("fixture")) return n;
            if (any == null) any = n;
        }
        return any;
    }

    static boolean inside(File dir, File file) {
        try {
            String d = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(d);
        } catch (IOException e) {
            return false;
        }
    }

    /** The shape profile directory for a root that is filesDir/jdime (or already .../shape). */
    static File shapeDir(File root) {
        if (!new File(root, "shape").isDirectory() && root.getName().equals("shape")) return root;
        return new File(root, "shape");
    }

    // ------------------------------------------------------------ listing

    static String list(File root) {
        File tables = new File(shapeDir(root), "tables");
        StringBuilder sb = new StringBuilder();
        String[] names = tables.list();
        if (names != null) {
            Arrays.sort(names);
            for (String n : names) {
                File f = new File(tables, n);
                if (!f.isFile() || !isTableFile(n)) continue;
                Map<String, String> h = header(f);
                line(sb, n.replaceAll("\\.(jdx|mb)$", ""), n, h.getOrDefault("name", n), false, h);
            }
        }
        for (File f : managedFiles(tables)) {
            Map<String, String> h = header(f);
            String id = h.getOrDefault("id", f.getName().replaceAll("\\.jdx$", ""));
            line(sb, id, MANAGED + "/" + f.getName(), h.getOrDefault("name", id), true, h);
        }
        return sb.toString();
    }

    private static void line(StringBuilder sb, String id, String file, String display, boolean removable,
            Map<String, String> h) {
        sb.append(id).append('\t').append(file).append('\t').append(Table.clean(display)).append('\t')
                .append(removable ? '1' : '0');
        String remoteId = h.getOrDefault("remote_id", "");
        if (!remoteId.isEmpty()) sb.append('\t').append(remoteId).append('\t').append(h.getOrDefault("remote_version", ""));
        sb.append('\n');
    }

    private static List<File> managedFiles(File tables) {
        List<File> out = new ArrayList<>();
        File[] files = new File(tables, MANAGED).listFiles();
        if (files == null) return out;
        Arrays.sort(files);
        for (File f : files) if (f.isFile() && f.getName().endsWith(".jdx")) out.add(f);
        return out;
    }

    /** The leading "# key: value" lines of a table file. */
    static Map<String, String> header(File f) {
        Map<String, String> h = new LinkedHashMap<>();
        try (var reader = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) continue;
                if (!line.startsWith("#")) break;
                int colon = line.indexOf(':');
                if (colon > 1) h.put(line.substring(1, colon).trim(), line.substring(colon + 1).trim());
            }
        } catch (IOException | RuntimeException ignored) {
            // unreadable: no header
        }
        return h;
    }

    private static File findManaged(File root, String id) {
        for (File f : managedFiles(new File(shapeDir(root), "tables"))) {
            Map<String, String> h = header(f);
            if (id.equals(h.getOrDefault("id", f.getName().replaceAll("\\.jdx$", "")))) return f;
        }
        return null;
    }

    // ------------------------------------------------------------ import / install

    static String importShape(File root, String sourceName, String displayName, byte[] bytes) throws IOException {
        String text = decodeText(bytes, sourceName);
        Table.Loose loose = Table.parseLoose(text);
        if (loose.rows.isEmpty()) throw new IllegalArgumentException("文件里没有认得出的码表条目");
        String display = displayName == null || displayName.isBlank()
                ? sourceName.replaceAll("\\.[^.]*$", "") : displayName.trim();
        if (display.isBlank()) display = "导入的码表";
        String id = "imported-" + sha256(bytes).substring(0, 10);
        Map<String, String> h = new LinkedHashMap<>();
        h.put("name", display);
        h.put("id", id);
        h.put("source", Table.clean(sourceName));
        File file = writeManaged(root, id, h, loose.rows);
        return id + "\t" + MANAGED + "/" + file.getName() + "\t" + Table.clean(display) + "\t" + loose.skipped + "\t"
                + Table.clean(loose.warningSummary());
    }

    static void install(File root, String remoteId, String remoteVersion, String display, String sha256, byte[] bytes)
            throws IOException {
        if (!remoteId.matches("[A-Za-z0-9_.-]{1,100}")) throw new IllegalArgumentException("码表 id 不合法：" + remoteId);
        if (sha256 != null && !sha256.isBlank() && !sha256.trim().equalsIgnoreCase(sha256(bytes))) {
            throw new IllegalArgumentException("下载的码表校验值不符");
        }
        String text = extractText(bytes);
        Table.Loose loose = Table.parseLoose(text);
        if (loose.rows.isEmpty()) throw new IllegalArgumentException("下载的码表里没有条目");
        Map<String, String> h = new LinkedHashMap<>();
        h.put("name", display == null || display.isBlank() ? remoteId : display);
        h.put("id", remoteId);
        h.put("remote_id", remoteId);
        h.put("remote_version", remoteVersion == null ? "" : remoteVersion);
        writeManaged(root, remoteId, h, loose.rows);
    }

    /** Installs the catalog entry named remoteId ([[tables]] blocks as the online catalog has them). */
    static void installFromCatalog(File root, String catalog, String remoteId, byte[] bytes) throws IOException {
        Map<String, String> entry = null;
        Map<String, String> pending = new HashMap<>();
        String section = "";
        List<Map<String, String>> all = new ArrayList<>();
        for (String raw : catalog.split("\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("[[tables]]")) {
                if (!pending.isEmpty()) all.add(pending);
                pending = new HashMap<>();
                section = "";
                continue;
            }
            if (line.startsWith("[")) {
                section = line.replace("[", "").replace("]", "").trim();
                if (section.startsWith("tables.")) section = section.substring(7);
                continue;
            }
            int eq = line.indexOf('=');
            if (eq <= 0) continue;
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) value = value.substring(1, value.length() - 1);
            pending.put(section.isEmpty() ? key : section + "." + key, value);
        }
        if (!pending.isEmpty()) all.add(pending);
        for (Map<String, String> m : all) if (remoteId.equals(m.get("id"))) entry = m;
        if (entry == null) throw new IllegalArgumentException("目录里没有码表 " + remoteId);
        install(root, remoteId, entry.getOrDefault("version", ""), entry.getOrDefault("display_name", remoteId),
                entry.getOrDefault("runtime.sha256", ""), bytes);
    }

    private static File writeManaged(File root, String id, Map<String, String> header, List<String[]> rows)
            throws IOException {
        File dir = new File(new File(shapeDir(root), "tables"), MANAGED);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建 " + dir);
        File old = findManaged(root, id);
        File file = old != null ? old : new File(dir, id + ".jdx");
        writeAtomically(file, Table.format(header, rows).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static void rename(File root, String id, String name) throws IOException {
        if (name == null || name.isBlank()) throw new IllegalArgumentException("名称不能为空");
        File f = findManaged(root, id);
        if (f == null) throw new IllegalArgumentException("找不到可改名的码表 " + id);
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        Table t = Table.parse(text, 0);
        Map<String, String> h = new LinkedHashMap<>(t.header);
        h.put("name", name.trim());
        List<String[]> rows = new ArrayList<>();
        for (Table.Entry e : t.entries) rows.add(new String[] {e.code, e.word, e.weight == 0 ? "" : String.valueOf(e.weight)});
        writeAtomically(f, Table.format(h, rows).getBytes(StandardCharsets.UTF_8));
    }

    static void remove(File root, String id) throws IOException {
        File f = findManaged(root, id);
        if (f == null) {
            File tables = new File(shapeDir(root), "tables");
            if (new File(tables, id + ".jdx").isFile() || new File(tables, id + ".mb").isFile()) {
                throw new IllegalArgumentException("随包码表不能删除");
            }
            throw new IllegalArgumentException("找不到码表 " + id);
        }
        if (!f.delete()) throw new IOException("无法删除 " + f.getName());
    }

    private static String decodeText(byte[] bytes, String name) {
        if (bytes.length >= 4 && bytes[0] == 'P' && bytes[1] == 'K') return extractText(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("替身内核只认文本码表（UTF-8 的 code<TAB>word、冰凌 txt 或 Rime dict.yaml）：" + name);
        }
        return text;
    }

    /** Text of a table: the bytes themselves, or the first table-like file of a zip. */
    static String extractText(byte[] bytes) {
        if (bytes.length < 4 || bytes[0] != 'P' || bytes[1] != 'K') return new String(bytes, StandardCharsets.UTF_8);
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(bytes))) {
            ZipEntry e;
            String fallback = null;
            while ((e = zip.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                zip.transferTo(out);
                String n = e.getName();
                String text = out.toString(StandardCharsets.UTF_8);
                if (n.endsWith(".jdx") || n.endsWith(".txt") || n.endsWith(".dict.yaml") || n.endsWith(".tsv")) return text;
                if (fallback == null) fallback = text;
            }
            if (fallback != null) return fallback;
        } catch (IOException ex) {
            throw new IllegalArgumentException("压缩包读不开：" + ex.getMessage());
        }
        throw new IllegalArgumentException("压缩包里没有码表");
    }

    // ------------------------------------------------------------ auxiliary codes

    static String importAuxiliary(File pinyinRoot, byte[] bytes) throws IOException {
        String text = Texts.normalize(new String(bytes, StandardCharsets.UTF_8));
        Map<String, Set<String>> codes = new LinkedHashMap<>();
        int entries = 0;
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] t = line.split("[\t ]+");
            if (t.length < 2 || t[0].codePointCount(0, t[0].length()) != 1) {
                throw new IllegalArgumentException("第 " + (i + 1) + " 行应为「字<TAB>辅助码」：" + line);
            }
            for (int k = 1; k < t.length; k++) {
                String c = t[k].toLowerCase();
                if (!c.matches("[a-z]{1,4}")) throw new IllegalArgumentException("第 " + (i + 1) + " 行的辅助码只能是 1-4 个字母：" + t[k]);
                if (codes.computeIfAbsent(t[0], x -> new LinkedHashSet<>()).add(c)) entries++;
            }
            if (entries > 250_000) throw new IllegalArgumentException("辅助码超过 250000 条");
        }
        if (codes.isEmpty()) throw new IllegalArgumentException("文件里没有辅助码");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Set<String>> e : codes.entrySet()) {
            for (String c : e.getValue()) sb.append(e.getKey()).append('\t').append(c).append('\n');
        }
        byte[] out = sb.toString().getBytes(StandardCharsets.UTF_8);
        String name = "custom-" + sha256(out).substring(0, 12) + ".tsv";
        File dir = new File(pinyinRoot, "auxiliary");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建 " + dir);
        writeAtomically(new File(dir, name), out);
        return "auxiliary/" + name + "\t" + codes.size() + "\t" + entries;
    }

    static Map<String, List<String>> readAuxiliary(File file) {
        Map<String, List<String>> out = new HashMap<>();
        if (!file.isFile()) return out;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] t = line.split("\t");
                if (t.length >= 2) out.computeIfAbsent(t[0], k -> new ArrayList<>()).add(t[1]);
            }
        } catch (IOException ignored) {
            // unreadable: no auxiliary codes
        }
        return out;
    }

    // ------------------------------------------------------------ latest lexicon

    /** Installs the latest-lexicon table as a supplemental pinyin lexicon; returns the JSON report. */
    static String installLatest(File pinyinRoot, byte[] manifest, byte[] table, byte[] model) throws Exception {
        org.json.JSONObject m = new org.json.JSONObject(new String(manifest, StandardCharsets.UTF_8));
        long version = m.getLong("version");
        File record = new File(pinyinRoot, "latest-lexicon.json");
        File target = new File(new File(new File(pinyinRoot, "tables"), "supplemental"), "caizi-latest-source.jdx");
        if (record.isFile() && target.isFile()) {
            org.json.JSONObject old = new org.json.JSONObject(new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8));
            if (old.optLong("version", -1) == version) {
                return new org.json.JSONObject().put("status", "current").put("version", version)
                        .put("entries", old.optInt("entries")).toString();
            }
        }
        if (table == null || table.length == 0) throw new IllegalArgumentException("缺少最新词源词表");
        String sha = m.optString("sha256", m.optString("table_sha256", ""));
        if (!sha.isBlank() && !sha.equalsIgnoreCase(sha256(table))) throw new IllegalArgumentException("最新词源校验值不符");
        Table.Loose loose = Table.parseLoose(extractText(table));
        if (loose.rows.isEmpty()) throw new IllegalArgumentException("最新词源词表是空的");
        Map<String, String> h = new LinkedHashMap<>();
        h.put("name", "最新词源 v" + version);
        h.put("version", String.valueOf(version));
        target.getParentFile().mkdirs();
        writeAtomically(target, Table.format(h, loose.rows).getBytes(StandardCharsets.UTF_8));
        if (model != null && model.length > 0) {
            File models = new File(pinyinRoot, "models");
            models.mkdirs();
            writeAtomically(new File(models, "caizi-latest-source.czp"), model);
        }
        String report = new org.json.JSONObject().put("status", "installed").put("version", version)
                .put("entries", loose.rows.size()).toString();
        writeAtomically(record, report.getBytes(StandardCharsets.UTF_8));
        return report;
    }

    // ------------------------------------------------------------ personal data maintenance

    static List<File> userDataFiles(File userData) {
        List<File> out = new ArrayList<>();
        File[] files = userData.listFiles();
        if (files == null) return out;
        Arrays.sort(files);
        for (File f : files) if (f.isFile() && f.getName().endsWith(".db")) out.add(f);
        return out;
    }

    static int restoreAutomaticOrder(File schemeRoot) {
        int n = 0;
        for (File f : userDataFiles(new File(schemeRoot, "user-data"))) {
            UserStore s = UserStore.shared(f);
            s.refresh();
            int k = s.restoreAutomaticOrder();
            if (k > 0) {
                if (!s.saveQuietly()) return Engine.ERR_USER_DATA;
                n += k;
            }
        }
        return n;
    }

    /** New replica ids and an epoch above both sides for restored personal data; returns the epoch. */
    static int forkRestored(File restored, File live) throws IOException {
        long epoch = 0;
        for (File f : userDataFiles(live)) {
            if (!SqliteFile.looksLikeSqlite(f)) continue;
            epoch = Math.max(epoch, epochOf(UserStore.inMemory(f)));
        }
        List<File> files = userDataFiles(restored);
        for (File f : files) {
            if (!SqliteFile.looksLikeSqlite(f)) throw new IOException(f.getName() + " 不是个人词库文件");
            epoch = Math.max(epoch, epochOf(UserStore.inMemory(f)));
        }
        long next = epoch + 1;
        for (File f : files) {
            UserStore s = UserStore.inMemory(f);
            s.meta.put("replica", java.util.UUID.randomUUID().toString());
            s.meta.put("epoch", String.valueOf(next));
            SqliteFile.write(f, s.lines());
        }
        return (int) Math.min(Integer.MAX_VALUE, next);
    }

    private static long epochOf(UserStore s) {
        try {
            return Long.parseLong(s.meta.getOrDefault("epoch", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------ files

    static void writeAtomically(File file, byte[] bytes) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        File temp = new File(parent, "." + file.getName() + ".tmp");
        Files.write(temp.toPath(), bytes);
        Files.move(temp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

    static String sha256(byte[] bytes) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
