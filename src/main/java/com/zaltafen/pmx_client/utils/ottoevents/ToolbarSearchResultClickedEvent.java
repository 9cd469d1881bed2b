package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.search.SearchResult;

/**
 * Sent, when a search result in the toolbar list has been clicked.
 */
public class ToolbarSearchResultClickedEvent {

    /**
     * Sender and subscribers share the same SearchResult object; nothing here copies it.
     */
    public SearchResult mSearchResult;

    public ToolbarSearchResultClickedEvent(SearchResult searchResult) {
        mSearchResult = searchResult;
    }
}
