/*
 * Wraps a native texture converter loaded from libtexconv. scan() builds a Status by adding up one
 * native scan per data bank that banks() returns, and Job runs a convert or removal operation bank
 * by bank on its own thread. Both hold the nativeOperation lock for their whole native run, so a
 * scan waits for a running job and a job waits for a running scan. A Job scans and checks every
 * bank before changing any of them. Its progress() merges the native progress array with the job's
 * own bank counters until the job finishes, and after that returns the stored final snapshot.
 */
package org.britevia.port;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * JNI facade over the native converter. Native calls that read or change the
 * game folder are serialized.
 */
final class Textures {

    /** Operation codes. */
    static final int CONVERT = 0;
    static final int REMOVE_ORIGINALS = 1;
    static final int REMOVE_CONVERTED = 2;

    /** Phase codes. */
    static final int IDLE = 0;
    /**
     * Element 0 of a progress snapshot holds one of these codes, and the job compares the native
     * progress phase against DONE and CANCELLED, so these values must match the ones the native
     * side reports.
     */
    static final int SCANNING = 1;
    static final int CONVERTING = 2;
    static final int FINISHING = 3;
    static final int REMOVING = 4;
    static final int DONE = 5;
    static final int FAILED = 6;
    static final int CANCELLED = 7;

    /** Converted format codes. */
    static final int ETC2 = 1;
    /**
     * Element 4 of a native bank scan is compared against these codes, and a CONVERT job rejects
     * any other target format.
     */
    static final int ASTC = 2;

    /** Snapshot of the storage as last inspected. */
    static final class Status {
        File game;
        /**
         * Sum over all banks of scan element 0; bytes sums element 1.
         */
        long textures;
        long bytes;
        /** Converted textures and their on-disk size. */
        long convertedTextures;
        long convertedBytes;
        /** Format all converted textures share: 0 when none, partial or mixed, otherwise an ETC2/ASTC code. */
        int converted;
        /**
         * Sum of scan element 8 over all banks.
         */
        long removable;
        /**
         * True as soon as any one bank reports element 7 as nonzero.
         */
        boolean originalsRemoved;
        boolean originalsPartiallyRemoved;
        /**
         * True when some converted bank (nonzero element 4) still reports a positive removable
         * count in element 8.
         */
        boolean removalPending;
        /**
         * True when some bank is converted while another still has unconverted textures, or when
         * banks use different formats.
         */
        boolean partial;
        boolean mixedFormats;
        /** Non-null when the scan failed. */
        String failure;
    }

    /** The current texture job. */
    static volatile Job current;

    /**
     * Null until the first available() call, then caches the result, so a failed load is never
     * retried.
     */
    private static Boolean loaded;
    /**
     * Held by scan() and Job.run() around every native call that reads or changes the folder;
     * progress() and cancel() call native code without it, so they can run while a job holds it.
     */
    private static final Object nativeOperation = new Object();

    /** Loads the converter on first use. False when the library cannot be loaded. */
    static synchronized boolean available() {
        if (loaded == null) {
            try {
                // The catch of Throwable also covers UnsatisfiedLinkError, which loadLibrary
                // throws when the library is missing or cannot be linked.
                System.loadLibrary("texconv");
                loaded = true;
            } catch (Throwable e) {
                Log.w("HeroesV", "textures: no converter: " + e);
                loaded = false;
            }
        }
        return loaded;
    }

    /** Scans every installed data bank, waiting for any running native operation. */
    static Status scan(File game) {
        // Blocks for as long as a Job is running, because Job.run() holds the same lock for its
        // whole run.
        synchronized (nativeOperation) {
            return scanLocked(game);
        }
    }

