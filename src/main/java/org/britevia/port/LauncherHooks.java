/*
 * Supplies the shared launcher's platform checks and a one-time settings migration. The
 * installation checks act only on the "game" root of an id that Games.valid accepts.
 * verifyInstallation checks original assets, installationProblem looks for mixed installations
 * once storage access is granted, and missing reports such a conflict in place of any per-file
 * list. migrate first closes this app's other tasks. On the first run it adopts legacy preferences
 * through choices, deletes old files and commits the MIGRATED flag. On every run with storage
 * access it clears a leftover unpacking marker in the background.
 */
package org.britevia.port;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.britevia.port.launcher.Launch;
import org.britevia.port.launcher.PortHooks;

/** Platform hooks and preference migrations used by the shared launcher. */
public final class LauncherHooks implements PortHooks {
  /**
   * Flag kept in the legacy preferences; once it is true, migrate skips adoption and file cleanup
   * on later starts.
   */
  static final String MIGRATED = "moved_to_launcher_base";
  static final String OLD_PREFERENCES = "launcher";

  /**
   * Names under the app's files directory that migrate deletes once; a file that cannot be removed
   * is only logged.
   */
  static final String[] OLD_FILES = {
      "game-started", "game-started-vanilla", "game-started-hof", "renderer.properties",
      "renderer.properties.tmp", "renderer-probe.txt", "renderer-probe.part", "renderer-probe.stage"};

  /**
   * The "toe" id is checked against its own originals. Any other valid id checks both the
   * "vanilla" and "hof" originals in the same physical folder. Exceptions from Assets reach the
   * caller.
   */
  @Override public void verifyInstallation(Context c, String game, String root, File physical)
      throws IOException {
    if (!"game".equals(root) || !Games.valid(game)) return;
    if ("toe".equals(game)) Assets.verifyOriginals(c, physical, game, true);
    else {
      Assets.verifyOriginals(c, physical, "vanilla", true);
      Assets.verifyOriginals(c, physical, "hof", true);
    }
  }

  /**
   * Launches of valid ids on API 27 and newer get no activity transition; all other launches keep
   * the default.
   */
  @Override public void prepare(Context c, String game, Intent i) {
    if (Games.valid(game) && Build.VERSION.SDK_INT >= 27)
      i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
  }

  /**
   * Returns null when the root or id does not apply, when storage access is missing, or when
   * Games.conflict finds nothing. The LinkedHashMap keeps the Games.IDS order of the folders it is
   * given. The heading is Russian when the first locale's language is "ru" and English otherwise,
   * and the conflict text follows it after a newline.
   */
  @Override public String installationProblem(Context c, String game, String root, File physical) {
    if (!"game".equals(root) || !Games.valid(game) || !storage(c)) return null;
    Map<String, File> roots = new LinkedHashMap<>();
    for (String id : Games.IDS) roots.put(id, Launch.folder(c, id, "game"));
    String problem = Games.conflict(physical, game, roots);
    if (problem == null) return null;
    boolean ru = c.getResources().getConfiguration()
        .getLocales().get(0).getLanguage().equals("ru");
    return (ru
        ? "Обнаружен конфликт дистрибутивов. Tribes of the East должна находиться отдельно "
            + "от Vanilla и Hammers of Fate. Заново установите смешанные файлы.\n"
        : "Conflicting game installations detected. Keep Tribes of the East separate from "
            + "Vanilla and Hammers of Fate, and reinstall mixed files.\n")
        + problem;
  }

  /**
   * A conflict yields a one-element list holding the whole message, so no file names are listed
   * alongside it. Otherwise only "vanilla" or "hof" on the "game" root is checked, and both
   * required sets are checked together. A file counts as missing when it is absent, not a regular
   * file, unreadable or empty. An empty one is shown as its name plus " (0 B)". The contains test
   * lists a name that both sets require only once.
   */
  @Override public List<String> missing(Context c, String game, String root, File physical) {
    String problem = installationProblem(c, game, root, physical);
    if (problem != null) return Collections.singletonList(problem);
    List<String> names = new ArrayList<>();
    if (!"game".equals(root) || !("vanilla".equals(game) || "hof".equals(game))) return names;
    for (String id : new String[] {"vanilla", "hof"})
      for (String name : Games.required(id)) {
        File f = Games.child(physical, name);
        if (f == null || !f.isFile() || !f.canRead() || f.length() == 0) {
          String display = name
              + (f != null && f.isFile() && f.length() == 0 ? " (0 B)" : "");
          if (!names.contains(display)) names.add(display);
        }
      }
    return names;
  }

