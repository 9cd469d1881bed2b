/*
 * Inflates the right-hand menu, shows or hides its buttons from branding flags and database state,
 * and on every resume sets the sign-in button's text from the login state. onCreateView stores the
 * inflated root in mLayout before applyBrandingSettings runs, because every visibility helper
 * looks its button up through mLayout. refreshLoginButtonText instead finds the button through the
 * hosting activity, so the fragment's view must already be attached to that activity.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.views.IconButton;

public class RightMenuFragment extends Fragment {

    /**
     * Root of the inflated layout; it is null until onCreateView runs, so the visibility methods
     * can only work after that.
     */
    private View mLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.right_menu_fragment, container, false);
        // Must come after mLayout is assigned, since each helper searches mLayout for its button.
        applyBrandingSettings();
        return mLayout;
    }

    private void applyBrandingSettings() {
        // The imprint and subscription buttons depend on more than one branding flag, so each has
        // its own helper; the other buttons map one flag straight to a visibility.
        handleImprintButtonVisibilty();
        handleSubscriptionButtonVisibility();
        setVisibility(mLayout.findViewById(R.id.right_menu_restore_button), Branding.getVisibilityForBoolean("in_app_purchase_enabled"));
        setVisibility(mLayout.findViewById(R.id.right_menu_help_button), Branding.getVisibilityForBoolean("help_enabled"));
        setVisibility(mLayout.findViewById(R.id.right_menu_signing_button), Branding.getVisibilityForBoolean("sign_in_enabled"));
        setVisibility(mLayout.findViewById(R.id.right_menu_voucher_button), Branding.getVisibilityForBoolean("voucher_enabled"));
        setVisibility(mLayout.findViewById(R.id.right_menu_sharing_button), Branding.getVisibilityForBoolean("sharing_enabled"));
    }

    public void handleImprintButtonVisibilty() {
        // The imprint button shows only when the database reports external links; otherwise GONE
        // removes it from the layout.
        setVisibility(mLayout.findViewById(R.id.right_menu_imprint_button), DatabaseHelper.hasExternalLinks() ? View.VISIBLE : View.GONE);
    }

    private void handleSubscriptionButtonVisibility() {
        setVisibility(mLayout.findViewById(R.id.right_menu_subscription_button), isSubscriptionEnabled() ? View.VISIBLE : View.GONE);
    }

    private Boolean isSubscriptionEnabled() {
        // Both flags must be true; for example, in_app_purchase_enabled true with
        // subscription_enabled false hides the subscription button, while the restore button
        // depends on the first flag alone.
        return Branding.getBoolean("in_app_purchase_enabled") && Branding.getBoolean("subscription_enabled");
    }

    private void setVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume so the text follows a login or logout made on another screen.
        refreshLoginButtonText();
    }

    /*
     * checks if user is logged in
     * and sets the matching text on the signing button
     */
    public void refreshLoginButtonText() {
        final IconButton loginButton = (IconButton) getActivity().findViewById(R.id.right_menu_signing_button);
        final Boolean isRegiserEnabled = Branding.getBoolean("registration_enabled");
        final String buttonText = getString(getSigningButtonTitleId(isRegiserEnabled));

        loginButton.setText(buttonText);
    }

    private int getSigningButtonTitleId(final Boolean isRegisterEnabled) {
        // A logged-in user always gets the logout title; a logged-out user gets the
        // login-and-register title when registration is enabled, else the plain login title.
        return PreferencesHelper.isUserLoggedIn() ? R.string.button_text_logout : isRegisterEnabled ? R.string.button_text_login_and_register : R.string.button_text_login;
    }
}
