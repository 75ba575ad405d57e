package org.britevia.port.launcher;

import java.util.Locale;

/**
 * A case-insensitive pattern over root-relative paths separated by '/': '*' stands for any run and
 * '?' for any one character within a path segment.
 */
final class Glob {
    private final String[] segments;

    Glob(String pattern) {
        segments = pattern.toLowerCase(Locale.ROOT).split("/");
    }

    boolean matches(String path) {
        String[] parts = path.split("/");
        return parts.length == segments.length && leading(parts);
    }

    /** True when a path below {@code folder} may match. */
    boolean mayMatchBelow(String folder) {
        String[] parts = folder.split("/");
        return parts.length < segments.length && leading(parts);
    }

    private boolean leading(String[] parts) {
        for (int i = 0; i < parts.length; i++)
            if (!segment(segments[i], parts[i].toLowerCase(Locale.ROOT), 0, 0))
                return false;
        return true;
    }

    private static boolean segment(String pattern, String name, int p, int n) {
        if (p == pattern.length())
            return n == name.length();
        char c = pattern.charAt(p);
        if (c == '*')
            return segment(pattern, name, p + 1, n) || n < name.length() && segment(pattern, name, p, n + 1);
        return n < name.length() && (c == '?' || c == name.charAt(n)) && segment(pattern, name, p + 1, n + 1);
    }
}
