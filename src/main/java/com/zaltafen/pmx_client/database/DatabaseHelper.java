/*
 * Static facade over the ORMLite DAOs that the DatabaseAdapter singleton hands out, fetched anew
 * on every call through small private accessors. Most lookups go through three shared helpers,
 * queryForFirst, query and count. A SQLException there is logged and becomes null, an empty list
 * or 0, and the public id lookups turn null into their not-found exception. Category and edition
 * create-or-update, and setting the last page, read the stored row, merge the locally kept columns
 * into it and write it back inside inTransaction. Cover and image widget lists can be narrowed
 * further by what exists on disk.
 */
package com.zaltafen.pmx_client.database;

import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.SubscriptionTypeNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.edition.WidgetControl;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.ExternalLink;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.Subscription;
import com.zaltafen.pmx_client.views.hotzone.HotzoneView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Synchronous, static queries and writes on the DAOs of {@link DatabaseAdapter}. Query failures
 * are logged and give an empty result, or the not-found exception. Read-modify-write methods run
 * in a database transaction, so they are safe to call from several threads.
 */
public class DatabaseHelper {

    /**
     * Prefix for every error this class logs.
     */
    private static final String LOG_TAG = DatabaseHelper.class.getSimpleName();

    /**
     * Private constructor: the class is only a holder of static methods.
     */
    private DatabaseHelper() {
    }

    // Covers

    public static Cover getCover(long editionId) throws CoverNotFoundException {
        // Takes the first cover whose edition id column matches, in database order, if several
        // share it.
        Cover cover = queryForFirst(covers(), Cover.DB_COLUMN_EDITION_ID, editionId);
        if (cover == null) throw new CoverNotFoundException(editionId);
        return cover;
    }

    public static List<Cover> getCovers() {
        // Newest first: ascending is false on the published column.
        return query(covers(), null, null, Cover.DB_COLUMN_PUBLISHED_AT, false);
    }

    /**
     * Category id 0 stands for all covers.
     */
    public static List<Cover> getCoversOfCategory(long categoryId) {
        // Any other id filters on the category column and keeps the same newest-first order.
        return categoryId == Category.CATEGORY_ID_ALL ? getCovers()
                : query(covers(), Cover.DB_COLUMN_CATEGORY_ID, categoryId, Cover.DB_COLUMN_PUBLISHED_AT, false);
    }

    public static List<Cover> getPurchasedCovers() {
        // Purchased flag true, newest first.
        return query(covers(), Cover.DB_COLUMN_IS_PURCHASED, true, Cover.DB_COLUMN_PUBLISHED_AT, false);
    }

    public static List<Cover> getDownloadedCovers() {
        // Loads every cover, then filters in memory rather than in SQL.
        return filterDownloaded(getCovers());
    }

    public static List<Cover> getDownloadedCoversOfCategory(long categoryId) {
        return filterDownloaded(getCoversOfCategory(categoryId));
    }

    public static int getDownloadedCoversCount() {
        // Counts by loading and filtering every cover, so the cost grows with the number of
        // covers.
        return getDownloadedCovers().size();
    }

    /**
     * The download state is not stored: a cover counts as downloaded while its edition folder
     * exists.
     */
    private static List<Cover> filterDownloaded(List<Cover> covers) {
        List<Cover> downloaded = new ArrayList<>();
        for (Cover cover : covers) {
            // Refreshed before isDownloaded so the check reflects the current folder state, not a
            // value read from the row.
            cover.updateDownloadStatus();
            if (cover.isDownloaded()) downloaded.add(cover);
        }
        return downloaded;
    }

    public static boolean areCoversInDatabase() {
        // True as soon as the table holds one row.
        return covers().countOf() > 0;
    }

