package jp.co.obroto.hwsearch.model;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.obroto.hwsearch.data.StandbySort;
import jp.co.obroto.hwsearch.helper.MyHelper;
import jp.co.obroto.hwsearch.helper.SelfAdManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A search condition held in a query Bundle. The search screens put the labels they show (for
 * example "月給" under "ct" or "雇用" under "koyo_ins"); this class turns those labels into the int
 * codes that History and FavoriteQuery store and back, and builds the request parameters each job
 * source gets for one Bundle. Int conditions use 0 for "not set".
 */
public class Query {

    /**
     * Kyujin Hub is searched apart for offers of 正社員 (FULL) and for every other employment type
     * (NOT_FULL).
     */
    public enum KyujinHubSearchType {
        FULL("full"),
        NOT_FULL("not_full");

        private final String value;

        KyujinHubSearchType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    // 給与タイプ: 0 月給, 1 日給, 2 時給, 3 年俸 (Profile.getSalaryText), 4 指定なし
    public static final int SALARY_TYPE_NONE = 4;
    // 給与タイプごとの金額の上限
    private static final int[] SALARY_MAX = {9999999, 999999, 99999, 99999999};
    // 雇用形態: 0-5 are the indexes of Profile.jobTypeNames, 9 指定なし
    public static final int JOB_TYPE_NONE = 9;

    // Words in a keyword that ask for other employment than 正社員
    private static final List<String> NOT_FULL_KEYWORDS = Arrays.asList("短時間", "パート", "アルバイト", "派遣", "契約");
    // Kyujin Hub employment type ids: 1 正社員, 2 契約社員, 3 派遣社員, 4 パート・アルバイト
    private static final String KYUJIN_HUB_FULL_IDS = "1";
    /**
     * FULL sends only 1 and NOT_FULL sends the other three ids, so the two searches never overlap.
     */
    private static final String KYUJIN_HUB_NOT_FULL_IDS = "2,3,4";

    // こだわり条件
    private static final Map<String, String> KODAWARI_CONDITION_TEXTS = texts(
            "nf", "年齢不問",
            "gf", "学歴不問",
            "kf", "経験不問",
            "mf", "資格・免許不要",
            "mc", "マイカー通勤可",
            "ot", "時間外勤務なし",
            "bonus", "賞与あり",
            "no_transfer", "転勤なし",
            "live_in", "住込あり");
    // 選考プロセス
    private static final Map<String, String> SELECTION_TEXTS = texts(
            "int_req", "面接",
            "es_req", "書類選考",
            "exam_req", "筆記試験");
    // 契約更新
    private static final Map<String, String> CONTRACT_TEXTS = texts(
            "k_renewable", "更新あり",
            "k_renew", "原則更新",
            "k_renew_cond", "条件あり");
    // 加入保険等
    private static final Map<String, String> INSURANCE_TEXTS = texts(
            "koyo_ins", "雇用",
            "rosai_ins", "労災",
            "kosai_ins", "公災",
            "kenko_ins", "健康",
            "kosei_ins", "厚生",
            "zk_ins", "財形",
            "c_pension", "企業年金",
            "ret_fee", "退職金制度",
            "ret_aid", "退職金共済");
    // 希望する休日
    private static final Map<String, String> HOLIDAY_TEXTS = texts(
            "mon_off", "月",
            "tue_off", "火",
            "wed_off", "水",
            "thu_off", "木",
            "fri_off", "金",
            "sat_off", "土",
            "sun_off", "日",
            "holiday_off", "祝日",
            "other_off", "その他");
    // 入居可能住宅
    private static final Map<String, String> RESIDENCE_TEXTS = texts(
            "sgl_res", "単身用あり",
            "fam_res", "世帯用あり");
    // 週休二日制: the codes are 1, 3 and 4, as JobDetailSearchMoreConditionsView checks them
    private static final Map<String, String> FIVE_DAY_WEEK_TEXTS = texts(
            "1", "毎週",
            "3", "その他",
            "4", "なし");

    // The flag groups of JobDetailSearchMoreConditionsView (the five-day week aside)
    private static final List<Map<String, String>> MORE_CONDITION_TEXTS = Arrays.asList(
            SELECTION_TEXTS, CONTRACT_TEXTS, INSURANCE_TEXTS, HOLIDAY_TEXTS, RESIDENCE_TEXTS);

    /**
     * Query only reads this Bundle and never writes to it, so it can wrap a caller's Bundle
     * directly.
     */
    private final Bundle mQuery;

