/*
 * Holds server endpoint URLs for login, registration, logout, profile icon, terms, conditions,
 * search, vouchers and several purchase, restore and subscription calls, as public mutable fields
 * with no logic.
 */
package com.zaltafen.server.communication.tools;

public class ApiUrls {

    public String mLoginUrl;
    public String mRegisterUrl;
    public String mLogoutUrl;
    public String mProfileIconUrl;
    public String mTermsUrl;
    public String mConditionsUrl;
    public String mSearchUrl;
    public String mGCMRegisterIdUrl;
    public String mVouchersUrl;
    public String mAmazonPurchasesUrl;
    public String mAmazonRestoreUrl;
    public String mAmazonSubscriptionsUrl;
    public String mGooglePurchasesUrl;
    public String mGoogleRestoreUrl;
    public String mGoogleSubscriptionsUrl;

}
