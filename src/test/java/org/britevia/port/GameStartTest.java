/*
 * Robolectric tests of how a game start goes, checked through the engine log, files the start
 * writes, dialogs and the launcher intent. They cover the paths and options passed to nativeStart,
 * unpacking the packed library only once, hof's images and its warning for an unknown executable,
 * refusals that return to the launcher with an error setting, and session log rotation with the
 * previous process's exit. Each test builds its own Device over a fresh temporary folder.
 */
package org.britevia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.britevia.port.launcher.Launch;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void toeStartsFromThePackedLibraryAndUnpacksItOnce() throws Exception {
        Device device = new Device(folder.getRoot());
        File game = device.install("toe", "games/toe");
        // option.* settings must reach the engine as nativeNewCreatureFramework true and
        // nativeLanPeers 10.0.0.2.
        device.settings(Device.map("option.new_creature_framework", "1", "option.lan_peers", "10.0.0.2"));
        GameActivity activity = device.start(GameActivity.class, "toe").get();
        Device.await(() -> Launch.ready(device.app).contains("toe"));
        String log = device.engine("toe");
        // In order: game folder, userdata and lifted under the base folder, null for toe's
        // overlay, the gl cache folder, then 0 0 false.
        assertTrue(log, log.contains("[engine] nativeStart " + game + " " + new File(device.base(), "userdata")
                + " " + new File(device.base(), "lifted") + " null "
                + new File(device.app.getCacheDir(), "gl") + " 0 0 false"));
        assertTrue(log, log.contains("[engine] nativeNewCreatureFramework true"));
        assertTrue(log, log.contains("[engine] nativeLanPeers 10.0.0.2"));
        assertTrue(log, log.contains("[engine] nativeLoadReady true"));

        File library = new File(device.app.getFilesDir(), "native/libbritevia.so");
        // The library's time is set to 1000000 ms; if the second start kept it, the file was not
        // unpacked again.
        assertTrue(library.setLastModified(1000000));
        activity.finish();
        device.start(GameActivity.class, "toe");
        // Three pieces mean nativeStart has been logged twice.
        Device.await(() -> device.engine("toe").split("nativeStart").length == 3);
        assertEquals(1000000, library.lastModified());
    }

    @Test
    public void hofInstallsItsImagesAndAsksAboutAnUnsupportedOriginal() throws Exception {
        Device device = new Device(folder.getRoot());
        File game = device.install("hof", "games/hof");
        // With intro.hof set to 1, intro_a1.xml is placed in the overlay; after it is set to 0 the
        // second start must remove it.
        device.settings(Device.map("intro.hof", "1"));
        device.start(HofGameActivity.class, "hof");
        Device.await(() -> device.engine("hof").contains("nativeStart"));
        File files = device.app.getFilesDir();
        assertTrue(device.engine("hof"), device.engine("hof").contains("[engine] nativeStart " + game + " "
                + new File(device.base(), "userdata-hof") + " " + new File(files, "lifted-hof") + " "
                + new File(files, "overlay-hof") + " "));
        assertTrue(new File(files, "lifted-hof/bin/readme.txt").isFile());
        assertTrue(new File(files, "overlay-hof/data/overlay.txt").isFile());
        assertTrue(new File(files, "overlay-hof/video/intro_a1.xml").isFile());

        Launch.set(device.app, "intro.hof", "0");
        // Changed executable content brings up the version warning; its positive button goes on
        // with the start.
        Device.write(new File(game, "bina1/H5_Game.exe"), "another build\n");
        device.start(HofGameActivity.class, "hof");
        Device.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("File bina1/H5_Game.exe does not match the supported Hammers of Fate 2.1 version. "
                + "You can try launching the game, but stability is not guaranteed.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.await(() -> device.engine("hof").split("nativeStart").length == 3);
        assertFalse(new File(files, "overlay-hof/video/intro_a1.xml").exists());
    }

    /** Starts the edition and returns the launcher intent the refusal opened. */
    private Intent refused(Device device, Class<? extends GameActivity> activity, String edition) {
        GameActivity game = device.start(activity, edition).get();
        // Waits until the refused game finishes, then reads the launcher intent it started.
        Device.await(game::isFinishing);
        return shadowOf(game).getNextStartedActivity();
    }

    @Test
    public void startsThatCannotRunReturnToTheLauncherWithTheReason() throws Exception {
        Device device = new Device(folder.getRoot());
        // A game path with no files gives an error naming Tribes of the East and the missing
        // folder.
        device.settings(Device.map("part.toe.game", new File(folder.getRoot(), "empty").getPath()));
        Intent launcher = refused(device, GameActivity.class, "toe");
        assertEquals("toe", launcher.getStringExtra(Launch.EXTRA_EDITION));
        assertTrue(Launch.get(device.app, "error"), Launch.get(device.app, "error")
                .startsWith("Tribes of the East: the game's files are not in "));
        // Clears the path so the next case installs its own folder.
        Launch.set(device.app, "part.toe.game", null);

        device.install("vanilla", "games/vanilla");
        // The vanilla activity refuses with "not available in the installed build".
        refused(device, VanillaGameActivity.class, "vanilla");
        assertEquals("This game is not available in the installed build.", Launch.get(device.app, "error"));

        // toe installed inside the vanilla folder is refused as a conflicting installation.
        device.install("toe", "games/vanilla/toe");
        refused(device, GameActivity.class, "toe");
        assertTrue(Launch.get(device.app, "error"), Launch.get(device.app, "error").startsWith(
                "Conflicting game installations detected.") && Launch.get(device.app, "error").contains(
                "Tribes of the East / Heroes of Might and Magic V: "));
        // None of the refused starts may reach nativeStart.
        assertFalse(device.engine("toe").contains("nativeStart"));
    }

    @Test
    public void theSessionLogGetsItsHeaderAndThePreviousExitOnce() throws Exception {
        Device device = new Device(folder.getRoot());
        // The static begun flag is reset so the session start runs again within this JVM.
        ReflectionHelpers.setStaticField(SessionLog.class, "begun", false);
        File log = new File(device.base(), "userdata/britevia.log");
        Device.write(log, "[session] the previous run\n");
        ActivityManager manager = (ActivityManager) device.app.getSystemService(Context.ACTIVITY_SERVICE);
        // A recorded exit of this package by the process itself with status 70 is the previous
        // exit to be reported.
        shadowOf(manager).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(device.app.getPackageName()).setTimestamp(System.currentTimeMillis())
                .setReason(ApplicationExitInfo.REASON_EXIT_SELF).setStatus(70).build());
        GameActivity game = device.game().get();
        // The old log is moved to britevia.1.log with the exit line added after its contents.
        String previous = new String(Files.readAllBytes(new File(device.base(), "userdata/britevia.1.log").toPath()));
        assertTrue(previous, previous.startsWith("[session] the previous run\n[exit] the game process ended "));
        assertTrue(previous, previous.contains(": the game closed itself, exit code 70 (an engine error, reported above)"));
        assertTrue(device.engine("toe"), device.engine("toe").startsWith("[session] Heroes V 1.0 (1) started "));

        game.finish();
        // On the next start .1 moves unchanged to .2, and neither the new .1 nor the current log
        // gets another exit line.
        ReflectionHelpers.setStaticField(SessionLog.class, "begun", false);
        device.start(GameActivity.class, "toe");
        Device.await(() -> device.engine("toe").contains("nativeStart"));
        String older = new String(Files.readAllBytes(new File(device.base(), "userdata/britevia.2.log").toPath()));
        assertEquals(previous, older);
        assertFalse(new String(Files.readAllBytes(new File(device.base(), "userdata/britevia.1.log").toPath()))
                .contains("\n[exit]"));
        assertFalse(device.engine("toe").contains("[exit]"));
    }
}