    /**
     * Writes only the flag, so a stale cover object cannot overwrite newer columns.
     */
    public static void setCoverNewBadge(Cover cover) {
        // The caller's object is cleared as well, so it matches the row without a reload.
        cover.mIsNew = false;
        try {
            UpdateBuilder<Cover, Integer> updateBuilder = covers().updateBuilder();
            updateBuilder.updateColumnValue(Cover.DB_COLUMN_IS_NEW_COVER, false);
            // Every cover row with this edition id loses the flag. If the update fails, only the
            // in-memory object is cleared.
            updateBuilder.where().eq(Cover.DB_COLUMN_EDITION_ID, cover.mEditionId);
            updateBuilder.update();
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: setCoverNewBadge ::" + e, e);
        }
    }

    public static String getLastCoverUrl() throws CoverNotFoundException {
        List<Cover> covers = getCovers();
        // An empty table throws with edition id 0, since no particular edition was asked for.
        if (covers.isEmpty()) throw new CoverNotFoundException(0);
        // Index 0 is the newest cover because getCovers sorts by published date, descending.
        return covers.get(0).mImageUrl;
    }

    /**
     * Amazon SKUs of all covers and subscription types.
     */
    public static Set<String> getAllAmazonProductIds() {
        // A set, so a SKU used by a cover and a subscription type appears once.
        Set<String> productIds = new HashSet<>();
        // queryForAll, since the order does not matter for a set.
        for (Cover cover : covers().queryForAll()) {
            // TextUtils.isEmpty is true for null and "", so covers without a SKU are skipped.
            if (!TextUtils.isEmpty(cover.mAmazonProductId)) productIds.add(cover.mAmazonProductId);
        }
        for (SubscriptionType type : getSubscriptionTypes()) {
            if (!TextUtils.isEmpty(type.mAmazonProductId)) productIds.add(type.mAmazonProductId);
        }
        return productIds;
    }

    // Categories, profile, subscriptions

    public static Category getCategory(long id) throws CategoryNotFoundException {
        Category category = queryForFirst(categories(), Category.DB_COLUMN_ID, id);
        if (category == null) throw new CategoryNotFoundException(id);
        return category;
    }

    /**
     * Includes the "all" category (id 0), which has the lowest weight and so comes first.
     */
    public static List<Category> getCategories() {
        // Ascending weight, so lighter categories come first.
        return query(categories(), null, null, Category.DB_COLUMN_WEIGHT, true);
    }

    public static long getCategoriesCount() {
        return categories().countOf();
    }

    public static boolean isCategoryInDatabase(long id) {
        // An id check by count, because the DAO key type does not match the long id.
        return count(categories(), Category.DB_COLUMN_ID, id) > 0;
    }

    /**
     * Keeps the local-only columns of the stored row: the initialized flag, and the paging and
     * URLs when the given category has none (the profile JSON carries no paging).
     */
    public static void createOrUpdateCategory(final Category category) {
        // The read of the stored row and the write happen in one transaction, so no other write
        // can land between them.
        inTransaction(categories(), new Runnable() {
            @Override
            public void run() {
                Category stored = queryForFirst(categories(), Category.DB_COLUMN_ID, category.mId);
                if (stored != null) {
                    // Once initialized always stays initialized: stored true and new false gives
                    // true.
                    category.mAreCoversInitialized |= stored.mAreCoversInitialized;
                    // Only 0 counts as unset: new 0 and stored 3 gives 3, while new 2 keeps 2. The
                    // total pages follow the same rule.
                    if (category.mCurrentPageNumber == 0) category.mCurrentPageNumber = stored.mCurrentPageNumber;
                    if (category.mTotalPages == 0) category.mTotalPages = stored.mTotalPages;
                    // Only null is replaced; an empty string from the new category is kept.
                    if (category.mCoversUrl == null) category.mCoversUrl = stored.mCoversUrl;
                    if (category.mNextCoversUrl == null) category.mNextCoversUrl = stored.mNextCoversUrl;
                }
                // Inserts when no row has this id, otherwise overwrites every column with the
                // merged object.
                categories().createOrUpdate(category);
            }
        });
    }

    public static void updateCategory(Category category) {
        // A plain update with no merge: every column is taken from the given object, and no row is
        // inserted when none matches.
        categories().update(category);
    }

