/*
 * Tests the clean-up of session logs. Cleanup.scan builds a plan of matching files from
 * Spec.CATEGORIES, and Cleanup.Job carries out that plan through Work and ends in a dialog. Glob
 * decides which relative paths match, and Failure turns exceptions into codes. The jobs are driven
 * by runWork, which idles the main looper while the background work goes on.
 */
package org.britevia.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CleanupTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file(String path, String text) throws IOException {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /** Runs the job through Work and returns the message of the dialog it ends with. */
    static String runWork(Activity activity, Work.Job job) throws InterruptedException {
        // The dialog that is latest right after Work.run is taken as the progress dialog; the job
        // counts as ended only when a different dialog is showing.
        Work.run(activity, job, null);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // Each of the up to 500 rounds idles the main looper and then sleeps 10 ms so the worker
        // thread can go on, which gives the job about five seconds besides looper time before the
        // test fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != progress && latest.isShowing())
                return shadowOf(latest).getMessage().toString();
            Thread.sleep(10);
        }
        throw new AssertionError("the job did not end");
    }

    @Test
    public void theSessionLogsAreFoundAndDeleted() throws Exception {
        File log = file("userdata/britevia.log", "session");
        File old = file("USERDATA-hof/Britevia.1.LOG", "older");
        File save = file("userdata/save.sav", "keep");
        File other = file("gl/britevia.log", "keep");
        File outside = file("outside.log", "keep");
        Files.createDirectories(new File(folder.getRoot(), "userdata-vanilla").toPath());
        Files.createSymbolicLink(new File(folder.getRoot(), "userdata-vanilla/britevia.2.log").toPath(),
                outside.toPath());

        // Matching ignores case (USERDATA-hof, Britevia.1.LOG). It skips the save, the log under
        // gl, the log outside any userdata folder and the symlink in userdata-vanilla that points
        // outside. plan.bytes is 7 + 5 = 12 from the two texts.
        Cleanup.Plan plan = Cleanup.scan(folder.getRoot(), Spec.CATEGORIES);
        List<File> found = new ArrayList<>();
        for (Cleanup.Entry entry : plan.files)
            found.add(entry.file);
        assertEquals(List.of(log, old), found);
        assertEquals(12, plan.bytes);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("Clean-up finished.", runWork(activity, new Cleanup.Job(activity, plan)));
        // The job deletes both logs and the folder the second one leaves empty, while userdata
        // keeps its save and the symlink's target stays.
        assertFalse(log.exists() || old.exists());
        assertFalse(old.getParentFile().exists());
        assertTrue(save.exists() && other.exists() && outside.exists());
    }

    @Test
    public void aLogChangedAfterTheScanStopsTheJob() throws Exception {
        File log = file("userdata/britevia.log", "session");
        File old = file("userdata/britevia.1.log", "older");
        Cleanup.Plan plan = Cleanup.scan(folder.getRoot(), Spec.CATEGORIES);
        // Rewriting the file with longer text after the scan makes the job stop with a message
        // ending in that file's path, and neither log is deleted.
        Files.write(old.toPath(), "older and longer".getBytes());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String message = runWork(activity, new Cleanup.Job(activity, plan));
        assertTrue(message, message.startsWith("Files changed after the scan") && message.endsWith(old.getPath()));
        assertTrue(log.exists() && old.exists());
    }

    @Test
    public void globsMatchWithinSegmentsIgnoringCase() {
        // * and ? stay within one path segment and case is ignored, and a path must match the
        // whole pattern, segment for segment. mayMatchBelow is true for a folder matching the
        // leading segment, and false for an unrelated name or a folder already as deep as the
        // pattern.
        Glob glob = new Glob("userdata*/britevia*.log");
        assertTrue(glob.matches("UserData-hof/BRITEVIA.2.log"));
        assertFalse(glob.matches("userdata/sub/britevia.log"));
        assertFalse(glob.matches("userdata/britevia.log.bak"));
        assertFalse(glob.matches("userdata"));
        assertTrue(glob.mayMatchBelow("userdata-vanilla"));
        assertFalse(glob.mayMatchBelow("gl"));
        assertFalse(glob.mayMatchBelow("userdata/logs"));
        assertTrue(new Glob("a?c").matches("abc"));
        assertFalse(new Glob("a?c").matches("a/c"));
    }

    @Test
    public void failuresAreMappedFromTheirMessages() {
        // Failures are told apart by their messages. ENOSPC gives FULL with no detail, and EACCES
        // gives READ_ONLY keeping the message. Anything else gives IO with the exception's
        // toString as detail, and a Failure is returned as it is.
        Failure full = Failure.of(new IOException("write failed: ENOSPC (No space left on device)"));
        assertEquals(Failure.FULL, full.code);
        assertEquals(null, full.detail);
        Failure denied = Failure.of(new IOException("open failed: EACCES (Permission denied)"));
        assertEquals(Failure.READ_ONLY, denied.code);
        assertEquals("open failed: EACCES (Permission denied)", denied.detail);
        Failure other = Failure.of(new IllegalStateException());
        assertEquals(Failure.IO, other.code);
        assertEquals("java.lang.IllegalStateException", other.detail);
        Failure changed = new Failure(Failure.CHANGED, "x");
        assertTrue(Failure.of(changed) == changed);
    }
}
