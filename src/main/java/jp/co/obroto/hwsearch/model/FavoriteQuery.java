/*
 * Holds one saved search condition as a Realm record and converts it to and from the string
 * parameters of a search. A record is built from defaults, from a Bundle or from a JSONObject.
 * Most fields are ints where 0 means the condition is off, and each Text getter turns a positive
 * value back into a label from Query. createQueryBundle writes those labels under the same keys
 * the Bundle constructor reads, so a saved record can be replayed as a search. Static finders and
 * the save, delete and migrate methods each open the default Realm and write inside a transaction.
 */
package jp.co.obroto.hwsearch.model;

import android.os.Bundle;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;

import jp.co.obroto.hwsearch.helper.MyHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * No field is marked as a primary key, so every copyToRealm call below inserts a new record rather
 * than updating an existing one.
 */
public class FavoriteQuery extends RealmObject {

    /**
     * Set to the construction time and used as the sort key of getAllFavoriteQueries, newest
     * first. The migrate methods carry it over to the replacement record, so the order is kept.
     */
    private Date createdAt;

    /**
     * Sent and read under key k1, and starts as the empty string.
     */
    private String keyword;

    /**
     * Sent and read under key k2, and starts as the empty string.
     */
    private String place;

    /**
     * Salary type code from Query and the minimum amount. The amount is written to a Bundle only
     * when the type converts to a non-empty code.
     */
    private int salaryType;
    private int salaryMin;

    /**
     * Job type code from Query, starting at Query.JOB_TYPE_NONE.
     */
    private int jobType;

    /**
     * Each of these six is 0 or 1. The Bundle and JSON constructors set 1 when the matching key
     * holds any non-empty string, whatever its content.
     */
    private int noAge;
    private int noAcademic;
    private int noExp;
    private int noLicense;
    private int myCar;
    private int noOvertime;

    /**
     * Age bounds, where 0 means no bound, since createQueryBundle omits an and ax unless the value
     * is above 0. No constructor assigns them a default, so they start at Java's int default of 0.
     */
    private int ageMin;
    private int ageMax;

    /**
     * From here on the int conditions are filled only by the Bundle constructor through Query's
     * converters. Most text getters treat any value above 0 as set.
     */
    private int bonus;
    private int noTransfer;
    private int liveIn;

    /**
     * Selection conditions, stored through Query.convertSelectionTextToInt and read back through
     * Query.getSelectionText.
     */
    private int interviewRequired;
    private int esRequired;
    private int examRequired;

    /**
     * Contract conditions. migrateContractRenewConditionsForV2175 folds kRenew and kRenewCond into
     * kRenewable.
     */
    private int kRenewable;
    private int kRenew;
    private int kRenewCond;

    /**
     * Insurance and pension conditions, stored through Query.convertInsuranceTextToInt and
     * labelled through Query.getInsuranceText.
     */
    private int koyoInsurance;
    private int rosaiInsurance;
    private int kosaiInsurance;
    private int kenkoInsurance;
    private int koseiInsurance;
    private int zkInsurance;
    private int corporatePension;

    /**
     * Use the same insurance converter and label helper as the fields above.
     */
    private int retirementFee;
    private int retirementAid;

    /**
     * Day-off conditions, each converted with Query.convertHolidayTextToInt and labelled with
     * Query.getHolidayText.
     */
    private int mondayOff;
    private int tuesdayOff;
    private int wednesdayOff;
    private int thursdayOff;
    private int fridayOff;
    private int saturdayOff;
    private int sundayOff;
    private int nationalHolidayOff;
    private int otherDayOff;
    /**
     * Unlike the other fields, this value is passed whole to Query.getFiveDayWeekText rather than
     * tested for being above 0.
     */
    private int fiveDayWeekCycle;

    /**
     * Residence conditions, converted with Query.convertResidenceTextToInt and labelled with
     * Query.getResidenceText.
     */
    private int singleResidence;
    private int familyResidence;

