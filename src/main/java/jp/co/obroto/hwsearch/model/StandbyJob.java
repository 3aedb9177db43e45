/*
 * Builds a Standby ad from a JSON object and exposes its ten string values in two ways: through
 * the getters, and by name through getValue for code that walks the fields list. The switch in
 * getValue must use exactly the names in fields, or a listed name would fall to the empty default.
 * Serializable lets the whole job be stored or passed as one value.
 */
package jp.co.obroto.hwsearch.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * One Standby ad. The JSON keys are the names in fields; a missing key gives an empty string.
 */
public class StandbyJob implements Serializable {

    /**
     * Names accepted by getValue; each is also the id of the view that shows it.
     */
    public static final List<String> fields = Arrays.asList(
            "adUrl",
            "standbyDocumentID",
            "standbyDocumentUrl",
            "jobTitle",
            "companyName",
            "jobType",
            "salaryDisplayString",
            "location",
            "openDate",
            "siteName");

    /**
     * None of these is ever null after construction, because Android's optString falls back to an
     * empty string.
     */
    private String adUrl;
    private String standbyDocumentID;
    private String standbyDocumentUrl;
    private String jobTitle;
    private String companyName;
    private String jobType;
    private String salaryDisplayString;
    private String location;
    private String openDate;
    private String siteName;

    /**
     * Each JSON key equals its field name. optString also turns a non-string value into its string
     * form, so a number 12 is stored as "12".
     */
    public StandbyJob(JSONObject object) {
        adUrl = object.optString("adUrl");
        standbyDocumentID = object.optString("standbyDocumentID");
        standbyDocumentUrl = object.optString("standbyDocumentUrl");
        jobTitle = object.optString("jobTitle");
        companyName = object.optString("companyName");
        jobType = object.optString("jobType");
        salaryDisplayString = object.optString("salaryDisplayString");
        location = object.optString("location");
        openDate = object.optString("openDate");
        siteName = object.optString("siteName");
    }

    public String getAdUrl() {
        return adUrl;
    }

    public String getStandbyDocumentID() {
        return standbyDocumentID;
    }

    public String getStandbyDocumentUrl() {
        return standbyDocumentUrl;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getJobType() {
        return jobType;
    }

    public String getSalaryDisplayString() {
        return salaryDisplayString;
    }

    public String getLocation() {
        return location;
    }

    public String getOpenDate() {
        return openDate;
    }

    public String getSiteName() {
        return siteName;
    }

    /**
     * An unknown name returns an empty string.
     */
    public String getValue(String field) {
        // The match is exact and case-sensitive, as a switch on strings uses equals; a null name
        // throws NullPointerException here.
        switch (field) {
            case "adUrl":
                return getAdUrl();
            case "standbyDocumentID":
                return getStandbyDocumentID();
            case "standbyDocumentUrl":
                return getStandbyDocumentUrl();
            case "jobTitle":
                return getJobTitle();
            case "companyName":
                return getCompanyName();
            case "jobType":
                return getJobType();
            case "salaryDisplayString":
                return getSalaryDisplayString();
            case "location":
                return getLocation();
            case "openDate":
                return getOpenDate();
            case "siteName":
                return getSiteName();
            // Any other name ends here, so "jobtitle" in lower case gives "" and not the title.
            default:
                return "";
        }
    }
}
