/*
 * Stores one job search as a Realm record, holding the basic keyword and place plus every
 * detailed-search option as an int, and converts it to and from the Bundle of string parameters a
 * search uses. The Bundle constructor reads parameters through the Query converters into fields.
 * createQuery turns the fields back into parameters, and hasDetails and the two display methods
 * summarise them for lists and notifications. Persistence goes through the default Realm: save
 * deletes records with the same keyword and place, trims so at most ten remain after its insert,
 * then copies this object in. The static finders return records newest first by createdAt.
 */
package jp.co.obroto.hwsearch.model;

import android.os.Bundle;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;

import jp.co.obroto.hwsearch.helper.MyHelper;

/**
 * Most int fields act as flags: the methods treat a value above zero as an option the user picked
 * and zero as unset, which is also what a field keeps when its parameter is missing. Salary type,
 * job type and the five-day-week field are codes judged through Query text instead.
 */
public class History extends RealmObject {
    /**
     * The Bundle constructor sets this to the construction time. The finders sort on it
     * descending, so the largest value counts as newest and save trims from the smallest.
     */
    private Date createdAt;

    // 基本検索 //
    private String keyword;
    /**
     * keyword and place are read with isEmpty() by createQuery, displayString,
     * displayedStringForNotification and save, so they must be non-null there. The Bundle
     * constructor gives "" for missing keys, while the no-argument constructor leaves both null.
     */
    private String place;

    // 詳細検索 //
    // 給与(必須)
    private int salaryType;     // 給与タイプ
    /**
     * 0 means no minimum. createQuery writes it only alongside a salary type whose Query text is
     * non-empty.
     */
    private int salaryMin;      // 給与タイプ(下限)
    // 契約形態
    private int jobType;        // 契約形態
    // こだわり条件
    private int noAge;          // 年齢不問
    private int noAcademic;     // 学歴不問
    private int noExp;          // 経験不問
    private int noLicense;      // 免許不問
    private int myCar;          // 車通勤可
    private int noOvertime;     // 残業なし
    private int bonus;          // 賞与
    private int noTransfer;     // 転勤しない
    private int liveIn;         // 住み込みOK
    /**
     * Ages are stored as plain numbers parsed from "an" and "ax"; 0 means the bound is absent.
     */
    private int ageMin;         // 年齢(下限)
    private int ageMax;         // 年齢(上限)
    // 選考プロセス
    private int interviewRequired;  // 面接あり
    private int esRequired;         // 書類選考あり
    private int examRequired;       // 筆記試験あり
    // 契約・保険
    private int kRenewable;         // 更新の可能性あり
    private int kRenew;             // 更新あり
    private int kRenewCond;         // 契約更新条件あり
    private int koyoInsurance;      // 雇用保険
    private int rosaiInsurance;     // 労災保険
    private int kosaiInsurance;
    private int kenkoInsurance;     // 健康保険
    private int koseiInsurance;     // 厚生年金
    private int zkInsurance;        // 財形貯蓄
    private int corporatePension;   // 企業年金
    private int retirementFee;
    private int retirementAid;
    // 休み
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
     * Unlike the other holiday fields, this is a code passed to Query.getFiveDayWeekText, and it
     * counts as set whenever that text is non-empty rather than when it is above zero.
     */
    private int fiveDayWeekCycle;
    // 住居
    private int singleResidence;    // 独身者住宅有り
    private int familyResidence;    // 家族住宅有り