    /**
     * Defaults for an empty search: empty strings, the NONE types from Query and 0 flags, while
     * the remaining int fields keep Java's default 0. Realm also needs a public no-argument
     * constructor to create instances.
     */
    public FavoriteQuery() {
        setCreatedAt(new Date());
        setKeyword("");
        setPlace("");
        setSalaryType(Query.SALARY_TYPE_NONE);
        setSalaryMin(0);
        setJobType(Query.JOB_TYPE_NONE);
        setNoAge(0);
        setNoAcademic(0);
        setNoExp(0);
        setNoLicense(0);
        setMyCar(0);
        setNoOvertime(0);
    }

    /**
     * Reads the search parameters of a Bundle. An absent key leaves the default from the first
     * block in place. Numeric keys cn, an and ax go through Integer.parseInt, so a non-numeric
     * value throws NumberFormatException out of the constructor, while an empty string is skipped
     * and keeps 0.
     */
    public FavoriteQuery(Bundle bundle) {
        // Same defaults as the no-argument constructor, set before the Bundle values override
        // them.
        setCreatedAt(new Date());
        setKeyword("");
        setPlace("");
        setSalaryType(Query.SALARY_TYPE_NONE);
        setSalaryMin(0);
        setJobType(Query.JOB_TYPE_NONE);
        setNoAge(0);
        setNoAcademic(0);
        setNoExp(0);
        setNoLicense(0);
        setMyCar(0);
        setNoOvertime(0);

        if (bundle.containsKey("k1")) setKeyword(bundle.getString("k1"));
        if (bundle.containsKey("k2")) setPlace(bundle.getString("k2"));
        if (bundle.containsKey("ct")) setSalaryType(Query.convertSalaryType(bundle.getString("ct")));
        if (bundle.containsKey("cn")) {
            if (!bundle.getString("cn").isEmpty()) setSalaryMin(Integer.parseInt(bundle.getString("cn")));
        }
        if (bundle.containsKey("es")) setJobType(Query.convertJobType(bundle.getString("es")));
        // A flag becomes 1 for any non-empty text, so both "x" and the label from getNoAgeText
        // count. createQueryBundle writes "" for a cleared flag, which keeps it at 0 here.
        if (bundle.containsKey("nf")) {
            if (!bundle.getString("nf").isEmpty()) setNoAge(1);
        }
        if (bundle.containsKey("gf")) {
            if (!bundle.getString("gf").isEmpty()) setNoAcademic(1);
        }
        if (bundle.containsKey("kf")) {
            if (!bundle.getString("kf").isEmpty()) setNoExp(1);
        }
        if (bundle.containsKey("mf")) {
            if (!bundle.getString("mf").isEmpty()) setNoLicense(1);
        }
        if (bundle.containsKey("mc")) {
            if (!bundle.getString("mc").isEmpty()) setMyCar(1);
        }
        if (bundle.containsKey("ot")) {
            if (!bundle.getString("ot").isEmpty()) setNoOvertime(1);
        }

        // Prefixing "" turns a null string into the text "null", so the converters never receive
        // null.
        if (bundle.containsKey("bonus")) setBonus(Query.convertKodawariConditionTextToInt(""+bundle.getString("bonus")));
        if (bundle.containsKey("no_transfer")) setNoTransfer(Query.convertKodawariConditionTextToInt(""+bundle.getString("no_transfer")));
        if (bundle.containsKey("live_in")) setLiveIn(Query.convertKodawariConditionTextToInt(""+bundle.getString("live_in")));

        // Example: an = "25" gives ageMin 25, while an = "" leaves it at 0, which
        // createQueryBundle then omits.
        if (bundle.containsKey("an")) {
            if (!bundle.getString("an").isEmpty()) setAgeMin(Integer.parseInt(bundle.getString("an")));
        }
        if (bundle.containsKey("ax")) {
            if (!bundle.getString("ax").isEmpty()) setAgeMax(Integer.parseInt(bundle.getString("ax")));
        }

        if (bundle.containsKey("int_req")) setInterviewRequired(Query.convertSelectionTextToInt(""+bundle.getString("int_req")));
        if (bundle.containsKey("es_req")) setEsRequired(Query.convertSelectionTextToInt(""+bundle.getString("es_req")));
        if (bundle.containsKey("exam_req")) setExamRequired(Query.convertSelectionTextToInt(""+bundle.getString("exam_req")));

        if (bundle.containsKey("k_renewable")) setKRenewable(Query.convertContractTextToInt(""+bundle.getString("k_renewable")));
        if (bundle.containsKey("k_renew")) setKRenew(Query.convertContractTextToInt(""+bundle.getString("k_renew")));
        if (bundle.containsKey("k_renew_cond")) setKRenewCond(Query.convertContractTextToInt(""+bundle.getString("k_renew_cond")));

        if (bundle.containsKey("koyo_ins")) setKoyoInsurance(Query.convertInsuranceTextToInt(""+bundle.getString("koyo_ins")));
        if (bundle.containsKey("rosai_ins")) setRosaiInsurance(Query.convertInsuranceTextToInt(""+bundle.getString("rosai_ins")));
        if (bundle.containsKey("kosai_ins")) setKosaiInsurance(Query.convertInsuranceTextToInt(""+bundle.getString("kosai_ins")));
        if (bundle.containsKey("kenko_ins")) setKenkoInsurance(Query.convertInsuranceTextToInt(""+bundle.getString("kenko_ins")));
        if (bundle.containsKey("kosei_ins")) setKoseiInsurance(Query.convertInsuranceTextToInt(""+bundle.getString("kosei_ins")));
        if (bundle.containsKey("zk_ins")) setZkInsurance(Query.convertInsuranceTextToInt(""+bundle.getString("zk_ins")));
        if (bundle.containsKey("c_pension")) setCorporatePension(Query.convertInsuranceTextToInt(""+bundle.getString("c_pension")));

        // Retirement fields use the insurance converter too, matching their getters, which read
        // labels from Query.getInsuranceText.
        if (bundle.containsKey("ret_fee")) setRetirementFee(Query.convertInsuranceTextToInt(""+bundle.getString("ret_fee")));
        if (bundle.containsKey("ret_aid")) setRetirementAid(Query.convertInsuranceTextToInt(""+bundle.getString("ret_aid")));

        if (bundle.containsKey("mon_off")) setMondayOff(Query.convertHolidayTextToInt(""+bundle.getString("mon_off")));
        if (bundle.containsKey("tue_off")) setTuesdayOff(Query.convertHolidayTextToInt(""+bundle.getString("tue_off")));
        if (bundle.containsKey("wed_off")) setWednesdayOff(Query.convertHolidayTextToInt(""+bundle.getString("wed_off")));
        if (bundle.containsKey("thu_off")) setThursdayOff(Query.convertHolidayTextToInt(""+bundle.getString("thu_off")));
        if (bundle.containsKey("fri_off")) setFridayOff(Query.convertHolidayTextToInt(""+bundle.getString("fri_off")));
        if (bundle.containsKey("sat_off")) setSaturdayOff(Query.convertHolidayTextToInt(""+bundle.getString("sat_off")));
        if (bundle.containsKey("sun_off")) setSundayOff(Query.convertHolidayTextToInt(""+bundle.getString("sun_off")));
        if (bundle.containsKey("holiday_off")) setNationalHolidayOff(Query.convertHolidayTextToInt(""+bundle.getString("holiday_off")));
        if (bundle.containsKey("other_off")) setOtherDayOff(Query.convertHolidayTextToInt(""+bundle.getString("other_off")));
        // five_day_week has its own converter, paired with Query.getFiveDayWeekText in the getter.
        if (bundle.containsKey("five_day_week")) setFiveDayWeekCycle(Query.convertFiveDayWeekTextToInt(""+bundle.getString("five_day_week")));

        if (bundle.containsKey("sgl_res")) setSingleResidence(Query.convertResidenceTextToInt(""+bundle.getString("sgl_res")));
        if (bundle.containsKey("fam_res")) setFamilyResidence(Query.convertResidenceTextToInt(""+bundle.getString("fam_res")));
    }

