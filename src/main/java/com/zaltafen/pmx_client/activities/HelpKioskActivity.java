/*
 * Shows the kiosk help layout and hides each help entry whose feature the branding turns off, so
 * the help matches the kiosk's features.
 */
package com.zaltafen.pmx_client.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Branding;

/**
 * Help overlay of the kiosk whose entries are shown or hidden by branding flags.
 */
public class HelpKioskActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_kiosk);
        applyBrandingSettings();
    }

    /**
     * Each entry is shown or hidden from one branding flag, or from two flags that must both be
     * on.
     */
    private void applyBrandingSettings() {
        setVisibility(R.id.help_kiosk_filter_menu, Branding.getVisibilityForBoolean("filter_menu_enabled"));
        // Bookmarks and deletion are reached through the filter menu.
        setVisibility(R.id.help_kiosk_bookmarks,
                Branding.getVisibilityForBooleanAnd("bookmarks_enabled", "filter_menu_enabled"));
        // Depends on the filter menu as well, since deletion is reached through it.
        setVisibility(R.id.help_kiosk_deletion,
                Branding.getVisibilityForBooleanAnd("deletion_mode_enabled", "filter_menu_enabled"));
        setVisibility(R.id.help_kiosk_search, Branding.getVisibilityForBoolean("search_enabled"));
        setVisibility(R.id.help_kiosk_signing, Branding.getVisibilityForBoolean("sign_in_enabled"));
        setVisibility(R.id.help_kiosk_voucher, Branding.getVisibilityForBoolean("voucher_enabled"));
        setVisibility(R.id.help_kiosk_sharing, Branding.getVisibilityForBoolean("sharing_enabled"));
        setVisibility(R.id.help_kiosk_restore, Branding.getVisibilityForBoolean("in_app_purchase_enabled"));
    }

    /**
     * Each id must be in activity_help_kiosk, or findViewById returns null.
     */
    private void setVisibility(int viewId, int visibility) {
        findViewById(viewId).setVisibility(visibility);
    }

    /**
     * Has the signature that an android:onClick handler in a layout needs.
     */
    public void onClickCloseHelp(View view) {
        finish();
    }
}
