/*
 * Keeps up to three session logs under a given root and writes entries to them. begin runs once
 * per process. It rotates the files and, on API 30 and newer, asks ActivityManager for the
 * previous exit, writing it to the rotated log. It then writes the new session's header and
 * installs a default uncaught-exception handler that appends the trace before handing on.
 * previousExit stores the last reported exit time per process name in its own preferences, so each
 * exit is written once. describe and reason turn an exit record into text. append is the shared
 * writer.
 */
package org.britevia.port;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/** Session log: device facts, Android's exit reports and uncaught Java exceptions. */
final class SessionLog {
  static final String LOG = "britevia.log";
  private static final String PREFERENCES = "session_log", REPORTED = "reported_exit";
  /**
   * 64 KiB cap on the ANR trace copied into the log.
   */
  private static final int TRACE_LIMIT = 64 << 10;
  /**
   * Read and set only inside the synchronized begin.
   */
  private static boolean begun;

  private SessionLog() {}

  /**
    * Rotates the logs (britevia.1.log to britevia.2.log, britevia.log to britevia.1.log),
    * adds the previous process's exit to britevia.1.log if Android reports one not
    * yet logged, starts britevia.log with a session header and hooks uncaught Java
    * exceptions. Runs once per process.
    */
  static synchronized void begin(Context c, File root) {
    if (begun) return;
    begun = true;
    File log = new File(root, LOG), first = new File(root, "britevia.1.log"),
        second = new File(root, "britevia.2.log");
    // britevia.2.log is dropped, then britevia.1.log moves up, then the current log becomes britevia.1.log.
    if (first.exists() && (!second.exists() || second.delete())) rename(first, second);
    if (log.exists()) rename(log, first);
    String previous = previousExit(c);
    // The exit belongs to the previous run, so it goes into that run's log, now britevia.1.log.
    if (previous != null) append(first, previous);
    StringBuilder header = new StringBuilder(header(c));
    if (previous != null) {
      // describe always ends its first line with '\n', so at is found and only the summary line
      // goes into the header.
      int at = previous.indexOf('\n');
      header.append("[session] ").append(previous, 0, at).append('\n');
    }
    append(log, header.toString());
    // The previous default handler is kept so the chain continues. When there is none, the process
    // exits with status 10 after logging.
    Thread.UncaughtExceptionHandler inherited = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((t, throwable) -> {
      append(log, "[java] uncaught exception on thread \"" + t.getName() + "\": "
          + Log.getStackTraceString(throwable));
      if (inherited != null) inherited.uncaughtException(t, throwable);
      else System.exit(10);
    });
  }

  private static void rename(File from, File to) {
    if (!from.renameTo(to)) Log.w("HeroesV", "log not moved: " + from + " -> " + to);
  }

