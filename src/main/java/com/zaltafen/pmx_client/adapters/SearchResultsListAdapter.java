/*
 * Shows each search result as a striped row with its page number and a short text excerpt. Above
 * each run of results from one edition, a sticky header shows the cover, title and publishing
 * date. Rows and headers both read the same mSearchResults list by position, and getHeaderId
 * groups rows by edition.
 */
package com.zaltafen.pmx_client.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseImageAdapter;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;

import java.io.InvalidObjectException;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Kiosk search results in list order, under a sticky header per edition that shows its cover,
 * title and publishing date.
 */
public class SearchResultsListAdapter extends BaseImageAdapter implements StickyListHeadersAdapter {

    private static final String LOG_TAG = SearchResultsListAdapter.class.getSimpleName();
    /**
     * Text length handed to UiUtils for each row's excerpt.
     */
    private static final int RESULT_CHAR_COUNT = 100;

    private List<SearchResult> mSearchResults;
    private LayoutInflater mInflater;

    public SearchResultsListAdapter(StickyListHeadersListView listView, List<SearchResult> searchResults) {
        // The base gets the plain list that the sticky list view wraps; mContext used below comes
        // from the base.
        super(listView.getWrappedList());
        mSearchResults = searchResults;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Replaces the list and redraws rows and headers from it.
     */
    public void setSearchResults(List<SearchResult> searchResults) {
        mSearchResults = searchResults;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSearchResults.size();
    }

    @Override
    public SearchResult getItem(int position) {
        return mSearchResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the results' own ids, not positions.
        return mSearchResults.get(position).mId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so every field below is set again for each position.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.search_results_list_item, parent, false);
        }
        SearchResult searchResult = mSearchResults.get(position);
        // Alternating stripes, as in the reader's search list.
        convertView.findViewById(R.id.search_results_item_container).setBackgroundResource(position % 2 == 0
                ? R.drawable.list_item_primary_selector : R.drawable.list_item_secondary_selector);
        TextView headline = (TextView) convertView.findViewById(R.id.search_results_item_headline);
        // Headline is the "page" string filled with the result's page position.
        headline.setText(mContext.getString(R.string.page, searchResult.mPagePosition));
        UiUtils.prepareTextViewForSearchResult(searchResult,
                (TextView) convertView.findViewById(R.id.search_results_item_article_text), RESULT_CHAR_COUNT);
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.search_results_list_header, parent, false);
        }
        // Uses the result at this position, which the sticky list passes for the first row of each
        // header group.
        SearchResult searchResult = mSearchResults.get(position);
        ((NetworkImageView) convertView.findViewById(R.id.search_results_header_cover_image))
                .setImageUrl(searchResult.mCoverImageUrl, mImageLoader);
        ((TextView) convertView.findViewById(R.id.search_results_header_edition_title)).setText(searchResult.mEditionTitle);
        TextView publishedAt = (TextView) convertView.findViewById(R.id.search_results_header_published_at);
        // A date that cannot be formatted leaves the text empty, so a recycled header does not
        // keep the date of another edition.
        try {
            publishedAt.setText(Utils.formatDate(searchResult.mEditionPublishedAt));
        } catch (InvalidObjectException e) {
            Log.e(LOG_TAG, ":: getHeaderView ::" + e.getMessage());
            publishedAt.setText("");
        }
        return convertView;
    }

    /**
     * Results of one edition share a header; the list keeps the order it was given.
     */
    @Override
    public long getHeaderId(int position) {
        // Only adjacent results share a header, e.g. editions 5, 5, 7, 5 give three headers.
        return mSearchResults.get(position).mEditionId;
    }
}
