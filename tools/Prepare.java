/*
 * Unpacks dependency AARs into the build's class folders, then runs aapt to generate the R classes
 * and a packaged resource file. main builds the aapt command first, and unpack appends each main
 * AAR's res folder as -S and collects its package name for --extra-packages, so R classes also
 * come out for those packages. Test AARs only have their classes extracted. The assets folder is
 * added when it exists, and a non-zero aapt exit fails the build step.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources: unpacks the support-library AARs that Maven copied,
 * puts their classes on the class paths and runs aapt once to make R and the resource apk.
 * Arguments: the project folder and the build folder.
 */
public class Prepare {

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path build = Paths.get(args[1]);
        // -f overwrites existing output, -m makes package folders under -J, and --auto-add-overlay
        // lets the later -S folders add resources that the first one lacks. The framework
        // resources are read from a fixed system path.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m",
                "--auto-add-overlay", "--no-version-vectors",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", build.resolve("generated-sources/r").toString(),
                "-F", build.resolve("resources.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        // Test AARs pass null for the command and package list, so their resources are never
        // added.
        unpack(build.resolve("aars-test"), build.resolve("test-classes"), build, null, null);
        // Main AARs append their -S folders after the project's own res, in file-name order.
        unpack(build.resolve("aars-main"), build.resolve("classes"), build, command, packages);
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            command.add("-A");
            command.add(base.resolve("src/main/assets").toString());
        }
        command.add("--extra-packages");
        // Colon-separated: for example, two AARs with packages a.b and c.d give "a.b:c.d".
        command.add(String.join(":", packages));
        // The -J output folder is made first so that aapt can write into it.
        Files.createDirectories(build.resolve("generated-sources/r"));
        // inheritIO sends aapt's output to this process's console, so it shows in the build log.
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + command);
        }
    }

    /** Unzips each AAR, its classes.jar and libs/*.jar into classes, and notes its res folder. */
    static void unpack(Path aars, Path classes, Path build, List<String> command,
                       List<String> packages) throws IOException {
        if (!Files.isDirectory(aars)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> s = Files.list(aars)) {
            // Sorting keeps the -S order, and with it the overlay order, the same on every run.
            files = s.filter(f -> f.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : files) {
            // For example, foo.aar is unpacked into aar/foo under the build folder.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = build.resolve("aar").resolve(name);
            unzip(aar, dir);
            List<Path> jars = new ArrayList<>();
            jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    s.filter(f -> f.toString().endsWith(".jar")).forEach(jars::add);
                }
            }
            for (Path jar : jars) {
                // An AAR with no classes.jar adds only the jars from its libs folder.
                if (Files.exists(jar)) {
                    unzip(jar, classes);
                }
            }
            Path res = dir.resolve("res");
            // A res folder with no files is left out, and the package name is read only when a res
            // folder is added.
            if (command != null && Files.isDirectory(res) && hasFiles(res)) {
                command.add("-S");
                command.add(res.toString());
                // Takes the first package="..." in the manifest; when none is found, the res
                // folder is still added but no extra package is.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) {
                    packages.add(m.group(1));
                }
            }
        }
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        }
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // Skips META-INF and module-info.class entries, which many jars carry, so
                // unzipping several jars into one folder copies only their classes and resources.
                if (n.startsWith("META-INF/") || n.endsWith("module-info.class")) {
                    continue;
                }
                Path out = to.resolve(n).normalize();
                // An entry whose normalized path leaves the target folder, such as "../x", is
                // skipped.
                if (!out.startsWith(to)) {
                    continue;
                }
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // REPLACE_EXISTING lets a later jar's copy of a file win. Files.copy reads
                    // only the current entry from the zip stream.
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
