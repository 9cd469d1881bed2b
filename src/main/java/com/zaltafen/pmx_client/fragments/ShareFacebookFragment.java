/*
 * Wraps the Facebook SDK share dialog for use from a fragment. The fragment owns a
 * UiLifecycleHelper created in onCreate and forwards each lifecycle call and activity result to
 * it, so the SDK can follow a dialog through the round trip to the Facebook app.
 * postOnFacebookWall builds a share dialog from the app name, caption, description, store link and
 * latest cover image, presents it, and hands the pending call to the helper. The result comes back
 * through onActivityResult. Subclasses reuse this flow.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.Utils;

public class ShareFacebookFragment extends BaseFragment {

    public static final String LOG_TAG = ShareFacebookFragment.class.getSimpleName();
    /**
     * Created in onCreate; every other lifecycle method here relies on onCreate having run first.
     */
    private UiLifecycleHelper mUiHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFacebookUiHelper(savedInstanceState);
    }

    private void initFacebookUiHelper(final Bundle savedInstanceState) {
        // No session status callback is passed, because only share dialog results are handled.
        mUiHelper = new UiLifecycleHelper(getActivity(), null);
        mUiHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mUiHelper.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The helper matches the result to the tracked pending call and reports it through this
        // callback.
        mUiHelper.onActivityResult(requestCode, resultCode, intent, new FacebookDialog.Callback() {
            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                Log.i(LOG_TAG, ":: onComplete :: posting on facebook wall was successful");
            }

            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                // A user cancel stays silent; any other error shows an alert.
                if (!(error instanceof FacebookOperationCanceledException)) {
                    DialogHelper.showSingleAlertDialog(mContext, R.string.alert_dialog_fb_error_title, R.string.alert_dialog_fb_error_message);
                }
            }
        });
    }

    public void postOnFacebookWall() throws FacebookException {
        // An empty name selects the app-level description.
        postOnFacebookWall("");
    }

    public void postOnFacebookWall(String editionName) throws FacebookException {
        // Does nothing when the fragment is not attached, since getActivity and getString need the
        // host.
        if (isAdded()) {
            final FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(getActivity()).setName(getString(R.string.app_name))
                    .setCaption(getString(R.string.share_facebook_caption)).setDescription(getShareFacebookDescription(editionName)).setLink(Utils.getStoreUrl())
                    .setPicture(getLastCoverUrl()).build();

            // Tracking the presented call lets the helper pair the later activity result with this
            // dialog.
            mUiHelper.trackPendingDialogCall(shareDialog.present());
        }
    }

    private String getShareFacebookDescription(String editionName) {
        // A null or empty name picks the app text, otherwise the edition text; both get the app
        // name and the store URL.
        return TextUtils.isEmpty(editionName) ? getString(R.string.share_app_facebook_body, getString(R.string.app_name), Utils.getStoreUrl()) : getString(
                R.string.share_edition_facebook_body, getString(R.string.app_name), Utils.getStoreUrl());
    }

    private String getLastCoverUrl() {
        try {
            return DatabaseHelper.getLastCoverUrl();
        } catch (CoverNotFoundException e) {
            Log.e(LOG_TAG, ":: getLastCoverUrl ::" + e, e);
            // Without a cover the picture URL is empty, and the share still goes ahead.
            return "";
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mUiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        mUiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mUiHelper.onDestroy();
    }

}
