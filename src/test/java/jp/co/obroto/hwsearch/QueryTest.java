/*
 * Unit checks of Query's static conversions and of History built from a bundle, run with no
 * servers. A query is a Bundle of the string labels the search screens put in it. The helpers
 * bundle and strings build such a Bundle from key/value pairs and turn it back into a sorted map,
 * so whole queries compare in one assertion. Each test feeds labels in and checks the codes, the
 * summary text or the parameter maps for each job source, including empty and unknown labels.
 */
package jp.co.obroto.hwsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.Map;
import java.util.TreeMap;

import jp.co.obroto.hwsearch.data.StandbySort;
import jp.co.obroto.hwsearch.model.History;
import jp.co.obroto.hwsearch.model.Query;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules of model/Query: labels of the search screens to codes and back, the summary text and
 * the parameters each job source gets for a query.
 */
@RunWith(AppTestRunner.class)
public class QueryTest {

    @Test
    public void labelsBecomeCodesAndBack() {
        // Every condition labelled as the detailed search and the popular conditions put it
        Bundle query = bundle("k1", "事務", "k2", "東京都", "ct", "時給", "cn", "1200", "es", "契約社員など",
                "nf", "年齢不問", "gf", "学歴不問", "kf", "経験不問", "mf", "資格・免許不要", "mc", "マイカー通勤可",
                "ot", "時間外勤務なし", "bonus", "賞与あり", "no_transfer", "転勤なし", "live_in", "住込あり", "an", "20", "ax", "40",
                "int_req", "面接", "es_req", "書類選考", "exam_req", "筆記試験", "k_renewable", "更新あり", "k_renew", "原則更新",
                "k_renew_cond", "条件あり", "koyo_ins", "雇用", "rosai_ins", "労災", "kosai_ins", "公災", "kenko_ins", "健康",
                "kosei_ins", "厚生", "zk_ins", "財形", "c_pension", "企業年金", "ret_fee", "退職金制度", "ret_aid", "退職金共済",
                "mon_off", "月", "tue_off", "火", "wed_off", "水", "thu_off", "木", "fri_off", "金", "sat_off", "土", "sun_off", "日",
                "holiday_off", "祝日", "other_off", "その他", "five_day_week", "その他", "sgl_res", "単身用あり", "fam_res", "世帯用あり");
        // History turns the labels into stored codes, and createQuery must rebuild exactly the
        // same labels, so any label without a round trip fails below.
        History history = new History(query);
        // For example 時給 becomes salary type 2, 契約社員など job type 5, 厚生 insurance 1 and the
        // five-day-week その他 cycle 3.
        assertEquals(2, history.getSalaryType());
        assertEquals(5, history.getJobType());
        assertEquals(1, history.getKoseiInsurance());
        assertEquals(3, history.getFiveDayWeekCycle());
        // strings covers every key of both bundles, so a missing or extra key fails as well as a
        // changed value.
        assertEquals(strings(query), strings(history.createQuery()));

        // Unset and foreign labels
        assertEquals(4, Query.convertSalaryType(""));
        assertEquals(4, Query.convertSalaryType("指定なし"));
        assertEquals(9, Query.convertJobType(""));
        // Going back, the unset codes 4 and 9 give an empty label rather than 指定なし.
        assertEquals("", Query.convertSalaryType(4));
        assertEquals("", Query.convertJobType(9));
        // A label from another condition gives 0: a weekday is no insurance, and 毎月 is no
        // five-day-week label. Meanwhile code 2 has no five-day-week text at all.
        assertEquals(0, Query.convertInsuranceTextToInt("土"));
        assertEquals(0, Query.convertFiveDayWeekTextToInt("毎月"));
        assertEquals(1, Query.convertFiveDayWeekTextToInt("毎週"));
        assertEquals(4, Query.convertFiveDayWeekTextToInt("なし"));
        assertEquals("", Query.getFiveDayWeekText(2));

        // The largest amount of each salary type; without a type any amount passes
        assertTrue(Query.validateSalary(0, 9999999) && !Query.validateSalary(0, 10000000));
        assertTrue(Query.validateSalary(1, 999999) && !Query.validateSalary(1, 1000000));
        assertTrue(Query.validateSalary(2, 99999) && !Query.validateSalary(2, 100000));
        assertTrue(Query.validateSalary(3, 99999999) && !Query.validateSalary(3, 100000000));
        // Type 4 has no cap, so 100000000 passes; type 1, for example, takes 999999 but not
        // 1000000.
        assertTrue(Query.validateSalary(4, 100000000));
    }

