/*
 * Holds one user's job-search profile as a Realm record keyed by the signed-in uid, together with
 * static lookup tables and formatters that turn stored codes into display text. Instances come
 * from getCurrentUserProfile, which returns the stored record or a fresh unsaved one carrying the
 * current uid. save, update, updateJobClassLargeCds and delete then write through short-lived
 * default Realm instances inside transactions. generateParams builds JSON parameters,
 * generateQuery builds a search Bundle that prefers desired values over current ones, and
 * generateUnmanagedCopy detaches a record and fills desiredPlaceIds. Job-class codes and labels
 * depend on a remote-config flag, so the same stored code can resolve differently when that flag
 * changes.
 */
package jp.co.obroto.hwsearch.model;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.obroto.hwsearch.helper.HWRemoteConfig;
import jp.co.obroto.hwsearch.helper.HwAuthManager;
import jp.co.obroto.hwsearch.helper.MyHelper;
import jp.co.obroto.hwsearch.server.Exclude;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * プロフィールの項目と、その初期化、保存、更新、削除、照会等の操作をこのClassで定義する。
 */
public class Profile extends RealmObject {
    // 雇用形態の名前（インデックスが雇用形態のコード）
    public static final List<String> jobTypeNames = Arrays.asList("正社員", "短時間正社員", "パート", "アルバイト", "派遣社員", "契約社員など");
    /**
     * Each pair is an industry code and its label; getIndustry and convertIndustryCdToName search
     * this list linearly by the first element, so codes must stay unique.
     */
    public static final List<Pair<String, String>> industryList = Arrays.asList(
                    new Pair<>("A", "農業，林業"),
                    new Pair<>("B", "漁業"),
                    new Pair<>("C", "鉱業，採石業，砂利採取業"),
                    new Pair<>("D", "建設業"),
                    new Pair<>("E", "製造業"),
                    new Pair<>("F", "電気・ガス・熱供給・水道業"),
                    new Pair<>("G", "情報通信業"),
                    new Pair<>("H", "運輸業，郵便業"),
                    new Pair<>("I", "卸売業・小売業"),
                    new Pair<>("J", "金融業・保険業"),
                    new Pair<>("K", "不動産業，物品賃貸業"),
                    new Pair<>("L", "学術研究，専門・技術サービス業"),
                    new Pair<>("M", "宿泊業，飲食サービス業"),
                    new Pair<>("N", "生活関連サービス業，娯楽業"),
                    new Pair<>("O", "教育，学習支援業"),
                    new Pair<>("P", "医療，福祉"),
                    new Pair<>("Q", "複合サービス事業"),
                    new Pair<>("R", "サービス業（他に分類されないもの）"),
                    new Pair<>("S", "公務（他に分類されるものを除く）"),
                    new Pair<>("T", "分類不能の産業"));

    /**
     * Primary key, so copyToRealmOrUpdate overwrites any stored record with the same uid; every
     * query here matches it against HwAuthManager's current uid.
     */
    @PrimaryKey
    @Exclude
    public String uid;

    /**
     * 0 means unset; 1 and 2 are the only ids that getGenderName and getGenderId map to labels.
     */
    @SerializedName("gender_id")
    public int genderId;
    /**
     * 0 is treated as "not entered" by isProfileValid.
     */
    public int age;

    /**
     * Either an index 0 to 5 into jobTypeNames or Query.JOB_TYPE_NONE, which the constructor sets
     * as the default.
     */
    @SerializedName("current_job_type")
    public int currentJobType;
    /**
     * 0 to 3 select the monthly, daily, hourly and yearly labels in getSalaryText;
     * Query.SALARY_TYPE_NONE is the unset default.
     */
    @SerializedName("current_salary_type")
    public int currentSalaryType;
    @SerializedName("current_salary_min")
    public int currentSalaryMin;
    /**
     * A code from getJobClassLargesList, so whether it is a letter or a two-digit code depends on
     * the remote-config flag in force.
     */
    @SerializedName("current_job_class_large_cd")
    public String currentJobClassLargeCd;
    @SerializedName("current_industry_cd")
    public String currentIndustryCd;

