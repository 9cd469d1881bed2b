/*
 * Stand-in for the Facebook SDK 3.x, which cannot be had here. Written from the app's calls only:
 * sharing goes through a plain ACTION_SEND intent.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

/**
 * Keeps the pending share call across recreation and reports its activity result.
 */
public class UiLifecycleHelper {

    private static final String KEY_PENDING_REQUEST_CODE = "com.facebook.UiLifecycleHelper.pendingRequestCode";

    private FacebookDialog.PendingCall pendingCall;

    /**
     * The callback is never called here; the SDK calls it on each session state change.
     */
    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PENDING_REQUEST_CODE)) {
            pendingCall = new FacebookDialog.PendingCall(savedInstanceState.getInt(KEY_PENDING_REQUEST_CODE));
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
        if (pendingCall != null) {
            outState.putInt(KEY_PENDING_REQUEST_CODE, pendingCall.getRequestCode());
        }
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall call) {
        pendingCall = call;
    }

    /**
     * A result for the pending call completes it when OK and cancels it otherwise.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
        if (pendingCall == null || pendingCall.getRequestCode() != requestCode) {
            return;
        }
        FacebookDialog.PendingCall call = pendingCall;
        pendingCall = null;
        if (callback == null) {
            return;
        }
        Bundle extras = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
        if (resultCode == Activity.RESULT_OK) {
            callback.onComplete(call, extras);
        } else {
            callback.onError(call, new FacebookOperationCanceledException("share canceled"), extras);
        }
    }
}
