/*
 * Filter modes for a listing: all, downloaded, purchased, bookmarks, categories or search results.
 */
package com.zaltafen.pmx_client.enums;

public enum FilterMode {

    ALL,
    DOWNLOADED,
    PURCHASED,
    BOOKMARKS,
    CATEGORIES,
    SEARCH_RESULTS

}
