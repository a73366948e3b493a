/*
 * Prepares Android resources and library classes for a build that calls aapt v1 directly. main
 * skips all work while the linked package is newer than every input. Otherwise it clears the
 * outputs and unpacks each AAR through unpack: jars go into class folders, and filtered, rewritten
 * resources go into per-library folders that are appended to one aapt command. That command links
 * everything and writes R sources for the app and each library package. Those sources are stripped
 * of doc comments and patched by putBackLStar, then the app R is checked against the committed one
 * and removed.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/** Build step: unpacks the AARs that dependency:copy put in target/aar*, links all resources with aapt, fixes the R sources. */
public class AarStep {
    /**
     * GEN receives aapt's R sources and LIBRES the unpacked library resources. The modification
     * time of AP, the linked package, marks the step as done.
     */
    static final Path T = Path.of("target"), GEN = T.resolve("generated-sources/r"), LIBRES = T.resolve("aar-res"), AP = T.resolve("tunnel.ap_");
    /**
     * HIGH_API captures the number of a trailing version qualifier; for example,
     * res/values-night-v31/ gives 31.
     */
    static final Pattern HIGH_API = Pattern.compile("^res/[^/]+-v(\\d+)/"), PKG = Pattern.compile("package=\"([^\"]+)\"");
    static final Pattern FIELD = Pattern.compile("int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+);"), CLASS = Pattern.compile("class (\\w+)");
    static final int LSTAR = 0x01010647;