    @SerializedName("desired_job_type")
    public int desiredJobType;
    @SerializedName("desired_salary_type")
    public int desiredSalaryType;
    @SerializedName("desired_salary_min")
    public int desiredSalaryMin;
    @SerializedName("desired_job_class_large_cd")
    public String desiredJobClassLargeCd;
    @SerializedName("desired_industry_cd")
    public String desiredIndustryCd;

    /**
     * Ignored by Realm, so it is never persisted; it is only filled with ids by
     * generateUnmanagedCopy, while Gson maps it to desired_places.
     */
    @SerializedName("desired_places")
    @Ignore
    public ArrayList<String> desiredPlaceIds;

    /**
     * Persisted list of places; generateParams sends their ids and generateQuery sends their
     * names.
     */
    @Exclude
    public RealmList<Place> desiredPlaces;

    /**
     * Builds a new list on every call: two-digit codes when getUseHwJobClassLarge2 is true,
     * otherwise letter codes. Callers that loop over it therefore see whichever scheme is active
     * at that moment.
     */
    public static List<Pair<String, String>> getJobClassLargesList () {
        if (HWRemoteConfig.getInstance().getUseHwJobClassLarge2()) {
            return Arrays.asList(
                    new Pair<>("01", "管理的職業"),
                    new Pair<>("02", "研究・技術の職業"),
                    new Pair<>("03", "法務・経営・文化芸術等の専門的職業"),
                    new Pair<>("04", "医療・看護・保健の職業"),
                    new Pair<>("05", "保育・教育の職業"),
                    new Pair<>("06", "事務的職業"),
                    new Pair<>("07", "販売・営業の職業"),
                    new Pair<>("08", "福祉・介護の職業"),
                    new Pair<>("09", "サービスの職業"),
                    new Pair<>("10", "警備・保安の職業"),
                    new Pair<>("11", "農林漁業の職業"),
                    new Pair<>("12", "製造・修理・塗装・製図等の職業"),
                    new Pair<>("13", "配送・輸送・機械運転の職業"),
                    new Pair<>("14", "建設・土木・電気工事の職業"),
                    new Pair<>("15", "運搬・清掃・包装・選別等の職業"));
        } else {
            return Arrays.asList(
                    new Pair<>("A", "管理的職業"),
                    new Pair<>("B", "専門的・技術的職業"),
                    new Pair<>("C", "事務的職業"),
                    new Pair<>("D", "販売の職業"),
                    new Pair<>("E", "サービスの職業"),
                    new Pair<>("F", "保安の職業"),
                    new Pair<>("G", "農林漁業の職業"),
                    new Pair<>("H", "生産工程の職業"),
                    new Pair<>("I", "輸送・機械運転の職業"),
                    new Pair<>("J", "建設・採掘の職業"),
                    new Pair<>("K", "運搬・清掃・包装等の職業"));
        }
    }

    // 旧分類の職業大分類コードを新分類のコードへ変換する（該当しないコードはそのまま返す）
    public static String convertJobClassLarge1To2(String code) {
        // Switching on a String throws NullPointerException for null, so code must be non-null.
        // Example: "C" becomes "06" (not "03"), while a code that is already two-digit, such as
        // "05", is returned unchanged.
        switch (code) {
            case "A":
                return "01";
            case "B":
                return "02";
            case "C":
                return "06";
            case "D":
                return "07";
            case "E":
                return "09";
            case "F":
                return "10";
            case "G":
                return "11";
            case "H":
                return "12";
            case "I":
                return "13";
            case "J":
                return "14";
            case "K":
                return "15";
            default:
                return code;
        }
    }

    /**
     * Returns "code : label" for a match, e.g. "A : 管理的職業" when the flag is off; null, empty or
     * unmatched codes give "". A letter code finds no match while the two-digit scheme is active.
     */
    public static String getJobClassLarge(String jobClassLargeCd) {
        if (!TextUtils.isEmpty(jobClassLargeCd)) {
            // getJobClassLargesList is called again on each iteration, so every pass builds a new
            // list.
            for (int i = 0, size = getJobClassLargesList().size(); i < size; i++) {
                Pair<String, String> jobClassLarge = getJobClassLargesList().get(i);
                if (jobClassLarge.first.equals(jobClassLargeCd)) {
                    return jobClassLarge.first + " : " + jobClassLarge.second;
                }
            }
        }
        return "";
    }

