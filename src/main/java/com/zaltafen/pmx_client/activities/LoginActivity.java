package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.squareup.otto.Subscribe;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.signing.LoginFragment;
import com.zaltafen.pmx_client.fragments.signing.RegisterFragment;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ottoevents.ShowRegisterFragmentEvent;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;

/**
 * Kiosk login dialog; the register button of its LoginFragment slides in the RegisterFragment,
 * and a successful login or registration closes the dialog.
 */
public class LoginActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base already shows a LoginFragment with the register button; a recreated activity
        // keeps the restored fragments.
        if (savedInstanceState == null && !Branding.getBoolean("registration_enabled")) {
            // Replaces the base's LoginFragment with one that has no register button.
            replaceFragment(LoginFragment.createWithoutRegisterButton());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so an event posted while paused does not reach this
        // activity.
        EventBusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onShowRegisterFragment(ShowRegisterFragmentEvent event) {
        // On the back stack, so Back returns to the login form.
        replaceFragmentAddBackstackAnimated(new RegisterFragment());
    }

    /**
     * Both a login and a registration end here. After registering, the whole dialog closes rather
     * than returning to the login form.
     */
    @Subscribe
    public void onUserRequestSuccess(UserRequestSuccessEvent event) {
        finish();
    }
}