    @Test
    public void displayedStringSummarisesTheSearch() {
        Bundle query = bundle("k1", "事務", "k2", "東京都", "ct", "月給", "cn", "200000", "es", "正社員", "an", "",
                "ax", "45", "koyo_ins", "雇用", "five_day_week", "毎週");
        query.putInt("new_filter_days", 3);
        // The empty an is left out, 200000 gets commas and 円以上, ax 45 becomes 45才以下, and
        // new_filter_days 3 adds the last part.
        assertEquals("事務、東京都、月給、200,000円以上、正社員、45才以下、雇用、毎週、受理日から3日以内のみ", Query.displayedString(query));

        Bundle noSalaryType = bundle("k2", "横浜市", "ct", "", "cn", "1000");
        noSalaryType.putInt("expire_filter_days", 7);
        // With ct empty, cn 1000 is dropped from the summary; expire_filter_days adds its own
        // part.
        assertEquals("横浜市、掲載終了まで7日以内のみ", Query.displayedString(noSalaryType));
        assertEquals("", Query.displayedString(null));
    }

    @Test
    public void appApiParamsSendCodesAndPages() {
        // Labels become codes, such as 年俸 3, パート 2 and なし 4, and flags such as 年齢不問 or 土 become 1.
        // Empty values such as k2, ax and idt_cd are left out.
        Bundle query = bundle("k1", "事務", "k2", "", "ct", "年俸", "cn", "4000000", "es", "パート", "nf", "年齢不問",
                "an", "30", "ax", "", "k_renew", "原則更新", "sat_off", "土", "five_day_week", "なし", "fam_res", "世帯用あり",
                "jcl_cd", "06", "idt_cd", "");
        query.putInt("pf_age", 35);
        query.putBoolean("pf_search", true);
        Map<String, String> expected = new TreeMap<>(Map.of("k1", "事務", "ct", "3", "cn", "4000000", "es", "2", "nf", "1",
                "an", "30", "k_renew", "1", "sat_off", "1", "five_day_week", "4", "fam_res", "1"));
        expected.putAll(Map.of("jcl_cd", "06", "pf_age", "35", "new_filter_days", "5", "sort", "latest", "offset", "40", "limit", "20"));
        // Page 3 of size 20 gives offset 40, (3 − 1) × 20, with limit 20; 5 goes as
        // new_filter_days. pf_age is sent but pf_search is not.
        assertEquals(expected, new TreeMap<>(Query.getJobOfferParams(query, 3, 20, 5, 0, StandbySort.LATEST)));

        // The count-only request: no page, sort or filters; the amount goes only with a type
        Map<String, String> count = Query.getJobOfferParams(bundle("k2", "横浜市", "ct", "", "cn", "1000"), null, null, 0, 0, null);
        // With null page and size both offset and limit are 0, and cn 1000 is dropped because ct
        // is empty.
        assertEquals(Map.of("k2", "横浜市", "offset", "0", "limit", "0"), count);

        Map<String, String> kyujinBox = Query.getKyujinBoxParams(bundle("k1", "介護"), 3, 0, 14, 5, 10, StandbySort.RELATION);
        // Here offset 10 and limit 5 pass through as given, 14 becomes expire_filter_days, and the
        // leading 3 and 0 add nothing to the map.
        assertEquals(Map.of("k1", "介護", "expire_filter_days", "14", "sort", "relation", "offset", "10", "limit", "5"), kyujinBox);
    }

