package org.britevia.port;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** Edition ids and the per-edition names, paths and install checks derived from them. */
public final class Games {
    public static final String[] IDS = {"vanilla", "hof", "toe"};

    private Games() {}

    public static boolean valid(String id) {
        return java.util.Arrays.asList(IDS).contains(id);
    }

    // Unknown ids throw instead of silently sharing another edition's storage names.
    static String suffix(String id) {
        if (!valid(id)) throw new IllegalArgumentException("Unknown game: " + id);
        return "toe".equals(id) ? "" : "-" + id;
    }

    public static String title(String id) {
        return "vanilla".equals(id) ? "Heroes of Might and Magic V" :
                "hof".equals(id) ? "Hammers of Fate" : "Tribes of the East";
    }

    static String version(String id) {
        return "vanilla".equals(id) ? "1.6" : "hof".equals(id) ? "2.1" : "3.1";
    }

    static String library(String id) {
        return "britevia" + suffix(id).replace('-', '_');
    }

    // Per-game storage names: saves, UI preferences, images, overlay, cache and the first-launch marker.
    // Tribes of the East keeps the unsuffixed names.
    static String pathKey(String id) { return "game" + suffix(id); }
    static String userdata(String id) { return "userdata" + suffix(id); }
    static String preferences(String id) { return "port_settings" + suffix(id); }
    static String images(String id) { return "lifted" + suffix(id); }
    static String overlay(String id) { return "overlay" + suffix(id); }
    static String cache(String id) { return "gl" + suffix(id); }
    static String marker(String id) { return "game-started" + suffix(id); }

    // Tribes of the East runs in the base process; the other editions get a ":<id>" subprocess.
    static String process(String base, String id) {
        return base + ("toe".equals(id) ? "" : ":" + id);
    }

    // Vanilla uses intro.xml; the addons use intro_a1.xml.
    static String intro(String id) {
        return "vanilla".equals(id) ? "intro.xml" : "intro_a1.xml";
    }

