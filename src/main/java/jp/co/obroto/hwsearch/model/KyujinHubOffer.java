/*
 * Models one job offer, filled either by the JSON constructor or by SerializedName mapping of
 * snake_case keys onto camelCase fields. getValue exposes every field as a String under the
 * camelCase names in fields, joining the two list fields with commas. getStartDateJPFormat turns
 * the yyyy-MM-dd start date into a Japanese-style date or a placeholder. No date conversion
 * happens while filling, so startDate keeps its raw form and can be formatted any number of times.
 */
package jp.co.obroto.hwsearch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KyujinHubOffer implements Serializable {

    // getValue で参照できるフィールド名の一覧
    public static final List<String> fields = Arrays.asList(
            "id",
            "title",
            "companyName", // company_name
            "workLocation", // work_location
            "cities",
            "salary",
            "salaryType", // salary_type
            "employmentTypes", // employment_types
            "coverUrls", // cover_urls
            "detailUrl", // detail_url
            "applyUrl", // apply_url
            "startDate" // start_date
    );

    /**
     * The scalar fields are null until set; the JSON constructor stores an empty string for each
     * absent key instead.
     */
    private String id;
    private String title;

    @SerializedName("company_name")
    private String companyName;

    @SerializedName("work_location")
    private String workLocation;

    private String cities;
    private String salary;

    @SerializedName("salary_type")
    private String salaryType;

    // The lists start empty, so an offer without the key reads as an empty list.
    @SerializedName("employment_types")
    private ArrayList<String> employmentTypes = new ArrayList<>();

    @SerializedName("cover_urls")
    private ArrayList<String> coverUrls = new ArrayList<>();

    @SerializedName("detail_url")
    private String detailUrl;

    @SerializedName("apply_url")
    private String applyUrl;

    @SerializedName("start_date")
    private String startDate;

    // region Getter
    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getWorkLocation() {
        return workLocation;
    }

    public String getCities() {
        return cities;
    }

    public String getSalary() {
        return salary;
    }

    public String getSalaryType() {
        return salaryType;
    }

    public ArrayList<String> getEmploymentTypes() {
        return employmentTypes;
    }

    public ArrayList<String> getCoverUrls() {
        return coverUrls;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getApplyUrl() {
        return applyUrl;
    }

    public String getStartDate() {
        return startDate;
    }
    // endregion Getter

    // region Setter
    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setWorkLocation(String workLocation) {
        this.workLocation = workLocation;
    }

    public void setCities(String cities) {
        this.cities = cities;
    }

    public void setSalary(String salary) {
        this.salary = salary;
    }

    public void setSalaryType(String salaryType) {
        this.salaryType = salaryType;
    }

    public void setEmploymentTypes(ArrayList<String> employmentTypes) {
        this.employmentTypes = employmentTypes;
    }

    public void setCoverUrls(ArrayList<String> coverUrls) {
        this.coverUrls = coverUrls;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public void setApplyUrl(String applyUrl) {
        this.applyUrl = applyUrl;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }
    // endregion Setter

    public KyujinHubOffer() {
    }

    /**
     * このインスタンスの生成時に、フィールドに値を詰める
     *
     * @param objKyujinHub JSON
     */
    public KyujinHubOffer(JSONObject objKyujinHub) {
        // Any JSONException, including a non-array employment_types or cover_urls, skips all
        // setters, so every field keeps its default: null, or an empty list for the two lists.
        try {
            // All values, the two arrays included, are collected in locals and assigned together
            // at the end, so partial data never reaches the fields.
            String identifier = objKyujinHub.has("id") ? objKyujinHub.getString("id") : "";
            String title = objKyujinHub.has("title") ? objKyujinHub.getString("title") : "";
            String companyName = objKyujinHub.has("company_name") ? objKyujinHub.getString("company_name") : "";
            String workLocation = objKyujinHub.has("work_location") ? objKyujinHub.getString("work_location") : "";
            String cities = objKyujinHub.has("cities") ? objKyujinHub.getString("cities") : "";
            String salary = objKyujinHub.has("salary") ? objKyujinHub.getString("salary") : "";
            String salaryType = objKyujinHub.has("salary_type") ? objKyujinHub.getString("salary_type") : "";
            String detailUrl = objKyujinHub.has("detail_url") ? objKyujinHub.getString("detail_url") : "";
            String applyUrl = objKyujinHub.has("apply_url") ? objKyujinHub.getString("apply_url") : "";
            String startDate = objKyujinHub.has("start_date") ? objKyujinHub.getString("start_date") : "";

            ArrayList<String> employmentTypes = new ArrayList<>();
            // An absent key gives an empty list; an element that getString cannot read raises
            // JSONException, which leaves every field at its default.
            if (objKyujinHub.has("employment_types")) {
                JSONArray types = objKyujinHub.getJSONArray("employment_types");
                for (int i = 0; i < types.length(); i++) {
                    employmentTypes.add(types.getString(i));
                }
            }

            ArrayList<String> coverUrls = new ArrayList<>();
            if (objKyujinHub.has("cover_urls")) {
                JSONArray urls = objKyujinHub.getJSONArray("cover_urls");
                for (int i = 0; i < urls.length(); i++) {
                    coverUrls.add(urls.getString(i));
                }
            }

            this.setId(identifier);
            this.setTitle(title);
            this.setCompanyName(companyName);
            this.setWorkLocation(workLocation);
            this.setCities(cities);
            this.setSalary(salary);
            this.setSalaryType(salaryType);
            this.setEmploymentTypes(employmentTypes);
            this.setCoverUrls(coverUrls);
            this.setDetailUrl(detailUrl);
            this.setApplyUrl(applyUrl);
            this.setStartDate(startDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts the camelCase names in fields, not the JSON keys, and the list must change together
     * with these cases. An unknown name gives an empty string, a known scalar name returns null if
     * never set, and a null fieldName throws NullPointerException.
     */
    public String getValue(String fieldName) {
        String value;
        switch (fieldName) {
            case "id":
                value = this.getId();
                break;
            case "title":
                value = this.getTitle();
                break;
            case "companyName":
                value = this.getCompanyName();
                break;
            case "workLocation":
                value = this.getWorkLocation();
                break;
            case "cities":
                value = this.getCities();
                break;
            case "salary":
                value = this.getSalary();
                break;
            case "salaryType":
                value = this.getSalaryType();
                break;
            case "employmentTypes":
                // Joins the entries with commas and no spaces, e.g. ["a","b"] gives "a,b".
                StringBuilder types = new StringBuilder("");
                String separator = "";
                // Reads the field directly, so a null list passed to setEmploymentTypes throws
                // NullPointerException here, while an empty list yields an empty string.
                for (String type : employmentTypes) {
                    types.append(separator).append(type);
                    separator = ",";
                }
                value = types.toString();
                break;
            case "coverUrls":
                // Joined the same way as the employment types; a URL that itself contains a comma
                // cannot be told apart from a separator in the result.
                StringBuilder urls = new StringBuilder("");
                String urlSeparator = "";
                for (String url : coverUrls) {
                    urls.append(urlSeparator).append(url);
                    urlSeparator = ",";
                }
                value = urls.toString();
                break;
            case "detailUrl":
                value = this.getDetailUrl();
                break;
            case "applyUrl":
                value = this.getApplyUrl();
                break;
            case "startDate":
                value = this.getStartDate();
                break;
            default:
                value = "";
                break;
        }

        return value;
    }

    /**
     * 就業開始日が"2021-09-01"の形式で
     * 入っているため、
     * それを日本式に"2021年9月1日"に変換する
     * 取得できなかった場合はUI表示上で"----年--月--日"のように扱う
     *
     * @return 日本式にフォーマットした日付
     */
    public String getStartDateJPFormat() {
        // startDate is null when the offer had no start_date or the constructor's parse failed.
        if (startDate == null || startDate.isEmpty()) {
            // Same placeholder as the parse-failure path below, so the display gets one form for
            // both missing and invalid dates.
            return "----\u5e74--\u6708--\u65e5";
        }

        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat dateFormatterJp = new SimpleDateFormat("yyyy\u5e74M\u6708d\u65e5");
            String myDate = getStartDate();
            // parse reads only a leading yyyy-MM-dd, so "2021-09-01T09:00" still parses. The
            // formatter is lenient by default, so "2021-9-1" is accepted and "2021-02-30" rolls
            // over to March 2, while "09/01/2021" throws and yields the placeholder.
            Date date = dateFormatter.parse(myDate);
            return dateFormatterJp.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return "----\u5e74--\u6708--\u65e5";
        }
    }

}