    public Query(Bundle query) {
        mQuery = query;
    }

    // 基本検索 //
    public String getKeyword() {
        // Keyword and place are the only conditions that decide whether a search is registered for
        // notifications.
        return text("k1");
    }

    public String getPlace() {
        return text("k2");
    }

    // 詳細検索 //
    public int getSalaryType() {
        // ct holds the label, not the code; for example "日給" gives 1, and an unset ct gives 4.
        return convertSalaryType(text("ct"));
    }

    public int getSalaryMin() {
        // cn must be plain digits. "200,000" with a comma is not numeric and reads as 0.
        return toInt(text("cn"));
    }

    public int getNewOfferFilterDays() {
        // The day filters are ints in the Bundle, unlike the string conditions. One put as a
        // string reads 0 here, because getInt does not convert.
        return mQuery.getInt("new_filter_days", 0);
    }

    public int getExpireFilterDays() {
        return mQuery.getInt("expire_filter_days", 0);
    }

    public int getJobType() {
        // es holds the label: "正社員" gives 0 and an unknown label gives 9.
        return convertJobType(text("es"));
    }

    public int getNoAge() {
        // Any label of the same group counts as set, so "nf" holding "学歴不問" also gives 1.
        return convertKodawariConditionTextToInt(text("nf"));
    }

    public int getNoAcademic() {
        return convertKodawariConditionTextToInt(text("gf"));
    }

    public int getNoExp() {
        return convertKodawariConditionTextToInt(text("kf"));
    }

    public int getNoLicense() {
        return convertKodawariConditionTextToInt(text("mf"));
    }

    public int getMyCar() {
        return convertKodawariConditionTextToInt(text("mc"));
    }

    public int getNoOvertime() {
        return convertKodawariConditionTextToInt(text("ot"));
    }

    public int getBonus() {
        return convertKodawariConditionTextToInt(text("bonus"));
    }

    public int getNoTransfer() {
        return convertKodawariConditionTextToInt(text("no_transfer"));
    }

    public int getLiveIn() {
        return convertKodawariConditionTextToInt(text("live_in"));
    }

    public int getAgeMin() {
        // an and ax are decimal strings. Empty or non-numeric text gives 0, and the value is then
        // not sent.
        return toInt(text("an"));
    }

    public int getAgeMax() {
        return toInt(text("ax"));
    }

    public int getInterviewRequired() {
        return convertSelectionTextToInt(text("int_req"));
    }

    public int getEsRequired() {
        return convertSelectionTextToInt(text("es_req"));
    }

    public int getExamRequired() {
        return convertSelectionTextToInt(text("exam_req"));
    }

    public int getkRenewable() {
        return convertContractTextToInt(text("k_renewable"));
    }

    public int getkRenew() {
        return convertContractTextToInt(text("k_renew"));
    }

    public int getkRenewCond() {
        return convertContractTextToInt(text("k_renew_cond"));
    }

    public int getKoyoInsurance() {
        return convertInsuranceTextToInt(text("koyo_ins"));
    }

    public int getRosaiInsurance() {
        return convertInsuranceTextToInt(text("rosai_ins"));
    }

    public int getKosaiInsurance() {
        return convertInsuranceTextToInt(text("kosai_ins"));
    }

    public int getKenkoInsurance() {
        return convertInsuranceTextToInt(text("kenko_ins"));
    }

    public int getKoseiInsurance() {
        return convertInsuranceTextToInt(text("kosei_ins"));
    }

    public int getZkInsurance() {
        return convertInsuranceTextToInt(text("zk_ins"));
    }

    public int getCorporatePension() {
        return convertInsuranceTextToInt(text("c_pension"));
    }

    public int getRetirementFee() {
        return convertInsuranceTextToInt(text("ret_fee"));
    }

    public int getRetirementAid() {
        return convertInsuranceTextToInt(text("ret_aid"));
    }

    public int getMondayOff() {
        return convertHolidayTextToInt(text("mon_off"));
    }

    public int getTuesdayOff() {
        return convertHolidayTextToInt(text("tue_off"));
    }

    public int getWednesdayOff() {
        return convertHolidayTextToInt(text("wed_off"));
    }

    public int getThursdayOff() {
        return convertHolidayTextToInt(text("thu_off"));
    }

    public int getFridayOff() {
        return convertHolidayTextToInt(text("fri_off"));
    }

