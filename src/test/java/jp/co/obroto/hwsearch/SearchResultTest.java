/*
 * Drives SearchResultActivity under Robolectric against the servers AppDriver starts, after
 * startApp has signed up and loaded self ads. Each test opens the screen with a query bundle and
 * waits on the main looper for rows. It then reads the list back through rows, kinds and texts:
 * these bind every adapter position into a view and classify it by the view ids it contains.
 * Paging, sorting, day filters and retry are checked through row kinds and offer texts. Saving is
 * checked both in the local FavoriteQuery store and in what the server received.
 */
package jp.co.obroto.hwsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.co.obroto.hwsearch.data.SearchResultListType;
import jp.co.obroto.hwsearch.data.TaskResult;
import jp.co.obroto.hwsearch.helper.HwAuthManager;
import jp.co.obroto.hwsearch.helper.SelfAdManager;
import jp.co.obroto.hwsearch.model.FavoriteQuery;
import jp.co.obroto.hwsearch.model.JobOffer;
import jp.co.obroto.hwsearch.model.StandbyJob;
import jp.co.obroto.hwsearch.server.Apis;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Search results (SearchResultActivity): the list in list-body order, paging, the Standby tab,
 * sort and day filters, retry after a network error, saving the search and its params on the server.
 */
@RunWith(AppTestRunner.class)
public class SearchResultTest {

    // android_hw_search_result_list_body of remote_config_defaults: hw 5, sb 1, pr 1, hw 5, kb 1
    private static final List<String> HW_PAGE = List.of("hw", "hw", "hw", "hw", "hw", "standby", "selfAd",
            "hw", "hw", "hw", "hw", "hw", "kyujinBox");

    @Before
    public void setUp() throws Exception {
        startApp();
    }

    @Test
    public void listInListBodyOrderPagesOnScrollAndStandbyTab() {
        // This query returns 16 offers, and a page holds 10 hw slots (HW_PAGE has 10 of its 13
        // rows as hw), so a second page of 6 exists.
        SearchResultActivity activity = launch(AppDriver.query("k1", "正社員"));
        assertEquals("検索結果：16件", text(activity, R.id.result_count_text_view));

        RecyclerView list = activity.findViewById(R.id.job_offer_list);
        // The last adapter position is the loading footer; once page 1's 13 rows plus that footer
        // (14 items) are exceeded, page 2 has been added.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Page 1 and the loading footer, until page 2 comes
        AppDriver.idleUntil(() -> list.getAdapter().getItemCount() > HW_PAGE.size() + 1);
        List<View> rows = rows(list);
        // Page 2 holds the last 6 offers: hw 5, sb 1, pr 1, hw 1, kb 1
        List<String> pages = new ArrayList<>(HW_PAGE);
        // Only one of the 6 page-2 offers is left after the first block of five, so the second hw
        // block is cut to one row, giving 9 rows after page 1's 13.
        pages.addAll(List.of("hw", "hw", "hw", "hw", "hw", "standby", "selfAd", "hw", "kyujinBox"));
        assertEquals(pages, kinds(rows));
        // sksu appears only on offer rows, so 16 distinct values mean each offer shows once across
        // both pages with no repeat.
        assertEquals(16, new HashSet<>(texts(rows, R.id.sksu)).size());

        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        TextView standbyCount = activity.findViewById(R.id.standby_result_count_text_view);
        // The standby tab loads its own list, and its count text stays empty until that load ends.
        AppDriver.idleUntil(() -> standbyCount.getText().length() > 0);
        // android_general_search_result_list_body: sb 5, kb 1, sb 5, pr 1, then Kyujin Hub items
        List<String> standby = kinds(rows(activity.findViewById(R.id.standby_list)));
        assertEquals(List.of("standby", "standby", "standby", "standby", "standby", "kyujinBox",
                "standby", "standby", "standby", "standby", "standby", "selfAd"), standby.subList(0, 12));
        // Every row after the first twelve must be a kyujinHub row; this check also passes when
        // there are none.
        assertTrue(standby.subList(12, standby.size()).stream().allMatch("kyujinHub"::equals));
    }

