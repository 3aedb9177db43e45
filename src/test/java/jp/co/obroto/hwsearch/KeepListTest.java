package jp.co.obroto.hwsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import jp.co.obroto.hwsearch.data.WebViewMenuType;
import jp.co.obroto.hwsearch.helper.HwAuthManager;
import jp.co.obroto.hwsearch.model.FavoriteJob;
import jp.co.obroto.hwsearch.model.JobOffer;
import jp.co.obroto.hwsearch.model.StandbyJob;
import jp.co.obroto.hwsearch.model.TokenAuthCreateKeepListApiRequest;
import jp.co.obroto.hwsearch.server.Apis;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Keep list tab (KeepListFragment) of a signed-up app over the stand-in app API's keep list: the
 * kept jobs, the source filter, opening, deleting one, and deleting all from the settings tab.
 */
@RunWith(AppTestRunner.class)
public class KeepListTest {

    /**
     * Used as the Standby job's url and therefore its key on the server. keptJobs looks it up by
     * this url, and aFailedNextPageIsAskedForAgain appends 0 to 20 to it to make 21 distinct jobs.
     */
    private static final String STANDBY_URL = "https://jobs.standby.example/detail/13080-10234821";

    @Before
    public void setUp() throws Exception {
        AppDriver.startServersWithPlayServices();
    }

    @Test
    public void keepList() throws Exception {
        AppDriver.signUp();
        // A HelloWork offer ending in 6 days, then a Standby job, kept on the server
        JobOffer offer = Apis.hwService().searchOffers(Map.of("k1", "医療事務", "limit", "1")).execute().body().getJobOffers().get(0);
        keep(new FavoriteJob(offer));
        keep(new FavoriteJob(new StandbyJob(new JSONObject().put("standbyDocumentUrl", STANDBY_URL)
                .put("jobTitle", "経理事務").put("companyName", "株式会社ミライテック")
                .put("openDate", "2026年12月01日").put("siteName", "ハローワーク"))));

        Activity main = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.nav_keeplist_item).performClick();
        // Wait until both rows are shown, so the comparison below does not run against a
        // half-filled list.
        AppDriver.idleUntil(() -> AppDriver.visibleListText(main).size() == 2);
        // The row reads kjno / days left / sksu / corp_name / kjyukoymd. "あと6日で終了" holds only for
        // an offer that ends in 6 days.
        String hwRow = offer.getKjno() + " / あと6日で終了 / " + offer.getSksu() + " / " + offer.getCorp_name() + " / " + offer.getKjyukoymd();
        String standbyRow = "ハローワーク / 経理事務 / 株式会社ミライテック / 2026年12月01日";
        // The Standby job, kept second, is expected as the first row.
        assertEquals(List.of(standbyRow, hwRow), AppDriver.visibleListText(main));

        // Filter by source, then back to all
        filter(main, "ハローワークの求人のみ");
        AppDriver.idleUntil(() -> AppDriver.visibleListText(main).equals(List.of(hwRow)));
        filter(main, "一般の求人のみ");
        AppDriver.idleUntil(() -> AppDriver.visibleListText(main).equals(List.of(standbyRow)));
        // A filter picked before the list of the one picked just before comes: only its jobs
        pickFilterAtOnce(main, "ハローワークの求人のみ");
        pickFilterAtOnce(main, "一般の求人のみ");
        // pickFilterAtOnce leaves both requests pending. The sleep lets their responses arrive,
        // and idleFor then delivers them on the main looper.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(standbyRow), AppDriver.visibleListText(main));
        filter(main, "すべて");
        AppDriver.idleUntil(() -> AppDriver.visibleListText(main).size() == 2);

        // Open one: its page in the browser view
        AppDriver.row(main, R.id.keep_list_recycler_view, 1).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(offer.getUrl(), opened.getStringExtra("url"));
        assertEquals(WebViewMenuType.BROWSER.getId(), opened.getIntExtra("menuType", -1));

        // Edit: delete the Standby job, on the server too
        AppDriver.clickToolbarItem(main, R.id.action_edit);
        // Row 0 is the Standby job.
        AppDriver.row(main, R.id.keep_list_recycler_view, 0).findViewById(R.id.button_delete).performClick();
        AppDriver.confirmDialog();
        AppDriver.idleUntil(() -> AppDriver.visibleListText(main).size() == 1);
        assertTrue(keptJobs(STANDBY_URL).isEmpty());
        assertEquals(1, keptJobs(offer.getUrl()).size());

