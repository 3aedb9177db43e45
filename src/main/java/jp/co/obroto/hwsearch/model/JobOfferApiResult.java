/*
 * Holds one page of job-search results: a task status, the total count, the page number, error and
 * message text, and the offers read from the "snippets" JSON array. adjustOfferData normalizes
 * every offer in place before the results are used.
 */
package jp.co.obroto.hwsearch.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import jp.co.obroto.hwsearch.data.TaskResult;

public class JobOfferApiResult {

    public void setTaskResult(TaskResult taskResult){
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

    public void setJobOffers(ArrayList<JobOffer> jobOffers) {
        this.jobOffers = jobOffers;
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

    public ArrayList<JobOffer> getJobOffers() {
        return jobOffers;
    }

    /**
     * Starts as UNDEFINED, and every other field also has a non-null default, so a response with
     * missing keys still produces usable values.
     */
    private TaskResult taskResult = TaskResult.UNDEFINED;
    @SerializedName("total_count")
    private int totalCount = 0;
    private int page = 0;
    private String error = "";
    private String message = "";
    @SerializedName("snippets")
    private ArrayList<JobOffer> jobOffers = new ArrayList<>();

    /**
     * Edits each offer in place. Because adjustJuriatsmei gives the same result when run again,
     * calling this twice does no harm, but every offer must have a non-null juriatsmei.
     */
    public void adjustOfferData() {
        for(JobOffer offer: jobOffers) {
            offer.adjustJuriatsmei();
        }
    }
}
