/*
 * Registration screen built on the signing base. It adds a password confirmation field that must
 * be filled and match the password. Its register button checks the network and input, shows a
 * progress dialog, clears the cached ETag for the registration URL and sends the credentials with
 * this fragment as the listener. The response is handled by the base class.
 */
package com.zaltafen.pmx_client.fragments.signing;

import android.view.View;
import android.widget.EditText;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.ValidationHelper;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.ETagCache;

public class RegisterFragment extends BaseSigningFragment {

    @SuppressWarnings("unused")
    public static final String LOG_TAG = RegisterFragment.class.getSimpleName();

    private EditText mPasswordConfirm;

    public RegisterFragment() {
        super(R.layout.register_fragment_layout);
    }

    @Override
    protected void showSuccessToast() {
        toastLong(R.string.toast_register_success);
    }

    @Override
    protected void showFailToast() {
        toastLong(R.string.toast_register_failed);
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        // After super.initViews, so the email and password fields already exist.
        initPasswordConfirm(view);
        initRegisterButton(view);
    }

    private void initPasswordConfirm(View view) {
        mPasswordConfirm = (EditText) view.findViewById(R.id.signing_input_password_confirm);
    }

    private void initRegisterButton(View view) {
        View registerButton = view.findViewById(R.id.register_fragment_register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    registerUserIfNetwork();
                } catch (ApiNotInitializedException e) {
                    toastLong(e.getMessage());
                    // Dismisses the dialog in case the exception came from the send after show.
                    ProgressDialogHelper.dismiss();
                }
            }
        });
    }

    private void registerUserIfNetwork() throws ApiNotInitializedException {
        if (NetworkHelper.isNetworkAvailable()) {
            registerUser();
        } else {
            toastLong(R.string.toast_no_internet_connection);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void registerUser() throws ApiNotInitializedException {
        if (isInputValid()) {
            ProgressDialogHelper.show(mContext, false);
            sendRegisterUserRequest();
        }
    }

    @Override
    protected boolean isInputValid() {
        boolean isValid = super.isInputValid();
        // &= keeps every check running: with an empty confirmation, the fill check and the match
        // check both report, along with the base checks.
        isValid &= ValidationHelper.isFilled(mPasswordConfirm, getString(R.string.error_text_input_empty));
        isValid &= ValidationHelper.isPasswordMatching(mPassword, mPasswordConfirm, getString(R.string.error_password_not_match));
        return isValid;
    }

    private void sendRegisterUserRequest() throws ApiNotInitializedException  {
        ETagCache.removeETag(ServerUrlHolder.getRegistrationUrl());
        User user = new User(getString(mEmail), getString(mPassword));
        ServerHelper.sendRegisterUserRequest(user.toJsonString(), this);
    }
}