    /**
     * The setters and getters below only copy values and check no ranges, so the zero-means-unset
     * rule is kept by callers.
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
        return createdAt;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getPlace() {
        return place;
    }

    public int getSalaryType() {
        return salaryType;
    }

    public int getSalaryMin() {
        return salaryMin;
    }

    public int getJobType() {
        return jobType;
    }

    public int getNoAge() {
        return noAge;
    }

    public int getNoAcademic() {
        return noAcademic;
    }

    public int getNoExp() {
        return noExp;
    }

    public int getNoLicense() {
        return noLicense;
    }

    public int getMyCar() {
        return myCar;
    }

    public int getNoOvertime() {
        return noOvertime;
    }

    public int getAgeMin() {
        return ageMin;
    }

    public int getAgeMax() {
        return ageMax;
    }

    public int getBonus() {
        return bonus;
    }

    public int getNoTransfer() {
        return noTransfer;
    }

    public int getLiveIn() {
        return liveIn;
    }

    public int getInterviewRequired() {
        return interviewRequired;
    }

    public int getEsRequired() {
        return esRequired;
    }

    public int getExamRequired() {
        return examRequired;
    }

    public int getKRenewable() {
        return kRenewable;
    }

    public int getKRenew() {
        return kRenew;
    }

    public int getKRenewCond() {
        return kRenewCond;
    }

    public int getKoyoInsurance() {
        return koyoInsurance;
    }

    public int getRosaiInsurance() {
        return rosaiInsurance;
    }

    public int getKosaiInsurance() {
        return kosaiInsurance;
    }

    public int getKenkoInsurance() {
        return kenkoInsurance;
    }

    public int getKoseiInsurance() {
        return koseiInsurance;
    }

    public int getZkInsurance() {
        return zkInsurance;
    }

    public int getCorporatePension() {
        return corporatePension;
    }

    public int getRetirementFee() {
        return retirementFee;
    }

    public int getRetirementAid() {
        return retirementAid;
    }

    public int getMondayOff() {
        return mondayOff;
    }

    public int getTuesdayOff() {
        return tuesdayOff;
    }

    public int getWednesdayOff() {
        return wednesdayOff;
    }

    public int getThursdayOff() {
        return thursdayOff;
    }

    public int getFridayOff() {
        return fridayOff;
    }

    public int getSaturdayOff() {
        return saturdayOff;
    }

    public int getSundayOff() {
        return sundayOff;
    }

    public int getNationalHolidayOff() {
        return nationalHolidayOff;
    }

    public int getOtherDayOff() {
        return otherDayOff;
    }

    public int getFiveDayWeekCycle() {
        return fiveDayWeekCycle;
    }

    public int getSingleResidence() {
        return singleResidence;
    }

    public int getFamilyResidence() {
        return familyResidence;
    }

    /**
     * Queries the default Realm sorted by createdAt descending, so index 0 is the newest record
     * and last() the oldest; save relies on that order when trimming.
     */
    public static RealmResults<History> getAllHistories() {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(History.class).sort("createdAt", Sort.DESCENDING).findAll();
        }
    }

    /**
     * Uses the same order as getAllHistories with findFirst, so it yields the newest record, or
     * null when none is stored.
     */
    public static History getLatestHistory() {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(History.class).sort("createdAt", Sort.DESCENDING).findFirst();
        }
    }

    /**
     * Realm builds instances through this constructor. Every field keeps its Java default, so
     * keyword and place stay null until set.
     */
    public History() {
    }

    /**
     * Reads parameters keyed by the same short names that createQuery writes, so a Bundle from
     * createQuery gives back the same set of options. Absent optional keys leave their field at 0.
     * Salary type and job type are always converted, with "" passed when the key is absent, so
     * Query decides their default code.
     */
    public History(Bundle query) {
        // 基本検索 //
        this.createdAt = new Date();
        // A missing "k1" or "k2" becomes "", which keeps the later isEmpty() calls working. A key
        // that is present with a null value stores null.
        this.keyword = query.containsKey("k1") ? query.getString("k1") : "";
        this.place = query.containsKey("k2") ? query.getString("k2") : "";

        // 詳細検索 //
        // 給与(必須)
        if (query.containsKey("ct")) this.salaryType = Query.convertSalaryType(query.getString("ct") + "");
        else this.salaryType = Query.convertSalaryType("");
        // An empty "cn" leaves salaryMin at 0, the unset value. Other text goes to
        // Integer.parseInt, which throws NumberFormatException for non-digit text such as "10万",
        // and that exception leaves the constructor.
        if (query.containsKey("cn")) {
            String salaryMin = query.getString("cn");
            if (!salaryMin.isEmpty()) this.salaryMin = Integer.parseInt(salaryMin);
        }
        // 契約形態
        if (query.containsKey("es")) this.jobType = Query.convertJobType(query.getString("es") + "");
        else this.jobType = Query.convertJobType("");

        // こだわり条件
        if (query.containsKey("nf")) this.noAge = Query.convertKodawariConditionTextToInt(query.getString("nf") + "");
        // Each detail key is optional. When present, its text is mapped to an int by the matching
        // Query converter; the + "" turns a null value into the text "null" before conversion.
        // When the key is absent, the field stays 0.
        if (query.containsKey("gf")) this.noAcademic = Query.convertKodawariConditionTextToInt(query.getString("gf") + "");
        if (query.containsKey("kf")) this.noExp = Query.convertKodawariConditionTextToInt(query.getString("kf") + "");
        if (query.containsKey("mf")) this.noLicense = Query.convertKodawariConditionTextToInt(query.getString("mf") + "");
        if (query.containsKey("mc")) this.myCar = Query.convertKodawariConditionTextToInt(query.getString("mc") + "");
        if (query.containsKey("ot")) this.noOvertime = Query.convertKodawariConditionTextToInt(query.getString("ot") + "");
        if (query.containsKey("bonus")) this.bonus = Query.convertKodawariConditionTextToInt(query.getString("bonus") + "");
        if (query.containsKey("no_transfer")) this.noTransfer = Query.convertKodawariConditionTextToInt(query.getString("no_transfer") + "");
        if (query.containsKey("live_in")) this.liveIn = Query.convertKodawariConditionTextToInt(query.getString("live_in") + "");
        // Follows the same rule as "cn": empty text keeps the bound at 0, and digits such as "35"
        // store 35.
        if (query.containsKey("an")) {
            String ageMin = query.getString("an");
            if (!ageMin.isEmpty()) this.ageMin = Integer.parseInt(ageMin);
        }
        if (query.containsKey("ax")) {
            String ageMax = query.getString("ax");
            if (!ageMax.isEmpty()) this.ageMax = Integer.parseInt(ageMax);
        }
        // 選考プロセス
        if (query.containsKey("int_req")) this.interviewRequired = Query.convertSelectionTextToInt(query.getString("int_req") + "");
        // The selection, contract, insurance, holiday and residence groups each use their own
        // Query converter. createQuery writes the text from the matching Query getter for the same
        // group.
        if (query.containsKey("es_req")) this.esRequired = Query.convertSelectionTextToInt(query.getString("es_req") + "");
        if (query.containsKey("exam_req")) this.examRequired = Query.convertSelectionTextToInt(query.getString("exam_req") + "");
        // 契約・保険
        if (query.containsKey("k_renewable")) this.kRenewable = Query.convertContractTextToInt(query.getString("k_renewable") + "");
        if (query.containsKey("k_renew")) this.kRenew = Query.convertContractTextToInt(query.getString("k_renew") + "");
        if (query.containsKey("k_renew_cond")) this.kRenewCond = Query.convertContractTextToInt(query.getString("k_renew_cond") + "");
        if (query.containsKey("koyo_ins")) this.koyoInsurance = Query.convertInsuranceTextToInt(query.getString("koyo_ins") + "");
        if (query.containsKey("rosai_ins")) this.rosaiInsurance = Query.convertInsuranceTextToInt(query.getString("rosai_ins") + "");
        if (query.containsKey("kosai_ins")) this.kosaiInsurance = Query.convertInsuranceTextToInt(query.getString("kosai_ins") + "");
        if (query.containsKey("kenko_ins")) this.kenkoInsurance = Query.convertInsuranceTextToInt(query.getString("kenko_ins") + "");
        if (query.containsKey("kosei_ins")) this.koseiInsurance = Query.convertInsuranceTextToInt(query.getString("kosei_ins") + "");
        if (query.containsKey("zk_ins")) this.zkInsurance = Query.convertInsuranceTextToInt(query.getString("zk_ins") + "");
        if (query.containsKey("c_pension")) this.corporatePension = Query.convertInsuranceTextToInt(query.getString("c_pension") + "");
        if (query.containsKey("ret_fee")) this.retirementFee = Query.convertInsuranceTextToInt(query.getString("ret_fee") + "");
        if (query.containsKey("ret_aid")) this.retirementAid = Query.convertInsuranceTextToInt(query.getString("ret_aid") + "");
        // 休み
        if (query.containsKey("mon_off")) this.mondayOff = Query.convertHolidayTextToInt(query.getString("mon_off") + "");
        if (query.containsKey("tue_off")) this.tuesdayOff = Query.convertHolidayTextToInt(query.getString("tue_off") + "");
        if (query.containsKey("wed_off")) this.wednesdayOff = Query.convertHolidayTextToInt(query.getString("wed_off") + "");
        if (query.containsKey("thu_off")) this.thursdayOff = Query.convertHolidayTextToInt(query.getString("thu_off") + "");
        if (query.containsKey("fri_off")) this.fridayOff = Query.convertHolidayTextToInt(query.getString("fri_off") + "");
        if (query.containsKey("sat_off")) this.saturdayOff = Query.convertHolidayTextToInt(query.getString("sat_off") + "");
        if (query.containsKey("sun_off")) this.sundayOff = Query.convertHolidayTextToInt(query.getString("sun_off") + "");
        if (query.containsKey("holiday_off")) this.nationalHolidayOff = Query.convertHolidayTextToInt(query.getString("holiday_off") + "");
        if (query.containsKey("other_off")) this.otherDayOff = Query.convertHolidayTextToInt(query.getString("other_off") + "");
        // The five-day-week key has its own converter, whose code createQuery later hands back to
        // Query.getFiveDayWeekText.
        if (query.containsKey("five_day_week")) this.fiveDayWeekCycle = Query.convertFiveDayWeekTextToInt(query.getString("five_day_week") + "");
        // 寮
        if (query.containsKey("sgl_res")) this.singleResidence = Query.convertResidenceTextToInt(query.getString("sgl_res") + "");
        if (query.containsKey("fam_res")) this.familyResidence = Query.convertResidenceTextToInt(query.getString("fam_res") + "");
    }

    /**
     * Builds the parameter Bundle from the fields and adds a key only when its option is set. A
     * record with only default options yields at most "ct" and "es", and only when Query gives
     * non-empty text for those codes.
     */
    public Bundle createQuery() {
        Bundle query = new Bundle();

        // 基本検索 //
        if (!this.keyword.isEmpty()) query.putString("k1", this.keyword);
        if (!this.place.isEmpty()) query.putString("k2", this.place);

        // 詳細検索 //
        // 給与(必須)
        if (!Query.convertSalaryType(this.salaryType).isEmpty()) {
            query.putString("ct", Query.convertSalaryType(this.salaryType));
            if (this.salaryMin > 0) query.putString("cn", String.valueOf(this.salaryMin));
        }
        // 契約形態
        if (!Query.convertJobType(this.jobType).isEmpty()) query.putString("es", Query.convertJobType(this.jobType));

        // こだわり条件
        if (this.noAge > 0 && !Query.getKodawariConditionText("nf").isEmpty()) query.putString("nf", Query.getKodawariConditionText("nf"));
        if (this.noAcademic > 0 && !Query.getKodawariConditionText("gf").isEmpty()) query.putString("gf", Query.getKodawariConditionText("gf"));
        if (this.noExp > 0 && !Query.getKodawariConditionText("kf").isEmpty()) query.putString("kf", Query.getKodawariConditionText("kf"));
        if (this.noLicense > 0 && !Query.getKodawariConditionText("mf").isEmpty()) query.putString("mf", Query.getKodawariConditionText("mf"));
        if (this.myCar > 0 && !Query.getKodawariConditionText("mc").isEmpty()) query.putString("mc", Query.getKodawariConditionText("mc"));
        if (this.noOvertime > 0 && !Query.getKodawariConditionText("ot").isEmpty()) query.putString("ot", Query.getKodawariConditionText("ot"));
        if (this.bonus > 0 && !Query.getKodawariConditionText("bonus").isEmpty()) query.putString("bonus", Query.getKodawariConditionText("bonus"));
        if (this.noTransfer > 0 && !Query.getKodawariConditionText("no_transfer").isEmpty()) query.putString("no_transfer", Query.getKodawariConditionText("no_transfer"));
        if (this.liveIn > 0 && !Query.getKodawariConditionText("live_in").isEmpty()) query.putString("live_in", Query.getKodawariConditionText("live_in"));
        // Age bounds are written as decimal text; for example, ageMin 20 becomes "20".
        if (this.ageMin > 0) query.putString("an", String.valueOf(this.ageMin));
        if (this.ageMax > 0) query.putString("ax", String.valueOf(this.ageMax));
        // 選考プロセス
        if (this.interviewRequired > 0 && !Query.getSelectionText("int_req").isEmpty()) query.putString("int_req", Query.getSelectionText("int_req"));
        if (this.esRequired > 0 && !Query.getSelectionText("es_req").isEmpty()) query.putString("es_req", Query.getSelectionText("es_req"));
        if (this.examRequired > 0 && !Query.getSelectionText("exam_req").isEmpty()) query.putString("exam_req", Query.getSelectionText("exam_req"));
        // 契約・保険
        if (this.kRenewable > 0 && !Query.getContractText("k_renewable").isEmpty()) query.putString("k_renewable", Query.getContractText("k_renewable"));
        if (this.kRenew > 0 && !Query.getContractText("k_renew").isEmpty()) query.putString("k_renew", Query.getContractText("k_renew"));
        if (this.kRenewCond > 0 && !Query.getContractText("k_renew_cond").isEmpty()) query.putString("k_renew_cond", Query.getContractText("k_renew_cond"));
        if (this.koyoInsurance > 0 && !Query.getInsuranceText("koyo_ins").isEmpty()) query.putString("koyo_ins", Query.getInsuranceText("koyo_ins"));
        if (this.rosaiInsurance > 0 && !Query.getInsuranceText("rosai_ins").isEmpty()) query.putString("rosai_ins", Query.getInsuranceText("rosai_ins"));
        if (this.kosaiInsurance > 0 && !Query.getInsuranceText("kosai_ins").isEmpty()) query.putString("kosai_ins", Query.getInsuranceText("kosai_ins"));
        if (this.kenkoInsurance > 0 && !Query.getInsuranceText("kenko_ins").isEmpty()) query.putString("kenko_ins", Query.getInsuranceText("kenko_ins"));
        if (this.koseiInsurance > 0 && !Query.getInsuranceText("kosei_ins").isEmpty()) query.putString("kosei_ins", Query.getInsuranceText("kosei_ins"));
        if (this.zkInsurance > 0 && !Query.getInsuranceText("zk_ins").isEmpty()) query.putString("zk_ins", Query.getInsuranceText("zk_ins"));
        if (this.corporatePension > 0 && !Query.getInsuranceText("c_pension").isEmpty()) query.putString("c_pension", Query.getInsuranceText("c_pension"));
        if (this.retirementFee > 0 && !Query.getInsuranceText("ret_fee").isEmpty()) query.putString("ret_fee", Query.getInsuranceText("ret_fee"));
        if (this.retirementAid > 0 && !Query.getInsuranceText("ret_aid").isEmpty()) query.putString("ret_aid", Query.getInsuranceText("ret_aid"));
        // 休み
        if (this.mondayOff > 0 && !Query.getHolidayText("mon_off").isEmpty()) query.putString("mon_off", Query.getHolidayText("mon_off"));
        if (this.tuesdayOff > 0 && !Query.getHolidayText("tue_off").isEmpty()) query.putString("tue_off", Query.getHolidayText("tue_off"));
        if (this.wednesdayOff > 0 && !Query.getHolidayText("wed_off").isEmpty()) query.putString("wed_off", Query.getHolidayText("wed_off"));
        if (this.thursdayOff > 0 && !Query.getHolidayText("thu_off").isEmpty()) query.putString("thu_off", Query.getHolidayText("thu_off"));
        if (this.fridayOff > 0 && !Query.getHolidayText("fri_off").isEmpty()) query.putString("fri_off", Query.getHolidayText("fri_off"));
        if (this.saturdayOff > 0 && !Query.getHolidayText("sat_off").isEmpty()) query.putString("sat_off", Query.getHolidayText("sat_off"));
        if (this.sundayOff > 0 && !Query.getHolidayText("sun_off").isEmpty()) query.putString("sun_off", Query.getHolidayText("sun_off"));
        if (this.nationalHolidayOff > 0 && !Query.getHolidayText("holiday_off").isEmpty()) query.putString("holiday_off", Query.getHolidayText("holiday_off"));
        if (this.otherDayOff > 0 && !Query.getHolidayText("other_off").isEmpty()) query.putString("other_off", Query.getHolidayText("other_off"));
        // The stored code itself is passed to the getter, so the text can vary with the value. It
        // is written whenever that text is non-empty, even when the field is 0.
        if (!Query.getFiveDayWeekText(this.fiveDayWeekCycle).isEmpty()) query.putString("five_day_week", Query.getFiveDayWeekText(this.fiveDayWeekCycle));
        // 寮
        if (this.singleResidence > 0 && !Query.getResidenceText("sgl_res").isEmpty()) query.putString("sgl_res", Query.getResidenceText("sgl_res"));
        if (this.familyResidence > 0 && !Query.getResidenceText("fam_res").isEmpty()) query.putString("fam_res", Query.getResidenceText("fam_res"));

        return query;
    }

    /**
     * Joins the non-empty parts with " - " and ends with the details marker. Keyword "営業", place
     * "東京" and no options give "営業 - 東京 - 詳細なし"; an empty keyword and place give just "詳細なし".
     */
    public String displayString() {
        String output = this.keyword.isEmpty() ? "" : this.keyword + " - ";
        output += this.place.isEmpty() ? "" : this.place + " - ";
        return hasDetails() ? output + "詳細あり" : output + "詳細なし";
    }

    /**
     * Puts a space only when both parts are present. Keyword "営業" with place "東京" gives "営業 東京",
     * and keyword "営業" with an empty place gives "営業".
     */
    public String displayedStringForNotification() {
        String buffer = "";
        if (!this.keyword.isEmpty() && !this.place.isEmpty()) buffer = this.keyword + " " + this.place;
        else buffer = this.keyword + this.place;
        return buffer;
    }

    /**
     * Returns true at the first set option, in the same groups as createQuery. salaryMin and the
     * age bounds count on their own here, so a record with salaryMin 30 but no salary type text
     * reports details even though createQuery writes neither "ct" nor "cn".
     */
    public boolean hasDetails() {
        // 給与(必須)
        if (!Query.convertSalaryType(this.salaryType).isEmpty()) return true;
        if (this.salaryMin > 0) return true;
        // 契約形態
        if (!Query.convertJobType(this.jobType).isEmpty()) return true;
        // こだわり条件
        if (this.noAge > 0 || this.noAcademic > 0 || this.noExp > 0 || this.noLicense > 0 ||
                        this.myCar > 0 || this.noOvertime > 0 || this.bonus > 0 ||
                        this.noTransfer > 0 || this.liveIn > 0) return true;
        if (this.ageMin > 0) return true;
        if (this.ageMax > 0) return true;
        // 選考プロセス
        if (this.interviewRequired > 0 || this.esRequired > 0 ||
                        this.examRequired > 0) return true;
        // 契約・保険
        if (this.kRenewable > 0 || this.kRenew > 0 || this.kRenewCond > 0 ||
                        this.koyoInsurance > 0 || this.rosaiInsurance > 0 ||
                        this.kosaiInsurance > 0 || this.kenkoInsurance > 0 ||
                        this.koseiInsurance > 0 || this.zkInsurance > 0 ||
                        this.corporatePension > 0 || this.retirementFee > 0 ||
                        this.retirementAid > 0) return true;
        // 休み
        if (this.mondayOff > 0 || this.tuesdayOff > 0 || this.wednesdayOff > 0 ||
                        this.thursdayOff > 0 || this.fridayOff > 0 || this.saturdayOff > 0 ||
                        this.sundayOff > 0 || this.nationalHolidayOff > 0 || this.otherDayOff > 0)
            return true;
        // equals("") is the same test as the isEmpty() in createQuery, so both agree on when the
        // five-day-week code counts.
        if (!Query.getFiveDayWeekText(this.fiveDayWeekCycle).equals(""))
            return true;
        // 寮
        if (this.singleResidence > 0 || this.familyResidence > 0) return true;

        // 詳細検索なし
        return false;
    }

    /**
     * Rewrites this stored record with special characters removed from keyword and place by
     * MyHelper.removeSpecialCharacters. It keeps createdAt and every other field by copying,
     * deleting and re-inserting inside one transaction. It must be called on a record read from
     * Realm, because it deletes the managed row.
     */
    public void migrateKeywordAndPlaceForV2181() {
        try (Realm realm = Realm.getDefaultInstance()) {
            History history = this;
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // The detached copy is taken before the delete because a deleted managed
                    // object can no longer be read. Its field edits need no transaction because
                    // the copy is not managed.
                    History copy = realm.copyFromRealm(history);
                    copy.keyword = MyHelper.removeSpecialCharacters(copy.keyword);
                    copy.place = MyHelper.removeSpecialCharacters(copy.place);
                    history.deleteFromRealm();
                    // copyToRealm inserts the edited copy as a new row. If the transaction throws,
                    // Realm cancels it, so the delete is undone as well.
                    realm.copyToRealm(copy);
                }
            });
        }
    }

    public void save() {
        // A search with neither keyword nor place is not recorded, whatever detail options it has.
        if (this.keyword.isEmpty() && this.place.isEmpty()) return;
        try (Realm realm = Realm.getDefaultInstance()) {

            // These strings feed the equality filter, so a repeated search replaces its older
            // entry instead of adding a second one. Details are not compared, so the same keyword
            // and place with different options also replace the older entry.
            String checkKeyword = "" + this.keyword;
            String checkPlace = "" + this.place;

            // [他]同じkeywordとplaceを持つhistoryを削除
            RealmResults<History> historiesWithSameKP = realm.where(History.class).equalTo("keyword", checkKeyword).equalTo("place", checkPlace).findAll();
            // The list is live: each delete drops an element from historiesWithSameKP, so the
            // loop walks from the end, where a delete leaves the indexes still to visit in place.
            for(int i = historiesWithSameKP.size() - 1; i >= 0; i--) {
                History h = historiesWithSameKP.get(i);
                // Each delete runs in its own Realm transaction through delete().
                h.delete();
            }

            // [他]10件以上ある場合、最古の時間に保存されているそれぞれを削除
            RealmResults<History> histories = History.getAllHistories();
            // With 12 stored records, the loop deletes the three oldest and leaves 9, so the
            // insert below makes 10; with 9 or fewer, nothing is removed. The loop ends only
            // because the live results shrink after each delete.
            while(histories.size() >= 10) {
                // last() is the oldest record because getAllHistories sorts newest first.
                History targetedHistory = histories.last();
                targetedHistory.delete();
            }

            // 挿入
            History history = this;
            // The insert comes last, after duplicates and overflow are gone, so the count check
            // above never includes this record. copyToRealm stores a managed copy and leaves this
            // instance unmanaged.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealm(history);
                }
            });
        }
    }

    /**
     * Removes this record in its own transaction. It works only on a managed instance, such as one
     * returned by the finders, because deleteFromRealm acts on the stored row.
     */
    public void delete() {
        try (Realm realm = Realm.getDefaultInstance()) {
            History history = this;
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    history.deleteFromRealm();
                }
            });
        }
    }
}
