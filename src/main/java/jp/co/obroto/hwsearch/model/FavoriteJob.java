/*
 * Stores a job that the user saved as a favorite in the default Realm database, with the URL as
 * its key. Constructors build an entry from three sources: a search result, a second job source,
 * or an older keep-list item. Each stamps createdAt, and listings are sorted by that field.
 * JSON-built instances carry raw salary and date fields that Realm does not store, and
 * updateDataByStrings turns these into the stored display strings. save, delete and deleteAll each
 * open the default Realm and run one transaction.
 */
package jp.co.obroto.hwsearch.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.jp_co_obroto_hwsearch_model_FavoriteJobRealmProxyInterface;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.obroto.hwsearch.BeforeV220.KeepListHelper;
import jp.co.obroto.hwsearch.server.Exclude;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Favorite Job Entity Object.
 */

public class FavoriteJob extends RealmObject implements jp_co_obroto_hwsearch_model_FavoriteJobRealmProxyInterface {

    /**
     * Primary key, so two favorites cannot share a URL; copyToRealm in save fails for a URL that
     * is already stored.
     */
    @PrimaryKey
    private String url;

    @SerializedName("job_source")
    private String jobSource;

    @SerializedName("job_title")
    private String jobTitle;

    @SerializedName("company_name")
    private String companyName;

    @SerializedName("job_type")
    private String jobType;

    /**
     * The three salary fields are ignored by Realm and only hold values from JSON until
     * updateSalaryDisplayStringFromSalaryInfo turns them into salaryDisplayString.
     */
    @SerializedName("salary_lower_limit")
    @Ignore
    public int salaryLowerLimit;

    @SerializedName("salary_upper_limit")
    @Ignore
    public int salaryUpperLimit;

    @SerializedName("salary_type")
    @Ignore
    public String salaryType;

    /**
     * Stored form of the salary, either computed from the ignored salary fields or set directly by
     * the constructors.
     */
    @Exclude
    private String salaryDisplayString;

    @SerializedName("work_location")
    private String workLocation;

    /**
     * Stored display form of the expiry date, derived from expireDateString or copied from a
     * source object.
     */
    @Exclude
    private String expireDate;

    @SerializedName("expire_date")
    @Ignore
    public String expireDateString;

    @Exclude
    private String openDate;

    @SerializedName("open_date")
    @Ignore
    public String openDateString;

    @SerializedName("site_name")
    private String siteName;

    @SerializedName("created_at")
    private Date createdAt;

    /**
     * Each accessor goes through realmSet$/realmGet$ so that a managed proxy subclass, which
     * overrides those methods, reads and writes the database; for an unmanaged instance they touch
     * the plain fields.
     */
    public void setUrl(String url) {
        realmSet$url(url);
    }

    public void setJobSource(String jobSource) {
        realmSet$jobSource(jobSource);
    }

    public void setJobTitle(String jobTitle) {
        realmSet$jobTitle(jobTitle);
    }

    public void setCompanyName(String companyName) {
        realmSet$companyName(companyName);
    }

    public void setJobType(String jobType) {
        realmSet$jobType(jobType);
    }

    public void setSalaryDisplayString(String salaryDisplayString) {
        realmSet$salaryDisplayString(salaryDisplayString);
    }

    public void setWorkLocation(String workLocation) {
        realmSet$workLocation(workLocation);
    }

    public void setExpireDate(String expireDate) {
        realmSet$expireDate(expireDate);
    }

    public void setOpenDate(String openDate) {
        realmSet$openDate(openDate);
    }

    public void setSiteName(String siteName) {
        realmSet$siteName(siteName);
    }

    public void setCreatedAt(Date createdAt) {
        realmSet$createdAt(createdAt);
    }

    public String getUrl() {
        return realmGet$url();
    }

    public String getJobSource() {
        return realmGet$jobSource();
    }

    public String getJobTitle() {
        return realmGet$jobTitle();
    }

    public String getCompanyName() {
        return realmGet$companyName();
    }

    public String getJobType() {
        return realmGet$jobType();
    }

    public String getSalaryDisplayString() {
        return realmGet$salaryDisplayString();
    }

    public String getWorkLocation() { return realmGet$workLocation(); }

    public String getExpireDate() {
        return realmGet$expireDate();
    }

