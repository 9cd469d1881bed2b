package com.zaltafen.pmx_client.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Supplies the home-screen widget's stack of covers through a StackRemoteViewsFactory.
 */
public class StackWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Uses the application context, so the factory keeps no reference to this service.
        return new StackRemoteViewsFactory(getApplicationContext(), intent);
    }
}
