/*
 * Checks how page images and zip widgets land on disk. The first test persists edition JSON whose
 * one page points at the server's files URL, downloads that page with PageDownloadCallable and
 * compares the stored file with the plain source: same length, different bytes, and a
 * DecryptionInputStream that yields the same bitmap. The second test downloads a zip widget
 * through DownloadHelper, then builds a zip with a path-escaping entry by hand to check that
 * ZipHelper refuses it.
 */
package com.zaltafen.pmx_client.utils.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zaltafen.pmx_client.StandIn;
import com.zaltafen.pmx_client.Tasks;
import com.zaltafen.pmx_client.callables.download.PageDownloadCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.task.persistence.PersistEditionJsonTask;
import com.zaltafen.pmx_client.utils.download.DownloadHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageAndWidgetFilesTest {

    /**
     * Root of the plain source files, such as files/pages/10101.png, that downloaded copies are
     * compared with.
     */
    private static final File DATA = StandIn.DATA;

    @Rule
    public final StandIn mStandIn = new StandIn();
    private String mFiles;

    @Before
    public void filesUrl() {
        // The port is read from the rule's server at run time, so the URL is built per test rather
        // than as a constant.
        mFiles = "http://localhost:" + mStandIn.server().getPort() + "/files";
    }

    @Test
    public void aDownloadedPageIsStoredEncryptedAndDecryptsToTheSameImage() throws Exception {
        Tasks.<Edition>persist(listener -> new PersistEditionJsonTask(101, listener), "{\"name\":\"City News\",\"pages\":["
                + "{\"id\":10101,\"image\":\"" + mFiles + "/pages/10101.png\",\"width\":300,\"height\":400,\"position\":1,\"widgets\":[]}]}");

        new PageDownloadCallable(DatabaseHelper.getPage(10101)).call();

        File plain = new File(DATA, "files/pages/10101.png");
        File stored = new File(FileHelper.getPathToPage(DatabaseHelper.getPage(10101)));
        // Equal length but a differing byte at index 1 shows the stored copy keeps the size of the
        // plain file without being the plain file.
        assertEquals(plain.length(), stored.length());
        assertNotEquals(Files.readAllBytes(plain.toPath())[1], Files.readAllBytes(stored.toPath())[1]);
        Bitmap expected = BitmapFactory.decodeFile(plain.getPath());
        try (InputStream input = new DecryptionInputStream(new FileInputStream(stored))) {
            Bitmap page = BitmapFactory.decodeStream(input);
            assertEquals(300, page.getWidth());
            assertEquals(400, page.getHeight());
            // Sampling the centre pixel (150, 200) of the 300 by 400 page checks that decryption
            // restores the image content, not only its dimensions.
            assertEquals(expected.getPixel(150, 200), page.getPixel(150, 200));
        }
    }

    @Test
    public void aZipWidgetIsUnpackedIntoItsFolderAndAnEntryOutsideItIsRefused() throws Exception {
        String widgets = FileHelper.getPathToEdition(101) + "/widgets/";
        new DownloadHelper().downloadAndWriteFileOnDisk(mFiles + "/widgets/5009.zip", widgets + "5009.zip");
        // After the download, the zip is unpacked into a folder named after it without the
        // extension, and the zip itself is removed.
        assertTrue(new File(widgets + "5009/index.html").isFile());
        assertFalse(new File(widgets + "5009.zip").exists());

        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(widgets + "6000.zip"))) {
            // The entry name climbs out of the target folder with ../, so unzipIfPossible must
            // return false, write nothing outside, and leave no 6000 folder behind.
            zip.putNextEntry(new ZipEntry("../escaped.html"));
            zip.write("<p>out</p>".getBytes("UTF-8"));
        }
        assertFalse(ZipHelper.unzipIfPossible(widgets + "6000.zip", widgets + "6000"));
        assertFalse(new File(widgets + "escaped.html").exists());
        assertFalse(new File(widgets + "6000").exists());
    }
}
