/*
 * Reads an edition description from the launching Intent and shows it in a
 * CoverDescriptionFragment.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.CoverDescriptionFragment;

/**
 * Dialog showing the HTML description of an edition, passed in the launching Intent.
 */
public class CoverDescriptionActivity extends BaseDialogActivity {

    private static final String INTENT_EXTRA_COVER_DESCRIPTION = "intent_extra_cover_description";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String description = getIntent().getStringExtra(INTENT_EXTRA_COVER_DESCRIPTION);
        // After recreation the restored fragment is kept, so the Intent's description is used only
        // on the first creation.
        if (savedInstanceState == null) {
            replaceFragment(CoverDescriptionFragment.instantiateWithDescription(this, description));
        }
    }
}