        // Delete all from the settings tab; the keep list is then empty
        main.findViewById(R.id.nav_setting_item).performClick();
        // The settings tab's views exist only after the tab switch has been run on the looper.
        AppDriver.idleUntil(() -> main.findViewById(R.id.button_clear_keep_list) != null);
        main.findViewById(R.id.button_clear_keep_list).performClick();
        AppDriver.confirmDialog();
        AppDriver.idleUntil(() -> AppDriver.showsText(main, "キープをすべて削除しました"));
        assertTrue(keptJobs(offer.getUrl()).isEmpty());
        main.findViewById(R.id.nav_keeplist_item).performClick();
        AppDriver.idleUntil(() -> AppDriver.showsText(main, "キープした求人はありません"));
    }

    @Test
    public void aFailedNextPageIsAskedForAgain() throws Exception {
        AppDriver.signUp();
        // 21 jobs is one more than the first page of 20 awaited below, so page 2 holds exactly one
        // job.
        for (int i = 0; i < 21; i++) {
            keep(new FavoriteJob(new StandbyJob(new JSONObject().put("standbyDocumentUrl", STANDBY_URL + i)
                    .put("jobTitle", "経理事務").put("companyName", "株式会社ミライテック").put("siteName", "ハローワーク"))));
        }
        Activity main = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.nav_keeplist_item).performClick();
        AppDriver.idleUntil(() -> main.findViewById(R.id.keep_list_recycler_view) != null);
        RecyclerView list = main.findViewById(R.id.keep_list_recycler_view);
        AppDriver.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);

        // Page 2 fails for want of a network; scrolling down again brings it
        String api = AppDriver.apiDown();
        try {
            list.smoothScrollToPosition(19);
            // The failed page is reported in an AlertDialog.
            AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        } finally {
            AppDriver.apiBack(api);
        }
        ShadowDialog.getLatestDialog().dismiss();
        // Scrolling back to the top and down again makes reaching the end a new event, so page 2
        // is asked for once more.
        list.smoothScrollToPosition(0);
        AppDriver.idleUntil(() -> true);
        list.smoothScrollToPosition(19);
        AppDriver.idleUntil(() -> list.getAdapter().getItemCount() == 21);
    }

    @Test
    public void leavingBeforeTheListComesIsNoCrash() throws Exception {
        AppDriver.signUp();
        Activity main = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // The search tab is picked before the keep list's first page comes
        main.findViewById(R.id.nav_keeplist_item).performClick();
        // The test passes if idling after the switch throws nothing.
        main.findViewById(R.id.nav_search_item).performClick();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void deletingTheLastJobAfterAskingForTheNextPageShowsTheEmptyList() throws Exception {
        AppDriver.signUp();
        keep(new FavoriteJob(new StandbyJob(new JSONObject().put("standbyDocumentUrl", STANDBY_URL)
                .put("jobTitle", "経理事務").put("companyName", "株式会社ミライテック"))));
        Activity main = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.nav_keeplist_item).performClick();
        AppDriver.idleUntil(() -> AppDriver.showsText(main, "経理事務"));
        // A swipe at the end of the list asks for page 2
        ((RecyclerView) main.findViewById(R.id.keep_list_recycler_view)).smoothScrollBy(0, 100);

        AppDriver.clickToolbarItem(main, R.id.action_edit);
        AppDriver.row(main, R.id.keep_list_recycler_view, 0).findViewById(R.id.button_delete).performClick();
        AppDriver.confirmDialog();
        AppDriver.idleUntil(() -> AppDriver.showsText(main, "キープした求人はありません"));
        // The deleted job must not come back once the page 2 response arrives.
        assertFalse(AppDriver.showsText(main, "経理事務"));
    }

    /** Keeps the job on the server's keep list. */
    static void keep(FavoriteJob job) throws Exception {
        // The call is synchronous, so the job is kept before the activity starts.
        Apis.hwService().createKeepList(HwAuthManager.getInstance().idToken(), "jp.co.obroto.hwsearch",
                new TokenAuthCreateKeepListApiRequest(job)).execute();
    }

    /** The server's keep list entries for the url. */
    static List<FavoriteJob> keptJobs(String url) throws Exception {
        return Apis.hwService().fetchKeepLists(HwAuthManager.getInstance().idToken(), "jp.co.obroto.hwsearch", url)
                .execute().body().favoriteJobs;
    }

    /** Picks the filter of the title in the keep list's filter dialog, without running the main looper. */
    private static void pickFilterAtOnce(Activity main, String title) {
        main.findViewById(R.id.action_filter).performClick();
        pickInFilterDialog(title);
    }

    /** Picks the filter of the title in the keep list's filter dialog. */
    private static void filter(Activity main, String title) {
        AppDriver.clickToolbarItem(main, R.id.action_filter);
        pickInFilterDialog(title);
        // The condition holds at once; only the idling it does is wanted.
        AppDriver.idleUntil(() -> true);
    }

    private static void pickInFilterDialog(String title) {
        // The latest dialog is the filter dialog opened just before.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their title. A title not in the list clicks nothing.
            if (title.equals(items.getItemAtPosition(i))) {
                items.performItemClick(null, i, i);
            }
        }
    }
}
