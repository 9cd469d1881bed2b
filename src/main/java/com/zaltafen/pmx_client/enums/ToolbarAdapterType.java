package com.zaltafen.pmx_client.enums;

/**
 * The lists the reader toolbar can show.
 */
public enum ToolbarAdapterType {

    PAGE,
    BOOKMARK,
    IMAGE,
    SEARCH,
    /**
     * SHARING shows the special interests as social media entries.
     */
    SHARING

}
