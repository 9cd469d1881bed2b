/*
 * Searches all editions for a phrase, shows the results in a sticky-header list, opens the tapped
 * result's edition, and forwards finished results to an optional listener. The phrase comes from
 * the constructor or from handleSearch(String), but a search only starts once the fragment is
 * added, either from onActivityCreated or from a later handleSearch call. SearchHelper reports
 * back through an anonymous SearchListener that stores the results, pushes them into the adapter,
 * scrolls to the top and closes the progress dialog doSearch opened. mSearchResults serves both
 * for display and for resolving a tap by its position.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.SearchResultsListAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.database.SearchHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.interfaces.SearchListener;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchResultsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String LOG_TAG = SearchResultsFragment.class.getSimpleName();
    /**
     * Results of the last finished search; null until the first search reports back, and indexed
     * by position in onItemClick.
     */
    private List<SearchResult> mSearchResults;
    private SearchResultsListAdapter mListAdapter;
    private StickyListHeadersListView mListView;
    /**
     * Phrase for the next search; a null or empty value blocks the search.
     */
    private String mSearchPhrase;
    /**
     * Optional outside listener told about each finished search; it may stay null.
     */
    private SearchListener mSearchListener;

    public SearchResultsFragment() {
    }

    public SearchResultsFragment(String searchPhrase) {
        // The phrase is only stored here; the search waits for onActivityCreated.
        mSearchPhrase = searchPhrase;
    }

    public void setSearchListener(SearchListener listener) {
        mSearchListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.search_results_fragment, container, false);
        if (view != null) {
            initViews(view);
        }
        return view;
    }

    protected void initViews(View view) {
        initListView(view);
    }

    private void initListView(View view) {
        mListView = (StickyListHeadersListView) view.findViewById(R.id.search_results_list);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter has to exist before the search starts, because the search callback writes
        // its results into it.
        initListAdapter();
        handleSearch();
    }

    private void initListAdapter() {
        final List<SearchResult> emptyList = new ArrayList<SearchResult>();
        // Starting with an empty list gives the list view an adapter before any results arrive.
        mListAdapter = new SearchResultsListAdapter(mListView, emptyList);
        mListView.setAdapter(mListAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tap position indexes mSearchResults directly, which matches the rows because the
        // same list was handed to the adapter.
        final SearchResult searchResult = mSearchResults.get(position);
        tryOpenEdition(searchResult);
        // Runs even when opening failed and was only logged.
        handleLogFlurryEvent(searchResult);
    }

    private void tryOpenEdition(SearchResult searchResult) {
        try {
            openEdition(searchResult);
        } catch (CoverNotFoundException e) {
            // A missing cover is only logged, so the tap opens nothing, though the analytics event
            // may still be sent.
            Log.e(LOG_TAG, ":: tryOpenEdition ::" + e, e);
        }
    }

    private void openEdition(SearchResult searchResult) throws CoverNotFoundException {
        final Cover cover = DatabaseHelper.getCover(searchResult.mEditionId);
        ActivityLauncher.launchArticleActivityBySearch(mContext, cover, searchResult);
    }

    private void handleLogFlurryEvent(SearchResult searchResult) {
        // Logs the download-start event only when the edition is not yet on disk, so opening it
        // from a search result needs a download.
        if (!FileHelper.isExisting(FileHelper.getPathToEdition(searchResult.mEditionId))) {
            final HashMap<String, String> parametersMap = new HashMap<String, String>();
            parametersMap.put("editionId", FlurryHelper.getEditionIdStringValue(searchResult.mEditionTitle, searchResult.mEditionId));
            FlurryHelper.logEvent("search_result_started_download", parametersMap);
        }
    }

    public void handleSearch(String searchPhrase) {
        // The phrase is replaced even if the search is then skipped, so a later onActivityCreated
        // searches the newest phrase.
        mSearchPhrase = searchPhrase;
        handleSearch();
    }

    private void handleSearch() {
        if (isAbleToSearch()) {
            doSearch();
        }
    }

    private boolean isAbleToSearch() {
        // Needs the fragment attached, so mContext and the dialog can be used, and a non-empty
        // phrase; a null or "" phrase skips the search.
        return isAdded() && !TextUtils.isEmpty(mSearchPhrase);
    }

    private void doSearch() {
        // The dialog stays up until onSearchFinished dismisses it.
        ProgressDialogHelper.show(mContext, false);
        new SearchHelper().searchInAllEditions(mSearchPhrase, createSearchListener());
        // Checked after the search has started, so without a network the search still runs and the
        // user just gets a toast.
        showToastIfNoNetwork();
    }

    private SearchListener createSearchListener() {
        return new SearchListener() {
            @Override
            public void onSearchFinished(List<SearchResult> searchResults) {
                mSearchResults = searchResults;
                mListAdapter.setSearchResults(mSearchResults);
                mListView.invalidateViews();
                // Runs after invalidateViews so the new rows show from their first entry.
                scrollToTop();
                // The outside listener hears of the results only after the list already shows
                // them.
                invokeSearchFinished();
                ProgressDialogHelper.dismiss();
            }

            @Override
            public void onOnlineSearchFailed() {
                // Only shows a toast; dismissing the dialog is left to onSearchFinished.
                toastLong(R.string.toast_search_timeout);
            }
        };
    }

    private void scrollToTop() {
        // Moves to row 0 only when there is at least one row.
        if (mListAdapter.getCount() > 0) {
            mListView.setSelection(0);
        }
    }

    private void invokeSearchFinished() {
        if (mSearchListener != null) {
            mSearchListener.onSearchFinished(mSearchResults);
        }
    }

    private void showToastIfNoNetwork() {
        if (!NetworkHelper.isNetworkAvailable()) {
            toastLong(R.string.toast_offline_search);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers with the event bus only between resume and pause.
        EventBusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusProvider.getInstance().unregister(this);
    }

}
