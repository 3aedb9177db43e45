/*
 * Holds an offer search response: search_id and offers map to searchId and offers through
 * SerializedName, error and message map by name, and taskResult is set by the caller rather than
 * read from the body. Unlike the ad result, it has no step that adjusts its items after filling.
 */
package jp.co.obroto.hwsearch.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import jp.co.obroto.hwsearch.data.TaskResult;

public class KyujinHubApiResult {

    private TaskResult taskResult;

    @SerializedName("search_id")
    private String searchId;

    private String error;
    private String message;

    @SerializedName("offers")
    private ArrayList<KyujinHubOffer> offers;

    public void setTaskResult(TaskResult taskResult) {
        this.taskResult = taskResult;
    }

    public void setSearchId(String searchId) {
        this.searchId = searchId;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOffers(ArrayList<KyujinHubOffer> offers) {
        this.offers = offers;
    }

    /**
     * Empty strings, an empty offer list and UNDEFINED are the values left when nothing else sets
     * a field.
     */
    public KyujinHubApiResult() {
        searchId = "";
        error = "";
        message = "";
        offers = new ArrayList<>();
        taskResult = TaskResult.UNDEFINED;
    }

    public TaskResult getTaskResult() {
        return taskResult;
    }

    public String getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<KyujinHubOffer> getOffers() {
        return offers;
    }
}
