/*
 * Runs a Job's work() on a thread named "launcher-work" while a non-cancellable progress dialog on
 * the main thread redraws from the job's volatile fields every 200 ms. The worker writes total,
 * done, the item counts and the current file; the refresh calls poll() and then reads them. When
 * work() returns or throws an IOException or RuntimeException, a task posted to the main thread
 * stops the refresh, dismisses the dialog, shows either the job's done text or message()'s text
 * for the failure, and only then runs the optional follow-up.
 */
package org.britevia.port.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/** Runs one job on a background thread under a progress dialog, then shows how it ended. */
final class Work {
    private Work() {
    }

    /** A job and its progress, which the dialog reads while {@link #work()} runs. */
    abstract static class Job {
        /**
         * Text key shown when work() returns normally; it is resolved through Texts.t only at that
         * point.
         */
        final int doneText;
        final String title;
        final File root;
        /**
         * total and done give the bar's fraction and are volatile because the worker writes them
         * while the main thread reads them; a total of 0 or less shows 0.
         */
        volatile long total;
        volatile long done;
        volatile int itemsTotal;
        volatile int itemsDone;
        /**
         * Shown on its own line under the status text; null shows nothing.
         */
        volatile String file;

        Job(int doneText, String title, File root) {
            this.doneText = doneText;
            this.title = title;
            this.root = root;
        }

        abstract void work() throws IOException;

        /** Jobs that can be cancelled override this and get a Cancel button. */
        boolean cancellable() {
            return false;
        }

        void cancel() {
        }

        /** Called before each refresh of the dialog. */
        void poll() {
        }
    }

    /**
     * Builds and shows the dialog right away, so it runs on the main thread; the job starts only
     * after the first refresh has drawn the dialog.
     */
    static void run(Activity activity, Job job, Runnable after) {
        Handler handler = new Handler(Looper.getMainLooper());
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        // 20 dp in pixels, e.g. density 2.0 gives 40 px on the sides and 20 px on top.
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        column.setPadding(pad, pad / 2, pad, 0);
        TextView root = new TextView(activity);
        root.setText(job.root != null ? job.root.getPath() : "");
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // The bar counts in tenths of a percent, so the status shows progress / 10 as a whole
        // percent.
        bar.setMax(1000);
        TextView status = new TextView(activity);
        column.addView(root);
        column.addView(bar);
        column.addView(status);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(job.title)
                .setView(column).setCancelable(false);
        if (job.cancellable())
            builder.setNegativeButton(Texts.t(activity, Texts.CANCEL), null);
        AlertDialog dialog = builder.show();
        // The listener is replaced after show() because a button listener set on the builder
        // closes the dialog on click.
        if (job.cancellable())
            // Set here so that the button does not close the dialog before the job stops.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
                // Disabling the button keeps cancel() from being called again while the job winds
                // down.
                v.setEnabled(false);
                job.cancel();
            });
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                // Once the dialog has been dismissed the refresh ends without posting itself
                // again.
                if (!dialog.isShowing())
                    return;
                job.poll();
                long total = job.total;
                // e.g. done 250 and total 1000 give 250, shown as 25 percent; Math.min keeps a
                // done above total at 1000.
                int progress = total > 0 ? (int) Math.min(1000, job.done * 1000 / total) : 0;
                bar.setProgress(progress);
                String file = job.file;
                status.setText(String.format(Texts.t(activity, Texts.PROGRESS_ITEMS), progress / 10,
                        job.itemsDone, job.itemsTotal) + (file != null ? "\n" + file : ""));
                handler.postDelayed(this, 200);
            }
        };
        // The first refresh runs straight away, then every 200 ms through postDelayed.
        refresh.run();
        new Thread(() -> {
            String message;
            try {
                job.work();
                message = Texts.t(activity, job.doneText);
            } catch (IOException | RuntimeException e) {
                message = message(activity, Failure.of(e));
            }
            // An effectively final copy for the lambda below, since message is assigned on two
            // paths.
            String result = message;
            handler.post(() -> {
                // Drops the pending refresh before dismissing, so the bar is not touched
                // afterwards.
                handler.removeCallbacks(refresh);
                dialog.dismiss();
                // With the activity going away no result dialog is shown and after is not run
                // either.
                if (activity.isFinishing() || activity.isDestroyed())
                    return;
                new AlertDialog.Builder(activity).setTitle(job.title).setMessage(result)
                        .setPositiveButton(Texts.t(activity, Texts.OK), null).show();
                // after runs as soon as the result dialog is shown, not when it is closed.
                if (after != null)
                    after.run();
            });
        }, "launcher-work").start();
    }

    /** A failure's text for its code, its detail, and for a full disk the sizes. */
    static String message(Context context, Failure failure) {
        // The text key is the FAILURE prefix with the failure's code appended.
        String text = Texts.t(context, Texts.FAILURE + failure.code);
        // Sizes are added only for a full disk whose required size is known, that is not negative.
        if (failure.code == Failure.FULL && failure.required >= 0)
            text += "\n" + String.format(Texts.t(context, Texts.SPACE),
                    Formatter.formatShortFileSize(context, failure.required),
                    Formatter.formatShortFileSize(context, failure.available));
        // Any detail goes on a last line of its own.
        return failure.detail != null ? text + "\n" + failure.detail : text;
    }
}
