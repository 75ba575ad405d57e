package org.britevia.port;

/** Game activity for Hammers of Fate. */
public final class HofGameActivity extends GameActivity {
    @Override
    protected String gameEdition() {
        return "hof";
    }
}
