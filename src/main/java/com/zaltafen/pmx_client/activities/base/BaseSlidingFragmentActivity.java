/*
 * Same analytics and progress-dialog base as BaseFragmentActivity, but built on the SlidingMenu
 * library's SlidingFragmentActivity. A FlurryAgent session runs from onStart to onStop, and
 * progress calls are forwarded to ProgressDialogHelper.
 */
package com.zaltafen.pmx_client.activities.base;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.interfaces.ProgressDialogInterface;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;

public class BaseSlidingFragmentActivity extends SlidingFragmentActivity implements
        ProgressDialogInterface {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Only takes effect when a subclass calls it. When activity_portrait_only is false, the
     * requested orientation stays as it was.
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
