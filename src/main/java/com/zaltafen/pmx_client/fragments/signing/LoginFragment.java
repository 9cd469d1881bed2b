/*
 * Login screen built on the signing base, with the email prefilled from preferences. The login
 * button checks the network and the input, shows a progress dialog, clears the cached ETag for the
 * login URL and sends the credentials, with this fragment as the listener. An optional register
 * button posts an event to switch screens. Its visibility comes from the arguments, and missing
 * arguments mean it is shown.
 */
package com.zaltafen.pmx_client.fragments.signing;

import android.os.Bundle;
import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.ottoevents.ShowRegisterFragmentEvent;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.ETagCache;

public class LoginFragment extends BaseSigningFragment {

    public static final String LOG_TAG = LoginFragment.class.getSimpleName();

    private static final String ARGUMENT_REGISTER_BUTTON_VISIBLE = "register_button_visible";

    /**
     * Set in initViews; it also picks the analytics label for the login tap.
     */
    private boolean mIsRegisterButtonVisible;

    public LoginFragment() {
        super(R.layout.login_fragment_layout);
    }

    /**
     * The flag goes into the arguments, so a fragment that the system recreates keeps it; initViews
     * reads it.
     */
    public static LoginFragment createWithoutRegisterButton() {
        LoginFragment fragment = new LoginFragment();
        // Arguments have to be set before getArguments can be written to, since it returns null
        // until then.
        fragment.setArguments(new Bundle());
        fragment.getArguments().putBoolean(ARGUMENT_REGISTER_BUTTON_VISIBLE, false);
        return fragment;
    }

    @Override
    protected void initViews(View view) {
        // No arguments means visible; with arguments but no key, Bundle.getBoolean returns false.
        // Only createWithoutRegisterButton writes the key, and it writes false.
        mIsRegisterButtonVisible = getArguments() == null || getArguments().getBoolean(ARGUMENT_REGISTER_BUTTON_VISIBLE);
        super.initViews(view);
        initLoginButton(view);
        initRegisterButtonIfNeeded(view);
    }

    private void initLoginButton(View view) {
        View loginButton = view.findViewById(R.id.login_fragment_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    loginUserIfNetwork();
                } catch (ApiNotInitializedException e) {
                    // The exception can come from the send call after the dialog was shown, so the
                    // dialog is dismissed here.
                    ProgressDialogHelper.dismiss();
                    toastLong(e.getMessage());
                }
            }
        });
    }

    private void loginUserIfNetwork() throws ApiNotInitializedException {
        if (NetworkHelper.isNetworkAvailable()) {
            loginUser();
        } else {
            toastLong(R.string.toast_no_internet_connection);
        }
    }

    private void loginUser() throws ApiNotInitializedException {
        if (isInputValid()) {
            // The dialog is dismissed later by the base's onResponse or onResponseFailed.
            ProgressDialogHelper.show(mContext, false);
            sendLoginUserRequest();
            // "kiosk" when the register button is visible, "reader" when it was hidden by
            // createWithoutRegisterButton.
            FlurryHelper.logEvent("tap_login", mIsRegisterButtonVisible ? "kiosk" : "reader");
        }
    }

    private void sendLoginUserRequest() throws ApiNotInitializedException {
        // The stored ETag for the login URL is dropped before each attempt.
        ETagCache.removeETag(ServerUrlHolder.getLoginUrl());
        User user = new User(getString(mEmail), mPassword.getText().toString());
        ServerHelper.sendLoginUserRequest(user.toJsonString(), this);
    }

    private void initRegisterButtonIfNeeded(View view) {
        if (mIsRegisterButtonVisible) {
            initRegisterButton(view);
        }
    }

    private void initRegisterButton(View view) {
        View registerButton = view.findViewById(R.id.login_fragment_register_button);
        // Visibility is only set here; when the flag is false the button keeps whatever the layout
        // gives it.
        registerButton.setVisibility(View.VISIBLE);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusProvider.getInstance().post(new ShowRegisterFragmentEvent());
            }
        });
    }

    @Override
    protected void showSuccessToast() {
        toastLong(R.string.toast_login_success);
    }

    @Override
    protected void showFailToast() {
        toastLong(R.string.toast_login_failed);
    }

    @Override
    protected void initEmailInput(View view){
        super.initEmailInput(view);
        // This runs before the base's password check, so a stored email moves focus to the
        // password field.
        mEmail.setText(PreferencesHelper.getUserEmail());
    }
}