  /**
   * Opens the file in append mode for each call and adds a trailing newline when missing. Failures
   * are logged and never thrown, so the crash handler cannot fail while logging.
   */
  static void append(File file, String line) {
    try (OutputStream out = new FileOutputStream(file, true)) {
      if (!line.endsWith("\n")) line += '\n';
      out.write(line.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    } catch (IOException e) {
      Log.w("HeroesV", "log " + file + ": " + e);
    }
  }

  /**
   * Builds a new formatter per call and uses the device's default time zone; Locale.ROOT keeps the
   * digits ASCII.
   */
  private static String time(long millis) {
    return new java.text.SimpleDateFormat(
               "yyyy-MM-dd HH:mm:ss", java.util.Locale.ROOT)
        .format(new java.util.Date(millis));
  }

  /**
   * The version shows as "?" when the package lookup fails. API 28 and newer use the long version
   * code. The SoC names come from API 31 and newer, otherwise Build.HARDWARE is used. Only the
   * primary ABI is shown.
   */
  private static String header(Context c) {
    String version = "?";
    try {
      android.content.pm.PackageInfo info =
          c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
      version = info.versionName + " ("
          + (Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode) + ")";
    } catch (Exception ignored) {}
    String soc = Build.VERSION.SDK_INT >= 31
        ? Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL : Build.HARDWARE;
    return "[session] Heroes V " + version + " started " + time(System.currentTimeMillis())
        + " on " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + "), Android "
        + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + "), " + soc + ", "
        + Build.SUPPORTED_ABIS[0] + "\n";
  }

  /** Describes the newest recorded exit of this process, unless it was already reported. */
  private static String previousExit(Context c) {
    // Exit history exists only from API 30.
    if (Build.VERSION.SDK_INT < 30) return null;
    try {
      android.app.ActivityManager manager =
          (android.app.ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
      List<android.app.ApplicationExitInfo> reasons =
          manager.getHistoricalProcessExitReasons(c.getPackageName(), 0, 16);
      String process = android.app.Application.getProcessName();
      SharedPreferences state = c.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
      String key = REPORTED + ":" + process;
      for (android.app.ApplicationExitInfo r : reasons) {
        if (!process.equals(r.getProcessName())) continue;
        // Only the newest record for this process is considered. If it is not newer than the
        // stored timestamp, nothing is reported.
        if (r.getTimestamp() <= state.getLong(key, 0)) return null;
        // Stored before returning, so the next start skips this exit even if the log write fails.
        state.edit().putLong(key, r.getTimestamp()).apply();
        return describe(r);
      }
    } catch (RuntimeException e) {
      Log.w("HeroesV", "exit reasons: " + e);
    }
    return null;
  }

  /**
   * A self-exit shows its exit code, with 70 marked as an engine error. A signal or native crash
   * shows the signal number, and anything else the raw status; REASON_SIGNALED with status 9 gives
   * "signal 9". PSS and RSS arrive in KiB, so 524288 is shown as 512 MiB.
   */
  private static String describe(android.app.ApplicationExitInfo r) {
    int reason = r.getReason(), status = r.getStatus();
    String detail = reason == android.app.ApplicationExitInfo.REASON_EXIT_SELF
            ? "exit code " + status + (status == 70 ? " (an engine error, reported above)" : "")
            : (reason == android.app.ApplicationExitInfo.REASON_SIGNALED
                  || reason == android.app.ApplicationExitInfo.REASON_CRASH_NATIVE
                  ? "signal " : "status ") + status;
    StringBuilder text = new StringBuilder("[exit] the game process ended "
        + time(r.getTimestamp()) + ": " + reason(reason) + ", " + detail);
    if (r.getDescription() != null) text.append(", \"").append(r.getDescription()).append('"');
    text.append(", memory ").append(r.getPss() / 1024).append(" MiB PSS / ")
        .append(r.getRss() / 1024).append(" MiB RSS\n");
    if (r.getReason() == android.app.ApplicationExitInfo.REASON_CRASH_NATIVE)
      text.append("[exit] Android kept a tombstone of this native crash (adb bugreport)\n");
    if (r.getReason() == android.app.ApplicationExitInfo.REASON_ANR)
      try (java.io.InputStream trace = r.getTraceInputStream()) {
        if (trace != null) {
          byte[] buffer = new byte[TRACE_LIMIT];
          int length = 0, size;
          // Fills the buffer until it is full or read returns no data, so at most TRACE_LIMIT
          // bytes are kept.
          while (length < buffer.length
              && (size = trace.read(buffer, length, buffer.length - length)) > 0) length += size;
          text.append("[exit] ANR trace (first ").append(length).append(" bytes):\n")
              .append(new String(buffer, 0, length, java.nio.charset.StandardCharsets.UTF_8))
              .append('\n');
        }
      } catch (IOException | RuntimeException e) {
        text.append("[exit] ANR trace unavailable: ").append(e).append('\n');
      }
    return text.toString();
  }

  /**
   * Values without a case are shown with their number.
   */
  private static String reason(int value) {
    switch (value) {
      case android.app.ApplicationExitInfo.REASON_ANR: return "not responding (ANR)";
      case android.app.ApplicationExitInfo.REASON_CRASH: return "Java crash";
      case android.app.ApplicationExitInfo.REASON_CRASH_NATIVE: return "native crash";
      case android.app.ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "a dependency died";
      case android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
        return "killed for excessive resource use";
      case android.app.ApplicationExitInfo.REASON_EXIT_SELF: return "the game closed itself";
      case android.app.ApplicationExitInfo.REASON_FREEZER: return "freezer";
      case android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
        return "initialization failure";
      case android.app.ApplicationExitInfo.REASON_LOW_MEMORY:
        return "killed by Android for low memory";
      case android.app.ApplicationExitInfo.REASON_OTHER: return "other system reason";
      case android.app.ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:
        return "package state changed";
      case android.app.ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "package updated";
      case android.app.ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "a permission changed";
      case android.app.ApplicationExitInfo.REASON_SIGNALED: return "killed by a signal";
      case android.app.ApplicationExitInfo.REASON_USER_REQUESTED:
        return "stopped by the user (swiped away or force stop)";
      case android.app.ApplicationExitInfo.REASON_USER_STOPPED: return "stopped with the user";
      default: return "unknown reason " + value;
    }
  }
}
