package com.zaltafen.pmx_client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.SharingFragment;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.ottoevents.FacebookShareEvent;

/**
 * Kiosk sharing dialog: the app is shared by mail, on Facebook or through any app, and the
 * special interests are listed.
 */
public class SharingActivity extends BaseDialogActivity {

    /**
     * Set in both branches of onCreate so that onActivityResult can forward to it.
     */
    private SharingFragment mSharingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            mSharingFragment = new SharingFragment();
            replaceFragment(mSharingFragment);
        } else {
            // On recreation the restored fragment is looked up instead of being created again.
            mSharingFragment = (SharingFragment) getSupportFragmentManager().findFragmentById(R.id.replace_fragment);
        }
    }

    public void onClickShareFacebook(View view) {
        // SharingFragment posts on the wall and logs the event.
        EventBusProvider.getInstance().post(new FacebookShareEvent());
    }

    public void onClickShareMail(View view) {
        ActivityLauncher.launchMailForAppSharing(this);
        // Logged as soon as the mail app is launched. Whether a mail is actually sent is not known
        // here.
        FlurryHelper.logEvent("share_email", "kiosk");
    }

    public void onClickShareAll(View view) {
        ActivityLauncher.launchAppSharing(this);
        // Logged when the share chooser is launched.
        FlurryHelper.logEvent("share_all", "kiosk");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook dialog is started from this activity, so its result reaches the fragment's
        // UiLifecycleHelper only through here.
        mSharingFragment.onActivityResult(requestCode, resultCode, data);
    }
}
