package jp.co.obroto.hwsearch.model;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

import jp.co.obroto.hwsearch.helper.HwAuthManager;

/**
 * One self ad from the self ad server.
 */
public class SelfAd {

    // getValue で参照できるフィールド名の一覧
    public static final List<String> fields = Arrays.asList(
            "adId", // ad_id
            "mainText", // main_text
            "subText", // sub_text
            "prText" // pr_text
    );

    @SerializedName("ad_id")
    private String adId;

    @SerializedName("main_text")
    private String mainText;

    @SerializedName("sub_text")
    private String subText;

    @SerializedName("pr_text")
    private String prText;

    /**
     * The server's click URL for this ad: it records the click and leads to the ad's destination.
     */
    @SerializedName("click_url")
    private String clickUrl;

    public String getAdId() {
        return adId;
    }

    /**
     * An unknown name returns an empty string.
     */
    public String getValue(String fieldName) {
        // A null name throws NullPointerException, as any switch on a String does.
        switch (fieldName) {
            case "adId":
                return adId;
            case "mainText":
                return mainText;
            case "subText":
                return subText;
            case "prText":
                return prText;
            default:
                return "";
        }
    }

    /**
     * The click URL with the user and the keyword and place of the current search, so the click
     * is counted for the user and the destination can match the search.
     */
    public String getServerUrlForClickAndDestination(Bundle query) {
        // buildUpon keeps any query the click URL already has and appends uid after it.
        // appendQueryParameter encodes each value, so a keyword with spaces or Japanese text
        // arrives intact.
        Uri.Builder builder = Uri.parse(clickUrl).buildUpon()
                .appendQueryParameter("uid", HwAuthManager.getInstance().uid());
        // Only k1 and k2 are passed on. A key that is missing (getString gives null) or empty is
        // left out, so the URL never carries an empty k1= or k2=.
        for (String key : Arrays.asList("k1", "k2")) {
            String value = query.getString(key);
            if (!TextUtils.isEmpty(value)) {
                builder.appendQueryParameter(key, value);
            }
        }
        return builder.build().toString();
    }
}
