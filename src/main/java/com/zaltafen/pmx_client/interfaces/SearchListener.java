/*
 * Callback receiving the list of search results, plus a separate call when the online search
 * fails.
 */
package com.zaltafen.pmx_client.interfaces;

import com.zaltafen.pmx_client.models.search.SearchResult;

import java.util.List;

public interface SearchListener {

    void onSearchFinished(List<SearchResult> editions);

    void onOnlineSearchFailed();

}
