/*
 * Parses the profile response and writes its categories, subscription types, special interests,
 * external links and the profile row to the database. It then merges the profile's links into the
 * stored API URLs, saves those and other profile settings to preferences, and hands the URLs to
 * ServerUrlHolder. Each database part has its own try block, so a failing part is logged and the
 * rest still run. Only exceptions from the preferences step reach the base class. The base class
 * skips all persistence when the task was cancelled.
 */
package com.zaltafen.pmx_client.task.persistence;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.callables.persistence.PersistCategoriesCallable;
import com.zaltafen.pmx_client.callables.persistence.PersistExternalLinksCallable;
import com.zaltafen.pmx_client.callables.persistence.PersistSpecialInterestsCallable;
import com.zaltafen.pmx_client.callables.persistence.PersistSubscriptionTypesCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.ApiUrls;

import java.io.BufferedReader;
import java.util.List;

public class PersistProfileResponseTask extends BasePersistJsonResponseTask<Profile> {

    public PersistProfileResponseTask(BaseTask.TaskListener<Profile> listener) {
        super(listener);
    }

    @Override
    protected Profile parseJson(BufferedReader bufferedReader) throws Exception {
        return GsonHelper.parseProfileFromReader(bufferedReader);
    }

    @Override
    protected void persistJson(Profile profile) {
        tryPersistProfile(profile);
        // Runs even when the database part failed, since tryPersistProfile logs and swallows its
        // errors.
        storeLinksInPreferences(profile);
    }

    private void tryPersistProfile(Profile profile) {
        try {
            persistProfile(profile);
        } catch (Exception exception) {
            logException(":: tryPersistProfile ::", exception);
        }
    }

    private void persistProfile(Profile profile) throws Exception {
        tryPersistCategories(profile);
        tryPersistSubscriptionTypes(profile);
        tryPersistSpecialInterests(profile);
        tryPersistExternalLinks(profile);
        // The profile row is written after all four lists. An exception from it is left for
        // tryPersistProfile to log.
        DatabaseHelper.createOrUpdateProfile(profile);
    }

    private void tryPersistCategories(Profile profile) {
        try {
            List<Category> categories = profile.getCategoriesFromJson();

            // The callable is skipped for a missing or empty list, but the all category below is
            // still created.
            if (categories != null && categories.size() > 0) {
                new PersistCategoriesCallable(categories).call();
            }

            createAndPersistCategoryAll(profile);
        } catch (Exception exception) {
            logException(":: tryPersistCategories ::", exception);
        }
    }

    private void createAndPersistCategoryAll(Profile profile) throws LinkNotInJsonException {
        // CATEGORY_ID_ALL marks the all category; saving it again updates the same row.
        Category allCategories = new Category(Category.CATEGORY_ID_ALL);
        allCategories.mName = PMXApplication.getInstance().getString(
                R.string.button_text_all_categories);
        // Integer.MIN_VALUE gives the all category the lowest weight any category can have.
        allCategories.mWeight = Integer.MIN_VALUE;
        // If the profile has no covers link, the getter throws here before the row is written.
        // tryPersistCategories then logs it, and the all category is not saved.
        allCategories.mCoversUrl = profile.getCoversUrl();
        DatabaseHelper.createOrUpdateCategory(allCategories);
    }

    private void tryPersistSubscriptionTypes(Profile profile) {
        try {
            // The list from the JSON goes straight to the callable, and unlike categories there is
            // no check for a null or empty list. The same applies to the two calls below.
            new PersistSubscriptionTypesCallable(profile.getSubscriptionTypesFromJson()).call();
        } catch (Exception exception) {
            logException(":: tryPersistSubscriptionTypes :: " + exception.getMessage());
        }
    }

    private void tryPersistSpecialInterests(Profile profile) {
        try {
            new PersistSpecialInterestsCallable(profile.getSpecialInterestsFromJson()).call();
        } catch (Exception exception) {
            logException(":: tryPersistSpecialInterests :: " + exception.getMessage());
        }
    }

    private void tryPersistExternalLinks(Profile profile) {
        try {
            new PersistExternalLinksCallable(profile.getExternalLinksFromJson()).call();
        } catch (Exception exception) {
            logException(":: tryPersistExternalLinks :: " + exception.getMessage());
        }
    }

    private void storeLinksInPreferences(Profile profile) {
        // Starts from the stored URLs, so a link missing from this profile keeps its earlier value
        // rather than being cleared.
        ApiUrls apiUrls = PreferencesHelper.getApiUrls();
        setProfileUrls(profile, apiUrls);
        setSharedPreferences(profile, apiUrls);
        // Preferences are written before ServerUrlHolder is updated, so they hold the new URLs
        // even when that update throws ApiNotInitializedException and is only logged.
        setApiUrls(apiUrls);
    }

    private void setSharedPreferences(Profile profile, ApiUrls apiUrls) {
        PreferencesHelper.setApiUrls(apiUrls);
        PreferencesHelper.setCdnUrl(profile.mCdnUrl);
        // These settings are copied from the parsed profile on every run, whether or not the links
        // above were found.
        PreferencesHelper.setOnlineSearchEnabled(profile.mIsOnlineSearchEnabled);
        PreferencesHelper.setUseCategorizedSubscriptions(profile.mUseCategorizedSubscriptions);
        PreferencesHelper.setWidgetIconShowMode(profile.mWidgetIconShowMode);
    }

    private void setApiUrls(ApiUrls apiUrls) {
        try {
            ServerUrlHolder.setApiUrls(apiUrls);
        } catch (ApiNotInitializedException exception) {
            logException(exception.getMessage());
        }
    }

    /**
     * Each link is set in its own try, so a missing icon link, for instance, does not stop the
     * vouchers, registration or search links from being copied.
     */
    private void setProfileUrls(Profile profile, ApiUrls apiUrls) {
        trySetProfileIconUrl(profile, apiUrls);
        trySetVouchersUrl(profile, apiUrls);
        trySetGCMRegisterIdUrl(profile, apiUrls);
        trySetSearchUrl(profile, apiUrls);
    }

    private void trySetProfileIconUrl(Profile profile, ApiUrls apiUrls) {
        try {
            // The getter throws LinkNotInJsonException when the link is absent, and the field then
            // keeps the value loaded from preferences. The three setters below behave the same
            // way.
            apiUrls.mProfileIconUrl = profile.getIconUrl();
        } catch (LinkNotInJsonException exception) {
            logException(":: trySetProfileIconUrl :: " + exception.getMessage());
        }
    }

    private void trySetVouchersUrl(Profile profile, ApiUrls apiUrls) {
        try {
            apiUrls.mVouchersUrl = profile.getVouchersUrl();
        } catch (LinkNotInJsonException exception) {
            logException(":: trySetVouchersUrl :: " + exception.getMessage());
        }
    }

    private void trySetGCMRegisterIdUrl(Profile profile, ApiUrls apiUrls) {
        try {
            apiUrls.mGCMRegisterIdUrl = profile.getGCMRegisterIdUrl();
        } catch (LinkNotInJsonException exception) {
            logException(":: trySetGCMRegisterIdUrl :: " + exception.getMessage());
        }
    }

    private void trySetSearchUrl(Profile profile, ApiUrls apiUrls) {
        try {
            apiUrls.mSearchUrl = profile.getSearchUrl();
        } catch (LinkNotInJsonException exception) {
            logException(":: trySetSearchUrl :: " + exception.getMessage());
        }
    }
}
