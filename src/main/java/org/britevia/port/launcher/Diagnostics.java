/*
 * Builds a plain-text report from package, device and caller-supplied values, and copies it to the
 * clipboard.
 */
package org.britevia.port.launcher;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/** Diagnostic report assembly. */
final class Diagnostics {
    /**
     * Caller values are printed as given; an error that is null or empty prints as "none".
     */
    static String report(Context context, String edition, String gpu, String renderer,
                         String converter, String error) {
        String version;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From API 28 the long version code is used, and before that the int versionCode.
            version = info.versionName + " (" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode) + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // "?" stands in for the version when the package cannot be looked up.
            version = "?";
        }
        return "Package: " + context.getPackageName()
                + "\nVersion: " + version
                + "\nGame: " + edition
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nABI: " + String.join(", ", Build.SUPPORTED_ABIS)
                + "\nGPU: " + gpu
                + "\nRenderer: " + renderer
                + "\nTextures: " + converter
                + "\nLast error: " + (error == null || error.isEmpty() ? "none" : error);
    }

    /** Copies the report to the clipboard; false if it could not be written. */
    static boolean copy(Context context, String report) {
        try {
            ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
            // No clipboard service, or any RuntimeException while setting the clip, yields false.
            if (clipboard == null)
                return false;
            clipboard.setPrimaryClip(ClipData.newPlainText("Launcher diagnostics", report));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
