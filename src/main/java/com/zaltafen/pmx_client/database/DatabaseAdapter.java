/*
 * Gives the whole process a single access point to the app's ORMLite SQLite database. getInstance
 * lazily builds one adapter. Its constructor creates the open helper over the application context,
 * then opens and closes a readable database once, which makes SQLiteOpenHelper run onCreate or
 * onUpgrade right away. Each get...Dao method lazily creates a RuntimeExceptionDao for one model
 * class and caches it in a field of the inner helper, so later calls return that same DAO object.
 * getWriteableDatabase exposes the raw SQLiteDatabase for work outside the DAOs.
 */
package com.zaltafen.pmx_client.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.edition.WidgetControl;
import com.zaltafen.pmx_client.models.profile.Advertising;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategoryId;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.ExternalLink;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.AmazonSubscription;
import com.zaltafen.pmx_client.models.user.GoogleSubscription;

import java.sql.SQLException;

public class DatabaseAdapter {

    private static final String LOG_TAG = DatabaseAdapter.class.getSimpleName();

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for an existing file. onUpgrade only logs
     * and alters no table.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * SQLiteOpenHelper opens the database file by this name, so a different name would open a
     * separate, freshly created database.
     */
    private static final String DATABASE_NAME = "pressmatrix_v2.db";

    /**
     * Created on the first getInstance call and then reused by every caller.
     */
    private static DatabaseAdapter mInstance;

    private final DatabaseOpenHelper mHelper;

    /**
     * The first call builds the helper and opens the database on the calling thread, so it can do
     * disk work, including creating every table.
     */
    public static DatabaseAdapter getInstance() {
        if (mInstance == null) {
            mInstance = new DatabaseAdapter();
        }
        return mInstance;
    }

