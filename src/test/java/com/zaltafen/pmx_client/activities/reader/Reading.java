package com.zaltafen.pmx_client.activities.reader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.zaltafen.pmx_client.Await;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.views.ImageZoomView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * What a user does on the way to and in the reader: the kiosk through its first run, a tap on a
 * cover, a tap on a page.
 */
public final class Reading {

    /**
     * Taps the cover and starts the reader the kiosk asked for, the kiosk going to the background;
     * returns once the reader has fetched and stored the edition.
     */
    public static ActivityController<ReaderActivity> tapCover(ActivityController<MainActivity> main, int position) {
        // The grid may not exist yet while the kiosk is still on its first run.
        Await.until(() -> main.get().findViewById(R.id.covers_grid) != null);
        GridView grid = main.get().findViewById(R.id.covers_grid);
        // A position is treated as a child index, which holds only while the grid is scrolled to
        // its top.
        Await.until(() -> grid.getChildCount() > position);
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        // Robolectric records the start without running it. The intent is taken here and the
        // reader is built from it by hand.
        Intent intent = Shadows.shadowOf(main.get()).getNextStartedActivity();
        // The kiosk is paused and stopped as it would be when the reader covers it.
        main.pause().stop();
        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        ViewPager pager = reader.get().findViewById(R.id.pager);
        // Waiting for the updater too means the edition's files are stored before the caller goes
        // on.
        Await.until(() -> pager.getAdapter().getCount() > 0 && !DownloadManager.getInstance().isEditionUpdaterRunning());
        return reader;
    }

    /** Home in the reader's toolbar: the reader closes and the kiosk comes back with its result. */
    public static void backToKiosk(ActivityController<MainActivity> main, ActivityController<ReaderActivity> reader) {
        reader.get().findViewById(R.id.toolbar_button_home).performClick();
        reader.pause();
        // The reader's own intent identifies the request, so the kiosk gets its result as
        // cancelled with no data.
        Shadows.shadowOf(main.get()).receiveResult(reader.getIntent(), Activity.RESULT_CANCELED, null);
        // From stopped, the kiosk must restart before it resumes.
        main.restart().resume();
        reader.stop().destroy();
    }

    /** The page image the pager shows, once it is loaded in full quality. */
    public static ImageZoomView shownPage(ReaderActivity reader) {
        Await.until(() -> currentPage(reader) != null && currentPage(reader).mIsHighQuality);
        return currentPage(reader);
    }

    private static ImageZoomView currentPage(ReaderActivity reader) {
        ViewPager pager = reader.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Pages are laid out side by side at the pager's full width. For example, with item 2
            // and width 1080 the current page's left edge is 2160.
            if (page.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return page.findViewById(R.id.pager_image);
            }
        }
        return null;
    }

    /** A single tap at a point given in the page's own pixels. */
    public static void tap(ImageZoomView page, float x, float y) {
        // As the screen shows it: drawing fits the image into the view.
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
        float[] values = new float[9];
        page.getImageMatrix().getValues(values);
        // Page pixels map to view pixels by the fitting scale times the matrix scale. With 0.5 and
        // 2, the point (100, 50) lands at the translation plus (100, 50).
        float scale = page.getOriginalImageScale() * values[Matrix.MSCALE_X];
        touch(page, values[Matrix.MTRANS_X] + x * scale, values[Matrix.MTRANS_Y] + y * scale, SystemClock.uptimeMillis());
        // Idling past the double-tap timeout lets the gesture detector confirm a single tap.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    /**
     * The second tap follows the first by 100 ms of event time, with no looper run between them:
     * a view animation still running would advance the clock by its whole length and split the
     * gesture into two single taps.
     */
    public static void doubleTap(ImageZoomView page) {
        // Drawing first sets the image matrix the touch handling relies on.
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
        long now = SystemClock.uptimeMillis();
        touch(page, page.getWidth() / 2f, page.getHeight() / 2f, now);
        touch(page, page.getWidth() / 2f, page.getHeight() / 2f, now + 100);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    private static void touch(View view, float x, float y, long downTime) {
        // Up follows down by 50 ms, which is short enough to count as a tap rather than a long
        // press.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
