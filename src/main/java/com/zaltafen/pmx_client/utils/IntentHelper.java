/*
 * Builds ready-to-start intents for sharing text: one addressed by email through a mailto URI, and
 * one for any app that accepts HTML text.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Intent;
import android.net.Uri;

public class IntentHelper {

    //TODO all intents sholud be separate

    public static Intent getEmailShareIntent(String to, String subject, String text) {
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        // No-history keeps the mail activity off the back stack once the user leaves it;
        // clear-when-task-reset drops it when the task is reset.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        sendIntent.addFlags(flags);
        return sendIntent;
    }

    public static Intent getBaseSendTextIntent(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // New-task lets this intent be started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;

    }
}
