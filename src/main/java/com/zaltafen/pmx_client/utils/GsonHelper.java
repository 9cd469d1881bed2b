/*
 * Converts between JSON and the app's model objects with Gson: readers and strings are parsed into
 * profiles, users, editions, covers, search results, receipts and server errors, and several
 * models are serialized back to JSON strings. Every method builds its own Gson instance, so the
 * class keeps no state and its methods can be called in any order. Two methods do more than a
 * single conversion: user parsing calls initSubscriptionUrlsFromJsonHalLinks on the result, and
 * download-URL parsing unwraps a response object to return one string.
 */
package com.zaltafen.pmx_client.utils;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zaltafen.pmx_client.models.ServerError;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.EditionDownloadResponse;
import com.zaltafen.pmx_client.models.inappbilling.GoogleReceipt;
import com.zaltafen.pmx_client.models.inappbilling.RestoreReceipt;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.search.SearchPhrase;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.models.user.User;

import java.io.BufferedReader;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Provides Gson parsing. Each method can throw Exception.
 */
public class GsonHelper {

    public static final String USER = "user";
    private static final String LOG_TAG = GsonHelper.class.getSimpleName();

    public static Profile parseProfileFromReader(BufferedReader bufferedReader) throws Exception {
        Gson gson = new Gson();
        return gson.fromJson(bufferedReader, Profile.class);
    }

    /**
     * Parses a user from the reader, then calls initSubscriptionUrlsFromJsonHalLinks on it before
     * returning, so the input must hold a JSON object because the result is used without a null
     * check. Gson does not close the reader; that stays with the caller.
     */
    public static User parseUserFromReader(BufferedReader bufferedReader) throws JSONException, JsonSyntaxException {
        Gson gson = new Gson();
        User user = gson.fromJson(bufferedReader, User.class);
        user.initSubscriptionUrlsFromJsonHalLinks();
        return user;
    }
    
    /**
     * Same steps as the reader overload but for an in-memory JSON string; malformed input still
     * raises JsonSyntaxException, which is unchecked.
     */
    public static User parseUserFromReader(String data) {
        Gson gson = new Gson();
        User user = gson.fromJson(data, User.class);
        user.initSubscriptionUrlsFromJsonHalLinks();
        return user;
    }

    public static Edition parseEditionFromReader(BufferedReader bufferedReader) throws Exception {
        Gson gson = new Gson();
        return gson.fromJson(bufferedReader, Edition.class);
    }
    
    public static Edition parseEditionFromReader(String data) {
        Gson gson = new Gson();
        return gson.fromJson(data, Edition.class);
    }

    public static String parseCoverToJson(Cover cover) {
        Gson gson = new Gson();
        return gson.toJson(cover);
    }

    /**
     * Pairs with parseCoverToJson: both use a default Gson, so a string written there reads back
     * here into a Cover.
     */
    public static Cover parseCoverFromJson(String data) {
        Gson gson = new Gson();
        return gson.fromJson(data, Cover.class);
    }

    public static String parseSearchResultToJson(SearchResult result) {
        Gson gson = new Gson();
        return gson.toJson(result);
    }
    
    public static SearchResult parseSearchResultFromJson(String jsonData) {
        Gson gson = new Gson();
        return gson.fromJson(jsonData, SearchResult.class);
    }

    public static CoversContainer parseCoversContainerFromReader(BufferedReader bufferedReader) throws Exception {
        Gson gson = new Gson();
        return gson.fromJson(bufferedReader, CoversContainer.class);
    }
    
    /**
     * Parses the whole EditionDownloadResponse but hands back only its edition JSON URL, so
     * callers never see the wrapper.
     */
    public static String parseEditionDownloadUrlFromReader(BufferedReader reader) throws Exception {
        Gson gson = new Gson();
        EditionDownloadResponse editionDownloadResponse = gson.fromJson(reader, EditionDownloadResponse.class);
        return editionDownloadResponse.getEditionJsonUrl();
    }

    public static String parseAmazonPurchaseResponseToJson(PurchaseResponse response) {
        Gson gson = new Gson();
        return gson.toJson(response);
    }
    
    /**
     * Wraps the receipt list in a RestoreReceipt so the output is the wrapper's JSON object rather
     * than a bare array.
     */
    public static String parsePurchaseReceiptsToJson(ArrayList<GoogleReceipt> inApps) {
        Gson gson = new Gson();
        return gson.toJson(new RestoreReceipt(inApps));
    }
    
    public static GoogleReceipt parseGoogleReceiptFromJson(String jsonData) {
        Gson gson = new Gson();
        return gson.fromJson(jsonData, GoogleReceipt.class);
    }
    
    public static ServerError parseServerErrorFromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, ServerError.class);
    }

    /**
     * Wraps the plain phrase in a SearchPhrase so it serializes as a JSON object instead of a
     * quoted string.
     */
    public static String parseSearchPhraseToJson(String searchPhrase) {
        Gson gson = new Gson();
        return gson.toJson(new SearchPhrase(searchPhrase));
    }

    /**
     * Serializes the SDK response by reflection over its fields, the same way as the
     * purchase-response method above.
     */
    public static String parseAmazonPurchaseUpdatesResponseToJson(PurchaseUpdatesResponse response) {
        Gson gson = new Gson();
        return gson.toJson(response);
    }
}
