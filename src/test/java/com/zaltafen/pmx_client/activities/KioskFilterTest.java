package com.zaltafen.pmx_client.activities;

import static com.zaltafen.pmx_client.activities.Kiosk.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.zaltafen.pmx_client.Await;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.StandIn;
import com.zaltafen.pmx_client.utils.PreferencesHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KioskFilterTest {

    @Rule
    public final StandIn mStandIn = new StandIn();

    @Test
    public void theLeftMenuFiltersTheKioskAndTheTitleFollows() throws Exception {
        ActivityController<MainActivity> controller = Kiosk.start();
        // first stays final for the lambdas; activity is replaced after each recreate.
        final MainActivity first = controller.get();
        MainActivity activity = first;

        // A category's button is tagged with its id; 2 is Travel in the served catalogue.
        click(activity, "2");
        assertEquals("TRAVEL", Kiosk.title(activity));
        Await.until(() -> Kiosk.coverTitles(first).equals(Arrays.asList("Travel Summer 2015", "Travel Spring 2015")));

        click(activity, "tag_downloaded");
        assertEquals("DOWNLOADED", Kiosk.title(activity));
        // Nothing is downloaded yet.
        assertEquals(0, ((GridView) activity.findViewById(R.id.covers_grid)).getAdapter().getCount());

        click(activity, "tag_purchased");
        assertEquals("PURCHASED", Kiosk.title(activity));

        click(activity, "tag_bookmarks");
        assertEquals("BOOKMARKS", Kiosk.title(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bookmarks_fragment_no_bookmarks_text).getVisibility());

        // The filter survives the activity being recreated, e.g. on rotation.
        controller.recreate();
        activity = controller.get();
        assertEquals("BOOKMARKS", Kiosk.title(activity));
        // The bookmarks grid is rebuilt after the recreate.
        assertTrue(activity.findViewById(R.id.bookmarks_grid) != null);

        click(activity, "tag_all");
        assertEquals("ALL EDITIONS", Kiosk.title(activity));
        MainActivity all = activity;
        // All stored covers: the first page and the Travel covers fetched since.
        Await.until(() -> Kiosk.coverTitles(all).size() == 5);
        // Each filter built a new grid adapter; they load the covers through one request queue,
        // whose cache and four network dispatchers are the app's only Volley threads.
        ImageView cover = (ImageView) ((GridView) all.findViewById(R.id.covers_grid)).getChildAt(0).findViewById(R.id.covers_grid_item_image);
        // Waits until the served cover, 60 pixels wide, has loaded, so the request queue has
        // surely run.
        Await.until(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 60);
        assertEquals(5, Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof NetworkDispatcher || thread instanceof CacheDispatcher).count());

        // Delete mode needs downloaded editions: with none the menu's delete button says so.
        activity.findViewById(R.id.left_menu_edit_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("There are no editions to delete", ShadowToast.getTextOfLatestToast());

        // The next start's profile no longer has the chosen category: the kiosk shows all.
        click(activity, "2");
        controller.pause().stop().destroy();
        // Same port, with a catalogue that lacks Travel.
        mStandIn.restartWith(catalogueWithoutTravel());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity next = controller.get();
        // The missing category is dropped back to 0, whose title is ALL EDITIONS.
        Await.until(() -> PreferencesHelper.getSelectedCategoryId() == 0L);
        assertEquals("ALL EDITIONS", Kiosk.title(next));
        // The same five stored covers.
        Await.until(() -> Kiosk.coverTitles(next).size() == 5);

        // Settings that still name the removed category: no menu button matches it. Opening the
        // menu and a rotation work, and a filter tapped then takes the checkmark.
        controller.pause().stop().destroy();
        PreferencesHelper.setSelectedCategoryId(2L);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.kiosk_toolbar_left_menu_icon).performClick();
        controller.recreate();
        controller.pause().stop().destroy();
        // Set again because a start may reset it to 0, as above.
        PreferencesHelper.setSelectedCategoryId(2L);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, "tag_downloaded");
        View downloaded = activity.findViewById(R.id.left_menu_category_buttons_container).getRootView().findViewWithTag("tag_downloaded");
        // The tapped filter takes the checkmark although the stored id matches no button.
        assertEquals(activity.getString(R.string.icon_checkmark), ((TextView) downloaded.findViewById(R.id.right_icon)).getText().toString());
    }

    private static File catalogueWithoutTravel() throws IOException {
        File data = StandIn.copyOfData();
        Path catalogue = data.toPath().resolve("catalogue.json");
        String json = new String(Files.readAllBytes(catalogue), StandardCharsets.UTF_8);
        // The text, trailing comma included, must match catalogue.json exactly; otherwise nothing
        // is replaced and Travel stays.
        Files.write(catalogue, json.replace("{\"id\":2,\"name\":\"Travel\",\"weight\":2},", "").getBytes(StandardCharsets.UTF_8));
        return data;
    }
}