    public int getSaturdayOff() {
        return convertHolidayTextToInt(text("sat_off"));
    }

    public int getSundayOff() {
        return convertHolidayTextToInt(text("sun_off"));
    }

    public int getNationalHolidayOff() {
        return convertHolidayTextToInt(text("holiday_off"));
    }

    public int getOtherDayOff() {
        return convertHolidayTextToInt(text("other_off"));
    }

    public int getFiveDayWeekCycle() {
        // five_day_week holds the label. Its code is 1, 3 or 4, never 2, and 0 when unset.
        return convertFiveDayWeekTextToInt(text("five_day_week"));
    }

    public int getSingleResidence() {
        return convertResidenceTextToInt(text("sgl_res"));
    }

    public int getFamilyResidence() {
        return convertResidenceTextToInt(text("fam_res"));
    }

    /**
     * True when any condition of JobDetailSearchMoreConditionsView is set.
     */
    public boolean hasMoreDetails() {
        // Covers the selection, contract, insurance, holiday and residence flags; こだわり条件 and ages
        // do not count.
        for (Map<String, String> texts : MORE_CONDITION_TEXTS) {
            for (String key : texts.keySet()) {
                if (convertTextToInt(texts, text(key)) > 0) return true;
            }
        }
        return getFiveDayWeekCycle() > 0;
    }

    // Missing keys and null values read as "".
    private String text(String key) {
        // A key that holds a non-string value also reads as "".
        return mQuery.getString(key, "");
    }

    // 給与タイプ //

    /**
     * "月給" gives 0 ... "年俸" gives 3; any other text, "" included, gives 4 (指定なし).
     */
    public static int convertSalaryType(String text) {
        // Labels come from Profile.getSalaryText with an amount of 0, so changing a label there
        // changes what this method reads.
        for (int salaryType = 0; salaryType < SALARY_TYPE_NONE; salaryType++) {
            if (Profile.getSalaryText(salaryType, 0).equals(text)) return salaryType;
        }
        return SALARY_TYPE_NONE;
    }

    /**
     * The label of a salary type, or "" for 4 (指定なし) and unknown codes.
     */
    public static String convertSalaryType(int salaryType) {
        return Profile.getSalaryText(salaryType, 0);
    }

    /**
     * Only the upper limit of the amount depends on the type; without a salary type any amount
     * passes.
     */
    public static boolean validateSalary(int salaryType, int salaryMin) {
        // Type 4 and any other out-of-range code skip the check. For example, 日給 (1) accepts
        // 999999 and rejects 1000000.
        if (salaryType < 0 || salaryType >= SALARY_MAX.length) return true;
        return salaryMin <= SALARY_MAX[salaryType];
    }

    // 雇用形態 //

    /**
     * "正社員" gives 0 ... "契約社員など" gives 5; any other text, "" included, gives 9 (指定なし).
     */
    public static int convertJobType(String text) {
        // The code is the position in Profile.jobTypeNames. History and FavoriteQuery store these
        // codes, so reordering that list changes what stored searches mean.
        int jobType = Profile.jobTypeNames.indexOf(text);
        return jobType < 0 ? JOB_TYPE_NONE : jobType;
    }

    /**
     * The label of a job type, or "" for 9 (指定なし) and unknown codes.
     */
    public static String convertJobType(int jobType) {
        return jobType >= 0 && jobType < Profile.jobTypeNames.size() ? Profile.jobTypeNames.get(jobType) : "";
    }

    // 条件ごとのラベル //
    // getXText gives the label put under a Bundle key ("" for an unknown key), and
    // convertXTextToInt gives 1 for any label of its group, else 0.

    public static String getKodawariConditionText(String key) {
        return getText(KODAWARI_CONDITION_TEXTS, key);
    }

    public static int convertKodawariConditionTextToInt(String text) {
        return convertTextToInt(KODAWARI_CONDITION_TEXTS, text);
    }

    public static String getSelectionText(String key) {
        return getText(SELECTION_TEXTS, key);
    }

    public static int convertSelectionTextToInt(String text) {
        return convertTextToInt(SELECTION_TEXTS, text);
    }

    public static String getContractText(String key) {
        return getText(CONTRACT_TEXTS, key);
    }

    public static int convertContractTextToInt(String text) {
        return convertTextToInt(CONTRACT_TEXTS, text);
    }

    public static String getInsuranceText(String key) {
        return getText(INSURANCE_TEXTS, key);
    }

