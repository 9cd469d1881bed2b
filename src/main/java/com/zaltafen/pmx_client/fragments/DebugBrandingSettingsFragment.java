/*
 * Shows a debug screen of checkboxes, each tied to one boolean Branding key, so branding flags can
 * be switched at runtime. On creation every checkbox found in the inflated XML is set from its
 * Branding value and gets this fragment as its click listener. On each click the new checked state
 * is written back to Branding. initPreferences and onPreferenceClick hold two parallel lists of
 * resource key to branding key that must be kept in step: a pair missing from the first list is
 * neither loaded nor listened to, and a pair missing from the second is never saved.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Branding;

/**
 * Acts as its own click listener, so every checkbox wired in initPreference reports to
 * onPreferenceClick below.
 */
public class DebugBrandingSettingsFragment extends PreferenceFragment implements
    Preference.OnPreferenceClickListener {
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before initPreferences, because findPreference only finds entries that are already
    // inflated from this XML.
    addPreferencesFromResource(R.xml.debug_branding_settings);

    initPreferences();
  }

  /**
   * Resource keys and branding keys do not always share a name, for example the left menu key maps
   * to "filter_menu_enabled" and the signing key to "sign_in_enabled", so each pair must match the
   * one in onPreferenceClick.
   */
  private void initPreferences() {
    initPreference(R.string.debug_bookmarks_enabled_key, "bookmarks_enabled");
    initPreference(R.string.debug_help_enabled_key, "help_enabled");
    initPreference(R.string.debug_deletion_mode_enabled_key, "deletion_mode_enabled");
    initPreference(R.string.debug_paypal_enabled_key, "paypal_enabled");
    initPreference(R.string.debug_registration_enabled_key, "registration_enabled");
    initPreference(R.string.debug_search_enabled_key, "search_enabled");
    initPreference(R.string.debug_sharing_enabled_key, "sharing_enabled");
    initPreference(R.string.debug_signing_enabled_key, "sign_in_enabled");
    initPreference(R.string.debug_voucher_enabled_key, "voucher_enabled");
    initPreference(R.string.debug_hotzone_highlighting_enabled_key, "reader_hotzone_highlighting_enabled");
    initPreference(R.string.debug_image_gallery_enabled_key, "reader_image_gallery_enabled");
    initPreference(R.string.debug_left_menu_enabled_key, "filter_menu_enabled");
    initPreference(R.string.debug_page_numbers_enabled_key, "reader_page_numbers_enabled");
    initPreference(R.string.debug_sharing_email_enabled_key, "sharing_email_enabled");
    initPreference(R.string.debug_sharing_facebook_enabled_key, "sharing_facebook_enabled");
    initPreference(R.string.debug_user_subscriptions_enabled_key, "user_subscriptions_enabled");
    initPreference(R.string.debug_in_app_purchase_enabled_key, "in_app_purchase_enabled");
    initPreference(R.string.debug_reader_orientation_landscape_enabled_key, "reader_orientation_landscape_enabled");
    initPreference(R.string.debug_reader_orientation_portrait_enabled_key, "reader_orientation_portrait_enabled");
    initPreference(R.string.debug_selectable_text_mode_enabled_key, "reader_selectable_text_mode_enabled");
    initPreference(R.string.debug_reader_text_mode_enabled_key, "reader_text_mode_enabled");
    initPreference(R.string.debug_swipeable_image_gallery_enabled_key, "reader_image_gallery_swipeable_enabled");
    initPreference(R.string.debug_search_highlighting_enabled_key, "reader_search_highlighting_enabled");
    initPreference(R.string.debug_initial_category_chooser_enabled_key, "initial_category_chooser_enabled");
  }
  
  /**
   * Resolves the resource id to the preference key string and looks that entry up; an entry absent
   * from the XML is skipped silently, and one that is not a CheckBoxPreference fails the cast with
   * a ClassCastException.
   */
  private void initPreference(int prefKeyId, String brandingKey) {
    String prefKey = getString(prefKeyId);
    CheckBoxPreference pref = (CheckBoxPreference) findPreference(prefKey);
    if (pref != null) {
      pref.setOnPreferenceClickListener(this);
      // The Branding value overrides whatever checked state the preference held before, so the
      // screen always opens showing current branding.
      pref.setChecked(Branding.getBoolean(brandingKey));
    }
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    CheckBoxPreference pref = (CheckBoxPreference) preference;
    boolean checked = pref.isChecked();
    // Compares the clicked key against each resource key in turn; a key matching none of them
    // changes nothing.
    if (keyEquals(preference, R.string.debug_bookmarks_enabled_key)) {
      setBranding("bookmarks_enabled", checked);
    } else if (keyEquals(preference, R.string.debug_help_enabled_key)) {
      setBranding("help_enabled", checked);
    } else if (keyEquals(preference, R.string.debug_deletion_mode_enabled_key)) {
      setBranding("deletion_mode_enabled", checked);
    } else if (keyEquals(preference, R.string.debug_paypal_enabled_key)) {
      setBranding("paypal_enabled", checked);
    }else if (keyEquals(preference, R.string.debug_registration_enabled_key)) {
      setBranding("registration_enabled", checked);
    }else if (keyEquals(preference, R.string.debug_search_enabled_key)) {
      setBranding("search_enabled", checked);
    }else if (keyEquals(preference, R.string.debug_sharing_enabled_key)) {
      setBranding("sharing_enabled", checked);
    }else if (keyEquals(preference, R.string.debug_signing_enabled_key)) {
      setBranding("sign_in_enabled", checked);
    }else if (keyEquals(preference, R.string.debug_voucher_enabled_key)) {
      setBranding("voucher_enabled", checked);
    }else if (keyEquals(preference, R.string.debug_hotzone_highlighting_enabled_key)) {
      setBranding("reader_hotzone_highlighting_enabled", checked);
    }else if (keyEquals(preference, R.string.debug_image_gallery_enabled_key)) {
      setBranding("reader_image_gallery_enabled", checked);
    }else if (keyEquals(preference, R.string.debug_left_menu_enabled_key)) {
      setBranding("filter_menu_enabled", checked );
    }else if (keyEquals(preference, R.string.debug_page_numbers_enabled_key)) {
      setBranding("reader_page_numbers_enabled", checked );
    }else if (keyEquals(preference, R.string.debug_sharing_email_enabled_key)) {
      setBranding("sharing_email_enabled", checked );
    }else if (keyEquals(preference, R.string.debug_sharing_facebook_enabled_key)) {
      setBranding("sharing_facebook_enabled", checked );
    }else if (keyEquals(preference, R.string.debug_user_subscriptions_enabled_key)) {
      setBranding("user_subscriptions_enabled", checked);
    }else if (keyEquals(preference, R.string.debug_in_app_purchase_enabled_key)) {
      setBranding("in_app_purchase_enabled", checked);
    }else if (keyEquals(preference, R.string.debug_reader_orientation_landscape_enabled_key)) {
      setBranding("reader_orientation_landscape_enabled", checked);
    }else if (keyEquals(preference, R.string.debug_reader_orientation_portrait_enabled_key)) {
      setBranding("reader_orientation_portrait_enabled", checked);
    }else if (keyEquals(preference, R.string.debug_selectable_text_mode_enabled_key)) {
      setBranding("reader_selectable_text_mode_enabled", checked);
    }else if (keyEquals(preference, R.string.debug_reader_text_mode_enabled_key)) {
      setBranding("reader_text_mode_enabled", checked);
    }else if (keyEquals(preference, R.string.debug_swipeable_image_gallery_enabled_key)) {
      setBranding("reader_image_gallery_swipeable_enabled", checked);
    }else if (keyEquals(preference, R.string.debug_search_highlighting_enabled_key)) {
      setBranding("reader_search_highlighting_enabled", checked);
    } else if (keyEquals(preference, R.string.debug_initial_category_chooser_enabled_key)) {
      setBranding("initial_category_chooser_enabled", checked);
    }
    // Returning false leaves the click unconsumed, so the framework's default click handling still
    // runs after the value is saved.
    return false;
  }

  private void setBranding(String key, boolean checked) {
    Branding.setBoolean(key, checked);
  }
  
  /**
   * A preference with no key returns false instead of throwing; otherwise the resource id is
   * resolved to its string on every comparison.
   */
  private boolean keyEquals(Preference pref, int resId) {
    String prefKey = pref.getKey();
    if (prefKey != null) {      
      return prefKey.equals(getString(resId));
    }
    
    return false;
  }
}