    /** Installed data banks in fixed order, the data folder first. */
    static File[] banks(File game) {
        // listFiles returns null when the folder cannot be listed.
        File[] all = game.listFiles();
        if (all == null)
            throw new IllegalStateException("Cannot read the game folder");
        ArrayList<File> found = new ArrayList<>();
        // Names are compared in lower case with Locale.ROOT, so "Data" and "DATA" both match
        // "data". If both exist, the method throws instead of picking one.
        for (String wanted : new String[]{"data", "datals", "dataa1"}) {
            File match = null;
            for (File candidate : all) {
                if (candidate.isDirectory() && candidate.getName().toLowerCase(Locale.ROOT).equals(wanted)) {
                    if (match != null)
                        throw new IllegalStateException("Ambiguous texture data bank: " + wanted);
                    match = candidate;
                }
            }
            if (match != null)
                found.add(match);
        }
        // data is searched first, so it is element 0 exactly when it exists; a folder that holds
        // only datals is rejected.
        if (found.isEmpty() || !found.get(0).getName().equalsIgnoreCase("data"))
            throw new IllegalStateException("The data folder is missing");
        return found.toArray(new File[0]);
    }

    /**
     * The caller must hold nativeOperation.
     */
    private static Status scanLocked(File game) {
        Status s = new Status();
        s.game = game;
        if (!available()) {
            // When the library cannot be loaded, failure names the library and every count stays
            // zero.
            s.failure = "libtexconv.so";
            return s;
        }
        // installed marks a bank with textures but no converted format, and converted marks a bank
        // that reports any format.
        boolean installed = false;
        boolean converted = false;
        int format = 0;
        try {
            for (File bank : banks(game)) {
                long[] r = nativeScanBank(game.getAbsolutePath(), bank.getName());
                // A null result or one with fewer than 9 elements counts as a native failure. The
                // sums gathered so far are kept, and no format is reported.
                if (r == null || r.length < 9) {
                    s.failure = bank.getName() + ": " + nativeMessage();
                    s.converted = 0;
                    return s;
                }
                s.textures += r[0];
                s.bytes += r[1];
                s.convertedTextures += r[5];
                s.convertedBytes += r[6];
                s.removable += r[8];
                s.originalsRemoved |= r[7] != 0;
                s.removalPending |= r[4] != 0 && r[8] > 0;
                // The first nonzero format is kept, and any later one that differs sets
                // mixedFormats. For example, data in ETC2 (1) and datals in ASTC (2) are mixed.
                if (r[4] != 0) {
                    converted = true;
                    if (format == 0)
                        format = (int) r[4];
                    else if (format != (int) r[4])
                        s.mixedFormats = true;
                } else if (r[0] != 0) {
                    installed = true;
                }
            }
        } catch (Throwable e) {
            // Exceptions from banks() or from native calls become the failure text, and the totals
            // gathered up to that point are left as they are.
            s.failure = e.toString();
            return s;
        }
        // Example: data converted to ASTC while dataa1 still holds unconverted textures gives
        // partial true and converted 0. A bank with no textures and no format counts as neither.
        s.partial = converted && (installed || s.mixedFormats);
        s.originalsPartiallyRemoved = s.originalsRemoved && s.removalPending;
        // A format is reported only when every bank with textures is converted and all of them
        // agree on it.
        s.converted = converted && !installed && !s.mixedFormats ? format : 0;
        return s;
    }

    /** Work running on its own thread, observed through {@link #progress()}. */
    static final class Job implements Runnable {
        final File game;
        /**
         * One of CONVERT, REMOVE_ORIGINALS or REMOVE_CONVERTED; format is checked only for
         * CONVERT.
         */
        final int kind;
        final int format;
        final long started = System.currentTimeMillis();

        /**
         * Set by cancel() from another thread and checked before and after each native scan and
         * after each bank operation.
         */
        volatile boolean cancelled;
        /** Phase reported while no bank is being processed. */
        volatile int phase = SCANNING;
        /**
         * Counts banks handled so far, including banks that needed no work.
         */
        volatile int bankDone;
        volatile int bankTotal;
        /**
         * True only while a native bank operation runs; progress() uses it to decide whether the
         * native snapshot describes the current bank.
         */
        volatile boolean bankActive;