    public static int convertInsuranceTextToInt(String text) {
        return convertTextToInt(INSURANCE_TEXTS, text);
    }

    public static String getHolidayText(String key) {
        return getText(HOLIDAY_TEXTS, key);
    }

    public static int convertHolidayTextToInt(String text) {
        return convertTextToInt(HOLIDAY_TEXTS, text);
    }

    public static String getResidenceText(String key) {
        return getText(RESIDENCE_TEXTS, key);
    }

    public static int convertResidenceTextToInt(String text) {
        return convertTextToInt(RESIDENCE_TEXTS, text);
    }

    /**
     * The label of a five-day-week cycle (1, 3 or 4), or "" for 0 and other values.
     */
    public static String getFiveDayWeekText(int fiveDayWeekCycle) {
        // Keys are the codes as strings, so 3 looks up "3"; 0 and 2 give "".
        return getText(FIVE_DAY_WEEK_TEXTS, String.valueOf(fiveDayWeekCycle));
    }

    /**
     * "毎週" gives 1, "その他" 3 and "なし" 4; any other text gives 0.
     */
    public static int convertFiveDayWeekTextToInt(String text) {
        for (Map.Entry<String, String> entry : FIVE_DAY_WEEK_TEXTS.entrySet()) {
            // parseInt cannot throw here, because every key of FIVE_DAY_WEEK_TEXTS is a digit
            // string.
            if (entry.getValue().equals(text)) return Integer.parseInt(entry.getKey());
        }
        return 0;
    }

    // 表示 //

    /**
     * Summary of a search for the search bar: every non-empty condition in the order of
     * JobOffer.getParametersWithSuffix with its unit, joined with "、", then the day filters. For
     * example "事務、東京都、月給、200,000円以上、正社員". The amount is shown only with a salary type.
     */
    public static String displayedString(Bundle query) {
        // null gives "" so the search bar shows nothing.
        if (query == null) return "";
        Query q = new Query(query);
        StringBuilder buffer = new StringBuilder();
        for (Map.Entry<String, String> entry : JobOffer.getParametersWithSuffix().entrySet()) {
            String value = q.text(entry.getKey());
            // The amount is dropped when there is no salary type or it is 0 or less, matching what
            // getAppApiParams sends.
            if (entry.getKey().equals("cn")) {
                if (q.getSalaryType() == SALARY_TYPE_NONE || q.getSalaryMin() <= 0) continue;
                value = MyHelper.formatThreeDigit(q.getSalaryMin());
            }
            // Unset conditions add nothing, so no empty item or doubled separator appears.
            if (value.isEmpty()) continue;
            if (buffer.length() > 0) buffer.append("、");
            buffer.append(value).append(entry.getValue());
        }
        // The day filters always come after the keyed conditions, for example "…、正社員、受理日から3日以内のみ".
        if (q.getNewOfferFilterDays() > 0) {
            if (buffer.length() > 0) buffer.append("、");
            buffer.append("受理日から").append(q.getNewOfferFilterDays()).append("日以内のみ");
        }
        if (q.getExpireFilterDays() > 0) {
            if (buffer.length() > 0) buffer.append("、");
            buffer.append("掲載終了まで").append(q.getExpireFilterDays()).append("日以内のみ");
        }
        return buffer.toString();
    }