    /**
     * Reads the same short keys from JSON. isNull is true both for a missing key and for a JSON
     * null, so either case leaves the default. Only keyword, place, salary, job type, the six
     * flags and the age bounds are read, and every other int condition stays 0.
     */
    public FavoriteQuery(JSONObject jsonObject) {
        setCreatedAt(new Date());
        setKeyword("");
        setPlace("");
        setSalaryType(Query.SALARY_TYPE_NONE);
        setSalaryMin(0);
        setJobType(Query.JOB_TYPE_NONE);
        setNoAge(0);
        setNoAcademic(0);
        setNoExp(0);
        setNoLicense(0);
        setMyCar(0);
        setNoOvertime(0);
        // A JSONException stops reading at that key: fields assigned before it keep their values
        // and the rest keep their defaults. A NumberFormatException from parseInt is not a
        // JSONException and is not caught here.
        try {
            if (!jsonObject.isNull("k1")) setKeyword(jsonObject.getString("k1"));
            if (!jsonObject.isNull("k2")) setPlace(jsonObject.getString("k2"));
            if (!jsonObject.isNull("ct")) setSalaryType(Query.convertSalaryType(jsonObject.getString("ct")));
            if (!jsonObject.isNull("cn")) {
                if (!jsonObject.getString("cn").equals("")) setSalaryMin(Integer.parseInt(jsonObject.getString("cn")));
            }
            if (!jsonObject.isNull("es")) setJobType(Query.convertJobType(jsonObject.getString("es")));
            if (!jsonObject.isNull("nf")) {
                if (!jsonObject.getString("nf").equals("")) setNoAge(1);
            }
            if (!jsonObject.isNull("gf")) {
                if (!jsonObject.getString("gf").equals("")) setNoAcademic(1);
            }
            if (!jsonObject.isNull("kf")) {
                if (!jsonObject.getString("kf").equals("")) setNoExp(1);
            }
            if (!jsonObject.isNull("mf")) {
                if (!jsonObject.getString("mf").equals("")) setNoLicense(1);
            }
            if (!jsonObject.isNull("mc")) {
                if (!jsonObject.getString("mc").equals("")) setMyCar(1);
            }
            if (!jsonObject.isNull("ot")) {
                if (!jsonObject.getString("ot").equals("")) setNoOvertime(1);
            }
            if (!jsonObject.isNull("an")) {
                if (!jsonObject.getString("an").equals("")) setAgeMin(Integer.parseInt(jsonObject.getString("an")));
            }
            if (!jsonObject.isNull("ax")) {
                if (!jsonObject.getString("ax").equals("")) setAgeMax(Integer.parseInt(jsonObject.getString("ax")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain setters with no range checks. The constructors pass them values already converted by
     * Query.
     */
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
    public void setPlace(String place) {
        this.place = place;
    }
    public void setSalaryType(int salaryType) {
        this.salaryType = salaryType;
    }
    public void setSalaryMin(int salaryMin) {
        this.salaryMin = salaryMin;
    }
    public void setJobType(int jobType) {
        this.jobType = jobType;
    }
    public void setNoAge(int noAge) {
        this.noAge = noAge;
    }
    public void setNoAcademic(int noAcademic) {
        this.noAcademic = noAcademic;
    }
    public void setNoExp(int noExp) {
        this.noExp = noExp;
    }
    public void setNoLicense(int noLicense) {
        this.noLicense = noLicense;
    }
    public void setMyCar(int myCar) {
        this.myCar = myCar;
    }
    public void setNoOvertime(int noOvertime) {
        this.noOvertime = noOvertime;
    }
    public void setAgeMin(int ageMin) {
        this.ageMin = ageMin;
    }
    public void setAgeMax(int ageMax) {
        this.ageMax = ageMax;
    }
    public void setBonus(int bonus) {
        this.bonus = bonus;
    }
    public void setNoTransfer(int noTransfer) {
        this.noTransfer = noTransfer;
    }
    public void setLiveIn(int liveIn) {
        this.liveIn = liveIn;
    }
    public void setInterviewRequired(int interviewRequired) {
        this.interviewRequired = interviewRequired;
    }
    public void setEsRequired(int esRequired) {
        this.esRequired = esRequired;
    }
    public void setExamRequired(int examRequired) {
        this.examRequired = examRequired;
    }
    public void setKRenewable(int kRenewable) {
        this.kRenewable = kRenewable;
    }
    public void setKRenew(int kRenew) {
        this.kRenew = kRenew;
    }
    public void setKRenewCond(int kRenewCond) {
        this.kRenewCond = kRenewCond;
    }
    public void setKoyoInsurance(int koyoInsurance) {
        this.koyoInsurance = koyoInsurance;
    }
    public void setRosaiInsurance(int rosaiInsurance) {
        this.rosaiInsurance = rosaiInsurance;
    }
    public void setKosaiInsurance(int kosaiInsurance) {
        this.kosaiInsurance = kosaiInsurance;
    }
    public void setKenkoInsurance(int kenkoInsurance) {
        this.kenkoInsurance = kenkoInsurance;
    }
    public void setKoseiInsurance(int koseiInsurance) {
        this.koseiInsurance = koseiInsurance;
    }
    public void setZkInsurance(int zkInsurance) {
        this.zkInsurance = zkInsurance;
    }
    public void setCorporatePension(int corporatePension) {
        this.corporatePension = corporatePension;
    }
    public void setRetirementFee(int retirementFee) {
        this.retirementFee = retirementFee;
    }
    public void setRetirementAid(int retirementAid) {
        this.retirementAid = retirementAid;
    }
    public void setMondayOff(int mondayOff) {
        this.mondayOff = mondayOff;
    }
    public void setTuesdayOff(int tuesdayOff) {
        this.tuesdayOff = tuesdayOff;
    }
    public void setWednesdayOff(int wednesdayOff) {
        this.wednesdayOff = wednesdayOff;
    }
    public void setThursdayOff(int thursdayOff) {
        this.thursdayOff = thursdayOff;
    }
    public void setFridayOff(int fridayOff) {
        this.fridayOff = fridayOff;
    }
    public void setSaturdayOff(int saturdayOff) {
        this.saturdayOff = saturdayOff;
    }
    public void setSundayOff(int sundayOff) {
        this.sundayOff = sundayOff;
    }
    public void setNationalHolidayOff(int nationalHolidayOff) {
        this.nationalHolidayOff = nationalHolidayOff;
    }
    public void setOtherDayOff(int otherDayOff) {
        this.otherDayOff = otherDayOff;
    }
    public void setFiveDayWeekCycle(int fiveDayWeekCycle) {
        this.fiveDayWeekCycle = fiveDayWeekCycle;
    }
    public void setSingleResidence(int singleResidence) {
        this.singleResidence = singleResidence;
    }
    public void setFamilyResidence(int familyResidence) {
        this.familyResidence = familyResidence;
    }

    public Date getCreatedAt() {
        return this.createdAt;
    }
    public String getKeyword() {
        return this.keyword;
    }
    public String getPlace() {
        return this.place;
    }

    public int getSalaryType() {
        return this.salaryType;
    }
    public int getSalaryMin() {
        return this.salaryMin;
    }
    public int getJobType() {
        return this.jobType;
    }

    /**
     * Each flag text getter returns the Query label for its key when the flag is above 0, and ""
     * otherwise. For example, noAge 1 gives Query.getKodawariConditionText("nf") and noAge 0 gives
     * "", and the Bundle constructor maps those back to 1 and 0.
     */
    public String getNoAgeText() {
        return this.noAge > 0 ? Query.getKodawariConditionText("nf") : "";
    }
    public String getNoAcademicText() {
        return this.noAcademic > 0 ? Query.getKodawariConditionText("gf") : "";
    }
    public String getNoExpText() {
        return this.noExp > 0 ? Query.getKodawariConditionText("kf") : "";
    }
    public String getNoLicenseText() {
        return this.noLicense > 0 ? Query.getKodawariConditionText("mf") : "";
    }
    public String getMyCarText() {
        return this.myCar > 0 ? Query.getKodawariConditionText("mc") : "";
    }
    public String getNoOvertimeText() {
        return this.noOvertime > 0 ? Query.getKodawariConditionText("ot") : "";
    }

    public int getAgeMin() {
        return this.ageMin;
    }
    public int getAgeMax() {
        return this.ageMax;
    }

    /**
     * These three are stored through convertKodawariConditionTextToInt and read back with the same
     * label helper as the six flags, keyed by their Bundle keys.
     */
    public String getBonusText() {
        return this.bonus > 0 ? Query.getKodawariConditionText("bonus") : "";
    }
    public String getNoTransferText() {
        return this.noTransfer > 0 ? Query.getKodawariConditionText("no_transfer") : "";
    }
    public String getLiveInText() {
        return this.liveIn > 0 ? Query.getKodawariConditionText("live_in") : "";
    }

    /**
     * Each group of getters uses the Query label helper that matches its converter in the Bundle
     * constructor, keyed by the same Bundle key.
     */
    public String getInterviewRequiredText() {
        return this.interviewRequired > 0 ? Query.getSelectionText("int_req") : "";
    }
    public String getEsRequiredText() {
        return this.esRequired > 0 ? Query.getSelectionText("es_req") : "";
    }
    public String getExamRequiredText() {
        return this.examRequired > 0 ? Query.getSelectionText("exam_req") : "";
    }

    public String getKRenewableText() {
        return this.kRenewable > 0 ? Query.getContractText("k_renewable") : "";
    }
    public String getKRenewText() {
        return this.kRenew > 0 ? Query.getContractText("k_renew") : "";
    }
    public String getKRenewCondText() {
        return this.kRenewCond > 0 ? Query.getContractText("k_renew_cond") : "";
    }

    public String getKoyoInsuranceText() {
        return this.koyoInsurance > 0 ? Query.getInsuranceText("koyo_ins") : "";
    }
    public String getRosaiInsuranceText() {
        return this.rosaiInsurance > 0 ? Query.getInsuranceText("rosai_ins") : "";
    }
    public String getKosaiInsuranceText() {
        return this.kosaiInsurance > 0 ? Query.getInsuranceText("kosai_ins") : "";
    }
    public String getKenkoInsuranceText() {
        return this.kenkoInsurance > 0 ? Query.getInsuranceText("kenko_ins") : "";
    }
    public String getKoseiInsuranceText() {
        return this.koseiInsurance > 0 ? Query.getInsuranceText("kosei_ins") : "";
    }
    public String getZkInsuranceText() {
        return this.zkInsurance > 0 ? Query.getInsuranceText("zk_ins") : "";
    }
    public String getCorporatePensionText() {
        return this.corporatePension > 0 ? Query.getInsuranceText("c_pension") : "";
    }

    public String getRetirementFeeText() {
        return this.retirementFee > 0 ? Query.getInsuranceText("ret_fee") : "";
    }
    public String getRetirementAidText() {
        return this.retirementAid > 0 ? Query.getInsuranceText("ret_aid") : "";
    }

    public String getMondayOffText() {
        return this.mondayOff > 0 ? Query.getHolidayText("mon_off") : "";
    }
    public String getTuesdayOffText() {
        return this.tuesdayOff > 0 ? Query.getHolidayText("tue_off") : "";
    }
    public String getWednesdayOffText() {
        return this.wednesdayOff > 0 ? Query.getHolidayText("wed_off") : "";
    }
    public String getThursdayOffText() {
        return this.thursdayOff > 0 ? Query.getHolidayText("thu_off") : "";
    }
    public String getFridayOffText() {
        return this.fridayOff > 0 ? Query.getHolidayText("fri_off") : "";
    }
    public String getSaturdayOffText() {
        return this.saturdayOff > 0 ? Query.getHolidayText("sat_off") : "";
    }
    public String getSundayOffText() {
        return this.sundayOff > 0 ? Query.getHolidayText("sun_off") : "";
    }
    public String getNationalHolidayOffText() {
        return this.nationalHolidayOff > 0 ? Query.getHolidayText("holiday_off") : "";
    }
    public String getOtherDayOffText() {
        return this.otherDayOff > 0 ? Query.getHolidayText("other_off") : "";
    }
    /**
     * Returns whatever Query gives for the stored value, including 0, with no check that the value
     * is above 0.
     */
    public String getFiveDayWeekCycleText() {
        return Query.getFiveDayWeekText(this.fiveDayWeekCycle);
    }

    public String getSingleResidenceText() {
        return this.singleResidence > 0 ? Query.getResidenceText("sgl_res") : "";
    }
    public String getFamilyResidenceText() {
        return this.familyResidence > 0 ? Query.getResidenceText("fam_res") : "";
    }

    /**
     * Returns every stored record sorted by createdAt, newest first. An empty store gives an empty
     * result rather than null.
     */
    public static RealmResults<FavoriteQuery> getAllFavoriteQueries() {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(FavoriteQuery.class)
                    .sort("createdAt", Sort.DESCENDING)
                    .findAll();
        }
    }

    /**
     * Collects all records first, then deletes them inside one transaction. If the transaction
     * block throws, Realm cancels it and nothing is removed.
     */
    public static void deleteAll() {
        final RealmResults<FavoriteQuery> results = getAllFavoriteQueries();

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
     * Matches records where any of kRenewable, kRenew or kRenewCond is above 0. For example, a
     * record with only kRenew = 1 is included.
     */
    public static RealmResults<FavoriteQuery> getFavoriteQueriesWithContractRenewConditions() {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(FavoriteQuery.class)
                    .greaterThan("kRenewable", 0)
                    .or()
                    .greaterThan("kRenew", 0)
                    .or()
                    .greaterThan("kRenewCond", 0)
                    .findAll();
        }
    }

    // Folds the old renew / renew-condition flags into kRenewable and replaces the stored record.
    public void migrateContractRenewConditionsForV2175() {
        // Must be called on a managed record, since copyFromRealm and deleteFromRealm both need
        // one. The final local lets the anonymous Transaction reach this object.
        final FavoriteQuery query = this;
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // Works on a detached copy, so the changes can be made and the original
                    // deleted before the copy is inserted.
                    FavoriteQuery copy = realm.copyFromRealm(query);
                    // Cases: kRenewable 1, kRenew 1, kRenewCond 0 becomes 1, 0, 0. kRenewable 0
                    // with both others at 1 becomes 1, 0, 0. kRenewable 0 with only one of the
                    // others set returns without touching the record.
                    if (copy.kRenewable > 0) {
                        copy.kRenew = 0;
                        copy.kRenewCond = 0;
                    } else if (copy.kRenew > 0 && copy.kRenewCond > 0) {
                        copy.kRenewable = 1;
                        copy.kRenew = 0;
                        copy.kRenewCond = 0;
                    } else {
                        // Returning only ends the transaction block, so it commits with no changes
                        // and the stored record stays as it is.
                        return;
                    }
                    // The old record is deleted before the copy is inserted, so the store never
                    // holds both at once. The copy keeps createdAt, so the sort order is
                    // unchanged. After deleteFromRealm this object is no longer valid and must not
                    // be used.
                    query.deleteFromRealm();
                    realm.copyToRealm(copy);
                }
            });
        }
    }

