/*
 * Runs the first-run sequence against the server behind the mStandIn rule: account creation, then
 * ProfileUpdater twice, then CoversUpdater and NextCoversUpdater on the all category. Outcome
 * turns each updater's final callback into a string, and run resets it, starts the update and
 * awaits the callback, so the updaters run one after another and each step's database state is
 * checked before the next starts.
 */
package com.zaltafen.pmx_client.updaters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zaltafen.pmx_client.Await;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.StandIn;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.utils.AccountHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The kiosk's data as the app fetches it from the content server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskUpdatesTest {

    @Rule
    public final StandIn mStandIn = new StandIn();

    /** Records what an updater reports. */
    static class Outcome implements UpdateListener<Object> {
        /**
         * Last reported result; null while run is still waiting.
         */
        String mStep;

        /**
         * Leaves mStep unset so run waits past parsing for the final result.
         */
        public void onJsonParsed(Object result) {
        }

        public void onNothingDidChange() {
            mStep = "unchanged";
        }

        public void onDatabaseUpdated(Object result) {
            mStep = "updated";
        }

        public void onDatabaseUpdateFailed() {
            mStep = "failed";
        }

        public void onResponseFailed(String errorDescription) {
            mStep = "response failed: " + errorDescription;
        }
    }

    static String run(BaseUpdater<?> updater, Outcome outcome) {
        // Cleared first so a result left from the previous run is not returned at once.
        outcome.mStep = null;
        updater.requestUpdate();
        Await.until(() -> outcome.mStep != null);
        return outcome.mStep;
    }

    /**
     * The first run: the device's account, then the profile (unchanged the second time), then
     * the covers page after page.
     */
    @Test
    public void firstRunCreatesTheAccountAndFetchesProfileAndCoverPages() throws Exception {
        // Index 1 marks that either callback ran, index 0 only success; waiting on index 1 keeps a
        // failure from hanging the test.
        final boolean[] created = new boolean[2];
        AccountHelper.handleCreateAccountRequest(PMXApplication.getInstance(), new AccountCreationListener() {
            public void onAccountCreatedOrUpdated() {
                created[0] = created[1] = true;
            }

            public void onAccountCreationFailed() {
                created[1] = true;
            }
        });
        Await.until(() -> created[1]);
        assertTrue(created[0]);
        assertNotNull(PreferencesHelper.getAuthToken());
        assertEquals(PreferencesHelper.getAuthToken(), ServerHelper.getAuthToken());
        // The login link points at the server the rule started, on its port.
        assertEquals("http://localhost:" + mStandIn.server().getPort() + "/api/users/login", PreferencesHelper.getApiUrls().mLoginUrl);
        // Creating the account stores a token but leaves the user not logged in.
        assertFalse(PreferencesHelper.isUserLoggedIn());

        Outcome outcome = new Outcome();
        ProfileUpdater profileUpdater = new ProfileUpdater(outcome);
        assertEquals("updated", run(profileUpdater, outcome));
        assertEquals(4, DatabaseHelper.getCategoriesCount());
        assertEquals(PreferencesHelper.getApiUrls().mLoginUrl, ServerUrlHolder.getLoginUrl());
        assertEquals("unchanged", run(profileUpdater, outcome));

        assertEquals("updated", run(new CoversUpdater(DatabaseHelper.getCategory(Category.CATEGORY_ID_ALL), outcome), outcome));
        Category all = DatabaseHelper.getCategory(Category.CATEGORY_ID_ALL);
        // First covers page: 4 covers stored, page 1 of 2.
        assertEquals(4, DatabaseHelper.getCovers().size());
        assertEquals(1, all.mCurrentPageNumber);
        assertEquals(2, all.mTotalPages);

        // NextCoversUpdater adds the second page to the stored covers, 4 + 4 = 8, and moves the
        // current page to 2.
        assertEquals("updated", run(new NextCoversUpdater(all, outcome), outcome));
        // Read again from the database to see the paging the update stored.
        all = DatabaseHelper.getCategory(Category.CATEGORY_ID_ALL);
        assertEquals(8, DatabaseHelper.getCovers().size());
        assertEquals(2, all.mCurrentPageNumber);
    }
}
