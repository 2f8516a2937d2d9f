import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Copies the classes of every AAR named in a dependency:list output file (classes.jar and libs/*.jar),
 * with their Kotlin module files, into a classes directory, so that javac, kotlinc and surefire see them,
 * and writes each AAR's R class from its R.txt into a source directory (a package whose R is checked in under src/main/java keeps that one).
 * Usage: java ExtractAars.java <dependency-list-file> <classes-dir> <r-sources-dir> <app-sources-dir>
 */
public class ExtractAars {
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[1]);
        Path rSources = Paths.get(args[2]);
        Path appSources = Paths.get(args[3]);
        Path marker = out.resolve(".aars-extracted");
        List<String> lines = Files.readAllLines(Paths.get(args[0]));
        String listing = String.join("\n", lines);
        if (Files.exists(marker) && Files.readString(marker).equals(listing)) {
            return;
        }
        for (String line : lines) {
            int at = line.indexOf(":aar:");
            if (at < 0) {
                continue;
            }
            int start = line.indexOf(" -- module ");
            String path = line.substring(line.lastIndexOf(':', start > 0 ? start : line.length()) + 1).trim();
            path = path.split(" ")[0];
            String pkg = null;
            String rTxt = null;
            try (ZipInputStream aar = new ZipInputStream(Files.newInputStream(Paths.get(path)))) {
                for (ZipEntry e; (e = aar.getNextEntry()) != null; ) {
                    String name = e.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unpackJar(aar, out);
                    } else if (name.equals("AndroidManifest.xml")) {
                        Matcher m = PACKAGE.matcher(new String(aar.readAllBytes(), StandardCharsets.UTF_8));
                        pkg = m.find() ? m.group(1) : null;
                    } else if (name.equals("R.txt")) {
                        rTxt = new String(aar.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
            }
            if (pkg != null && rTxt != null && !rTxt.isBlank()) {
                Path rel = Paths.get(pkg.replace('.', '/'), "R.java");
                if (!Files.exists(appSources.resolve(rel))) {
                    Files.createDirectories(rSources.resolve(rel).getParent());
                    Files.writeString(rSources.resolve(rel), rClass(pkg, rTxt));
                }
            }
        }
        Files.createDirectories(out);
        Files.writeString(marker, listing);
    }

    /** An R class with one nested class per resource type, its fields as R.txt lists them. */
    private static String rClass(String pkg, String rTxt) {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : rTxt.split("\n")) {
            String[] f = line.trim().split(" ", 4);
            if (f.length < 4) {
                continue;
            }
            String value = f[0].equals("int[]") ? "{" + f[3].replaceAll("[{}]", "") + "}" : f[3];
            types.computeIfAbsent(f[1], k -> new StringBuilder())
                    .append("    public static ").append(f[0]).append(' ').append(f[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, fields) -> java.append("  public static final class ").append(type).append(" {\n")
                .append(fields).append("  }\n"));
        return java.append("}\n").toString();
    }

    private static void unpackJar(InputStream in, Path out) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            boolean kotlinModule = e.getName().startsWith("META-INF/") && e.getName().endsWith(".kotlin_module");
            if (e.isDirectory() || !kotlinModule && (!e.getName().endsWith(".class") || e.getName().startsWith("META-INF/"))) {
                continue;
            }
            Path target = out.resolve(e.getName());
            Files.createDirectories(target.getParent());
            Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
