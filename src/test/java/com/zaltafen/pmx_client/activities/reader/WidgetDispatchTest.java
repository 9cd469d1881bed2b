/*
 * Opens edition 101 in the reader and taps each hotzone on three of its pages, checking what each
 * starts or shows: article, gallery, browser and mail intents, in-page navigation, clipping, local
 * and remote widgets, video and audio. Coordinates are in the page image's own pixels and go
 * through Reading.tap, which maps them into the zoom view; tap then takes the next activity the
 * reader started, and tapAndStart builds that activity with Robolectric so its views can be read.
 */
package com.zaltafen.pmx_client.activities.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltafen.pmx_client.Await;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.Kiosk;
import com.zaltafen.pmx_client.StandIn;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.views.AspectRatioVideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Every hotzone type of the stand-in's edition 101, tapped on its page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetDispatchTest {

    @Rule
    public final StandIn mStandIn = new StandIn();
    private ReaderActivity mReader;

    @Test
    public void eachHotzoneTypeOpensWhatItShows() throws Exception {
        mReader = Reading.tapCover(Kiosk.start(), 0).get();
        Await.until(() -> mReader.findViewById(R.id.reader_download_progress_bar).getVisibility() == View.GONE);
        // Pops every activity the reader started on its own, so getNextStartedActivity later
        // returns only what a tap started.
        while (shadowOf(mReader).getNextStartedActivity() != null) {
            // the reader's help on its first start
        }
        ViewPager pager = mReader.findViewById(R.id.pager);

        String article = webViewData(tapAndStart(150, 80, ArticleActivity.class), R.id.activity_article_webview);
        assertTrue(article, article.contains("<body><h1>Council approves harbour park</h1>"));
        Activity gallery = tapAndStart(80, 200, ImageGalleryActivity.class);
        Await.until(() -> "The harbour yard today".equals(
                ((TextView) gallery.findViewById(R.id.activity_image_galery_description)).getText().toString()));
        Intent browser = tap(220, 200);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/news", browser.getDataString());
        // This hotzone starts no activity: it turns the pager to index 2.
        Reading.tap(Reading.shownPage(mReader), 150, 360);
        assertEquals(2, pager.getCurrentItem());

        Activity clipping = tapAndStart(150, 120, ImageClippingActivity.class);
        // The clipping hotzone stores its image in the edition's clippings directory, and the
        // started activity shows it.
        assertTrue(new File(FileHelper.getPathToEdition(101), "clippings/5008.jpg").isFile());
        assertNotNull(((ImageView) clipping.findViewById(R.id.activity_image_clipping_image_view)).getDrawable());
        assertEquals("file://" + FileHelper.getPathToEdition(101) + "/widgets/5009/index.html",
                webViewUrl(tapAndStart(150, 280, WidgetActivity.class), R.id.activity_widget_webview));
        // The mail hotzone starts a wrapping intent whose EXTRA_INTENT holds the send intent with
        // the address.
        Intent mail = tap(150, 365).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"editor@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Switching pages directly; shownPage then waits for this page's image in full quality.
        pager.setCurrentItem(1);
        // This hotzone's intent carries the widget's id as an extra rather than a URL.
        assertEquals(5005L, tap(150, 100).getLongExtra("widget_id", 0));
        Reading.tap(Reading.shownPage(mReader), 150, 250);
        ViewGroup page = (ViewGroup) Reading.shownPage(mReader).getParent();
        // The tapped video is added as the page's last child, drawn above the image.
        AspectRatioVideoView video = (AspectRatioVideoView) page.getChildAt(page.getChildCount() - 1);
        assertEquals("file://" + FileHelper.getPathToEdition(101) + "/widgets/5006.mp4", shadowOf(video).getVideoPath());
        // Once the video has played to its end, a tap on it plays it again.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // After completion a new tap puts a fresh, visible video view in place of the finished
        // one.
        Reading.tap(Reading.shownPage(mReader), 150, 250);
        View replay = page.getChildAt(page.getChildCount() - 1);
        assertTrue(replay instanceof AspectRatioVideoView && replay != video && replay.getVisibility() == View.VISIBLE);
        // Audio starts an intent typed audio/mp3 with the file's URI inside the edition directory.
        Intent player = tap(150, 350);
        assertEquals("audio/mp3", player.getType());
        assertEquals("file://" + FileHelper.getPathToEdition(101) + "/widgets/5007.mp3", player.getDataString());

        pager.setCurrentItem(3);
        assertEquals("file://" + FileHelper.getPathToEdition(101) + "/widgets/5011/index.html",
                webViewUrl(tapAndStart(150, 100, WidgetActivity.class), R.id.activity_widget_webview));
        // This web hotzone loads from the server's files path, not from the edition directory.
        assertEquals("http://localhost:" + mStandIn.server().getPort() + "/files/widgets/5012.html",
                webViewUrl(tapAndStart(150, 270, WebViewActivity.class), R.id.activity_web_view_webview));
    }

    /** Taps the shown page at a point in its own pixels and returns what the reader started. */
    private Intent tap(float x, float y) {
        Reading.tap(Reading.shownPage(mReader), x, y);
        return shadowOf(mReader).getNextStartedActivity();
    }

    /**
     * Fails if the tap started a different activity, or none, since the intent would then be null.
     */
    private <T extends Activity> T tapAndStart(float x, float y, Class<T> activity) {
        Intent intent = tap(x, y);
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /**
     * The article's HTML is passed as data, so it is read from the last loadDataWithBaseURL call
     * rather than a loaded URL.
     */
    private static String webViewData(Activity activity, int webViewId) {
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
    }

    private static String webViewUrl(Activity activity, int webViewId) {
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
    }
}