        /**
         * Set in the finally block after last is stored, so once progress() sees it, the final
         * snapshot is in place.
         */
        volatile boolean finished;
        /** Last snapshot, returned as is once the job is finished. */
        volatile long[] last = new long[5];
        volatile String failure;

        Job(File game, int kind, int format) {
            this.game = game;
            this.kind = kind;
            this.format = format;
        }

        @Override
        public void run() {
            // The lock is held for the whole run, so scan() cannot interleave with a half-done
            // operation.
            try {
                synchronized (nativeOperation) {
                    runBanks();
                }
            } catch (Throwable e) {
                failure = e.toString();
                // Progress values use 1000 units per bank, so done and total banks are scaled by
                // 1000.
                last = new long[]{FAILED, bankDone, bankTotal, bankDone * 1000L, bankTotal * 1000L};
            } finally {
                finished = true;
            }
        }

        /** Operates bank by bank. */
        private void runBanks() {
            // Example: CONVERT with format 0 throws here, and run() records a FAILED snapshot.
            if (kind < CONVERT || kind > REMOVE_CONVERTED
                    || (kind == CONVERT && format != ETC2 && format != ASTC))
                throw new IllegalArgumentException("Unknown texture operation or format");
            File[] all = banks(game);
            String path = game.getAbsolutePath();
            // Holds each bank's validated scan, so the second pass decides from the checked state
            // instead of scanning again.
            long[][] plan = new long[all.length][];
            bankTotal = all.length;
            // Validate the whole plan before changing anything.
            for (int i = 0; i < all.length; i++) {
                if (cancelled) {
                    finishCancelled();
                    return;
                }
                long[] status = nativeScanBank(path, all[i].getName());
                plan[i] = status;
                if (cancelled) {
                    finishCancelled();
                    return;
                }
                // A failed scan stops validation, and the job fails before anything is changed.
                if (status == null || status.length < 9) {
                    failure = all[i].getName() + ": " + nativeMessage();
                    break;
                }
                // The rules are checked per bank, and any refusal stops the whole job before the
                // first change. REMOVE_CONVERTED is refused where originals are gone (element 7),
                // CONVERT where originals are gone and the stored format differs from the target,
                // and REMOVE_ORIGINALS where a bank has textures but no converted format.
                if (kind == REMOVE_CONVERTED && status[7] != 0)
                    failure = "The original textures were removed: the converted ones are the only copy";
                if (kind == CONVERT && status[7] != 0 && status[4] != format)
                    failure = "Restore the original textures before changing their format";
                if (kind == REMOVE_ORIGINALS && status[0] != 0 && status[4] == 0)
                    failure = "Convert every installed data bank before removing original textures";
                if (failure != null)
                    break;
            }
            if (failure != null) {
                // Nothing was done yet, so the done count and progress value are zero.
                last = new long[]{FAILED, 0, bankTotal, 0, bankTotal * 1000L};
                return;
            }
            for (int i = 0; i < all.length; i++) {
                if (cancelled) {
                    finishCancelled();
                    return;
                }
                long[] status = plan[i];
                // CONVERT touches banks that have textures with their originals present,
                // REMOVE_ORIGINALS touches converted banks with removable files, and
                // REMOVE_CONVERTED touches any converted bank. Other banks are skipped but still
                // counted as done.
                boolean needed = kind == CONVERT
                        ? status[0] != 0 && status[7] == 0
                        : kind == REMOVE_ORIGINALS ? status[4] != 0 && status[8] > 0 : status[4] != 0;
                if (needed) {
                    String bank = all[i].getName();
                    // REMOVE_CONVERTED reports the FINISHING phase.
                    phase = kind == CONVERT ? CONVERTING : kind == REMOVE_ORIGINALS ? REMOVING : FINISHING;
                    bankActive = true;
                    // The processor count is passed as the job count.
                    int result = kind == CONVERT
                            ? nativeConvertBank(path, bank, format, Runtime.getRuntime().availableProcessors())
                            : kind == REMOVE_ORIGINALS
                            ? nativeRemoveOriginalsBank(path, bank)
                            : nativeRemoveConvertedBank(path, bank);
                    // Read straight after the call, so a bank that the native side ended as
                    // cancelled is reported as CANCELLED rather than as a failure.
                    long[] progress = nativeProgress();
                    // Cleared before the checks, so later polls fall back to the job's own phase.
                    bankActive = false;
                    if (cancelled || progress != null && progress[0] == CANCELLED) {
                        finishCancelled();
                        return;
                    }
                    // A nonzero result fails the job; banks already processed are not reverted
                    // here.
                    if (result != 0) {
                        failure = bank + ": " + nativeMessage();
                        last = new long[]{FAILED, bankDone, bankTotal, bankDone * 1000L, bankTotal * 1000L};
                        return;
                    }
                }
                // Set to i + 1 even for skipped banks, so the count reaches bankTotal on success.
                bankDone = i + 1;
            }
            // With a single bank, the native final counts are kept and forced to DONE; with more
            // banks, a summary is built. For example, 3 banks give {DONE, 3, 3, 3000, 3000}.
            last = bankTotal == 1 ? nativeProgress()
                    : new long[]{DONE, bankTotal, bankTotal, bankTotal * 1000L, bankTotal * 1000L};
            if (last == null)
                last = new long[]{DONE, 0, 0, 0, 0};
            last[0] = DONE;
        }

