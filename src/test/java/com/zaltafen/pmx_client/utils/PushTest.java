/*
 * Drives MainActivity through Robolectric to check push handling. Kiosk.start() launches the
 * kiosk. The test then waits until the stored GCM registration id is filled and compares it with
 * the id GoogleCloudMessaging gives for the branded sender id. A push message reaches the activity
 * as the INTENT_KEY_PUSH_MESSAGE extra, either by newIntent on a running activity or in the
 * launching intent. The resulting AlertDialog is read back from ShadowAlertDialog. Counting
 * ShadowDialog.getShownDialogs() before and after an action is how both tests prove that no extra
 * dialog appeared.
 */
package com.zaltafen.pmx_client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zaltafen.pmx_client.Await;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.StandIn;
import com.zaltafen.pmx_client.activities.Kiosk;
import com.zaltafen.pmx_client.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Push: the GCM registration id, posted to the server once the profile has given its links, and
 * a push message delivered to the running kiosk.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public final StandIn mStandIn = new StandIn();

    @Test
    public void theRegistrationIdIsPostedAndAPushMessageShowsItsDialog() throws Exception {
        ActivityController<MainActivity> controller = Kiosk.start();
        // The id is stored some time after start, so the comparison below only means something
        // once the preference is non-empty; Await.until polls until then.
        Await.until(() -> !PreferencesHelper.getGcmRegistrationId().isEmpty());
        // Asks GCM again with the same sender id; the test expects this to give exactly the id the
        // app stored.
        String id = GoogleCloudMessaging.getInstance(RuntimeEnvironment.getApplication()).register(Branding.getString(Branding.GCM_SENDER_ID));
        assertEquals(id, PreferencesHelper.getGcmRegistrationId());

        // newIntent hands the extra to the already running activity, as a push arriving while the
        // kiosk is open would.
        controller.newIntent(new Intent().putExtra(MainActivity.INTENT_KEY_PUSH_MESSAGE, "New edition out"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Message", shadowOf(dialog).getTitle().toString());
        assertEquals("New edition out", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // A push that starts the kiosk shows its message as well, once, not again on rotation.
        controller.pause().stop().destroy();
        // A fresh activity carries the message in its launch intent, and setup() takes it through
        // create, start and resume, so this dialog must come from the launch path rather than from
        // newIntent.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.INTENT_KEY_PUSH_MESSAGE, "Summer issue out")).setup();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Summer issue out", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The shown-dialog count before recreate() is the baseline: recreating the activity, as on
        // rotation, must not show the message again, so the count stays equal.
        int shown = ShadowDialog.getShownDialogs().size();
        controller.recreate();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aPushWithoutAMessageShowsNoDialog() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        int shown = ShadowDialog.getShownDialogs().size();
        // Neither an intent without the extra nor one whose message is empty may raise a dialog,
        // so the count taken after setup must be unchanged.
        controller.newIntent(new Intent());
        controller.newIntent(new Intent().putExtra(MainActivity.INTENT_KEY_PUSH_MESSAGE, ""));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
