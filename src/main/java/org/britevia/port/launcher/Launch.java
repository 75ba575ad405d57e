package org.britevia.port.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.britevia.port.Games;

/**
 * The launcher's settings and the handle a game started by the launcher holds. The settings are
 * one properties file, read on every use and replaced whole on every change, since the editions
 * run in processes of their own.
 */
public final class Launch {
    public static final String EXTRA_EDITION = "org.britevia.port.launcher.EDITION";
    static final String EXTRA_START = "org.britevia.port.launcher.START";
    private static final String FILE = "launcher.properties";

    private final Activity activity;
    private final String edition;

    private Launch(Activity activity, String edition) {
        this.activity = activity;
        this.edition = edition;
    }

    /** The handle of a game activity the launcher started; throws for any other. */
    public static Launch attach(Activity activity) {
        String edition = activity.getIntent() == null ? null
                : activity.getIntent().getStringExtra(EXTRA_EDITION);
        if (!Games.valid(edition))
            throw new IllegalStateException("not started by the launcher: " + activity.getIntent());
        return new Launch(activity, edition);
    }

    /** The launcher's language, "en" or "ru"; null for the device's. */
    public String language() {
        String language = get(activity, "language");
        return language == null || language.isEmpty() ? null : language;
    }

    public File folder(String part) {
        return folder(activity, edition, part);
    }

    public String option(String key) {
        return get(activity, "option." + key);
    }

    public boolean skipIntro() {
        return "1".equals(get(activity, "intro." + edition));
    }

    /** The game starts: the last error is cleared. */
    public void starting() {
        set(activity, "error", null);
    }

    public void failed(String message) {
        set(activity, "error", message);
    }

    /** The game showed its first frame: the edition is ready. */
    public void firstFrame(View view) {
        set(activity, "ready." + edition, "1");
    }

    /** The game ends: the launcher opens, starting {@code switchTo} when given. */
    public void exiting(int status, String switchTo) {
        if (status != 0)
            failed("exit status " + status);
        openLauncher(activity, switchTo != null ? switchTo : edition, switchTo != null);
        activity.finish();
    }

    public static void openLauncher(Context context, String edition) {
        openLauncher(context, edition, false);
    }

    /** Brings up the app's own launcher with {@code edition} chosen, starting it when asked. */
    public static void openLauncher(Context context, String edition, boolean start) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtra(EXTRA_EDITION, edition).putExtra(EXTRA_START, start)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /** The editions marked ready, in edition order. */
    public static List<String> ready(Context context) {
        Properties settings = load(context);
        List<String> ready = new ArrayList<>();
        for (String edition : Spec.EDITIONS)
            if ("1".equals(settings.getProperty("ready." + edition)))
                ready.add(edition);
        return ready;
    }

    /** The stored folder of an edition's part, or null. */
    public static File folder(Context context, String edition, String part) {
        String path = get(context, "part." + edition + "." + part);
        return path == null || path.isEmpty() ? null : new File(path);
    }

    /** Stores each value whose key has none yet; returns how many were stored. */
    public static synchronized int adopt(Context context, Map<String, String> values) {
        Properties settings = load(context);
        int stored = 0;
        for (Map.Entry<String, String> entry : values.entrySet())
            if (!settings.containsKey(entry.getKey())) {
                settings.setProperty(entry.getKey(), entry.getValue());
                stored++;
            }
        if (stored > 0)
            save(context, settings);
        return stored;
    }

    public static String get(Context context, String key) {
        return load(context).getProperty(key);
    }

    /** Sets a value; null removes it. */
    public static synchronized void set(Context context, String key, String value) {
        Properties settings = load(context);
        if (value == null)
            settings.remove(key);
        else
            settings.setProperty(key, value);
        save(context, settings);
    }

    private static Properties load(Context context) {
        Properties settings = new Properties();
        File file = new File(context.getFilesDir(), FILE);
        if (file.isFile())
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        return settings;
    }

    private static void save(Context context, Properties settings) {
        File file = new File(context.getFilesDir(), FILE);
        try {
            File temporary = File.createTempFile(FILE, ".part", context.getFilesDir());
            try {
                try (FileOutputStream out = new FileOutputStream(temporary)) {
                    settings.store(out, null);
                    out.getFD().sync();
                }
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } finally {
                temporary.delete();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }
}
