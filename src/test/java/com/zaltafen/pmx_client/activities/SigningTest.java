/*
 * Takes one anonymous user through login, logout and registration, all started from the kiosk's
 * right-menu signing button. Each dialog is opened by clicking that button, pausing the kiosk and
 * starting the activity the click requested. The kiosk is resumed after each dialog closes, and
 * the test reads the button's label after that resume. PreferencesHelper holds the login state and
 * auth token, and the test checks them after every step. Branding's registration flag is switched
 * off for one step and then set back on.
 */
package com.zaltafen.pmx_client.activities;

import static com.zaltafen.pmx_client.activities.KioskSession.latestDialog;
import static com.zaltafen.pmx_client.activities.KioskSession.latestToast;
import static com.zaltafen.pmx_client.activities.KioskSession.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltafen.pmx_client.Await;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Login, registration and logout from the kiosk's right menu, against the content server's
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SigningTest {

    @Before
    public void startServer() throws Exception {
        KioskSession.server();
    }

    @After
    public void closeActivities() {
        // Activities left open by a failing assertion are closed here as well, so the next test
        // starts without them.
        KioskSession.closeAll();
    }

    @Test
    public void loginRegisterAndLogoutFromTheRightMenu() {
        ActivityController<MainActivity> kiosk = KioskSession.startKiosk();
        View signing = kiosk.get().findViewById(R.id.right_menu_signing_button);
        TextView signingText = (TextView) signing.findViewById(R.id.button_text);
        assertEquals("Login / Register", signingText.getText().toString());

        // A free edition on disk, which the logout deletes.
        ActivityController<ReaderActivity> reader = KioskSession.openCover(kiosk, 101);
        ViewPager pager = (ViewPager) reader.get().findViewById(R.id.pager);
        File edition = new File(FileHelper.getPathToEdition(101));
        File pages = new File(FileHelper.getPagesFolderPath(101));
        // Three conditions must all hold: the adapter lists four pages, four page files exist on
        // disk, and edition 101 has left the download queue. Together they mean the download has
        // finished, so the later wait for the logout to delete the edition cannot succeed just
        // because the file was never written.
        Await.until(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4
                && pages.listFiles(File::isFile) != null && pages.listFiles(File::isFile).length == 4
                && !DownloadManager.getInstance().isDownloadInQueue(101));
        reader.close();

        // Login: empty fields, a wrong password, then the right one.
        ActivityController<LoginActivity> login = openSigning(kiosk);
        EditText email = (EditText) login.get().findViewById(R.id.signing_input_email);
        EditText password = (EditText) login.get().findViewById(R.id.signing_input_password);
        login.get().findViewById(R.id.login_fragment_login_button).performClick();
        // A single click marks both empty fields at once, and no request goes to the server, so
        // these errors appear without any wait.
        assertEquals("Please fill in this field", email.getError().toString());
        assertEquals("Please fill in this field", password.getError().toString());
        email.setText("reader@example.com");
        password.setText("wrong");
        login.get().findViewById(R.id.login_fragment_login_button).performClick();
        Await.until(() -> "Invalid email or password".equals(latestToast()));
        // After a refused password the user must still be anonymous.
        assertFalse(PreferencesHelper.isUserLoggedIn());
        password.setText("secret123");
        login.get().findViewById(R.id.login_fragment_login_button).performClick();
        Await.until(() -> login.get().isFinishing());
        assertEquals("You are logged in", latestToast());
        // The kiosk was paused by openSigning, and the label asserted next is only checked after
        // this resume.
        kiosk.resume();
        assertEquals("Logout", signingText.getText().toString());
        assertEquals("reader@example.com", PreferencesHelper.getUserEmail());
        // The logged-in token is kept so that the logout can be shown to replace it with a
        // different one.
        String accountToken = PreferencesHelper.getAuthToken();

        // Logout asks first, then stores the new anonymous user and deletes the editions.
        signing.performClick();
        assertEquals("Log out", shadowOf(latestDialog()).getTitle().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits on the edition's file rather than on a toast, because deleting the
        // edition is the last visible effect of the confirmed logout.
        Await.until(() -> !edition.exists());
        assertFalse(PreferencesHelper.isUserLoggedIn());
        assertNotEquals(accountToken, PreferencesHelper.getAuthToken());
        assertEquals("Login / Register", signingText.getText().toString());

        // Without registration the login form has no register button, also once it is recreated.
        Branding.setBoolean("registration_enabled", false);
        ActivityController<LoginActivity> loginOnly = openSigning(kiosk);
        // Recreating the dialog checks that it reads the flag again when rebuilt, not only when it
        // first opens.
        loginOnly.recreate();
        assertEquals(View.GONE, loginOnly.get().findViewById(R.id.login_fragment_register_button).getVisibility());
        loginOnly.get().onClickDialogClose(null);
        // The flag is set back before the registration step below, which needs the register
        // button.
        Branding.setBoolean("registration_enabled", true);
        kiosk.resume();

        // Registration: passwords that differ are refused here, a taken email by the server.
        ActivityController<LoginActivity> register = openSigning(kiosk);
        register.get().findViewById(R.id.login_fragment_register_button).performClick();
        Await.until(() -> register.get().findViewById(R.id.register_fragment_register_button) != null);
        // Recreated, e.g. on rotation, the dialog keeps the registration form.
        register.recreate();
        assertNotNull(register.get().findViewById(R.id.register_fragment_register_button));
        email = (EditText) register.get().findViewById(R.id.signing_input_email);
        ((EditText) register.get().findViewById(R.id.signing_input_password)).setText("pass1234");
        EditText confirm = (EditText) register.get().findViewById(R.id.signing_input_password_confirm);
        confirm.setText("pass4321");
        email.setText("reader@example.com");
        // The toast count is saved before the mismatch check. A mismatch only sets a field error,
        // so after the taken-email refusal the count must be exactly one more: with n saved, n +
        // 1.
        int toasts = ShadowToast.shownToastCount();
        register.get().findViewById(R.id.register_fragment_register_button).performClick();
        assertEquals("The passwords do not match", confirm.getError().toString());
        confirm.setText("pass1234");
        register.get().findViewById(R.id.register_fragment_register_button).performClick();
        // This email is the account that logged in earlier, so the server refuses it as taken.
        Await.until(() -> "Email has already been taken".equals(latestToast()));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        email.setText("new.reader@example.com");
        register.get().findViewById(R.id.register_fragment_register_button).performClick();
        Await.until(() -> register.get().isFinishing());
        assertEquals("You are registered", latestToast());
        kiosk.resume();
        assertTrue(PreferencesHelper.isUserLoggedIn());
        assertEquals("new.reader@example.com", PreferencesHelper.getUserEmail());
        assertEquals("Logout", signingText.getText().toString());
    }

    /**
     * Taps the right menu's signing button; the kiosk pauses behind the login dialog.
     */
    private static ActivityController<LoginActivity> openSigning(ActivityController<MainActivity> kiosk) {
        kiosk.get().findViewById(R.id.right_menu_signing_button).performClick();
        // Pausing mirrors what Android does when a dialog activity comes to the front, and it is
        // why every caller resumes the kiosk afterwards.
        kiosk.pause();
        return startNext(kiosk.get(), LoginActivity.class);
    }
}
