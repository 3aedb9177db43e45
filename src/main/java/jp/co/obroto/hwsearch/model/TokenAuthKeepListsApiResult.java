package jp.co.obroto.hwsearch.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Keep lists from the server, with the status fields of every token auth call.
 */
public class TokenAuthKeepListsApiResult extends TokenAuthApiResult {

    @SerializedName("keep_lists")
    public ArrayList<FavoriteJob> favoriteJobs = new ArrayList<>();

    /**
     * Builds the display strings of each job from the raw values of the response.
     */
    public void updateDataByStrings() {
        // An empty list does nothing. Call this once the response has been parsed and before the
        // jobs are shown.
        for (FavoriteJob job : favoriteJobs) {
            job.updateDataByStrings();
        }
    }
}