  /**
   * The flag is committed after the cleanup, so an interruption before it repeats the whole step
   * on the next start. The unpacking cleanup is not tied to the flag and runs on every call that
   * has storage access.
   */
  @Override public void migrate(Context c) {
    keepCurrentTask(c);
    SharedPreferences old = c.getSharedPreferences(OLD_PREFERENCES, Context.MODE_PRIVATE);
    if (!old.getBoolean(MIGRATED, false)) {
      Map<String, ?> values = old.getAll();
      if (!values.isEmpty())
        Log.i("HeroesV", "launcher settings taken over: " + Launch.adopt(c, choices(values)));
      for (String name : OLD_FILES) {
        File stale = new File(c.getFilesDir(), name);
        if (stale.exists() && !stale.delete()) Log.w("HeroesV", "cannot remove " + stale);
      }
      // commit writes synchronously, so the flag is on disk before the background cleanup starts.
      old.edit().putBoolean(MIGRATED, true).commit();
    }
    if (storage(c)) removeInterruptedUnpacking(old);
  }

  /**
   * Finishes and removes every task of this app except the one hosting the activity. Contexts that
   * are not activities, and activities that are finishing or destroyed, are left alone. A task
   * that vanishes while the loop runs throws IllegalArgumentException, which is logged, and the
   * loop goes on.
   */
  private static void keepCurrentTask(Context c) {
    if (!(c instanceof Activity)) return;
    Activity activity = (Activity) c;
    if (activity.isFinishing() || activity.isDestroyed()) return;
    ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.AppTask task : manager.getAppTasks()) {
      try {
        if (task.getTaskInfo().persistentId != activity.getTaskId()) task.finishAndRemoveTask();
      } catch (IllegalArgumentException e) {
        Log.w("HeroesV", "recent task already removed", e);
      }
    }
  }

  /**
   * API 30 and newer need all-files access; earlier versions need the granted
   * WRITE_EXTERNAL_STORAGE runtime permission.
   */
  public static boolean storage(Context c) {
    return Build.VERSION.SDK_INT >= 30 ? Environment.isExternalStorageManager()
        : c.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Maps legacy preference values onto launcher keys, ignoring values of the wrong type. Paths are
   * trimmed and blank ones dropped. For example, skip_intro=true writes "intro.<id>"="1" for every
   * id in Games.IDS.
   */
  public static Map<String, String> choices(Map<String, ?> values) {
    Map<String, String> out = new LinkedHashMap<>();
    for (String id : Games.IDS) {
      String path = values.get(Games.pathKey(id)) instanceof String
          ? (String) values.get(Games.pathKey(id)) : null;
      if (path != null && !path.trim().isEmpty()) out.put("part." + id + ".game", path.trim());
    }
    if (values.get("edition") instanceof String
        && Games.valid((String) values.get("edition")))
      out.put("last", (String) values.get("edition"));
    if (values.get("skip_intro") instanceof Boolean)
      for (String id : Games.IDS)
        out.put("intro." + id, ((Boolean) values.get("skip_intro")) ? "1" : "0");
    // Only an explicit TRUE writes the option; false or absent leaves the key out.
    if (Boolean.TRUE.equals(values.get("new_creature_framework")))
      out.put("option.new_creature_framework", "1");
    if (values.get("lan_peers") instanceof String) {
      String peers = (String) values.get("lan_peers");
      if (!peers.trim().isEmpty()) out.put("option.lan_peers", peers.trim());
    }
    return out;
  }

  /**
   * Reads the recorded unpack folder, then on a background thread deletes its ".unpacking" marker.
   * The folder itself is removed only when unpackingCreated was set and the folder is now empty.
   * Both keys are cleared only once the marker is gone, so a failed delete is tried again on the
   * next migrate.
   */
  private static void removeInterruptedUnpacking(SharedPreferences s) {
    String path = s.getString("unpacking", null);
    if (path == null) return;
    boolean created = s.getBoolean("unpackingCreated", false);
    new Thread(() -> {
      File dir = new File(path), mark = new File(dir, ".unpacking");
      delete(mark);
      if (created) {
        String[] names = dir.list();
        if (names != null && names.length == 0 && !dir.delete())
          Log.w("HeroesV", "cannot remove " + dir);
      }
      if (!mark.exists()) s.edit().remove("unpacking").remove("unpackingCreated").apply();
    }, "old-unpacking").start();
  }

  /**
   * Deletes depth-first. A symbolic link to a directory is deleted as a link without touching its
   * target's contents. Failed deletes are ignored.
   */
  static void delete(File f) {
    if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
      File[] children = f.listFiles();
      if (children != null) for (File child : children) delete(child);
    }
    f.delete();
  }
}