    public static void createOrUpdateProfile(Profile profile) {
        DatabaseAdapter.getInstance().getProfileDao().createOrUpdate(profile);
    }

    public static List<SubscriptionType> getSubscriptionTypes() {
        // Database order, unlike the lists here that are sorted by position or weight.
        return DatabaseAdapter.getInstance().getSubscriptionTypesDao().queryForAll();
    }

    public static SubscriptionType getSubscriptionType(long id) throws SubscriptionTypeNotFoundException {
        SubscriptionType type = queryForFirst(DatabaseAdapter.getInstance().getSubscriptionTypesDao(), SubscriptionType.DB_COLUMN_ID, id);
        if (type == null) throw new SubscriptionTypeNotFoundException(id);
        return type;
    }

    /**
     * Google and Amazon subscriptions of the user.
     */
    public static List<Subscription> getUserSubscriptions() {
        List<Subscription> subscriptions = new ArrayList<>();
        // Google subscriptions come first, then Amazon, combined as their common Subscription
        // type.
        subscriptions.addAll(DatabaseAdapter.getInstance().getGoogleSubscriptionsDao().queryForAll());
        subscriptions.addAll(DatabaseAdapter.getInstance().getAmazonSubscriptionsDao().queryForAll());
        return subscriptions;
    }

    public static List<SpecialInterest> getSpecialInterests() {
        // Ascending position, the order in which the profile delivered them.
        return query(DatabaseAdapter.getInstance().getSpecialInterestsDao(), null, null, SpecialInterest.DB_COLUMN_POSITION, true);
    }

    public static boolean hasExternalLinks() {
        return DatabaseAdapter.getInstance().getExternalLinksDao().countOf() > 0;
    }

    public static List<ExternalLink> getExternalLinks() {
        // Ascending position, as for the special interests.
        return query(DatabaseAdapter.getInstance().getExternalLinksDao(), null, null, ExternalLink.DB_COLUMN_POSITION, true);
    }

    // Editions and pages

    public static Edition getEdition(long id) throws EditionNotFoundException {
        Edition edition = queryForFirst(editions(), Edition.DB_COLUMN_ID, id);
        if (edition == null) throw new EditionNotFoundException(id);
        return edition;
    }

    public static boolean isEditionInDatabase(long editionId) {
        return count(editions(), Edition.DB_COLUMN_ID, editionId) > 0;
    }

    /**
     * The edition JSON has no current page, so the stored one is carried over by its index (the
     * page objects are new).
     */
    public static void createOrUpdateEditionWithCurrentPage(final Edition edition) {
        inTransaction(editions(), new Runnable() {
            @Override
            public void run() {
                // Same transaction pattern as for categories: the stored row is read and the new
                // one written without a gap.
                Edition stored = queryForFirst(editions(), Edition.DB_COLUMN_ID, edition.mId);
                // A stored payment page takes priority over any page index. With no stored row, or
                // nothing set, the new edition keeps its own current page.
                if (stored != null && stored.isCurPagePayment()) {
                    edition.setCurrentPageToPayment();
                } else if (stored != null && stored.isCurrentPageSet()) {
                    // Passes 0 as the fallback; reaching this branch means the stored index is
                    // set.
                    edition.setCurrentPage(stored.getCurrentPageIndex(0));
                }
                editions().createOrUpdate(edition);
            }
        });
    }

    /**
     * @return Edition.PAYMENT_PAGE_ID when the payment page was selected
     */
    public static int getLastSelectedPageIndex(long editionId, int defaultIndex) {
        // An unknown edition gives the caller's default.
        Edition edition = queryForFirst(editions(), Edition.DB_COLUMN_ID, editionId);
        if (edition == null) return defaultIndex;
        // The payment check comes first. Otherwise the stored index is returned, with defaultIndex
        // as the fallback.
        return edition.isCurPagePayment() ? Edition.PAYMENT_PAGE_ID : edition.getCurrentPageIndex(defaultIndex);
    }

