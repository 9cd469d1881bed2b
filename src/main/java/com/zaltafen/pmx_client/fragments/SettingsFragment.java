/*
 * Builds the settings screen: switches bound to stored preferences, a payment-method spinner shown
 * only when branding allows it, a version line, and a debug animation. Each control first gets
 * this fragment as its listener and is then set from PreferencesHelper, and the shared callbacks
 * tell the controls apart by view id before writing the new value back. The version text is also a
 * hidden control: a long press toasts client and server details, and four taps within
 * TAP_WINDOW_MILLIS of the first tap turn on debug logging, counted through mStartTime and
 * mClickCount.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.server.communication.tools.DebugLogger;

public class SettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, View.OnLongClickListener, View.OnClickListener {
    private static final String LOG_TAG = SettingsFragment.class.getSimpleName();

    /**
     * Time of the first tap in the current sequence, in milliseconds from
     * System.currentTimeMillis.
     */
    private long mStartTime;
    /**
     * Taps on the version text since the last reset.
     */
    private int mClickCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.settings_fragment_layout, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        initWifiSwitch(view);
        initReaderBackgroundSwitch(view);
        initWidgetControlSwitch(view);
        initPaymentSpinner(view);
        setVersionName(view);
        initBrandingAndi(view);
    }

    private void initWidgetControlSwitch(View view) {
        Switch hotzoneswitch = (Switch) view.findViewById(R.id.hotzones_highlight_switch);
        hotzoneswitch.setOnCheckedChangeListener(this);
        // The listener is attached before setChecked, so restoring the stored state can call
        // onCheckedChanged, which writes the same value back.
        hotzoneswitch.setChecked(PreferencesHelper.isHotzonesHighlightedEnabled());
    }

    /**
     * initializing switch
     * 
     * @param view
     */
    private void initWifiSwitch(View view) {
        Switch wifiSwitch = (Switch) view.findViewById(R.id.wifi_download_switch);
        wifiSwitch.setOnCheckedChangeListener(this);
        wifiSwitch.setChecked(PreferencesHelper.isDownloadOnlyViaWifi());
    }

    private void initReaderBackgroundSwitch(View view) {
        Switch backgroundSwitch = (Switch) view.findViewById(R.id.reader_background_color_switch);
        backgroundSwitch.setOnCheckedChangeListener(this);
        // The switch is on only for a white background; any other stored color shows it as off.
        backgroundSwitch.setChecked(PreferencesHelper.getReaderBackgroundColor() == Color.WHITE);
    }

    private void initPaymentSpinner(View view) {
        LinearLayout paymentContainer = (LinearLayout) view.findViewById(R.id.payment_spinner_container);
        // Hidden on the Amazon store build, or when in-app purchase or PayPal is disabled;
        // INVISIBLE keeps the container's space in the layout, unlike GONE.
        if (Branding.isAmazonAppStore() || !Branding.getBoolean("in_app_purchase_enabled") || !Branding.getBoolean("paypal_enabled")) {
            paymentContainer.setVisibility(View.INVISIBLE);
        } else {
            Spinner paymentSpinner = (Spinner) view.findViewById(R.id.payment_spinner);
            paymentSpinner.setOnItemSelectedListener(this);
            // The spinner can report this initial selection through onItemSelected, which then
            // stores the index and sets the chosen flag.
            paymentSpinner.setSelection(PreferencesHelper.getPaymentMethodIndex());
        }
    }

    /**
     * sets version name to textview
     * 
     * @param view
     */
    private void setVersionName(View view) {
        try {
            TextView version_name = (TextView) view.findViewById(R.id.setting_version_name);
            PackageInfo pinfo;
            pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            // Formats the app's version name and the public user id into the version string.
            version_name.setText(getResources().getString(R.string.version, pinfo.versionName, PreferencesHelper.getPublicUserId()));
            version_name.setOnLongClickListener(this);
            version_name.setOnClickListener(this);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the text stays as the layout set it and no tap
            // listeners are attached, so the hidden debug gesture is unavailable.
            e.printStackTrace();
        }
    }

    private void initBrandingAndi(View view) {
        ImageView andi = (ImageView) view.findViewById(R.id.andi);
        // Only a debug branding starts the image's frame animation; otherwise the image is removed
        // from the layout.
        if (Branding.isDebug()) {
            AnimationDrawable animAndi = (AnimationDrawable) andi.getDrawable();
            animAndi.start();
        } else {
            andi.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The view id decides which preference is written; any other id is ignored.
        if (buttonView.getId() == R.id.wifi_download_switch) {
            PreferencesHelper.setDownloadOnlyViaWifi(isChecked);
        } else if (buttonView.getId() == R.id.hotzones_highlight_switch) {
            PreferencesHelper.setHotzonesHighlightingEnabled(isChecked);
        } else if (buttonView.getId() == R.id.reader_background_color_switch) {
            // On means a white reader background, off means black.
            PreferencesHelper.setReaderBackgroundColor(isChecked ? Color.WHITE : Color.BLACK);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        PreferencesHelper.setPaymentMethodIndex(pos);
        // Any selection, the initial one included, marks a payment method as chosen.
        PreferencesHelper.setPaymentMethodChosen(true);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onLongClick(View v) {
        toastLong(getClientInformationText());
        // Returning false leaves the long press unconsumed, so the view can still handle the
        // release as a click, which counts toward the tap sequence.
        return false;
    }

    private String getClientInformationText() {
        final StringBuilder stringBuilder = new StringBuilder();
        try {
            // Package info is fetched once for the version name and again for the code; if the
            // lookup fails, the text stops after what was already appended.
            stringBuilder.append("client version: ").append(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName).append(" - ")
                    .append(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode).append("\nprofile id: ")
                    .append(Branding.getInteger("delivery_profile_id")).append("\nprofile token: ").append(Branding.getString("delivery_profile_token"))
                    .append("\nserver address: ").append(Branding.getString("base_url"));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, ":: getClientInformationText ::" + e, e);
        }
        return stringBuilder.toString();
    }

    /**
     * Length of the tap window in milliseconds, measured from the first tap.
     */
    public static final int TAP_WINDOW_MILLIS = 2000;

    @Override
    public void onClick(View v) {
        // Example: taps at 0, 500, 900 and 1500 ms; the first sets mStartTime, and the fourth sees
        // a count of 4 within 2000 ms and enables debug logging. If the fourth tap comes at 2500
        // ms, wasInTime resets the count to 0 instead.
        mClickCount++;
        if (mClickCount == 4 && wasInTime()) {
            DebugLogger.setIsInDebugMode(true);
            Toaster.toastShort("DebugLogging enabled");
        } else if (mClickCount == 1) {
            mStartTime = System.currentTimeMillis();
        }
        // Checked on every tap so a stale sequence resets; for example, a second tap 3000 ms after
        // the first sets the count back to 0, and the next tap starts a new window.
        wasInTime();
    }

    /**
     * Tells whether now is within the window from mStartTime and, when it is not, also resets
     * mClickCount to 0.
     */
    private boolean wasInTime() {
        final long nowTime = System.currentTimeMillis();
        boolean wasIntime = nowTime - mStartTime < TAP_WINDOW_MILLIS;
        if (!wasIntime) {
            mClickCount = 0;
        }
        return wasIntime;
    }
}
