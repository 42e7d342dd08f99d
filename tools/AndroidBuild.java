// The Android part of the Maven build (pom.xml runs it in generate-sources with `java tools/AndroidBuild.java`):
// AAR classes onto the class path, resources compiled by Debian's aapt with the ids of the hand-written R.java,
// R classes for the libraries, Robolectric's test_config.properties, the native stand-ins built with gcc, and the
// certificate of the stand-in servers.
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * All members are static and main is the only entry point; main expects args[0] to be the project
 * base directory and args[1] to be the framework resource package that aapt links against with -I.
 */
public class AndroidBuild {
    static final String APP_PACKAGE = "app.tellerel.ime";
    /**
     * This id is used for a styleable child named android_lStar when the final table has no index
     * for it, because fixValues removes the lStar declaration and aapt never places it in an
     * array.
     */
    static final int ANDROID_LSTAR = 0x01010647;

    /**
     * unpack only builds a Lib with a non-null pkg when rTxt is also set, so writeLibraryR can
     * read rTxt for every Lib it keeps; a Lib with a null pkg only adds its res directory to aapt.
     */
    record Lib(String pkg, Path res, Path rTxt) {}

    public static void main(String[] args) throws Exception {
        // The base is made absolute so that the manifest, apk and assets paths later written into
        // test_config.properties resolve from any working directory.
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path frameworkRes = Paths.get(args[1]);
        Path target = base.resolve("target");
        Path work = target.resolve("android");
        // Clearing the work tree first means resources from an AAR that has since been removed
        // cannot stay in a libs directory that is passed to aapt.
        deleteTree(work);
        Files.createDirectories(work);

        // Only file names are compared here: an AAR also present in aars/main has its classes
        // extracted to classes, any other to test-classes, yet every AAR in aars/all is unpacked,
        // so test-only libraries still add resources.
        List<String> mainAars = names(target.resolve("aars/main"));
        List<Lib> libs = new ArrayList<>();
        for (Path aar : list(target.resolve("aars/all"))) {
            boolean main = mainAars.contains(aar.getFileName().toString());
            Lib lib = unpack(aar, target.resolve(main ? "classes" : "test-classes"), work.resolve("libs"));
            if (lib != null) libs.add(lib);
        }

        Path manifest = work.resolve("AndroidManifest.xml");
        Files.writeString(manifest, Files.readString(base.resolve("src/main/AndroidManifest.xml"))
            .replace("${applicationId}", APP_PACKAGE));
        // What ui-test-manifest would merge into a test build: the host activity of createComposeRule().
        Path testManifest = Files.createDirectories(work.resolve("test")).resolve("AndroidManifest.xml");
        // The copy with the extra activity is the manifest both aapt and Robolectric receive; if
        // the text has no closing application tag, replace leaves it unchanged and no activity is
        // added.
        Files.writeString(testManifest, Files.readString(manifest).replace("</application>",
            "    <activity android:name=\"androidx.activity.ComponentActivity\" android:exported=\"true\" />\n    </application>"));
        // Keys are "type/name" in the order the fields appear in R.java, and that order carries
        // into public.xml.
        Map<String, Integer> appIds = readRJava(base.resolve("src/main/java/app/tellerel/ime/R.java"));
        Path appRes = work.resolve("app-res");
        copyTree(base.resolve("src/main/res"), appRes);
        Files.createDirectories(appRes.resolve("values"));
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        appIds.forEach((key, id) -> {
            String[] t = key.split("/");
            // Each R.java id becomes a public declaration that pins it, e.g. string/app_name with
            // 2131099648 becomes type="string" name="app_name" id="0x7f060000".
            pub.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />%n", t[0], t[1], id));
        });
        Files.writeString(appRes.resolve("values/public.xml"), pub.append("</resources>\n"));

        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
            "--no-version-vectors", "-M", testManifest.toString(), "-I", frameworkRes.toString(),
            "-S", appRes.toString()));
        // Library res directories follow the app's own, in the sorted file-name order of aars/all.
        for (Lib lib : libs) {
            if (lib.res() != null) aapt.addAll(List.of("-S", lib.res().toString()));
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) aapt.addAll(List.of("-A", assets.toString()));
        Path apk = work.resolve("resources.ap_");
        Files.createDirectories(work.resolve("aapt-r"));
        // --output-text-symbols writes R.txt into the work directory, which is where Symbols.read
        // looks for it next.
        aapt.addAll(List.of("-F", apk.toString(), "-J", work.resolve("aapt-r").toString(),
            "--output-text-symbols", work.toString()));
        run(aapt);

        Symbols table = Symbols.read(work.resolve("R.txt"));
        // Pinning is checked and not assumed: a name aapt dropped gives got == null, which also
        // fails the equals test and stops the build.
        for (Map.Entry<String, Integer> e : appIds.entrySet()) {
            Integer got = table.ids.get(e.getKey());
            if (!e.getValue().equals(got)) {
                throw new IllegalStateException("aapt gave " + e.getKey() + " the id " + got
                    + ", R.java says " + e.getValue());
            }
        }
        // Libraries resolve their symbols against the table aapt produced for the whole app, not
        // against their own R.txt ids.
        writeLibraryR(libs, table, target.resolve("generated-sources/r"));

        // The file is placed under test-classes so it ends up on the test class path as
        // com/android/tools/test_config.properties.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The merged_assets line is only written when the assets directory exists, which matches
        // the -A condition used for aapt.
        Files.writeString(config, "android_merged_manifest=" + testManifest + "\n"
            + "android_resource_apk=" + apk + "\n"
            + (Files.isDirectory(assets) ? "android_merged_assets=" + assets + "\n" : "")
            + "android_custom_package=" + APP_PACKAGE + "\n");

        stubTls(target.resolve("stub-tls"));

        // Each .c file in this directory becomes a shared library named lib plus the stem, e.g.
        // foo.c becomes target/native/libfoo.so, built against the JNI headers under java.home.
        Path stubs = base.resolve("stubs/jdime");
        if (Files.isDirectory(stubs)) {
            Path out = target.resolve("native");
            Files.createDirectories(out);
            String javaHome = System.getProperty("java.home");
            for (Path c : list(stubs)) {
                String name = c.getFileName().toString();
                if (!name.endsWith(".c")) continue;
                run(List.of("gcc", "-shared", "-fPIC", "-O2", "-I" + javaHome + "/include",
                    "-I" + javaHome + "/include/linux", "-o",
                    out.resolve("lib" + name.substring(0, name.length() - 2) + ".so").toString(), c.toString()));
            }
        }
    }

    /** The stand-in servers' certificate, a trust store holding it, and a hosts file that sends their names here. */
    static void stubTls(Path dir) throws IOException, InterruptedException {
        // An existing trust store counts as done, so the key pair and certificate stay the same
        // across builds; clearing target/android at the start does not touch this directory.
        if (Files.exists(dir.resolve("truststore.p12"))) return;
        Files.createDirectories(dir);
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        String hosts = "downloads.example update.vendor.example update.example";
        run(List.of(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=stub",
            "-ext", "SAN=dns:" + hosts.replace(" ", ",dns:") + ",dns:localhost,ip:127.0.0.1", "-validity", "3650",
            "-storetype", "PKCS12", "-keystore", dir.resolve("server.p12").toString(), "-storepass", "changeit"));
        // The certificate is exported and then imported into a separate trust store, so clients
        // get the certificate without the private key.
        run(List.of(keytool, "-exportcert", "-alias", "stub", "-keystore", dir.resolve("server.p12").toString(),
            "-storepass", "changeit", "-file", dir.resolve("server.cer").toString()));
        run(List.of(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", dir.resolve("server.cer").toString(),
            "-storetype", "PKCS12", "-keystore", dir.resolve("truststore.p12").toString(), "-storepass", "changeit"));
        Files.writeString(dir.resolve("hosts"), "127.0.0.1 localhost " + hosts + "\n");
    }

    /** Classes into the class output; res/, R.txt and the package kept for the resource step. */
    static Lib unpack(Path aar, Path classes, Path libsDir) throws IOException {
        // Stripping .aar gives a separate directory under libs for each library.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = libsDir.resolve(name);
        String pkg = null;
        boolean hasRes = false;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // Nested jars are first copied to a temporary file because extractJar opens its
                // input as a ZipFile by path.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    Path jar = Files.createTempFile("aar", ".jar");
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, jar, StandardCopyOption.REPLACE_EXISTING);
                    }
                    // Class files extracted later replace same-named ones from earlier AARs, since
                    // the copy uses REPLACE_EXISTING.
                    extractJar(jar, classes);
                    Files.delete(jar);
                } else if (n.startsWith("res/") || n.equals("R.txt")) {
                    Path out = dir.resolve(n);
                    Files.createDirectories(out.getParent());
                    byte[] bytes = zip.getInputStream(e).readAllBytes();
                    // startsWith("res/values") also matches qualified folders such as
                    // res/values-v21, so every values XML is rewritten.
                    if (n.startsWith("res/values") && n.endsWith(".xml")) {
                        bytes = fixValues(new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    }
                    Files.write(out, bytes);
                    // An R.txt with no res/ entries leaves hasRes false.
                    if (n.startsWith("res/")) hasRes = true;
                } else if (n.equals("AndroidManifest.xml")) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) pkg = m.group(1);
                }
            }
        }
        Path rTxt = dir.resolve("R.txt");
        // With a package and a non-empty R.txt the library gets R generation; otherwise it is kept
        // for its resources only, or dropped when it has none.
        if (pkg == null || !Files.exists(rTxt) || Files.size(rTxt) == 0) return hasRes ? new Lib(null, dir.resolve("res"), null) : null;
        return new Lib(pkg, hasRes ? dir.resolve("res") : null, rTxt);
    }

    /** aapt (v1, API 29) reads neither android:lStar nor aapt2's short id form. */
    static String fixValues(String xml) {
        // Only self-closing forms match: the lStar declaration is removed together with its
        // leading whitespace, and <id name="x"/> becomes <item type="id" name="x"/>.
        return xml.replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "")
            .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
    }

    static void extractJar(Path jar, Path classes) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                // module-info.class entries are skipped, so none is copied into the class output.
                if (e.isDirectory() || e.getName().endsWith("module-info.class")) continue;
                Path out = classes.resolve(e.getName());
                Files.createDirectories(out.getParent());
                try (InputStream in = zip.getInputStream(e)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * A nested class line sets the current type, while the outer class R is ignored; only decimal
     * literals match, because the value must be digits directly followed by a semicolon.
     */
    static Map<String, Integer> readRJava(Path r) throws IOException {
        Map<String, Integer> ids = new LinkedHashMap<>();
        String type = null;
        for (String line : Files.readAllLines(r)) {
            Matcher c = Pattern.compile("class (\\w+) \\{").matcher(line);
            Matcher f = Pattern.compile("int (\\w+) = (\\d+);").matcher(line);
            if (c.find() && !c.group(1).equals("R")) type = c.group(1);
            else if (f.find()) ids.put(type + "/" + f.group(1), Integer.parseInt(f.group(2)));
        }
        return ids;
    }

    /** One R.txt: plain ids by type/name, styleable arrays and their children's indices. */
    static class Symbols {
        /**
         * ids holds every non-styleable int as "type/name"; arrays holds the int[] styleables;
         * indices holds the styleable child entries such as Foo_bar.
         */
        final Map<String, Integer> ids = new TreeMap<>();
        final Map<String, int[]> arrays = new TreeMap<>();
        final Map<String, Integer> indices = new TreeMap<>();

        static Symbols read(Path file) throws IOException {
            Symbols s = new Symbols();
            for (String line : Files.readAllLines(file)) {
                // The limit of 4 keeps the brace list in one field, e.g. "int[] styleable Foo {
                // 0x7f010000, 0x01010000 }" gives body "0x7f010000,0x01010000" and two ints, while
                // "int styleable Foo_bar 1" puts Foo_bar=1 in indices.
                String[] p = line.trim().split("\\s+", 4);
                if (p.length < 4) continue;
                if (p[0].equals("int[]")) {
                    String body = p[3].replaceAll("[{}\\s]", "");
                    s.arrays.put(p[2], body.isEmpty() ? new int[0]
                        : Arrays.stream(body.split(",")).mapToInt(AndroidBuild::decode).toArray());
                } else if (p[1].equals("styleable")) {
                    s.indices.put(p[2], decode(p[3]));
                } else {
                    s.ids.put(p[1] + "/" + p[2], decode(p[3]));
                }
            }
            return s;
        }
    }

    static int decode(String v) {
        // Hex is parsed as long and then cast, so values at or above 0x80000000 keep their bits
        // instead of making parseInt throw, e.g. 0xffffffff gives -1.
        return v.startsWith("0x") ? (int) Long.parseLong(v.substring(2), 16) : Integer.parseInt(v);
    }

    /** Each library package gets its R with the ids of the final table; styleables sorted, indices recomputed. */
    static void writeLibraryR(List<Lib> libs, Symbols table, Path out) throws IOException {
        // The output is cleared so a package that no longer has a library leaves no R.java behind.
        deleteTree(out);
        Map<String, Map<String, StringBuilder>> packages = new TreeMap<>();
        // seen holds, per package, the keys already written, so two AARs sharing a package, or
        // repeated entries, emit each field only once.
        Map<String, java.util.Set<String>> seen = new TreeMap<>();
        for (Lib lib : libs) {
            if (lib.pkg() == null || lib.pkg().equals(APP_PACKAGE)) continue;
            Symbols own = Symbols.read(lib.rTxt());
            Map<String, StringBuilder> types = packages.computeIfAbsent(lib.pkg(), k -> new TreeMap<>());
            java.util.Set<String> done = seen.computeIfAbsent(lib.pkg(), k -> new java.util.HashSet<>());
            for (String key : own.ids.keySet()) {
                if (!done.add(key)) continue;
                String[] t = key.split("/");
                Integer id = table.ids.get(key);
                if (id == null) continue; // old R.txt files list symbols of libraries that are not here
                types.computeIfAbsent(t[0], k -> new StringBuilder())
                    .append(String.format("    public static int %s = 0x%08x;%n", t[1], id));
            }
            for (String styleable : own.arrays.keySet()) {
                if (!done.add("styleable/" + styleable)) continue;
                List<String> children = new ArrayList<>();
                // An index belongs to the longest styleable name that prefixes it: with styleables
                // Foo and Foo_Bar, Foo_Bar_baz is a child of Foo_Bar, not child Bar_baz of Foo.
                for (String index : own.indices.keySet()) {
                    if (index.startsWith(styleable + "_") && own.arrays.keySet().stream()
                        .filter(o -> index.startsWith(o + "_")).max(Comparator.comparingInt(String::length))
                        .orElse("").equals(styleable)) {
                        children.add(index.substring(styleable.length() + 1));
                    }
                }
                Map<String, Integer> childIds = new LinkedHashMap<>();
                for (String child : children) {
                    // The id is taken from the final array at aapt's index; failing that, the
                    // lStar constant; failing that, a plain attr of the same name.
                    Integer at = table.indices.get(styleable + "_" + child);
                    int[] finalArray = table.arrays.get(styleable);
                    if (at != null && finalArray != null) childIds.put(child, finalArray[at]);
                    else if (child.equals("android_lStar")) childIds.put(child, ANDROID_LSTAR);
                    else if (table.ids.containsKey("attr/" + child)) childIds.put(child, table.ids.get("attr/" + child));
                }
                // A styleable with any unresolved child is left out entirely rather than written
                // with wrong indices.
                if (childIds.size() < children.size()) continue;
                // Sorting the ids meets binarySearch's precondition and gives each child its
                // index, e.g. a=0x7f010005 and b=0x01010000 sort to {0x01010000, 0x7f010005}, so b
                // is 0 and a is 1.
                int[] sorted = childIds.values().stream().mapToInt(Integer::intValue).sorted().toArray();
                StringBuilder b = types.computeIfAbsent("styleable", k -> new StringBuilder());
                b.append("    public static int[] ").append(styleable).append(" = {");
                for (int i = 0; i < sorted.length; i++) b.append(i == 0 ? "" : ", ").append(String.format("0x%08x", sorted[i]));
                b.append("};\n");
                childIds.forEach((child, id) -> b.append(String.format("    public static int %s_%s = %d;%n",
                    styleable, child, Arrays.binarySearch(sorted, id))));
            }
        }
        for (Map.Entry<String, Map<String, StringBuilder>> p : packages.entrySet()) {
            // Each package gets one R with a nested class per type, in TreeMap order.
            StringBuilder src = new StringBuilder("package " + p.getKey() + ";\n\npublic final class R {\n");
            p.getValue().forEach((type, fields) ->
                src.append("  public static final class ").append(type).append(" {\n").append(fields).append("  }\n"));
            // The package name becomes a directory path, e.g. androidx.core gives
            // androidx/core/R.java.
            Path file = out.resolve(p.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, src.append("}\n"));
        }
    }

    static void run(List<String> command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).inheritIO().start();
        // Tool output goes to the build's console through inheritIO; on a non-zero exit the
        // message names only the first two words of the command, e.g. "failed: aapt package".
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", command.subList(0, 2)));
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            // Sorting fixes the order in which AARs and C files are processed from run to run.
            return s.sorted().toList();
        }
    }

    static List<String> names(Path dir) throws IOException {
        return list(dir).stream().map(p -> p.getFileName().toString()).toList();
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.toList()) {
                Path out = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(out);
                else Files.copy(p, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts deeper paths before their parents, so each directory is already
            // empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
