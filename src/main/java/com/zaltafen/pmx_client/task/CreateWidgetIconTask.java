/*
 * Builds tappable widget icons for a pair of pages off the main thread and delivers them through a
 * Callback. execute takes two page ids: the first page and then the second. Each page's
 * icon-bearing widget controls are loaded from the database, one WidgetIcon is made for each
 * control, and each icon is marked as belonging to the second page when its page id matches the
 * second id. Icons are made only when the show-all-widget-icons preference is on; otherwise the
 * callback receives an empty list. A control whose icon throws PageNotFoundException is logged and
 * skipped, and the other controls still produce icons.
 */
package com.zaltafen.pmx_client.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.edition.WidgetControl;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.views.hotzone.WidgetIcon;

import java.util.ArrayList;
import java.util.List;

public class CreateWidgetIconTask extends AsyncTask<Long, Void, ArrayList<WidgetIcon>> {

    private static final String LOG_TAG = CreateWidgetIconTask.class.getSimpleName();

    private final Context mContext;

    private final Callback mCallback;

    /**
     * Set at the start of doInBackground, before any icon is built, because createWidgetIcon
     * compares each control's page against it.
     */
    private long mSecondPageId;

    public interface Callback {

        public void onWidgetIconsCreated(ArrayList<WidgetIcon> list);
    }

    public CreateWidgetIconTask(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected ArrayList<WidgetIcon> doInBackground(Long... params) {

        // execute must be given at least two ids. If both ids are equal, e.g. (7, 7), the page's
        // icons are added twice and every one is marked as the second page.
        mSecondPageId = params[1];
        ArrayList<WidgetIcon> widgetIcons = new ArrayList<>();
        addWidgetIcons(params[0], widgetIcons);
        addWidgetIcons(params[1], widgetIcons);
        return widgetIcons;
    }

    private void addWidgetIcons(long pageId, ArrayList<WidgetIcon> widgetIcons) {

        // Checked once for each page, so with the preference off both calls add nothing and the
        // list stays empty.
        if (PreferencesHelper.shouldShowAllWidgetIcons()) {
            List<WidgetControl> widgetControls = DatabaseHelper
                    .getWidgetControlsWithIconOfPage(pageId);
            for (WidgetControl control : widgetControls) {
                tryAddWidgetIcon(widgetIcons, control);
            }
        }
    }

    /**
     * Catches the exception for each control, so one failing control is logged and skipped while
     * the loop goes on with the rest.
     */
    private void tryAddWidgetIcon(ArrayList<WidgetIcon> widgetIcons, WidgetControl control) {
        try {
            widgetIcons.add(createWidgetIcon(control));
        } catch (PageNotFoundException e) {
            Log.e(LOG_TAG, ":: tryAddWidgetIcon ::" + e, e);
        }
    }

    private WidgetIcon createWidgetIcon(WidgetControl widgetControl) throws PageNotFoundException {

        WidgetIcon widgetIcon = new WidgetIcon(mContext, widgetControl);
        // For example, with ids (3, 4), a control on page 4 gets true and a control on page 3 gets
        // false.
        widgetIcon.mIsSecondPage = widgetControl.getPageId() == mSecondPageId;
        return widgetIcon;
    }

    /**
     * Runs on the main thread, so the callback may attach the icons to views; it receives an empty
     * list rather than null when no icons were made.
     */
    @Override
    protected void onPostExecute(ArrayList<WidgetIcon> widgetIcons) {
        super.onPostExecute(widgetIcons);
        invokeWidgetIconsCreated(widgetIcons);
    }

    private void invokeWidgetIconsCreated(ArrayList<WidgetIcon> widgetIcons) {
        if (mCallback != null) {
            mCallback.onWidgetIconsCreated(widgetIcons);
        }
    }
}
