// Build step run by Maven (exec-maven-plugin) with the JDK alone: unpacks each AAR into its own
// folder under target/aar, copies its classes into target/classes, then runs Debian's aapt to make
// R for the app and for every library package with resources, and the resource package that
// Robolectric loads (target/resources.ap_).
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class PrepareAndroid {
    public static void main(String[] args) throws Exception {
        Path aarRoot = Paths.get("target/aar"), classes = Paths.get("target/classes"), r = Paths.get("target/generated-sources/r");
        Files.createDirectories(classes);
        Files.createDirectories(r);
        List<String> command = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-A", "src/main/assets", "-J", r.toString(), "-F", "target/resources.ap_", "-S", "src/main/res"));
        List<String> packages = new ArrayList<>();
        for (String aar : args.length == 0 ? new String[0] : args[0].split(File.pathSeparator)) {
            if (aar.isEmpty()) continue;
            Path file = Paths.get(aar);
            // The folder keeps the group (three levels above the file): two AARs are called runtime-1.1.1.aar.
            Path dir = aarRoot.resolve(file.getParent().getParent().getParent().getFileName() + "-" + file.getFileName());
            unzip(file, dir);
            Path jar = dir.resolve("classes.jar");
            if (Files.exists(jar)) unzip(jar, classes);
            Path res = dir.resolve("res");
            if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) {
                command.add("-S");
                command.add(res.toString());
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")), "UTF-8"));
                if (m.find()) packages.add(m.group(1));
            }
        }
        if (!packages.isEmpty()) {
            command.add("--extra-packages");
            command.add(String.join(":", packages));
        }
        int status = new ProcessBuilder(command).inheritIO().start().waitFor();
        if (status != 0) throw new IllegalStateException("aapt failed with status " + status);
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = to.resolve(e.getName()).normalize();
                if (!out.startsWith(to)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
