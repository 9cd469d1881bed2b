/*
 * Support-library FragmentActivity counterpart of BaseActivity with the same behaviour. A
 * FlurryAgent session spans onStart to onStop, progress calls go to ProgressDialogHelper, and
 * setOrientation is left for subclasses to call. BaseDialogActivity and BaseWidgetActivity build
 * on it.
 */
package com.zaltafen.pmx_client.activities.base;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.flurry.android.FlurryAgent;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.interfaces.ProgressDialogInterface;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;

public class BaseFragmentActivity extends FragmentActivity implements ProgressDialogInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void setOrientation() {
        if (getResources().getBoolean(R.bool.activity_portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

	@Override
    protected void onStart() {
        super.onStart();
        // Started after super.onStart and ended in onStop, so every start is paired with one end;
        // the key comes from Branding.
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
