/*
 * Stand-in for the Facebook SDK 3.x, which cannot be had here. Written from the app's calls only:
 * sharing goes through a plain ACTION_SEND intent.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookException;

/**
 * A share dialog: present() starts the share intent for a result.
 */
public class FacebookDialog {

    private static final int REQUEST_CODE = 0xface;

    private final Activity activity;
    private final Intent intent;

    private FacebookDialog(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public PendingCall present() {
        activity.startActivityForResult(intent, REQUEST_CODE);
        return new PendingCall(REQUEST_CODE);
    }

    public interface Callback {
        void onComplete(PendingCall pendingCall, Bundle data);

        void onError(PendingCall pendingCall, Exception error, Bundle data);
    }

    public static class PendingCall {

        private final int requestCode;

        public PendingCall(int requestCode) {
            this.requestCode = requestCode;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }

    /**
     * Puts the name in the subject and the caption, description and link in the text. The
     * picture is not shared.
     */
    public static class ShareDialogBuilder {

        private final Activity activity;
        private String name;
        private String caption;
        private String description;
        private String link;

        public ShareDialogBuilder(Activity activity) {
            this.activity = activity;
        }

        public ShareDialogBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public ShareDialogBuilder setCaption(String caption) {
            this.caption = caption;
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public ShareDialogBuilder setLink(String link) {
            this.link = link;
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            return this;
        }

        /**
         * @throws FacebookException when no installed app takes the share intent
         */
        public FacebookDialog build() {
            StringBuilder text = new StringBuilder();
            for (String part : new String[] { caption, description, link }) {
                if (!TextUtils.isEmpty(part)) {
                    text.append(text.length() > 0 ? "\n" : "").append(part);
                }
            }
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, name).putExtra(Intent.EXTRA_TEXT, text.toString());
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                throw new FacebookException("no app can share");
            }
            return new FacebookDialog(activity, intent);
        }
    }
}
