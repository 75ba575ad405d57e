/*
 * Loads a native library, either from the APK's normal library directory or, when assets hold
 * native/index.txt, from a copy unpacked out of native/<lib>.xz into files/native. entry reads and
 * validates the library's index line. load reuses the unpacked copy while its length and stored
 * SHA-256 stamp match the index. Otherwise load unpacks into a .part file with the homm5xz code,
 * verifies its length and hash, moves it atomically into place and only then writes the stamp.
 * load is synchronized, so callers never share the .part file.
 */
package org.britevia.port;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Verifies and safely unpacks XZ-compressed native libraries. */
final class NativeLibrary {
  private NativeLibrary() {}

  /**
   * While native/index.txt exists, entry throws for an unlisted name, and that IOException makes
   * the result false before nativeLibraryDir is checked. Without the index, only nativeLibraryDir
   * counts.
   */
  static boolean available(Context c, String name) {
    try {
      return entry(c.getAssets(), System.mapLibraryName(name)) != null
          || new File(c.getApplicationInfo().nativeLibraryDir, System.mapLibraryName(name)).isFile();
    } catch (IOException ignored) {
      return false;
    }
  }

  /**
   * System.loadLibrary is used only when the index is absent. The entry fields are the name,
   * unpacked size, hex SHA-256, the block size passed as limit, and the comma-separated block
   * sizes.
   */
  static synchronized void load(Context c, String name) throws IOException {
    String lib = System.mapLibraryName(name);
    String[] entry = entry(c.getAssets(), lib);
    if (entry == null) {
      System.loadLibrary(name);
      return;
    }
    long size = Long.parseLong(entry[1]);
    File dir = new File(c.getFilesDir(), "native"), target = new File(dir, lib),
        digest = new File(dir, lib + ".sha256");
    String sha = entry[2];
    // The fast path compares only length and stamp and does not rehash the target; a stamp exists
    // only after a verified move.
    if (target.length() != size || !sha.equals(readStamp(digest))) {
      if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
      // With the stamp removed first, an interrupted unpack leaves no stamp, and the next call
      // unpacks again.
      if (digest.exists() && !digest.delete()) throw new IOException("cannot remove " + digest);
      File part = new File(dir, lib + ".part");
      if (part.exists() && !part.delete()) throw new IOException("cannot remove " + part);
      // Requires the unpacked size plus 1 MiB of headroom (1L << 20) free in the target directory.
      if (dir.getUsableSpace() < size + (1L << 20))
        throw new IOException("not enough space to unpack " + lib);
      String[] blockParts = entry[4].split(",");
      int[] blockSizes = new int[blockParts.length];
      for (int i = 0; i < blockSizes.length; ++i) blockSizes[i] = Integer.parseInt(blockParts[i]);
      System.loadLibrary("homm5xz");
      long start = SystemClock.elapsedRealtime();
      try {
        long written = nativeUnpack(c.getAssets(), "native/" + lib + ".xz", part.getAbsolutePath(),
            size, Integer.parseInt(entry[3]), blockSizes);
        // Both the byte count reported by nativeUnpack and the hash of the .part file must match
        // the index before the file is moved.
        if (written != size || !sha.equals(sha256(part)))
          throw new IOException(
              "invalid unpacked library: " + lib + " (" + written + " of " + size + ")");
        // The atomic move means the target name never holds a partly written file.
        Files.move(part.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING);
        try (FileOutputStream output = new FileOutputStream(digest)) {
          output.write(
              (sha + "\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII));
          // Syncing the stamp makes a recorded hash refer to a library that was already moved into
          // place.
          output.getFD().sync();
        }
      } finally {
        // Removes the .part file after any failure in the block above.
        if (part.exists()) part.delete();
      }
      Log.i("HeroesV", "native: " + lib + " unpacked and verified in "
          + (SystemClock.elapsedRealtime() - start) + " ms");
    }
    // Applied on both paths before loading.
    if (!target.setReadOnly()) throw new IOException("cannot make native library read-only: " + lib);
    System.load(target.getAbsolutePath());
  }

  /**
   * Returns "" when there is no stamp, and null for an empty file; neither equals a 64-character
   * hash.
   */
  private static String readStamp(File digest) throws IOException {
    if (!digest.isFile()) return "";
    try (BufferedReader r = new BufferedReader(new FileReader(digest))) {
      return r.readLine();
    }
  }

  /**
   * Streams the file in 64 KiB chunks and returns 64 lowercase hex characters, the same format the
   * index requires.
   */
  static String sha256(File f) throws IOException {
    try {
      MessageDigest d = MessageDigest.getInstance("SHA-256");
      try (InputStream in = new FileInputStream(f)) {
        byte[] b = new byte[1 << 16];
        for (int n; (n = in.read(b)) != -1;) d.update(b, 0, n);
      }
      StringBuilder s = new StringBuilder(64);
      for (byte x : d.digest()) s.append(String.format(java.util.Locale.ROOT, "%02x", x & 255));
      return s.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
  }

  /**
   * Returns null only when the index asset is absent, and uses the first line whose first token
   * matches. NumberFormatException is an IllegalArgumentException, so bad numbers also become
   * IOException. The block count must equal the ceiling of size over block size: 10000000 bytes
   * with 4194304-byte blocks gives 14194303 / 4194304 = 3 blocks. split with -1 keeps empty
   * pieces, so a trailing comma fails parsing.
   */
  private static String[] entry(AssetManager assets, String name) throws IOException {
    InputStream raw;
    try {
      raw = assets.open("native/index.txt");
    } catch (FileNotFoundException absent) {
      return null;
    }
    try (BufferedReader lines = new BufferedReader(new InputStreamReader(
             raw, java.nio.charset.StandardCharsets.US_ASCII))) {
      for (String line; (line = lines.readLine()) != null;) {
        String[] parts = line.trim().split(" ");
        if (!parts[0].equals(name)) continue;
        try {
          if (parts.length != 5 || !parts[2].matches("[0-9a-f]{64}"))
            throw new IllegalArgumentException();
          long unpacked = Long.parseLong(parts[1]);
          int blockSize = Integer.parseInt(parts[3]);
          String[] blocks = parts[4].split(",", -1);
          if (unpacked <= 0 || unpacked > Integer.MAX_VALUE || blockSize <= 0
              || blocks.length > 256
              || blocks.length
                  != (unpacked + blockSize - 1) / blockSize)
            throw new IllegalArgumentException();
          for (String block : blocks)
            if (Integer.parseInt(block) <= 0) throw new IllegalArgumentException();
        } catch (IllegalArgumentException e) {
          throw new IOException("invalid native index entry: " + name, e);
        }
        return parts;
      }
      throw new IOException("native library is missing from index: " + name);
    }
  }

  /**
   * Returns the number of bytes written to output.
   */
  private static native long nativeUnpack(
      AssetManager assets, String path, String output, long outputSize,
      int limit, int[] blockSizes);
}