    @Test
    public void partnerParamsFollowEmploymentType() throws Exception {
        Bundle query = bundle("k1", "事務", "k2", "東京都", "es", "正社員", "nf", "年齢不問");
        // k1 and k2 are renamed exact_keyword and location, nf has no counterpart, and FULL sends
        // employment type 1; the last two numbers become limit and offset.
        assertEquals(Map.of("exact_keyword", "事務", "location", "東京都", "employment_type_ids", "1", "limit", "3", "offset", "6"),
                Query.getKyujinHubParams(query, 3, 0, 0, 3, 6, Query.KyujinHubSearchType.FULL));
        // An empty keyword is left out, and NOT_FULL lists the types 2,3,4.
        assertEquals(Map.of("employment_type_ids", "2,3,4", "limit", "2", "offset", "0"),
                Query.getKyujinHubParams(bundle("k1", ""), 1, 0, 0, 2, 0, Query.KyujinHubSearchType.NOT_FULL));

        // 正社員 is wanted when chosen, or when nothing is chosen and the keyword names no other employment
        assertEquals(Query.KyujinHubSearchType.FULL, Query.getKyujinHubSearchType("事務", 9));
        assertEquals(Query.KyujinHubSearchType.NOT_FULL, Query.getKyujinHubSearchType("事務 パート", 9));
        // A chosen type 0 gives FULL even when the keyword says パート; types 1 and 4 below give
        // NOT_FULL.
        assertEquals(Query.KyujinHubSearchType.FULL, Query.getKyujinHubSearchType("パート", 0));
        assertEquals(Query.KyujinHubSearchType.NOT_FULL, Query.getKyujinHubSearchType("", 1));
        assertEquals(Query.KyujinHubSearchType.NOT_FULL, Query.getKyujinHubSearchType("事務", 4));

        // Standby gets the conditions as JSON, keeps 正社員 as a label, and takes 20 and 10 as offset
        // and limit.
        JSONObject standby = new JSONObject(Query.getStandbyJobJsonConditions(query, 20, 10, StandbySort.RELATION));
        assertEquals("事務 東京都 正社員 20 10 relation", String.join(" ", standby.getString("keyword"), standby.getString("location"),
                standby.getString("employmentType"), standby.getString("offset"), standby.getString("limit"), standby.getString("sort")));
        // Exactly six keys, so nf is not sent to Standby.
        assertEquals(6, standby.length());
        // Without es there is no employmentType key at all.
        assertFalse(new JSONObject(Query.getStandbyJobJsonConditions(bundle("k2", "横浜市"), 0, 5, StandbySort.LATEST)).has("employmentType"));
    }

    @Test
    public void pushAndNotificationQueries() {
        // A number in the pushed JSON comes back as an int, a string as a string.
        Bundle push = Query.convertStringToBundleQuery("{\"k1\":\"事務\",\"es\":\"正社員\",\"new_filter_days\":3}");
        assertEquals("事務", push.getString("k1"));
        assertEquals("正社員", push.getString("es"));
        assertEquals(3, push.getInt("new_filter_days"));
        // An empty object and text that is not JSON both give null rather than an empty bundle.
        assertNull(Query.convertStringToBundleQuery("{}"));
        assertNull(Query.convertStringToBundleQuery("k1=事務"));

        // The server is told of searches by keyword or place only
        assertTrue(Query.shouldSendQueryToServerForNotification(bundle("k2", "横浜市")));
        // An employment type alone does not count, and an empty keyword is treated as none.
        assertFalse(Query.shouldSendQueryToServerForNotification(bundle("k1", "", "es", "正社員")));
        assertFalse(Query.shouldSendQueryToServerForNotification(null));
    }

    /**
     * Takes key, value, key, value; every value is stored as a string.
     */
    private static Bundle bundle(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }

    /**
     * A TreeMap makes key order irrelevant; a key whose value is not a string maps to null.
     */
    private static Map<String, String> strings(Bundle bundle) {
        Map<String, String> strings = new TreeMap<>();
        for (String key : bundle.keySet()) {
            strings.put(key, bundle.getString(key));
        }
        return strings;
    }
}
