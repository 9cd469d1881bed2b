package com.zaltafen.pmx_client.activities;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zaltafen.pmx_client.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app as its launcher does, against the content server's stand-in: the first run, then
 * the kiosk. Prints what the kiosk shows and writes a screenshot to target/kiosk.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class KioskStartTest {

    @Rule
    public final StandIn mStandIn = new StandIn();

    @Test
    public void firstRunCreatesTheAccountAndShowsTheCovers() throws Exception {
        MainActivity activity = Kiosk.start().get();

        List<String> covers = Kiosk.coverTitles(activity);
        System.out.println("kiosk title: " + Kiosk.title(activity));
        System.out.println("covers: " + covers);
        // The list order is the order in which the kiosk's cover views are laid out, so a change
        // in sorting fails this check even when the same four editions are shown.
        assertEquals(Arrays.asList("City News 06/2015", "Travel Summer 2015", "City News 05/2015", "Science 2/2015"), covers);

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, which the qualifier sets at 360dp by
        // 640dp, and ARGB_8888 keeps full colour for the screenshot.
        Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screenshot));
        try (FileOutputStream out = new FileOutputStream("target/kiosk.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/kiosk.png");
    }
}
