/*
 * Posts every toast to a handler on the main looper, so any thread can call it, and shows it with
 * the application context. The resource variants resolve and format their string on the calling
 * thread before posting.
 */
package com.zaltafen.pmx_client.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.zaltafen.pmx_client.PMXApplication;

/**
 * Shows toasts with the application context; safe to call from any thread.
 */
public class Toaster {

    /**
     * Bound to the main looper when the class loads, whichever thread touches the class first.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static void toastLong(String text) {
        show(text, Toast.LENGTH_LONG);
    }

    public static void toastLong(int resId, Object... formatArgs) {
        show(getString(resId, formatArgs), Toast.LENGTH_LONG);
    }

    public static void toastShort(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void toastShort(int resId, Object... formatArgs) {
        show(getString(resId, formatArgs), Toast.LENGTH_SHORT);
    }

    private static String getString(int resId, Object... formatArgs) {
        PMXApplication context = PMXApplication.getInstance();
        // Formatting is applied only when arguments are given, so a resource string containing a
        // literal % is shown unchanged when no arguments are passed.
        return formatArgs == null || formatArgs.length == 0 ? context.getString(resId)
                : context.getString(resId, formatArgs);
    }

    private static void show(final String text, final int duration) {
        // Messages often come from e.getMessage(), which may be null.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // Even on the main thread the toast is posted, so it shows on a later pass of the looper,
        // not during this call.
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PMXApplication.getInstance(), text, duration).show();
            }
        });
    }
}
