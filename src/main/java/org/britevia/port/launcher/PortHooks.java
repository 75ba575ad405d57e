package org.britevia.port.launcher;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** What the launcher asks of the port: installation checks, the start intent and old settings. */
public interface PortHooks {
    /** Throws when the installation in {@code physical} cannot be used for {@code game}. */
    void verifyInstallation(Context c, String game, String root, File physical) throws IOException;

    /** Adjusts the intent that starts {@code game}. */
    void prepare(Context c, String game, Intent i);

    /** A description of an installation conflict, or null. */
    String installationProblem(Context c, String game, String root, File physical);

    /** Names of the files {@code game} needs and {@code physical} lacks, or a conflict. */
    List<String> missing(Context c, String game, String root, File physical);

    /** Takes over settings and files of earlier versions. */
    void migrate(Context c);
}
