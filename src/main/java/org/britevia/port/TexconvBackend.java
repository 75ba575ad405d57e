/*
 * Adapts the launcher's TextureBackend interface to Textures. scan copies a Textures.Status into a
 * Scan. convert, undo and removeOriginals each run one Textures.Job synchronously through run,
 * returning 0 on success, 1 on failure (see message) and 2 on cancel. cancel and progress read the
 * latest job through a volatile field, so another thread can call them while run blocks.
 */
package org.britevia.port;

import java.io.File;

import org.britevia.port.launcher.TextureBackend;

/** Implements the shared texture converter in terms of Textures. */
public final class TexconvBackend implements TextureBackend {
  /**
   * Last started job; run also publishes it as Textures.current.
   */
  private volatile Textures.Job job;
  private volatile String message = "";

  @Override public Scan scan(File game) {
    Textures.Status status = Textures.scan(game);
    Scan out = new Scan();
    out.failure = status.failure;
    if (status.failure != null) return out;
    out.textures = status.textures;
    out.bytes = status.bytes;
    out.converted = status.converted;
    out.convertedTextures = status.convertedTextures;
    out.convertedBytes = status.convertedBytes;
    out.originalsRemoved = status.originalsRemoved;
    // removable is reported only when something is converted and removal is pending; otherwise it
    // is 0.
    out.removable =
        status.converted != 0 && status.removalPending ? status.removable : 0;
    return out;
  }
  @Override public int convert(File game, int format, int limit) {
    // Every format other than ASTC becomes ETC2.
    return run(game, Textures.CONVERT, format == Textures.ASTC ? Textures.ASTC : Textures.ETC2);
  }

  @Override public int undo(File game) { return run(game, Textures.REMOVE_CONVERTED, 0); }

  @Override public int removeOriginals(File game) { return run(game, Textures.REMOVE_ORIGINALS, 0); }

  /**
   * The job is stored before it runs, so cancel and progress can reach it. When Textures is
   * unavailable, message holds the missing library's file name. Cancellation is checked before
   * failure, so a cancelled job returns 2 even if it also failed.
   */
  private int run(File game, int kind, int format) {
    message = "";
    if (!Textures.available()) { message = "libtexconv.so"; return 1; }
    Textures.Job current = new Textures.Job(game, kind, format);
    job = current;
    Textures.current = current;
    current.run();
    if (current.cancelled) return 2;
    if (current.failure != null) { message = current.failure; return 1; }
    return 0;
  }

  @Override public void cancel() { Textures.Job current = job; if (current != null) current.cancel(); }

  /**
   * Drops the job's first progress value and returns values 1 to 4; it returns null when there is
   * no job or fewer than five values.
   */
  @Override public long[] progress() {
    Textures.Job current = job;
    long[] values = current == null ? null : current.progress();
    return values == null || values.length < 5 ? null :
        new long[] {values[1], values[2], values[3], values[4]};
  }
  @Override public String message() { return message; }
}
