/*
 * Holds the four values that Gson writes into the body of a self ad impression request, all set by
 * the constructor.
 */
package jp.co.obroto.hwsearch.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body for one self ad impression.
 */
public class SelfAdImpressionsApiRequest {

    @SerializedName("api_key")
    public String apiKey;
    @SerializedName("app_id")
    public String appId;
    /**
     * With no annotation Gson uses the field name, so the key sent is uid.
     */
    public String uid;
    @SerializedName("ad_id")
    public String adId;

    public SelfAdImpressionsApiRequest(String apiKey, String appId, String uid, String adId) {
        this.apiKey = apiKey;
        this.appId = appId;
        this.uid = uid;
        this.adId = adId;
    }
}
