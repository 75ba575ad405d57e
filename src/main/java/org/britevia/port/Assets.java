/*
 * Copies asset subtrees from the APK into app-private storage and checks the user's original game
 * files against a manifest shipped with the image assets. install compares the APK's index.txt
 * with a stamp file written after a complete copy: an unchanged index skips the copy, and a
 * changed one wipes the directory and copies everything again. images and overlay build on install
 * and fall back to an external path or null when it reports nothing or fails. verifyOriginals
 * reads originals.txt from the image tree and checks the size and SHA-256 of exactly two required
 * files. The overloads without a game argument use "toe".
 */
package org.britevia.port;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** APK asset installation and verification of the required original files. */
final class Assets {
    private Assets() {}

    /** Thrown when a required original exists but does not match the manifest's size and digest. */
    static final class UnsupportedOriginalException extends IOException {
        /**
         * Manifest path of the mismatching file, relative to the game root.
         */
        final String path;

        UnsupportedOriginalException(String path, String message) {
            super(message);
            this.path = path;
        }
    }

    static void verifyOriginals(Context c, File root, String game) throws IOException {
        // Strict form: a size or digest mismatch is thrown rather than accepted.
        verifyOriginals(c, root, game, false);
    }

    /**
     * Each manifest line reads "path size sha256". With no manifest and no image assets this
     * returns without checking anything.
     */
    static void verifyOriginals(
            Context c, File root, String game, boolean acceptUnsupported) throws IOException {
        String manifest;
        try {
            manifest = new String(
                    read(c, Games.images(game) + "/originals.txt"), StandardCharsets.UTF_8);
        } catch (IOException missing) {
            // The manifest is mandatory whenever this edition carries image assets.
            if (carriesImages(c, game)) throw missing;
            return;
        }

        int required = 0;
        // Both required files are looked up under "bina1/" for "hof" and under "bin/" for every
        // other game.
        String barePrefix = "hof".equals(game) ? "bina1/" : "bin/";
        UnsupportedOriginalException unsupported = null;
        for (String entry : manifest.split("\n")) {
            if (entry.trim().isEmpty()) continue;
            String[] f = entry.trim().split(" ");
            // Each required file owns one bit: H5_Game.exe is 1 and granny2.dll is 2. Any other
            // path, a field count other than three, or a repeated path rejects the whole manifest.
            // Listing the exe and then the dll gives 0|1 = 1, then 1|2 = 3.
            int bit = f[0].equals(barePrefix + "H5_Game.exe") ? 1
                    : f[0].equals(barePrefix + "granny2.dll") ? 2 : 0;
            if (f.length != 3 || bit == 0 || (required & bit) != 0) {
                throw new IOException("Invalid original-image manifest: " + game);
            }
            File file = Games.child(root, f[0]);
            // A null from Games.child is reported the same way as an absent or unreadable file.
            if (file == null || !file.isFile() || !file.canRead()) {
                throw new IOException("Required original file is missing: "
                        + filePath(root, f[0]) + " (expected " + Games.title(game) + ' '
                        + Games.version(game) + ')');
            }
            try {
                long expectedSize = Long.parseLong(f[1]);
                long actualSize = file.length();
                // The size must be positive and the digest exactly 64 lowercase hex characters.
                // These checks happen before hashing, so a bad manifest is never reported as a bad
                // file.
                if (expectedSize <= 0 || !f[2].matches("[0-9a-f]{64}")) {
                    throw new IOException("Invalid original-image manifest: " + game);
                }
                // An empty file gets its own message and is not hashed.
                if (actualSize == 0) {
                    throw new IOException("Required original file is empty: "
                            + file.getAbsolutePath());
                }
                String digest = NativeLibrary.sha256(file);
                // Only the first mismatch is kept; it is thrown after the whole manifest is checked.
                if ((actualSize != expectedSize || !f[2].equals(digest))
                        && unsupported == null) {
                    unsupported = new UnsupportedOriginalException(f[0],
                        "Unsupported original file: " + f[0] + " (expected " + Games.title(game)
                            + ' ' + Games.version(game) + ")\n" + file.getAbsolutePath()
                            + "\nExpected: " + expectedSize + " bytes, SHA-256 " + f[2]
                            + "\nFound: " + actualSize + " bytes, SHA-256 " + digest
                            + "\nRestore this edition's original file from its installation; do not"
                            + " combine different editions' binaries.");
                }
            } catch (NumberFormatException invalid) {
                // A non-numeric size field ends up here as an IOException.
                throw new IOException("Invalid original-image size: " + f[0], invalid);
            }
            // The bit is recorded even after a mismatch, so a mismatch alone never makes the
            // manifest incomplete.
            required |= bit;
        }
        // Any value other than 3 means one of the two required entries never appeared.
        if (required != 3) {
            throw new IOException("Incomplete original-image manifest: " + game);
        }
        // acceptUnsupported lets mismatched files through, but missing, empty or malformed entries
        // have already thrown.
        if (unsupported != null && !acceptUnsupported) throw unsupported;
    }

    private static String filePath(File root, String relative) {
        return new File(root, relative).getAbsolutePath();
    }

    /** The image mount installed from the APK, or the same path under the fallback directory. */
    static File images(Context c, File externalFallback) {
        return images(c, externalFallback, "toe");
    }

