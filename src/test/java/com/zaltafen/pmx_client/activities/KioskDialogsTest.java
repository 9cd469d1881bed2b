/*
 * Drives MainActivity and the dialog activities it starts under Robolectric, against the content
 * server that StandIn starts for each test. Robolectric only records started intents, so each
 * dialog is built from the intent the kiosk started. The shared open helper checks the dialog's
 * target class, header title and header icon. Branding flags and preferences are static app state,
 * so tests change them only around what they build and set them back.
 */
package com.zaltafen.pmx_client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.zaltafen.pmx_client.Await;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.StandIn;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * The kiosk's dialogs: the first start and each dialog opened from the kiosk as a user opens it,
 * then what the settings, sharing and review dialogs do. The app's state lives for the whole
 * class, so only one test runs the first start; the others open their dialog directly.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskDialogsTest {

    /**
     * Starts the content server on a free port before each test, stops it after, and points the
     * app's base URL at it.
     */
    @Rule
    public final StandIn mStandIn = new StandIn();

    @Test
    public void firstStartChoosesACategoryThenTheHelpAndTheMenuOpensEachDialog() throws Exception {
        MainActivity main = Kiosk.start().get();
        GridView grid = (GridView) main.findViewById(R.id.covers_grid);
        // Kiosk.start returns once one cover view exists; this waits until at least four are laid
        // out.
        Await.until(() -> grid.getChildCount() >= 4);

        // On the first start the kiosk has started the category chooser, so it is the next
        // recorded intent.
        Intent chooserIntent = shadowOf(main).getNextStartedActivity();
        Activity chooser = open(chooserIntent, CategoryChooserActivity.class, "Choose a category");
        ListView categories = (ListView) chooser.findViewById(R.id.category_chooser_list);
        // Clicks position 2, which the title check below ties to the travel category.
        categories.performItemClick(null, 2, categories.getItemIdAtPosition(2));
        // Hands the chooser's result code and data back to the kiosk, as the system does when the
        // chooser finishes; the kiosk then filters by the chosen category.
        shadowOf(main).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals("TRAVEL", text(main, R.id.kiosk_filter_title));
        // Two covers belong to the chosen category in the server's data.
        Await.until(() -> grid.getCount() == 2);
        // After the category, the kiosk has started the help screen; its close button finishes it.
        Activity help = Robolectric.buildActivity(HelpKioskActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        help.findViewById(R.id.help_kiosk_close_button).performClick();
        assertTrue(help.isFinishing());

        // Opens the right menu; each of its buttons then starts one dialog activity, checked in
        // turn.
        main.findViewById(R.id.kiosk_toolbar_right_menu_icon).performClick();
        main.findViewById(R.id.right_menu_settings_button).performClick();
        open(shadowOf(main).getNextStartedActivity(), SettingsActivity.class, "Settings");
        main.findViewById(R.id.right_menu_sharing_button).performClick();
        open(shadowOf(main).getNextStartedActivity(), SharingActivity.class, "Social media");
        main.findViewById(R.id.right_menu_review_button).performClick();
        open(shadowOf(main).getNextStartedActivity(), ReviewActivity.class, "Rate this app");
        main.findViewById(R.id.right_menu_imprint_button).performClick();
        Activity imprint = open(shadowOf(main).getNextStartedActivity(), ImprintActivity.class, "Imprint");
        ListView links = (ListView) imprint.findViewById(R.id.imprint_list);
        // Row 1 of the imprint list starts a view intent for a link; only the intent's data is
        // checked.
        links.performItemClick(null, 1, 1);
        assertEquals(Uri.parse("https://example.org/privacy"), shadowOf(imprint).getNextStartedActivity().getData());

        // The info icon on the first cover's view opens that cover's description dialog.
        grid.getChildAt(0).findViewById(R.id.covers_grid_item_info_icon).performClick();
        Activity description = open(shadowOf(main).getNextStartedActivity(), CoverDescriptionActivity.class, "Description");
        assertEquals("Islands of the north sea.", text(description, R.id.description_text).trim());
        // The toolbar logo starts a view intent for the shop URL the branding defines.
        main.findViewById(R.id.kiosk_toolbar_logo).performClick();
        assertEquals(Uri.parse(Branding.getString("shop_logo_url")), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void settingsAreStoredAndDebugModeAddsTheBrandingSwitches() throws Exception {
        // Both flags are read while the settings activity is built. Debug mode adds the branding
        // switch list used below. The flags are turned off at once because branding is static
        // state that outlives this activity.
        Branding.setBoolean("paypal_enabled", true);
        Branding.setBoolean("debug_enabled", true);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Branding.setBoolean("paypal_enabled", false);
        Branding.setBoolean("debug_enabled", false);

        ((Switch) settings.findViewById(R.id.reader_background_color_switch)).setChecked(true);
        ((Switch) settings.findViewById(R.id.hotzones_highlight_switch)).setChecked(false);
        ((Spinner) settings.findViewById(R.id.payment_spinner)).setSelection(1);
        // Each widget change is stored as it happens: the checked background switch reads back as
        // a white reader background.
        assertEquals(Color.WHITE, PreferencesHelper.getReaderBackgroundColor());
        assertFalse(PreferencesHelper.isHotzonesHighlightedEnabled());
        assertEquals(1, PreferencesHelper.getPaymentMethodIndex());
        // The version line names the version and then the user.
        assertTrue(text(settings, R.id.setting_version_name).startsWith("Version 1.0, user "));

        ListView brandingSwitches = (ListView) settings.findViewById(android.R.id.list);
        // Each click on row 0 flips the bookmarks flag, which starts on. Two clicks bring it back
        // on, so the flag ends as it began.
        brandingSwitches.performItemClick(null, 0, 0);
        assertFalse(Branding.getBoolean("bookmarks_enabled"));
        brandingSwitches.performItemClick(null, 0, 0);
        assertTrue(Branding.getBoolean("bookmarks_enabled"));

        // A new start of the app keeps the choices over the branding's defaults.
        ((Switch) settings.findViewById(R.id.reader_background_color_switch)).setChecked(false);
        // Clearing the helper's static instance by reflection and then instantiating it again
        // makes it reload from stored preferences, as a new process would.
        Field helper = PreferencesHelper.class.getDeclaredField("mInstance");
        helper.setAccessible(true);
        helper.set(null, null);
        PreferencesHelper.instantiate();
        // The values read back are the last ones stored: black after the switch went off, and
        // hotzones still off.
        assertEquals(Color.BLACK, PreferencesHelper.getReaderBackgroundColor());
        assertFalse(PreferencesHelper.isHotzonesHighlightedEnabled());
    }

    @Test
    public void sharingNeedsAMailAppAndAShareApp() throws Exception {
        // With no app able to take the send intents, each button shows a toast instead of starting
        // an activity. Idling the looper runs what the click posted.
        Activity sharing = Robolectric.buildActivity(SharingActivity.class).setup().get();
        sharing.findViewById(R.id.sharing_fragment_email_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("No e-mail app is set up", ShadowToast.getTextOfLatestToast());
        sharing.findViewById(R.id.sharing_fragment_facebook_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Facebook is not installed", ShadowToast.getTextOfLatestToast());

        // Registering handlers for HTML and plain-text sends makes the mail and share buttons
        // start a chooser; the intent it wraps is checked.
        installAppFor(Intent.ACTION_SEND, "text/html");
        installAppFor(Intent.ACTION_SEND, "text/plain");
        sharing.findViewById(R.id.sharing_fragment_email_button).performClick();
        Intent mail = shadowOf(sharing).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        sharing.findViewById(R.id.sharing_fragment_share_all_button).performClick();
        Intent all = shadowOf(sharing).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share-all text carries the link to the app's store page.
        assertTrue(all.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.zaltafen.pmx_client"));
        sharing.findViewById(R.id.sharing_fragment_facebook_button).performClick();
        // Once an app takes plain text, the social media button starts a plain-text send instead
        // of its toast.
        assertEquals("text/plain", shadowOf(sharing).getNextStartedActivity().getType());
    }

    @Test
    public void reviewSendsLowRatingsByMailAndHighOnesToTheStore() throws Exception {
        // A mail app must exist for the low-rating path to start a mail chooser.
        installAppFor(Intent.ACTION_SEND, "text/html");
        Activity review = Robolectric.buildActivity(ReviewActivity.class).setup().get();
        ((RatingBar) review.findViewById(R.id.rating_bar)).setRating(2);
        // A rating of 2 sends feedback by mail, and the dialog finishes.
        review.findViewById(R.id.review_button).performClick();
        Intent mail = shadowOf(review).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:feedback@example.com", mail.getScheme() + ":" + mail.getData().getSchemeSpecificPart());
        assertTrue(review.isFinishing());

        // A fresh dialog is built because the first one has finished.
        review = Robolectric.buildActivity(ReviewActivity.class).setup().get();
        ((RatingBar) review.findViewById(R.id.rating_bar)).setRating(5);
        // A rating of 5 opens the app's page in the store and stores the rating.
        review.findViewById(R.id.review_button).performClick();
        assertEquals(Uri.parse("market://details?id=com.zaltafen.pmx_client"), shadowOf(review).getNextStartedActivity().getData());
        assertEquals(5, PreferencesHelper.getAppReviewValue());
    }

    /**
     * Checks that the intent targets the expected class and builds the activity from it. It then
     * checks the header title, and that the header icon shows the text passed in the intent's
     * dialog_header_icon extra.
     */
    private static Activity open(Intent intent, Class<? extends Activity> activityClass, String title) {
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        assertEquals(title, text(activity, R.id.dialog_header_title));
        assertEquals(intent.getStringExtra("dialog_header_icon"), text(activity, R.id.dialog_header_icon));
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Installs an app that takes the action for the type, as a mail or share app on a device does.
     */
    private static void installAppFor(String action, String type) throws Exception {
        // The class name is built from the type, so each type gets its own activity and filter;
        // for example, text/html gives org.example.share.text_html.
        ComponentName app = new ComponentName("org.example.share", "org.example.share." + type.replace('/', '_'));
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addDataType(type);
        // Implicit intents started through an activity match only filters that declare the default
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(app, filter);
    }
}