    @Test
    public void sortSheetAndDayFiltersReRunTheSearch() {
        SearchResultActivity activity = launch(AppDriver.query("k2", "東京都"));
        RecyclerView list = activity.findViewById(R.id.job_offer_list);
        // uktkymd_seireki is found only on offer rows, so this gives one date per offer and
        // ignores partner rows.
        List<String> dates = texts(rows(list), R.id.uktkymd_seireki);
        assertEquals(6, dates.size());
        // The server's first order is not newest first, so the later check shows that the sort
        // changed something.
        assertFalse(isNewestFirst(dates));

        activity.findViewById(R.id.hw_sort_drop_down_layout).performClick();
        // The bottom sheet is added as a fragment, and the main looper must run before the
        // fragment can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ModalBottomSheetFragment");
        RecyclerView choices = sheet.getDialog().findViewById(R.id.modal_bottom_sheet_recycler_view);
        // Choices are matched by their button text, so the click does not depend on where the
        // choice sits in the sheet.
        for (int i = 0; i < choices.getChildCount(); i++) {
            Button choice = choices.getChildAt(i).findViewById(R.id.modal_bottom_sheet_list_item_button);
            if (choice.getText().toString().equals("新着優先")) choice.performClick();
        }
        // Picking a choice runs the search again, and this waits out the reload.
        AppDriver.idleUntil(() -> list.getAdapter().getItemCount() > 1);
        assertEquals("新着優先", text(activity, R.id.hw_sort_drop_down_text_view));
        List<String> sorted = texts(rows(list), R.id.uktkymd_seireki);
        assertEquals(6, sorted.size());
        assertTrue(isNewestFirst(sorted));

        // The day filters as the detailed search puts them
        Bundle newOffers = AppDriver.query("k2", "東京都");
        // The filter keeps the 3 of the 6 offers whose shown date is no older than three days ago,
        // as the two checks below require.
        newOffers.putInt("new_filter_days", 3);
        List<View> rows = rows(launch(newOffers).findViewById(R.id.job_offer_list));
        // Built in the rows' zero-padded format, so comparing as text orders the dates correctly.
        String threeDaysAgo = LocalDate.now().minusDays(3).format(DateTimeFormatter.ofPattern("yyyy年MM月dd日"));
        assertEquals(3, texts(rows, R.id.uktkymd_seireki).size());
        assertTrue(texts(rows, R.id.uktkymd_seireki).stream().allMatch(date -> date.compareTo(threeDaysAgo) >= 0));

        Bundle expiring = AppDriver.query("k2", "東京都");
        // The filter leaves 2 of the 6 offers, each showing a remaining-days text for 1 to 7 days
        // or for the same day.
        expiring.putInt("expire_filter_days", 7);
        rows = rows(launch(expiring).findViewById(R.id.job_offer_list));
        assertEquals(2, texts(rows, R.id.sksu).size());
        assertTrue(texts(rows, R.id.days_remain_text).stream().allMatch(days -> days.matches("あと[1-7]日で終了|本日まで")));
    }

    @Test
    public void networkErrorShowsRetryRowAndRetryReloads() {
        // The API base URL is read from this system property. It is saved so that the finally
        // block can put it back for the retry and for later tests.
        String api = System.getProperty("hwsearch.api.url");
        SearchResultActivity activity;
        try {
            // Nothing listens on port 1 of the loopback address, so the first page fails with a
            // network error.
            System.setProperty("hwsearch.api.url", "http://127.0.0.1:1/api/");
            // AppDriver.launch is used rather than launch, which would wait for a page that never
            // comes.
            activity = (SearchResultActivity) AppDriver.launch(intent(AppDriver.query("k1", "事務")));
            RecyclerView list = activity.findViewById(R.id.job_offer_list);
            AppDriver.idleUntil(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.retry_button) != null);
            assertEquals(List.of("noNetwork"), kinds(rows(list)));
        } finally {
            System.setProperty("hwsearch.api.url", api);
        }

