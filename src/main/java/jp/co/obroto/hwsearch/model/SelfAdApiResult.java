package jp.co.obroto.hwsearch.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Random;

/**
 * Wraps the self ad list response; the list starts empty so callers can read its size without a
 * null check.
 */
public class SelfAdApiResult {

    @SerializedName("self_ads")
    private ArrayList<SelfAd> selfAds = new ArrayList<>();

    public ArrayList<SelfAd> getSelfAds() {
        return selfAds;
    }

    /**
     * Returns null when there is no ad.
     */
    public SelfAd getAdRandomly() {
        if (selfAds.isEmpty()) {
            return null;
        }
        // nextInt(size) gives 0 to size - 1, so every ad is equally likely; with three ads each
        // has a one-in-three chance.
        return selfAds.get(new Random().nextInt(selfAds.size()));
    }
}
