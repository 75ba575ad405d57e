package org.britevia.port;

/** The game window for the vanilla edition. */
public final class VanillaGameActivity extends GameActivity {
    @Override
    protected String gameEdition() {
        // Edition string for this window; its use lies in GameActivity.
        return "vanilla";
    }
}
