/*
 * Extracts the AARs named in a dependency:list output. Each AAR line yields a file path and
 * group:artifact coordinates. Every nested jar in the AAR is streamed through unpackJar into the
 * classes directory, and for the named artifacts the res/ entries are copied out as well. A marker
 * file in the classes directory holds the listing that was last extracted, and a run whose listing
 * matches it returns at once.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Copies the classes of every AAR named in a dependency:list output file (classes.jar and libs/*.jar),
 * with their Kotlin module files, into a classes directory, so that javac, kotlinc and surefire see them, and the resources of the named
 * AARs (group:artifact) into <res-dir>/<artifact>/res, which the app packages with its own.
 * Usage: java ExtractAars.java <dependency-list-file> <classes-dir> <res-dir> [group:artifact ...]
 */
public class ExtractAars {
    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[1]);
        Path res = Paths.get(args[2]);
        List<String> packaged = List.of(args).subList(3, args.length);
        // The listing compared with the marker is the dependency lines plus the packaged list's
        // printed form, such as [g:lib], so a change to either one forces a full extraction.
        Path marker = out.resolve(".aars-extracted");
        List<String> lines = Files.readAllLines(Paths.get(args[0]));
        String listing = String.join("\n", lines) + "\n" + packaged;
        if (Files.exists(marker) && Files.readString(marker).equals(listing)) {
            return;
        }
        for (String line : lines) {
            int at = line.indexOf(":aar:");
            if (at < 0) {
                continue;
            }
            int start = line.indexOf(" -- module ");
            // The path is the text after the last colon before " -- module ", or before the line
            // end when that is absent, cut at the first space:
            // "g:lib:aar:1.0:compile:/repo/lib-1.0.aar -- module lib" gives /repo/lib-1.0.aar.
            String path = line.substring(line.lastIndexOf(':', start > 0 ? start : line.length()) + 1).trim();
            path = path.split(" ")[0];
            String[] coords = line.trim().split(":");
            // coords[0] and coords[1] are the group and the artifact; resOut is set only when that
            // pair was named on the command line, and null skips every res/ entry.
            Path resOut = packaged.contains(coords[0] + ":" + coords[1]) ? res.resolve(coords[1]) : null;
            try (ZipInputStream aar = new ZipInputStream(Files.newInputStream(Paths.get(path)))) {
                for (ZipEntry e; (e = aar.getNextEntry()) != null; ) {
                    String name = e.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unpackJar(aar, out);
                    } else if (resOut != null && name.startsWith("res/") && !e.isDirectory()) {
                        Path target = resOut.resolve(name);
                        Files.createDirectories(target.getParent());
                        // aapt here knows ids declared as <item type="id"> only, not as <id>.
                        Files.writeString(target, new String(aar.readAllBytes(), StandardCharsets.ISO_8859_1)
                                .replace("<id name=", "<item type=\"id\" name="), StandardCharsets.ISO_8859_1);
                    }
                }
            }
        }
        Files.createDirectories(out);
        // The marker is written only after every AAR was processed, so a run that throws part way
        // leaves the old marker or none, and the next run extracts again.
        Files.writeString(marker, listing);
    }

    private static void unpackJar(InputStream in, Path out) throws IOException {
        // The nested stream is not closed, because closing it would also close the AAR stream that
        // the caller is still iterating.
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            boolean kotlinModule = e.getName().startsWith("META-INF/") && e.getName().endsWith(".kotlin_module");
            // Keeps .class files outside META-INF, so classes under META-INF/versions are dropped,
            // and keeps the Kotlin module files under META-INF; parents are created per file, so
            // directory entries are skipped.
            if (e.isDirectory() || !kotlinModule && (!e.getName().endsWith(".class") || e.getName().startsWith("META-INF/"))) {
                continue;
            }
            Path target = out.resolve(e.getName());
            Files.createDirectories(target.getParent());
            Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
