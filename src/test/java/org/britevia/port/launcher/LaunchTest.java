/*
 * Tests Launch, the store shared by launcher and game. It covers LauncherHooks.migrate taking over
 * the old launcher preferences. It also covers the handle a game activity attaches to, which reads
 * its folder, options, intro and language choices and reports errors, readiness and exit back.
 */
package org.britevia.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.britevia.port.LauncherHooks;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void storage() {
        // Registers the cache folder as an external folder so storage lookups in these tests find
        // one.
        ShadowEnvironment.addExternalDir(context.getCacheDir().getPath());
    }

    @Test
    public void migrateTakesOverTheOldLauncherOnce() throws Exception {
        context.getSharedPreferences("launcher", Context.MODE_PRIVATE).edit()
                .putString("game", " /games/toe ").putString("game-hof", "/games/hof")
                .putString("edition", "hof").putBoolean("skip_intro", true)
                .putString("lan_peers", "10.0.0.2").commit();
        // A value set before migrating must survive: part.toe.game stays /kept instead of taking
        // the old padded game path.
        Launch.adopt(context, Collections.singletonMap("part.toe.game", "/kept"));
        File started = new File(context.getFilesDir(), "game-started");
        File renderer = new File(context.getFilesDir(), "renderer.properties");
        assertTrue(started.createNewFile() && renderer.createNewFile());

        // Migration turns game-hof into the hof game folder, edition into last, skip_intro into
        // intro.vanilla and lan_peers into option.lan_peers. It also deletes the game-started
        // marker and renderer.properties from the files folder.
        new LauncherHooks().migrate(context);

        assertEquals("/kept", Launch.get(context, "part.toe.game"));
        assertEquals("/games/hof", Launch.folder(context, "hof", "game").getPath());
        assertEquals("hof", Launch.get(context, "last"));
        assertEquals("1", Launch.get(context, "intro.vanilla"));
        assertEquals("10.0.0.2", Launch.get(context, "option.lan_peers"));
        assertFalse(started.exists() || renderer.exists());

        context.getSharedPreferences("launcher", Context.MODE_PRIVATE).edit()
                .putString("edition", "toe").commit();
        // Clearing last and changing the old edition, then migrating again, leaves last empty, so
        // the takeover happens only once.
        Launch.set(context, "last", null);
        new LauncherHooks().migrate(context);
        assertNull(Launch.get(context, "last"));
    }

    @Test
    public void theHandleReadsTheStoreAndReportsBack() {
        // An activity whose intent has no edition extra cannot attach.
        assertThrows(IllegalStateException.class,
                () -> Launch.attach(Robolectric.buildActivity(Activity.class).get()));

        Launch.set(context, "part.hof.game", "/games/hof");
        Launch.set(context, "option.lan_peers", "10.0.0.3");
        Launch.set(context, "intro.hof", "1");
        Launch.set(context, "language", "ru");
        Activity game = Robolectric.buildActivity(Activity.class,
                new Intent().putExtra(Launch.EXTRA_EDITION, "hof")).create().get();
        Launch launch = Launch.attach(game);
        assertEquals(new File("/games/hof"), launch.folder("game"));
        assertEquals("10.0.0.3", launch.option("lan_peers"));
        assertTrue(launch.skipIntro());
        assertEquals("ru", launch.language());

        // failed stores the message under error, and starting clears it.
        launch.failed("broken");
        assertEquals("broken", Launch.get(context, "error"));
        launch.starting();
        assertNull(Launch.get(context, "error"));

        assertEquals(Collections.emptyList(), Launch.ready(context));
        // firstFrame marks hof, the attached edition, as ready; ready lists the editions with a
        // ready key, here hof then toe.
        launch.firstFrame(null);
        Launch.set(context, "ready.toe", "1");
        assertEquals(Arrays.asList("hof", "toe"), Launch.ready(context));

        // exiting with an edition reopens the launcher for it with EXTRA_START set and finishes
        // the game activity.
        launch.exiting(0, "toe");
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals("org.britevia.port.launcher.LauncherActivity", opened.getComponent().getClassName());
        assertEquals("toe", opened.getStringExtra(Launch.EXTRA_EDITION));
        assertTrue(opened.getBooleanExtra(Launch.EXTRA_START, false));
        assertTrue(game.isFinishing());
    }
}
