package com.zaltafen.pmx_client.utils.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.zaltafen.pmx_client.Await;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.StandIn;
import com.zaltafen.pmx_client.activities.Kiosk;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.activities.reader.Reading;
import com.zaltafen.pmx_client.activities.reader.WidgetActivity;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * What the download of an edition rests on: a failing file is retried, a page the reader asks for
 * comes next, a widget that failed is fetched when it is opened, an unfinished (_dip) file does not
 * count, and the reader's download bar goes once every file is on disk.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadRulesTest {

    @Rule
    public final StandIn mStandIn = new StandIn();

    private File mData;
    private File mImage;
    private File mZip;

    /**
     * Moves three files out of the served tree so that the server answers 404 for them: widget
     * image 5002, page 10101 and zip widget 5011. The test moves them back later so they are
     * served again.
     */
    @Before
    public void serveWithoutAnImageTheFirstPageAndAZip() throws Exception {
        mData = StandIn.copyOfData();
        mImage = new File(mData, "files/widgets/5002.png");
        Files.move(mImage.toPath(), new File(mData, "5002.png").toPath());
        Files.move(new File(mData, "files/pages/10101.png").toPath(), new File(mData, "10101.png").toPath());
        mZip = new File(mData, "files/widgets/5011.zip");
        Files.move(mZip.toPath(), new File(mData, "5011.zip").toPath());
        // Restarts with the changed copy of the data, so the moves take effect.
        mStandIn.restartWith(mData);
    }

    @Test
    public void aFailingFileIsTriedFourTimesAndTheStoredEditionFetchesWhatIsMissingOrUnfinished() throws Exception {
        ActivityController<MainActivity> main = Kiosk.start();
        // The reader asks for its third page while the first page, which fails, is running.
        mStandIn.server().holdFiles();
        ActivityController<ReaderActivity> reader = Reading.tapCover(main, 0);
        Await.until(() -> DownloadManager.getInstance().isDownloadRunning(101));
        ((ViewPager) reader.get().findViewById(R.id.pager)).setCurrentItem(2);
        mStandIn.server().releaseFiles();
        File edition = new File(FileHelper.getPathToEdition(101));
        Await.until(() -> new File(edition, "widgets/5006.mp4").isFile()
                && !DownloadManager.getInstance().isDownloadInQueue(101));
        List<String> answered = mStandIn.server().answered();
        // Each missing file gets four 404 answers, one for each try.
        assertEquals(4, Collections.frequency(answered, "GET /files/widgets/5002.png 404"));
        assertEquals(4, Collections.frequency(answered, "GET /files/pages/10101.png 404"));
        // The page the reader asked for, 10103, is fetched before 10102, even though 10102 comes
        // earlier in the edition.
        assertTrue(answered.indexOf("GET /files/pages/10103.png 200") < answered.indexOf("GET /files/pages/10102.png 200"));
        // The retries do not cut the pass short: the files after them are fetched.
        assertTrue(new File(edition, "widgets/5009/index.html").isFile());
        ProgressBar bar = reader.get().findViewById(R.id.reader_download_progress_bar);
        // With two files still missing, the bar stays visible and short of its maximum.
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(bar.getProgress() < bar.getMax());

        // A widget that failed, tapped once the server has it again: it is fetched, then shown.
        Files.move(new File(mData, "5011.zip").toPath(), mZip.toPath());
        ((ViewPager) reader.get().findViewById(R.id.pager)).setCurrentItem(3);
        // Empties the started-activity queue so that the next one read is the widget.
        while (shadowOf(reader.get()).getNextStartedActivity() != null) {
            // the reader's help on its first start
        }
        // The tap at 150,100 on the fourth page is expected to hit widget 5011.
        Reading.tap(Reading.shownPage(reader.get()), 150, 100);
        WidgetActivity widget = Robolectric.buildActivity(WidgetActivity.class, shadowOf(reader.get()).getNextStartedActivity()).setup().get();
        WebView webView = widget.findViewById(R.id.activity_widget_webview);
        Await.until(() -> ("file://" + edition + "/widgets/5011/index.html").equals(shadowOf(webView).getLastLoadedUrl()));

        // A page whose download was cut off, and the image and the first page back on the server.
        File page = new File(edition, "pages/10102");
        // The _dip suffix marks an unfinished file. The next opening must fetch the page again and
        // remove the _dip file.
        assertTrue(page.renameTo(new File(edition, "pages/10102_dip")));
        Files.move(new File(mData, "5002.png").toPath(), mImage.toPath());
        Files.move(new File(mData, "10101.png").toPath(), new File(mData, "files/pages/10101.png").toPath());
        Reading.backToKiosk(main, reader);
        ActivityController<ReaderActivity> again = Reading.tapCover(main, 0);
        Await.until(() -> again.get().findViewById(R.id.reader_download_progress_bar).getVisibility() == View.GONE);
        assertTrue(page.isFile());
        assertFalse(new File(edition, "pages/10102_dip").exists());
        // The widget image served as 5002.png is expected on disk as 5002.jpg.
        assertTrue(new File(edition, "widgets/5002.jpg").isFile());
        // The edition request is answered 304, so only missing or unfinished files are fetched.
        assertTrue(mStandIn.server().answered().contains("GET /api/editions/101/request 304"));
        // Exactly one request for a /full/ path is made across the whole test.
        assertEquals(1, mStandIn.server().answered().stream().filter(answer -> answer.contains("/full/")).count());

        // Opened once more with every file on disk, the reader shows no download bar.
        Reading.backToKiosk(main, again);
        ReaderActivity complete = Reading.tapCover(main, 0).get();
        Await.until(() -> complete.findViewById(R.id.reader_download_progress_bar).getVisibility() == View.GONE);
    }
}
