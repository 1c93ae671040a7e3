// Build step run by Maven at generate-sources (JDK only): unzips the AARs that
// dependency:copy-dependencies put in target/aars/{main,test}, puts their classes in
// target/aar-classes/{main,test}, links src/main/res with their resources through Debian's aapt
// (R classes and target/resources.ap_) and writes the config Robolectric reads.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class PrepareAndroid {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath(), target = base.resolve("target");
        List<Path> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        for (String scope : new String[] {"main", "test"}) {
            Path aars = target.resolve("aars").resolve(scope);
            Path classes = target.resolve("aar-classes").resolve(scope);
            Files.createDirectories(classes);
            if (!Files.isDirectory(aars)) continue;
            for (Path aar : list(aars)) {
                Path out = target.resolve("aar").resolve(scope).resolve(aar.getFileName().toString().replace(".aar", ""));
                unzip(aar, out);
                for (Path jar : list(out)) if (jar.toString().endsWith(".jar")) unzip(jar, classes);
                Path libs = out.resolve("libs");
                if (Files.isDirectory(libs)) for (Path jar : list(libs)) unzip(jar, classes);
                Path res = out.resolve("res");
                if (scope.equals("main") && !aar.getFileName().toString().startsWith("support-") && Files.isDirectory(res) && list(res).size() > 0) {
                    fixForAapt(res, aar.getFileName().toString().startsWith("constraintlayout"));
                    resDirs.add(res);
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                            .matcher(Files.readString(out.resolve("AndroidManifest.xml")));
                    if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
                }
            }
        }
        Path gen = target.resolve("generated-sources").resolve("r");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) { cmd.add("-S"); cmd.add(res.toString()); }
        cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + target.resolve("resources.ap_")
                + "\nandroid_custom_package=com.veltetra.insapp\n");
    }

    static List<Path> list(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = to.resolve(e.getName()).normalize();
                if (!out.startsWith(to) || e.isDirectory()) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // aapt v1 reads neither <id name=.../>, android: attributes redeclared with a format in a
    // declare-styleable, nor "@id/" names that no values file declares.
    static void fixForAapt(Path res, boolean styleables) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String text = Files.readString(file), fixed = text;
                if (file.getParent().getFileName().toString().startsWith("values")) {
                    fixed = fixed.replaceAll("<id name=", "<item type=\"id\" name=");
                    if (styleables) fixed = fixStyleables(fixed);
                } else {
                    fixed = fixed.replace("\"@id/", "\"@+id/");
                }
                if (!fixed.equals(text)) Files.writeString(file, fixed);
            }
        }
    }

    static String fixStyleables(String text) {
        Matcher styleable = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>").matcher(text);
        StringBuilder out = new StringBuilder();
        while (styleable.find()) {
            Set<String> seen = new HashSet<>();
            Matcher attr = Pattern.compile("(?s)<attr\\s[^>]*?name=\"(android:[^\"]+)\"[^>]*?(?:/>|>.*?</attr>)")
                    .matcher(styleable.group());
            StringBuilder body = new StringBuilder();
            while (attr.find()) {
                attr.appendReplacement(body, seen.add(attr.group(1))
                        ? Matcher.quoteReplacement("<attr name=\"" + attr.group(1) + "\"/>") : "");
            }
            attr.appendTail(body);
            styleable.appendReplacement(out, Matcher.quoteReplacement(body.toString()));
        }
        styleable.appendTail(out);
        return out.toString();
    }
}
