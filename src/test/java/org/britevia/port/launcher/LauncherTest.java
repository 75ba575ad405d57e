/*
 * Drives LauncherActivity through its screens under Robolectric, with a temporary folder as
 * external storage. open starts it, while tap, type and sees look up views on the showing dialog
 * or else on the activity. await idles the main looper until a value appears, so results that
 * arrive later are still caught. Each test then checks the keys the launcher leaves in the Launch
 * store, the files it changes and the activities it starts.
 */
package org.britevia.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static org.britevia.port.Device.find;

import org.britevia.port.GameActivity;
import org.britevia.port.HofGameActivity;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private LauncherActivity launcher;

    @Before
    public void storage() {
        // Both the storage directory and an external dir point at the temporary root, so files the
        // tests write there, such as HeroesV/userdata-hof, are what the launcher finds.
        ShadowEnvironment.setExternalStorageDirectory(folder.getRoot().toPath());
        ShadowEnvironment.addExternalDir(folder.getRoot().getPath());
    }

    private LauncherActivity open(Intent intent) {
        // setup runs the activity to resumed, and the idle lets posted work run before the test
        // looks.
        launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        idle();
        return launcher;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the value is not null. */
    private static <T> T await(Supplier<T> value) {
        // 1000 rounds with 5 ms sleeps give roughly five seconds besides looper time before timing
        // out, and a null value means not yet.
        for (int i = 0; i < 1000; i++) {
            idle();
            T found = value.get();
            if (found != null)
                return found;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    private View screen() {
        // A showing dialog covers the activity, so its views are searched first; a dismissed
        // latest dialog falls back to the activity.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : launcher.getWindow().getDecorView();
    }

    private void tap(String text) {
        // Button extends TextView, so taps find buttons by label too, and waiting first covers
        // views that appear only after background work.
        await(() -> find(screen(), TextView.class, text)).performClick();
        idle();
    }

    private void type(String hint, String value) {
        await(() -> find(screen(), EditText.class, hint)).setText(value);
    }

    /** Waits until the screen shows the text. */
    private void sees(String text) {
        await(() -> find(screen(), TextView.class, text));
    }

    private File file(String path, String text) throws IOException {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /** A folder holding Hammers of Fate over the base game. */
    private File hof(String path) throws IOException {
        // Every listed file holds its own relative path as text, while the bina1 executable gets
        // text unlike the one in bin.
        for (String name : new String[]{"bin/H5_Game.exe", "data/data.pak", "data/p3c-data.pak", "DataLS/p6-data.pak",
                "dataa1/a1-data.pak", "dataa1/a1p1-data.pak", "bina1/granny2.dll"})
            file(path + "/" + name, name);
        file(path + "/bina1/H5_Game.exe", "hof game\n");
        return new File(folder.getRoot(), path);
    }

    private String dialogMessage() {
        // A showing dialog with an empty message counts as not yet shown.
        return await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            CharSequence message = dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage() : null;
            return message != null && message.length() > 0 ? message.toString() : null;
        });
    }

    @Test
    public void openingTakesOverOldSettingsAndAsksForStorage() {
        // The old launcher's edition preference selects the hof button on opening. All-files
        // access is set to errored, so the launcher offers Allow access, which opens the system
        // settings page for this package.
        app.getSharedPreferences("launcher", Context.MODE_PRIVATE).edit().putString("edition", "hof").commit();
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open(new Intent());
        for (String title : new String[]{"Heroes of Might and Magic V", "Tribes of the East"})
            assertFalse(find(screen(), Button.class, title).isSelected());
        assertTrue(find(screen(), Button.class, "Hammers of Fate").isSelected());
        tap("Allow access");
        Intent settings = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:org.britevia.port", settings.getDataString());
    }

    @Test
    public void aChosenFolderIsCheckedAndReplacedByTheInstallBelowIt() throws Exception {
        open(new Intent().putExtra(Launch.EXTRA_EDITION, "hof"));
        File install = hof("games/hof");
        type("Game folder", install.getPath());
        sees("Ready");
        assertEquals("1", Launch.get(app, "ready.hof"));

        new File(install, "dataa1/a1p1-data.pak").delete();
        // The trailing slash changes the text so the check runs again. It names the missing file
        // and clears the ready key.
        type("Game folder", install.getPath() + "/");
        sees("Missing: dataa1/a1p1-data.pak");
        assertNull(Launch.get(app, "ready.hof"));

        hof("games/hof");
        // Pointing at the parent folder makes the launcher show and store the install found below
        // it.
        type("Game folder", new File(folder.getRoot(), "games").getPath());
        sees(install.getPath());
        sees("Ready");
        assertEquals(install, Launch.folder(app, "hof", "game"));

        // Emptying the field asks for a folder and removes the stored one.
        type("Game folder", "");
        sees("Choose the game folder.");
        assertNull(Launch.folder(app, "hof", "game"));
    }

    @Test
    public void optionsAreKeptWhereTheGameReadsThem() {
        open(new Intent().putExtra(Launch.EXTRA_EDITION, "toe"));
        // Each switch writes "1" under its key, and the LAN peers text is stored trimmed.
        tap("Skip intro");
        tap("New creature framework");
        type("LAN peers", " 10.0.0.5 ");
        assertEquals("1", Launch.get(app, "intro.toe"));
        assertEquals("1", Launch.get(app, "option.new_creature_framework"));
        assertEquals("10.0.0.5", Launch.get(app, "option.lan_peers"));
        // Choosing Русский stores ru and relabels the screen in that language. The device-language
        // choice removes the key and brings back the English labels.
        tap("Русский");
        assertEquals("ru", Launch.get(app, "language"));
        sees("Запустить");
        tap("Язык устройства");
        assertNull(Launch.get(app, "language"));
        sees("Start");
    }

    @Test
    public void startRunsTheEditionOnlyWhenItsFolderIsReady() throws Exception {
        Launch.set(app, "part.hof.game", hof("games/hof").getPath());
        // Start checks the folder first: with data/data.pak gone it reports the missing file and
        // starts nothing.
        new File(folder.getRoot(), "games/hof/data/data.pak").delete();
        open(new Intent().putExtra(Launch.EXTRA_EDITION, "hof"));
        tap("Start");
        sees("Missing: data/data.pak");
        assertNull(shadowOf(launcher).getNextStartedActivity());

        hof("games/hof");
        // Once the folder is complete, Start opens HofGameActivity with the edition extra and
        // without a transition animation.
        tap("Start");
        Intent game = await(() -> shadowOf(launcher).getNextStartedActivity());
        assertEquals(HofGameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("hof", game.getStringExtra(Launch.EXTRA_EDITION));
        assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);

        // openLauncher starts from the application context, so its intent is read there. Opened
        // with EXTRA_START, the launcher starts GameActivity for toe without a tap.
        Launch.openLauncher(app, "toe", true);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Launch.set(app, "part.toe.game", new File(folder.getRoot(), "games/toe").getPath());
        open(opened);
        Intent toe = await(() -> shadowOf(launcher).getNextStartedActivity());
        assertEquals(GameActivity.class.getName(), toe.getComponent().getClassName());
    }

    @Test
    public void texturesAreScannedConvertedAndTheirOriginalsRemoved() throws Exception {
        file("games/toe/data/textures/a.dds", "aaaa");
        file("games/toe/data/B.DDS", "bb");
        file("games/toe/dataa1/c.dds", "c");
        Launch.set(app, "part.toe.game", new File(folder.getRoot(), "games/toe").getPath());
        open(new Intent().putExtra(Launch.EXTRA_EDITION, "toe"));
        tap("Textures");
        // Sizes add up as 4 + 2 + 1 = 7 B, and the upper-case B.DDS counts as a texture.
        sees("3 textures, 7 B; converted: none, 0 copies, 0 B; originals removed: no");
        tap("Convert to ETC2");
        assertEquals("Textures done.", dialogMessage());
        assertTrue(new File(folder.getRoot(), "games/toe/data/textures/a.dds.etc2").isFile());
        tap("OK");
        tap("Textures");
        // Each of the three textures now has a copy, 7 B in all.
        sees("3 textures, 7 B; converted: ETC2, 3 copies, 7 B; originals removed: no");
        tap("Remove originals");
        assertEquals("Textures done.", dialogMessage());
        assertFalse(new File(folder.getRoot(), "games/toe/data/textures/a.dds").exists());
        tap("OK");
        tap("Textures");
        // Restoring after the originals are gone fails with a read or write error that says why,
        // and the converted copy stays.
        tap("Restore originals");
        assertEquals("Read or write error.\nThe original textures were removed: the converted ones are the only copy",
                dialogMessage());
        assertTrue(new File(folder.getRoot(), "games/toe/data/textures/a.dds.etc2").isFile());
    }

    @Test
    public void aTextureConversionCanBeCancelled() throws Exception {
        File texture = new File(folder.getRoot(), "games/toe/data/a.dds");
        texture.getParentFile().mkdirs();
        // The texture is a named pipe, so reading it blocks; this needs a mkfifo command on the
        // test host.
        assertEquals(0, new ProcessBuilder("mkfifo", texture.getPath()).start().waitFor());
        Launch.set(app, "part.toe.game", texture.getParentFile().getParent());
        open(new Intent().putExtra(Launch.EXTRA_EDITION, "toe"));
        tap("Textures");
        CountDownLatch reading = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        // The converter blocks reading the pipe until this side writes and closes it.
        Thread writer = new Thread(() -> {
            // Opening a pipe for writing blocks until a reader opens it, so reaching countDown
            // shows the conversion has reached this texture.
            try (FileOutputStream out = new FileOutputStream(texture)) {
                reading.countDown();
                cancelled.await();
                out.write('x');
            } catch (IOException | InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        writer.start();
        tap("Convert to ETC2");
        assertTrue(reading.await(10, TimeUnit.SECONDS));
        // Cancel is tapped while the read is still blocked. The byte written afterwards lets the
        // read return so the job can end as cancelled.
        tap("Cancel");
        cancelled.countDown();
        assertEquals("Cancelled.", dialogMessage());
    }

    @Test
    public void cleanUpDeletesTheSessionLogsOnceConfirmed() throws Exception {
        open(new Intent());
        tap("Clean up");
        // With no session logs, the clean-up reports that there is nothing to do.
        assertEquals("Nothing to clean up.", dialogMessage());
        tap("OK");
        // Logs are found under HeroesV on the external storage, and the save beside them stays out
        // of the plan.
        File log = file("HeroesV/userdata-hof/britevia.log", "session");
        File save = file("HeroesV/userdata-hof/save.sav", "keep");
        tap("Clean up");
        assertEquals("Session logs: 1 files, 7 B. Delete them?", dialogMessage());
        tap("Delete");
        // Waiting for the log to disappear first keeps a dialog shown before the job ends from
        // being read as its result.
        assertEquals("Clean-up finished.", await(() -> log.exists() ? null : dialogMessage()));
        assertTrue(save.exists());
    }

    @Test
    public void diagnosticsAreCopied() {
        // The stored error appears as Last error. Since the chosen toe folder has no data folder,
        // the textures line carries the scan failure.
        Launch.set(app, "error", "exit status 70");
        Launch.set(app, "part.toe.game", folder.getRoot().getPath());
        open(new Intent().putExtra(Launch.EXTRA_EDITION, "toe"));
        tap("Copy diagnostics");
        await(() -> ShadowToast.getTextOfLatestToast());
        assertEquals("Diagnostics copied.", ShadowToast.getTextOfLatestToast());
        String report = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // The report opens with the package, the version name and code, and the edition.
        assertTrue(report, report.startsWith("Package: org.britevia.port\nVersion: 1.0 (1)\nGame: toe\n"));
        assertTrue(report, report.contains("\nGPU: unknown\nRenderer: gles\n"
                + "Textures: The textures cannot be read: java.lang.IllegalStateException: The data folder is missing\n"
                + "Last error: exit status 70"));
    }
}
