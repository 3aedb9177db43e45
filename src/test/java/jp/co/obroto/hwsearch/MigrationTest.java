/*
 * Seeds data in the forms older app versions left it, starts the app through AppDriver so the
 * start-up migrations run, then checks the converted records, the emptied old stores, the flags in
 * the default preferences and the keep list on the test server. The pre-2.2.0 stores are
 * KeepListHelper and a saved-search JSON string; the later steps are forced by removing their
 * flags from current-format FavoriteQuery, History and Profile records. The V2.6.0 upload is also
 * driven on its own through DBMigrationManager and a callback, so a failed upload and its retry
 * can be seen. setUp starts the servers before each test, so start-up and sign-up have an API to
 * reach.
 */
package jp.co.obroto.hwsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.co.obroto.hwsearch.BeforeV220.KeepListHelper;
import jp.co.obroto.hwsearch.BeforeV220.SavedSearchContent;
import jp.co.obroto.hwsearch.Interfaces.DBMigrationCallback;
import jp.co.obroto.hwsearch.data.SharedPreferencesKeyType;
import jp.co.obroto.hwsearch.helper.DBMigrationManager;
import jp.co.obroto.hwsearch.helper.HwAuthManager;
import jp.co.obroto.hwsearch.model.FavoriteJob;
import jp.co.obroto.hwsearch.model.FavoriteQuery;
import jp.co.obroto.hwsearch.model.History;
import jp.co.obroto.hwsearch.model.Profile;
import jp.co.obroto.hwsearch.model.StandbyJob;
import jp.co.obroto.hwsearch.server.Apis;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The data migrations of start-up: the pre-2.2.0 keep list and saved searches, the V2.6.0 upload
 * of the keep list, and the later steps on saved searches, history and the profile.
 */
@RunWith(AppTestRunner.class)
public class MigrationTest {

    /**
     * The first saved search fills every field, including the "an" age; the second has empty
     * strings and no "an" key, so the test also sees what empty fields turn into (salary type 4,
     * job type 9 in the assertions below).
     */
    private static final String OLD_SAVED_SEARCHES = "{\"datas\":["
            + "{\"k1\":\"事務\",\"k2\":\"東京都\",\"ct\":\"月給\",\"cn\":\"200000\",\"es\":\"パート\",\"nf\":\"年齢不問\",\"an\":\"20\"},"
            + "{\"k1\":\"介護\",\"k2\":\"\",\"ct\":\"\",\"cn\":\"\",\"es\":\"\",\"nf\":\"\"}]}";

