/*
 * Holds one search hit: the matched text widget, its page and position, and the edition it belongs
 * to. Only four fields have JSON names; Gson matches the others by their Java field names.
 */
package com.zaltafen.pmx_client.models.search;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.models.AbstractDataObject;

import java.util.Date;

public class SearchResult extends AbstractDataObject {

    @SerializedName("widget_id")
    public long mTextWidgetId;

    @SerializedName("content")
    public String mArticleText;

    public String mCoverImageUrl;

    public int mPageIndex;

    @SerializedName("page_position")
    public int mPagePosition;

    @SerializedName("page_id")
    public long mPageId;

    public String mSearchPhrase;

    public Date mEditionPublishedAt;

    public String mEditionTitle;

    public long mId;

    public long mEditionId;

    /**
     * The int id is widened into the long mId field.
     */
    public SearchResult(int id, long editionId) {
        mId = id;
        mEditionId = editionId;
    }

    /**
     * Returns mEditionId rather than mId.
     */
    @Override
    public long getId() {
        return mEditionId;
    }
}