    public String getOpenDate() {
        return realmGet$openDate();
    }

    public String getSiteName() {
        return realmGet$siteName();
    }

    public Date getCreatedAt() {
        return realmGet$createdAt();
    }

    /**
     * Returns every stored favorite, newest createdAt first.
     */
    public static RealmResults<FavoriteJob> getAllFavoriteJobs() {
        try(Realm realm = Realm.getDefaultInstance()) {
            return realm.where(FavoriteJob.class).sort("createdAt", Sort.DESCENDING).findAll();
        }
    }

    public static void deleteAll() {
        // need to declare as a final variable to be used inside anonymous class
        final RealmResults<FavoriteJob> results = getAllFavoriteJobs();

        // Deletes the whole result set in one transaction, so either every favorite is removed or
        // none is.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    results.deleteAllFromRealm();
                }
            });
        }
    }

    /**
     * Call this after Gson has filled the ignored fields. Each step returns early on missing input
     * and keeps the current stored value.
     */
    public void updateDataByStrings() {
        // compute additional information from original data
        updateSalaryDisplayStringFromSalaryInfo();
        updateExpireDateByString();
        updateOpenDateByString();
    }

    private void updateSalaryDisplayStringFromSalaryInfo() {
        // if no salary information then don't update
        if (TextUtils.isEmpty(salaryType) || salaryLowerLimit == 0 || salaryUpperLimit == 0) {
            return;
        }
        // The %,d pattern groups digits by the default locale. In an English or Japanese locale,
        // type T with limits 180000 and 250000 gives "T 180,000円 〜 250,000円".
        String lowerLimit = String.format(Locale.getDefault(), "%,d", salaryLowerLimit);
        String upperLimit = String.format(Locale.getDefault(), "%,d", salaryUpperLimit);
        String salaryDisplayStr = salaryType + " " + lowerLimit + "円 〜 " + upperLimit + "円";
        setSalaryDisplayString(salaryDisplayStr);
    }

    private void updateExpireDateByString() {
        // return if empty
        if (TextUtils.isEmpty(expireDateString)) {
            return;
        }
        // Only a string with exactly three hyphen-separated parts is converted. "Y-M-D" becomes
        // "Y年M月D日", and any other shape leaves expireDate unchanged.
        String[] dateNumbers = expireDateString.split("-");
        if (dateNumbers.length == 3) {
            setExpireDate(dateNumbers[0] + "年" + dateNumbers[1] + "月" + dateNumbers[2] + "日");
        }
    }

    private void updateOpenDateByString() {
        // return if empty
        if (TextUtils.isEmpty(openDateString)) {
            return;
        }
        String[] dateNumbers = openDateString.split("-");
        // Uses the same three-part rule as the expiry date, applied to openDateString.
        if (dateNumbers.length == 3) {
            setOpenDate(dateNumbers[0] + "年" + dateNumbers[1] + "月" + dateNumbers[2] + "日");
        }
    }

    /**
     * Copies this unmanaged instance into Realm inside a transaction. The managed copy is not
     * returned, so this object stays unmanaged afterwards.
     */
    public void save() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealm(FavoriteJob.this);
                }
            });
        }
    }

    /**
     * deleteFromRealm works only on a managed object, so call this on an instance obtained from
     * Realm, such as an element of getAllFavoriteJobs, and not on a newly constructed one.
     */
    public void delete() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    FavoriteJob.this.deleteFromRealm();
                }
            });
        }
    }

    /**
     * Builds a body that carries only the URL key. If put throws JSONException, the trace is
     * printed and the object is returned without that key.
     */
    public JSONObject getDeleteJson() {
        JSONObject values = new JSONObject();
        try {
            values.put("url", getUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Lists the eleven stored field names in declaration order. The ignored JSON-only fields are
     * left out.
     */
    public final static List<String> fields = Arrays.asList(
            "url",
            "jobSource",
            "jobTitle",
            "companyName",
            "jobType",
            "salaryDisplayString",
            "workLocation",
            "expireDate",
            "openDate",
            "siteName",
            "createdAt");

    /**
     * Realm needs a no-argument constructor. When the instance is a generated proxy, its object
     * context must be injected before any accessor is used.
     */
    public FavoriteJob() {
        // required by realm
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Builds a favorite from a search result with source "hw". openDate and siteName stay unset.
     */
    public FavoriteJob (JobOffer jobOffer){
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        setUrl(jobOffer.getUrl());
        setJobSource("hw");
        setJobTitle(jobOffer.getSksu());
        setCompanyName(jobOffer.getCorp_name());
        setJobType(jobOffer.getKoyokeitai_n());
        // The salary text is concatenated as-is, with no grouping. Parts A, B and C give "A B円 〜
        // C円", and a null part appears as the text "null".
        setSalaryDisplayString(jobOffer.getChgnkeitai_n()
                + " " + jobOffer.getSikg_aplusbkagen()
                + "円 〜 "
                + jobOffer.getSikg_aplusbjgn()
                + "円");
        setWorkLocation(jobOffer.getWork_area());
        setExpireDate(jobOffer.getKjyukoymd());
        setCreatedAt(new Date());
    }

    /**
     * Builds a favorite with source "standby". The document URL is the key, and the expiry date
     * stays unset.
     */
    public FavoriteJob(StandbyJob standbyJob) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        setUrl(standbyJob.getStandbyDocumentUrl());
        setJobSource("standby");
        setJobTitle(standbyJob.getJobTitle());
        setCompanyName(standbyJob.getCompanyName());
        setJobType(standbyJob.getJobType());
        setSalaryDisplayString(standbyJob.getSalaryDisplayString());
        setWorkLocation(standbyJob.getLocation());
        setOpenDate(standbyJob.getOpenDate());
        setSiteName(standbyJob.getSiteName());
        setCreatedAt(new Date());
    }

    // Constructor to migrate old keep data to favorite data. Fill in only necessary fields
    public FavoriteJob(KeepListHelper.KeepItem item) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // The key is a fixed URL prefix followed by kjno, so the same kjno always produces the
        // same key.
        String url = "https://www.job-portal.example/%E6%B1%82%E4%BA%BA/id:" + item.kjno;
        setUrl(url);
        setJobSource("hw");
        setJobTitle(item.sksu);
        setCompanyName(item.corp_name);
        // The keep item has no job type, salary or location, so these are stored as empty strings
        // rather than null.
        setJobType("");
        setSalaryDisplayString("");
        setWorkLocation("");
        setExpireDate(item.kjyukoymd);
        setCreatedAt(new Date());
    }

    /**
     * Plain field accessors used when the object is unmanaged. A managed proxy overrides every one
     * of them.
     */
    @Override
    public String realmGet$companyName() {
        return companyName;
    }

    @Override
    public Date realmGet$createdAt() {
        return createdAt;
    }

    @Override
    public String realmGet$expireDate() {
        return expireDate;
    }

    @Override
    public String realmGet$jobSource() {
        return jobSource;
    }

    @Override
    public String realmGet$jobTitle() {
        return jobTitle;
    }

    @Override
    public String realmGet$jobType() {
        return jobType;
    }

    @Override
    public String realmGet$openDate() {
        return openDate;
    }

    @Override
    public String realmGet$salaryDisplayString() {
        return salaryDisplayString;
    }

    @Override
    public String realmGet$siteName() {
        return siteName;
    }

    @Override
    public String realmGet$url() {
        return url;
    }

    @Override
    public String realmGet$workLocation() {
        return workLocation;
    }

    @Override
    public void realmSet$companyName(String companyName) {
        this.companyName = companyName;
    }

    @Override
    public void realmSet$createdAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public void realmSet$expireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    @Override
    public void realmSet$jobSource(String jobSource) {
        this.jobSource = jobSource;
    }

    @Override
    public void realmSet$jobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    @Override
    public void realmSet$jobType(String jobType) {
        this.jobType = jobType;
    }

    @Override
    public void realmSet$openDate(String openDate) {
        this.openDate = openDate;
    }

    @Override
    public void realmSet$salaryDisplayString(String salaryDisplayString) {
        this.salaryDisplayString = salaryDisplayString;
    }

    @Override
    public void realmSet$siteName(String siteName) {
        this.siteName = siteName;
    }

    @Override
    public void realmSet$url(String url) {
        this.url = url;
    }

    @Override
    public void realmSet$workLocation(String workLocation) {
        this.workLocation = workLocation;
    }
}
