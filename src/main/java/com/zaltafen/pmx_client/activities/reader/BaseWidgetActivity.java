/*
 * Common flow for screens that show one stored widget. onCreate sets up a full-screen window and
 * the subclass layout, then loads the widget whose id came in the Intent. The subclass views are
 * built either at once or, for a downloadable widget not yet on disk, only after the
 * DownloadManager reports it downloaded. Any lookup or view-building failure logs, shows a short
 * toast and finishes the activity.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseFragmentActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.listener.DownloadListener;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.views.ProgressCircleView;

public abstract class BaseWidgetActivity extends BaseFragmentActivity {

    public static final String INTENT_KEY_WIDGET_ID = "widget_id";

    private ProgressCircleView mProgressCircle;

    /**
     * Null until the lookup succeeds; subclasses read it in initViews.
     */
    protected Widget mWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyScreenOrientation(this);
        // requestWindowFeature must come before setContentView; Android throws otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getLayoutResId());
        initProgressCircle();
        tryInitWidget();
    }

    private void initProgressCircle() {
        // Every subclass layout needs a view with this id, since show and dismiss use it without a
        // null check.
        mProgressCircle = (ProgressCircleView) findViewById(R.id.activity_image_gallery_progress);
    }

    protected abstract int getLayoutResId();

    private void tryInitWidget() {
        try {
            initWidget();
        } catch (WidgetNotFoundException e) {
            handleError(e);
        }
    }

    private void initWidget() throws WidgetNotFoundException {
        // A missing extra gives id 0, which is looked up like any other.
        long widgetId = getIntent().getLongExtra(INTENT_KEY_WIDGET_ID, 0);
        mWidget = DatabaseHelper.getWidget(widgetId);
        handleDownloadWidget();
    }

    private void handleDownloadWidget() {
        // E.g. a downloadable widget already on disk skips the download and builds its views
        // inside onCreate.
        if (mWidget.isDownloadableWidget() && !mWidget.hasResourceOnDisk()) {
            downloadWidgetAsync();
        } else {
            tryInitViews();
        }
    }

    private void downloadWidgetAsync() {
        showProgressCircle();
        DownloadManager.getInstance().downloadSeparateWidgetAsync(mWidget, new DownloadListener() {

            @Override
            public void onWidgetDownloaded(Widget widget) {
                dismissProgressCircle();
                tryInitViews();
                onViewsInitialisedAfterDownload();
            }
        });
    }

    /**
     * Called once initViews has run for a widget that was downloaded after onCreate.
     */
    protected void onViewsInitialisedAfterDownload() {
    }

    private void tryInitViews() {
        try {
            initViews();
        } catch (Exception e) {
            handleError(e);
        }
    }

    protected abstract void initViews() throws Exception;

    private void handleError(Exception e) {
        // Shared exit for a missing widget and for any exception from initViews.
        Log.e(getClass().getSimpleName(), ":: tryInitViews ::" + e, e);
        Toaster.toastShort(R.string.toast_widget_not_found);
        finish();
    }

    public void onClickCloseButton(View view) {
        finish();
    }

    protected void showProgressCircle() {
        mProgressCircle.show();
    }

    protected void dismissProgressCircle() {
        mProgressCircle.dismiss();
    }
}
