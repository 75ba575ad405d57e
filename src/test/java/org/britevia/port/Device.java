package org.britevia.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.britevia.port.launcher.Launch;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The device side of the game tests: storage, game folders, starts and the engine's log. */
public final class Device {
    final Application app = RuntimeEnvironment.getApplication();
    final File storage;

    Device(File storage) {
        this.storage = storage;
        // Registers the folder both as Robolectric's external storage directory and as an external
        // dir.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.addExternalDir(storage.getPath());
    }

    File base() {
        return GameActivity.baseDir();
    }

    static File write(File file, String text) throws IOException {
        // Creates parent folders so nested paths such as bina1/H5_Game.exe can be written; a
        // failed mkdirs shows up as the write's IOException.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A folder holding the edition's files, stored as its game folder. */
    File install(String edition, String path) throws IOException {
        File folder = new File(storage, path);
        // hof's executable and dll are written first; the loop below skips files that exist, so
        // this content stays even if they are required names.
        if ("hof".equals(edition)) {
            write(new File(folder, "bina1/H5_Game.exe"), "hof game\n");
            write(new File(folder, "bina1/granny2.dll"), "granny\n");
        }
        for (String name : Games.required(edition))
            if (!new File(folder, name).exists())
                write(new File(folder, name), edition + " " + name);
        // toe also gets fmod.dll in the lifted folder under the base folder.
        if ("toe".equals(edition))
            write(new File(base(), "lifted/fmod.dll"), "fmod");
        // The game folder is stored under the key part.<edition>.game.
        settings(Map.of("part." + edition + ".game", folder.getPath()));
        return folder;
    }

    void settings(Map<String, String> values) {
        Launch.adopt(app, values);
    }

    <T extends Activity> ActivityController<T> start(Class<T> activity, String edition) {
        Intent intent = new Intent(app, activity).putExtra(Launch.EXTRA_EDITION, edition);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** Runs the main looper, its clock included, until the condition holds. */
    static void await(BooleanSupplier condition) {
        // Up to 1000 rounds, each moving the looper clock 20 ms and sleeping 5 ms of real time so
        // worker threads can progress: about 20 s of looper time before "timed out".
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** What the engine stand-in logged for the edition. */
    String engine(String edition) {
        // The log lies in the edition's userdata folder under the base folder, named
        // SessionLog.LOG.
        File log = new File(base(), Games.userdata(edition) + "/" + SessionLog.LOG);
        try {
            // A missing log reads as an empty string, so a contains check fails instead of
            // throwing.
            return log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A toe game started by the launcher, once its loading screen has ended. */
    ActivityController<GameActivity> game() throws IOException {
        install("toe", "games/toe");
        ActivityController<GameActivity> game = start(GameActivity.class, "toe");
        // Waits both for the launcher's ready list to name toe and for the engine to log that
        // loading is done.
        await(() -> Launch.ready(app).contains("toe") && engine("toe").contains("nativeLoadReady true"));
        return game;
    }

    /** A private field of the game activity. */
    static <T> T field(GameActivity activity, String name) {
        try {
            java.lang.reflect.Field field = GameActivity.class.getDeclaredField(name);
            // Private fields need setAccessible; the unchecked cast means a wrong T fails only
            // where the caller uses the value.
            field.setAccessible(true);
            @SuppressWarnings("unchecked") T value = (T) field.get(activity);
            return value;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls one of GameActivity's static methods, as the engine does. */
    static void call(String method, Object... arguments) {
        // Takes the first declared method with the name and argument count; invoke on null works
        // only for static methods.
        for (java.lang.reflect.Method m : GameActivity.class.getDeclaredMethods())
            if (m.getName().equals(method) && m.getParameterCount() == arguments.length) {
                try {
                    m.setAccessible(true);
                    // Boxed arguments such as Integer or Boolean are unboxed by reflection to
                    // match int or boolean parameters.
                    m.invoke(null, arguments);
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        throw new AssertionError("no method " + method);
    }

    static Map<String, String> map(String... pairs) {
        Map<String, String> map = new HashMap<>();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at
        // the last key.
        for (int i = 0; i < pairs.length; i += 2)
            map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    /** The first shown view below {@code view} of the class with the text or hint, or null. */
    public static <T extends View> T find(View view, Class<T> type, String text) {
        // Matches either the text or the hint; a null hint becomes "null" through String.valueOf.
        // The search is depth first in child order and skips views that are not shown.
        if (type.isInstance(view) && view instanceof TextView && view.isShown()
                && (text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(((TextView) view).getHint()))))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        return null;
    }

}