    public static void setLastSelectedPageIndex(final long editionId, final int pageIndex) {
        // Read-modify-write in a transaction. An unknown edition id changes nothing and raises no
        // error.
        inTransaction(editions(), new Runnable() {
            @Override
            public void run() {
                Edition edition = queryForFirst(editions(), Edition.DB_COLUMN_ID, editionId);
                if (edition != null) {
                    edition.setCurrentPage(pageIndex);
                    editions().update(edition);
                }
            }
        });
    }

    public static Page getPage(long pageId) throws PageNotFoundException {
        Page page = queryForFirst(pages(), Page.DB_COLUMN_ID, pageId);
        // This exception takes a message here, not the id constructor.
        if (page == null) throw new PageNotFoundException("No page found with id: " + pageId);
        return page;
    }

    public static List<Page> getPagesOfEdition(long editionId) {
        // Pages in ascending position, so the list follows the edition's page order.
        return query(pages(), Page.DB_COLUMN_EDITION_ID, editionId, Page.DB_COLUMN_POSITION, true);
    }

    public static long getPagesCountOfEdition(long editionId) {
        return count(pages(), Page.DB_COLUMN_EDITION_ID, editionId);
    }

    /**
     * Reads the edition through a subquery rather than Page.getEditionId(), which calls back here.
     */
    public static long getEditionIdOfPage(long pageId) throws EditionNotFoundException {
        Edition edition = null;
        try {
            // Subquery with one column, the edition id of the given page. For example, page 42 of
            // edition 7 leads to a select on editions where the id is in (7), which returns
            // edition 7.
            QueryBuilder<Page, Integer> pagesQB = pages().queryBuilder();
            pagesQB.selectColumns(Page.DB_COLUMN_EDITION_ID);
            pagesQB.where().eq(Page.DB_COLUMN_ID, pageId);
            edition = editions().queryBuilder().where().in(Edition.DB_COLUMN_ID, pagesQB).queryForFirst();
        } catch (SQLException e) {
            // Logged only. The null edition below then turns into EditionNotFoundException.
            Log.e(LOG_TAG, ":: getEditionIdOfPage ::" + e, e);
        }
        // Also thrown when the page itself does not exist, because the subquery is then empty.
        if (edition == null) throw new EditionNotFoundException();
        return edition.mId;
    }

    // Widgets and hotzones

    public static Widget getWidget(long id) throws WidgetNotFoundException {
        Widget widget = queryForFirst(widgets(), Widget.DB_COLUMN_ID, id);
        if (widget == null) throw new WidgetNotFoundException(id);
        return widget;
    }

    public static List<Widget> getWidgetsOfPage(long pageId) {
        // No ordering is given, so widgets come in database order.
        return query(widgets(), Widget.DB_COLUMN_PAGE_ID, pageId, null, true);
    }

    public static List<Widget> getImageWidgetsOfEdition(long editionId) {
        try {
            // Subquery with the ids of all pages of the edition.
            QueryBuilder<Page, Integer> pagesQB = pages().queryBuilder();
            pagesQB.selectColumns(Page.DB_COLUMN_ID);
            pagesQB.where().eq(Page.DB_COLUMN_EDITION_ID, editionId);

            QueryBuilder<Widget, Integer> widgetQB = widgets().queryBuilder();
            // The page-id subquery and the image-type test are combined with AND on the same Where
            // object.
            Where<Widget, Integer> where = widgetQB.where();
            where.and(
                    where.in(Widget.DB_COLUMN_PAGE_ID, pagesQB),
                    where.eq(Widget.DB_COLUMN_TYPE, Widget.KEY_IMAGE)
            );
            // Sorted by page id, so the images of one page stay together.
            widgetQB.orderBy(Widget.DB_COLUMN_PAGE_ID, true);
            return widgetQB.query();
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: getImageWidgetsOfEdition ::" + e, e);
            // An empty list on failure, the same as an edition without images.
            return new ArrayList<>();
        }
    }

