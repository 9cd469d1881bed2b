/*
 * Holds the lists that Gson fills from the special_interests, subscription_types, categories and
 * external_links keys of a profile's embedded section. A key missing from the JSON leaves its list
 * null, not empty.
 */
package com.zaltafen.pmx_client.models.hal.embedded;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.ExternalLink;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;

import java.util.List;

public class ProfileEmbedded {

    @SerializedName("special_interests")
    public List<SpecialInterest> mSpecialInterests;
    @SerializedName("subscription_types")
    public List<SubscriptionType> mSubscriptionTypes;
    @SerializedName("categories")
    public List<Category> mCategories;
    @SerializedName("external_links")
    public List<ExternalLink> mExternalLinks;

}
