/*
 * Sets up every home-screen widget instance with a remote adapter and a click template, then
 * handles the broadcast that template sends. onUpdate binds each widget id to StackWidgetService
 * through an intent unique to that id and registers a mutable broadcast back to this provider.
 * onReceive reads the edition id extra, loads that cover, turns it into json and starts the reader
 * with it.
 */
package com.zaltafen.pmx_client.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.utils.GsonHelper;

/**
 * Home-screen widget: a stack of the stored covers filled by StackWidgetService; a tapped cover
 * opens its edition in the reader.
 */
public class StackWidgetProvider extends AppWidgetProvider {

    private static final String LOG_TAG = StackWidgetProvider.class.getSimpleName();

    /**
     * The click broadcast must carry this action for onReceive to act, and the edition id under
     * EXTRA_EMAG_ID.
     */
    private static final String ACTION_OPEN_EDITION = "com.zaltafen.client.stackwidget.OPEN_EDITION";
    private static final String EXTRA_EMAG_ID = "com.zaltafen.client.stackwidget.EXTRA_EMAG_ID";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Intent serviceIntent = new Intent(context, StackWidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The data makes the intent differ per widget, so each widget gets its own factory.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.stack_widget_layout);
            views.setRemoteAdapter(R.id.stack_view, serviceIntent);
            // The empty view is shown while the adapter supplies no covers.
            views.setEmptyView(R.id.stack_view, R.id.empty_view);
            // Mutable, so that each cover's fill-in intent can add its edition id.
            Intent clickIntent = new Intent(context, StackWidgetProvider.class).setAction(ACTION_OPEN_EDITION);
            // Request code 0 with an identical intent gives every widget the same PendingIntent,
            // and FLAG_UPDATE_CURRENT refreshes it.
            views.setPendingIntentTemplate(R.id.stack_view, PendingIntent.getBroadcast(context, 0, clickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_OPEN_EDITION.equals(intent.getAction())) {
            try {
                Intent readerIntent = new Intent(context, ReaderActivity.class);
                readerIntent.putExtra(ReaderActivity.INTENT_KEY_COVER,
                        GsonHelper.parseCoverToJson(DatabaseHelper.getCover(intent.getLongExtra(EXTRA_EMAG_ID, 0))));
                // Required because a broadcast receiver's context is not an activity.
                readerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(readerIntent);
            } catch (CoverNotFoundException e) {
                Log.e(LOG_TAG, ":: onReceive ::" + e.getMessage());
            }
        }
        // Runs for every broadcast, so the superclass still dispatches the standard widget updates
        // to onUpdate.
        super.onReceive(context, intent);
    }
}
