/*
 * Checks SearchResultListBodyParser on two list bodies: the per-key count lists it reads from a
 * JSON array, and the position map it builds from offers, standby jobs, kyujinBox ads and self ads
 * in list-body order. Each expected layout is a list of "kind:n" strings. The helpers number each
 * item from 1 through its kjno, jobTitle or title, so a wrong order, a dropped item or a repeated
 * item shows as a mismatch.
 */
package jp.co.obroto.hwsearch;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.obroto.hwsearch.helper.SearchResultListBodyParser;
import jp.co.obroto.hwsearch.model.JobOffer;
import jp.co.obroto.hwsearch.model.KyujinBoxAd;
import jp.co.obroto.hwsearch.model.SelfAd;
import jp.co.obroto.hwsearch.model.StandbyJob;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * SearchResultListBodyParser: the counts and order it reads from a list body, and the items it
 * lays out in that order.
 */
public class SearchResultListBodyParserTest {

    @Test
    public void readsCountsAndOrderSkippingWhatItCannotRead() throws Exception {
        SearchResultListBodyParser parser = new SearchResultListBodyParser(new JSONArray(
                "[{\"hw\":2,\"pr\":1},{\"sb\":1,\"kb\":1,\"pr\":2},{\"hw\":3},7,{\"kb\":\"x\",\"pr\":1}]"));
        assertEquals(List.of(2, 3), parser.getHwCounts());
        assertEquals(List.of(1), parser.getStanbyCounts());
        assertEquals(List.of(1), parser.getKyujinBoxCounts());
        // Traced layout: element one gives hw:1, hw:2 and a self ad, and element two gives
        // standby:1, kyujinBox:1 and two self ads. Element three gives hw:3 to hw:5, the bare 7
        // gives nothing, and element five gives one more self ad. That makes four self-ad
        // positions, although only two SelfAd objects are passed in.
        assertEquals(List.of(1, 2, 1), parser.getPrCounts());
        // Keys of an element in the order hw, sb, kb, pr; an element without "pr" keeps the counts
        // read before it; a non-object and a count that is no number add nothing
        assertEquals(List.of("hw:1", "hw:2", "selfAd", "standby:1", "kyujinBox:1", "selfAd", "selfAd", "hw:3", "hw:4", "hw:5", "selfAd"),
                items(parser.getJobsFromResultsByListBody(jobs(5), standbys(1), kyujinBoxAds(1), selfAds(2))));
    }

    @Test
    public void laysOutEachItemOnceInListBodyOrderAndClampsShortLists() throws Exception {
        SearchResultListBodyParser parser = new SearchResultListBodyParser(new JSONArray(
                "[{\"hw\":2},{\"sb\":1},{\"hw\":2},{\"kb\":1},{\"pr\":1},{\"hw\":2},{\"sb\":1},{\"kb\":1},{\"sb\":1},{\"kb\":1}]"));
        // With 6 offers, the three hw blocks of 2 take hw:1-2, hw:3-4 and hw:5-6. The three sb and
        // kb entries take standby jobs 1 to 3 and kyujinBox ads 1 to 3 in list order, so each
        // input appears exactly once. In the second call, 3 offers fill the first block and leave
        // hw:3 alone in the second.
        assertEquals(List.of("hw:1", "hw:2", "standby:1", "hw:3", "hw:4", "kyujinBox:1", "selfAd", "hw:5", "hw:6", "standby:2",
                        "kyujinBox:2", "standby:3", "kyujinBox:3"),
                items(parser.getJobsFromResultsByListBody(jobs(6), standbys(3), kyujinBoxAds(3), selfAds(1))));
        // 3 offers and no partner items: the third block is empty and leaves no gap
        assertEquals(List.of("hw:1", "hw:2", "hw:3"),
                items(parser.getJobsFromResultsByListBody(jobs(3), standbys(0), kyujinBoxAds(0), selfAds(0))));
    }

    // Positions 0, 1, 2... as "kind:n", self ads (shuffled) as their kind only
    private static List<String> items(Map<Integer, Map<String, Object>> laidOut) {
        List<String> items = new ArrayList<>();
        // Keys are read as 0 to size-1, so a skipped position makes get(i) return null and throw;
        // a gap in the layout therefore fails the test.
        for (int i = 0; i < laidOut.size(); i++) {
            // Each position maps one kind key to one item, and only that first entry is read.
            Map.Entry<String, Object> item = laidOut.get(i).entrySet().iterator().next();
            Object value = item.getValue();
            if (value instanceof SelfAd) {
                items.add(item.getKey());
                continue;
            }
            // Any value that is not one of the three item types falls through to the KyujinBoxAd
            // cast and throws ClassCastException.
            String name = value instanceof JobOffer ? ((JobOffer) value).getKjno()
                    : value instanceof StandbyJob ? ((StandbyJob) value).getJobTitle()
                    : ((KyujinBoxAd) value).getTitle();
            items.add(item.getKey() + ":" + name);
        }
        return items;
    }

    private static ArrayList<JobOffer> jobs(int count) throws Exception {
        ArrayList<JobOffer> jobs = new ArrayList<>();
        // kjno is the loop number as text, so the offers read back as hw:1 up to hw:count.
        for (int i = 1; i <= count; i++) jobs.add(new JobOffer(new JSONObject().put("kjno", String.valueOf(i))));
        return jobs;
    }

    private static ArrayList<StandbyJob> standbys(int count) throws Exception {
        ArrayList<StandbyJob> jobs = new ArrayList<>();
        for (int i = 1; i <= count; i++) jobs.add(new StandbyJob(new JSONObject().put("jobTitle", String.valueOf(i))));
        return jobs;
    }

    private static ArrayList<KyujinBoxAd> kyujinBoxAds(int count) throws Exception {
        ArrayList<KyujinBoxAd> ads = new ArrayList<>();
        for (int i = 1; i <= count; i++) ads.add(new KyujinBoxAd(new JSONObject().put("title", String.valueOf(i))));
        return ads;
    }

    private static ArrayList<SelfAd> selfAds(int count) {
        ArrayList<SelfAd> ads = new ArrayList<>();
        // Self ads are built from JSON with Gson, each with its own ad_id.
        for (int i = 1; i <= count; i++) ads.add(new Gson().fromJson("{\"ad_id\":\"" + i + "\"}", SelfAd.class));
        return ads;
    }
}
