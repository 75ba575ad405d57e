/*
 * Carries a launcher failure code, an optional detail and, for space errors, the required and
 * available amounts. of() maps any throwable to one of these codes by its message text.
 */
package org.britevia.port.launcher;

import java.io.IOException;

final class Failure extends IOException {
    static final int NOT_ZIP = 1;
    static final int SPLIT = 2;
    static final int NOT_FOUND = 3;
    static final int UNSAFE = 4;
    static final int METHOD = 5;
    static final int ENCRYPTED = 6;
    static final int CORRUPT = 7;
    static final int FULL = 8;
    static final int READ_ONLY = 9;
    static final int IO = 10;
    static final int CANCELLED = 11;
    static final int REMOTE = 12;
    static final int CHANGED = 13;

    final int code;
    final String detail;
    /**
     * required and available are -1 when the caller gives no amounts.
     */
    final long required;
    final long available;

    Failure(int code, String detail) {
        this(code, detail, -1, -1);
    }

    Failure(int code, String detail, long required, long available) {
        // The message holds the code number, and the detail when there is one.
        super("launcher failure " + code + (detail != null ? ": " + detail : ""));
        this.code = code;
        this.detail = detail;
        this.required = required;
        this.available = available;
    }

    static Failure of(Throwable e) {
        // Existing failures pass through unchanged, and disk-full text is checked before
        // permission text. For example, "ENOSPC (No space left on device)" becomes FULL with no
        // detail, "Permission denied" becomes READ_ONLY keeping the message, and anything else
        // becomes IO.
        if (e instanceof Failure)
            return (Failure) e;
        String message = e.getMessage();
        if (message != null && (message.contains("ENOSPC") || message.contains("No space left")))
            return new Failure(FULL, null);
        if (message != null && (message.contains("EACCES") || message.contains("EROFS")
                || message.contains("Permission denied")))
            return new Failure(READ_ONLY, message);
        return new Failure(IO, message != null ? message : e.toString());
    }
}
