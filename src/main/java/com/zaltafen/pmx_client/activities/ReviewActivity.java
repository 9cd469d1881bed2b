package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.ReviewFragment;

/**
 * App rating dialog; ReviewFragment finishes it when the user has decided.
 */
public class ReviewActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation. A recreated activity keeps the restored ReviewFragment.
        if (savedInstanceState == null) {
            replaceFragment(new ReviewFragment());
        }
    }
}
