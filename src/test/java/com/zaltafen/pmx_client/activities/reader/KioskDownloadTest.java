/*
 * Drives the kiosk through one test: a tapped cover downloads while its grid cell shows a progress
 * bar, a second download is cancelled, and delete mode removes the first edition. The mStandIn
 * rule's server is held with holdFiles so the bar stays visible long enough to assert it, then
 * released with releaseFiles so the download can finish. Reading.tapCover and Reading.backToKiosk
 * open and close the reader between steps, and isShown reads cell views through the shared mGrid
 * field.
 */
package com.zaltafen.pmx_client.activities.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zaltafen.pmx_client.Await;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.StandIn;
import com.zaltafen.pmx_client.activities.Kiosk;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.utils.io.DecryptionInputStream;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Covers tapped in the kiosk are downloaded while the grid shows their progress; a download can
 * be cancelled, and delete mode removes a downloaded edition.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KioskDownloadTest {

    @Rule
    public final StandIn mStandIn = new StandIn();
    /**
     * Assigned once the kiosk has started; isShown reads through it, so it must be set before any
     * Await on isShown.
     */
    private GridView mGrid;

    @Test
    public void aTappedCoverDownloadsWithProgressInTheGridAndCanBeCancelledOrDeleted() throws Exception {
        ActivityController<MainActivity> main = Kiosk.start();
        mGrid = main.get().findViewById(R.id.covers_grid);
        mStandIn.server().holdFiles();
        Reading.backToKiosk(main, Reading.tapCover(main, 0));
        Await.until(() -> isShown(0, R.id.covers_grid_item_download_bar) && isShown(0, R.id.covers_grid_item_download_text));
        mStandIn.server().releaseFiles();
        Await.until(() -> isShown(0, R.id.covers_grid_item_image_loaded_corner));
        assertFalse(isShown(0, R.id.covers_grid_item_download_bar));
        File edition = new File(FileHelper.getPathToEdition(101));
        byte[] served = Files.readAllBytes(new File("stubs/server/data/files/pages/10101.png").toPath());
        File page = new File(edition, "pages/10101");
        // Pages are stored transformed: the raw file on disk differs from the bytes the server
        // served, while reading it through DecryptionInputStream gives the served bytes back.
        assertFalse(Arrays.equals(served, Files.readAllBytes(page.toPath())));
        try (DecryptionInputStream in = new DecryptionInputStream(new FileInputStream(page))) {
            assertArrayEquals(served, in.readAllBytes());
        }
        assertEquals(4, new File(edition, "pages/thumbnails").list().length);
        assertTrue(new File(edition, "widgets/5002.jpg").isFile());
        assertTrue(new File(edition, "widgets/5005/index.html").isFile());

        // Held again so the second edition's download is still running when its cancel icon is
        // clicked.
        mStandIn.server().holdFiles();
        Reading.backToKiosk(main, Reading.tapCover(main, 1));
        Await.until(() -> isShown(1, R.id.covers_grid_item_download_bar));
        mGrid.getChildAt(1).findViewById(R.id.covers_grid_item_cancel_download_icon).performClick();
        Await.until(() -> !isShown(1, R.id.covers_grid_item_download_bar));
        // Cancelling removes the partly downloaded edition's directory; the second cover stores
        // under edition 201.
        assertFalse(new File(FileHelper.getPathToEdition(201)).exists());
        // Released here so later requests in the test are not left waiting on the held files.
        mStandIn.server().releaseFiles();

        main.get().getWindow().getDecorView().findViewWithTag("tag_downloaded").performClick();
        // The downloaded filter leaves one cell, since only the first edition finished
        // downloading.
        Await.until(() -> mGrid.getChildCount() == 1);
        TextView title = mGrid.getChildAt(0).findViewById(R.id.covers_grid_item_title);
        assertEquals("City News 06/2015", title.getText().toString());
        main.get().findViewById(R.id.kiosk_toolbar_left_menu_icon).performClick();
        main.get().findViewById(R.id.left_menu_edit_button).performClick();
        // In edit mode a tap on a cover deletes the edition instead of opening the reader; the
        // cell goes and the edition's directory is removed.
        mGrid.performItemClick(mGrid.getChildAt(0), 0, mGrid.getItemIdAtPosition(0));
        Await.until(() -> mGrid.getChildCount() == 0);
        assertFalse(edition.exists());
    }

    /**
     * Reads child views by position, which matches the adapter position only while the grid shows
     * its first items from the top.
     */
    private boolean isShown(int position, int viewId) {
        return mGrid.getChildAt(position).findViewById(viewId).getVisibility() == View.VISIBLE;
    }
}
