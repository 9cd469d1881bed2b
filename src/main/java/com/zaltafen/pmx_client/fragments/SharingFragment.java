/*
 * Shows the sharing panel: a list of special interests from the database, plus sharing buttons
 * shown or hidden by branding flags. While resumed, it reacts to bus events: a FacebookShareEvent
 * posts through the inherited share dialog and logs an analytics event, and a SpecialInterestEvent
 * opens its URI in an external browser. Registration lasts only from onResume to onPause, so
 * events posted while paused never reach it.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.facebook.FacebookException;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.ToolbarSpecialInterestsAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.FacebookShareEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SpecialInterestEvent;
import com.squareup.otto.Subscribe;

public class SharingFragment extends ShareFacebookFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent creates the Facebook helper the sharing flow depends on.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // super.onResume runs first, so the Facebook helper is resumed before any event can
        // arrive.
        EventBusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusProvider.getInstance().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.sharing_fragment_layout, container, false);
        initViews(view);
        applyBrandingSettings(view);
        return view;
    }

    private void initViews(View view) {
        ((ListView) view.findViewById(R.id.special_interests_list)).setAdapter(new ToolbarSpecialInterestsAdapter(DatabaseHelper.getSpecialInterests()));
    }

    private void applyBrandingSettings(View view) {
        // The container follows sharing_enabled, while the e-mail and Facebook buttons each have
        // their own flag, so a button enabled by its flag stays hidden when the container is
        // hidden.
        setVisibility(view.findViewById(R.id.sharing_container), Branding.getVisibilityForBoolean("sharing_enabled"));
        setVisibility(view.findViewById(R.id.sharing_fragment_email_button), Branding.getVisibilityForBoolean("sharing_email_enabled"));
        setVisibility(view.findViewById(R.id.sharing_fragment_facebook_button), Branding.getVisibilityForBoolean("sharing_facebook_enabled"));
    }

    private void setVisibility(View view, int visible) {
        view.setVisibility(visible);
    }

    @Subscribe
    public void onClickFacebookSharing(FacebookShareEvent event) {
        trySendFacebookShareIntent();
    }

    private void trySendFacebookShareIntent() {
        try {
            // The analytics event is logged only when posting does not throw; a FacebookException
            // shows the not-installed toast instead.
            postOnFacebookWall();
            FlurryHelper.logEvent("share_facebook", "kiosk");
        } catch (FacebookException e) {
            toastLong(R.string.toast_facebook_not_installed);
        }
    }

    @Subscribe
    public void onClickSpecialInterest(SpecialInterestEvent event) {
        // The event carries the URI, which is opened outside the app.
        Utils.openExternalBrowser(mContext, event.mUri);
    }

}