    public static List<Widget> getImageWidgetsOnDiskOfEdition(long editionId) {
        List<Widget> widgetsOnDisk = new ArrayList<>();
        // A separate disk check per widget, after the database query.
        for (Widget widget : getImageWidgetsOfEdition(editionId)) {
            if (widget.hasResourceOnDisk()) widgetsOnDisk.add(widget);
        }
        return widgetsOnDisk;
    }

    public static List<WidgetControl> getWidgetControlsWithIconOfPage(long pageId) {
        try {
            QueryBuilder<Widget, Integer> widgetQB = widgets().queryBuilder();
            // Subquery with the ids of all widgets on the page.
            widgetQB.selectColumns(Widget.DB_COLUMN_ID);
            widgetQB.where().eq(Widget.DB_COLUMN_PAGE_ID, pageId);

            // Keeps controls of those widgets whose icon column is neither NULL nor the empty
            // string.
            Where<WidgetControl, Integer> where = DatabaseAdapter.getInstance().getWidgetControlsDao().queryBuilder().where();
            where.and(
                    where.in(WidgetControl.DB_COLUMN_WIDGET_ID, widgetQB),
                    where.isNotNull(WidgetControl.DB_COLUMN_ICON),
                    where.ne(WidgetControl.DB_COLUMN_ICON, "")
            );
            // query() on the Where runs the statement of the builder it came from.
            return where.query();
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: getWidgetControlsWithIconOfPage ::" + e, e);
            return new ArrayList<>();
        }
    }

    /**
     * One hotzone per widget control, plus a non-clickable video hotzone per video widget, which
     * places the inline video player.
     */
    public static List<HotzoneView> getHotzoneViewsOfPage(long pageId) {
        List<HotzoneView> hotzoneViews = new ArrayList<>();
        // Order follows the database order of widgets, then each widget's controls, with a video
        // widget's hotzone after its controls.
        for (Widget widget : getWidgetsOfPage(pageId)) {
            for (WidgetControl control : widget.getWidgetControls()) {
                hotzoneViews.add(HotzoneView.createHotzoneView(control));
            }
            if (widget.getType() == WidgetType.VIDEO) {
                hotzoneViews.add(HotzoneView.createVideoHotzoneView(widget));
            }
        }
        return hotzoneViews;
    }

    // Bookmarks

    public static List<Bookmark> getBookmarks() {
        return bookmarks().queryForAll();
    }

    public static long getBookmarksCount() {
        return bookmarks().countOf();
    }

    public static List<Bookmark> getBookmarksOfEdition(long editionId) {
        return query(bookmarks(), Bookmark.DB_COLUMN_EDITION_ID, editionId, null, true);
    }

    public static boolean isPageBookmarked(Page page) {
        return count(bookmarks(), Bookmark.DB_COLUMN_PAGE_ID, page.mId) > 0;
    }

    public static Bookmark createBookmark(Page page) throws EditionNotFoundException {
        // Looking up the edition may throw EditionNotFoundException before any row is created.
        Bookmark bookmark = new Bookmark(getEdition(page.getEditionId()), page);
        bookmarks().create(bookmark);
        return bookmark;
    }

    public static void deleteBookmark(Page page) throws PageNotFoundException, BookmarkNotFoundException, EditionNotFoundException {
        // Deletes every bookmark on the page. An exception from one stops the remaining ones.
        for (Bookmark bookmark : query(bookmarks(), Bookmark.DB_COLUMN_PAGE_ID, page.mId, null, true)) {
            deleteBookmark(bookmark);
        }
    }

    /**
     * Deletes the bookmark image first; the row is kept if that fails.
     */
    public static void deleteBookmark(Bookmark bookmark) throws PageNotFoundException, BookmarkNotFoundException, EditionNotFoundException {
        bookmark.deleteResource();
        bookmarks().delete(bookmark);
    }

