/*
 * Binds search results into toolbar rows, each with a page headline and a prepared text excerpt on
 * alternating backgrounds. getView takes the context from the parent and resolves the row's holder
 * into the shared mHolder field. The setup helpers then fill that holder from the result at the
 * same position. setItems replaces the result list and triggers a rebind.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapts the list items for the search results.
 */
public class ToolbarSearchAdapter extends BaseToolbarAdapter<SearchResult> {

    private static final String LOG_TAG = ToolbarSearchAdapter.class.getSimpleName();

    /**
     * Holder of the row currently being bound, written by getViewAndInitHolder and read by the
     * setup helpers.
     */
    private ViewHolder mHolder;
    private List<SearchResult> mSearchResults = new ArrayList<>();
    /**
     * Taken from the parent on each getView; it stays null until the first call, so inflation and
     * string lookups depend on that call.
     */
    private Context mContext;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This must come before getViewAndInitHolder because inflating a new row uses mContext.
        initContext(parent);
        convertView = getViewAndInitHolder(convertView);
        setUpListItemLayout(position);

        return convertView;
    }

    private void initContext(ViewGroup parent) {
        mContext = parent.getContext();
    }

    private View getViewAndInitHolder(View convertView) {
        if (convertView == null) {
            convertView = inflateViewAndInitHolder();
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        return convertView;
    }

    private View inflateViewAndInitHolder() {
        View convertView;
        convertView = LayoutInflater.from(mContext).inflate(R.layout.search_results_list_item,
                                                            null);
        mHolder = new ViewHolder();
        mHolder.mSearchResultContainer = (RelativeLayout) convertView
                .findViewById(R.id.search_results_item_container);
        mHolder.mHeadline = (TextView) convertView.findViewById(R.id.search_results_item_headline);
        mHolder.mText = (TextView) convertView.findViewById(R.id.search_results_item_article_text);
        convertView.setTag(mHolder);

        return convertView;
    }

    private void setUpListItemLayout(int position) {
        SearchResult searchResult = mSearchResults.get(position);
        setUpBackground(position);
        setUpTexts(searchResult);
    }

    private void setUpBackground(int position) {
        // Even rows get the primary selector and odd rows the secondary one, so row 0 is primary
        // and neighbouring rows alternate.
        if (position % 2 == 0) {
            mHolder.mSearchResultContainer.setBackgroundResource(
                    R.drawable.list_item_primary_selector);
        } else {
            mHolder.mSearchResultContainer.setBackgroundResource(
                    R.drawable.list_item_secondary_selector);
        }
    }

    private void setUpTexts(SearchResult searchResult) {
        // The headline is the page string resource formatted with the result's page position, not
        // its row position.
        String resultHeadline = mContext.getString(R.string.page, searchResult.mPagePosition);
        mHolder.mHeadline.setText(resultHeadline);

        UiUtils.prepareTextViewForSearchResult(searchResult, mHolder.mText, 50);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the result's own mId, so it follows the result rather than the row
        // position.
        return mSearchResults.get(position).mId;
    }

    @Override
    public Object getItem(int position) {
        return mSearchResults.get(position);
    }

    @Override
    public int getCount() {
        return mSearchResults.size();
    }

    @Override
    public ToolbarAdapterType getAdapterType() {
        return ToolbarAdapterType.SEARCH;
    }

    @Override
    public boolean isEmpty() {
        return mSearchResults == null || mSearchResults.isEmpty();
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public int getToolbarIconId() {
        return R.id.toolbar_button_search;
    }

    @Override
    public void setItems(List<SearchResult> searchResults) {
        // The caller's list reference is kept as is, so later changes to that list appear at the
        // next rebind.
        mSearchResults = searchResults;
        notifyDataSetChanged();
    }

    /**
     * ViewHolder optimization pattern.
     */
    private class ViewHolder {
        public RelativeLayout mSearchResultContainer;
        public TextView mHeadline;
        public TextView mText;
    }
}
