/*
 * Stores profile, covers-page and edition JSON through the persistence tasks and reads it back
 * through DatabaseHelper. PROFILE, COVERS_PAGE_1 and EDITION are hand-built responses whose links
 * all start with H, and cover builds one edition entry of a covers page. The profile must be
 * persisted before a covers page, since PersistCoversResponseTask is given the all category that
 * the profile step stores. The tests check category order and links, paging that outlives a later
 * profile, category-filtered and downloaded cover queries, bookmarks and the remembered page of an
 * edition.
 */
package com.zaltafen.pmx_client.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaltafen.pmx_client.Tasks;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.task.persistence.PersistCoversResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistEditionJsonTask;
import com.zaltafen.pmx_client.task.persistence.PersistProfileResponseTask;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.server.communication.ServerUrlHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Base for every link in the JSON below; the assertions compare against links built from it.
     */
    private static final String H = "http://localhost:8765/api/profiles/1/en";

    /**
     * Lists Sport (weight 5) before News (weight 1), one subscription type tied to category 2 and
     * one external link; its editions link becomes the all category's covers link.
     */
    static final String PROFILE = "{\"id\":1,\"title\":\"Kiosk\",\"cdn\":\"" + H + "/cdn\",\"online_search_enabled\":true,"
            + "\"_links\":{\"editions\":{\"href\":\"" + H + "/editions\"},\"vouchers\":{\"href\":\"" + H + "/vouchers\"},"
            + "\"search\":{\"href\":\"" + H + "/search\"},\"push_tokens\":{\"href\":\"" + H + "/push_tokens\"},\"icon\":{\"href\":\"" + H + "/icon.png\"}},"
            + "\"_embedded\":{\"categories\":["
            + "{\"id\":2,\"name\":\"Sport\",\"weight\":5,\"_links\":{\"editions\":{\"href\":\"" + H + "/categories/2/editions\"}}},"
            + "{\"id\":1,\"name\":\"News\",\"weight\":1,\"_links\":{\"editions\":{\"href\":\"" + H + "/categories/1/editions\"}}}],"
            + "\"subscription_types\":[{\"id\":7,\"title\":\"Sport\",\"duration_unit\":\"months\",\"price\":\"2.99\",\"currency\":\"EUR\","
            + "\"google_product_id\":\"sub_sport\",\"category_ids\":[2]}],"
            + "\"special_interests\":[],\"external_links\":[{\"id\":1,\"title\":\"Imprint\",\"url\":\"" + H + "/imprint\",\"position\":1}]}}";

    /**
     * Page 1 of 2 with a next link and three covers listed by id but not by publish date: 11 and
     * 13 in category 1, 12 in category 2.
     */
    static final String COVERS_PAGE_1 = "{\"current_page\":1,\"total_pages\":2,"
            + "\"_links\":{\"self\":{\"href\":\"" + H + "/editions?page=1\"},\"next\":{\"href\":\"" + H + "/editions?page=2\"}},"
            + "\"_embedded\":{\"editions\":["
            + cover(11, 1, "2024-01-10T10:00:00Z") + "," + cover(12, 2, "2024-03-10T10:00:00Z") + "," + cover(13, 1, "2024-02-10T10:00:00Z")
            + "]}}";

    /**
     * One edition entry; its database_url link is what the stored cover holds as
     * mEditionRequestUrl, and its cover link as mImageUrl.
     */
    static String cover(long id, long categoryId, String date) {
        return "{\"id\":" + id + ",\"category_id\":" + categoryId + ",\"title\":\"Edition " + id + "\",\"published_at\":\"" + date + "\","
                + "\"_links\":{\"cover\":{\"href\":\"" + H + "/files/cover" + id + ".png\"},\"self\":{\"href\":\"" + H + "/editions/" + id + "\"},"
                + "\"database_url\":{\"href\":\"" + H + "/editions/" + id + "/request\"}}}";
    }

    /**
     * Profile first: the covers task is given the all category read back from the database, which
     * the profile step creates.
     */
    private static void persistProfileAndFirstCoversPage() throws Exception {
        Tasks.persist(PersistProfileResponseTask::new, PROFILE);
        Category all = DatabaseHelper.getCategory(Category.CATEGORY_ID_ALL);
        Tasks.<CoversContainer>persist(listener -> new PersistCoversResponseTask(all, listener), COVERS_PAGE_1);
    }

    /**
     * Edition ids in list order, so assertions check both content and order.
     */
    private static List<Long> ids(List<Cover> covers) {
        List<Long> ids = new ArrayList<>();
        for (Cover cover : covers) {
            ids.add(cover.mEditionId);
        }
        return ids;
    }

    @Test
    public void profileAndCoversPageAreStoredAndReadBack() throws Exception {
        persistProfileAndFirstCoversPage();

        List<Category> categories = DatabaseHelper.getCategories();
        // The all category plus the profile's two; News (id 1) comes second although the JSON
        // lists Sport first.
        assertEquals(3, categories.size());
        assertEquals(Category.CATEGORY_ID_ALL, categories.get(0).mId);
        assertEquals(1, categories.get(1).mId);
        assertEquals(H + "/categories/2/editions", categories.get(2).mCoversUrl);
        assertEquals(Arrays.asList(2L), DatabaseHelper.getSubscriptionTypes().get(0).getCategoryIds());
        assertTrue(DatabaseHelper.hasExternalLinks());
        // Persisting the profile also sets the voucher link in ServerUrlHolder.
        assertEquals(H + "/vouchers", ServerUrlHolder.getVoucherUrl());

        Category all = DatabaseHelper.getCategory(Category.CATEGORY_ID_ALL);
        // Paging fields come from the covers page, not from the profile.
        assertEquals(1, all.mCurrentPageNumber);
        assertEquals(2, all.mTotalPages);
        assertEquals(H + "/editions?page=2", all.mNextCoversUrl);
        Cover cover = DatabaseHelper.getCover(12);
        assertEquals(H + "/editions/12/request", cover.mEditionRequestUrl);
        assertEquals(H + "/files/cover12.png", cover.mImageUrl);

        // A later profile without paging keeps the paging the covers page stored.
        Tasks.persist(PersistProfileResponseTask::new, PROFILE);
        assertEquals(H + "/editions?page=2", DatabaseHelper.getCategory(Category.CATEGORY_ID_ALL).mNextCoversUrl);

        // A profile without categories still stores the all category, with its new covers link.
        String categoryList = PROFILE.substring(PROFILE.indexOf("\"categories\""), PROFILE.indexOf("\"subscription_types\""));
        // Cuts the categories array out of the JSON and points the editions link elsewhere; the
        // all category is still read back and takes the new link.
        Tasks.persist(PersistProfileResponseTask::new, PROFILE.replace(categoryList, "").replace(H + "/editions\"", H + "/all\""));
        assertEquals(H + "/all", DatabaseHelper.getCategory(Category.CATEGORY_ID_ALL).mCoversUrl);
    }

    @Test
    public void coverQueriesTreatCategoryZeroAsAllAndFindDownloadedEditions() throws Exception {
        persistProfileAndFirstCoversPage();

        // Newest published_at first: 12, then 13, then 11, unlike the JSON order.
        assertEquals(Arrays.asList(12L, 13L, 11L), ids(DatabaseHelper.getCovers()));
        // The all category gives the same list as the unfiltered query.
        assertEquals(Arrays.asList(12L, 13L, 11L), ids(DatabaseHelper.getCoversOfCategory(Category.CATEGORY_ID_ALL)));
        // Category 1 keeps only 13 and 11, in the same order.
        assertEquals(Arrays.asList(13L, 11L), ids(DatabaseHelper.getCoversOfCategory(1)));

        assertEquals(0, DatabaseHelper.getDownloadedCoversCount());
        // Creating the edition's directory is enough for its cover to count as downloaded.
        assertTrue(new File(FileHelper.getPathToEdition(11)).mkdirs());
        assertEquals(Arrays.asList(11L), ids(DatabaseHelper.getDownloadedCovers()));
        assertEquals(Arrays.asList(11L), ids(DatabaseHelper.getDownloadedCoversOfCategory(Category.CATEGORY_ID_ALL)));
        // Category 2's only cover, 12, has no directory, so its downloaded list is empty.
        assertTrue(DatabaseHelper.getDownloadedCoversOfCategory(2).isEmpty());
    }

    static final String EDITION = "{\"name\":\"Edition 11\",\"preview\":true,\"number_of_pages\":2,\"pages\":["
            + "{\"id\":101,\"image\":\"" + H + "/files/p101.png\",\"width\":30,\"height\":40,\"position\":1,\"widgets\":[]},"
            + "{\"id\":102,\"image\":\"" + H + "/files/p102.png\",\"width\":30,\"height\":40,\"position\":2,\"widgets\":[]}]}";

    @Test
    public void bookmarksAndTheCurrentPageOfAnEdition() throws Exception {
        // A preview edition of two pages, ids 101 and 102, stored under edition 11.
        Tasks.<Edition>persist(listener -> new PersistEditionJsonTask(11, listener), EDITION);
        Page second = DatabaseHelper.getPage(102);

        assertFalse(DatabaseHelper.isPageBookmarked(second));
        DatabaseHelper.createBookmark(second);
        assertTrue(DatabaseHelper.isPageBookmarked(second));
        assertEquals(1, DatabaseHelper.getBookmarksCount());
        assertEquals(102, DatabaseHelper.getBookmarks().get(0).getPageId());
        // Deleting the bookmark clears both the page check and the count.
        DatabaseHelper.deleteBookmark(second);
        assertFalse(DatabaseHelper.isPageBookmarked(second));
        assertEquals(0, DatabaseHelper.getBookmarksCount());

        // The current page survives a new download of the edition's JSON.
        DatabaseHelper.setLastSelectedPageIndex(11, 1);
        Tasks.<Edition>persist(listener -> new PersistEditionJsonTask(11, listener), EDITION);
        assertEquals(1, DatabaseHelper.getLastSelectedPageIndex(11, 0));
        DatabaseHelper.setLastSelectedPageIndex(11, 2);
        // Index 2 is one past the last of the two pages (0 and 1); for this preview edition it
        // reads back as Edition.PAYMENT_PAGE_ID.
        assertEquals(Edition.PAYMENT_PAGE_ID, DatabaseHelper.getLastSelectedPageIndex(11, 0));
    }
}
