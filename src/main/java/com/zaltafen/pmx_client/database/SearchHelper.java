/*
 * Searches text widgets for a phrase and turns the matches into SearchResult objects, either
 * inside one edition or across all editions. The single-edition search runs synchronously against
 * the local database. The all-editions search asks the server when the network is available and
 * online search is enabled; otherwise, or after a server failure, it runs the local query on a
 * background task and reports through SearchListener. Every entry point first resets the shared
 * phrase, widget list and result list through initSearchHelper, and the later steps read those
 * fields. Local rows are found with a SQL LIKE filter, then rechecked case-insensitively against
 * their HTML-stripped text and enriched with cover data.
 */
package com.zaltafen.pmx_client.database;

import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.zaltafen.pmx_client.callables.persistence.PersistNextCoversCallable;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.interfaces.SearchListener;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.BufferedReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SearchHelper {

    public static final int MIN_SEARCH_PHRASE_LENGTH = 2;
    private static final String LOG_TAG = SearchHelper.class.getSimpleName();
    /**
     * Phrase of the current search, read when building the LIKE pattern, when rechecking the plain
     * text and when stamping each result.
     */
    private String mSearchPhrase = "";
    /**
     * Widgets from the latest local query; their positions in this list become the result ids.
     */
    private List<Widget> mTextWidgets = new ArrayList<>();
    /**
     * Collects local matches for one search and is emptied only by initSearchHelper.
     */
    private List<SearchResult> mSearchResults = new ArrayList<>();


    // Single Edition

    public List<SearchResult> getSearchResultsOfEdition(long editionId, String searchPhrase) {
        // SQL errors are logged and turned into an empty list, so callers never get the exception.
        try {
            initSearchHelper(searchPhrase);
            return querySearchInSingleEdition(editionId);
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: getSearchResultsOfEdition ::" + e, e);
            return new ArrayList<>();
        }
    }

    /**
     * Must run before each search, because addSearchResult only appends to mSearchResults and
     * would otherwise mix in the previous search's matches.
     */
    private void initSearchHelper(String searchPhrase) {
        mSearchPhrase = searchPhrase;
        mSearchResults.clear();
        mTextWidgets.clear();
    }

    /**
     * Restricts widgets to the edition by matching page_id against a subquery of that edition's
     * page ids, keeps only text widgets whose content matches the pattern, and orders them by page
     * id ascending.
     */
    private List<SearchResult> querySearchInSingleEdition(long editionId) throws SQLException {
        String preparedSearchPhrase = prepareSearchPhrase();

        QueryBuilder<Page, Integer> pagesQB = DatabaseAdapter.getInstance().getPagesDao().queryBuilder();
        QueryBuilder<Widget, Integer> widgetQB = DatabaseAdapter.getInstance().getWidgetsDao().queryBuilder();

        // The subquery must select the id column alone so that it can serve as the IN list for
        // page_id.
        pagesQB.selectColumns("id");
        pagesQB.where().eq("edition_id", editionId);

        // ORMLite's and(...) joins the three clauses built by in, eq and like into one AND
        // condition.
        Where<Widget, Integer> where = widgetQB.where();
        where.and(
                where.in("page_id", pagesQB),
                where.eq("type", "text"),
                where.like("content", preparedSearchPhrase)
        );

        widgetQB.orderBy("page_id", true);

        // Replaces the list with the query result, so later index lookups follow the query's page
        // order.
        mTextWidgets = widgetQB.query();

        return parseTextWidgetsToSearchResults();
    }

    /**
     * Wraps the phrase in % wildcards for a substring LIKE match, e.g. "tax" becomes "%tax%"; % or
     * _ inside the phrase itself also act as wildcards.
     */
    private String prepareSearchPhrase() {
        return "%" + mSearchPhrase + "%";
    }

    /**
     * Each widget index is handled on its own, so a widget whose cover, edition or page lookup
     * throws is logged and skipped without stopping the rest; the collected results are then
     * sorted ascending by id.
     */
    private List<SearchResult> parseTextWidgetsToSearchResults() {
        for (int index = 0; index < mTextWidgets.size(); index++) {
            tryAddSearchResult(index);
        }
        return Utils.sortById(mSearchResults, true);
    }

    private void tryAddSearchResult(int index) {
        try {
            addSearchResult(index);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryAddSearchResult ::" + e, e);
        }
    }

    /**
     * LIKE ran against the raw HTML, which can match tag names or markup, so the text is stripped
     * and tested again; e.g. the phrase "span" matches "<span>x</span>" in SQL, but the plain text
     * "x" drops it here.
     */
    private void addSearchResult(int index) throws CoverNotFoundException, EditionNotFoundException, PageNotFoundException {
        Widget widget = mTextWidgets.get(index);
        // Removing newlines joins the text on either side, so "foo\nbar" becomes "foobar" before
        // the phrase check.
        String articleText = Html.fromHtml(widget.mContent).toString()
                .replaceAll("\t", "")
                .replaceAll("\n", "");

        if (isSearchPhraseContained(articleText)) {
            SearchResult searchResult = createSearchResult(index, widget);
            searchResult.mArticleText = articleText;
            searchResult.mPagePosition = widget.getPagePosition();
            searchResult.mPageId = widget.getPageId();
            searchResult.mPageIndex = widget.getPageIndex();
            mSearchResults.add(searchResult);
        }
    }

    /**
     * Null or empty text never matches; lower-casing both sides makes the check case-insensitive
     * whatever the database's LIKE does.
     */
    private boolean isSearchPhraseContained(String articleText) {
        return !TextUtils.isEmpty(articleText) && articleText.toLowerCase().contains(mSearchPhrase.toLowerCase());
    }

    /**
     * resultId is the widget's position in mTextWidgets, which is the id that the final sort uses.
     */
    private SearchResult createSearchResult(int resultId, Widget widget) throws CoverNotFoundException, EditionNotFoundException, PageNotFoundException {
        SearchResult searchResult = new SearchResult(resultId, widget.getEditionId());
        searchResult.mSearchPhrase = mSearchPhrase;
        searchResult.mTextWidgetId = widget.mId;
        searchResult.mPageId = widget.getPageId();
        addCoverInfoToSearchResult(widget, searchResult);
        return searchResult;
    }

    /**
     * Copies the title, publish date and image URL from the edition's cover; a failed cover lookup
     * throws, so tryAddSearchResult adds no result for that widget.
     */
    private void addCoverInfoToSearchResult(Widget widget, SearchResult searchResult) throws CoverNotFoundException, EditionNotFoundException, PageNotFoundException {
        Cover cover = DatabaseHelper.getCover(widget.getEditionId());
        searchResult.mEditionTitle = cover.mTitle;
        searchResult.mEditionPublishedAt = cover.mPublishedAt;
        searchResult.mCoverImageUrl = cover.mImageUrl;
    }


    // All Editions

    public void searchInAllEditions(final String searchPhrase, final SearchListener searchListener) {
        // Resetting first ensures the phrase is set before either path, including server results,
        // which copy mSearchPhrase.
        initSearchHelper(searchPhrase);

        // Both conditions are needed for the server path; otherwise the search stays local.
        if (NetworkHelper.isNetworkAvailable() && PreferencesHelper.isOnlineSearchEnabled()) {
            searchInAllEditionsAtServer(searchPhrase, searchListener);
        } else {
            searchInAllEditionsOnDiskAsync(searchPhrase, searchListener);
        }
    }

    /**
     * If the API is not initialised, a long toast shows the exception message, and neither the
     * listener nor the local fallback is called.
     */
    private void searchInAllEditionsAtServer(final String searchPhrase, final SearchListener searchListener) {
        String searchPhraseJson = GsonHelper.parseSearchPhraseToJson(searchPhrase);

        try {
            sendSearchRequest(searchPhrase, searchListener, searchPhraseJson);
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
    }

    private void sendSearchRequest(final String searchPhrase, final SearchListener searchListener, String searchPhraseJson) throws ApiNotInitializedException {
        // On success the response is parsed in the background. On failure the listener first hears
        // of the online failure, and then the local search runs and later delivers
        // onSearchFinished.
        ServerHelper.sendSearchRequest(searchPhraseJson, new RequestListener<BufferedReader>() {
            @Override
            public void onResponse(BufferedReader responseReader, int statusCode) {
                handleSearchResultAsync(responseReader, searchListener);
            }

            @Override
            public void onResponseFailed(Exception e) {
                Log.e(LOG_TAG, ":: onResponseFailed :: search failed with phrase: " + searchPhrase, e);
                invokeSearchFailed(searchListener);
                searchInAllEditionsOnDiskAsync(searchPhrase, searchListener);
            }
        });
    }

    /**
     * A null listener is allowed and simply gets no callback.
     */
    private void invokeSearchFailed(SearchListener searchListener) {
        if (searchListener != null)
            searchListener.onOnlineSearchFailed();
    }

    /**
     * Parsing and persisting run in doInBackground, away from the main thread, and onPostExecute
     * hands the results to the listener afterwards.
     */
    private void handleSearchResultAsync(final BufferedReader responseReader, final SearchListener searchListener) {
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, List<SearchResult>>() {
            @Override
            protected List<SearchResult> doInBackground(Void... params) {
                return tryGetSearchResultsFromResponse(responseReader);
            }

            @Override
            protected void onPostExecute(List<SearchResult> searchResults) {
                super.onPostExecute(searchResults);
                invokeSearchFinished(searchResults, searchListener);
            }
        });
    }

    private void invokeSearchFinished(List<SearchResult> searchResults, SearchListener searchListener) {
        if (searchListener != null) {
            searchListener.onSearchFinished(searchResults);
        }
    }

    /**
     * Any parse or persistence error yields an empty list, so the listener gets onSearchFinished
     * with no results rather than a failure callback.
     */
    private ArrayList<SearchResult> tryGetSearchResultsFromResponse(BufferedReader responseReader) {
        try {
            return getSearchResultsFromResponse(responseReader);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getSearchResultsFromResponseIfPossible ::", e);
            return new ArrayList<>();
        }
    }

    /**
     * Covers are persisted before results are built; if persisting throws, the caller returns an
     * empty list.
     */
    private ArrayList<SearchResult> getSearchResultsFromResponse(BufferedReader responseReader) throws Exception {
        CoversContainer coversContainer = GsonHelper.parseCoversContainerFromReader(responseReader);
        List<Cover> covers = coversContainer.getCovers();
        persistCovers(covers);
        return getSearchResultsFromCovers(covers);
    }

    private void persistCovers(List<Cover> covers) throws Exception {
        PersistNextCoversCallable persistNextCoversCallable = new PersistNextCoversCallable(covers);
        persistNextCoversCallable.call();
    }

    /**
     * Flattens each cover's results into one list, keeping the covers' order.
     */
    private ArrayList<SearchResult> getSearchResultsFromCovers(List<Cover> covers) {
        ArrayList<SearchResult> searchResults = new ArrayList<>();

        for (Cover cover : covers) {
            searchResults.addAll(getSearchResultsFromCover(cover));
        }

        return searchResults;
    }

    /**
     * Server results arrive attached to their covers and are filled in from them. Ids run 0 to n-1
     * within each cover, so the same id can appear in different editions.
     */
    private ArrayList<SearchResult> getSearchResultsFromCover(Cover cover) {
        ArrayList<SearchResult> searchResults = new ArrayList<>();

        for (int id = 0; id < cover.mSearchResults.size(); id++) {
            SearchResult searchResult = cover.mSearchResults.get(id);
            searchResult.mEditionId = cover.mEditionId;
            searchResult.mId = id;
            searchResult.mSearchPhrase = mSearchPhrase;
            searchResult.mEditionTitle = cover.mTitle;
            searchResult.mEditionPublishedAt = cover.mPublishedAt;
            searchResult.mCoverImageUrl = cover.mImageUrl;
            // Converts the 1-based page position into a 0-based index, e.g. position 3 gives index
            // 2.
            searchResult.mPageIndex = searchResult.mPagePosition - 1;
            searchResults.add(searchResult);
        }

        return searchResults;
    }

    /**
     * Runs the local all-editions query in doInBackground and delivers its results to the listener
     * in onPostExecute.
     */
    private void searchInAllEditionsOnDiskAsync(final String searchPhrase, final SearchListener searchListener) {
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, List<SearchResult>>() {
            @Override
            protected List<SearchResult> doInBackground(Void... params) {
                return searchInAllEditionsOnDisk(searchPhrase);
            }

            @Override
            protected void onPostExecute(List<SearchResult> searchResults) {
                super.onPostExecute(searchResults);
                invokeSearchFinished(searchResults, searchListener);
            }
        });
    }

    /**
     * Resets the shared state again, now on the background thread; SQL errors are logged and give
     * an empty list.
     */
    private List<SearchResult> searchInAllEditionsOnDisk(String searchPhrase) {
        try {
            initSearchHelper(searchPhrase);
            return querySearchInAllEditions();
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: getSearchResultsOfEdition ::" + e, e);
            return new ArrayList<>();
        }
    }

    /**
     * Same query as the single-edition search but without the page subquery, so matches from every
     * edition come back ordered by page id.
     */
    private List<SearchResult> querySearchInAllEditions() throws SQLException {
        String preparedQuery = prepareSearchPhrase();

        QueryBuilder<Widget, Integer> widgetQB = DatabaseAdapter.getInstance().getWidgetsDao().queryBuilder();

        Where<Widget, Integer> where = widgetQB.where();
        where.and(
                where.eq("type", "text"),
                where.like("content", preparedQuery)
        );

        widgetQB.orderBy("page_id", true);

        mTextWidgets = widgetQB.query();

        return parseTextWidgetsToSearchResults();
    }
}
