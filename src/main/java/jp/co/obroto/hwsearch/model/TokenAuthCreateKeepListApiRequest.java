package jp.co.obroto.hwsearch.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body for adding a job to the keep lists. The keys are those FavoriteJob reads back from
 * the keep list response, and the dates are sent as the job holds them.
 */
public class TokenAuthCreateKeepListApiRequest {

    /**
     * The field has no annotation, so it is sent as url. The delete request identifies the job by
     * this same key.
     */
    public String url;
    @SerializedName("job_source")
    public String jobSource;
    @SerializedName("job_title")
    public String jobTitle;
    @SerializedName("company_name")
    public String companyName;
    @SerializedName("job_type")
    public String jobType;
    @SerializedName("work_location")
    public String workLocation;
    @SerializedName("expire_date")
    public String expireDate;
    @SerializedName("open_date")
    public String openDate;
    @SerializedName("site_name")
    public String siteName;

    /**
     * The job's values are copied once, when this is built. Changes made to the job later are not
     * sent.
     */
    public TokenAuthCreateKeepListApiRequest(FavoriteJob job) {
        this.url = job.getUrl();
        this.jobSource = job.getJobSource();
        this.jobTitle = job.getJobTitle();
        this.companyName = job.getCompanyName();
        this.jobType = job.getJobType();
        this.workLocation = job.getWorkLocation();
        // The dates are passed through without any parsing or reformatting.
        this.expireDate = job.getExpireDate();
        this.openDate = job.getOpenDate();
        this.siteName = job.getSiteName();
    }
}
