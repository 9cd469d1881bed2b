/*
 * Base fragment for the sign-in and sign-up screens. It inflates the layout its subclass passes
 * in, finds the email and password fields and validates them, and it is also the listener for the
 * server request. On success it parses the response into a user and saves it, stores the logged-in
 * flag and the typed email, shows the success toast, posts an event and hides the keyboard. If any
 * step throws, it shows the fail toast instead. On request failure it clears the logged-in flag
 * and toasts the server's messages or the fail toast; both paths then dismiss the progress dialog.
 */
package com.zaltafen.pmx_client.fragments.signing;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.callables.persistence.PersistUserCallable;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.models.ServerError;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.ValidationHelper;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;
import com.zaltafen.server.communication.exceptions.StatusCodeException;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.BufferedReader;

public abstract class BaseSigningFragment extends BaseFragment implements RequestListener<BufferedReader> {

    private static final String LOG_TAG = BaseSigningFragment.class.getSimpleName();

    /**
     * Layout resource given by the subclass constructor and inflated in onCreateView.
     */
    private int mLayoutResId;
    protected EditText mEmail;
    protected EditText mPassword;

    public BaseSigningFragment(int layoutId) {
        mLayoutResId = layoutId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(mLayoutResId, container, false);
        initViews(view);
        return view;
    }

    protected void initViews(View view) {
        // Email must be set up first: initPasswordInput reads mEmail's text, and a subclass
        // override of initEmailInput may prefill it.
        initEmailInput(view);
        initPasswordInput(view);
    }

    protected void initEmailInput(View view) {
        mEmail = (EditText) view.findViewById(R.id.signing_input_email);
    }

    private void initPasswordInput(View view) {
        mPassword = (EditText) view.findViewById(R.id.signing_input_password);
        // When the email is already filled, for example prefilled from preferences, focus jumps
        // straight to the password.
        if(!TextUtils.isEmpty(getString(mEmail))) {
            mPassword.requestFocus();
        }
    }

    protected boolean isInputValid() {
        boolean result = true;
        // &= instead of && makes both checks run, so with both fields empty each one gets its
        // error shown and the result is false.
        result &= ValidationHelper.isFilled(mEmail, getString(R.string.error_text_input_empty));
        result &= ValidationHelper.isFilled(mPassword, getString(R.string.error_text_input_empty));
        return result;
    }

    protected String getString(EditText editText) {
        return editText.getText().toString();
    }

    @Override
    public void onResponse(BufferedReader responseReader, int statusCode) {
        // The dialog is dismissed after handling even when parsing fails, because
        // tryHandleJsonResponse catches every exception.
        tryHandleJsonResponse(responseReader);
        ProgressDialogHelper.dismiss();
    }

    private void tryHandleJsonResponse(BufferedReader responseReader) {
        try {
            handleResponse(responseReader);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryHandleJsonResponse ::" + e, e);
            showFailToast();
        }
    }

    private void handleResponse(BufferedReader responseReader) throws Exception {
        // Persisting comes first, so if it throws, no success toast, event or keyboard dismissal
        // happens.
        persistUser(responseReader);
        showSuccessToast();
        EventBusProvider.getInstance().post(new UserRequestSuccessEvent());
        dismissKeyboard();
    }

    private void dismissKeyboard() {
        // getActivity can be null once the fragment is detached, since the response may arrive
        // after the user has left.
        if (isAdded()) {
            UiUtils.dismissKeyboard(getActivity());
        }
    }

    private void persistUser(BufferedReader responseReader) throws Exception {
        User user = GsonHelper.parseUserFromReader(responseReader);
        new PersistUserCallable(user).call();
        PreferencesHelper.setUserIsLoggedIn(true);
        // The stored email is the text typed into the field, not a value taken from the parsed
        // user.
        PreferencesHelper.setUserEmail(getString(mEmail));
    }

    @Override
    public void onResponseFailed(Exception exception) {
        handleFailToast(exception);
        // Any failed request leaves the user marked as logged out.
        PreferencesHelper.setUserIsLoggedIn(false);
        ProgressDialogHelper.dismiss();
    }

    private void handleFailToast(Exception exception) {
        if (exception instanceof StatusCodeException) {
            showErrorToasts((StatusCodeException) exception);
        } else {
            showFailToast();
        }
    }

    private void showErrorToasts(StatusCodeException exception) {
        String responseJson = exception.getResponseString();
        ServerError serverError = GsonHelper.parseServerErrorFromJson(responseJson);
        // A response body that does not parse as a server error falls back to the generic fail
        // toast.
        if (serverError == null) {
            showFailToast();
        } else {
            showErrorToasts(serverError);
        }
    }

    private void showErrorToasts(ServerError serverError) {
        // One long toast per message, so several errors are shown one after another.
        for (String error : serverError.mErrors) {
            toastLong(error);
        }
    }

    /**
     * Called after the user has been persisted from a successful response.
     */
    protected abstract void showSuccessToast();

    /**
     * Called for non-status failures, unparseable error bodies and exceptions while handling a
     * response.
     */
    protected abstract void showFailToast();
}