    /**
     * If the APK has no such subtree, or the install fails (this is only logged), this returns the
     * path under externalFallback without checking that it exists.
     */
    static File images(Context c, File externalFallback, String game) {
        String root = Games.images(game);
        File internal = new File(c.getFilesDir(), root);
        try { if (install(c, root, internal)) return internal; }
        catch (IOException e) { Log.w("HeroesV", "images: " + e); }
        return new File(externalFallback, root);
    }

    /**
     * Returns the overlay mount installed from the APK, or null when the APK carries none or it
     * cannot be installed. The intro movie is copied in when {@code present} and removed otherwise.
     */
    static File overlay(Context c, boolean present) {
        return overlay(c, present, "toe");
    }

    static File overlay(Context c, boolean present, String game) {
        String root = Games.overlay(game);
        File dir = new File(c.getFilesDir(), root);
        try {
            // A false result means the APK has no overlay subtree, so there is nothing to mount.
            if (!install(c, root, dir)) return null;

            File movie = new File(dir, "video/" + Games.intro(game));
            // The intro movie comes from a separate asset directory and is copied again on every
            // call with present set, even when install skipped the copy.
            if (present) {
                movie.getParentFile().mkdirs();
                copy(c, "overlay-intro" + Games.suffix(game) + "/" + Games.intro(game), movie);
            } else if (movie.exists() && !movie.delete()) {
                Log.w("HeroesV", "overlay: cannot remove " + movie);
            }
            return dir;
        } catch (IOException e) { Log.w("HeroesV", "overlay: " + e); return null; }
    }

    /** True when this build carries image assets for the game. */
    static boolean carriesImages(Context c) {
        return carriesImages(c, "toe");
    }

    static boolean carriesImages(Context c, String game) {
        return carries(c, Games.images(game) + "/index.txt");
    }

    /**
     * An asset counts as present only if it can be opened. Any IOException is taken to mean it is
     * absent.
     */
    private static boolean carries(Context c, String asset) {
        try { c.getAssets().open(asset).close(); return true; }
        catch (IOException e) { return false; }
    }

    /** True when the native library is available and the assets the game needs are present. */
    static boolean runtimeAvailable(Context c, File root, String game) {
        if (!NativeLibrary.available(c, Games.library(game))) return false;
        // Editions with image assets also need the overlay index. Without image assets, only "toe"
        // qualifies, and only when lifted/fmod.dll exists under root.
        if (carriesImages(c, game)) return carries(c, Games.overlay(game) + "/index.txt");
        return "toe".equals(game) && new File(root, "lifted/fmod.dll").isFile();
    }

    /**
     * Installs the APK subtree unless the stamped index already matches the APK's index.
     * Returns false when the APK carries no such subtree.
     */
    private static boolean install(Context c, String root, File dir) throws IOException {
        String index;
        try {
            // An absent index means the APK has no such subtree, so false is returned rather than
            // an exception.
            index = new String(read(c, root + "/index.txt"), StandardCharsets.UTF_8);
        } catch (IOException absent) {
            return false;
        }
        File stamp = new File(dir, ".apk-index");
        // The stored index must match exactly, so any change to the APK's index, even in
        // whitespace, triggers a full reinstall.
        if (stamp.isFile()
                && new String(readFile(stamp), StandardCharsets.UTF_8).equals(index)) return true;

        // Wiping first removes stale files and the old stamp. An interrupted install therefore
        // leaves no stamp and is redone on the next call.
        delete(dir);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        int n = 0;
        for (String line : index.split("\n")) {
            String rel = line.trim().split(" ")[0];          // the first field is the relative path
            // Blank lines and any path containing ".." are skipped, which keeps every copy inside
            // dir.
            if (rel.isEmpty() || rel.contains("..")) continue;
            File to = new File(dir, rel);
            File parent = to.getParentFile();
            if (parent == null || parent.isDirectory() || parent.mkdirs()) {
                copy(c, root + "/" + rel, to);
                n++;
            } else {
                throw new IOException("cannot create " + parent);
            }
        }
        // The stamp is written only after every file has been copied; it is what marks the install
        // as complete.
        try (FileOutputStream out = new FileOutputStream(stamp)) {
            out.write(index.getBytes(StandardCharsets.UTF_8));
        }
        Log.i("HeroesV", root + ": " + n + " files copied from the APK to " + dir);
        return true;
    }

    /** Recursive delete that never follows a symlink. */
    private static void delete(File f) {
        // A symlinked directory is not descended into, so f.delete() below removes only the link
        // and leaves its target alone.
        if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) delete(k);
        }
        // The result is ignored. Anything left behind surfaces later as a mkdirs or renameTo
        // failure.
        f.delete();
    }

    /** Copies one APK asset through a temporary file so a half-written file is never visible at `to`. */
    private static void copy(Context c, String from, File to) throws IOException {
        File tmp = new File(to.getPath() + ".part");
        try (InputStream in = c.getAssets().open(from);
             FileOutputStream out = new FileOutputStream(tmp)) {
            byte[] b = new byte[65536];
            // Copying stops as soon as read returns 0 or -1.
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        }
        // If the rename fails, the .part file is left in place and the call throws.
        if (!tmp.renameTo(to)) throw new IOException("cannot write " + to);
    }

    private static byte[] read(Context c, String asset) throws IOException {
        try (InputStream in = c.getAssets().open(asset)) { return drain(in); }
    }

    private static byte[] readFile(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) { return drain(in); }
    }

    private static byte[] drain(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[16384];
        // Reading stops at the first read that returns 0 or -1.
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }
}
