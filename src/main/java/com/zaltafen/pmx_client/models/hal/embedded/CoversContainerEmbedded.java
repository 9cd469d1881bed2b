package com.zaltafen.pmx_client.models.hal.embedded;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.models.profile.Cover;

import java.util.List;

/**
 * HAL embedded data object of a covers page; the list is null when the key is missing.
 */
public class CoversContainerEmbedded {

    /**
     * The JSON key is "editions"; check for null before iterating.
     */
    @SerializedName("editions")
    public List<Cover> mCovers;

}
