/*
 * Runs DatabaseHelper reads and writes off the calling thread. Each method wraps a single
 * DatabaseHelper call in an anonymous AutomaticInvokerTask, passes the caller's listener to the
 * task's constructor, and starts the task through Utils.executeBackgroundTask with an empty
 * argument array. The value returned from doInBackground is the task's result for that listener.
 * createBookmark and getEdition turn a caught failure into a null result. deleteBookmark logs
 * failures and returns null either way. The other methods catch nothing.
 */
package com.zaltafen.pmx_client.database;

import android.util.Log;

import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Utils;

import java.util.List;

public class AsyncDatabaseHelper {

    private static final String LOG_TAG = AsyncDatabaseHelper.class.getSimpleName();

    public static void isPageBookmarked(
            final Page page, AutomatikInvokerTaskListener<Boolean> listener) {
        Utils.executeBackgroundTask(
                new AutomaticInvokerTask<Boolean>(listener) {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // This runs on the background thread. Any exception from the query is not
                        // caught here.
                        return DatabaseHelper.isPageBookmarked(page);
                    }
                }, new Void[0]);
    }

    public static void getImageWidgetsOnDiskOfEdition(
            final long editionId, AutomatikInvokerTaskListener<List<Widget>> listener) {
        Utils.executeBackgroundTask(
                new AutomaticInvokerTask<List<Widget>>(listener) {
                    @Override
                    protected List<Widget> doInBackground(Void... params) {
                        // This queries only the image widgets of the edition that DatabaseHelper
                        // reports as on disk; getImageWidgetsOfEdition below is the unfiltered
                        // query.
                        return DatabaseHelper.getImageWidgetsOnDiskOfEdition(editionId);
                    }
                }, new Void[0]);
    }

    public static void getImageWidgetsOfEdition(
            final long editionId, AutomatikInvokerTaskListener<List<Widget>> listener) {
        Utils.executeBackgroundTask(
                new AutomaticInvokerTask<List<Widget>>(listener) {
                    @Override
                    protected List<Widget> doInBackground(Void... params) {
                        return DatabaseHelper.getImageWidgetsOfEdition(editionId);
                    }
                }, new Void[0]);
    }

    public static void getPagesOfEdition(
            final long editionId, AutomatikInvokerTaskListener<List<Page>> listener) {
        Utils.executeBackgroundTask(
                new AutomaticInvokerTask<List<Page>>(listener) {
                    @Override
                    protected List<Page> doInBackground(Void... params) {
                        return DatabaseHelper.getPagesOfEdition(editionId);
                    }
                }, new Void[0]);
    }

    public static void getBookmarksOfEdition(
            final long editionId, AutomatikInvokerTaskListener<List<Bookmark>> listener) {
        Utils.executeBackgroundTask(
                new AutomaticInvokerTask<List<Bookmark>>(listener) {
                    @Override
                    protected List<Bookmark> doInBackground(Void... params) {
                        return DatabaseHelper.getBookmarksOfEdition(editionId);
                    }
                }, new Void[0]);
    }

    public static void getLastSelectedPageIndex(
            final long editionId, final int defaultIndex, AutomatikInvokerTaskListener<Integer> listener) {
        Utils.executeBackgroundTask(
                new AutomaticInvokerTask<Integer>(listener) {
                    @Override
                    protected Integer doInBackground(Void... params) {
                        return DatabaseHelper.getLastSelectedPageIndex(editionId, defaultIndex);
                    }
                }, new Void[0]);
    }

    public static void setLastSelectedPageIndex(final long editionId, final int pageIndex) {
        Utils.executeBackgroundTask(
                new AutomaticInvokerTask<Void>(null) {
                    @Override
                    protected Void doInBackground(Void... params) {
                        DatabaseHelper.setLastSelectedPageIndex(editionId, pageIndex);
                        // The task needs a return value, and for Void that can only be null.
                        return null;
                    }
                }, new Void[0]);
    }

    public static void getSpecialInterests(
            AutomatikInvokerTaskListener<List<SpecialInterest>> listener) {
        Utils.executeBackgroundTask(
                new AutomaticInvokerTask<List<SpecialInterest>>(listener) {
                    @Override
                    protected List<SpecialInterest> doInBackground(Void... params) {
                        return DatabaseHelper.getSpecialInterests();
                    }
                }, new Void[0]);
    }

    public static void createBookmark(
            final Page page, AutomatikInvokerTaskListener<Bookmark> listener) {
        Utils.executeBackgroundTask(
                new AutomaticInvokerTask<Bookmark>(listener) {
                    @Override
                    protected Bookmark doInBackground(Void... params) {
                        Bookmark bookmark;
                        // Any Exception is logged with its stack trace and becomes a null result,
                        // so the listener must treat a null bookmark as a failed create.
                        try {
                            bookmark = DatabaseHelper.createBookmark(page);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, ":: createBookmark ::", e);
                            bookmark = null;
                        }
                        return bookmark;
                    }
                }, new Void[0]);
    }

    public static void deleteBookmark(
            final Page page, AutomatikInvokerTaskListener<Void> listener) {
        Utils.executeBackgroundTask(
                new AutomaticInvokerTask<Void>(listener) {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // Failures are logged only. The result is null whether the delete
                            // worked or not, so the listener cannot tell success from failure.
                            DatabaseHelper.deleteBookmark(page);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, ":: deleteBookmark ::", e);
                        }

                        return null;
                    }
                }, new Void[0]);
    }

    public static void getEdition(
            final long editionId, AutomatikInvokerTaskListener<Edition> listener) {
        Utils.executeBackgroundTask(
                new AutomaticInvokerTask<Edition>(listener) {
                    @Override
                    protected Edition doInBackground(Void... params) {
                        Edition edition;
                        try {
                            // Only EditionNotFoundException is caught, and only its message is
                            // logged. The listener gets null for a missing edition. Any other
                            // exception escapes doInBackground.
                            edition = DatabaseHelper.getEdition(editionId);
                        } catch (EditionNotFoundException e) {
                            Log.e(LOG_TAG, ":: getEdition ::" + e.getMessage());
                            edition = null;
                        }
                        return edition;
                    }
                }, new Void[0]);
    }

}