    public static void main(String[] args) throws Exception {
        // Up to date only if AP exists and is newer than every file and folder under these inputs.
        // Because fail deletes AP, a failed run is never skipped next time.
        if (Files.exists(AP) && newest(Path.of("src/main/res"), Path.of("src/main/AndroidManifest.xml"), Path.of("src/main/java/com/quavivia/tunnel/R.java"), Path.of("tools"), T.resolve("aar"), T.resolve("aar-test")) < Files.getLastModifiedTime(AP).toMillis()) return;
        // Both folders are rebuilt from scratch, so nothing from an AAR that has since been
        // removed is left behind.
        delete(GEN);
        delete(LIBRES);
        Files.createDirectories(GEN);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-S", "src/main/res"));
        List<String> packages = new ArrayList<>();
        // list returns sorted paths, so the order of the -S folders and of the extra packages is
        // the same on every run.
        for (Path aar : list(T.resolve("aar"))) unpack(aar, T.resolve("classes"), cmd, packages);
        // Passing null cmd and packages means test AARs only have their jars extracted; none of
        // their resources are linked.
        for (Path aar : list(T.resolve("aar-test"))) unpack(aar, T.resolve("test-aar-classes"), null, null);
        // --extra-packages makes aapt also write an R.java for each library package named by
        // unpack.
        cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-J", GEN.toString(), "-F", AP.toString()));
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) fail("aapt failed");
        List<Path> rs;
        try (Stream<Path> s = Files.walk(GEN)) { rs = s.filter(p -> p.endsWith("R.java")).collect(Collectors.toList()); }
        for (Path r : rs) Files.writeString(r, putBackLStar(Files.readString(r).replaceAll("(?s)/\\*\\*.*?\\*/", "")));
        Path appR = GEN.resolve("com/quavivia/tunnel/R.java");
        Map<String, String> committed = fields(Files.readString(Path.of("src/main/java/com/quavivia/tunnel/R.java")));
        List<String> bad = new ArrayList<>();
        fields(Files.readString(appR)).forEach((k, v) -> {
            String c = committed.get(k);
            // Values are compared as decoded ints, so a difference in letter case does not count.
            // Names found on only one side are ignored.
            if (c != null && Integer.decode(c).intValue() != Integer.decode(v).intValue()) bad.add("R." + k + ": committed " + c + ", aapt " + v);
        });
        if (!bad.isEmpty()) fail("Committed R.java does not match the linked resources (pin them in public.xml):\n  " + String.join("\n  ", bad));
        // Deleting the generated copy leaves the committed R.java as the only app R.
        Files.delete(appR);
    }

    static void unpack(Path aar, Path classes, List<String> cmd, List<String> packages) throws IOException {
        // For example, foo-1.2.aar maps to aar-res/foo-1.2, and its entries keep their res/ prefix
        // below that.
        Path res = LIBRES.resolve(aar.getFileName().toString().replace(".aar", ""));
        boolean hasR = false;
        String pkg = null;
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // && binds tighter than ||, so this takes classes.jar or any .jar under libs/.
                if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) {
                    try (ZipInputStream jar = new ZipInputStream(z.getInputStream(e))) { unjar(jar, classes); }
                } else if (n.equals("R.txt")) {
                    // An R.txt with no bytes counts as no resources, so that library adds neither
                    // a package nor a -S folder.
                    hasR = z.getInputStream(e).read() >= 0;
                } else if (n.equals("AndroidManifest.xml")) {
                    Matcher m = PKG.matcher(new String(z.getInputStream(e).readAllBytes()));
                    if (m.find()) pkg = m.group(1);
                } else if (cmd != null && n.startsWith("res/") && keep(n)) {
                    byte[] b = z.getInputStream(e).readAllBytes();
                    // XML is rewritten as UTF-8 text; other files, such as images, are copied byte
                    // for byte.
                    write(res.resolve(n), n.endsWith(".xml") ? rewrite(n, new String(b, "UTF-8")).getBytes("UTF-8") : b);
                }
            }
        }
        if (cmd != null && hasR) packages.add(pkg);
        if (cmd != null && hasR && Files.isDirectory(res.resolve("res"))) cmd.addAll(List.of("-S", res.resolve("res").toString()));
    }

    static boolean keep(String n) {
        Matcher m = HIGH_API.matcher(n);
        // Paths without a version qualifier are kept. For example, values-v31 is dropped and
        // values-v21 is kept.
        return !m.find() || Integer.parseInt(m.group(1)) < 30;
    }

    /** Meaning-preserving rewrites that aapt v1 needs, and android:lStar (API 31) left out. */
    static String rewrite(String n, String x) {
        // Outside values folders, only "@id/ references change, becoming "@+id/.
        if (!n.startsWith("res/values")) return x.replace("\"@id/", "\"@+id/");
        // Turns <id .../> into an id item and a dimen ending in % into a dimen item, and removes
        // any android:lStar attr declaration.
        x = x.replaceAll("<id\\b([^>]*)/>", "<item type=\"id\"$1/>")
                .replaceAll("<dimen\\b([^>]*)>([^<]*%)</dimen>", "<item type=\"dimen\"$1>$2</item>")
                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
        // Strips format from each opening attr tag that names an android: attribute, so <attr
        // name="android:color" format="color"/> becomes <attr name="android:color"/>.
        return Pattern.compile("<attr\\b[^>]*name=\"android:[^>]*>").matcher(x)
                .replaceAll(m -> Matcher.quoteReplacement(m.group().replaceAll("\\s*format=\"[^\"]*\"", "")));
    }

    /** Puts android:lStar back into ColorStateListItem, in id order, shifting the indices after it. */
    static String putBackLStar(String r) {
        Matcher a = Pattern.compile("(int\\[\\] ColorStateListItem\\s*=\\s*\\{)([^}]*)\\}").matcher(r);
        if (!a.find()) return r;
        List<Integer> ids = new ArrayList<>();
        for (String s : a.group(2).split(",")) if (!s.isBlank()) ids.add(Integer.decode(s.trim()));
        int at = 0;
        while (at < ids.size() && ids.get(at) < LSTAR) at++;
        ids.add(at, LSTAR);
        String list = ids.stream().map(i -> String.format("0x%08x", i)).collect(Collectors.joining(", "));
        r = r.substring(0, a.start()) + a.group(1) + " " + list + " }" + r.substring(a.end());
        final int pos = at;
        // Every index field at or after pos moves up by one; for example, with pos 1, a field
        // equal to 1 becomes 2.
        r = Pattern.compile("(int ColorStateListItem_\\w+\\s*=\\s*)(\\d+);").matcher(r).replaceAll(m -> {
            int i = Integer.parseInt(m.group(2));
            return m.group(1) + (i >= pos ? i + 1 : i) + ";";
        });
        // The new index field goes in front of the first ColorStateListItem_ field.
        return r.replaceFirst("(public static (final )?int ColorStateListItem_)", "public static final int ColorStateListItem_android_lStar = " + pos + ";\n        $1");
    }

    static Map<String, String> fields(String r) {
        Map<String, String> f = new HashMap<>();
        String cls = "";
        for (String line : r.split("\n")) {
            Matcher c = CLASS.matcher(line), m = FIELD.matcher(line);
            // cls holds the name from the last line declaring a class, so keys take the form
            // "attr.foo".
            if (c.find()) cls = c.group(1);
            else if (m.find()) f.put(cls + "." + m.group(1), m.group(2));
        }
        return f;
    }

    static void unjar(ZipInputStream jar, Path dir) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            // Later jars overwrite files of the same name, because Files.write truncates existing
            // files.
            if (!e.isDirectory() && !n.startsWith("META-INF/MANIFEST") && !n.endsWith("module-info.class")) write(dir.resolve(n), jar.readAllBytes());
        }
    }

    static void write(Path p, byte[] b) throws IOException {
        Files.createDirectories(p.getParent());
        Files.write(p, b);
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
    }

    static long newest(Path... paths) throws IOException {
        long t = 0;
        // Paths that do not exist are ignored; with none found, the result is 0.
        for (Path p : paths) if (Files.exists(p)) try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.collect(Collectors.toList())) t = Math.max(t, Files.getLastModifiedTime(q).toMillis());
        }
        return t;
    }

    static void delete(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse order deletes children before the folders that hold them.
        try (Stream<Path> s = Files.walk(p)) { for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q); }
    }

    static void fail(String msg) throws IOException {
        Files.deleteIfExists(AP);
        System.err.println("AarStep: " + msg);
        System.exit(1);
    }
}