        RecyclerView list = activity.findViewById(R.id.job_offer_list);
        // The URL has been restored by now, and the retry is expected to load offers from the
        // server.
        list.getChildAt(0).findViewById(R.id.retry_button).performClick();
        AppDriver.idleUntil(() -> list.getAdapter().getItemCount() > 1);
        assertEquals("hw", kinds(rows(list)).get(0));
    }

    @Test
    public void savesTheSearchAndSendsItsParamsToTheServer() throws Exception {
        SearchResultActivity activity = launch(AppDriver.query("k1", "事務", "k2", "東京都"));
        // Counting before saving lets the check hold whatever saved searches already exist.
        int saved = FavoriteQuery.getAllFavoriteQueries().size();

        // The menu item opens a confirmation dialog, and its positive button saves the current
        // query.
        activity.findViewById(R.id.menu_saved_search).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(saved + 1, FavoriteQuery.getAllFavoriteQueries().size());
        // The new entry is expected at index 0 of the stored list.
        FavoriteQuery favorite = FavoriteQuery.getAllFavoriteQueries().get(0);
        assertEquals("事務", favorite.getKeyword());
        assertEquals("東京都", favorite.getPlace());

        String uid = HwAuthManager.getInstance().uid();
        // The params reach the server under the signed-in uid at some point after the click, so
        // the test waits for them before asserting that exactly one request came.
        AppDriver.idleUntil(() -> !AppDriver.servers().received(uid, "v2/notifications/search_params").isEmpty());
        List<JsonObject> sent = AppDriver.servers().received(uid, "v2/notifications/search_params");
        assertEquals(1, sent.size());
        JsonObject params = sent.get(0).getAsJsonObject("params");
        assertEquals("事務", params.get("k1").getAsString());
        assertEquals("東京都", params.get("k2").getAsString());
    }

    @Test
    public void anEarlierResultsScreenKeepsItsOwnSearch() {
        SearchResultActivity first = launch(AppDriver.query("k1", "正社員"));
        // A second results screen with another keyword opens on top, while the first one stays
        // alive.
        launch(AppDriver.query("k1", "株式会社"));

        // Its next page and its save are of its own search
        RecyclerView list = first.findViewById(R.id.job_offer_list);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppDriver.idleUntil(() -> list.getAdapter().getItemCount() > HW_PAGE.size() + 1);
        // The first screen's next page still yields the 16 offers of its own query, not results of
        // the screen opened after it.
        assertEquals(16, new HashSet<>(texts(rows(list), R.id.sksu)).size());
        first.findViewById(R.id.menu_saved_search).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The saved keyword is the first screen's, not that of the newer screen.
        assertEquals("正社員", FavoriteQuery.getAllFavoriteQueries().get(0).getKeyword());
    }

    @Test
    public void aNewConditionBeforeTheFirstPageLeavesNoProgressShown() {
        // Launched without waiting, so the new condition can arrive before the first page has
        // loaded.
        SearchResultActivity activity = (SearchResultActivity) AppDriver.launch(intent(AppDriver.query("k1", "正社員")));
        activity.findViewById(R.id.search_navigation_bar_layout).performClick();
        // The click starts the detailed search screen; the test hands back its result as RESULT_OK
        // with a detail_query bundle.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("detail_query", AppDriver.query("k1", "事務")));
        RecyclerView list = activity.findViewById(R.id.job_offer_list);
        AppDriver.idleUntil(() -> list.getAdapter().getItemCount() > 1);
        // Once the new search has loaded, no dialog may still be showing, progress included.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void sortSheetClosesWhenTheScreenIsRecreated() {
        ActivityController<SearchResultActivity> controller = Robolectric.buildActivity(SearchResultActivity.class,
                intent(AppDriver.query("k1", "正社員"))).setup();
        // The sheet is opened and then the activity is recreated; the new instance must not bring
        // the sheet back.
        controller.get().findViewById(R.id.hw_sort_drop_down_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("ModalBottomSheetFragment"));
    }

    @Test
    public void eachTabSendsItsScreenView() {
        // Clearing the log first keeps screen views from earlier launches out of the list.
        ShadowLog.clear();
        SearchResultActivity activity = launch(AppDriver.query("k1", "正社員"));
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Screen views are logged under the Tracker tag, and the second space-separated word holds
        // screen=<name>.
        List<String> screens = ShadowLog.getLogsForTag("Tracker").stream().filter(item -> item.msg.contains("screenview"))
                .map(item -> item.msg.split(" ")[1]).collect(Collectors.toList());
        // Exactly one screen view per tab, in this order, so selecting the second tab must not log
        // the first one again.
        assertEquals(List.of("screen=SearchResultFragment", "screen=StandbyResultFragment"), screens);
    }

    @Test
    public void offersThatComeAfterTheEmptyRowShowAsOffers() throws Exception {
        RecyclerView list = launch(AppDriver.query("k1", "正社員")).findViewById(R.id.job_offer_list);
        Map<Integer, Map<String, Object>> items = new HashMap<>();
        // A fresh adapter with an empty map, null for the two middle arguments and the HELLOWORK
        // type replaces the screen's own adapter, so the first bind sees no items.
        SearchResultFragmentRecyclerViewAdapter adapter = new SearchResultFragmentRecyclerViewAdapter(
                new Bundle(), items, null, null, SearchResultListType.HELLOWORK);
        list.setAdapter(adapter);
        AppDriver.idleUntil(() -> true);

        // A real offer fetched with limit 1, so the row binds a JobOffer parsed from a server
        // answer.
        JobOffer offer = Apis.hwService().searchOffers(Map.of("k1", "医療事務", "limit", "1")).execute().body().getJobOffers().get(0);
        // The offer goes into the same map passed to the adapter, which is then told to rebind;
        // position 0 must now be an offer row.
        items.put(0, Map.of("hw", offer));
        adapter.notifyDataSetChanged();
        AppDriver.idleUntil(() -> true);
        assertEquals(List.of("hw"), kinds(List.of(list.getChildAt(0))));
    }

    @Test
    public void standbyJobsThatComeAfterTheRetryRowShowAsJobs() throws Exception {
        SearchResultActivity activity = launch(AppDriver.query("k1", "正社員"));
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        TextView standbyCount = activity.findViewById(R.id.standby_result_count_text_view);
        AppDriver.idleUntil(() -> standbyCount.getText().length() > 0);
        RecyclerView list = activity.findViewById(R.id.standby_list);
        Map<Integer, Map<String, Object>> items = new HashMap<>();
        StandbyResultFragmentRecyclerViewAdapter adapter = new StandbyResultFragmentRecyclerViewAdapter(
                new Bundle(), items, null, null, SearchResultListType.OTHERS);
        // With NETWORK_ERROR and no items, the adapter is expected to show the retry row.
        adapter.setTaskResult(TaskResult.NETWORK_ERROR);
        list.setAdapter(adapter);
        AppDriver.idleUntil(() -> true);
        assertEquals(List.of("noNetwork"), kinds(List.of(list.getChildAt(0))));

        // Switching back to SUCCESS and adding a job must turn position 0 into a job row.
        adapter.setTaskResult(TaskResult.SUCCESS);
        items.put(0, Map.of("standby", new StandbyJob(new JSONObject().put("jobTitle", "経理事務"))));
        adapter.notifyDataSetChanged();
        AppDriver.idleUntil(() -> true);
        assertEquals(List.of("standby"), kinds(List.of(list.getChildAt(0))));
    }

    /**
     * What start-up does before the user searches: stand-in servers up, signed up, self ads loaded.
     */
    static void startApp() throws Exception {
        AppDriver.startServersWithPlayServices();
        SelfAdManager.getInstance().getAdJson();
        AppDriver.signUp();
        // The wait ends only when the self-ad request has answered, so each test starts with self
        // ads ready for the pr slots.
        AppDriver.idleUntil(() -> SelfAdManager.getInstance().selfAdApiResult != null);
    }

    private static Intent intent(Bundle query) {
        return new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtras(query);
    }

    // Starts the results with the query and waits for the first page
    private static SearchResultActivity launch(Bundle query) {
        SearchResultActivity activity = (SearchResultActivity) AppDriver.launch(intent(query));
        RecyclerView list = activity.findViewById(R.id.job_offer_list);
        // More than one item is taken to mean the first page has arrived.
        AppDriver.idleUntil(() -> list.getAdapter().getItemCount() > 1);
        return activity;
    }

    private static String text(SearchResultActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Every row of the list as its adapter renders it (the loading footer left out).
     */
    static List<View> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Footer positions are skipped, so the result holds item rows and status rows only.
            if (adapter.getItemViewType(i) == SearchResultFragmentRecyclerViewAdapter.TYPE_FOOTER) continue;
            // A holder is created and bound for every position, so rows that are off screen are
            // included, unlike the RecyclerView's laid-out children.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /**
     * The kind of each row, named as the result maps key it.
     */
    static List<String> kinds(List<View> rows) {
        List<String> kinds = new ArrayList<>();
        for (View row : rows) {
            // The checks run in this order and the first id found wins; a row with none of these
            // ids is reported as other.
            if (row.findViewById(R.id.sksu) != null) kinds.add("hw");
            else if (row.findViewById(R.id.jobTitle) != null) kinds.add("standby");
            else if (row.findViewById(R.id.update) != null) kinds.add("kyujinBox");
            else if (row.findViewById(R.id.cities) != null) kinds.add("kyujinHub");
            else if (row.findViewById(R.id.mainText) != null) kinds.add("selfAd");
            else if (row.findViewById(R.id.retry_button) != null) kinds.add("noNetwork");
            else kinds.add("other");
        }
        return kinds;
    }

    /**
     * The text of the view with the id in each row that has one.
     */
    static List<String> texts(List<View> rows, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            TextView text = row.findViewById(id);
            // Rows without the view are skipped, so the list size counts only rows of the kinds
            // that carry it.
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    // Dates as the rows show them (yyyy年MM月dd日) sort as text
    private static boolean isNewestFirst(List<String> dates) {
        List<String> sorted = new ArrayList<>(dates);
        // Sorting a copy in reverse and comparing accepts equal dates in either order; an empty
        // list or a list of one date counts as newest first.
        sorted.sort(Collections.reverseOrder());
        return sorted.equals(dates);
    }
}
