package com.zaltafen.pmx_client.activities;

import android.os.Bundle;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.DebugBrandingSettingsFragment;
import com.zaltafen.pmx_client.fragments.SettingsFragment;
import com.zaltafen.pmx_client.utils.Branding;

/**
 * Settings dialog; debug brandings also get the branding flag checkboxes below the settings.
 */
public class SettingsActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            replaceFragment(new SettingsFragment());
        }
        // Runs on every create, including recreation. replace keeps a single debug fragment in the
        // freshly inflated container.
        if (Branding.isDebug()) {
            addDebugBrandingSettings();
        }
    }

    /**
     * The debug screen is a platform PreferenceFragment, so it needs the platform fragment manager
     * and its own container, placed after the dialog's fragment container.
     */
    private void addDebugBrandingSettings() {
        ViewGroup parent = (ViewGroup) findViewById(R.id.replace_fragment).getParent();
        // attachToRoot is true, so the layout is appended to the parent after the fragment
        // container.
        getLayoutInflater().inflate(R.layout.activity_settings, parent, true);
        getFragmentManager().beginTransaction()
                .replace(R.id.activity_settings_debug_container, new DebugBrandingSettingsFragment()).commit();
    }
}
