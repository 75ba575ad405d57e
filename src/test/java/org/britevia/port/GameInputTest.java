package org.britevia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.io.File;

import org.britevia.port.launcher.Launch;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameInputTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Device device;

    @Before
    public void device() {
        device = new Device(folder.getRoot());
    }

    /** A pointer event; xy holds each finger's id, x and y. */
    private static MotionEvent event(int action, long down, long at, int source, int buttons, float... xy) {
        // Triples of id, x, y: e.g. 0, 100, 200, 1, 200, 200 give finger 0 at (100, 200) and
        // finger 1 at (200, 200); an incomplete last triple is dropped by the division.
        int count = xy.length / 3;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coordinates = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = (int) xy[3 * i];
            coordinates[i] = new MotionEvent.PointerCoords();
            coordinates[i].x = xy[3 * i + 1];
            coordinates[i].y = xy[3 * i + 2];
        }
        // Meta state 0, then the given buttons, x and y precision 1, device id 3, edge flags 0,
        // the source and flags 0.
        return MotionEvent.obtain(down, at, action, count, properties, coordinates, 0, buttons, 1, 1, 3, 0, source, 0);
    }

    private static int lines(String log, String line) {
        // Counts occurrences: the limit -1 keeps trailing empty pieces, so "a x b x" split on "x"
        // gives 3 pieces and the result 2; quote() takes the line literally.
        return log.split(java.util.regex.Pattern.quote(line), -1).length - 1;
    }

    private static void touch(View view, int action, long down, long at, float... xy) {
        view.dispatchTouchEvent(event(action, down, at, InputDevice.SOURCE_TOUCHSCREEN, 0, xy));
    }

    private static int pointer(int action, int index) {
        // Puts the pointer index in the action's index bits, e.g. ACTION_POINTER_DOWN (5) with
        // index 1 gives 5 | 1 << 8 = 261.
        return action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }

    @Test
    public void tapsPinchesAndThreeFingerTapsReachTheEngine() throws Exception {
        GameActivity game = device.game().get();
        View layer = Device.field(game, "touch");
        // Each gesture starts 1000 ms after the last one so they are told apart.
        long t = SystemClock.uptimeMillis();
        // One finger down and up 50 ms later at the same spot is logged as nativeTouch 1.
        touch(layer, MotionEvent.ACTION_DOWN, t, t, 0, 100, 100);
        touch(layer, MotionEvent.ACTION_UP, t, t + 50, 0, 100, 100);
        assertTrue(device.engine("toe"), device.engine("toe").contains("[engine] nativeTouch 1 "));

        t += 1000;
        // Two fingers 100 px apart move to 200 px apart, from x 100 and 200 to 50 and 250, and
        // lift; one nativeTouch 4 line must end in " 2 0".
        touch(layer, MotionEvent.ACTION_DOWN, t, t, 0, 100, 200);
        touch(layer, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), t, t + 10, 0, 100, 200, 1, 200, 200);
        touch(layer, MotionEvent.ACTION_MOVE, t, t + 200, 0, 50, 200, 1, 250, 200);
        touch(layer, pointer(MotionEvent.ACTION_POINTER_UP, 1), t, t + 250, 0, 50, 200, 1, 250, 200);
        touch(layer, MotionEvent.ACTION_UP, t, t + 260, 0, 50, 200);
        // (?s) lets .* cross lines while [^\n]* keeps the match within that one line.
        assertTrue(device.engine("toe"), device.engine("toe").matches("(?s).*nativeTouch 4 [^\\n]* 2 0\\n.*"));

        t += 1000;
        // Three fingers go down within 40 ms and lift within 110 ms, which the engine gets as
        // nativeTouch 14.
        touch(layer, MotionEvent.ACTION_DOWN, t, t, 0, 100, 100);
        touch(layer, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), t, t + 20, 0, 100, 100, 1, 150, 100);
        touch(layer, pointer(MotionEvent.ACTION_POINTER_DOWN, 2), t, t + 40, 0, 100, 100, 1, 150, 100, 2, 200, 100);
        touch(layer, pointer(MotionEvent.ACTION_POINTER_UP, 2), t, t + 90, 0, 100, 100, 1, 150, 100, 2, 200, 100);
        touch(layer, pointer(MotionEvent.ACTION_POINTER_UP, 1), t, t + 100, 0, 100, 100, 1, 150, 100);
        touch(layer, MotionEvent.ACTION_UP, t, t + 110, 0, 100, 100);
        assertTrue(device.engine("toe"), device.engine("toe").contains("[engine] nativeTouch 14 "));
    }

    @Test
    public void keysPadButtonsAndTheMouseReachTheEngine() throws Exception {
        // Window focus is given so key events reach the focused view.
        GameActivity game = device.game().windowFocusChanged(true).get();
        // Down time 0, event time 0, repeat 0, meta 0, device id 1 (2 for the pad below), scan
        // code 0, flags 0 and the source.
        game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 1, 0, 0,
                InputDevice.SOURCE_KEYBOARD));
        game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0, 0, 1, 0, 0,
                InputDevice.SOURCE_KEYBOARD));
        game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y, 0, 0, 2, 0, 0,
                InputDevice.SOURCE_GAMEPAD));
        // The grave key is taken before the input method, as the window delivers it to the focused view.
        View window = game.getWindow().getDecorView();
        window.dispatchKeyEventPreIme(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GRAVE, 0, 0, 1, 0, 0,
                InputDevice.SOURCE_KEYBOARD));
        window.dispatchKeyEventPreIme(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_GRAVE, 0, 0, 1, 0, 0,
                InputDevice.SOURCE_KEYBOARD));
        String log = device.engine("toe");
        // In dispatch order: A down and up as 65, pad Y down as 87, grave down and up as 192, with
        // no other line between.
        assertTrue(log, log.contains("[engine] nativeHardwareKey 65 true\n[engine] nativeHardwareKey 65 false\n"
                + "[engine] nativeHardwareKey 87 true\n[engine] nativeHardwareKey 192 true\n"
                + "[engine] nativeHardwareKey 192 false\n"));

        long t = SystemClock.uptimeMillis();
        // A mouse press goes through dispatchTouchEvent with BUTTON_PRIMARY and its release with
        // no buttons; both are expected as button 0.
        game.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, t, t, InputDevice.SOURCE_MOUSE,
                MotionEvent.BUTTON_PRIMARY, 0, 10, 20));
        game.dispatchTouchEvent(event(MotionEvent.ACTION_UP, t, t + 10, InputDevice.SOURCE_MOUSE, 0, 0, 10, 20));
        MotionEvent.PointerCoords wheel = new MotionEvent.PointerCoords();
        wheel.x = 10;
        wheel.y = 20;
        // One wheel step of -1 on the vertical axis is expected as nativeWheel -120.
        wheel.setAxisValue(MotionEvent.AXIS_VSCROLL, -1);
        MotionEvent.PointerProperties mouse = new MotionEvent.PointerProperties();
        MotionEvent scroll = MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[]{mouse}, new MotionEvent.PointerCoords[]{wheel}, 0, 0, 1, 1, 3, 0,
                InputDevice.SOURCE_MOUSE, 0);
        game.dispatchGenericMotionEvent(scroll);
        log = device.engine("toe");
        assertTrue(log, log.contains("[engine] nativeMouseButton 0 true\n"));
        assertTrue(log, log.contains("[engine] nativeMouseButton 0 false\n"));
        assertTrue(log, log.contains("[engine] nativeWheel -120\n"));
    }

    @Test
    public void textEntryReachesTheFocusedField() throws Exception {
        GameActivity game = device.game().windowFocusChanged(true).get();
        // One past the activity's current textGeneration is passed to onTextFocus, and that same
        // number must head every text line the engine logs.
        int generation = (int) Device.<Integer>field(game, "textGeneration") + 1;
        Device.call("onTextFocus", true, generation);
        // An always-true condition runs the looper once, letting the posted focus change take
        // effect before the connection is made.
        Device.await(() -> true);
        View layer = Device.field(game, "touch");
        InputConnection connection = layer.onCreateInputConnection(new EditorInfo());
        // Commit "Hero", delete one character before the cursor, then Done: expected as nativeText
        // Hero, then key 8 and key 13.
        assertTrue(connection.commitText("Hero", 1));
        assertTrue(connection.deleteSurroundingText(1, 0));
        assertTrue(connection.performEditorAction(EditorInfo.IME_ACTION_DONE));
        String log = device.engine("toe");
        assertTrue(log, log.contains("[engine] nativeText " + generation + " Hero\n"
                + "[engine] nativeTextKey " + generation + " 8 1\n"
                + "[engine] nativeTextKey " + generation + " 13 1\n"));
    }

    @Test
    public void backPressesEscapeOnceReadyAndOpensTheLauncherBefore() throws Exception {
        GameActivity game = device.game().get();
        // A back press in a ready game reaches the engine as key 1 pressed and then released.
        game.onBackPressed();
        Device.await(() -> device.engine("toe").contains("nativeKey 1 false"));
        assertTrue(device.engine("toe").contains("[engine] nativeKey 1 true\n"));
        game.finish();

        GameActivity early;
        // The library stays busy, so the game is not ready yet.
        synchronized (NativeLibrary.class) {
            // The start and the back press happen while this thread holds NativeLibrary's monitor,
            // so the press comes before the game is ready and must finish it and start the
            // launcher for toe.
            early = device.start(GameActivity.class, "toe").get();
            early.onBackPressed();
        }
        assertTrue(early.isFinishing());
        assertEquals("toe", shadowOf(early).getNextStartedActivity().getStringExtra(Launch.EXTRA_EDITION));
    }

    @Test
    public void theGestureProbePlaysAWellFormedScriptOnly() throws Exception {
        // An empty file named gestures is written in the base folder before the game starts.
        Device.write(new File(device.base(), "gestures"), "");
        device.game();
        device.app.sendBroadcast(new android.content.Intent(GestureProbe.ACTION)
                .putExtra("script", "down 0 100 100;wait 50;up 0"));
        Device.await(() -> device.engine("toe").contains("nativeTouch 1 "));
        // Begin lines from the well-formed script, counted before the second script is sent.
        int begins = lines(device.engine("toe"), "nativeTouch 0 ");
        device.app.sendBroadcast(new android.content.Intent(GestureProbe.ACTION)
                .putExtra("script", "down 0 100 100;swipe 0;up 0"));
        // Two looper rounds; the count must stay the same, so "swipe 0", lacking its arguments,
        // keeps the whole script from playing, its leading down included.
        Device.await(() -> true);
        Device.await(() -> true);
        assertEquals(begins, lines(device.engine("toe"), "nativeTouch 0 "));
    }
}
