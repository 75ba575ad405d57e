/*
 * Checks TexconvBackend against a temporary game folder. It covers how scan counts copies when
 * folders hold different formats or only some copies, and it checks that a missing data folder or
 * an unknown Textures.Job format fails before any file is written or removed.
 */
package org.britevia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.britevia.port.launcher.TextureBackend;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TexturesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final TexconvBackend backend = new TexconvBackend();

    /**
     * Creates the file under the temporary root through Device.write, passing the relative path as
     * the second argument too.
     */
    private File file(String path) throws Exception {
        return Device.write(new File(folder.getRoot(), path), path);
    }

    @Test
    public void mixedFormatsAndPartlyConvertedFoldersAreNotConverted() throws Exception {
        file("data/a.dds");
        file("data/a.dds.etc2");
        file("dataa1/b.dds");
        file("dataa1/b.dds.astc");
        // data holds an ETC2 copy and dataa1 an ASTC copy, so both textures count as having
        // copies, yet the game as a whole does not count as converted.
        TextureBackend.Scan mixed = backend.scan(folder.getRoot());
        assertEquals(0, mixed.converted);
        assertEquals(2, mixed.convertedTextures);

        new File(folder.getRoot(), "dataa1/b.dds.astc").delete();
        // With only one of the two textures copied, nothing counts as converted and nothing as
        // removable.
        TextureBackend.Scan partly = backend.scan(folder.getRoot());
        assertEquals(0, partly.converted);
        assertEquals(0, partly.removable);
        assertEquals(1, partly.convertedTextures);
    }

    @Test
    public void aMissingDataFolderOrAnUnknownFormatFailsBeforeAnythingChanges() throws Exception {
        file("dataa1/b.dds");
        assertEquals("java.lang.IllegalStateException: The data folder is missing",
                backend.scan(folder.getRoot()).failure);
        // The same failure makes convert return 1 and keeps the reason for message(), and no copy
        // appears in dataa1.
        assertEquals(1, backend.convert(folder.getRoot(), Textures.ETC2, 0));
        assertEquals("java.lang.IllegalStateException: The data folder is missing", backend.message());
        assertFalse(new File(folder.getRoot(), "dataa1/b.dds.etc2").exists());

        file("data/a.dds");
        // With data present, CONVERT with format value 3 must be rejected, leaving the original in
        // place and creating no copy.
        Textures.Job job = new Textures.Job(folder.getRoot(), Textures.CONVERT, 3);
        job.run();
        assertEquals("java.lang.IllegalArgumentException: Unknown texture operation or format", job.failure);
        assertFalse(new File(folder.getRoot(), "data/a.dds.etc2").exists());
        assertTrue(new File(folder.getRoot(), "data/a.dds").exists());
    }
}
