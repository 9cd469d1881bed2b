/*
 * Base for plain activities that reports usage to FlurryAgent and shows the shared progress
 * dialog. An analytics session opens in onStart and closes in onStop, so each stretch while the
 * activity is visible counts as one session. Progress calls are forwarded to ProgressDialogHelper.
 */
package com.zaltafen.pmx_client.activities.base;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.interfaces.ProgressDialogInterface;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;

public class BaseActivity extends Activity implements ProgressDialogInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Not called by onCreate. A subclass calls it to lock portrait when activity_portrait_only is
     * true.
     */
    protected void setOrientation() {
        if (getResources().getBoolean(R.bool.activity_portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, Branding.getFlurryKey());
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void showProgressDialog() {
        ProgressDialogHelper.show(this, false);
    }

    @Override
    public void dismissProgressDialog() {
        ProgressDialogHelper.dismiss();
    }
}