    /**
     * Same lookup as getJobClassLarge but over the fixed industryList; for example "G" yields "G :
     * 情報通信業".
     */
    public static String getIndustry(String industryCd) {
        if (!TextUtils.isEmpty(industryCd)) {
            for (int i = 0, size = industryList.size(); i < size; i++) {
                Pair<String, String> industry = industryList.get(i);
                if (industry.first.equals(industryCd)) {
                    return industry.first + " : " + industry.second;
                }
            }
        }
        return "";
    }

    /**
     * Unlike getIndustry there is no empty check; null still returns "" because equals(null) is
     * false for every entry.
     */
    public static String convertIndustryCdToName(String code) {
        for (Pair<String, String> industry: industryList) {
            if (industry.first.equals(code)) {
                return industry.second;
            }
        }

        return "";
    }

    /**
     * Resolves against the currently active job-class scheme, so a code from the other scheme
     * returns "".
     */
    public static String convertJobClassLargeCdToName(String code) {
        for (Pair<String, String> jobClassLarge: getJobClassLargesList()) {
            if (jobClassLarge.first.equals(code)) {
                return jobClassLarge.second;
            }
        }

        return "";
    }

    /**
     * Joins place names with "、" and puts no separator before the first name; for two places named
     * X and Y it returns "X、Y", and an empty list returns "".
     */
    public static String getDesiredPlacesText(ArrayList<Place> desiredPlaces) {
        String desiredPlacesText = "";
        for (Place p : desiredPlaces) {
            if (!TextUtils.isEmpty(desiredPlacesText)) {
                desiredPlacesText += "、";
            }
            desiredPlacesText += p.name;
        }
        return desiredPlacesText;
    }
    /**
     * Codes 0 to 5 index jobTypeNames, so 2 returns "パート". JOB_TYPE_NONE returns "", and any other
     * value returns null, which callers must handle.
     */
    public static String getJobTypeName(int jobType) {
        switch (jobType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return jobTypeNames.get(jobType);
            case Query.JOB_TYPE_NONE:
                return "";
            default:
                return null;
        }
    }

    /**
     * An unknown salary type yields "" and drops the amount. A salary type with an amount of 0 or
     * less yields the label alone. Example: (2, 1200) gives "時給 ", then
     * MyHelper.formatThreeDigit(1200), then "円".
     */
    public static String getSalaryText(int salaryType, int salaryMin) {
        String salaryText = "";
        switch (salaryType) {
            case 0:
                salaryText = "月給";
                break;
            case 1:
                salaryText = "日給";
                break;
            case 2:
                salaryText = "時給";
                break;
            case 3:
                salaryText = "年俸";
                break;
        }
        return TextUtils.isEmpty(salaryText) || salaryMin <= 0 ? salaryText : salaryText
                + " "
                + MyHelper.formatThreeDigit(salaryMin)
                + "円";
    }

    /**
     * 1 is female and 2 is male; every other id, including the unset 0, returns null rather than
     * "".
     */
    public static String getGenderName(int genderId) {
        switch (genderId) {
            case 1 : return "女性";
            case 2 : return "男性";
            default: return null;
        }
    }

    /**
     * Inverse of getGenderName: unrecognised labels give 0, and a null label throws
     * NullPointerException from the String switch.
     */
    public static int getGenderId(String genderName) {
        int genderId = 0;
        switch (genderName) {
            case "女性":
                genderId = 1;
                break;
            case "男性":
                genderId = 2;
                break;
        }
        return genderId;
    }