    private DatabaseAdapter() {
        mHelper = new DatabaseOpenHelper(
                PMXApplication.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
        // getReadableDatabase forces the file to be created or upgraded now, rather than on first
        // DAO use. The returned handle is closed right away because only that side effect is
        // wanted.
        mHelper.getReadableDatabase().close();
    }

    /**
     * SQLiteOpenHelper hands back its open database if one is already open, and opens one
     * otherwise.
     */
    public SQLiteDatabase getWriteableDatabase() {
        return mHelper.getWritableDatabase();
    }

    /**
     * Every DAO getter follows this pattern: check the cached field, create it once through
     * getRuntimeExceptionDao, and return the cached DAO. RuntimeExceptionDao rethrows SQLException
     * as a RuntimeException, so callers are not forced to catch checked exceptions.
     */
    public RuntimeExceptionDao<Cover, Integer> getCoversDao() {
        if (mHelper.mCoversDao == null) {
            mHelper.mCoversDao = mHelper.getRuntimeExceptionDao(Cover.class);
        }
        return mHelper.mCoversDao;
    }

    public RuntimeExceptionDao<Category, Integer> getCategoriesDao() {
        if (mHelper.mCategoriesDao == null) {
            mHelper.mCategoriesDao = mHelper.getRuntimeExceptionDao(Category.class);
        }
        return mHelper.mCategoriesDao;
    }

    public RuntimeExceptionDao<SubscriptionType, Integer> getSubscriptionTypesDao() {
        if (mHelper.mSubscriptionTypesDao == null) {
            mHelper.mSubscriptionTypesDao = mHelper.getRuntimeExceptionDao(SubscriptionType.class);
        }
        return mHelper.mSubscriptionTypesDao;
    }

    public RuntimeExceptionDao<CategoryId, Integer> getCategoryIdsDao() {
        if (mHelper.mCategoryIdsDao == null) {
            mHelper.mCategoryIdsDao = mHelper.getRuntimeExceptionDao(CategoryId.class);
        }
        return mHelper.mCategoryIdsDao;
    }

    public RuntimeExceptionDao<SpecialInterest, Integer> getSpecialInterestsDao() {
        if (mHelper.mSpecialInterestsDao == null) {
            mHelper.mSpecialInterestsDao = mHelper.getRuntimeExceptionDao(SpecialInterest.class);
        }
        return mHelper.mSpecialInterestsDao;
    }

    public RuntimeExceptionDao<GoogleSubscription, Integer> getGoogleSubscriptionsDao() {
        if (mHelper.mGoogleSubscriptionsDao == null) {
            mHelper.mGoogleSubscriptionsDao =
                    mHelper.getRuntimeExceptionDao(GoogleSubscription.class);
        }
        return mHelper.mGoogleSubscriptionsDao;
    }

    public RuntimeExceptionDao<AmazonSubscription, Integer> getAmazonSubscriptionsDao() {
        if (mHelper.mAmazonSubscriptionsDao == null) {
            mHelper.mAmazonSubscriptionsDao =
                    mHelper.getRuntimeExceptionDao(AmazonSubscription.class);
        }
        return mHelper.mAmazonSubscriptionsDao;
    }

    public RuntimeExceptionDao<Profile, Integer> getProfileDao() {
        if (mHelper.mProfileDao == null) {
            mHelper.mProfileDao = mHelper.getRuntimeExceptionDao(Profile.class);
        }
        return mHelper.mProfileDao;
    }

    public RuntimeExceptionDao<Bookmark, Integer> getBookmarksDao() {
        if (mHelper.mBookmarksDao == null) {
            mHelper.mBookmarksDao = mHelper.getRuntimeExceptionDao(Bookmark.class);
        }
        return mHelper.mBookmarksDao;
    }

    public RuntimeExceptionDao<Edition, Integer> getEditionsDao() {
        if (mHelper.mEditionsDao == null) {
            mHelper.mEditionsDao = mHelper.getRuntimeExceptionDao(Edition.class);
        }
        return mHelper.mEditionsDao;
    }

    public RuntimeExceptionDao<Page, Integer> getPagesDao() {
        if (mHelper.mPagesDao == null) {
            mHelper.mPagesDao = mHelper.getRuntimeExceptionDao(Page.class);
        }
        return mHelper.mPagesDao;
    }

    public RuntimeExceptionDao<Widget, Integer> getWidgetsDao() {
        if (mHelper.mWidgetsDao == null) {
            mHelper.mWidgetsDao = mHelper.getRuntimeExceptionDao(Widget.class);
        }
        return mHelper.mWidgetsDao;
    }

    public RuntimeExceptionDao<WidgetControl, Integer> getWidgetControlsDao() {
        if (mHelper.mWidgetControlsDao == null) {
            mHelper.mWidgetControlsDao = mHelper.getRuntimeExceptionDao(WidgetControl.class);
        }
        return mHelper.mWidgetControlsDao;
    }

    public RuntimeExceptionDao<ExternalLink, Integer> getExternalLinksDao() {
        if (mHelper.mExternalLinksDao == null) {
            mHelper.mExternalLinksDao = mHelper.getRuntimeExceptionDao(ExternalLink.class);
        }
        return mHelper.mExternalLinksDao;
    }

    /**
     * The helper is a non-static inner class. Its private DAO fields are still reachable from the
     * outer class under Java's nested-class access rules, and that is how the getters above fill
     * and read them.
     */
    private class DatabaseOpenHelper extends OrmLiteSqliteOpenHelper {

        /**
         * Every cache starts as null and is filled only by the matching outer getter.
         */
        private RuntimeExceptionDao<Cover, Integer> mCoversDao = null;
        private RuntimeExceptionDao<Category, Integer> mCategoriesDao = null;
        private RuntimeExceptionDao<SubscriptionType, Integer> mSubscriptionTypesDao = null;
        private RuntimeExceptionDao<CategoryId, Integer> mCategoryIdsDao = null;
        private RuntimeExceptionDao<SpecialInterest, Integer> mSpecialInterestsDao = null;
        private RuntimeExceptionDao<GoogleSubscription, Integer> mGoogleSubscriptionsDao = null;
        private RuntimeExceptionDao<AmazonSubscription, Integer> mAmazonSubscriptionsDao = null;
        private RuntimeExceptionDao<Profile, Integer> mProfileDao = null;
        private RuntimeExceptionDao<Bookmark, Integer> mBookmarksDao = null;
        private RuntimeExceptionDao<Edition, Integer> mEditionsDao = null;
        private RuntimeExceptionDao<Page, Integer> mPagesDao = null;
        private RuntimeExceptionDao<Widget, Integer> mWidgetsDao = null;
        private RuntimeExceptionDao<WidgetControl, Integer> mWidgetControlsDao = null;
        private RuntimeExceptionDao<ExternalLink, Integer> mExternalLinksDao = null;

        public DatabaseOpenHelper(Context ctx, String name, SQLiteDatabase.CursorFactory factory, int version) {
            // R.raw.ormlite_config is passed as the config file resource, which lets ORMLite read
            // table setup from that file instead of scanning annotations at runtime.
            super(ctx, name, factory, version, R.raw.ormlite_config);
        }

        @Override
        public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
            try {
                TableUtils.createTable(connectionSource, Cover.class);
                TableUtils.createTable(connectionSource, Category.class);
                TableUtils.createTable(connectionSource, SubscriptionType.class);
                TableUtils.createTable(connectionSource, CategoryId.class);
                TableUtils.createTable(connectionSource, SpecialInterest.class);
                TableUtils.createTable(connectionSource, GoogleSubscription.class);
                TableUtils.createTable(connectionSource, AmazonSubscription.class);
                TableUtils.createTable(connectionSource, Profile.class);
                TableUtils.createTable(connectionSource, Bookmark.class);
                TableUtils.createTable(connectionSource, Edition.class);
                TableUtils.createTable(connectionSource, Page.class);
                TableUtils.createTable(connectionSource, Widget.class);
                TableUtils.createTable(connectionSource, WidgetControl.class);
                TableUtils.createTable(connectionSource, ExternalLink.class);
                TableUtils.createTable(connectionSource, Advertising.class);
            } catch (SQLException e) {
                Log.e(LOG_TAG, ":: onCreate ::" + e.getMessage(), e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
            // The upgrade only logs the two version numbers; the existing tables and rows are left
            // unchanged.
            Log.i(LOG_TAG, "upgrading database from " + oldVersion + " to " + newVersion);
        }
    }

}
