/*
 * Static reader help screen that hides the entries for features switched off in branding. Each
 * entry's visibility comes from a Branding flag lookup. The bookmarks entry's visibility comes
 * from two flags, bookmarks_enabled and filter_menu_enabled.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.UiUtils;

public class HelpReaderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is applied before the layout is inflated.
        UiUtils.applyScreenOrientation(this);
        setContentView(R.layout.help_reader_layout);
        applyBrandingSettings();
    }

    private void applyBrandingSettings() {
        setVisibility(findViewById(R.id.help_reader_bookmarks),
                Branding.getVisibilityForBooleanAnd(
                        "bookmarks_enabled",
                        "filter_menu_enabled"));
        setVisibility(findViewById(R.id.help_reader_image_gallery),
                Branding.getVisibilityForBoolean("reader_image_gallery_enabled"));
        setVisibility(findViewById(R.id.help_reader_search),
                Branding.getVisibilityForBoolean("search_enabled"));
        setVisibility(findViewById(R.id.help_reader_sharing),
                Branding.getVisibilityForBoolean("sharing_enabled"));
        setVisibility(findViewById(R.id.help_reader_purchase),
                Branding.getVisibilityForBoolean("in_app_purchase_enabled"));
    }

    private void setVisibility(View view, int visibility) {
        // The view is used unchecked, so each id above must exist in help_reader_layout.
        view.setVisibility(visibility);
    }

    /**
     * Public with a View argument, the form an XML onClick handler needs.
     */
    public void onClickCloseHelp(View view) {
        finish();
    }
}
