/*
 * Runs a native game inside an Android activity and routes all Android input to it. onCreate shows
 * a loading screen while a background thread checks the game files and loads the native library;
 * startGame then builds the surface and overlay views, passes saved settings to native code and
 * calls nativeStart, and loadingTick fades the loading screen once native code reports readiness.
 * Native code calls the static callbacks, which find the live instance through currentActivity and
 * post their work to the UI thread, usually checking that the instance is still current. Keys,
 * pads and mice go through HardwareInput, fingers through TouchLayer's gesture recognizer, and IME
 * text through TextConnection, which is tied to a text generation number. releaseAll runs on focus
 * loss, pause, dialogs and surface loss so that no key, button or gesture stays held.
 */
package org.britevia.port;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.britevia.port.launcher.Launch;

/** Hosts the native game, its loading screen and its touch, text and hardware input. */
public class GameActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Renderer name for GLES; renderer starts with this value and chooseRenderer sets it again, so
     * the non-GLES branches in startGame and dxvkSurface apply only to other values.
     */
    private static final String GLES = "gles";
    /**
     * EXTRA_GAME is the intent extra that gameFolder reads as a game folder path; PART_GAME is the
     * part name passed to launch.folder and installationProblem.
     */
    static final String EXTRA_GAME = "game", PART_GAME = "game";

    // Native key sent for the back action.
    private static final int ESC = 1;

    /**
     * Language code from the launcher, set in onCreate; when null, localized, text and the overlay
     * drawing fall back to the device locale. It is static so the static helpers and callbacks can
     * read it.
     */
    private static volatile String language;

    // The activity native callbacks report to; a destroyed instance clears it
    // only while it is still the current one.
    private static volatile WeakReference<GameActivity> currentActivity = new WeakReference<>(null);

    private SurfaceView surface;
    private FrameLayout game;
    private View loading;
    private ProgressBar loadingBar;
    private TextView loadingText;
    /**
     * Wall-clock start of the loading poll, used for the time-based progress floor in loadingTick.
     */
    private long loadingStart;
    /**
     * Work units counted as 100 % of loading, taken from the saved startup_work value and never
     * below 200, so the division in loadingTick cannot be by zero.
     */
    private int loadingExpected;
    /**
     * Progress fraction currently on screen, from 0 to 1, eased toward the target on each tick.
     */
    private float loadingShown;
    /**
     * firstFrameShown becomes true when the loading screen goes away and lets onNewIntent hand the
     * view to a new launcher; resumed tracks onResume and onPause; nativeReady is set on the UI
     * thread once the library is loaded and gates every native call from lifecycle methods.
     */
    private boolean firstFrameShown, resumed, nativeReady;
    private Launch launch;
    private String renderer = GLES;
    /**
     * Multicast lock held only while resumed, so LAN discovery packets reach the game.
     */
    private WifiManager.MulticastLock lanLock;
    private SharedPreferences preferences;
    /**
     * Surface that last received setFrameRate, so the request is made once per surface; the
     * surface callbacks reset it to null.
     */
    private Surface refreshSurface;
    private HardwareInput hardware;
    /**
     * OnBackInvokedCallback kept as Object; it is set only on API 33 and later and cast back in
     * onDestroy to unregister it.
     */
    private Object backCallback;
    private TouchLayer touch;
    private TroopZones troopZones;
    private CombatOverlay combatOverlay;
    private GestureProbe gestureProbe;
    private TextConnection textConnection;
    private AlertDialog gamepadHelp;
    private AlertDialog gameSwitchDialog;
    private AlertDialog cheatDialog;
    private AlertDialog startupDialog;
    /**
     * textEditing is true while a game text field has focus. textGeneration numbers the current
     * native text session, and input tagged with another number is dropped.
     */
    private boolean textEditing;
    private int textGeneration;
    /**
     * Target of a requested game switch; null means the launcher. Both fields are volatile because
     * onGameExit reads them without moving to the UI thread.
     */
    private volatile String pendingSwitch;
    private volatile boolean switchRequested;
    /**
     * Pending release per native key from pulseKey; releaseAll runs the releases at once so no
     * pulse is left down.
     */
    private final Map<Integer, Runnable> keyReleases = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Local copy of the game's focused text field and caret from onTextState; the caret is kept
     * within 0 to the text length.
     */
    private String fieldText = "";
    private int fieldCaret;
    private LinearLayout textPreview;
    private HorizontalScrollView textPreviewScroll;
    private TextView textPreviewValue;
    /**
     * launchDimming is true from beginLaunchDimming until finishLaunchDimming; launchCurtain is
     * the black view covering the layout while it lasts; the two times are the uptime at creation
     * and at the start of dimming.
     */
    private boolean launchDimming;
    private View launchCurtain;
    private long launchStarted;
    private long launchDimStarted;

    /** Subclasses name their game edition. */
    protected String gameEdition() {
        // Edition key that subclasses override; it selects the library, file paths, titles,
        // preferences and the length of cheat option lists.
        return "toe";
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // A launcher that rejects the attach gives null here, and every later use of launch checks
        // for null.
        launch = attachLauncher();
        language = launch != null ? launch.language() : null;
        launchStarted = SystemClock.uptimeMillis();
        launchTiming("create");
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // On API 33 and later back gestures reach back() through the dispatcher; older versions
        // use onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            OnBackInvokedCallback callback = this::back;
            backCallback = callback;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback
            );
        }
        // Dimming starts before any content is set, so the window fades in from nearly
        // transparent.
        beginLaunchDimming();
        game = new FrameLayout(this);
        // A loading screen goes up first while the native library loads.
        createLoading();
        loadingBar.setIndeterminate(true);
        loadingText.setText(text(T_PREPARING));
        // The black curtain goes on top of the loading screen while the dim is still running.
        coverLaunchDimming();
        setContentView(game);
        // The originals are verified and the library loaded on a background thread.
        startLibrary(false);
    }

    /**
     * allowUnsupported is false on the first run and true when the user picks "Launch anyway"
     * after an unsupported-file warning, which runs the whole check and load again.
     */
    private void startLibrary(boolean allowUnsupported) {
        // No new thread is started once the activity is closing, for example when the warning
        // dialog button is pressed during teardown.
        if (isFinishing() || isDestroyed()) return;
        new Thread(() -> {
            try {
                launchTiming("library-begin");
                // Throws UnsupportedOriginalException when a file does not match the supported
                // version and allowUnsupported is false; other problems come out as IOException.
                Assets.verifyOriginals(this, gameFolder(), gameEdition(), allowUnsupported);
                NativeLibrary.load(this, Games.library(gameEdition()));
                launchTiming("library-ready");
                // The activity may have been finished while the thread worked, so the UI step
                // checks again before it marks native code ready and starts the game.
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // nativeReady is set before startGame so that lifecycle methods and back()
                    // treat native code as usable from here on.
                    nativeReady = true;
                    chooseRenderer();
                    startGame();
                });
            } catch (Assets.UnsupportedOriginalException unsupported) {
                Log.w("HeroesV", unsupported.getMessage());
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // The dim is ended first so the dialog is drawn over a fully opaque window.
                    finishLaunchDimming("warning");
                    startupDialog = new AlertDialog.Builder(
                            this, android.R.style.Theme_Material_Dialog_Alert
                    ).setMessage(String.format(
                            text(T_UNSUPPORTED_ORIGINAL), unsupported.path,
                            Games.title(gameEdition()), Games.version(gameEdition())
                    )).setPositiveButton(
                            text(T_LAUNCH_ANYWAY), (d, w) -> startLibrary(true)
                    ).setNegativeButton(text(T_CANCEL), (d, w) -> toLauncher())
                            .setOnCancelListener(d -> toLauncher()).show();
                });
            } catch (IOException | UnsatisfiedLinkError failure) {
                Log.e("HeroesV", "native library: " + failure);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    finishLaunchDimming("failure");
                    // Falls back to the throwable's string form when it has no message, so the
                    // dialog is never empty.
                    String message = String.valueOf(failure.getMessage() != null
                            ? failure.getMessage() : failure);
                    if (launch != null) launch.failed(message);
                    startupDialog = new AlertDialog.Builder(
                            this, android.R.style.Theme_Material_Dialog_Alert
                    ).setMessage(message).setPositiveButton(
                            android.R.string.ok, (d, w) -> toLauncher()
                    ).setOnCancelListener(d -> toLauncher()).show();
                });
            }
        }, "native-library").start();
    }

    /**
     * Returns null when Launch.attach throws a RuntimeException, after logging it; the game still
     * runs without a launcher handle.
     */
    private Launch attachLauncher() {
        try {
            return Launch.attach(this);
        } catch (RuntimeException rejected) {
            Log.w("HeroesV", "launcher: " + rejected);
            return null;
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as in gameFolder, see the new extras.
        setIntent(intent);
        // Before the first frame the startup in progress keeps the launcher handle it began with.
        if (!firstFrameShown) return;
        // The running native session stays; only the launcher handle is replaced.
        Launch next = attachLauncher();
        if (next != null) {
            launch = next;
            // The game is already on screen, so the new handle is told about the first frame at
            // once, with no view.
            launch.firstFrame(null);
        }
    }

    /** Return to the launcher and close this activity. */
    private void toLauncher() {
        // Dimming is ended before leaving so the window is restored to full opacity.
        finishLaunchDimming("launcher");
        Launch.openLauncher(this, gameEdition());
        finish();
    }

    /**
     * Logs the reason, reports it to the launcher when there is one, then returns to the launcher.
     */
    private void refuse(String message) {
        Log.w("HeroesV", "start refused: " + message);
        // Report the failure to the launcher before returning to it.
        if (launch != null) launch.failed(message);
        toLauncher();
    }

    private void chooseRenderer() {
        // Always the GLES renderer.
        renderer = GLES;
    }

    /**
     * Maps a renderer name to the native mode number: "dxvk" gives 1, "turnip" gives 2, and any
     * other name, including GLES, gives 0.
     */
    private static int nativeMode(String selected) {
        if ("dxvk".equals(selected)) return 1;
        if ("turnip".equals(selected)) return 2;
        return 0;
    }

    /**
     * True only for a non-GLES renderer on API 30 or later; it decides the surface lifecycle mode
     * in startGame and whether onStop detaches the surface.
     */
    private boolean dxvkSurface() {
        return !GLES.equals(renderer) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * Builds the game views, checks the installation, sends saved settings to native code and
     * starts the native game. It returns early through refuse when files or runtime are missing.
     */
    private void startGame() {
        // This instance becomes the target of native callbacks before any native call that could
        // report back.
        currentActivity = new WeakReference<>(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The game views draw into display cutouts.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }
        // Volume keys then change the music stream while the game runs.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        hideSystemUi();

        // A fresh layout replaces the one from onCreate, so the loading screen and curtain are
        // created again in it below.
        game = new FrameLayout(this);
        game.setBackgroundColor(Color.BLACK);
        surface = new SurfaceView(this);
        // With this lifecycle mode the surface follows the view's attachment instead of its
        // visibility; onStop then detaches it from native code by hand.
        if (dxvkSurface()) surface.setSurfaceLifecycle(SurfaceView.SURFACE_LIFECYCLE_FOLLOWS_ATTACHMENT);
        surface.getHolder().addCallback(this);
        // Views are stacked in order of addition: the game surface at the bottom, then the touch
        // layer, the troop zone overlay and the combat overlay on top.
        game.addView(surface, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        touch = new TouchLayer(this);
        game.addView(touch, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // TroopZones is not clickable and is usually GONE, so touches pass through it to the touch
        // layer below.
        troopZones = new TroopZones(this);
        game.addView(troopZones, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The flag is true when localized picks Russian text, which covers ru, uk and be locales.
        combatOverlay = new CombatOverlay(
                this, "ru".equals(localized("en", "ru")), GameActivity::nativeCombatConfirm);
        game.addView(combatOverlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Hide the system pointer over the game views.
        PointerIcon arrow = PointerIcon.getSystemIcon(this, PointerIcon.TYPE_NULL);
        game.setPointerIcon(arrow);
        surface.setPointerIcon(arrow);
        touch.setPointerIcon(arrow);
        hardware = new HardwareInput();
        ((InputManager) getSystemService(INPUT_SERVICE))
            .registerInputDeviceListener(hardware, handler);
        createTextPreview();
        // The loading screen and curtain are added after the game views so they cover them until
        // loading completes.
        createLoading();
        coverLaunchDimming();
        setContentView(game);

        // Preferences are per edition; savedFloat and onPortSetting read and write them, so this
        // must be set before either runs.
        preferences = getSharedPreferences(Games.preferences(gameEdition()), MODE_PRIVATE);
        File base = baseDir();
        // GestureProbe is registered as a receiver here and unregistered in onDestroy.
        gestureProbe = GestureProbe.register(this, touch, base);

        // LAN discovery needs multicast packets to reach the game.
        try {
            WifiManager wifi = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                lanLock = wifi.createMulticastLock("HeroesV:lan");
                // Not reference-counted, so one release undoes any number of acquires from
                // repeated onResume calls.
                lanLock.setReferenceCounted(false);
            }
        } catch (RuntimeException rejected) {
            Log.w("HeroesV", "no Wi-Fi multicast lock: " + rejected);
        }

        // The userdata folder is created before profile selection and the native start, which both
        // expect it to exist.
        File userdata = new File(base,Games.userdata(gameEdition())); userdata.mkdirs();
        // Only one profile is left active before the game starts.
        try {
            Games.selectSingleProfile(userdata, gameEdition());
        } catch (IOException rejected) {
            Log.w("HeroesV", "profile selection: " + rejected);
        }
        File gameDir = gameFolder();
        // A non-null result is a message that stops the start and is shown to the launcher.
        String refusal = new LauncherHooks().installationProblem(
            this, gameEdition(), PART_GAME, gameDir
        );
        if (refusal != null) {
            refuse(refusal);
            return;
        }
        // gameFolder never returns null here, but the folder may lack the game's files; the
        // message names the folder or "?".
        if (gameDir == null || !Games.installed(gameDir, gameEdition())) {
            refuse(String.format(Locale.ROOT, text(T_FILES_MISSING), Games.title(gameEdition()),
                gameDir != null ? gameDir.getPath() : "?"));
            return;
        }
        if (!Assets.runtimeAvailable(this, base, gameEdition())) {
            refuse(text(T_RUNTIME_MISSING));
            return;
        }
        File images = Assets.images(this, base, gameEdition());
        File overlay = Assets.overlay(this, skipIntro(), gameEdition());
        File cache = new File(getCacheDir(), Games.cache(gameEdition())); cache.mkdirs();
        // The same saved UI scale, default 1, goes to the combat overlay and to native code;
        // onPortSetting keeps both in step later.
        combatOverlay.setUiScale(savedFloat("ui_scale", 1f));
        nativeUiScale(savedFloat("ui_scale", 1f));
        nativeRenderScale(savedFloat("render_scale", 1f));
        nativeCameraSensitivity(savedFloat("camera_sensitivity", 1f));
        // The creature framework option exists only for the "toe" edition and is on when the
        // launcher option is "1" or "true".
        if ("toe".equals(gameEdition())) {
            nativeNewCreatureFramework(
                optionOn("new_creature_framework"));
        }
        nativeRefreshRates(displayRefreshRates());
        nativeLanPeers(option("lan_peers"));
        // Only a non-GLES renderer is passed to native code, with the library and cache folders it
        // loads from.
        if (!GLES.equals(renderer)) {
            nativeRenderer(nativeMode(renderer), getApplicationInfo().nativeLibraryDir,
                getCacheDir().getAbsolutePath());
            Log.i("HeroesV", "renderer " + renderer);
        }
        Log.i("HeroesV", "game " + gameDir + ", images " + images + ", overlay " + overlay);
        if (launch != null) launch.starting();
        SessionLog.begin(this, userdata);
        launchTiming("native-start");
        // Width and height are passed as 0; the debug flag is on when a file named verbose exists
        // in the base folder.
        nativeStart(gameDir.getAbsolutePath(), userdata.getAbsolutePath(), images.getAbsolutePath(),
            overlay != null ? overlay.getAbsolutePath() : null, cache.getAbsolutePath(), 0, 0,
            new File(base, "verbose").exists());
        launchTiming("native-start-return");
        // The activity may already have been resumed or paused by now.
        nativePause(!resumed);
        // The multicast lock is taken only if the activity is resumed now; otherwise onResume
        // takes it.
        if (resumed && lanLock != null && !lanLock.isHeld()) lanLock.acquire();
        // Loading progress polling starts only after nativeStart has returned.
        startLoading();
    }

    public static File baseDir() {
        // Fixed HeroesV folder under the external storage root; static so other classes can find
        // game, runtime and userdata files there.
        return new File(Environment.getExternalStorageDirectory(), "HeroesV");
    }

    /**
     * Returns the folder handed over in the intent when it holds an installed game; otherwise the
     * launcher's folder for PART_GAME; otherwise HeroesV plus the edition's path key. The last two
     * are not checked here; startGame checks them.
     */
    private File gameFolder() {
        String handedOver = getIntent().getStringExtra(EXTRA_GAME);
        if (handedOver != null && Games.installed(new File(handedOver), gameEdition())) {
            return new File(handedOver);
        }
        File folder = launch != null ? launch.folder(PART_GAME) : null;
        if (folder == null) folder = new File(baseDir(),Games.pathKey(gameEdition()));
        return folder;
    }

    /**
     * Launcher option value trimmed of spaces, or "" when there is no launcher or no value.
     */
    private String option(String key) {
        String value = launch != null ? launch.option(key) : null;
        return value != null ? value.trim() : "";
    }

    private boolean optionOn(String key) {
        // Only the exact strings "1" and "true" count as on; "TRUE" or "yes" count as off.
        return "1".equals(option(key)) || "true".equals(option(key));
    }

    private boolean skipIntro() {
        // With no launcher the intro is skipped.
        return launch == null || launch.skipIntro();
    }

    /**
     * A key stored under another type makes getFloat throw ClassCastException, and the fallback is
     * returned instead.
     */
    private float savedFloat(String key, float fallback) {
        try {
            return preferences.getFloat(key, fallback);
        } catch (ClassCastException corruptPreference) {
            return fallback;
        }
    }

    /**
     * Collects refresh rates for native code from modes with the active mode's physical size.
     * Example: modes 1080x2400 at 60 and 120 Hz plus 720x1600 at 60 Hz, active 1080x2400, gives
     * {60, 120} in the display's order. No display or mode gives an empty array.
     */
    private float[] displayRefreshRates() {
        Display display = getWindowManager().getDefaultDisplay();
        Display.Mode activeMode = display != null ? display.getMode() : null;
        Display.Mode[] modes = display != null ? display.getSupportedModes() : null;
        if (activeMode == null || modes == null)
            return new float[0];
        // Rates of the modes that share the active mode's resolution.
        float[] candidates = new float[modes.length];
        int candidateCount = 0;
        for (Display.Mode mode : modes) {
            if (mode != null && mode.getPhysicalWidth() == activeMode.getPhysicalWidth()
                && mode.getPhysicalHeight() == activeMode.getPhysicalHeight()
                && Float.isFinite(mode.getRefreshRate())) {
                candidates[candidateCount++] = mode.getRefreshRate();
            }
        }
        // Trims the array to the matching modes, so non-matching or non-finite entries leave no
        // zeros.
        return Arrays.copyOf(candidates, candidateCount);
    }

    private int dp(float value) {
        // Converts density-independent pixels to rounded pixels; at density 2.75, dp(16) is 44.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Sends a short key press, replacing a prior release so taps cannot merge. */
    private void pulseKey(int key) {
        // If a release is still pending for this key, it is cancelled and no second down is sent:
        // a call within 100 ms keeps the key down, and it goes up 100 ms after the latest call.
        Runnable pendingRelease = keyReleases.remove(key);
        if (pendingRelease != null) touch.removeCallbacks(pendingRelease);
        else nativeKey(key, true);
        Runnable release = () -> {
            nativeKey(key, false);
            keyReleases.remove(key);
        };
        keyReleases.put(key, release);
        // The release is posted on the touch view, so touch must exist; back() calls this only
        // after native code is ready and startGame has created it.
        touch.postDelayed(release, 100);
    }

    private void hideSystemUi() {
        // Immersive sticky mode hides status and navigation bars and lets them reappear only
        // briefly on a swipe; it is reapplied on focus and after each dialog closes.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) {
            // Regaining focus, for example after a dialog, hides the bars again and repeats the
            // refresh-rate request.
            hideSystemUi();
            requestHighRefresh();
        } else if (touch != null) {
            // Input may stop arriving without focus; release everything held.
            releaseAll();
        }
    }

    /** Selects a 120-Hz-class mode of the panel's current physical resolution. */
    private static int chooseRefreshMode(Display.Mode active, Display.Mode[] supported) {
        // Returns 0 when no mode qualifies. Candidates need a positive id, the active physical
        // size and a finite rate of at least 119.5 Hz; the rate closest to 120 wins, and a tie
        // goes to the active mode.
        if (active == null || supported == null) return 0;
        int width = active.getPhysicalWidth();
        int height = active.getPhysicalHeight();
        if (width <= 0 || height <= 0) return 0;
        int mode = 0;
        float best = Float.POSITIVE_INFINITY;
        for (Display.Mode candidate : supported) {
            if (candidate == null || candidate.getModeId() <= 0 ||
                    candidate.getPhysicalWidth() != width || candidate.getPhysicalHeight() != height)
                continue;
            float rate = candidate.getRefreshRate();
            if (!Float.isFinite(rate) || rate < 119.5f) continue;
            float distance = Math.abs(rate - 120f);
            // Example: 119.88 Hz (distance 0.12) and 120 Hz (distance 0) pick 120; if only 144 Hz
            // qualifies it is picked; 90 Hz is never picked.
            if (distance < best || distance == best && candidate.getModeId() == active.getModeId()) {
                best = distance;
                mode = candidate.getModeId();
            }
        }
        return mode;
    }

    private void requestHighRefresh() {
        if (surface == null) return;
        Surface frameSurface = surface.getHolder().getSurface();
        // A missing or invalid surface means no frame target yet; surfaceCreated calls this again.
        if (frameSurface == null || !frameSurface.isValid()) return;
        Display display = surface.getDisplay();
        if (display == null) return;
        // Choose an actual panel mode for the current physical resolution.
        int mode = chooseRefreshMode(display.getMode(), display.getSupportedModes());
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Window attributes are written only when the preferred mode actually changes, avoiding
        // repeated layout passes from focus and resume calls.
        if (mode != 0 && params.preferredDisplayModeId != mode) {
            params.preferredDisplayModeId = mode;
            getWindow().setAttributes(params);
        }
        // setFrameRate needs API 30; refreshSurface makes each surface receive the request only
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && refreshSurface != frameSurface) {
            try {
                frameSurface.setFrameRate(120f, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
                refreshSurface = frameSurface;
            } catch (IllegalArgumentException ignored) {
                // Retried for a later surface.
            }
        }
    }

    /** Called from native code when a port setting changes. */
    private static void onPortSetting(int key, float value) {
        // Keys 0, 1 and 2 are saved as ui_scale, render_scale and camera_sensitivity; other keys
        // are not saved. NaN and infinite values are ignored.
        GameActivity activity = currentActivity.get();
        if (activity == null || !Float.isFinite(value)) return;
        String name = key == 0 ? "ui_scale"
                : key == 1 ? "render_scale"
                : key == 2 ? "camera_sensitivity" : null;
        if (name != null)
            activity.preferences.edit().putFloat(name, value).apply();
        // Only the UI scale also changes the combat overlay, and that is done on the UI thread if
        // this activity is still current.
        if (key == 0)
            activity.runOnUiThread(() -> {
                if (currentActivity.get() == activity && activity.combatOverlay != null)
                    activity.combatOverlay.setUiScale(value);
            });
    }

    /** Return control to the launcher after the native loop exits. */
    private static void onGameExit() {
        // Runs on the caller's thread. A requested switch passes its target (null for the
        // launcher) to the launcher handle; without a handle the launcher is opened directly for
        // the target or this edition, flagged as a switch only when there is a target.
        GameActivity activity = currentActivity.get();
        if (activity == null) return;
        String switchTo = activity.switchRequested ? activity.pendingSwitch : null;
        if (activity.launch != null) activity.launch.exiting(0, switchTo);
        else Launch.openLauncher(activity, switchTo != null ? switchTo : activity.gameEdition(),
                switchTo != null);
    }

    private static void onSwitchGame() {
        GameActivity activity = currentActivity.get();
        // The dialog is shown on the UI thread, and only if this activity is still current by
        // then.
        if (activity != null) activity.runOnUiThread(() -> {
            if (currentActivity.get() == activity) activity.showGameSwitch();
        });
    }

    /**
     * Games the launcher reports as ready, kept only when valid and when their runtime is present
     * under the base folder. A failing launcher query gives an empty list, so the dialog then
     * offers only the launcher.
     */
    private List<String> readyGames() {
        List<String> games = new ArrayList<>();
        List<String> announced;
        try {
            announced = Launch.ready(this);
        } catch (RuntimeException rejected) {
            Log.w("HeroesV", "ready games: " + rejected);
            announced = Collections.emptyList();
        }
        File root = baseDir();
        for (String game : announced) {
            if (Games.valid(game) && Assets.runtimeAvailable(this, root, game))
                games.add(game);
        }
        return games;
    }

    private void showGameSwitch() {
        // Nothing opens while closing, while a switch dialog is already open, or after a switch
        // was requested.
        if (isFinishing() || isDestroyed() || gameSwitchDialog != null
                || switchRequested) return;
        // Held keys and gestures are released so nothing stays pressed in the game behind the
        // dialog.
        releaseAll();
        List<String> games = readyGames();
        int length = games.size();
        String[] labels = new String[length];
        for (int i = 0; i < length; ++i)
            labels[i] = Games.title(games.get(i))
                + (games.get(i).equals(gameEdition()) ? text(T_CURRENT_GAME) : "");
        gameSwitchDialog = new AlertDialog.Builder(
                this, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle(text(T_SWITCH_GAME)).setItems(labels,
                (dialog, which) -> switchToGame(games.get(which)))
            .setNeutralButton(text(T_OPEN_LAUNCHER), (dialog, which) -> switchToGame(null))
            .setNegativeButton(text(T_CANCEL), null).create();
        // Clearing the field lets the dialog be opened again and returns focus to the touch layer
        // for keys and IME.
        gameSwitchDialog.setOnDismissListener(dialog -> {
            gameSwitchDialog = null;
            hideSystemUi();
            touch.requestFocus();
        });
        gameSwitchDialog.show();
    }

    private void switchToGame(String game) {
        // Ignores repeats after a request and the edition already running; null, the launcher,
        // always passes this check.
        if (switchRequested || gameEdition().equals(game)) return;
        // Readiness is checked again because it may have changed while the dialog was open.
        if (game != null && !readyGames().contains(game)) return;
        // pendingSwitch is written before the volatile switchRequested, so onGameExit, which reads
        // the flag first, also sees the target.
        pendingSwitch = game;
        switchRequested = true;
        // Native code then leaves its loop, and onGameExit hands the target to the launcher.
        nativeRequestGameSwitch();
    }

    @Override public void onBackPressed() { back(); }

    private void back() {
        finishLaunchDimming("back");
        // Before native code is ready there is no game to send Escape to, so back leaves for the
        // launcher.
        if (!nativeReady) { toLauncher(); return; }
        releaseAll();
        // Releases first so the back press does not merge with held input, then sends the native
        // back key as a short pulse.
        pulseKey(ESC);
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        // A new surface needs its own setFrameRate call, so the record of the last one is cleared
        // first.
        refreshSurface = null;
        requestHighRefresh();
        surfaceHidden = false;
        nativeSurface(holder.getSurface());
    }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        requestHighRefresh();
    }
    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        refreshSurface = null;
        releaseAll();
        // If onStop already detached the surface from native code, it is not detached a second
        // time.
        if (!surfaceHidden) nativeSurface(null);
        surfaceHidden = false;
    }
    /**
     * True while onStop has detached the surface from native code; onStart or a new surface
     * attaches it again.
     */
    private boolean surfaceHidden;

    @Override protected void onStop() {
        // With the DXVK surface, the native side gives up the surface while stopped.
        if (nativeReady && surface != null && dxvkSurface() && !surfaceHidden) {
            surfaceHidden = true;
            releaseAll();
            nativeSurface(null);
        }
        super.onStop();
    }

    @Override protected void onStart() {
        super.onStart();
        // Reattaches the surface that onStop detached, but only if the holder's surface is still
        // valid; otherwise surfaceCreated does it.
        if (surfaceHidden && surface != null &&
                surface.getHolder().getSurface().isValid()) {
            surfaceHidden = false;
            nativeSurface(surface.getHolder().getSurface());
        }
    }

    @Override protected void onPause() {
        finishLaunchDimming("pause");
        // resumed becomes false before native pause, so callbacks such as onCheats and the touch
        // hints stop showing dialogs.
        resumed = false;
        if (combatOverlay != null) combatOverlay.setRunning(false);
        // A cheat dialog does not survive a pause; it must be reopened from the game.
        if (cheatDialog != null) cheatDialog.dismiss();
        releaseAll();
        if (nativeReady) nativePause(true);
        if (lanLock != null && lanLock.isHeld()) lanLock.release();
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        if (combatOverlay != null) combatOverlay.setRunning(true);
        if (nativeReady) nativePause(false);
        // Touch hints that were queued while paused are shown now.
        showNextTouchHint();
        requestHighRefresh();
        // The multicast lock is held only while the activity is in the foreground.
        if (lanLock != null && !lanLock.isHeld()) lanLock.acquire();
    }

    /**
     * Tears down in order: input state, device listener, dialogs, back callback, every handler
     * task (dim tick, loading tick, hint timers), the receiver, the lock and finally the callback
     * target.
     */
    @Override protected void onDestroy() {
        finishLaunchDimming("destroy");
        releaseAll();
        if (hardware != null) ((InputManager) getSystemService(INPUT_SERVICE))
            .unregisterInputDeviceListener(hardware);
        if (gamepadHelp != null) gamepadHelp.dismiss();
        if (gameSwitchDialog != null) gameSwitchDialog.dismiss();
        if (cheatDialog != null) cheatDialog.dismiss();
        if (startupDialog != null) startupDialog.dismiss();
        if (Build.VERSION.SDK_INT >= 33 && backCallback != null)
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback((OnBackInvokedCallback)backCallback);
        handler.removeCallbacksAndMessages(null);
        if (gestureProbe != null) unregisterReceiver(gestureProbe);
        if (lanLock != null && lanLock.isHeld()) lanLock.release();
        if (currentActivity.get() == this) currentActivity.clear();
        super.onDestroy();
    }

    /**
     * On API 27 and later the window starts at 1 % opacity with a dim behind it at zero;
     * launchDimTick then raises the dim.
     */
    private void beginLaunchDimming() {
        launchDimming = true;
        launchDimStarted = SystemClock.uptimeMillis();
        if (Build.VERSION.SDK_INT >= 27) {
            WindowManager.LayoutParams parameters = getWindow().getAttributes();
            parameters.alpha = 0.01f;
            parameters.dimAmount = 0f;
            parameters.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            getWindow().setAttributes(parameters);
        }
        launchTiming("dim-begin");
        handler.post(launchDimTick);
    }

    private void coverLaunchDimming() {
        // Adds the curtain only while dimming; it is clickable so touches do not reach the views
        // beneath during the fade.
        if (!launchDimming) return;
        launchCurtain = new View(this);
        launchCurtain.setBackgroundColor(Color.BLACK);
        launchCurtain.setClickable(true);
        game.addView(launchCurtain, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Ends dimming at most once: restores full opacity, removes the dim flag and the curtain, and
     * turns off translucency on API 30 and later. The reason is only logged.
     */
    private void finishLaunchDimming(String reason) {
        if (!launchDimming) return;
        launchDimming = false;
        handler.removeCallbacks(launchDimTick);
        WindowManager.LayoutParams parameters = getWindow().getAttributes();
        parameters.alpha = 1.0f;
        parameters.dimAmount = 0f;
        parameters.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        getWindow().setAttributes(parameters);
        if (launchCurtain != null) game.removeView(launchCurtain);
        launchCurtain = null;
        if (Build.VERSION.SDK_INT >= 30) setTranslucent(false);
        launchTiming("dim-end-" + reason);
    }

    /**
     * Logs the stage with uptime and milliseconds since onCreate, so launch stages can be
     * compared.
     */
    private void launchTiming(String stage) {
        long now = SystemClock.uptimeMillis();
        Log.i("HeroesV", "launch timing " + gameEdition() + ' '
            + stage + " uptime_ms=" + now + " elapsed_ms=" + (now - launchStarted));
    }

    private final Runnable launchDimTick = new Runnable() {
        @Override public void run() {
            // Stops when dimming was already ended elsewhere, and ends it itself 290 ms after the
            // start.
            if (!launchDimming) return;
            long elapsed = Math.max(0L, SystemClock.uptimeMillis() - launchDimStarted);
            if (elapsed >= 290L) {
                finishLaunchDimming("complete");
                return;
            }
            if (Build.VERSION.SDK_INT >= 27) {
                WindowManager.LayoutParams parameters = getWindow().getAttributes();
                // The dim rises in 10 ms steps.
                parameters.dimAmount = Math.min(28L, elapsed / 10L) * 9L / 255f;
                getWindow().setAttributes(parameters);
            }
            // Schedules the next tick on the next 10 ms boundary from the start; at 153 ms elapsed
            // it runs at start plus 160 ms.
            handler.postAtTime(this, launchDimStarted + (elapsed / 10L + 1L) * 10L);
        }
    };

    /** Per-device hardware state for keyboards, gamepads and mice. */
    private final class HardwareInput implements InputManager.InputDeviceListener {
        /**
         * Output code held for each source. The key packs the device id in the high 32 bits and
         * the source number (an Android key code, 1001 to 1004 for the hat, 2000 plus a mouse
         * button index) in the low bits.
         */
        private final Map<Long, Integer> held = new HashMap<>();
        /**
         * Analog state per device id, created on first use and dropped when the device changes or
         * goes away.
         */
        private final Map<Integer, Pad> pads = new HashMap<>();
        private boolean ticking;
        private long lastTick;
        private final Runnable tick = new Runnable() {
            @Override public void run() {
                // Runs once per animation frame while any stick or trigger is active and stops
                // itself when all are idle; losing window focus releases everything.
                ticking = false;
                if (!hasWindowFocus()) { release(); return; }
                long now = SystemClock.uptimeMillis();
                // Frame time in seconds, clamped to 0–0.05, so a long gap moves the cursor at most
                // one 50 ms step.
                float dt = Math.min(.05f, Math.max(0f, (now - lastTick) / 1000f));
                lastTick = now;
                boolean active = false;
                for (Pad pad : pads.values()) {
                    if (pad.x != 0 || pad.y != 0) {
                        active = true;
                        float length = Math.max(1f, (float) Math.hypot(pad.x, pad.y));
                        // Each axis is multiplied by its own size and divided by the stick length,
                        // softening small tilts: x 0.5 alone gives 0.25, and a full diagonal of
                        // 0.707 each gives 0.5 each.
                        float x = pad.x * Math.abs(pad.x) / length;
                        float y = pad.y * Math.abs(pad.y) / length;
                        // Cursor speed is 0.8 per second at full tilt, cut to 22 % while L1 sets
                        // precise; at 16 ms per frame that is about 0.0128 per frame.
                        float speed = .8f * dt * (pad.precise ? .22f : 1f);
                        // Vertical motion is scaled so the cursor moves evenly in pixels.
                        float aspect = touch.getWidth() / (float) Math.max(1, touch.getHeight());
                        nativePointer(x * speed, y * speed * aspect, true);
                    }
                    if (pad.rx != 0 || pad.ry != 0) {
                        active = true;
                        // Right stick turns the camera, horizontal at 1.6 and vertical at 0.5 per
                        // second, both inverted.
                        nativePadCamera(-pad.rx * dt * 1.6f, -pad.ry * dt * .5f);
                    }
                    // Each trigger counts as its analog value or 1 when its digital button is
                    // down; right zooms one way, left the other, and both together cancel out.
                    float wantedZoom = Math.max(pad.rt, pad.rightTrigger ? 1f : 0f)
                        - Math.max(pad.lt, pad.leftTrigger ? 1f : 0f);
                    if (wantedZoom != 0) {
                        active = true;
                        // Up to 7 wheel notches per second build up; each whole notch is sent as a
                        // 120 wheel step and the remainder kept. Example: full trigger at 50 ms
                        // frames adds 0.35 per frame and sends one notch on the third frame,
                        // keeping 0.05.
                        pad.wheel += wantedZoom * dt * 7f;
                        int notches = (int) pad.wheel;
                        if (notches != 0) {
                            nativeWheel(notches * 120);
                            pad.wheel -= notches;
                        }
                    } else pad.wheel = 0;
                }
                if (active) {
                    ticking = true;
                    touch.postOnAnimation(this);
                }
            }
        };

        /**
         * lastTick is reset so the first frame after a pause has a near-zero time step instead of
         * the whole idle gap.
         */
        private void startTick() {
            if (!ticking) {
                ticking = true;
                lastTick = SystemClock.uptimeMillis();
                touch.postOnAnimation(tick);
            }
        }

        private final class Pad {
            float x, y, rx, ry, lt, rt;
            boolean leftTrigger, rightTrigger, precise, shift;
            float wheel;
        }

        @Override public void onInputDeviceAdded(int id) {}
        /**
         * A changed device is handled as removed: its held keys are released and its pad state
         * dropped.
         */
        @Override public void onInputDeviceChanged(int id) { onInputDeviceRemoved(id); }
        @Override public void onInputDeviceRemoved(int id) {
            for (Long key : new HashSet<>(held.keySet()))
                if ((int)(key>>32)==id) hold(id,(int)(long)key,0,false);
            pads.remove(id);
        }

        private Pad pad(int id) {
            Pad pad = pads.get(id);
            if (pad == null) { pad = new Pad(); pads.put(id, pad); }
            return pad;
        }

        /**
         * Several sources may hold the same code. Example: keyboard Left and hat left both give
         * 37; the first down sends it, the second only records it, and the code goes up only when
         * the last of the two is released.
         */
        private void hold(int id, int key, int code, boolean down) {
            long source = ((long) id << 32) | (key & 0xffffffffL);
            if (down) {
                // A second down from a source already held, such as a key repeat, changes nothing.
                if (held.containsKey(source)) return;
                // Two devices or keys may name the same action. The shared
                // action stays pressed until the final contributor goes.
                boolean alreadyHeld = held.containsValue(code);
                held.put(source, code); if (!alreadyHeld) output(code,true);
            } else {
                // The release uses the code stored at press time, so changing Shift between down
                // and up cannot leave a different code stuck down.
                Integer previous = held.remove(source);
                if (previous != null && !held.containsValue(previous)) output(previous,false);
            }
        }

        private void output(int code, boolean down) {
            // Codes from 256 up are mouse buttons numbered from 0 (257 is button 1); lower codes
            // are keyboard keys.
            if (code >= 256) nativeMouseButton(code - 256, down);
            else nativeHardwareKey(code, down);
        }

        void release() {
            // Each distinct held code gets one up, then all pad state goes and the frame loop
            // stops.
            for (Integer code : new HashSet<>(held.values())) output(code,false);
            held.clear();
            pads.clear();
            touch.removeCallbacks(tick);
            ticking = false;
        }

        /**
         * Returns true when the event is used; anything other than down or up is left to the
         * system.
         */
        boolean key(KeyEvent event) {
            int action = event.getAction();
            int keyCode = event.getKeyCode();
            int device = event.getDeviceId();
            if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) return false;
            boolean down = action == KeyEvent.ACTION_DOWN;
            // Mouse back and forward buttons are handled through mouse().
            if (event.isFromSource(InputDevice.SOURCE_MOUSE)
                    && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_FORWARD)) return true;
            boolean gameController = event.isFromSource(InputDevice.SOURCE_GAMEPAD) ||
                event.isFromSource(InputDevice.SOURCE_JOYSTICK);
            if (gameController) {
                Pad pad = pad(device);
                // Gamepad key repeats are dropped; only the first down counts.
                if (down && event.getRepeatCount() != 0) return true;
                int key;
                // Buttons map to keyboard codes or mouse buttons: A and B are mouse buttons 0 and
                // 1, and Start and Back give 27, the code keyboardKey gives Escape. X gives 67
                // (the C key) or 13 (Enter) with R1 held; Y gives 87 (W) or 69 (E).
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_BUTTON_START: key = 27; break;
                    case KeyEvent.KEYCODE_BUTTON_A: key = 256; break;
                    case KeyEvent.KEYCODE_BUTTON_B: key = 257; break;
                    case KeyEvent.KEYCODE_BUTTON_X: key = pad.shift ? 13 : 67; break;
                    case KeyEvent.KEYCODE_BUTTON_Y: key = pad.shift ? 69 : 87; break;
                    // L1 gives no key; it only switches the stick to precise speed while held.
                    case KeyEvent.KEYCODE_BUTTON_L1: pad.precise = down; return true;
                    // R1 holds 160, the code keyboardKey gives Left Shift, and also sets the shift
                    // flag that changes X and Y.
                    case KeyEvent.KEYCODE_BUTTON_R1: pad.shift = down; key = 160; break;
                    // Digital triggers only set flags for the frame loop, which turns them into
                    // wheel steps.
                    case KeyEvent.KEYCODE_BUTTON_L2: pad.leftTrigger = down; startTick(); return true;
                    case KeyEvent.KEYCODE_BUTTON_R2: pad.rightTrigger = down; startTick(); return true;
                    case KeyEvent.KEYCODE_BUTTON_THUMBL: key = 9; break;
                    case KeyEvent.KEYCODE_BUTTON_THUMBR: key = 36; break;
                    case KeyEvent.KEYCODE_BUTTON_SELECT:
                        if (down) showGamepadHelp();
                        return true;
                    // Other gamepad keys, such as the D-pad, use the keyboard mapping and are left
                    // to the system when unmapped.
                    default: key = keyboardKey(keyCode); if (key == 0) return false;
                }
                hold(device, keyCode, key, down);
                return true;
            }
            if (!event.isFromSource(InputDevice.SOURCE_KEYBOARD)) return false;
            int key = keyboardKey(keyCode);
            // A key already held from this device is released through its stored code, even when
            // text editing began between its down and up.
            if (!down && held.containsKey(
                    ((long) device << 32) | (keyCode & 0xffffffffL))) {
                hold(device, keyCode, key, false);
                return true;
            }
            if (key == 0) return false;
            // While a game text field has focus, printable keys, Delete, Forward Delete and Enter
            // go to the text connection, except with Ctrl or Alt held; the grave key stays a game
            // key so the console still toggles.
            if (textEditing && textConnection != null && keyCode != KeyEvent.KEYCODE_GRAVE
                    && (event.getUnicodeChar() >= 32 || keyCode == KeyEvent.KEYCODE_DEL
                        || keyCode == KeyEvent.KEYCODE_FORWARD_DEL
                        || keyCode == KeyEvent.KEYCODE_ENTER)
                    && !event.isCtrlPressed() && !event.isAltPressed())
                return textConnection.sendKeyEvent(event);
            hold(device, keyCode, key, down);
            return true;
        }

        /**
         * Maps an axis to -1..1 with a dead zone: sticks use the larger of 0.16 and the device's
         * flat value, and triggers use 0.05, both capped at 0.95. Example: 0.58 with dead zone
         * 0.16 gives (0.58 − 0.16)/0.84 = 0.5. A NaN or infinite reading gives 0.
         */
        private float axis(MotionEvent event, int axis, boolean deadZone) {
            InputDevice device = event.getDevice();
            InputDevice.MotionRange range = device == null ? null
                : device.getMotionRange(axis, event.getSource());
            float value = event.getAxisValue(axis);
            if (!Float.isFinite(value)) return 0;
            float dead = Math.min(.95f, deadZone
                ? Math.max(.16f, range == null ? 0 : range.getFlat()) : .05f);
            if (Math.abs(value) <= dead) return 0;
            float magnitude = (Math.abs(value) - dead) / (1 - dead);
            return Math.copySign(Math.min(1f, magnitude), value);
        }

        boolean motion(MotionEvent event) {
            // Mouse events are tried first, since a mouse may also report the joystick source.
            if (mouse(event)) return true;
            if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK) ||
                    event.getActionMasked() != MotionEvent.ACTION_MOVE) return false;
            int device = event.getDeviceId();
            Pad pad = pad(device);
            pad.x = axis(event, MotionEvent.AXIS_X, true);
            pad.y = axis(event, MotionEvent.AXIS_Y, true);
            pad.rx = axis(event, MotionEvent.AXIS_Z, true);
            pad.ry = axis(event, MotionEvent.AXIS_RZ, true);
            // The right stick is read from RX/RY when the device has no Z axis.
            InputDevice sourceDevice = event.getDevice();
            if (sourceDevice != null && sourceDevice.getMotionRange(
                    MotionEvent.AXIS_Z, event.getSource()) == null) {
                pad.rx = axis(event, MotionEvent.AXIS_RX, true);
                pad.ry = axis(event, MotionEvent.AXIS_RY, true);
            }
            // Triggers may report on the trigger axes or on brake and gas; the stronger reading of
            // each pair is used.
            pad.lt = Math.max(axis(event, MotionEvent.AXIS_LTRIGGER, false),
                axis(event, MotionEvent.AXIS_BRAKE, false));
            pad.rt = Math.max(axis(event, MotionEvent.AXIS_RTRIGGER, false),
                axis(event, MotionEvent.AXIS_GAS, false));
            float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
            // Hat directions hold the arrow codes keyboardKey gives the D-pad, using sources 1001
            // to 1004, and count as pressed past half travel.
            hold(device, 1001, 37, hatX < -.5f); hold(device, 1002, 39, hatX > .5f);
            hold(device, 1003, 38, hatY < -.5f); hold(device, 1004, 40, hatY > .5f);
            // Started on every joystick event; the frame loop stops itself again when everything
            // is centered.
            startTick();
            return true;
        }

        /** Says whether this is a mouse source (mouse or relative mouse). */
        private boolean isMouseSource(android.view.InputEvent event) {
            return event.isFromSource(InputDevice.SOURCE_MOUSE)
                || event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE);
        }

        boolean mouse(MotionEvent event) {
            if (!isMouseSource(event)) return false;
            int action = event.getActionMasked();
            // Mouse events are swallowed while the view has no size, since positions cannot be
            // normalized.
            if (touch.getWidth() <= 0 || touch.getHeight() <= 0) return true;
            // A cancelled mouse stream releases that device's buttons.
            if (action == MotionEvent.ACTION_CANCEL) { onInputDeviceRemoved(event.getDeviceId()); return true; }
            // The pointer has left the view and its coordinates are stale.
            if (action == MotionEvent.ACTION_HOVER_EXIT) return true;
            boolean relative = event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE);
            if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_HOVER_MOVE
                    || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_BUTTON_PRESS || action == MotionEvent.ACTION_BUTTON_RELEASE)
                nativePointer(event.getX() / touch.getWidth(), event.getY() / touch.getHeight(), relative);
            int state = event.getButtonState();
            // Button state bits 0 to 4 (primary, secondary, tertiary, back, forward) hold mouse
            // buttons 0 to 4 through codes 256 to 260, with sources 2000 to 2004.
            for (int i = 0; i < 5; ++i)
                hold(event.getDeviceId(), 2000 + i, 256 + i, (state & (1 << i)) != 0);
            if (action == MotionEvent.ACTION_SCROLL) {
                float vertical = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                if (Float.isFinite(vertical)) {
                    // Scroll is clamped to ±100 and sent as 120 per unit: 1.0 gives 120 and −0.5
                    // gives −60.
                    vertical = Math.max(-100f, Math.min(100f, vertical));
                    nativeWheel(Math.round(vertical * 120f));
                }
            }
            return true;
        }
    }

    /** Maps Android key codes to Windows virtual-key codes; 0 when unmapped. */
    private static int keyboardKey(int keyCode) {
        // Letter codes are consecutive, so KEYCODE_C, two after A, gives 67; digits give 48–57,
        // F1–F12 give 112–123 and numpad digits give 96–105.
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)
            return keyCode - KeyEvent.KEYCODE_A + 65;
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
            return keyCode - KeyEvent.KEYCODE_0 + 48;
        if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12)
            return keyCode - KeyEvent.KEYCODE_F1 + 112;
        if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9)
            return keyCode - KeyEvent.KEYCODE_NUMPAD_0 + 96;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return 38;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 40;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 37;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 39;
            case KeyEvent.KEYCODE_COMMA: return 188;
            case KeyEvent.KEYCODE_PERIOD: return 190;
            case KeyEvent.KEYCODE_ALT_LEFT: return 164;
            case KeyEvent.KEYCODE_ALT_RIGHT: return 165;
            case KeyEvent.KEYCODE_SHIFT_LEFT: return 160;
            case KeyEvent.KEYCODE_SHIFT_RIGHT: return 161;
            case KeyEvent.KEYCODE_TAB: return 9;
            case KeyEvent.KEYCODE_SPACE: return 32;
            case KeyEvent.KEYCODE_ENTER: return 13;
            case KeyEvent.KEYCODE_DEL: return 8;
            case KeyEvent.KEYCODE_GRAVE: return 192;
            case KeyEvent.KEYCODE_MINUS: return 189;
            // Equals and Plus give the same code, and numpad Enter gives the same code as Enter.
            case KeyEvent.KEYCODE_EQUALS:
            case KeyEvent.KEYCODE_PLUS: return 187;
            case KeyEvent.KEYCODE_LEFT_BRACKET: return 219;
            case KeyEvent.KEYCODE_RIGHT_BRACKET: return 221;
            case KeyEvent.KEYCODE_BACKSLASH: return 220;
            case KeyEvent.KEYCODE_SEMICOLON: return 186;
            case KeyEvent.KEYCODE_APOSTROPHE: return 222;
            case KeyEvent.KEYCODE_SLASH: return 191;
            case KeyEvent.KEYCODE_PAGE_UP: return 33;
            case KeyEvent.KEYCODE_PAGE_DOWN: return 34;
            case KeyEvent.KEYCODE_ESCAPE: return 27;
            case KeyEvent.KEYCODE_FORWARD_DEL: return 46;
            case KeyEvent.KEYCODE_CTRL_LEFT: return 162;
            case KeyEvent.KEYCODE_CTRL_RIGHT: return 163;
            case KeyEvent.KEYCODE_CAPS_LOCK: return 20;
            case KeyEvent.KEYCODE_SCROLL_LOCK: return 145;
            case KeyEvent.KEYCODE_SYSRQ: return 44;
            case KeyEvent.KEYCODE_BREAK: return 19;
            case KeyEvent.KEYCODE_MOVE_HOME: return 36;
            case KeyEvent.KEYCODE_MOVE_END: return 35;
            case KeyEvent.KEYCODE_INSERT: return 45;
            case KeyEvent.KEYCODE_NUM_LOCK: return 144;
            case KeyEvent.KEYCODE_NUMPAD_DIVIDE: return 111;
            case KeyEvent.KEYCODE_NUMPAD_MULTIPLY: return 106;
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT: return 109;
            case KeyEvent.KEYCODE_NUMPAD_ADD: return 107;
            case KeyEvent.KEYCODE_NUMPAD_DOT: return 110;
            case KeyEvent.KEYCODE_NUMPAD_ENTER: return 13;
            default: return 0;
        }
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Hardware handling applies only with window focus; unhandled or unfocused events go to
        // the normal dispatch.
        return (hasWindowFocus() && hardware != null && hardware.key(event)) || super.dispatchKeyEvent(event);
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return (hasWindowFocus() && hardware != null && hardware.motion(event)) || super.dispatchGenericMotionEvent(event);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // Mouse clicks arrive as touch events; the mouse handler takes them first.
        return (hasWindowFocus() && hardware != null && hardware.mouse(event)) || super.dispatchTouchEvent(event);
    }

    /**
     * Native request to show the help dialog, moved to the UI thread.
     */
    private static void onGamepadHelp() {
        GameActivity activity = currentActivity.get();
        if (activity != null)
            activity.runOnUiThread(activity::showGamepadHelp);
    }

    private void showGamepadHelp() {
        // Only one help dialog at a time, and none while the activity is closing.
        if (isFinishing() || isDestroyed() || gamepadHelp != null) return;
        releaseAll();
        gamepadHelp = new AlertDialog.Builder(this)
            .setTitle("Управление")
            .setMessage("Сенсорное управление\n\n"
                + "Касание — выбор или действие; удержание — описание. В бою отпустите палец, чтобы отдать приказ. Пока палец наводит, коснитесь экрана вторым пальцем и держите его — откроется карточка существа под первым пальцем. Поднимите второй палец, чтобы закрыть её и продолжить наведение; если первым поднять наводящий палец, приказа не будет. Быстрое касание двумя пальцами отменяет приказ. При расстановке войск отряды перетаскиваются между полем и ячейками запаса.\n"
                + "Портрет на шкале инициативы выделяется касанием; второе касание этого портрета открывает карточку существа, каждое следующее переключает описание и эффекты, касание в другом месте закрывает её. Удержание портрета показывает карточку до отпускания, быстрое двойное касание отдаёт приказ атаки.\n"
                + "Двойное касание мини-карты (или касание её двумя пальцами) включает и выключает подсветку объектов.\n"
                + "Книга заклинаний: свайп влево или вправо листает страницы, вверх или вниз — закладки; касание рядом с закладкой выбирает её.\n"
                + "Два пальца — перемещение, масштаб и поворот камеры; два пальца рядом вверх-вниз — наклон. Одновременное короткое касание поля тремя пальцами — исходные наклон и поворот; в бою также положение камеры.\n\n"
                + "Разделение армий\n\n"
                + "При перетаскивании отряда сверху появляются зоны: отпустите над «Быстрое деление», чтобы отделить половину, или задержите над «По одному»: первый воин отделяется через 1 секунду, следующие — каждые 0,5 секунды. Подсказки и зоны деления переключаются в Настройки → Дополнительные.\n"
                + "Удерживайте отряд и, не отпуская его, коснитесь другим пальцем ячейки армии: один воин перейдёт в первую свободную ячейку. Удержание второго пальца над другой ячейкой открывает окно выбора количества; если там такой же отряд, оба делятся поровну.\n"
                + "Удерживайте отряд, перетащите на портрет его героя и отпустите — отряды этого типа равномерно займут свободные ячейки; уже отделённые одиночки сохранятся. Быстрое перетаскивание отряда на портрет собирает этот тип вместе. Перетаскивание на портрет другого героя передаёт ему отряд.\n\n"
                + "Смещение курсора от пальца и его отображение: Настройки → Дополнительные → Управление.\n\n"
                + "Там же можно включить консоль игры: клавиша ~ или удержание кнопки-шестерёнки.\n\n"
                + "Геймпад\n\n"
                + "Левый стик — курсор; LB / L1 — точное перемещение.\n\n"
                + "A / крест — левый клик. Удерживайте для перетаскивания; два нажатия — двойной клик.\n"
                + "B / круг — правый клик: описание, отмена действия.\n"
                + "Правый стик — поворот и наклон камеры; в бою вверх-вниз — сдвиг камеры.\n"
                + "Крестовина — перемещение камеры. LT / L2 и RT / R2 — колесо мыши: масштаб или прокрутка.\n\n"
                + "X / квадрат — книга заклинаний (C). Y / треугольник — ожидание в бою (W).\n"
                + "RB / R1 — Shift: с A разделить отряд; с X — Enter / защита; с Y — конец хода (E).\n"
                + "Нажать левый стик — следующий герой (Tab). Нажать правый — исходная камера (Home).\n"
                + "Start / Options — меню или закрыть окно (Esc). Select / View / Share — эта справка.\n\n"
                + "Все кнопки интерфейса доступны курсором. Для ввода имени выберите поле: откроется клавиатура. Курсор скрывается после 30 секунд без перемещения и появляется при движении мыши или левого стика.\n\n"
                + "В справке: крестовина — прокрутка; A или B — закрыть.")
            .setPositiveButton("Закрыть", (dialog, which) -> {})
            .create();
        // A, B, Start and Select are used by the dialog on both down and up and close it on up;
        // other keys such as the D-pad reach the dialog's scrolling.
        gamepadHelp.setOnKeyListener((dialog, code, event) -> {
            if (code != KeyEvent.KEYCODE_BUTTON_A && code != KeyEvent.KEYCODE_BUTTON_B
                    && code != KeyEvent.KEYCODE_BUTTON_START && code != KeyEvent.KEYCODE_BUTTON_SELECT) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) dialog.dismiss();
            return true;
        });
        // Clearing the field lets the help open again, and focus returns to the touch layer.
        gamepadHelp.setOnDismissListener(dialog -> {
            gamepadHelp = null;
            hideSystemUi();
            touch.requestFocus();
        });
        gamepadHelp.show();
    }

    /** Feed the troop-stack drag state to the Java overlay. */
    public static void onTroopZones(int activeZone, int handSize, int gameWidth, int gameHeight) {
        GameActivity activity = currentActivity.get();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (activity.troopZones != null)
                activity.troopZones.update(activeZone, handSize, gameWidth, gameHeight);
        });
    }

    /**
     * Native callback that shows or hides the split hint text, with the game frame size used to
     * place it.
     */
    public static void onTroopHint(boolean visible, int gameWidth, int gameHeight) {
        GameActivity activity = currentActivity.get();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (activity.troopZones != null) activity.troopZones.hint(visible, gameWidth, gameHeight);
        });
    }

    private final class TroopZones extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        /**
         * zone is below 0 when no drag is active; progress is 0–100; gameWidth and gameHeight give
         * the game frame's aspect.
         */
        private int zone = -1, progress, gameWidth, gameHeight;
        private boolean showHint;

        TroopZones(Context context) {
            super(context);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            setVisibility(GONE);
        }

        void update(int activeZone, int handSize, int width, int height) {
            zone = activeZone;
            progress = Math.max(0, Math.min(100, handSize));
            gameWidth = width; gameHeight = height;
            // The overlay is drawn only while a drag zone or the hint is active, and is GONE
            // otherwise.
            setVisibility(zone >= 0 || showHint ? VISIBLE : GONE);
            invalidate();
        }

        void hint(boolean visible, int width, int height) {
            showHint = visible; gameWidth = width; gameHeight = height;
            setVisibility(zone >= 0 || showHint ? VISIBLE : GONE);
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (zone < 0 && !showHint) return;
            float width = getWidth(), height = getHeight();
            // Draw inside the game's aspect-fitted frame, centered in the view.
            float scale = gameWidth > 0 && gameHeight > 0
                ? Math.min(width / gameWidth, height / gameHeight) : 1f;
            float mappedWidth = gameWidth > 0 ? gameWidth * scale : width;
            float mappedHeight = gameHeight > 0 ? gameHeight * scale : height;
            float originX = (width - mappedWidth) * .5f;
            float originY = (height - mappedHeight) * .5f;
            boolean russian = "ru".equals(language != null ? language : Locale.getDefault().getLanguage());
            if (showHint) {
                String title = russian
                    ? "Не отпуская отряд, зажмите свободную клетку другим пальцем."
                    : "Keep holding the stack; hold a free slot with another finger.";
                String action = russian
                    ? "Откроется выбор количества воинов." : "Choose how many creatures to split off.";
                // Text size is the smaller of 15 dp and 2.5 % of frame height, then shrunk further
                // if the longer line would not fit a box at most 92 % of the frame wide.
                paint.setTextSize(Math.min(dp(15), mappedHeight * .025f));
                float textWidth = Math.max(paint.measureText(title), paint.measureText(action));
                float boxWidth = Math.min(mappedWidth * .92f, textWidth + dp(24));
                paint.setTextSize(paint.getTextSize() * Math.min(
                    1f, (boxWidth - dp(24)) / textWidth));
                // The hint box spans 20–29 % of frame height, centered horizontally.
                rect.set(originX + (mappedWidth - boxWidth) * .5f, originY + mappedHeight * .20f,
                    originX + (mappedWidth + boxWidth) * .5f, originY + mappedHeight * .29f);
                paint.setColor(0xE0202630);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(rect, dp(10), dp(10), paint);
                paint.setColor(0xffebcb7f);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(title, rect.centerX(), rect.top + rect.height() * .40f, paint);
                canvas.drawText(action, rect.centerX(), rect.top + rect.height() * .80f, paint);
            }
            if (zone < 0) return;
            // Draws two zones across 4–18 % of frame height: zone 1 at 25–49 % of the width and
            // zone 2 at 51–75 %; the one matching zone is highlighted.
            for (int index = 1; index <= 2; ++index) {
                rect.set(originX + (index == 1 ? .25f : .51f) * mappedWidth, originY + mappedHeight * .04f,
                    originX + (index == 1 ? .49f : .75f) * mappedWidth, originY + mappedHeight * .18f);
                paint.setColor(zone == index ? 0xe0655425 : 0xd0202630);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(rect, dp(10), dp(10), paint);
                paint.setColor(0xffebcb7f); paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                canvas.drawRoundRect(rect, dp(10), dp(10), paint);
                paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(Math.min(dp(15), rect.height() * .24f));
                canvas.drawText(index == 1 ? (russian ? "Быстрое деление" : "Split in half")
                    : (russian ? "Отделять по 1" : "Split one at a time"), rect.centerX(), rect.centerY(), paint);
                paint.setTextSize(Math.min(dp(12), rect.height() * .20f));
                if (showHint) canvas.drawText(index == 1
                    ? (russian ? "Отпустите здесь" : "Release here")
                    : (russian ? "Удерживайте: 1 с, затем 0,5 с" : "Hold: 1 s, then 0.5 s"),
                    rect.centerX(), rect.centerY() + paint.getTextSize() * 1.5f, paint);
                // Only the active second zone shows a bar along its bottom edge; progress 50 fills
                // half its inner width.
                if (index == 2 && zone == 2) {
                    canvas.drawRect(rect.left + dp(6), rect.bottom - dp(6),
                        rect.left + dp(6) + (rect.width() - dp(12)) * progress / 100f,
                        rect.bottom - dp(3), paint);
                }
            }
        }
    }

    /**
     * Starts the native game with the folders prepared in startGame; the overlay folder may be
     * null.
     */
    private static native void nativeStart(String gameDir, String userDir, String images, String overlayDir,
            String cacheDir, int width, int height, boolean debug);
    private static native void nativeSurface(Object surface);
    private static native void nativePause(boolean paused);
    /**
     * Gesture input from TouchLayer: kind is one of its constants, positions and deltas are
     * fractions of the view size, scale is a span ratio and angle a turn in radians.
     */
    private static native void nativeTouch(int kind, float x, float y, float x2, float y2, float scale, float angle);
    /** Mouse pointer motion in normalized coordinates. */
    private static native void nativePointer(float x, float y, boolean relative);
    private static native void nativeMouseButton(int button, boolean down);
    private static native void nativeWheel(int delta);
    private static native void nativeKey(int key, boolean down);
    private static native void nativePadCamera(float x, float y);
    private static native void nativeUiScale(float scale);
    private static native void nativeRenderScale(float scale);
    private static native void nativeCameraSensitivity(float sensitivity);
    private static native void nativeNewCreatureFramework(boolean enabled);
    private static native void nativeRefreshRates(float[] hertz);
    private static native void nativeLanPeers(String peers);
    private static native void nativeCombatConfirm(int selected);
    private static native void nativeRenderer(int mode, String libraryDir, String cacheDir);
    /**
     * Text calls are tagged with a generation and report whether native code accepted them;
     * nativeTextCancel ends the session and returns the generation that becomes current.
     */
    private static native int nativeRendererActive();
    private static native boolean nativeText(int generation, String text);
    private static native boolean nativeTextKey(int generation, int key, int count);
    private static native int nativeTextCancel();
    private static native void nativeHardwareKey(int key, boolean down);
    /** Asks the native loop to exit for a game switch. */
    private static native void nativeRequestGameSwitch();
    private static native void nativeCheatAction(int action, int type, int choice);
    /**
     * Polled by loadingTick: the work done so far and whether the game is ready to show.
     */
    private static native int nativeLoadWork();
    private static native boolean nativeLoadReady();

    /**
     * Bit n is set while touch hint n (1 to 5) waits to be shown.
     */
    private int pendingTouchHints;
    private boolean showingTouchHint;
    private FrameLayout touchHintHost;
    private TextView touchHintView;
    /**
     * Polls native loading every 100 ms until ready and stops if the loading screen was already
     * removed.
     */
    private final Runnable loadingTick = new Runnable() { @Override public void run() { if (loading == null) return;
        boolean loadReady = nativeLoadReady();
        int measuredWork = nativeLoadWork();
        // Progress follows the measured work, capped at 97 % until the game is ready,
        // with a slow time-based floor of at most 30 %.
        float work = Math.min(.97f, measuredWork / (float) loadingExpected);
        float estimate = Math.min(.3f, (System.currentTimeMillis() - loadingStart) / 1000f / 60f);
        float target = Math.max(loadReady ? 1f : work, estimate);
        // The bar moves 35 % of the remaining gap per tick and jumps straight to the target once
        // ready.
        loadingShown += (target - loadingShown) * (loadReady ? 1f : .35f);
        loadingBar.setProgress(Math.round(loadingShown * 1000));
        loadingText.setText(String.format(Locale.getDefault(),
            "%s  %d%%", text(T_LOADING), Math.round(loadingShown * 100)));
        if (loadReady) {
            firstFrameShown = true;
            if (launch != null) launch.firstFrame(game);
            // Saves the measured total when above 50 units, so the next start expects about this
            // much work.
            if (measuredWork > 50) preferences.edit().putInt("startup_work", measuredWork).apply();
            // The field is cleared before the fade, so ticks and hints see the loading screen as
            // gone; the view is removed after the 350 ms fade.
            View old = loading; loading = null;
            old.animate().alpha(0f).setDuration(350)
           .setListener(new AnimatorListenerAdapter(){@Override public void onAnimationEnd(Animator a){game.removeView(old);}});
        } else handler.postDelayed(this, 100);
    }};

    private void createLoading() {
        // Full-screen clickable layer, so touches cannot reach the game views under it during
        // loading.
        FrameLayout layout = new FrameLayout(this);
        layout.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{Color.rgb(20, 34, 48), Color.rgb(10, 16, 24), Color.rgb(2, 3, 5)}));
        layout.setClickable(true);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView title = new TextView(this);
        title.setText(Games.title(gameEdition())); title.setTextColor(Color.rgb(235, 203, 127));
        title.setTextSize(34); title.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        title.setGravity(Gravity.CENTER); title.setPadding(0, 0, 0, dp(36));
        column.addView(title, new LinearLayout.LayoutParams(-1, -2));
        loadingBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 lets loadingTick set progress in tenths of a percent.
        loadingBar.setMax(1000);
        loadingBar.setProgressTintList(ColorStateList.valueOf(Color.rgb(235, 203, 127)));
        loadingBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(60, 60, 70)));
        column.addView(loadingBar, new LinearLayout.LayoutParams(-1, dp(14)));
        loadingText = new TextView(this); loadingText.setTextColor(Color.rgb(190, 190, 200));
        loadingText.setTextSize(15); loadingText.setGravity(Gravity.CENTER);
        loadingText.setPadding(0, dp(12), 0, 0); column.addView(loadingText);
        // Column width is 600 dp or the screen width less 48 dp, whichever is smaller.
        layout.addView(column, new FrameLayout.LayoutParams(
            Math.min(dp(600), getResources().getDisplayMetrics().widthPixels - dp(48)),
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        loading = layout; game.addView(loading, new FrameLayout.LayoutParams(-1, -1));
    }

    private void startLoading() {
        loadingStart = System.currentTimeMillis();
        // Without a saved total, 2600 work units count as a full load.
        loadingExpected = Math.max(200,preferences.getInt("startup_work",2600));
        handler.post(loadingTick);
    }

    /**
     * Keys for text(), which returns the string in the user's language.
     */
    private static final int T_LOADING = 0, T_SWITCH_GAME = 1, T_OPEN_LAUNCHER = 2, T_CANCEL = 3;
    private static final int T_CURRENT_GAME = 4, T_PREPARING = 5, T_FILES_MISSING = 6;
    private static final int T_RUNTIME_MISSING = 7, T_UNSUPPORTED_ORIGINAL = 8;
    private static final int T_LAUNCH_ANYWAY = 9;

    /**
     * Native callback. The menu opens only if this activity is current, resumed, native-ready and
     * not closing when the UI thread gets to it; otherwise the request is dropped.
     */
    private static void onCheats(int switches, int result) {
        GameActivity activity = currentActivity.get();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (currentActivity.get() == activity && activity.resumed && activity.nativeReady
                    && !activity.isFinishing() && !activity.isDestroyed())
                activity.showCheats(switches, result);
        });
    }

    /**
     * Native callback forwarding combat state to the overlay on the UI thread while this activity
     * is current and not closing.
     */
    private static void onCombatOverlay(int waiting, int spell, int count) {
        GameActivity activity = currentActivity.get();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (currentActivity.get() == activity && activity.combatOverlay != null
                    && !activity.isFinishing() && !activity.isDestroyed())
                activity.combatOverlay.update(waiting, spell, count);
        });
    }

    /** Shows one cheat dialog at a time and returns focus to the game when it closes. */
    private void showCheatDialog(AlertDialog.Builder builder) {
        // A new cheat dialog replaces the open one; held input is released so nothing stays
        // pressed behind it.
        if (cheatDialog != null) cheatDialog.dismiss();
        releaseAll();
        cheatDialog = builder.setNegativeButton(text(T_CANCEL), null).create();
        cheatDialog.setOnDismissListener(dialog -> {
            // The dismiss of a replaced dialog can arrive after the field points at its successor;
            // the identity check keeps that late dismiss from clearing the newer dialog.
            if (cheatDialog != dialog) return;
            cheatDialog = null;
            hideSystemUi();
            touch.requestFocus();
        });
        cheatDialog.show();
    }

    private AlertDialog.Builder cheatBuilder(String title) {
        return new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle(title);
    }

    /**
     * Shows a confirmation; only Apply sends the cheat with its kind and argument.
     */
    private void confirmCheat(int switches, int kind, int argument, String message) {
        showCheatDialog(cheatBuilder(localized("Game cheats", "Читы игры")).setMessage(message)
            .setPositiveButton(localized("Apply", "Применить"),
                (dialog, which) -> nativeCheatAction(switches, kind, argument)));
    }

    private void showCheats(int switches, int result) {
        String title = localized("Game cheats", "Читы игры");
        // A result of 2 or more is only a message: 3 means done, 2 means cheats could not be
        // enabled on this map, and any other value asks the user to select a hero on their turn.
        if (result >= 2) {
            Toast.makeText(this, result == 3 ? localized("Done", "Готово")
                : result == 2 ? localized("Cheats are available in single player. They could not be enabled for this map.",
                    "Читы доступны в одиночной игре. Для этой карты включить их не удалось.")
                : localized("Select your hero on the adventure map and wait for your turn.",
                    "Выберите своего героя на карте приключений и дождитесь своего хода."),
                Toast.LENGTH_LONG).show();
            return;
        }
        // Result 0 means cheats are not enabled yet; confirming sends action kind 0.
        if (result == 0) {
            showCheatDialog(cheatBuilder(title)
                .setMessage(localized("Enable cheats for the current map?",
                    "Включить читы для текущей карты?"))
                .setPositiveButton(localized("Enable", "Включить"),
                    (dialog, which) -> nativeCheatAction(switches, 0, 0)));
            return;
        }
        String[] labels = {
            localized("Set 100,000 gold and 100 of each resource",
                "Задать 100 000 золота и по 100 ресурсов"),
            localized("Set gold…", "Задать золото…"),
            localized("Add hero experience…", "Добавить герою опыт…"),
            localized("Give the hero all spells", "Дать герою все заклинания"),
            localized("Set hero luck and morale to 5", "Удача и мораль героя: 5"),
            localized("Replace hero army…", "Заменить армию героя…"),
            localized("Improve hero skill…", "Повысить навык героя…"),
            localized("Reveal / hide fog of war", "Показать / скрыть туман войны"),
            localized("Clear gold and resources…", "Обнулить золото и ресурсы…"),
        };
        showCheatDialog(cheatBuilder(title).setItems(labels, (dialog, which) -> {
            // Menu items are kinds 1 to 9 in label order.
            int kind = which + 1;
            // These actions need a second choice.
            if (kind == 2 || kind == 3 || kind == 6 || kind == 7)
                showCheatOptions(switches, kind, 0);
            else if (kind == 1 || kind == 9)
                confirmCheat(switches, kind, 0, labels[which]
                    + localized("? This replaces your current stockpile.",
                        "? Текущие запасы будут заменены."));
            else nativeCheatAction(switches, kind, 0);
        }));
    }

    /**
     * armyFaction is 0 for the first step of the army replacement and the chosen faction number,
     * from 1, for the second.
     */
    private void showCheatOptions(int switches, int kind, int armyFaction) {
        String title;
        String[] labels;
        if (kind == 2 || kind == 3) {
            title = kind == 2 ? localized("Gold (other resources become zero)",
                "Золото (остальные ресурсы обнулятся)")
                : localized("Experience for the selected hero", "Опыт выбранному герою");
            labels = new String[3];
            if (kind == 2) { labels[0] = "10 000"; labels[1] = "100 000"; labels[2] = "1 000 000"; }
            else { labels[0] = "1 000"; labels[1] = "10 000"; labels[2] = "100 000"; }
        } else if (kind == 7) {
            title = localized("Improve skill by one rank", "Повысить навык на одну ступень");
            labels = new String[] {
                localized("Logistics", "Логистика"),
                localized("War machines", "Управление машинами"),
                localized("Enlightenment", "Образование"),
                localized("Leadership", "Лидерство"), localized("Luck", "Удача"),
                localized("Attack", "Нападение"), localized("Defense", "Защита"),
                localized("Sorcery", "Чародейство"),
                localized("Destructive magic", "Магия Хаоса"),
                localized("Dark magic", "Магия Тьмы"),
                localized("Light magic", "Магия Света"),
                localized("Summoning magic", "Магия Призыва")};
        } else if (armyFaction == 0) {
            title = localized("Army faction", "Фракция армии");
            // The faction list holds 8 entries for "toe", 7 for "hof" and 6 for other editions,
            // cut from the end.
            labels = Arrays.copyOf(new String[] {
                localized("Haven", "Орден Порядка"), localized("Sylvan", "Лесной Союз"),
                localized("Academy", "Академия Волшебства"), localized("Dungeon", "Лига Теней"),
                localized("Necropolis", "Некрополис"), localized("Inferno", "Инферно"),
                localized("Fortress", "Северные Кланы"), localized("Stronghold", "Великая Орда")},
                "toe".equals(gameEdition()) ? 8
                    : "hof".equals(gameEdition()) ? 7 : 6);
        } else {
            title = localized("Army upgrades", "Улучшение армии");
            // Alternative upgrades are offered only for "toe".
            labels = Arrays.copyOf(new String[] {
                localized("Basic creatures", "Базовые существа"),
                localized("Upgraded creatures", "Улучшенные существа"),
                localized("Alternative upgrades", "Альтернативные улучшения")},
                "toe".equals(gameEdition()) ? 3 : 2);
        }
        showCheatDialog(cheatBuilder(title).setItems(labels, (dialog, option) -> {
            // The first army step only records the faction (option plus 1) and opens the upgrade
            // list.
            if (kind == 6 && armyFaction == 0) { showCheatOptions(switches, kind, option + 1); return; }
            // Gold and experience use the listed amounts; the army argument is faction plus 8 per
            // upgrade level, so Necropolis (5) with upgraded creatures (1) gives 13; skills give
            // option plus 1.
            int argument = kind == 2 ? new int[] {10000, 100000, 1000000}[option]
                : kind == 3 ? new int[] {1000, 10000, 100000}[option]
                : kind == 6 ? armyFaction + option * 8
                : option + 1;
            // Army replacement and gold setting ask for confirmation; experience and skill cheats
            // are sent at once.
            if (kind == 6) confirmCheat(switches, kind, argument, localized(
                "Replace the selected hero's entire army with 100 creatures of each tier?",
                "Заменить всю армию выбранного героя на 100 существ каждого уровня?"));
            else if (kind == 2) confirmCheat(switches, kind, argument,
                labels[option] + localized(" gold. All other resources become zero.",
                    " золота. Все остальные ресурсы обнулятся."));
            else nativeCheatAction(switches, kind, argument);
        }));
    }

    private void showNextTouchHint() {
        File skipped = new File(getFilesDir(), "touch-hints-skipped");
        // The skip marker cancels every queued hint and removes any hint on screen.
        if (skipped.isFile()) {
            pendingTouchHints = 0;
            if (touchHintView != null) touchHintHost.removeView(touchHintView);
            touchHintView = null; touchHintHost = null; showingTouchHint = false;
            return;
        }
        // Hints appear only one at a time, while resumed and native-ready, and for the current
        // activity.
        if (showingTouchHint || pendingTouchHints == 0 || !resumed || !nativeReady
                || game == null || currentActivity.get() != this
                || isFinishing() || isDestroyed()) return;
        int shown;
        while (true) {
            if (pendingTouchHints == 0) return;
            // The lowest pending hint comes first; pending bits for hints 2 and 4 show 2, then 4
            // after it closes.
            shown = Integer.numberOfTrailingZeros(pendingTouchHints);
            pendingTouchHints &= ~(1 << shown);
            try {
                // createNewFile succeeds only the first time, so each hint is shown once across
                // launches; a hint whose marker exists or cannot be written is skipped and the
                // next one is tried.
                if (new File(getFilesDir(), "touch-hint-" + shown + "-shown").createNewFile()) break;
            }
            catch (IOException|SecurityException failed) { Log.w("HeroesV", "Could not save touch hint state", failed); }
        }
        if (shown == 0) return;
        TextView view = new TextView(this);
        view.setText(touchHintText(shown));
        view.setTextColor(Color.WHITE); view.setTextSize(16);
        view.setPadding(dp(16), dp(12), dp(16), dp(12));
        view.setBackgroundColor(0xe0202020); view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        FrameLayout host = game;
        FrameLayout.LayoutParams position = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        position.setMargins(dp(24), dp(24), dp(24), 0);
        host.addView(view, position);
        touchHintView = view;
        touchHintHost = host;
        showingTouchHint = true;
        // The hint stays 8 seconds, then the next pending hint, if any, is shown.
        handler.postDelayed(() -> {
            host.removeView(view);
            touchHintView = null;
            touchHintHost = null;
            showingTouchHint = false;
            showNextTouchHint();
        }, 8000);
    }

    /**
     * Russian text is used for ru, uk and be; any other language gets English.
     */
    private static String localized(String english, String russian) {
        String locale = language != null ? language : Locale.getDefault().getLanguage();
        return "ru".equals(locale) || "uk".equals(locale) || "be".equals(locale)
            ? russian : english;
    }

    /**
     * Text for hints 1 to 5; any other number gives "".
     */
    private static String touchHintText(int key) {
        if (key == 1) return localized(
                "To cancel a selected spell or a creature's active ability, briefly tap anywhere with two fingers at the same time.",
                "Чтобы отменить выбранное заклинание или активный навык существа, коротко коснитесь любого места двумя пальцами одновременно.");
        if (key == 2) return localized(
                "The game console is enabled. Hold the gear button to open or close it (or press ~ on a keyboard). Hold the adventure book button (scenario information) to open the cheats menu.",
                "Консоль игры включена. Удерживайте кнопку с шестерёнкой, чтобы открыть или закрыть её (или нажмите ~ на клавиатуре). Удерживайте книгу приключений (кнопку информации о сценарии), чтобы открыть меню читов.");
        if (key == 3) return localized(
                "To stop a moving hero, briefly tap anywhere with two fingers at the same time.",
                "Чтобы остановить движущегося героя, коротко коснитесь любого места двумя пальцами одновременно.");
        if (key == 4) return localized(
                "To restore the original camera view, briefly tap with three fingers at the same time. This also works during troop deployment, in battle and in towns.",
                "Чтобы вернуть исходный вид камеры, коротко коснитесь экрана тремя пальцами одновременно. Жест также работает при расстановке войск, в бою и в замке.");
        if (key == 5) return localized(
                "You can enable or disable battlefield order confirmation in Additional settings. When enabled, gestures select an action and a separate button confirms it.",
                "В дополнительных настройках можно включить или выключить подтверждение приказов на поле боя. При включении жесты выбирают действие, а отдельная кнопка подтверждает его.");
        return "";
    }

    /**
     * Native callback: hint 0 writes the skip marker, which hides all hints for good, and hints 1
     * to 5 are queued; other numbers are ignored.
     */
    private static void showTouchHint(int hint) {
        GameActivity activity = currentActivity.get();
        if (hint < 0 || hint > 5 || activity == null) return;
        activity.runOnUiThread(() -> {
            if (currentActivity.get() != activity || activity.isFinishing() || activity.isDestroyed()) return;
            if (hint == 0) {
                File marker = new File(activity.getFilesDir(), "touch-hints-skipped");
                try {
                    // createNewFile is false when the marker already exists, which still counts as
                    // saved as long as it is a regular file.
                    if (!marker.createNewFile() && !marker.isFile()) throw new IOException("Hint marker is not a file");
                } catch (IOException|SecurityException failed) {
                    Toast.makeText(activity, localized("Could not save the hint setting.",
                        "Не удалось сохранить настройку подсказок."), Toast.LENGTH_LONG).show();
                    return;
                }
                activity.showNextTouchHint();
                return;
            }
            activity.pendingTouchHints |= 1 << hint;
            activity.showNextTouchHint();
        });
    }

    private static String text(int key) {
        String locale = language != null ? language : Locale.getDefault().getLanguage();
        boolean russian = "ru".equals(locale) || "uk".equals(locale) || "be".equals(locale);
        switch (key) {
            case T_LOADING: return russian ? "Загрузка" : "Loading";
            case T_SWITCH_GAME: return russian ? "Сменить игру" : "Switch game";
            case T_OPEN_LAUNCHER: return russian ? "Открыть лаунчер" : "Open launcher";
            case T_CANCEL: return russian ? "Отмена" : "Cancel";
            case T_LAUNCH_ANYWAY: return russian ? "Всё равно запустить" : "Launch anyway";
            case T_CURRENT_GAME: return russian ? " (текущая)" : " (current)";
            case T_PREPARING: return russian ? "Подготовка игры…" : "Preparing game…";
            case T_FILES_MISSING: return russian
                ? "%1$s: в папке %2$s нет файлов игры — выберите папку или архив игры в лаунчере."
                : "%1$s: the game's files are not in %2$s; choose the game's folder or archive in the launcher.";
            case T_RUNTIME_MISSING: return russian
                ? "Эта игра недоступна в установленной сборке." : "This game is not available in the installed build.";
            case T_UNSUPPORTED_ORIGINAL: return russian
                ? "Файл %1$s не соответствует поддерживаемой версии %2$s %3$s. Можно попробовать запустить игру, но стабильность не гарантируется."
                : "File %1$s does not match the supported %2$s %3$s version. You can try launching the game, but stability is not guaranteed.";
            default: return "";
        }
    }

    private static void onTextFocus(boolean shown, int generation) {
        GameActivity activity = currentActivity.get();
        if (activity != null) activity.runOnUiThread(() -> { if (currentActivity.get() == activity) activity.setTextFocus(shown, generation); });
    }

    private static void onTextState(int generation, String text, int caret) {
        GameActivity activity = currentActivity.get();
        if (activity != null) activity.runOnUiThread(() -> { if (currentActivity.get() == activity) activity.setTextState(generation, text, caret); });
    }

    /**
     * Drops updates from another text session or after editing ended; the caret is clamped, so
     * text "abc" with caret 7 keeps caret 3.
     */
    private void setTextState(int generation, String text, int caret) {
        if (!textEditing || generation != textGeneration) return;
        fieldText = text != null ? text : "";
        fieldCaret = Math.max(0, Math.min(fieldText.length(), caret));
        updateTextPreview();
    }

    private String visibleText() {
        String composing = textConnection != null && textConnection.valid() ? textConnection.composing : "";
        // Shows the IME's uncommitted text at the caret, followed by a bar: "Hero" with caret 2
        // and composing "x" shows "He" + "x" + "│" + "ro", that is "Hex│ro".
        return fieldText.substring(0, fieldCaret) + composing + "│" + fieldText.substring(fieldCaret);
    }

    /**
     * Builds the bar that shows the field's text above the keyboard, with a Done button that
     * completes the edit like the IME action. It starts hidden and is repositioned on every layout
     * pass and insets change.
     */
    private void createTextPreview() {
        textPreview = new LinearLayout(this);
        textPreview.setOrientation(LinearLayout.HORIZONTAL);
        textPreview.setGravity(Gravity.CENTER_VERTICAL);
        textPreview.setPadding(dp(12), dp(6), dp(12), dp(6));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xf0202125);
        background.setCornerRadius(dp(12));
        textPreview.setBackground(background);
        textPreview.setElevation(dp(12));
        textPreview.setClickable(true);
        textPreviewValue = new TextView(this);
        textPreviewValue.setTextSize(18);
        textPreviewValue.setTextColor(Color.WHITE);
        textPreviewValue.setSingleLine(true);
        textPreviewScroll = new HorizontalScrollView(this);
        textPreviewScroll.setHorizontalScrollBarEnabled(false);
        textPreviewScroll.addView(textPreviewValue, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        textPreview.addView(textPreviewScroll, new LinearLayout.LayoutParams(
            0, dp(40), 1f));
        TextView done = new TextView(this);
        String lang = language != null ? language : Locale.getDefault().getLanguage();
        done.setText("ru".equals(lang) ? "Готово" : "Done");
        done.setTextSize(16);
        done.setTextColor(0xffebcb7f);
        done.setGravity(Gravity.CENTER);
        done.setPadding(dp(16), 0, dp(8), 0);
        // Done commits the composing text, sends Enter and closes the keyboard through the text
        // connection.
        done.setOnClickListener(v -> {
            if (textConnection != null) textConnection.performEditorAction(EditorInfo.IME_ACTION_DONE);
        });
        textPreview.addView(done, new LinearLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, dp(48)));
        FrameLayout.LayoutParams position = new FrameLayout.LayoutParams(
            -1, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        position.setMargins(dp(20), 0, dp(20), dp(12));
        game.addView(textPreview, position);
        textPreview.setVisibility(View.GONE);
        game.getViewTreeObserver().addOnGlobalLayoutListener(this::positionTextPreview);
        game.setOnApplyWindowInsetsListener((view, insets) -> {
            view.post(this::positionTextPreview);
            return insets;
        });
    }

    private void positionTextPreview() {
        if (!textEditing || textPreview == null) return;
        int keyboard = 0;
        WindowInsets insets = game.getRootWindowInsets();
        // Before API 30 the keyboard height is estimated from the gap between the view bottom and
        // the visible frame; a gap up to a fifth of the view, such as 150 of 1080 pixels, counts
        // as no keyboard.
        if (Build.VERSION.SDK_INT >= 30 && insets != null) {
            // On Android 11+ the IME inset gives the keyboard height.
            keyboard = insets.getInsets(WindowInsets.Type.ime()).bottom;
        } else {
            Rect visible = new Rect();
            game.getWindowVisibleDisplayFrame(visible);
            int[] origin = new int[2];
            game.getLocationOnScreen(origin);
            keyboard = origin[1] + game.getHeight() - visible.bottom;
            if (keyboard <= game.getHeight() / 5) keyboard = 0;
        }
        FrameLayout.LayoutParams params =
            (FrameLayout.LayoutParams) textPreview.getLayoutParams();
        // The keyboard offset is capped so the bar cannot be pushed above the top of the layout;
        // 12 dp is added as a gap.
        int availableKeyboard = Math.min(keyboard,
            Math.max(0, game.getHeight() - textPreview.getHeight()));
        int requested = availableKeyboard + dp(12);
        if (params.bottomMargin != requested) {
            params.bottomMargin = requested;
            textPreview.setLayoutParams(params);
        }
        // The bar is visible only while a keyboard is showing.
        int desired = keyboard > 0 ? View.VISIBLE : View.GONE;
        if (textPreview.getVisibility() != desired) textPreview.setVisibility(desired);
    }

    private void updateTextPreview() {
        if (textPreview == null) return;
        if (!textEditing) {
            textPreview.setVisibility(View.GONE);
            return;
        }
        textPreviewValue.setText(visibleText());
        textPreviewValue.requestLayout();
        int composing = textConnection != null && textConnection.valid()
            ? textConnection.composing.length() : 0;
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Reports the caret after the composing text and the composing range to the IME; caret 2
        // with one composing character gives selection 3 and composing 2 to 3. No composing text
        // gives −1 for both range ends.
        if (manager != null) manager.updateSelection(touch, fieldCaret + composing,
            fieldCaret + composing, composing == 0 ? -1 : fieldCaret,
            composing == 0 ? -1 : fieldCaret + composing);
        positionTextPreview();
        // Scrolls after layout so the caret sits in the middle of the bar; it checks again because
        // editing may have ended in between.
        textPreviewScroll.post(() -> {
            if (!textEditing || textPreviewValue.getLayout() == null) return;
            int composingNow = textConnection != null && textConnection.valid()
                ? textConnection.composing.length() : 0;
            int offset = Math.min(fieldCaret + composingNow, textPreviewValue.length());
            int x = (int)textPreviewValue.getLayout().getPrimaryHorizontal(offset);
            textPreviewScroll.scrollTo(Math.max(0, x - textPreviewScroll.getWidth() / 2), 0);
        });
    }

    /**
     * Ends editing locally and hides the keyboard; the generation stays as it is, so callers that
     * end the native session assign the new one themselves.
     */
    private void hideTextInput() {
        textEditing = false;
        if (textConnection != null) textConnection.composing = "";
        fieldText = "";
        fieldCaret = 0;
        updateTextPreview();
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(touch.getWindowToken(), 0);
    }

    private void setTextFocus(boolean enabled, int generation) {
        // Reports from an older text generation are ignored; a new generation
        // clears the displayed text.
        if (Integer.compareUnsigned(generation, textGeneration) < 0) return;
        // A field that gains focus while the window lacks focus or is closing is cancelled in
        // native code at once.
        if (enabled && (!hasWindowFocus() || isFinishing() || isDestroyed())) {
            textGeneration = nativeTextCancel();
            hideTextInput();
            return;
        }
        if (generation != textGeneration) {
            fieldText = "";
            fieldCaret = 0;
        }
        // Applying the generation makes any connection built for an earlier one stop passing
        // input.
        textGeneration = generation;
        if (textConnection != null) textConnection.composing = "";
        textEditing = enabled;
        if (!enabled) { hideTextInput(); return; }
        updateTextPreview();
        touch.requestFocus();
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Restarting input makes the IME ask for a new connection, which onCreateInputConnection
        // builds with the current generation and caret.
        if (manager != null) { manager.restartInput(touch);
            manager.showSoftInput(touch, InputMethodManager.SHOW_IMPLICIT); }
    }

    /** Releases every held key, gesture and text session. */
    private void releaseAll() {
        // The troop overlay is reset even when the touch layer does not exist yet.
        if (troopZones != null) {
            troopZones.update(-1, 0, 0, 0);
            troopZones.hint(false, 0, 0);
        }
        if (touch == null) return;
        if (hardware != null) hardware.release();
        touch.cancelGesture();
        hideTextInput();
        // Taking the generation returned by the cancel makes the current text connection invalid,
        // so late IME input is dropped.
        textGeneration = nativeTextCancel();
        // Pending pulses are released at once rather than after their 100 ms delay.
        for (Map.Entry<Integer, Runnable> pending : keyReleases.entrySet()) {
            touch.removeCallbacks(pending.getValue());
            nativeKey(pending.getKey(), false);
        }
        keyReleases.clear();
    }

    /** Passes IME input to the game's focused text field. */
    private final class TextConnection extends BaseInputConnection {
        /**
         * Generation at creation; the connection passes input only while it still matches
         * textGeneration.
         */
        private final int generation;
        /**
         * IME text not yet committed; it lives only here and in the preview until committed.
         */
        private String composing = "";

        TextConnection(int generation) {
            super(touch, false);
            this.generation = generation;
        }

        private boolean valid() { return textEditing && generation == textGeneration; }

        /**
         * Committed text replaces the composing text. More than 256 characters is rejected, and
         * empty text succeeds without a native call.
         */
        @Override public boolean commitText(CharSequence text, int position) {
            composing = "";
            updateTextPreview();
            return valid() && text.length() <= 256 &&
                (text.length() == 0 || nativeText(generation, text.toString()));
        }

        /**
         * Composing text is only kept and shown locally; native code gets it when it is finished
         * or committed.
         */
        @Override public boolean setComposingText(CharSequence text, int position) {
            if (!valid() || text.length() > 256) return false;
            composing = text.toString();
            updateTextPreview();
            return true;
        }

        /**
         * Sends what was composing as committed text; nothing composing counts as success.
         */
        @Override public boolean finishComposingText() {
            String text = composing;
            composing = "";
            updateTextPreview();
            return valid() && (text.isEmpty() || nativeText(generation, text));
        }

        @Override public boolean deleteSurroundingText(int before, int after) {
            return deleteText(before, after, false);
        }
        @Override public boolean deleteSurroundingTextInCodePoints(int before, int after) {
            return deleteText(before, after, true);
        }

        /** Deletes from the composing text first and sends the rest to the game
         * as Backspace and Delete presses. */
        private boolean deleteText(int before, int after, boolean codePoints) {
            // Counts above 256 or below zero are rejected.
            if (!valid() || before < 0 || after < 0 || before > 256 || after > 256) return false;
            // Example: composing "abc" with before 5 removes all three composing characters and
            // sends two Backspace (8) presses; after 1 sends one Delete (46). In code-point mode a
            // surrogate pair counts as one.
            int composingRemove = Math.min(before,
                codePoints ? composing.codePointCount(0, composing.length()) : composing.length());
            int composingStart = codePoints
                ? composing.offsetByCodePoints(composing.length(), -composingRemove)
                : composing.length() - composingRemove;
            composing = composing.substring(0, composingStart);
            updateTextPreview();
            int committedBack = before - composingRemove;
            return (committedBack == 0 || nativeTextKey(generation, 8, committedBack)) &&
                (after == 0 || nativeTextKey(generation, 46, after));
        }

        @Override public CharSequence getTextBeforeCursor(int length, int flags) {
            if (!valid() || length < 0) return "";
            // The IME sees committed text before the caret plus the composing text, cut to the
            // last length characters.
            String before = fieldText.substring(0, fieldCaret) + composing;
            return before.substring(Math.max(0, before.length() - length));
        }
        /**
         * Returns up to length characters after the caret from the field copy, or "" when invalid.
         */
        @Override public CharSequence getTextAfterCursor(int length, int flags) {
            return valid() && length >= 0 ? fieldText.substring(fieldCaret,
                fieldCaret + Math.min(length, fieldText.length() - fieldCaret)) : "";
        }

        @Override public boolean performEditorAction(int action) {
            // Commits composing text, sends Enter and closes the keyboard; a rejected step keeps
            // the keyboard open and returns false.
            if (!finishComposingText() || !nativeTextKey(generation, 13, 1)) return false;
            hideTextInput();
            return true;
        }

        @Override public boolean sendKeyEvent(KeyEvent event) {
            if (!valid()) return false;
            // Key ups are consumed because each down has already been acted on; only the grave key,
            // which the game holds as a key, is released there.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_GRAVE) nativeHardwareKey(192, false);
                return true;
            }
            // A multi-character key event commits its characters as text.
            if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
                String text = event.getCharacters();
                return text != null && finishComposingText() && commitText(text, 1);
            }
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (event.getKeyCode() == KeyEvent.KEYCODE_GRAVE) {
                if (event.getRepeatCount() == 0) nativeHardwareKey(192, true);
                return true;
            }
            // Delete, Forward Delete and Enter take the same paths as the IME's own edit calls.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL)
                return deleteSurroundingText(1, 0);
            if (event.getKeyCode() == KeyEvent.KEYCODE_FORWARD_DEL)
                return deleteSurroundingText(0, 1);
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                return performEditorAction(EditorInfo.IME_ACTION_DONE);
            // Any other key commits its character when it is printable, at or above 0x20.
            int codepoint = event.getUnicodeChar();
            return codepoint >= 0x20 && Character.isValidCodePoint(codepoint) &&
                finishComposingText() && commitText(new String(Character.toChars(codepoint)), 1);
        }
    }

    private final class TouchLayer extends View {
        /**
         * HOLD_MS is the long-press delay; SECOND_MS is how long the first finger must be down for
         * a second finger to be a secondary touch; CHORD_TAP_MS bounds two- and three-finger taps;
         * CHORD_JOIN_MS is how soon the fingers of a chord must land; MULTI_TAP_MS is the
         * double-tap interval.
         */
        private static final long HOLD_MS = 450;
        private static final long SECOND_MS = 200;
        private static final long CHORD_TAP_MS = 300;
        private static final long CHORD_JOIN_MS = 120;
        private static final long MULTI_TAP_MS = 300;

        // Gesture kinds passed to nativeTouch.
        private static final int BEGIN = 0, TAP = 1, DOUBLE_TAP = 2, PAN = 3;
        private static final int TRANSFORM = 4, HOLD_BEGIN = 5, HOLD_DRAG = 6;
        private static final int END = 7, TWO_FINGER_BEGIN = 8;
        private static final int TWO_FINGER_CANCEL = 9, ABORT = 10;
        private static final int SECOND_BEGIN = 11, SECOND_TAP = 12;
        private static final int SECOND_HOLD = 13, THREE_FINGER_TAP = 14;
        private static final int TILT = 15, CONSOLE_TOGGLE = 22;
        private static final int SECOND_END = 19, FIRST_END = 20;
        private static final int TWO_FINGER_TAP = 21;

        /**
         * open is true from the first down until the gesture ends; released is true once the first
         * finger has lifted during a secondary touch, leaving only the second finger's end.
         */
        private boolean open, panning, holding, multi, transformed, tilting, released;
        private float downX, downY, lastX, lastY, lastSpan, lastAngle;
        /**
         * base values are the multi-finger shape when the finger set last changed; last values are
         * the shape at the previous move, from which deltas are sent.
         */
        private float baseX, baseY, baseSpan, baseAngle;
        private float pairDownX1, pairDownY1, pairDownX2, pairDownY2;
        private float pairDownSpan, pairDownAngle;
        private int pointer = -1, secondPointer = -1;
        private long lastTapTime = -1, chordDownTime;
        private float lastTapX, lastTapY;
        private boolean nextDouble, chordCandidate, chord, pairTap;
        private boolean secondaryCandidate, secondaryHeld;
        private float secondaryX, secondaryY, secondaryDownX, secondaryDownY;
        private int chordContacts;
        private final int[] chordIds = new int[3];
        private final float[] chordX = new float[3], chordY = new float[3];
        private Runnable hold, secondaryHold;
        /**
         * Pointer ids of the two fingers whose line gives the rotation angle, or −1.
         */
        private int angleA = -1, angleB = -1;
        // Reused by the gesture processor to avoid one allocation per MOVE.
        private final float[] shape = new float[4]; // x, y, span, angle

        TouchLayer(Context context) {
            super(context); setFocusable(true); setFocusableInTouchMode(true);
            // Describes the gestures for accessibility services.
            setContentDescription("Игровое поле: касание — выбор или действие, "
                + "удержание — описание, два пальца — перемещение, масштаб и "
                + "поворот, два пальца вверх-вниз — наклон, касание двумя пальцами — отмена, "
                + "одновременное касание тремя пальцами — камера по умолчанию");
        }

        /**
         * The view acts as a text editor only while a game field has focus, so the IME opens only
         * then.
         */
        @Override public boolean onCheckIsTextEditor() { return textEditing; }
        @Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // The grave key reaches the game even while the IME is open.
            if (nativeReady && keyCode == KeyEvent.KEYCODE_GRAVE) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                    nativeHardwareKey(192, true);
                else if (event.getAction() == KeyEvent.ACTION_UP)
                    nativeHardwareKey(192, false);
                return true;
            }
            return super.onKeyPreIme(keyCode, event);
        }
        @Override public InputConnection onCreateInputConnection(EditorInfo attributes) {
            // No input connection unless a game text field has focus.
            if (!textEditing) return null;
            attributes.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            attributes.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE;
            // The IME starts with its selection at the field's caret.
            attributes.initialSelStart = attributes.initialSelEnd = fieldCaret;
            // Each new connection replaces textConnection, which the preview and hardware keys
            // then use.
            textConnection = new TextConnection(textGeneration);
            return textConnection;
        }

        private void emit(int kind, float x, float y) {
            emit(kind, x, y, 0, 0, 1, 0);
        }

        private void emit(int kind, float x, float y, float dx, float dy, float scale, float radians) {
            int width = getWidth(), height = getHeight();
            // Without a size the coordinates cannot be normalized; abort instead.
            if (width <= 0 || height <= 0) {
                nativeTouch(ABORT, 0, 0, 0, 0, 1, 0);
                return;
            }
            // Coordinates and deltas are sent as fractions of the view size: x 500 on a
            // 2000-pixel-wide view becomes 0.25.
            nativeTouch(kind, x / width, y / height, dx / width, dy / height, scale, radians);
        }

        private void cancelHold() {
            if (hold != null) { removeCallbacks(hold); hold = null; }
        }

        private void cancelSecondaryHold() {
            if (secondaryHold != null) { removeCallbacks(secondaryHold); secondaryHold = null; }
        }

        /**
         * Clears per-gesture state but keeps the last tap time, so a tap can still pair into a
         * double tap with the next gesture.
         */
        private void reset() {
            cancelHold(); cancelSecondaryHold(); released = tilting = transformed = multi = holding = panning = open = false;
            angleB = angleA = secondPointer = pointer = -1;
            secondaryHeld = secondaryCandidate = pairTap = chord = chordCandidate = false;
            chordContacts = 0;
        }

        /** Abort the touch gesture, e.g. when a dialog takes focus. */
        void cancelGesture() {
            reset();
            nativeTouch(ABORT, 0, 0, 0, 0, 1, 0);
            // Also forgets the last tap, so the next tap after an abort cannot be a double tap.
            lastTapTime = -1;
        }

        private void moveSingle(float x, float y) {
            // Moving beyond 16 dp from the down point starts a pan, cancels the pending hold and
            // rules out a double tap.
            if (!panning && Math.hypot(x - downX, y - downY) > dp(16)) {
                cancelHold(); panning = true; lastTapTime = -1;
            }
            if (panning && (x != lastX || y != lastY)) {
                // A drag after the long press fired is sent as HOLD_DRAG rather than PAN.
                emit(holding ? HOLD_DRAG : PAN, x, y, x - lastX, y - lastY, 1, 0);
                lastX = x; lastY = y;
            }
        }

        /**
         * Wraps the difference into −π..π: now 3.0 and base −3.0 give 6.0 − 2π ≈ −0.28.
         */
        private float angleDelta(float now, float base) {
            float delta = now - base;
            if (delta > Math.PI) delta -= (float)(Math.PI * 2);
            else if (delta < -Math.PI) delta += (float)(Math.PI * 2);
            return delta;
        }

        private boolean included(MotionEvent event, int index) {
            int action = event.getActionMasked();
            // The pointer being lifted is left out of the measurement.
            return !((action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP)
                && index == event.getActionIndex());
        }

        /**
         * Writes the centroid, span and angle of the fingers still down into shape. Span is twice
         * the mean distance from the centroid, so two fingers 200 pixels apart give 200. The angle
         * comes from the tracked pair, or stays at the last angle if either finger is gone.
         * Returns false for NaN or infinite results.
         */
        private boolean measure(MotionEvent event) {
            float x = 0, y = 0, span = 0, angle = 0;
            int count = 0;
            for (int index = 0; index < event.getPointerCount(); ++index) if (included(event, index)) {
                x += event.getX(index); y += event.getY(index); ++count;
            }
            if (count == 0) return false;
            x /= count; y /= count;
            for (int index = 0; index < event.getPointerCount(); ++index)
                if (included(event, index))
                span += (float) Math.hypot(event.getX(index) - x, event.getY(index) - y);
            span = count > 1 ? span * 2 / count : 0;
            int first = angleA >= 0 ? event.findPointerIndex(angleA) : -1;
            int second = angleB >= 0 ? event.findPointerIndex(angleB) : -1;
            if (first >= 0 && second >= 0 && included(event, first) && included(event, second))
                angle = (float) Math.atan2(event.getY(second) - event.getY(first),
                        event.getX(second) - event.getX(first));
            else angle = lastAngle;
            shape[0] = x; shape[1] = y; shape[2] = span; shape[3] = angle;
            return Float.isFinite(x) && Float.isFinite(y)
                && Float.isFinite(span) && Float.isFinite(angle);
        }

        /** Starts a new measurement over the fingers that remain active. */
        private boolean rebase(MotionEvent event) {
            // The first two remaining fingers become the pair that gives the angle and the down
            // positions for tilt detection.
            angleB = angleA = -1;
            for (int index = 0; index < event.getPointerCount(); ++index) if (included(event, index)) {
                if (angleA < 0) angleA = event.getPointerId(index);
                else if (angleB < 0) angleB = event.getPointerId(index);
            }
            if (!measure(event)) return false;
            lastX = shape[0]; lastY = shape[1]; lastSpan = shape[2]; lastAngle = shape[3];
            int first = event.findPointerIndex(angleA), second = event.findPointerIndex(angleB);
            if (first >= 0 && second >= 0) {
                pairDownX1 = event.getX(first); pairDownY1 = event.getY(first);
                pairDownX2 = event.getX(second); pairDownY2 = event.getY(second);
                pairDownSpan = lastSpan; pairDownAngle = lastAngle;
            }
            // Base and last start equal, so the next move measures from the new finger set without
            // a jump.
            baseX = lastX; baseY = lastY; baseSpan = lastSpan; baseAngle = lastAngle;
            return true;
        }

        private void beginMulti(MotionEvent event) {
            cancelHold(); cancelSecondaryHold();
            secondaryHeld = secondaryCandidate = false;
            multi = true; tilting = transformed = holding = panning = false;
            lastTapTime = -1;
            if (!rebase(event)) { cancelGesture(); return; }
            // The two-finger gesture starts at the centroid, recorded as its down point.
            downX = lastX; downY = lastY; emit(TWO_FINGER_BEGIN, lastX, lastY);
        }

        /**
         * True when the pair moves vertically together: both the same way, each at least 35 % of
         * their mean vertical travel, little sideways drift, fingers starting side by side, and
         * span nearly unchanged. Example: fingers at (100,500) and (300,500) moving down 40 and 36
         * pixels qualify.
         */
        private boolean shove(MotionEvent event) {
            int first = event.findPointerIndex(angleA), second = event.findPointerIndex(angleB);
            if (first < 0 || second < 0) return false;
            float dy1 = event.getY(first) - pairDownY1, dy2 = event.getY(second) - pairDownY2;
            float dx1 = event.getX(first) - pairDownX1, dx2 = event.getX(second) - pairDownX2;
            float amount = Math.abs(dy1 + dy2) * .5f;
            float downGap = Math.abs(pairDownY2 - pairDownY1), sideGap = Math.abs(pairDownX2 - pairDownX1);
            return dy1 * dy2 > 0 && Math.abs(dy1) > amount * .35f && Math.abs(dy2) > amount * .35f &&
                Math.abs(dx1 + dx2) * .5f < amount * .6f &&
                Math.abs(dx1) < Math.max(Math.abs(dy1), amount) && Math.abs(dx2) < Math.max(Math.abs(dy2), amount) &&
                downGap < sideGap && Math.abs(shape[2] - pairDownSpan) < amount * .35f + dp(4);
        }

        private void moveMulti(MotionEvent event) {
            if (!measure(event)) { cancelGesture(); return; }
            float x = shape[0], y = shape[1], span = shape[2], angle = shape[3];
            int active = 0;
            for (int index = 0; index < event.getPointerCount(); ++index) if (included(event, index)) ++active;
            // The gesture is classed once, when moving, zooming or turning passes 12 dp. A turn
            // counts as the angle change times half the smaller span, so 0.2 rad at span 300
            // counts as 30 pixels.
            if (!transformed && !tilting && active >= 2) {
                // Rotation contributes chord length times angle.
                float move = (float)Math.hypot(x - baseX, y - baseY);
                float zoom = Math.abs(span - baseSpan);
                float turn = Math.abs(angleDelta(angle, baseAngle)) * Math.min(baseSpan, span) * .5f;
                boolean any = move > dp(12) || zoom > dp(12) || turn > dp(12);
                if (any) {
                    // A tilt needs a vertical two-finger shove that dominates zoom and turn.
                    tilting = move > dp(12) && shove(event) &&
                        zoom < move * .5f && turn < move;
                    transformed = !tilting;
                    // Resets the last shape to the base, so the first event sent includes all
                    // motion since the fingers settled.
                    lastX = baseX; lastY = baseY; lastSpan = baseSpan; lastAngle = baseAngle;
                }
            } else if (!transformed && !tilting && Math.hypot(x - baseX, y - baseY) > dp(8))
                transformed = true;
            if (tilting) { if (y != lastY) emit(TILT, x, y, 0, y - lastY, 1, 0); }
            else if (transformed) {
                // Scale is the span ratio, such as 200 to 220 giving 1.1; with fewer than two
                // fingers or a span under 1 dp, scale stays 1 and turn 0.
                float scale = active >= 2 && lastSpan > dp(1) && span > dp(1) ? span / lastSpan : 1;
                float turn = active >= 2 && lastSpan > dp(1) && span > dp(1)
                    ? angleDelta(angle, lastAngle) : 0;
                if (x != lastX || y != lastY || span != lastSpan || turn != 0)
                    emit(TRANSFORM, x, y, x - lastX, y - lastY, scale, turn);
            }
            lastX = x; lastY = y; lastSpan = span; lastAngle = angle;
        }

        private void moveSecondary(MotionEvent event) {
            int primary = event.findPointerIndex(pointer);
            int secondary = event.findPointerIndex(secondPointer);
            if (primary < 0 || secondary < 0) { cancelGesture(); return; }
            // The second finger's position is kept for the SECOND_HOLD and SECOND_END events.
            secondaryX = event.getX(secondary); secondaryY = event.getY(secondary);
            if (!Float.isFinite(secondaryX) || !Float.isFinite(secondaryY)) {
                cancelGesture();
                return;
            }
            // The first finger keeps driving the single-finger pan or hold drag while the second
            // finger rests.
            moveSingle(event.getX(primary), event.getY(primary));
            // A moving second finger turns the gesture into a two-finger transform.
            if (Math.hypot(secondaryX - secondaryDownX, secondaryY - secondaryDownY) > dp(8)) {
                beginMulti(event); moveMulti(event);
            }
        }

        /** Recognizes a short simultaneous three-finger tap. */
        private boolean chordEvent(MotionEvent event) {
            // Returns true when the chord logic consumed the event. Moving any contact more than
            // 16 dp, or passing 300 ms, ends the chance of a finger tap.
            if (!chordCandidate && !chord) return false;
            int action = event.getActionMasked(), index = event.getActionIndex();
            long duration = event.getEventTime() - chordDownTime;
            if (duration < 0 || duration > CHORD_TAP_MS) chordCandidate = false;
            for (int contact = 0; contact < chordContacts; ++contact) {
                int live = event.findPointerIndex(chordIds[contact]);
                if (live >= 0 && (!Float.isFinite(event.getX(live)) ||
                        !Float.isFinite(event.getY(live)) ||
                        Math.hypot(event.getX(live) - chordX[contact], event.getY(live) - chordY[contact]) > dp(16)))
                    chordCandidate = false;
            }
            if (action == MotionEvent.ACTION_POINTER_DOWN && chordCandidate) {
                // Three fingers count only when they come down together early.
                if (chord || chordContacts >= 3 || event.getPointerCount() > 3 ||
                        duration > CHORD_JOIN_MS || holding || panning || transformed ||
                        tilting || !Float.isFinite(event.getX(index)) ||
                        !Float.isFinite(event.getY(index))) {
                    chordCandidate = false;
                } else {
                    chordIds[chordContacts] = event.getPointerId(index);
                    chordX[chordContacts] = event.getX(index);
                    chordY[chordContacts] = event.getY(index);
                    ++chordContacts;
                    if (chordContacts == 3) {
                        // With three fingers the chord takes over: holds are cancelled and no
                        // double tap can follow.
                        chord = true; cancelHold(); cancelSecondaryHold(); lastTapTime = -1;
                    }
                }
            }
            if (chord) {
                // A fourth contact makes the chord unavailable.
                if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() > 3)
                    chordCandidate = false;
                if (action == MotionEvent.ACTION_UP) {
                    // The tap is sent at the mean of the three down points and followed by END; a
                    // chord that moved or lasted too long sends ABORT.
                    if (chordCandidate) {
                        float x = (chordX[0] + chordX[1] + chordX[2]) / 3;
                        float y = (chordY[0] + chordY[1] + chordY[2]) / 3;
                        emit(THREE_FINGER_TAP, x, y); emit(END, x, y);
                    } else emit(ABORT, 0, 0);
                    reset();
                }
                return true;
            }
            if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP) {
                // A lift with exactly two contacts during a two-finger gesture marks a possible
                // two-finger tap, decided at the final up.
                if (chordCandidate && chordContacts == 2 && multi) pairTap = true;
                chordCandidate = false;
            }
            return false;
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            int index = event.getActionIndex();
            if (action == MotionEvent.ACTION_CANCEL) { cancelGesture(); return true; }
            if (action == MotionEvent.ACTION_DOWN) {
                // A new first finger while a gesture is still open aborts the old gesture first.
                if (open) cancelGesture();
                int width = getWidth(), height = getHeight();
                if (width <= 0 || height <= 0) return true;
                reset(); pointer = event.getPointerId(index);
                downX = lastX = event.getX(index); downY = lastY = event.getY(index);
                // A tap counts as double when it follows the last tap within 300 ms and 32 dp.
                nextDouble = lastTapTime >= 0 && event.getEventTime() - lastTapTime >= 0 &&
                    event.getEventTime() - lastTapTime < MULTI_TAP_MS && Math.hypot(downX - lastTapX, downY - lastTapY) < dp(32);
                open = true; chordCandidate = true; chordDownTime = event.getEventTime();
                chordContacts = 1; chordIds[0] = pointer; chordX[0] = downX; chordY[0] = downY;
                emit(BEGIN, downX, downY);
                // The long press fires only if the single finger is still down, not panning, and
                // no second finger arrived.
                hold = () -> {
                    hold = null;
                    if (open && !multi && secondPointer < 0 && !panning) {
                        holding = true; lastTapTime = -1;
                        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        emit(HOLD_BEGIN, downX, downY);
                    }
                };
                postDelayed(hold, HOLD_MS);
                return true;
            }
            if (!open) return true;
            // After the first finger lifted during a secondary touch, only the second finger's
            // lift, or the final up, matters: it sends SECOND_END and ends the gesture.
            if (released) {
                if (action == MotionEvent.ACTION_UP || (action == MotionEvent.ACTION_POINTER_UP &&
                        event.getPointerId(index) == secondPointer)) { emit(SECOND_END, secondaryX, secondaryY); cancelGesture(); }
                return true;
            }
            if (chordEvent(event)) return true;
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                // During a two-finger gesture an added finger joins the measurement.
                if (multi) { if (!rebase(event)) cancelGesture(); return true; }
                // A third finger beside a secondary touch is ignored.
                if (secondPointer >= 0) return true;
                if (event.findPointerIndex(pointer) < 0) { cancelGesture(); return true; }
                cancelHold(); secondPointer = event.getPointerId(index);
                // A second finger on a held, panning or long-pressed first finger
                // is a secondary touch; otherwise it starts a two-finger transform.
                boolean secondHeld = !chordCandidate && event.getEventTime() - event.getDownTime() >= SECOND_MS;
                if (holding || panning || secondHeld) {
                    secondaryCandidate = true; secondaryHeld = false;
                    secondaryDownX = secondaryX = event.getX(index);
                    secondaryDownY = secondaryY = event.getY(index);
                    lastTapTime = -1;
                    emit(SECOND_BEGIN, secondaryX, secondaryY);
                    secondaryHold = () -> {
                        secondaryHold = null;
                        if (open && secondaryCandidate) { secondaryHeld = true; emit(SECOND_HOLD, secondaryX, secondaryY); }
                    };
                    // A second finger that stays 600 ms sends SECOND_HOLD; a lift before that
                    // sends SECOND_TAP.
                    postDelayed(secondaryHold, 600);
                }
                else beginMulti(event);
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                int primary = event.findPointerIndex(pointer);
                if (secondaryCandidate) moveSecondary(event);
                else if (multi) moveMulti(event);
                else if (primary >= 0) moveSingle(event.getX(primary), event.getY(primary));
                else cancelGesture();
                return true;
            }
            if (action == MotionEvent.ACTION_POINTER_UP) {
                int finger = event.getPointerId(index);
                if (secondaryCandidate) {
                    // The first finger lifting first ends its part with FIRST_END; no tap is sent
                    // for the second finger.
                    if (finger == pointer) { emit(FIRST_END, event.getX(index), event.getY(index)); cancelSecondaryHold(); released = true; return true; }
                    if (finger == secondPointer) {
                        // The last move is applied first; it may turn the gesture into a transform
                        // or cancel it, and the checks after it handle both.
                        moveSecondary(event);
                        if (!open) return true;
                        if (secondaryCandidate) {
                            cancelSecondaryHold();
                            if (!secondaryHeld) emit(SECOND_TAP, event.getX(index), event.getY(index));
                            emit(SECOND_END, event.getX(index), event.getY(index));
                            // After the second finger's tap or hold ends, the first finger
                            // continues alone.
                            secondaryHeld = false; secondaryCandidate = false; secondPointer = -1;
                            return true;
                        }
                    }
                }
                // The remaining fingers become the new baseline.
                if (multi && !rebase(event)) cancelGesture();
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                // Reaching the final up while still in secondary mode aborts the gesture.
                if (secondaryCandidate) { cancelGesture(); return true; }
                cancelHold(); cancelSecondaryHold();
                if (multi) {
                    // A quick two-finger tap without transform or tilt sends TWO_FINGER_TAP; a
                    // slower one sends TWO_FINGER_CANCEL; a transform or tilt sends only END.
                    if (pairTap && !transformed && !tilting && event.getEventTime() - chordDownTime <= CHORD_TAP_MS) emit(TWO_FINGER_TAP, lastX, lastY);
                    else if (!transformed && !tilting) emit(TWO_FINGER_CANCEL, lastX, lastY);
                    emit(END, lastX, lastY);
                } else {
                    float x = event.getX(index), y = event.getY(index);
                    moveSingle(x, y);
                    if (!panning && !holding) {
                        emit(nextDouble ? DOUBLE_TAP : TAP, x, y);
                        // A double tap clears the last tap time, so a third quick tap starts a new
                        // pair instead of another double.
                        lastTapTime = nextDouble ? -1 : event.getEventTime();
                        lastTapX = x; lastTapY = y;
                        // performClick lets accessibility services see the tap.
                        performClick();
                    }
                    emit(END, x, y);
                }
                reset(); return true;
            }
            return true;
        }

        @Override public boolean performClick() { super.performClick(); return true; }

        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // A resized view invalidates the gesture's coordinates.
            if (width != oldWidth || height != oldHeight) cancelGesture();
        }
    }
}
