/*
 * Lays a confirm button and a hint banner over the native view, driven by update with a
 * generation, a hint epoch and a hint kind. A nonzero generation shows the button. A click passes
 * that generation to the callback once, then disables the button until update brings a different
 * generation. The hint shows for a nonzero kind unless the user has tapped away that same epoch.
 * The overlay itself is visible only while running and while at least one child is showing.
 * setUiScale and onSizeChanged position the button relative to the view's height.
 */
package org.britevia.port;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

/**
 * Combat controls laid over the native view: a confirm button and a hint that can be tapped away.
 */
final class CombatOverlay extends FrameLayout {
    /**
     * Zero means no action is waiting for confirmation.
     */
    private int generation;
    private int hintEpoch;
    private int hintKind;
    /**
     * The epoch the user last tapped away. Because it starts at 0, a hint with epoch 0 is never
     * shown.
     */
    private int dismissedEpoch;
    private boolean running = true;
    private float uiScale = 1f;
    private final Button confirm;
    private final TextView hint;
    private final boolean russian;

    CombatOverlay(Context c, boolean russian, IntConsumer confirmAction) {
        super(c);
        // Stops force dark on API 29 and later from recolouring the fixed panel colours.
        if (Build.VERSION.SDK_INT >= 29) setForceDarkAllowed(false);
        this.russian = russian;
        setClipChildren(false);

        confirm = new Button(c);
        confirm.setText(russian
                ? "Подтвердить" : "Confirm action");
        confirm.setTextColor(0xFFFFEDBA);
        confirm.setTextSize(15f);
        confirm.setTypeface(Typeface.create("serif", Typeface.BOLD));
        confirm.setAllCaps(false);
        confirm.setMinHeight(dp(48)); confirm.setMinimumHeight(dp(48));
        confirm.setPadding(dp(20), dp(6), dp(20), dp(6));
        confirm.setBackground(panel(0xEF304634, 0xF016241B));
        confirm.setElevation(dp(3));
        confirm.setOnClickListener(v -> {
            // The generation is read at click time. Disabling the button before the callback runs
            // means repeated taps cannot submit the same generation twice.
            int generation = this.generation;
            if (generation == 0 || !confirm.isEnabled()) return;
            confirm.setEnabled(false);          // stays disabled until a new generation arrives
            confirmAction.accept(generation);
        });
        addView(confirm, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(48), Gravity.BOTTOM | Gravity.RIGHT));

        hint = new TextView(c);
        hint.setTextColor(0xFFFFE9BD);
        hint.setTextSize(14f);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(dp(16), dp(8), dp(16), dp(8));
        hint.setBackground(panel(0xE42E3028, 0xE416201B));
        hint.setClickable(true); hint.setFocusable(true);
        hint.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Tapping records the current epoch, so later updates with that epoch keep the hint
        // hidden. If no action is pending, the whole overlay is hidden too.
        hint.setOnClickListener(v -> { dismissedEpoch = hintEpoch; hint.setVisibility(GONE);
            if (this.generation == 0) setVisibility(GONE); });
        LayoutParams hintParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        hintParams.setMargins(dp(24), dp(12), dp(24), 0);
        addView(hint, hintParams);
        // The initial update(0, 0, 0) hides both controls and the overlay. The button stays
        // enabled because the generation is unchanged.
        update(0, 0, 0);
    }

    private int dp(float dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

    private GradientDrawable panel(int top, int bottom) {
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { top, bottom });
        bg.setCornerRadius(dp(6)); bg.setStroke(dp(1), 0xFFC5A76A);
        return bg;
    }

    /** A new generation re-enables the confirm button. */
    void update(int generation, int hintEpoch, int hintKind) {
        // For example, after a click at generation 5 the button stays disabled through repeated
        // updates with 5 and is re-enabled by 6. An update with 0 also counts as a change.
        if (this.generation != generation) confirm.setEnabled(true);
        boolean changed = this.hintEpoch != hintEpoch || this.hintKind != hintKind;
        this.generation = generation;
        this.hintEpoch = hintEpoch;
        this.hintKind = hintKind;
        confirm.setVisibility(generation != 0 ? VISIBLE : GONE);
        // If the epoch 3 hint was tapped away, updates with 3 keep it hidden and an update with 4
        // shows it again.
        if (hintKind != 0 && hintEpoch != dismissedEpoch) {
            // The text is rebuilt only when the epoch or kind changes, so a repeated update leaves
            // it as it is.
            if (changed) {
                // Kind 1 and kind 2 each get their own wording. Any other nonzero kind gets the
                // combined wording.
                String requirement = hintKind == 1
                        ? (russian ? "рукопашной атаки стрелка" : "a shooter's melee attack")
                        : hintKind == 2
                        ? (russian ? "атаки без возвращения" : "an attack without returning")
                        : (russian ? "рукопашной атаки или атаки без возвращения"
                        : "melee or an attack without returning");
            hint.setText(russian
                    ? "Проведите от своего отряда к цели для " + requirement + ".  ×"
                    : "Drag from your unit to its target for " + requirement + ".  ×");
            hint.setContentDescription(hint.getText() + (russian
                    ? " Коснитесь, чтобы скрыть." : " Tap to hide."));
            }
            hint.setVisibility(VISIBLE);
        } else hint.setVisibility(GONE);
        setVisibility(running && (generation != 0 || hint.getVisibility() == VISIBLE)
                ? VISIBLE : GONE);
    }

    void setRunning(boolean running) {
        this.running = running;
        setVisibility(running && (generation != 0 || hint.getVisibility() == VISIBLE)
                ? VISIBLE : GONE);
    }

    void setUiScale(float scale) {
        // A non-finite scale becomes 1, and other values are clamped to 0.5–2; a scale of 3, for
        // example, becomes 2.
        float clamped = Float.isFinite(scale) ? Math.max(.5f, Math.min(2f, scale)) : 1f;
        if (uiScale == clamped) return;
        uiScale = clamped;
        // Before the first layout the width is 0, so nothing moves here and onSizeChanged applies
        // the scale later.
        positionControls(getWidth(), getHeight());
    }

    private void positionControls(int width, int height) {
        if (width <= 0 || height <= 0) return;
        LayoutParams confirmParams = (LayoutParams) confirm.getLayoutParams();
        confirmParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        confirmParams.rightMargin = dp(12);
        // The margin is 27% of the height times the scale, capped at the height minus 60dp and
        // floored at 12dp. At density 2 with height 1000px and scale 1 it is 270px, within the
        // 24–880px bounds. The floor wins when the view is shorter than 72dp.
        confirmParams.bottomMargin = Math.max(dp(12),
                Math.min(height - dp(60), Math.round(height * .27f * uiScale)));
        confirm.setLayoutParams(confirmParams);
        // The hint keeps 24dp clear on each side but is never narrower than 160dp.
        hint.setMaxWidth(Math.max(dp(160), width - dp(48)));
    }

    @Override protected void onSizeChanged(int w, int h, int pw, int ph) {
        super.onSizeChanged(w, h, pw, ph);
        positionControls(w, h);
    }
}
