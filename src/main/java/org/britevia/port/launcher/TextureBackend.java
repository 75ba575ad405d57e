package org.britevia.port.launcher;

import java.io.File;

/** The texture converter the launcher's texture actions run. */
public interface TextureBackend {
    /** The state of a game folder's textures. */
    final class Scan {
        /** Non-null when the scan failed. */
        public String failure;
        public long textures;
        public long bytes;
        /** The format every texture is converted to, or 0. */
        public int converted;
        public long convertedTextures;
        public long convertedBytes;
        public boolean originalsRemoved;
        /** Bytes of originals that may be removed. */
        public long removable;
    }

    Scan scan(File game);

    /** 0 on success, 1 on failure (see {@link #message()}), 2 when cancelled; likewise below. */
    int convert(File game, int format, int limit);

    int undo(File game);

    int removeOriginals(File game);

    void cancel();

    /** Done and total textures, done and total work, or null. */
    long[] progress();

    String message();
}