    /**
     * Reads the search of a push message: a JSON object of query Bundle keys, for example
     * {"k1":"事務","k2":"東京都","es":"正社員","new_filter_days":3}. The day filters become ints as
     * the detailed search puts them, every other value a string. Text that is not such an object,
     * or one with no keys, gives null.
     */
    public static Bundle convertStringToBundleQuery(String params) {
        try {
            JSONObject json = new JSONObject(params);
            Bundle query = new Bundle();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Only these two keys become ints, as getNewOfferFilterDays reads them.
                // json.getInt also accepts "3" as text; a non-numeric value throws, and the whole
                // message gives null.
                if (key.equals("new_filter_days") || key.equals("expire_filter_days")) {
                    query.putInt(key, json.getInt(key));
                } else {
                    // getString turns JSON numbers into text, for example 12 into "12", so numeric
                    // conditions such as cn still read.
                    query.putString(key, json.getString(key));
                }
            }
            // An empty object gives null, like a parse failure, so callers need only check for
            // null.
            return query.isEmpty() ? null : query;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The server notifies new offers for a search by its keyword or place, so a search with
     * neither is not sent.
     */
    public static boolean shouldSendQueryToServerForNotification(Bundle query) {
        if (query == null) return false;
        // TextUtils.isEmpty treats a missing key and "" alike.
        return !TextUtils.isEmpty(query.getString("k1")) || !TextUtils.isEmpty(query.getString("k2"));
    }

    // 検索パラメータ //

    /**
     * Parameters of v1/offers and v1/offers/count. Page (from 1) and count give offset
     * count * (page - 1) and limit count; without them (the count-only request) both are 0. The
     * sort is sent when given, each day filter when above 0.
     */
    public static Map<String, String> getJobOfferParams(Bundle query, Integer page, Integer count, int newOfferFilterDays, int expireFilterDays, StandbySort sort) {
        // For example, page 3 with count 20 gives offset 40 and limit 20.
        int limit = count == null ? 0 : count;
        // page starts at 1; page 0 would give a negative offset.
        int offset = page == null ? 0 : limit * (page - 1);
        return getAppApiParams(query, offset, limit, newOfferFilterDays, expireFilterDays, sort);
    }

    /**
     * Parameters of v1/po/kb: the same conditions as v1/offers with the offset the caller works
     * out for the page.
     */
    public static Map<String, String> getKyujinBoxParams(Bundle query, int page, int newOfferFilterDays, int expireFilterDays, int count, int offset, StandbySort sort) {
        return getAppApiParams(query, offset, count, newOfferFilterDays, expireFilterDays, sort);
    }

    /**
     * Parameters of Kyujin Hub's offers/search. "employment_type_ids" holds comma separated ids,
     * which the caller moves into the repeated "employment_type_ids[]" parameter.
     */
    public static Map<String, String> getKyujinHubParams(Bundle query, int page, int newOfferFilterDays, int expireFilterDays, int count, int offset, KyujinHubSearchType searchType) {
        Query q = new Query(query);
        Map<String, String> params = new LinkedHashMap<>();
        // Kyujin Hub gets only keyword, place, employment type and paging.
        if (!q.getKeyword().isEmpty()) params.put("exact_keyword", q.getKeyword());
        if (!q.getPlace().isEmpty()) params.put("location", q.getPlace());
        // The ids are comma separated for the caller to split; for example, NOT_FULL sends
        // "2,3,4".
        params.put("employment_type_ids", searchType == KyujinHubSearchType.FULL ? KYUJIN_HUB_FULL_IDS : KYUJIN_HUB_NOT_FULL_IDS);
        params.put("limit", String.valueOf(count));
        params.put("offset", String.valueOf(offset));
        return params;
    }

    /**
     * FULL when the search allows 正社員: the job type is 正社員, or it is not set and the keyword
     * names no other employment. Otherwise NOT_FULL.
     */
    public static KyujinHubSearchType getKyujinHubSearchType(String keyword, int jobType) {
        // The keyword is checked only when no job type is set, so an explicit type wins. keyword
        // must not be null.
        if (jobType == JOB_TYPE_NONE) {
            for (String word : NOT_FULL_KEYWORDS) {
                // This is a plain substring match, so the word may sit anywhere in the keyword,
                // for example "アルバイト募集".
                if (keyword.contains(word)) return KyujinHubSearchType.NOT_FULL;
            }
            return KyujinHubSearchType.FULL;
        }
        // Codes 1 to 5 all mean other than 正社員, so any other set type searches NOT_FULL.
        return jobType == 0 ? KyujinHubSearchType.FULL : KyujinHubSearchType.NOT_FULL;
    }

    /**
     * The JSON body StandbyJobLoader posts, for example
     * {"keyword":"事務","location":"東京都","employmentType":"正社員","offset":20,"limit":10,"sort":"relation"}.
     */
    public static String getStandbyJobJsonConditions(Bundle query, int offset, int count, StandbySort sort) {
        Query q = new Query(query);
        JSONObject conditions = new JSONObject();
        try {
            if (!q.getKeyword().isEmpty()) conditions.put("keyword", q.getKeyword());
            if (!q.getPlace().isEmpty()) conditions.put("location", q.getPlace());
            // employmentType goes as the label, not the code, unlike es in getAppApiParams.
            if (q.getJobType() != JOB_TYPE_NONE) conditions.put("employmentType", convertJobType(q.getJobType()));
            conditions.put("offset", offset);
            conditions.put("limit", count);
            // sort must not be null here, unlike in getAppApiParams, which then leaves the sort
            // out.
            conditions.put("sort", sort.getString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return conditions.toString();
    }

    /**
     * Parameters of the self ad list (v1/sa/lt).
     */
    public static Map<String, String> getSelfAdParams() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("api_key", "YOUR_SELF_AD_API_KEY");
        params.put("app_id", SelfAdManager.getInstance().getAppId());
        return params;
    }

    /**
     * The search conditions under their Bundle keys, with codes for values: ct and es as their
     * int codes, each set flag as "1", five_day_week as its cycle, numbers as decimals. Empty and
     * unset conditions are left out, and cn goes only with ct.
     */
    private static Map<String, String> getAppApiParams(Bundle query, int offset, int limit, int newOfferFilterDays, int expireFilterDays, StandbySort sort) {
        Query q = new Query(query);
        Map<String, String> params = new LinkedHashMap<>();
        // 基本検索
        if (!q.getKeyword().isEmpty()) params.put("k1", q.getKeyword());
        if (!q.getPlace().isEmpty()) params.put("k2", q.getPlace());
        // 給与
        if (q.getSalaryType() != SALARY_TYPE_NONE) {
            // ct goes as its code, for example "日給" as "1". cn goes only together with ct.
            params.put("ct", String.valueOf(q.getSalaryType()));
            if (q.getSalaryMin() > 0) params.put("cn", String.valueOf(q.getSalaryMin()));
        }
        // 雇用形態
        if (q.getJobType() != JOB_TYPE_NONE) params.put("es", String.valueOf(q.getJobType()));
        // こだわり条件
        putFlags(params, q, KODAWARI_CONDITION_TEXTS);
        // Ages of 0 or unparseable text are not sent.
        if (q.getAgeMin() > 0) params.put("an", String.valueOf(q.getAgeMin()));
        if (q.getAgeMax() > 0) params.put("ax", String.valueOf(q.getAgeMax()));
        // その他の条件
        for (Map<String, String> texts : MORE_CONDITION_TEXTS) {
            // Flags go as "1" under their own keys, never as the label.
            putFlags(params, q, texts);
        }
        // The cycle goes as its code, for example "その他" as "3".
        if (q.getFiveDayWeekCycle() > 0) params.put("five_day_week", String.valueOf(q.getFiveDayWeekCycle()));
        // プロフィールからの検索
        if (!q.text("jcl_cd").isEmpty()) params.put("jcl_cd", q.text("jcl_cd"));
        if (!q.text("idt_cd").isEmpty()) params.put("idt_cd", q.text("idt_cd"));
        // pf_age is an int in the Bundle, unlike an and ax, which are strings.
        if (query.getInt("pf_age", 0) > 0) params.put("pf_age", String.valueOf(query.getInt("pf_age", 0)));
        // 絞り込み・並び順・ページ
        if (newOfferFilterDays > 0) params.put("new_filter_days", String.valueOf(newOfferFilterDays));
        if (expireFilterDays > 0) params.put("expire_filter_days", String.valueOf(expireFilterDays));
        if (sort != null) params.put("sort", sort.getString());
        // offset and limit are always sent; a count-only request sends 0 and 0.
        params.put("offset", String.valueOf(offset));
        params.put("limit", String.valueOf(limit));
        return params;
    }

    private static void putFlags(Map<String, String> params, Query q, Map<String, String> texts) {
        for (String key : texts.keySet()) {
            // Flags are added in the group's declared order.
            if (convertTextToInt(texts, q.text(key)) > 0) params.put(key, "1");
        }
    }

    private static Map<String, String> texts(String... keysAndTexts) {
        // LinkedHashMap keeps the pairs in argument order, which sets the order of the parameters.
        Map<String, String> texts = new LinkedHashMap<>();
        // Arguments come in key and label pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndTexts.length; i += 2) {
            texts.put(keysAndTexts[i], keysAndTexts[i + 1]);
        }
        return texts;
    }

    private static String getText(Map<String, String> texts, String key) {
        // An unknown key gives "" instead of null.
        return texts.containsKey(key) ? texts.get(key) : "";
    }

    private static int convertTextToInt(Map<String, String> texts, String text) {
        // Any label of the group matches. "" never matches, since no label is empty.
        return texts.containsValue(text) ? 1 : 0;
    }

    // Empty or non-numeric text gives 0, meaning "not set".
    private static int toInt(String number) {
        try {
            // Signs parse, so "-5" gives -5, and callers treat 0 and below as unset. Values beyond
            // the int range give 0.
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
