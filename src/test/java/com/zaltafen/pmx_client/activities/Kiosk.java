package com.zaltafen.pmx_client.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.TextView;

import com.zaltafen.pmx_client.Await;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.profile.Cover;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the launcher as a user does: on the first run the retry dialog's Retry creates the
 * account, then the kiosk shows the first covers.
 */
public final class Kiosk {

    public static ActivityController<MainActivity> start() {
        // setup runs create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog retry = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The retry dialog shows only on the first run; later starts go straight on.
        if (retry != null && retry.isShowing()) {
            retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        GridView grid = (GridView) controller.get().findViewById(R.id.covers_grid);
        // At least one cover laid out means the first page has arrived.
        Await.until(() -> grid.getChildCount() > 0);
        return controller;
    }

    public static List<String> coverTitles(MainActivity activity) {
        GridView grid = (GridView) activity.findViewById(R.id.covers_grid);
        List<String> titles = new ArrayList<>();
        // Reads the adapter rather than the child views, so covers off screen count too.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.add(((Cover) grid.getAdapter().getItem(i)).mTitle);
        }
        return titles;
    }

    /**
     * Taps the left menu's button with the tag, as a user picking a filter does.
     */
    public static void click(MainActivity activity, String tag) {
        // Searches the whole window from the root view, where the left menu's buttons carry tags
        // such as "2" or "tag_all".
        activity.findViewById(R.id.left_menu_category_buttons_container).getRootView().findViewWithTag(tag).performClick();
        // Runs the work the click posted before the caller checks the title.
        ShadowLooper.idleMainLooper();
    }

    public static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.kiosk_filter_title)).getText().toString();
    }
}
