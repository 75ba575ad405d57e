package org.britevia.port.launcher;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.britevia.port.GameActivity;
import org.britevia.port.Games;
import org.britevia.port.HofGameActivity;
import org.britevia.port.LauncherHooks;
import org.britevia.port.TexconvBackend;
import org.britevia.port.VanillaGameActivity;

/** This port as the launcher sees it: editions, hooks, texture converter and cleanup. */
final class Spec {
    private Spec() {
    }

    static final String[] EDITIONS = Games.IDS;
    static final PortHooks HOOKS = new LauncherHooks();
    static final TextureBackend TEXTURES = new TexconvBackend();
    static final List<Category> CATEGORIES = Collections.singletonList(
            new Category("Session logs", "userdata*/britevia*.log"));

    static String title(String edition) {
        return Games.title(edition);
    }

    static Class<? extends Activity> activity(String edition) {
        return "hof".equals(edition) ? HofGameActivity.class
                : "vanilla".equals(edition) ? VanillaGameActivity.class : GameActivity.class;
    }

    /** The folder the cleanup globs are relative to. */
    static File base() {
        return GameActivity.baseDir();
    }

    /** A named set of files the cleanup deletes. */
    static final class Category {
        final String name;
        final List<Glob> globs = new ArrayList<>();

        Category(String name, String... patterns) {
            this.name = name;
            for (String pattern : patterns)
                globs.add(new Glob(pattern));
        }
    }
}
