/*
 * Runs the app as a scripted session under Robolectric. It keeps its own stack of activity
 * controllers, moves each intent the top activity or the application starts onto it, and pops
 * finished activities. Before each printout it idles the main looper in 20 ms slices.
 */
package org.britevia.port.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stand-in for the device, not part of the app: it does what a phone does to start the app and
 * no more. The storage folder (-Dstorage) is the external storage, with access granted; the app's
 * launcher activity starts from its launcher intent; the steps of -Dsteps, separated by ';', are
 * played as a user would ("tap <text>", "type <hint>=<value>", "back", "wait <ms>"). Activities
 * that the top one starts are started with their intent, and a finished one gives way to the one
 * below. After the start and after each step the top activity's screen is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRun {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    @Test
    public void run() throws Exception {
        File storage = new File(System.getProperty("storage", "target/storage")).getAbsoluteFile();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.addExternalDir(storage.getPath());
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle(300);
        print("start");
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            if (step.isEmpty())
                continue;
            play(step);
            settle(300);
            print(step);
        }
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void start(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        // An earlier instance is reused through newIntent whenever FLAG_ACTIVITY_CLEAR_TOP is set.
        // Android does so only with FLAG_ACTIVITY_SINGLE_TOP or a non-standard launch mode, and
        // otherwise finishes and recreates it. Other flags and launch modes are not looked at
        // here.
        for (int i = stack.size() - 1; i >= 0; i--)
            if (stack.get(i).get().getClass().getName().equals(name)
                    && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                while (stack.size() > i + 1)
                    stack.remove(stack.size() - 1).pause().stop().destroy();
                stack.get(i).newIntent(intent).resume();
                return;
            }
        if (!stack.isEmpty())
            stack.get(stack.size() - 1).pause().stop();
        @SuppressWarnings("unchecked") Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(name);
        stack.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** Hands on what the top activity started and drops finished activities. */
    private void follow() throws ClassNotFoundException {
        for (boolean changed = true; changed && !stack.isEmpty(); ) {
            changed = false;
            Activity top = top();
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next == null)
                next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                // Intents for another package are only printed here, where a device would open the
                // other app.
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName()))
                    start(next);
                else
                    System.out.println("(the device opens " + next + ")");
                changed = true;
            } else if (top.isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                if (!stack.isEmpty())
                    stack.get(stack.size() - 1).restart().start().resume();
                changed = true;
            }
        }
    }

    /** Runs the main looper for the given time while background work goes on. */
    private void settle(long millis) throws Exception {
        for (long passed = 0; passed < millis; passed += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            follow();
            Thread.sleep(5);
        }
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void play(String step) throws Exception {
        String[] parts = step.split(" ", 2);
        String argument = parts.length > 1 ? parts[1].trim() : "";
        Dialog dialog = dialog();
        View screen = dialog != null ? dialog.getWindow().getDecorView()
                : top() != null ? top().getWindow().getDecorView() : null;
        switch (parts[0]) {
            case "tap" -> {
                View view = screen == null ? null : find(screen, argument, false);
                if (view instanceof ListView list) {
                    int i = item(list, argument);
                    list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                } else if (view != null)
                    view.performClick();
                if (view == null)
                    System.out.println("(nothing on the screen shows \"" + argument + "\")");
            }
            case "type" -> {
                String[] field = argument.split("=", 2);
                View view = screen == null ? null : find(screen, field[0], true);
                if (view instanceof EditText text)
                    text.setText(field.length > 1 ? field[1] : "");
                else
                    System.out.println("(no text field \"" + field[0] + "\")");
            }
            case "back" -> {
                // Back cancels a showing dialog even if it was set not cancelable, while Android
                // leaves such a dialog open.
                if (dialog != null)
                    dialog.cancel();
                else if (top() != null)
                    top().onBackPressed();
            }
            case "wait" -> settle(Long.parseLong(argument));
            default -> System.out.println("(unknown step \"" + step + "\")");
        }
    }

    /** The shown view with the text (a list holding an item with it), or the field with the hint. */
    private static View find(View view, String text, boolean hint) {
        if (!view.isShown())
            return null;
        if (view instanceof ListView list && !hint && item(list, text) >= 0)
            return list;
        if (view instanceof TextView textView
                && text.equals(String.valueOf(hint ? textView.getHint() : textView.getText())))
            return view;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, hint);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The position of the list's item with the text, or -1. */
    private static int item(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++)
            if (text.equals(String.valueOf(list.getItemAtPosition(i))))
                return i;
        return -1;
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown())
            return;
        if (view instanceof ListView list)
            for (int i = 0; i < list.getCount(); i++)
                out.append("  - ").append(list.getItemAtPosition(i)).append('\n');
        else if (view instanceof EditText field)
            out.append("  ").append(field.getHint()).append(": ").append(field.getText()).append('\n');
        else if (view instanceof CompoundButton box)
            out.append("  ").append(box.isChecked() ? "[x] " : "[ ] ").append(box.getText()).append('\n');
        else if (view instanceof Button button)
            out.append("  (").append(button.getText()).append(button.isSelected() ? ") *" : ")").append('\n');
        else if (view instanceof TextView text && text.getText().length() > 0)
            out.append("  ").append(text.getText()).append('\n');
        if (view instanceof ViewGroup group && !(view instanceof ListView))
            for (int i = 0; i < group.getChildCount(); i++)
                texts(group.getChildAt(i), out);
    }

    private void print(String step) {
        StringBuilder out = new StringBuilder("== after " + step + ": ");
        Activity top = top();
        if (top == null) {
            System.out.println(out.append("the app is closed"));
            return;
        }
        out.append(top.getClass().getSimpleName()).append(" ==\n");
        texts(top.getWindow().getDecorView(), out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("  -- dialog --\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        System.out.print(out);
        System.out.flush();
    }
}
