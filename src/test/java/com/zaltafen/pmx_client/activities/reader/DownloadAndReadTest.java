package com.zaltafen.pmx_client.activities.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltafen.pmx_client.Await;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.StandIn;
import com.zaltafen.pmx_client.activities.Kiosk;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.views.ImageZoomView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A downloaded edition in the reader: its pages, zoom, the toolbar's lists and bookmarks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadAndReadTest {

    private static final File SERVED = new File("stubs/server/data/files");

    @Rule
    public final StandIn mStandIn = new StandIn();

    @Test
    public void theReaderShowsPagesZoomsAndKeepsBookmarksAndThePage() throws Exception {
        // The last page is wider than a bitmap may be.
        File data = StandIn.copyOfData();
        // The page is written into the copy only, so the served files that SERVED points at stay
        // as they were.
        try (FileOutputStream out = new FileOutputStream(new File(data, "files/pages/10104.png"))) {
            Bitmap.createBitmap(3000, 1000, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        mStandIn.restartWith(data);
        ActivityController<MainActivity> main = Kiosk.start();
        ActivityController<ReaderActivity> controller = Reading.tapCover(main, 0);
        ReaderActivity reader = controller.get();
        Await.until(() -> reader.findViewById(R.id.reader_download_progress_bar).getVisibility() == View.GONE);
        ImageZoomView page = Reading.shownPage(reader);
        Bitmap shown = ((BitmapDrawable) page.getDrawable()).getBitmap();
        Bitmap served = BitmapFactory.decodeFile(new File(SERVED, "pages/10101.png").getPath());
        // Masking with 0xF8 per channel keeps the top five bits of red, green and blue, so the
        // assertion still passes when only the three low bits of a channel differ between the
        // decoded file and the shown bitmap.
        assertEquals(served.getPixel(150, 200) & 0xF8F8F8, shown.getPixel(150, 200) & 0xF8F8F8);
        Reading.doubleTap(page);
        assertTrue(page.isZoomed());
        Reading.doubleTap(page);
        assertFalse(page.isZoomed());

        reader.findViewById(R.id.slider_grip_button).performClick();
        TextView title = reader.findViewById(R.id.reader_toolbar_title);
        ListView list = reader.findViewById(R.id.reader_toolbar_list);
        assertEquals("Pages", title.getText().toString());
        list.getChildAt(1).findViewById(R.id.toolbar_adapter_page_item_image_right).performClick();
        ViewPager pager = reader.findViewById(R.id.pager);
        // The right-hand image in list row 1 leads to pager item 2; the bookmarks grid later shows
        // that item as "Page 3".
        assertEquals(2, pager.getCurrentItem());
        reader.findViewById(R.id.page_bookmark_button).performClick();
        Await.until(() -> "Bookmark added".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, showList(reader, R.id.toolbar_button_bookmark, "Bookmarks"));
        assertEquals(1, showList(reader, R.id.toolbar_button_image, "Images"));
        // The counts are adapter rows: one bookmark, one image and two share targets for this
        // edition.
        assertEquals(2, showList(reader, R.id.toolbar_button_share, "Social media"));
        showList(reader, R.id.toolbar_button_search, "");
        TextView search = reader.findViewById(R.id.reader_toolbar_search_input);
        search.setText("harbour");
        // The search runs through the editor action, as the keyboard's search key would trigger
        // it, and its results replace the list's rows.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Await.until(() -> list.getChildCount() == 2);

        Reading.backToKiosk(main, controller);
        // The bookmark's thumbnail file must exist before the kiosk's bookmarks grid is opened.
        Await.until(() -> new File(FileHelper.getEditionsFolderPath(), "thumbnails/101_10103").isFile());
        main.get().findViewById(R.id.left_menu_bookmarks_button).performClick();
        Await.until(() -> main.get().findViewById(R.id.bookmarks_grid_item_page_number) != null);
        assertEquals("Page 3", ((TextView) main.get().findViewById(R.id.bookmarks_grid_item_page_number)).getText().toString());

        main.get().getWindow().getDecorView().findViewWithTag("tag_all").performClick();
        controller = Reading.tapCover(main, 0);
        ReaderActivity again = controller.get();
        // Reopening the edition lands on item 2, the page the reader was on when the test went
        // back to the kiosk.
        assertEquals(2, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
        // A selected bookmark button marks the current page as bookmarked, so the next click
        // removes the bookmark rather than adding one.
        Await.until(() -> again.findViewById(R.id.page_bookmark_button).isSelected());
        again.findViewById(R.id.page_bookmark_button).performClick();
        Await.until(() -> "Bookmark removed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, showList(again, R.id.toolbar_button_bookmark, "Bookmarks"));
        ((ViewPager) again.findViewById(R.id.pager)).setCurrentItem(3);
        Bitmap wide = ((BitmapDrawable) Reading.shownPage(again).getDrawable()).getBitmap();
        // The 3000 by 1000 page from above comes back scaled to width 2048 with its aspect ratio
        // kept: 1000 × 2048 / 3000 = 682.67, shown here as 682.
        assertEquals(2048, wide.getWidth());
        assertEquals(682, wide.getHeight());
        Reading.backToKiosk(main, controller);
        main.get().findViewById(R.id.left_menu_bookmarks_button).performClick();
        // Running the main looper's pending tasks lets the bookmarks fragment show its empty state
        // before visibility is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.bookmarks_fragment_no_bookmarks_text).getVisibility());
    }

    /** Taps a toolbar button and returns the number of rows of the list it shows under its title. */
    private static int showList(ReaderActivity reader, int buttonId, String title) {
        reader.findViewById(buttonId).performClick();
        ListView list = reader.findViewById(R.id.reader_toolbar_list);
        // The button only becomes selected once the list has been switched. Idling the looper
        // afterwards lets the title and adapter settle before they are read. The count returned is
        // the adapter's, not the number of visible child rows.
        Await.until(() -> reader.findViewById(buttonId).isSelected());
        ShadowLooper.idleMainLooper();
        assertEquals(title, ((TextView) reader.findViewById(R.id.reader_toolbar_title)).getText().toString());
        return list.getAdapter().getCount();
    }
}
