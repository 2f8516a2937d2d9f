/*
 * Generates R.java sources for library AARs. main first runs aapt on the packaged APK and collects
 * each resource's id keyed by "type name". It then walks the AAR lines of the dependency list,
 * reads each AAR's manifest package and R.txt, and hands them with that id map to rClass. rClass
 * returns the class text, which main writes unless the app sources already hold an R.java for that
 * package.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Writes each AAR's R class from its R.txt into a source directory (a package whose R is checked in under
 * src/main/java keeps that one). As in an Android build, a resource that the app's packaged resource table
 * holds gets that table's id (styleable arrays too, by their attribute names); any other keeps R.txt's value.
 * Usage: java LibraryR.java <dependency-list-file> <resources-apk> <r-sources-dir> <app-sources-dir>
 */
public class LibraryR {
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Captures the hex id, the type and the name from a line such as "spec resource 0x7f080001
     * pkg:drawable/icon: ...".
     */
    private static final Pattern SPEC = Pattern.compile("spec resource (0x[0-9a-f]+) [^:]+:([^/]+)/(\\S+):");

    public static void main(String[] args) throws IOException, InterruptedException {
        Map<String, String> ids = new HashMap<>();
        Process aapt = new ProcessBuilder("aapt", "dump", "resources", args[1]).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot stall aapt; stderr is merged
        // in, and its lines are kept only if they match SPEC.
        for (String line : new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            Matcher m = SPEC.matcher(line);
            if (m.find()) {
                // Dots become underscores to match R.txt field names, so a style named Theme.Main
                // is keyed "style Theme_Main".
                ids.put(m.group(2) + " " + m.group(3).replace('.', '_'), m.group(1));
            }
        }
        if (aapt.waitFor() != 0) {
            throw new IOException("aapt dump failed for " + args[1]);
        }
        Path rSources = Paths.get(args[2]);
        Path appSources = Paths.get(args[3]);
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            if (!line.contains(":aar:")) {
                continue;
            }
            int start = line.indexOf(" -- module ");
            String path = line.substring(line.lastIndexOf(':', start > 0 ? start : line.length()) + 1).trim().split(" ")[0];
            try (ZipFile aar = new ZipFile(path)) {
                ZipEntry manifest = aar.getEntry("AndroidManifest.xml");
                ZipEntry rTxt = aar.getEntry("R.txt");
                if (manifest == null || rTxt == null) {
                    continue;
                }
                Matcher m = PACKAGE.matcher(new String(aar.getInputStream(manifest).readAllBytes(), StandardCharsets.UTF_8));
                String text = new String(aar.getInputStream(rTxt).readAllBytes(), StandardCharsets.UTF_8);
                if (!m.find() || text.isBlank()) {
                    continue;
                }
                Path rel = Paths.get(m.group(1).replace('.', '/'), "R.java");
                if (!Files.exists(appSources.resolve(rel))) {
                    String java = rClass(m.group(1), text, ids);
                    Path target = rSources.resolve(rel);
                    // Writing only changed content leaves an unchanged file and its timestamp
                    // alone.
                    if (!Files.exists(target) || !Files.readString(target).equals(java)) {
                        Files.createDirectories(target.getParent());
                        Files.writeString(target, java);
                    }
                }
            }
        }
    }

    /** An R class with one nested class per resource type, its fields as R.txt lists them, ids from the table. */
    private static String rClass(String pkg, String rTxt, Map<String, String> ids) {
        Map<String, String[]> arrays = new HashMap<>();
        for (String line : rTxt.split("\n")) {
            // R.txt lines have four space-separated fields: type, class, name and value. The limit
            // of 4 keeps an array value such as "{ 0x7f040001, 0x0 }" whole, and that value is
            // stored as [0x7f040001, 0x0].
            String[] f = line.trim().split(" ", 4);
            if (f.length == 4 && f[0].equals("int[]")) {
                arrays.put(f[2], f[3].replaceAll("[{} ]", "").split(","));
            }
        }
        for (String line : rTxt.split("\n")) {
            String[] f = line.trim().split(" ", 4);
            if (f.length < 4 || !f[0].equals("int") || !f[1].equals("styleable")) {
                continue;
            }
            String array = null;
            for (String name : arrays.keySet()) {
                // The longest array name that prefixes the entry followed by an underscore wins,
                // so with arrays View and View_Layout the entry View_Layout_gravity belongs to
                // View_Layout and names attribute gravity.
                if (f[2].startsWith(name + "_") && (array == null || name.length() > array.length())) {
                    array = name;
                }
            }
            String[] values = array == null ? null : arrays.get(array);
            int index = Integer.parseInt(f[3]);
            // Only 0x0 slots are filled, and they are changed in place in the arrays map, so the
            // third pass prints them. With the table holding 0x7f040012 for attr gravity, entry
            // View_Layout_gravity 0 turns {0x0} into {0x7f040012}; an attribute the table lacks
            // stays 0x0.
            if (values != null && index < values.length && values[index].equals("0x0")) {
                values[index] = ids.getOrDefault("attr " + f[2].substring(array.length() + 1), "0x0");
            }
        }
        // The TreeMap orders the nested classes by type name while fields keep R.txt order, so the
        // same inputs always give the same text for the comparison in main.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : rTxt.split("\n")) {
            String[] f = line.trim().split(" ", 4);
            if (f.length < 4) {
                continue;
            }
            // Arrays print their patched values, styleable ints keep their R.txt index, and other
            // ints take the table's id when it has one.
            String value = f[0].equals("int[]") ? "{" + String.join(", ", arrays.get(f[2])) + "}"
                    : f[1].equals("styleable") ? f[3] : ids.getOrDefault(f[1] + " " + f[2], f[3]);
            // The fields are not final, so javac does not inline their values into the classes
            // that use them.
            types.computeIfAbsent(f[1], k -> new StringBuilder())
                    .append("    public static ").append(f[0]).append(' ').append(f[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, fields) -> java.append("  public static final class ").append(type).append(" {\n")
                .append(fields).append("  }\n"));
        return java.append("}\n").toString();
    }
}