    // Strips special characters from keyword and place and replaces the stored record.
    public void migrateKeywordAndPlaceForV2181() {
        // Uses the same copy, delete and insert sequence as the contract migration, but with no
        // early return. Any record it is called on is replaced even when the strings do not
        // change, and it must be a managed record.
        final FavoriteQuery query = this;
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    FavoriteQuery copy = realm.copyFromRealm(query);
                    copy.keyword = MyHelper.removeSpecialCharacters(copy.keyword);
                    copy.place = MyHelper.removeSpecialCharacters(copy.place);
                    query.deleteFromRealm();
                    realm.copyToRealm(copy);
                }
            });
        }
    }

    /**
     * Called on an unmanaged object, such as one built by a constructor, this inserts a copy. The
     * object itself stays unmanaged, so later setter calls do not reach the store, and each call
     * adds another record.
     */
    public void save() {
        final FavoriteQuery query = this;

        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealm(query);
                }
            });
        }
    }

    /**
     * Removes this record in a transaction. It must be a managed record, such as one from
     * getAllFavoriteQueries, and it is invalid afterwards.
     */
    public void delete() {
        final FavoriteQuery query = this;

        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    query.deleteFromRealm();
                }
            });
        }
    }

    /**
     * Builds the search parameters from the stored fields, using the keys the Bundle constructor
     * reads, so the result can be passed back to that constructor.
     */
    public Bundle createQueryBundle() {
        Bundle bundle = new Bundle();

        bundle.putString("k1", getKeyword());
        bundle.putString("k2", getPlace());

        // ct and cn are written only together, and only when the salary type converts to a
        // non-empty code. In that case salaryMin 0 is still written as "0".
        String ct = Query.convertSalaryType(getSalaryType());
        if (!ct.isEmpty()) {
            bundle.putString("ct", ct);
            bundle.putString("cn", String.valueOf(getSalaryMin()));
        }

        // es is written even when the job type is still the NONE default, holding whatever code
        // Query returns for it.
        bundle.putString("es", Query.convertJobType(getJobType()));

        // Cleared flags are written as empty strings rather than left out, and the Bundle
        // constructor reads an empty string as 0.
        bundle.putString("nf", getNoAgeText());
        bundle.putString("gf", getNoAcademicText());
        bundle.putString("kf", getNoExpText());
        bundle.putString("mf", getNoLicenseText());
        bundle.putString("mc", getMyCarText());
        bundle.putString("ot", getNoOvertimeText());

        bundle.putString("bonus", getBonusText());
        bundle.putString("no_transfer", getNoTransferText());
        bundle.putString("live_in", getLiveInText());

        // Age keys are left out when 0. An age of 25 is written as "25".
        if (getAgeMin() > 0) bundle.putString("an", String.valueOf(getAgeMin()));
        if (getAgeMax() > 0) bundle.putString("ax", String.valueOf(getAgeMax()));

        bundle.putString("int_req", getInterviewRequiredText());
        bundle.putString("es_req", getEsRequiredText());
        bundle.putString("exam_req", getExamRequiredText());

        // The conditions below are written as label text from the getters, empty when the stored
        // value is 0 or less.
        bundle.putString("k_renewable", getKRenewableText());
        bundle.putString("k_renew", getKRenewText());
        bundle.putString("k_renew_cond", getKRenewCondText());

        bundle.putString("koyo_ins", getKoyoInsuranceText());
        bundle.putString("rosai_ins", getRosaiInsuranceText());
        bundle.putString("kosai_ins", getKosaiInsuranceText());
        bundle.putString("kenko_ins", getKenkoInsuranceText());
        bundle.putString("kosei_ins", getKoseiInsuranceText());
        bundle.putString("zk_ins", getZkInsuranceText());
        bundle.putString("c_pension", getCorporatePensionText());

        bundle.putString("ret_fee", getRetirementFeeText());
        bundle.putString("ret_aid", getRetirementAidText());

        bundle.putString("mon_off", getMondayOffText());
        bundle.putString("tue_off", getTuesdayOffText());
        bundle.putString("wed_off", getWednesdayOffText());
        bundle.putString("thu_off", getThursdayOffText());
        bundle.putString("fri_off", getFridayOffText());
        bundle.putString("sat_off", getSaturdayOffText());
        bundle.putString("sun_off", getSundayOffText());
        bundle.putString("holiday_off", getNationalHolidayOffText());
        bundle.putString("other_off", getOtherDayOffText());
        // This entry is whatever Query.getFiveDayWeekText returns for the stored value, with no
        // check that the value is above 0.
        bundle.putString("five_day_week", getFiveDayWeekCycleText());

        bundle.putString("sgl_res", getSingleResidenceText());
        bundle.putString("fam_res", getFamilyResidenceText());

        return bundle;
    }
}
