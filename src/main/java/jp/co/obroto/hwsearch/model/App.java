/*
 * Models one app release record read from JSON and decides whether to remind the user to update.
 * Gson fills the fields by their serialized names. Versions the user has already run are kept as a
 * string set in default shared preferences. keepCurrentAppVersionIfNeeded adds the running version
 * to that set. shouldShowAppUpdateReminder asks for a reminder only for an active release whose
 * version is not in that set and whose release date is more than three days in the past.
 */
package jp.co.obroto.hwsearch.model;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import jp.co.obroto.hwsearch.data.SharedPreferencesKeyType;
import jp.co.obroto.hwsearch.helper.HWApplication;

/**
 * App. Representation of app release information.
 */

public class App {

    @SerializedName("app_id")
    private String appId;

    private String project;

    @SerializedName("os_type")
    private String osType;

    private String version;

    @SerializedName("release_date")
    private Date releaseDate;

    @SerializedName("force_update_version_code")
    private String forceUpdateVersionCode;

    /**
     * Defaults to false when the JSON has no value, so a record without a status never triggers a
     * reminder.
     */
    private boolean status = false;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setReleaseDate(Date releaseDate) {
        this.releaseDate = releaseDate;
    }

    public void setForceUpdateVersionCode(String forceUpdateVersionCode) {
        this.forceUpdateVersionCode = forceUpdateVersionCode;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    // region Get

    public String getAppId() {
        return appId;
    }

    public String getProject() {
        return project;
    }

    public String getOsType() {
        return osType;
    }

    public String getVersion() {
        return version;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public String getForceUpdateVersionCode() {
        return forceUpdateVersionCode;
    }

    public boolean isStatus() {
        return status;
    }

    // endregion

    // region Reminder

    public static void keepCurrentAppVersionIfNeeded() {
        // Reads the stored set, which is empty if the key has never been written, and writes only
        // when the running version is absent, so repeat calls cost one read.
        Set<String> appVersions = App.getAppVersions();

        if (!appVersions.contains("2.49.0")) {
            // The set returned by getStringSet must not be modified in place, so the new entry
            // goes into a copy, which is then written back; apply() saves asynchronously.
            Set<String> newAppVersions = new HashSet<>(appVersions);
            newAppVersions.add("2.49.0");

            PreferenceManager.getDefaultSharedPreferences(HWApplication.getAppContext())
                    .edit()
                    .putStringSet(SharedPreferencesKeyType.APP_VERSIONS.keyString(), newAppVersions)
                    .apply();
        }
    }

    /**
     * Returns an empty set instead of null when nothing is stored yet, so callers can call
     * contains directly.
     */
    private static Set<String> getAppVersions() {
        return PreferenceManager.getDefaultSharedPreferences(HWApplication.getAppContext())
                .getStringSet(SharedPreferencesKeyType.APP_VERSIONS.keyString(), new HashSet<String>());
    }

    public boolean shouldShowAppUpdateReminder() {
        // Every condition must hold: active status, a known release date, a non-empty version, and
        // a version that this device has not yet recorded as run.
        if (isStatus()
        && getReleaseDate() != null
        && !TextUtils.isEmpty(getVersion())
        && !getAppVersions().contains(getVersion())) {
            Date currentDate = new Date();
            long releaseDateTimeInMilliSeconds = getReleaseDate().getTime();

            long differenceBetweenCurrentDateAndReleaseDateInMilliSeconds = currentDate.getTime() - releaseDateTimeInMilliSeconds;
            // The constant is 259,200,000 ms, which is within int range. A release four days old
            // gives 345,600,000 ms, which is greater, so the result is true. A release exactly
            // three days old gives false.
            if (differenceBetweenCurrentDateAndReleaseDateInMilliSeconds > 3*24*60*60*1000) { // 3 days
                return true;
            }
        }
        return false;
    }

    // endregion

}
