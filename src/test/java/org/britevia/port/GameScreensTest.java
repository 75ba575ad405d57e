/*
 * Robolectric tests for the dialogs and overlays the engine opens by calling GameActivity's static
 * methods, which Device.call invokes by reflection. Each test waits on the main looper for the
 * view or dialog, acts on it, and checks the engine log, the visibility of a view or the intent
 * the game started. start() gives every test its own Device and a toe game whose loading has
 * ended.
 */
package org.britevia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.britevia.port.Device.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;


import org.britevia.port.launcher.Launch;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameScreensTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Device device;
    private GameActivity game;

    @Before
    public void start() throws Exception {
        device = new Device(folder.getRoot());
        game = device.game().get();
    }

    private View screen() {
        return game.getWindow().getDecorView();
    }

    @Test
    public void theSwitchDialogEndsTheGameAndHasTheLauncherStartTheChosenOne() throws Exception {
        device.install("hof", "games/hof");
        // hof is installed and marked ready, so the list shows it first and toe second as the
        // current game.
        Launch.set(device.app, "ready.hof", "1");
        Device.call("onSwitchGame");
        Device.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hammers of Fate", dialog.getListView().getAdapter().getItem(0).toString());
        assertEquals("Tribes of the East (current)", dialog.getListView().getAdapter().getItem(1).toString());
        // Choosing hof must log the switch request, start the launcher with edition hof and its
        // START extra set, and finish the game.
        shadowOf(dialog).clickOnItem(0);
        assertTrue(device.engine("toe").contains("[engine] nativeRequestGameSwitch\n"));
        Intent launcher = shadowOf(game).getNextStartedActivity();
        assertEquals("hof", launcher.getStringExtra(Launch.EXTRA_EDITION));
        assertTrue(launcher.getBooleanExtra("org.britevia.port.launcher.START", false));
        assertTrue(game.isFinishing());
    }

    @Test
    public void theCheatsMenuSendsItsAction() {
        // Clicking item 3 after onCheats(5, 1) is expected as nativeCheatAction 5 4 0.
        Device.call("onCheats", 5, 1);
        Device.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertTrue(device.engine("toe"), device.engine("toe").contains("[engine] nativeCheatAction 5 4 0\n"));
    }

    @Test
    public void theCombatConfirmSendsItsGenerationOnce() {
        // The overlay carries generation 7; two clicks on Confirm must log nativeCombatConfirm 7
        // only once.
        Device.call("onCombatOverlay", 7, 0, 0);
        Device.await(() -> find(screen(), Button.class, "Confirm action") != null);
        Button confirm = find(screen(), Button.class, "Confirm action");
        assertEquals(View.VISIBLE, confirm.getVisibility());
        confirm.performClick();
        confirm.performClick();
        assertEquals(1, device.engine("toe").split("nativeCombatConfirm 7\n", -1).length - 1);
    }

    @Test
    public void aTouchHintShowsOnceAndTheSkipMarkerStopsThem() {
        String hint = "To stop a moving hero, briefly tap anywhere with two fingers at the same time.";
        Device.call("showTouchHint", 3);
        Device.await(() -> find(screen(), TextView.class, hint) != null);
        // After 8 s of looper time the hint is gone, and a second onTouchHint with 3 shows
        // nothing, so each hint appears once.
        ShadowLooper.idleMainLooper(8, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(find(screen(), TextView.class, hint));
        Device.call("showTouchHint", 3);
        Device.await(() -> true);
        assertNull(find(screen(), TextView.class, hint));

        // After hint 0 has been shown, hint 1's text must not appear.
        Device.call("showTouchHint", 0);
        Device.call("showTouchHint", 1);
        Device.await(() -> true);
        assertNull(find(screen(), TextView.class,
                "To cancel a selected spell or a creature's active ability, briefly tap anywhere with two fingers at the same time."));
    }

    @Test
    public void troopZonesShowWhileADragIsActive() {
        View zones = Device.field(game, "troopZones");
        // A first argument of 1 shows the zones and -1 hides them as GONE.
        Device.call("onTroopZones", 1, 40, 800, 600);
        Device.await(() -> zones.getVisibility() == View.VISIBLE);
        Device.call("onTroopZones", -1, 0, 800, 600);
        Device.await(() -> zones.getVisibility() == View.GONE);
    }

    @Test
    public void aPortSettingIsReadBackAtTheNextStart() {
        // Setting 0 set to 1.5 must be passed back to the engine as nativeUiScale 1.5 at the next
        // start.
        Device.call("onPortSetting", 0, 1.5f);
        game.finish();
        device.start(GameActivity.class, "toe");
        Device.await(() -> device.engine("toe").contains("[engine] nativeUiScale 1.5\n"));
    }

    @Test
    public void theGamepadHelpOpensAndCloses() {
        Device.call("onGamepadHelp");
        Device.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        // Pressing B leaves the help open; it closes on B's release.
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        assertTrue(help.isShowing());
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B));
        assertFalse(help.isShowing());
    }
}
