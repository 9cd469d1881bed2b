/*
 * Wraps one search phrase so that Gson writes it as an object with a single query field.
 */
package com.zaltafen.pmx_client.models.search;

import com.google.gson.annotations.SerializedName;

public class SearchPhrase {
    private static final String LOG_TAG = SearchPhrase.class.getSimpleName();

    @SerializedName("query")
    public String mPhrase;

    public SearchPhrase(String phrase) {
        mPhrase = phrase;
    }
}