    /**
     * Reads the page through a subquery rather than Bookmark.getPageId(), which calls back here.
     */
    public static long getPageIdOfBookmark(long bookmarkId) throws PageNotFoundException, BookmarkNotFoundException {
        // Checked first, so a missing bookmark gives BookmarkNotFoundException rather than
        // PageNotFoundException.
        if (count(bookmarks(), Bookmark.DB_COLUMN_ID, bookmarkId) == 0) {
            throw new BookmarkNotFoundException(bookmarkId);
        }
        Page page = null;
        try {
            QueryBuilder<Bookmark, Integer> bookmarkQB = bookmarks().queryBuilder();
            bookmarkQB.selectColumns(Bookmark.DB_COLUMN_PAGE_ID);
            bookmarkQB.where().eq(Bookmark.DB_COLUMN_ID, bookmarkId);
            // Same subquery pattern as getEditionIdOfPage: the bookmark's page id feeds an IN on
            // the pages table.
            page = pages().queryBuilder().where().in(Page.DB_COLUMN_ID, bookmarkQB).queryForFirst();
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: getPageIdOfBookmark ::" + e, e);
        }
        // Reached when the bookmark's page row is missing or the query failed.
        if (page == null) throw new PageNotFoundException("No page found for bookmark: " + bookmarkId);
        return page.mId;
    }

    // Query helpers

    private static RuntimeExceptionDao<Cover, Integer> covers() {
        // Each accessor asks the singleton again, so no DAO reference is kept in this class.
        return DatabaseAdapter.getInstance().getCoversDao();
    }

    private static RuntimeExceptionDao<Category, Integer> categories() {
        return DatabaseAdapter.getInstance().getCategoriesDao();
    }

    private static RuntimeExceptionDao<Edition, Integer> editions() {
        return DatabaseAdapter.getInstance().getEditionsDao();
    }

    private static RuntimeExceptionDao<Page, Integer> pages() {
        return DatabaseAdapter.getInstance().getPagesDao();
    }

    private static RuntimeExceptionDao<Widget, Integer> widgets() {
        return DatabaseAdapter.getInstance().getWidgetsDao();
    }

    private static RuntimeExceptionDao<Bookmark, Integer> bookmarks() {
        return DatabaseAdapter.getInstance().getBookmarksDao();
    }

    /**
     * The DAOs are keyed by Integer while the ids are long, hence a column query instead of
     * queryForId.
     */
    private static <T> T queryForFirst(RuntimeExceptionDao<T, Integer> dao, String column, long value) {
        try {
            // First matching row with no ordering; null when none matches or the query fails.
            return dao.queryBuilder().where().eq(column, value).queryForFirst();
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: queryForFirst ::" + e, e);
            return null;
        }
    }

    /**
     * A null column selects all rows; a null orderColumn keeps the database order.
     */
    private static <T> List<T> query(RuntimeExceptionDao<T, Integer> dao, String column, Object value,
                                     String orderColumn, boolean ascending) {
        try {
            QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();
            if (orderColumn != null) queryBuilder.orderBy(orderColumn, ascending);
            // The value is an Object, so this single helper takes both the boolean purchased flag
            // and long ids.
            if (column != null) queryBuilder.where().eq(column, value);
            return queryBuilder.query();
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: query ::" + e, e);
            // An empty list on failure, which callers cannot tell apart from no matches.
            return new ArrayList<>();
        }
    }

    private static <T> long count(RuntimeExceptionDao<T, Integer> dao, String column, long value) {
        try {
            // countOf on the builder counts only the rows that match the where clause.
            return dao.queryBuilder().where().eq(column, value).countOf();
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: count ::" + e, e);
            // 0 on failure, so the isXInDatabase checks then report false.
            return 0;
        }
    }

    /**
     * SQLite transactions serialise the whole read-modify-write; they nest inside a transaction
     * the caller already holds.
     */
    private static void inTransaction(RuntimeExceptionDao<?, Integer> dao, final Runnable task) {
        // The Runnable is adapted to the Callable that callBatchTasks takes. A runtime exception
        // thrown by the task passes out of this method.
        dao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() {
                task.run();
                return null;
            }
        });
    }
}
