package com.zaltafen.pmx_client.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Error body of a failed request, {"errors": [message, ...]}.
 */
public class ServerError {

    /**
     * Null when the body has no "errors" key; may hold several messages.
     */
    @SerializedName("errors")
    public List<String> mErrors;
}