    /** When exactly one profile folder (not a symbolic link) holds the edition's user config, sets
     * profile_name in the edition's global config to that folder's name. Names that contain line breaks
     * or cannot be written in windows-1251 are left alone. */
    static void selectSingleProfile(File userdata, String id) throws IOException {
        suffix(id);
        String secondarySuffix = "toe".equals(id) ? "_a2" : "hof".equals(id) ? "_a1" : "";
        String documentPath = "Documents/My Games/" + ("toe".equals(id)
                ? "Heroes of Might and Magic V \u2014 Tribes of the East/Profiles"
                : "Heroes of Might and Magic V/" + ("hof".equals(id) ? "Hammers of Fate/" : "") + "Profiles");
        File profiles = child(userdata, documentPath);
        File[] folders = profiles == null ? null : profiles.listFiles(File::isDirectory);
        if (folders == null) return;
        File selected = null;
        for (File folder : folders) {
            File user = child(folder, "user" + secondarySuffix + ".cfg");
            if (Files.isSymbolicLink(folder.toPath()) || user == null || !user.isFile()) continue;
            if (selected != null) return;
            selected = folder;
        }
        if (selected == null) return;
        String name = selected.getName();
        Charset cp1251 = Charset.forName("windows-1251");
        if (name.indexOf('\r') >= 0 || name.indexOf('\n') >= 0 || !cp1251.newEncoder().canEncode(name)) return;
        File global = child(profiles, "global" + secondarySuffix + ".cfg");
        if (global == null) global = new File(profiles, "global" + secondarySuffix + ".cfg");
        if (global.length() > 1L << 20) throw new IOException("Profile selection file is too large");
        String text = global.isFile()
                ? new String(Files.readAllBytes(global.toPath()), StandardCharsets.ISO_8859_1) : "";
        String replacement = "setvar profile_name = " +
                new String(name.getBytes(cp1251), StandardCharsets.ISO_8859_1);
        java.util.regex.Matcher setting = java.util.regex.Pattern
                .compile("(?m)^[ \\t]*setvar[ \\t]+profile_name[ \\t]*=[^\\r\\n]*")
                .matcher(text);
        String separator = text.contains("\r\n") ? "\r\n" : "\n";
        String updated = setting.find()
                ? setting.replaceAll(java.util.regex.Matcher.quoteReplacement(replacement))
                : text + (text.isEmpty() || text.endsWith("\n") ? "" : separator) + replacement + separator;
        if (updated.equals(text)) return;
        File temporary = File.createTempFile("profile-", ".cfg", profiles);
        try {
            Files.write(temporary.toPath(), updated.getBytes(StandardCharsets.ISO_8859_1));
            Files.move(temporary.toPath(), global.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            temporary.delete();
        }
    }

    static String[] required(String id) {
        suffix(id); // validate
        if ("hof".equals(id))
            return new String[]{"bina1/H5_Game.exe", "data/data.pak", "dataa1/a1-data.pak", "dataa1/a1p1-data.pak"};
        if ("vanilla".equals(id))
            return new String[]{"bin/H5_Game.exe", "data/data.pak", "data/p3c-data.pak", "DataLS/p6-data.pak"};
        return new String[]{"bin/H5_Game.exe", "data/data.pak", "data/a2p1-data.pak"};
    }

    static File child(File root, String relative) {
        for (String part : relative.split("/")) {
            if (root == null) return null;
            File exact = new File(root, part);
            if (exact.exists()) { root = exact; continue; }
            // Fall back to the first case-insensitive match among the entries.
            File[] siblings = root.listFiles();
            File found = null;
            if (siblings != null) for (File sibling : siblings)
                if (sibling.getName().equalsIgnoreCase(part)) { found = sibling; break; }
            root = found;
        }
        return root;
    }

    static boolean installed(File root, String id) {
        if (root == null || !root.isDirectory()) return false;
        for (String path : required(id)) {
            File file = child(root, path);
            if (file == null || !file.isFile() || !file.canRead()) return false;
        }
        return true;
    }

    /** Non-null description when {@code root}, chosen for {@code id}, overlaps another edition's root in
     *  {@code installs} with Tribes of the East on either side, or holds another edition's archives in
     *  a way that mixes Tribes of the East with the base game; null otherwise.
     *  @param installs edition id to its detected root. */
    static String conflict(File root, String id, java.util.Map<String, File> installs) {
        if (root == null) return null;
        try {
            String chosen = root.getCanonicalPath();
            for (java.util.Map.Entry<String, File> entry : installs.entrySet()) {
                File other = entry.getValue();
                if (entry.getKey().equals(id) || other == null) continue;
                // Only pairs involving Tribes of the East are compared.
                if (!"toe".equals(id) && !"toe".equals(entry.getKey())) continue;
                String canonical = other.getCanonicalPath();
                boolean nested = chosen.equals(canonical)
                        || chosen.startsWith(canonical + File.separator)
                        || canonical.startsWith(chosen + File.separator);
                if (nested) return title(id) + " / " + title(entry.getKey()) + ": "
                        + chosen + " / " + canonical;
            }
            // A Tribes of the East tree chosen for another edition.
            if (!"toe".equals(id) && child(root, "data/a2p1-data.pak") != null)
                return title(id) + " / " + title("toe") + ": " + chosen;
            // Base-game archives in a tree chosen for Tribes of the East.
            if ("toe".equals(id) && (child(root, "data/p3c-data.pak") != null
                    || child(root, "DataLS/p6-data.pak") != null))
                return title(id) + " / " + title("vanilla") + ": " + chosen;
            return null;
        } catch (IOException e) { return e.getMessage(); }
    }

    public static List<String> editions(File root) {
        List<String> found = new ArrayList<>();
        for (String id : IDS) if (installed(root, id)) found.add(id);
        return found;
    }

    /** Returns the chosen directory, or the nearest of up to three of its parents, when it holds an
     *  install; otherwise every install found below the chosen directory. */
    public static List<File> discover(File chosen) {
        List<File> results = new ArrayList<>();
        File direct = chosen;
        for (int i = 0; i <= 3 && direct != null; i++, direct = direct.getParentFile()) {
            if (!editions(direct).isEmpty()) { results.add(direct); return results; }
        }

        if (chosen == null || !chosen.isDirectory()) return results;
        String root;
        try {
            root = chosen.getCanonicalPath();
        } catch (IOException ignored) {
            return results;
        }
        String rootPrefix = root.endsWith(File.separator) ? root : root + File.separator;

        // Breadth-first, bounded to 512 directories and depth 4; installs are not descended into and
        // directories resolving outside the chosen one are skipped.
        java.util.ArrayDeque<File> pending = new java.util.ArrayDeque<>();
        java.util.ArrayDeque<Integer> depths = new java.util.ArrayDeque<>();
        java.util.HashSet<String> seen = new java.util.HashSet<>();
        pending.add(chosen);
        depths.add(0);
        int examined = 0;
        while (!pending.isEmpty() && examined++ < 512) {
            File current = pending.removeFirst();
            int depth = depths.removeFirst();
            try {
                String canonical = current.getCanonicalPath();
                if (!canonical.equals(root) && !canonical.startsWith(rootPrefix)) continue;
                if (!seen.add(canonical)) continue;
            } catch (IOException e) {
                continue;
            }
            if (!editions(current).isEmpty()) {
                results.add(current);
                continue;
            }
            if (depth >= 4) continue;
            File[] children = current.listFiles(File::isDirectory);
            if (children == null) continue;
            java.util.Arrays.sort(children);
            for (File child : children) {
                if (child.getName().startsWith(".")) continue;
                pending.add(child);
                depths.add(depth + 1);
            }
        }
        return results;
    }
}
