/*
 * Generates an aapt public.xml that pins each resource to the number found in R.java sources. main
 * first splits its arguments into res folders and R files, then walks every res folder to record
 * which names each resource type defines. It then scans the R files line by line, pairing each
 * field with the class header above it. Lines for defined resources, and for every id field, go
 * into sorted sets and are written out in one pass, id declarations first.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Build step: writes res/values/public.xml so that aapt gives each resource the number that the
 * hand-written R.java files hold. Only resources defined in the given res folders are pinned; every
 * id of R.java is declared.
 * Usage: java PublicIds.java OUT RES_DIR... [-S RES_DIR]... -- R_JAVA...
 */
public class PublicIds {
    /**
     * CLASS and FIELD are tried on each R.java line separately, so a class header and a field on
     * the same line both count; FIELD accepts a hex value such as 0x7f040001 or a plain decimal
     * one.
     */
    static final Pattern CLASS = Pattern.compile("static final class (\\w+)");
    static final Pattern FIELD = Pattern.compile("static int (\\w+) = (0x[0-9a-fA-F]+|\\d+);");
    /**
     * VALUE captures the tag and the name of a values entry; ITEM accepts either attribute order,
     * filling groups 1 and 2 when type comes first and groups 3 and 4 when name comes first.
     */
    static final Pattern VALUE = Pattern.compile("<(string|color|style|integer|dimen|bool|array|string-array|integer-array|plurals|attr|declare-styleable)\\s+name=\"([^\"]+)\"");
    static final Pattern ITEM = Pattern.compile("<item\\s+type=\"(\\w+)\"\\s+name=\"([^\"]+)\"|<item\\s+name=\"([^\"]+)\"\\s+type=\"(\\w+)\"");

    public static void main(String[] args) throws IOException {
        Path out = Path.of(args[0]);
        List<Path> resDirs = new ArrayList<>();
        List<Path> rFiles = new ArrayList<>();
        boolean rs = false;
        // Example: out.xml res -S lib/res -- R.java gives resDirs [res, lib/res] and rFiles
        // [R.java]; -S is only skipped, so the folder after it is taken like any other res folder,
        // and every argument after -- is an R file.
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--")) rs = true;
            else if (args[i].equals("-S")) continue;
            else (rs ? rFiles : resDirs).add(Path.of(args[i]));
        }
        // type -> (R name -> resource name as written in res)
        Map<String, Map<String, String>> defined = new LinkedHashMap<>();
        for (Path res : resDirs) {
            try (Stream<Path> files = Files.walk(res)) {
                for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    String dir = f.getParent().getFileName().toString();
                    // The type is the folder name up to its first dash: drawable-hdpi gives
                    // drawable, values-es gives values.
                    String type = dir.split("-")[0];
                    String file = f.getFileName().toString();
                    if (type.equals("values")) {
                        String text = Files.readString(f, StandardCharsets.UTF_8);
                        Matcher m = VALUE.matcher(text);
                        while (m.find()) {
                            // string-array and integer-array also end in array, so all three are
                            // filed under the single type array that R uses.
                            String t = m.group(1).endsWith("array") ? "array" : m.group(1);
                            define(defined, t, m.group(2));
                        }
                        m = ITEM.matcher(text);
                        while (m.find()) {
                            if (m.group(1) != null) define(defined, m.group(1), m.group(2));
                            else define(defined, m.group(4), m.group(3));
                        }
                    } else {
                        // Outside values the resource name is the file name up to its first dot,
                        // so icon.9.png gives icon.
                        define(defined, type, file.substring(0, file.indexOf('.')));
                    }
                }
            }
        }
        // The TreeSets sort the output and collapse identical lines, so the same field seen in
        // several R files is written once.
        TreeSet<String> lines = new TreeSet<>();
        TreeSet<String> ids = new TreeSet<>();
        for (Path r : rFiles) {
            String type = null;
            for (String line : Files.readAllLines(r, StandardCharsets.UTF_8)) {
                Matcher c = CLASS.matcher(line);
                if (c.find()) type = c.group(1);
                Matcher f = FIELD.matcher(line);
                // Fields seen before any class header are skipped because type is still null; each
                // later class header replaces type for the fields below it.
                if (!f.find() || type == null) continue;
                String rName = f.group(1);
                String v = f.group(2);
                // Parsed as a long so that hex values above the int maximum still parse; %08x then
                // pads the value to eight hex digits.
                long id = v.startsWith("0x") ? Long.parseLong(v.substring(2), 16) : Long.parseLong(v);
                String name = defined.getOrDefault(type, Map.of()).get(rName);
                // id fields are kept under their R name whether or not the res folders define
                // them, and each also gets an item declaration so aapt knows the id exists.
                if (type.equals("id")) {
                    name = rName;
                    ids.add("    <item type=\"id\" name=\"" + name + "\"/>");
                }
                if (name != null) {
                    lines.add(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>", type, name, id));
                }
            }
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        ids.forEach(l -> sb.append(l).append('\n'));
        lines.forEach(l -> sb.append(l).append('\n'));
        sb.append("</resources>\n");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.toString(), StandardCharsets.UTF_8);
    }

    static void define(Map<String, Map<String, String>> defined, String type, String name) {
        // The key uses R's spelling, where dots become underscores, and the value keeps the
        // spelling public.xml needs: style Theme.App is stored as Theme_App -> Theme.App. A
        // repeated name replaces the earlier entry.
        defined.computeIfAbsent(type, k -> new LinkedHashMap<>()).put(name.replace('.', '_'), name);
    }
}