        /**
         * Also sets the flag, so a cancel detected only by the native side looks the same as one
         * requested through cancel().
         */
        private void finishCancelled() {
            cancelled = true;
            last = new long[]{CANCELLED, bankDone, bankTotal, bankDone * 1000L, bankTotal * 1000L};
        }

        /** Current snapshot: the phase, then done and total counts and progress values. */
        long[] progress() {
            // While running, the native snapshot is used; a null snapshot falls through to last.
            if (!finished) {
                long[] snapshot = nativeProgress();
                if (snapshot != null && bankTotal > 1) {
                    // inner is the current bank's share in thousandths, capped at 1000. Example:
                    // bankDone 1, bankTotal 3 and native progress 40 of 160 give inner 250, so the
                    // value is 1250 of 3000.
                    long inner = bankActive && snapshot[4] > 0 ? Math.min(1000, snapshot[3] * 1000 / snapshot[4]) : 0;
                    // While a bank runs, the native phase is shown unless it says DONE, which only
                    // means that bank ended; otherwise the job's phase is shown. With a single
                    // bank, the native snapshot is returned unchanged.
                    snapshot = new long[]{bankActive && snapshot[0] != DONE ? snapshot[0] : phase, bankDone, bankTotal,
                            Math.min(bankTotal * 1000L, bankDone * 1000L + inner), bankTotal * 1000L};
                }
                // Only the job thread stores last, so a poll racing the end cannot replace the final snapshot.
                if (snapshot != null)
                    return snapshot;
            }
            return last;
        }

        void cancel() {
            // The Java flag is set before the native call, and the call takes no lock, so it
            // reaches the converter while the job holds nativeOperation.
            cancelled = true;
            nativeCancel();
        }
    }

    private static native long[] nativeScan(String game);

    /**
     * The callers treat a null result or fewer than 9 elements as failure, and read
     * nativeMessage() for the reason.
     */
    private static native long[] nativeScanBank(String game, String bank);

    private static native int nativeConvert(String game, int format, int jobs);

    /**
     * 0 means success; the job treats any other value as a bank failure.
     */
    private static native int nativeConvertBank(String game, String bank, int format, int jobs);

    private static native int nativeRemoveOriginals(String game);

    private static native int nativeRemoveOriginalsBank(String game, String bank);

    private static native int nativeRemoveConverted(String game);

    private static native int nativeRemoveConvertedBank(String game, String bank);

    /**
     * Read as phase, done count, total count, progress value and progress total.
     */
    private static native long[] nativeProgress();

    private static native void nativeCancel();

    /**
     * Read after a failed native call to build the failure text.
     */
    private static native String nativeMessage();
}
