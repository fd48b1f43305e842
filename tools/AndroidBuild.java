/*
 * Build helper run by Maven (exec-maven-plugin, generate-sources) with Java's single-file launcher:
 *   java tools/AndroidBuild.java <target dir> <framework-res.apk>
 * Maven puts no AAR on a class path, so this unpacks each AAR listed in target/aars-main.txt and
 * target/aars-test.txt (written by dependency:build-classpath) and copies its classes.jar and
 * libs/*.jar into target/classes or target/test-classes. Then one aapt run makes R.java for the app
 * and every library package plus the resource package, and Robolectric's test config is written.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AndroidBuild {

    /**
     * Paths resolve against the working folder, so the run must start in the project root that
     * holds src/main/AndroidManifest.xml; both arguments are required, and a missing one throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        Path base = Path.of("").toAbsolutePath();
        Path manifest = base.resolve("src/main/AndroidManifest.xml");

        // Both unpack calls fill these lists, the main AARs first, so their resource folders and
        // packages come before the test ones in the aapt command.
        List<Path> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        unpack(target, "aars-main.txt", target.resolve("classes"), resDirs, packages);
        unpack(target, "aars-test.txt", target.resolve("test-classes"), resDirs, packages);

        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        Path apk = target.resolve("wfbattery.ap_");
        // The app's own res folder is the first -S, and aapt gives the leftmost folder precedence
        // where names collide; -m writes R.java under its package path inside -J, and -F writes
        // the resource package that the test config names below.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-I", frameworkRes,
                "-J", rDir.toString(), "-F", apk.toString(), "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        // Each listed package gets its own R.java; for example, packages a.b and c.d are passed as
        // "a.b:c.d".
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        // inheritIO shows aapt's output in the build log, and a non-zero exit stops here, before
        // the test config is written.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // Points the tests at the same manifest and resource package that the aapt run above used.
        Path config = target.resolve("generated-test-resources/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk + "\n"
                + "android_merged_manifest=" + manifest + "\n"
                + "android_custom_package=com.wf.wfbattery\n");
    }

    /** Unpacks every AAR of the list into target/aars/NAME and its jars' classes into classesDir. */
    static void unpack(Path target, String list, Path classesDir, List<Path> resDirs, List<String> packages)
            throws IOException {
        // A missing or blank list means no AARs for that scope, and the lists stay unchanged.
        Path listFile = target.resolve(list);
        if (!Files.exists(listFile)) {
            return;
        }
        String paths = Files.readString(listFile).trim();
        if (paths.isEmpty()) {
            return;
        }
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        // The list is one line of paths joined by the platform separator, ':' or ';'.
        for (String aar : paths.split(File.pathSeparator)) {
            Path aarPath = Path.of(aar);
            // Two AARs are both named runtime-1.1.1.aar, so the folder also takes the group folder.
            String name = aarPath.getParent().getParent().getParent().getFileName() + "-"
                    + aarPath.getFileName().toString().replace(".aar", "");
            Path dir = target.resolve("aars").resolve(name);
            extract(aarPath, dir);
            List<Path> jars = new ArrayList<>();
            // An AAR without classes.jar still passes its libs jars and resources on.
            if (Files.exists(dir.resolve("classes.jar"))) {
                jars.add(dir.resolve("classes.jar"));
            }
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (var stream = Files.list(dir.resolve("libs"))) {
                    stream.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                }
            }
            // All jars of one scope unpack into the same folder, so a class found in two jars
            // keeps the copy extracted last.
            for (Path jar : jars) {
                extract(jar, classesDir);
            }
            Path res = dir.resolve("res");
            // Only a non-empty res folder joins the aapt run; its package comes from the first
            // package="..." attribute in the AAR manifest, is added once however many AARs share
            // it, and is skipped when the manifest has no such attribute.
            if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) {
                resDirs.add(res);
                Matcher m = pkg.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find() && !packages.contains(m.group(1))) {
                    packages.add(m.group(1));
                }
            }
        }
    }

    /**
     * Copies each entry of the archive into dir, replacing files that are already there.
     */
    static void extract(Path zip, Path dir) throws IOException {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            Enumeration<? extends ZipEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // normalize and the startsWith check skip names that climb out of dir with "..",
                // and no META-INF entry is copied.
                Path out = dir.resolve(entry.getName()).normalize();
                if (!out.startsWith(dir) || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Parent folders are made here because a zip need not hold directory entries
                    // for them.
                    Files.createDirectories(out.getParent());
                    try (InputStream in = file.getInputStream(entry)) {
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
