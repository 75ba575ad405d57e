package org.britevia.port;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Plays a scripted touch gesture into the target view's dispatchTouchEvent. Steps are separated by ';':
 *
 *   down <finger> <x> <y>
 *   move <finger> <x> <y>
 *   up <finger>
 *   glide <ms> <finger> <x> <y> [<finger> <x> <y> ...]   // named fingers move to the end points in frames
 *   wait <ms>
 *
 * Fingers not named in a glide hold their position. The receiver is registered as exported.
 *
 *   am broadcast -a org.britevia.port.GESTURE --es script "down 0 600 400;down 1 900 400;up 0;up 1" */
final class GestureProbe extends BroadcastReceiver {
    static final String ACTION = "org.britevia.port.GESTURE";
    private static final long FRAME_MS = 16;
    private long downTime;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkedHashMap<Integer, float[]> fingers = new LinkedHashMap<>();
    private final View target;

    private GestureProbe(View target) {
        this.target = target;
    }

    /** Inert unless {@code <externalFiles>/gestures} exists. */
    static GestureProbe register(Context context, View target, File externalFiles) {
        if (!new File(externalFiles, "gestures").exists()) return null;
        GestureProbe probe = new GestureProbe(target);
        IntentFilter filter = new IntentFilter(ACTION);
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(probe, filter, Context.RECEIVER_EXPORTED);
        else context.registerReceiver(probe, filter);
        Log.i("HeroesV", "gesture probe ready");
        return probe;
    }

    @Override public void onReceive(Context context, Intent intent) {
        String script = intent.getStringExtra("script");
        if (script == null) return;
        // Steps are posted at offsets from one base time; wait and glide advance the offset.
        long base = SystemClock.uptimeMillis() + FRAME_MS;
        // Finger positions as the script leaves them, so glides start from the right place.
        LinkedHashMap<Integer, float[]> scratch = new LinkedHashMap<>();
        for (Map.Entry<Integer, float[]> entry : fingers.entrySet()) scratch.put(entry.getKey(), entry.getValue().clone());
        // Steps are queued only once the whole script has parsed, so a malformed one is rejected whole.
        ArrayList<Runnable> queue = new ArrayList<>();
        java.util.function.ObjLongConsumer<Runnable> post = (step, time) -> queue.add(() -> handler.postAtTime(step, time));
        try {
            long at = 0;
            for (String raw : script.split(";")) {
                String[] tokens = raw.trim().split("\\s+");
                if (tokens.length == 0 || tokens[0].isEmpty()) continue;
                switch (tokens[0]) {
                    case "wait" -> at += Long.parseLong(tokens[1]);
                    case "down", "move" -> {
                        int finger = Integer.parseInt(tokens[1]);
                        float x = Float.parseFloat(tokens[2]);
                        float y = Float.parseFloat(tokens[3]);
                        scratch.put(finger, new float[]{x, y});
                        String action = tokens[0];
                        post.accept(() -> apply(action, finger, x, y), base + at);
                    }
                    case "up" -> {
                        int finger = Integer.parseInt(tokens[1]);
                        scratch.remove(finger);
                        post.accept(() -> apply("up", finger, 0, 0), base + at);
                    }
                    case "glide" -> {
                        long duration = Long.parseLong(tokens[1]);
                        // Each leg: finger id, start x, start y, end x, end y.
                        ArrayList<float[]> legs = new ArrayList<>();
                        for (int i = 2; i + 2 < tokens.length; i += 3) {
                            int finger = Integer.parseInt(tokens[i]);
                            float[] start = scratch.get(finger);
                            if (start == null) throw new IllegalArgumentException("glide of a finger that is up: " + finger);
                            float ex = Float.parseFloat(tokens[i + 1]);
                            float ey = Float.parseFloat(tokens[i + 2]);
                            legs.add(new float[]{finger, start[0], start[1], ex, ey});
                            scratch.put(finger, new float[]{ex, ey});
                        }
                        long steps = Math.max(1L, duration / FRAME_MS);
                        for (long s = 1; s <= steps; s++) {
                            float t = s / (float) steps;
                            post.accept(() -> {
                                boolean any = false;
                                for (float[] leg : legs) {
                                    float[] pos = fingers.get((int) leg[0]);
                                    if (pos == null) continue;
                                    any = true;
                                    pos[0] = leg[1] + (leg[3] - leg[1]) * t;
                                    pos[1] = leg[2] + (leg[4] - leg[2]) * t;
                                }
                                if (any) dispatch(MotionEvent.ACTION_MOVE);
                            }, base + at + s * FRAME_MS);
                        }
                        // Later steps start after the glide ends.
                        at += steps * FRAME_MS;
                    }
                    default -> throw new IllegalArgumentException("unknown step " + tokens[0]);
                }
            }
        } catch (RuntimeException malformed) {
            Log.w("HeroesV", "gesture script rejected: " + malformed);
            return;
        }
        for (Runnable step : queue) step.run();
    }

    private void apply(String action, int finger, float x, float y) {
        int eventAction;
        if (action.equals("down")) {
            if (fingers.containsKey(finger)) return;
            fingers.put(finger, new float[]{x, y});
            int index = indexOf(finger);
            if (fingers.size() == 1) downTime = SystemClock.uptimeMillis();
            // The first finger sends ACTION_DOWN, later ones ACTION_POINTER_DOWN with their index.
            eventAction = (fingers.size() == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN)
                    | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        } else if (action.equals("move")) {
            float[] at = fingers.get(finger);
            if (at == null) return;
            at[0] = x;
            at[1] = y;
            eventAction = MotionEvent.ACTION_MOVE;
        } else {
            if (!fingers.containsKey(finger)) return;
            int index = indexOf(finger);
            // The last finger lifting sends ACTION_UP, others ACTION_POINTER_UP with their index.
            int kind = fingers.size() == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP;
            eventAction = kind | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        }
        dispatch(eventAction);
        if (action.equals("up")) fingers.remove(finger);
    }

    private int indexOf(int finger) {
        int i = 0;
        for (Integer id : fingers.keySet()) {
            if (id == finger) return i;
            i++;
        }
        return -1;
    }

    private void dispatch(int action) {
        int count = fingers.size();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coordinates = new MotionEvent.PointerCoords[count];
        int i = 0;
        for (Map.Entry<Integer, float[]> entry : fingers.entrySet()) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = entry.getKey();
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coordinates[i] = new MotionEvent.PointerCoords();
            coordinates[i].x = entry.getValue()[0];
            coordinates[i].y = entry.getValue()[1];
            coordinates[i].pressure = 1.0f;
            coordinates[i].size = 0.05f;
            i++;
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count,
                properties, coordinates, 0, 0, 1.0f, 1.0f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }
}
