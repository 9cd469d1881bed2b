/*
 * Represents the account JSON returned by the server in HAL form. Gson fills the _links and
 * _embedded objects, and the public getters either return a URL or embedded subscription list, or
 * throw a checked exception naming the missing item. After parsing,
 * initSubscriptionUrlsFromJsonHalLinks walks the embedded Google and Amazon lists and lets each
 * subscription copy its own URLs from its links. The setters let code create the embedded
 * container or replace the links when no JSON was parsed. toJsonString builds the request body and
 * sends only the credentials.
 */
package com.zaltafen.pmx_client.models.user;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.hal.embedded.UserEmbedded;
import com.zaltafen.pmx_client.models.hal.links.UserLinks;

import java.util.List;

public class User {
    private static final String LOG_TAG = User.class.getSimpleName();

    // -- Json HAL field ---

    @SerializedName("_links")
    private UserLinks mLinks;

    /**
     * Stays null when the response has no _embedded object; the setters below create it on demand.
     */
    @SerializedName("_embedded")
    private UserEmbedded mEmbedded;


    // --- Primitive fields ---

    @SerializedName("email")
    public String mEmail;

    @SerializedName("password")
    public String mPassword;

    @SerializedName("auth_token")
    public String mAuthToken;

    @SerializedName("public_id")
    public String mPublicId;

    /**
     * A primitive, so it reads false when the JSON leaves it out.
     */
    @SerializedName("anonymous")
    public boolean mIsAnonym;

    // -- Json HAL Methods ---

    public String getGCMRegisterIdUrl() throws LinkNotInJsonException {
        // The string passed on is only the name reported in the exception.
        // mLinks.getGCMRegisterIdUrl may still throw if this one link is absent.
        checkLinks("push_tokens");
        return mLinks.getGCMRegisterIdUrl();
    }

    public List<GoogleSubscription> getGoogleSubscriptionsFromJson() throws DataNotInJsonException {
        // Throws only when the whole embedded object is missing; a present object without this
        // list returns null.
        checkEmbedded("google_subscriptions");
        return mEmbedded.mGoogleSubscriptions;
    }

    public List<AmazonSubscription> getAmazonSubscriptionsFromJson() throws DataNotInJsonException {
        checkEmbedded("amazon_subscriptions");
        return mEmbedded.mAmazonSubscriptions;
    }

    /**
     * Creates the embedded container when none exists, so a User built by the constructor can take
     * subscriptions without first being parsed.
     */
    public void setGoogleSubscriptionsFromJson(final List<GoogleSubscription> subs) {
        if (mEmbedded == null) {
            mEmbedded = new UserEmbedded();
        }
        mEmbedded.setGoogleSubscriptions(subs);
    }

    public void setAmazonSubscriptionsFromJson(final List<AmazonSubscription> subs) {
        if (mEmbedded == null) {
            mEmbedded = new UserEmbedded();
        }
        mEmbedded.setAmazonSubscriptions(subs);
    }

    public String getGoogleSubscriptionUrl() throws LinkNotInJsonException {
        checkLinks("google_subscription");
        return mLinks.getGoogleSubscriptionUrl();
    }

    public String getGooglePurchasesUrl() throws LinkNotInJsonException {
        checkLinks("google_purchase");
        return mLinks.getGooglePurchasesUrl();
    }

    public String getAmazonSubscriptionUrl() throws LinkNotInJsonException {
        checkLinks("amazon_subscription");
        return mLinks.getAmazonSubscriptionUrl();
    }

    public String getAmazonPurchasesUrl() throws LinkNotInJsonException {
        checkLinks("amazon_purchase");
        return mLinks.getAmazonPurchasesUrl();
    }

    public String getGoogleRestoreUrl() throws LinkNotInJsonException {
        checkLinks("google_restore");
        return mLinks.getGoogleRestoreUrl();
    }

    public String getAmazonRestoreUrl() throws LinkNotInJsonException {
        checkLinks("amazon_restore");
        return mLinks.getAmazonRestoreUrl();
    }

    public String getLoginUrl() throws LinkNotInJsonException {
        checkLinks("login");
        return mLinks.getLoginUrl();
    }

    public String getLogoutUrl() throws LinkNotInJsonException {
        checkLinks("logout");
        return mLinks.getLogoutUrl();
    }

    public String getRegisterUrl() throws LinkNotInJsonException {
        checkLinks("register");
        return mLinks.getRegisterUrl();
    }

    // --- Json Links ---

    public void initSubscriptionUrlsFromJsonHalLinks() {
        // Does nothing without embedded data. The Google and Amazon passes each catch their own
        // exceptions, so a failure in one list still lets the other run.
        if (mEmbedded != null) {
            tryInitGoogleSubscriptionUrlsFromJsonHalLinks();
            tryInitAmazonSubscriptionUrlsFromJsonHalLinks();
        }
    }

    private void tryInitGoogleSubscriptionUrlsFromJsonHalLinks() {
        try {
            initGoogleSubscriptionUrlsFromJsonHalLinks();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: tryInitGoogleSubscriptionUrlsFromJsonHalLinks ::", e);
        }
    }

    private void initGoogleSubscriptionUrlsFromJsonHalLinks() throws LinkNotInJsonException {
        List<GoogleSubscription> subscriptions = mEmbedded.mGoogleSubscriptions;
        if (subscriptions != null) {
            // The first subscription with no _links throws and ends the loop, so the subscriptions
            // after it in this list keep no URLs.
            for (Subscription subscription : subscriptions) {
                subscription.initUrlsFromJsonHalLinks();
            }
        }
    }

    private void tryInitAmazonSubscriptionUrlsFromJsonHalLinks() {
        try {
            initAmazonSubscriptionUrlsFromJsonHalLinks();
        } catch (LinkNotInJsonException e) {
            Log.e(LOG_TAG, ":: tryInitAmazonSubscriptionUrlsFromJsonHalLinks ::", e);
        }
    }

    private void initAmazonSubscriptionUrlsFromJsonHalLinks() throws LinkNotInJsonException {
        List<AmazonSubscription> subscriptions = mEmbedded.mAmazonSubscriptions;
        if (subscriptions != null) {
            // As with Google, one subscription with no _links stops this loop for the rest of the
            // Amazon list.
            for (Subscription subscription : subscriptions) {
                subscription.initUrlsFromJsonHalLinks();
            }
        }
    }

    // --- Helpers ---

    public User(String email, String password) {
        mEmail = email;
        mPassword = password;
    }

    public String toJsonString() {
        // A fresh User carries only the email and password, so the token, public id, links and
        // embedded data never reach the output. Gson omits the null fields by default, but the
        // primitive anonymous flag is written as false.
        User user = new User(mEmail, mPassword);
        // Wraps the serialized object under a top-level user key, giving {"user":{...}}.
        return "{\"user\":" + new Gson().toJson(user) + "}";
    }

    /**
     * Checks only that the _links object exists; each named link is checked by the UserLinks
     * getter that follows.
     */
    private void checkLinks(String linkName) throws LinkNotInJsonException {
        if (mLinks == null) {
            throw new LinkNotInJsonException(linkName);
        }
    }

    private void checkEmbedded(String dataName) throws DataNotInJsonException {
        if (mEmbedded == null) {
            throw new DataNotInJsonException(dataName);
        }
    }

    /**
     * Replaces the HAL links, letting a locally constructed User reach the server URLs without
     * parsing a response.
     */
    public void setLinks(UserLinks links) {
        mLinks = links;
    }
}