    /**
     * True when the current user's stored record differs from a constructor default in at least
     * one field; no stored record gives false. genderId is not checked, so a profile with only
     * gender set counts as not valid. The checks read only plain values before try-with-resources
     * closes the Realm.
     */
    public static boolean isProfileValid() {
        try (Realm realm = Realm.getDefaultInstance()) {
            Profile profile = realm.where(Profile.class)
                    .equalTo("uid", HwAuthManager.getInstance().uid())
                    .findFirst();
            if (profile != null) {
                if (profile.age != 0) {
                    return true;
                } else if (profile.currentJobType != Query.JOB_TYPE_NONE) {
                    return true;
                } else if (profile.currentSalaryType != Query.SALARY_TYPE_NONE) {
                    return true;
                } else if (profile.currentSalaryMin != 0) {
                    return true;
                } else if (!TextUtils.isEmpty(profile.currentJobClassLargeCd)) {
                    return true;
                } else if (!TextUtils.isEmpty(profile.currentIndustryCd)) {
                    return true;
                } else if (profile.desiredJobType != Query.JOB_TYPE_NONE) {
                    return true;
                } else if (profile.desiredSalaryType != Query.SALARY_TYPE_NONE) {
                    return true;
                } else if (profile.desiredSalaryMin != 0) {
                    return true;
                } else if (!TextUtils.isEmpty(profile.desiredJobClassLargeCd)) {
                    return true;
                } else if (!TextUtils.isEmpty(profile.desiredIndustryCd)) {
                    return true;
                } else if (profile.desiredPlaces.size() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * These defaults are exactly the "empty" values that isProfileValid compares against; uid
     * stays "" until a caller assigns one.
     */
    public Profile() {
        this.uid = "";
        this.genderId = 0;
        this.age = 0;
        this.currentJobType = Query.JOB_TYPE_NONE;
        this.currentSalaryType = Query.SALARY_TYPE_NONE;
        this.currentSalaryMin = 0;
        this.currentJobClassLargeCd = "";
        this.currentIndustryCd = "";
        this.desiredJobType = Query.JOB_TYPE_NONE;
        this.desiredSalaryType = Query.SALARY_TYPE_NONE;
        this.desiredSalaryMin = 0;
        this.desiredJobClassLargeCd = "";
        this.desiredIndustryCd = "";
        this.desiredPlaces = new RealmList<>();
        this.desiredPlaceIds = new ArrayList<>();
    }

    /**
     * Keys match the fields' SerializedName names, and desired_places carries Place ids in list
     * order. On a JSONException the trace is printed and the partly filled object is still
     * returned.
     */
    public JSONObject generateParams() {
        JSONObject json = new JSONObject();
        try {
            json.put("gender_id", this.genderId);
            json.put("age", this.age);
            json.put("current_job_type", this.currentJobType);
            json.put("current_salary_type", this.currentSalaryType);
            json.put("current_salary_min", this.currentSalaryMin);
            json.put("current_job_class_large_cd", this.currentJobClassLargeCd);
            json.put("current_industry_cd", this.currentIndustryCd);
            json.put("desired_job_type", this.desiredJobType);
            json.put("desired_salary_type", this.desiredSalaryType);
            json.put("desired_salary_min", this.desiredSalaryMin);
            json.put("desired_job_class_large_cd", this.desiredJobClassLargeCd);
            json.put("desired_industry_cd", this.desiredIndustryCd);
            JSONArray array = new JSONArray();
            for (Place place : this.desiredPlaces) {
                array.put(place.id);
            }
            json.put("desired_places", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * copyFromRealm needs this to be a managed, valid object; the detached copy remains usable
     * after the Realm is closed.
     */
    public Profile generateUnmanagedCopy() {
        Realm realm = Realm.getDefaultInstance();
        Profile copyProfile = realm.copyFromRealm(this);
        realm.close();

        // desiredPlaceIds is ignored by Realm, so it is rebuilt here from the copied places to
        // give the copy a matching id list.
        ArrayList<String> desiredPlaceIds = new ArrayList<>();

        for (Place place : copyProfile.desiredPlaces) {
            desiredPlaceIds.add(place.id);
        }

        copyProfile.desiredPlaceIds = desiredPlaceIds;

        return copyProfile;
    }

    /**
     * Each desired value is used unless it is unset, in which case the current value is used
     * instead. Example: desiredJobType NONE and currentJobType 2 put Query.convertJobType(2) under
     * "es".
     */
    public Bundle generateQuery() {
        Bundle query = new Bundle();
        query.putInt("pf_age", age);
        query.putString(
                "es",
                Query.convertJobType(desiredJobType == Query.JOB_TYPE_NONE ? currentJobType : desiredJobType));

        // Salary type and amount switch together: when the desired salary type is NONE, both ct
        // and cn come from the current values, even if desiredSalaryMin is set.
        if (desiredSalaryType == Query.SALARY_TYPE_NONE) {
            query.putString("ct", Query.convertSalaryType(currentSalaryType));
            query.putString("cn", String.valueOf(currentSalaryMin));
        } else {
            query.putString("ct", Query.convertSalaryType(desiredSalaryType));
            query.putString("cn", String.valueOf(desiredSalaryMin));
        }

        query.putString(
                "jcl_cd",
                TextUtils.isEmpty(desiredJobClassLargeCd) ?
                        currentJobClassLargeCd :
                        desiredJobClassLargeCd);
        query.putString(
                "idt_cd",
                TextUtils.isEmpty(desiredIndustryCd) ?
                        currentIndustryCd :
                        desiredIndustryCd);
        // The place names are joined into one text value; pf_search marks the Bundle as a
        // profile-based search.
        query.putString("k2", Profile.getDesiredPlacesText(new ArrayList<>(desiredPlaces)));
        query.putBoolean("pf_search", true);

        return query;
    }

    /**
     * A fresh profile is not stored until save or update is called, and it has the defaults that
     * isProfileValid treats as empty.
     */
    public static Profile getCurrentUserProfile() {
        try (Realm realm = Realm.getDefaultInstance()) {
            Profile profile = realm.where(Profile.class)
                    .equalTo("uid", HwAuthManager.getInstance().uid())
                    .findFirst();
            if (profile != null) {
                return profile;
            } else {
                profile = new Profile();
                profile.uid = HwAuthManager.getInstance().uid();
                return profile;
            }
        }
    }

    /**
     * Replaces every field in one transaction; the assignments sit inside it because a managed
     * object can only be changed during a write transaction.
     */
    public void update(
            final int genderId,
            final int age,
            final int currentJobType,
            final int currentSalaryType,
            final int currentSalaryMin,
            final String currentJobClassLargeCd,
            final String currentIndustryCd,
            final int desiredJobType,
            final int desiredSalaryType,
            final int desiredSalaryMin,
            final String desiredJobClassLargeCd,
            final String desiredIndustryCd,
            final ArrayList<Place> desiredPlaces) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    final Profile pf = Profile.this;
                    pf.genderId = genderId;
                    pf.age = age;
                    pf.currentJobType = currentJobType;
                    pf.currentSalaryType = currentSalaryType;
                    pf.currentSalaryMin = currentSalaryMin;
                    pf.currentJobClassLargeCd = currentJobClassLargeCd;
                    pf.currentIndustryCd = currentIndustryCd;
                    pf.desiredJobType = desiredJobType;
                    pf.desiredSalaryType = desiredSalaryType;
                    pf.desiredSalaryMin = desiredSalaryMin;
                    pf.desiredJobClassLargeCd = desiredJobClassLargeCd;
                    pf.desiredIndustryCd = desiredIndustryCd;
                    // Clearing and then adding makes the stored list equal to the argument, in its
                    // order, with no leftover places.
                    pf.desiredPlaces.clear();
                    pf.desiredPlaces.addAll(desiredPlaces);
                    // Inserts the record when this is unmanaged, or overwrites the record with the
                    // same uid.
                    realm.copyToRealmOrUpdate(pf);
                }
            });
        }
    }

    /**
     * Inserts or overwrites by uid with the object's current field values.
     */
    public void save() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealmOrUpdate(Profile.this);
                }
            });
        }
    }

    /**
     * The assignments persist only if this is a managed object; on an unmanaged one they just set
     * fields. refresh then brings this Realm up to date, and this is returned so calls can be
     * chained.
     */
    public Profile updateJobClassLargeCds(final String currentJobClassLargeCd, final String desiredJobClassLargeCd) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    Profile.this.currentJobClassLargeCd = currentJobClassLargeCd;
                    Profile.this.desiredJobClassLargeCd = desiredJobClassLargeCd;
                }
            });
            realm.refresh();
        }

        return this;
    }

    /**
     * deleteFromRealm works only on a managed object; afterwards this instance can no longer be
     * read.
     */
    public void delete() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    Profile.this.deleteFromRealm();
                }
            });
        }
    }
}
