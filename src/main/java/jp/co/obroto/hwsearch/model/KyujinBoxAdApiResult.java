/*
 * Holds one page of ad results: the JSON keys total and results map onto totalCount and ads
 * through SerializedName, while page, error and message map by name. taskResult is not read from
 * the body and is set by the caller. Once the list is filled, adjustData converts each ad's update
 * timestamp.
 */
package jp.co.obroto.hwsearch.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import jp.co.obroto.hwsearch.data.TaskResult;

public class KyujinBoxAdApiResult {
    private TaskResult taskResult;

    @SerializedName("total")
    private int totalCount;

    private int page;
    private String error;
    private String message;

    @SerializedName("results")
    private ArrayList<KyujinBoxAd> ads;

    public void setTaskResult(TaskResult taskResult) {
        this.taskResult = taskResult;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setAds(ArrayList<KyujinBoxAd> ads) {
        this.ads = ads;
    }

    /**
     * Zero counts, empty strings, an empty ad list and UNDEFINED are what remain when nothing else
     * sets a field.
     */
    public KyujinBoxAdApiResult() {
        totalCount = 0;
        page = 0;
        error = "";
        message = "";
        ads = new ArrayList<>();
        taskResult = TaskResult.UNDEFINED;
    }

    public TaskResult getTaskResult() {
        return taskResult;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getPage() {
        return page;
    }

    public String getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<KyujinBoxAd> getAds() {
        return ads;
    }

    /**
     * APIから取得したデータの時刻フォーマットを
     * UI表示のために変換する必要があるので、ここで行う
     */
    public void adjustData() {
        // Run once per fetched list: a second run re-parses dates that are already converted and
        // blanks every update value.
        for (KyujinBoxAd ad : this.ads) {
            ad.adjustUpdateDate();
        }
    }
}