    private Context context;
    /**
     * The default preferences hold the migration flags; the old saved searches are kept in a
     * separate preferences file, which writeOldSavedSearches fills.
     */
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        AppDriver.startServersWithPlayServices();
    }

    @Test
    public void oldKeepListAndSavedSearchesMoveAtStartUp() throws Exception {
        // Each Intent carries the extras the old keep list stored per job; the kept jobs are later
        // compared sorted, so the order of the upload does not matter.
        KeepListHelper oldKeepList = new KeepListHelper(context);
        oldKeepList.add(new Intent().putExtra("kjno", "13010-1234561").putExtra("corp_name", "株式会社青空商事")
                .putExtra("sksu", "一般事務").putExtra("kjyukoymd", "2030年4月30日"));
        oldKeepList.add(new Intent().putExtra("kjno", "27020-7654321").putExtra("corp_name", "みどり介護センター")
                .putExtra("sksu", "介護職員").putExtra("kjyukoymd", "2030年5月31日"));
        writeOldSavedSearches();

        // The first start-up runs every migration, so landing on MainActivity means none of them
        // stopped it.
        assertTrue(AppDriver.startUp() instanceof MainActivity);

        // Collectors.toMap throws on a duplicate keyword, so a query migrated twice would fail
        // here rather than pass with two entries.
        Map<String, FavoriteQuery> queries = FavoriteQuery.getAllFavoriteQueries().stream()
                .collect(Collectors.toMap(FavoriteQuery::getKeyword, query -> query));
        assertEquals(2, queries.size());
        FavoriteQuery office = queries.get("事務");
        assertEquals("東京都", office.getPlace());
        // "月給" becomes salary type 0 and, below, "パート" becomes job type 2, as asserted.
        assertEquals(0, office.getSalaryType());
        assertEquals(200000, office.getSalaryMin());
        assertEquals(2, office.getJobType());
        assertEquals("年齢不問", office.getNoAgeText());
        assertEquals(20, office.getAgeMin());
        FavoriteQuery care = queries.get("介護");
        assertEquals("", care.getPlace());
        assertEquals(4, care.getSalaryType());
        assertEquals(9, care.getJobType());
        assertEquals("", care.getNoAgeText());

        // The old stores are emptied and the kept jobs went through the local store to the server
        assertTrue(new KeepListHelper(context).getList().isEmpty());
        // The old stores are emptied so the migration does not run on them again at the next
        // start.
        assertTrue(new SavedSearchContent(context).mData.isEmpty());
        // The local FavoriteJob table is empty because the V2.6.0 step moved its rows to the
        // server.
        assertTrue(FavoriteJob.getAllFavoriteJobs().isEmpty());
        // Asks for page 1 of the "hw" source of the signed-in user's keep list.
        List<FavoriteJob> kept = Apis.hwService()
                .fetchAllKeepLists(HwAuthManager.getInstance().idToken(), context.getPackageName(), "hw", 1)
                .execute().body().favoriteJobs;
        // Each url is built from the old kjno; the list is sorted so the server's order does not
        // matter.
        assertEquals(List.of("https://www.job-portal.example/%E6%B1%82%E4%BA%BA/id:13010-1234561 一般事務 株式会社青空商事",
                        "https://www.job-portal.example/%E6%B1%82%E4%BA%BA/id:27020-7654321 介護職員 みどり介護センター"),
                kept.stream().map(job -> job.getUrl() + " " + job.getJobTitle() + " " + job.getCompanyName()).sorted().collect(Collectors.toList()));
    }

    /**
     * With no kept jobs, the V2.6.0 step has nothing to upload, yet its flag must still end up
     * set.
     */
    @Test
    public void savedSearchesAloneReachMain() {
        writeOldSavedSearches();

        assertTrue(AppDriver.startUp() instanceof MainActivity);
        assertEquals(2, FavoriteQuery.getAllFavoriteQueries().size());
        assertTrue(preferences.getBoolean(SharedPreferencesKeyType.MIGRATION_FOR_V260.keyString(), false));
    }

    @Test
    public void laterStepsConvertDataAtStartUp() {
        // The first start signs up; its MainActivity asks for the tutorial, which is left unopened
        shadowOf(AppDriver.startUp()).getNextStartedActivityForResult();
        // Keyword and place carry an emoji and a full-width "！"; the assertion below expects "事務
        // 東京都 新宿区", so the emoji is dropped and the "！" becomes a space.
        saveQuery("事務😀", "東京都！新宿区", 0, 1, 1);
        // The three flag sets map, per the assertion below, to "更新あり//" for (0,1,1) and (1,1,0),
        // and to "/原則更新/" for (0,1,0).
        saveQuery("介護", "", 1, 1, 0);
        saveQuery("保育士", "", 0, 1, 0);
        Bundle search = new Bundle();
        // "看護師✨" and "大阪府(北区)" are expected back as "看護師" and "大阪府 北区".
        search.putString("k1", "看護師✨");
        search.putString("k2", "大阪府(北区)");
        new History(search).save();
        Profile profile = new Profile();
        profile.uid = HwAuthManager.getInstance().uid();
        profile.age = 30;
        // The letter codes "C" and "D" are expected to become "06" and "07".
        profile.currentJobClassLargeCd = "C";
        profile.desiredJobClassLargeCd = "D";
        profile.save();
        // Data of an app from before V2.17.5: the later steps have not run
        preferences.edit().remove(SharedPreferencesKeyType.MIGRATION_FOR_V2181.keyString())
                .remove(SharedPreferencesKeyType.MIGRATION_FOR_V2350.keyString()).commit();

        // The second start-up runs only the steps whose flags were removed.
        assertTrue(AppDriver.startUp() instanceof MainActivity);

        Map<String, String> contracts = FavoriteQuery.getAllFavoriteQueries().stream().collect(Collectors.toMap(
                query -> query.getKeyword() + " " + query.getPlace(),
                query -> query.getKRenewableText() + "/" + query.getKRenewText() + "/" + query.getKRenewCondText()));
        assertEquals(Map.of("事務 東京都 新宿区", "更新あり//", "介護 ", "更新あり//", "保育士 ", "/原則更新/"), contracts);
        // Only one history was saved, so index 0 is that one.
        History history = History.getAllHistories().get(0);
        assertEquals("看護師 大阪府 北区", history.getKeyword() + " " + history.getPlace());
        Profile migrated = Profile.getCurrentUserProfile();
        assertEquals("06 07", migrated.currentJobClassLargeCd + " " + migrated.desiredJobClassLargeCd);
        // The V2.35.0 flag is set only when the server took the profile
        for (SharedPreferencesKeyType flag : List.of(SharedPreferencesKeyType.MIGRATION_FOR_V2175,
                SharedPreferencesKeyType.MIGRATION_FOR_V2181, SharedPreferencesKeyType.MIGRATION_FOR_V2350)) {
            // The flag's key is the failure message, so a failure names the step that did not
            // finish.
            assertTrue(flag.keyString(), preferences.getBoolean(flag.keyString(), false));
        }
    }

    @Test
    public void failedKeepListUploadKeepsTheJobsForTheRetry() throws Exception {
        AppDriver.signUp();
        // One job saved locally, as the V2.6.0 step finds it before the upload.
        new FavoriteJob(new StandbyJob(new JSONObject().put("standbyDocumentUrl", "https://jobs.standby.example/detail/13080-10234821")
                .put("jobTitle", "経理事務").put("companyName", "株式会社ミライテック"))).save();
        String apiUrl = AppDriver.apiDown();
        try {
            // apiDown makes the upload fail; finally restores the API even when the assertion
            // fails, so the retry and later tests reach it.
            assertEquals(false, migrateForV260());
        } finally {
            AppDriver.apiBack(apiUrl);
        }
        // After the failure the local job and the unset flag remain, so the step runs again later.
        assertEquals(1, FavoriteJob.getAllFavoriteJobs().size());
        assertFalse(preferences.getBoolean(SharedPreferencesKeyType.MIGRATION_FOR_V260.keyString(), false));

        // With the API back, the same step succeeds and moves the job off the local table.
        assertEquals(true, migrateForV260());
        assertTrue(FavoriteJob.getAllFavoriteJobs().isEmpty());
    }

    // Runs the V2.6.0 step and returns what it reports
    private Boolean migrateForV260() {
        // A one-element array lets the anonymous callback store the result; null means nothing
        // reported yet, which idleUntil waits on.
        Boolean[] success = new Boolean[1];
        // Only the V2.6.0 callback records anything; the other steps are not run by
        // migrateForV260.
        DBMigrationCallback callback = new DBMigrationCallback() {
            public void didFinishMigrationForV220() {}
            public void didFinishMigrationForV260(boolean result) { success[0] = result; }
            public void didFinishMigrationForV2175() {}
            public void didFinishMigrationForV2181() {}
            public void didFinishMigrationForV2350() {}
        };
        DBMigrationManager.getInstance().migrateForV260(context, callback);
        AppDriver.idleUntil(() -> success[0] != null);
        return success[0];
    }

    // Saved searches as the app before V2.2.0 kept them, in the form SavedSearchContent reads
    private void writeOldSavedSearches() {
        // The same key names both the preferences file and the entry in it.
        String key = SharedPreferencesKeyType.SAVED_SEARCH.keyString();
        context.getSharedPreferences(key, Context.MODE_PRIVATE).edit().putString(key, OLD_SAVED_SEARCHES).commit();
    }

    private static void saveQuery(String keyword, String place, int kRenewable, int kRenew, int kRenewCond) {
        FavoriteQuery query = new FavoriteQuery();
        query.setKeyword(keyword);
        query.setPlace(place);
        query.setKRenewable(kRenewable);
        query.setKRenew(kRenew);
        query.setKRenewCond(kRenewCond);
        query.save();
    }
}
