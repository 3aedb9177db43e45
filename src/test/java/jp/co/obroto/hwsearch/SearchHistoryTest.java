/*
 * Seeds History records directly, then drives SearchHistoryListActivity for listing, running a
 * search again and deleting one. It also checks History.save's pruning on its own. Rows are
 * numbered from 1, newest first. The 5 ms pauses between saves give each record a distinct time
 * for that order.
 */
package jp.co.obroto.hwsearch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.obroto.hwsearch.model.History;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Search history (SearchHistoryListActivity): the searches newest first, running one again and
 * deleting one; and the rule History.save keeps: ten newest, each keyword and place once.
 */
@RunWith(AppTestRunner.class)
public class SearchHistoryTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.startServersWithPlayServices();
    }

    @Test
    public void searchHistory() throws Exception {
        // Saved as the search result screen saves each search
        new History(AppDriver.query("k1", "事務", "k2", "東京都")).save();
        Thread.sleep(5);
        new History(AppDriver.query("k1", "介護", "ct", "月給", "cn", "200000")).save();

        Activity list = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), SearchHistoryListActivity.class));
        AppDriver.idleUntil(() -> AppDriver.visibleListText(list).size() == 2);
        assertEquals(List.of("1. / 介護 / 月給、200,000円以上", "2. / 事務、東京都"), AppDriver.visibleListText(list));

        // Run one again: the search result screen gets its conditions
        AppDriver.row(list, R.id.search_history_recycler_view, 0).performClick();
        Intent search = shadowOf(list).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
        Bundle conditions = search.getExtras();
        assertEquals("介護", conditions.getString("k1"));
        assertEquals("月給", conditions.getString("ct"));
        assertEquals("200000", conditions.getString("cn"));
        // Only the three keys that were saved are passed; unlike a saved search, absent conditions
        // are not filled with empty strings.
        assertEquals(3, conditions.size());

        // Edit: delete the first one
        AppDriver.clickToolbarItem(list, R.id.action_edit);
        AppDriver.row(list, R.id.search_history_recycler_view, 0).findViewById(R.id.button_delete).performClick();
        AppDriver.confirmDialog();
        AppDriver.idleUntil(() -> AppDriver.visibleListText(list).size() == 1);
        // Numbering follows position, so the remaining search becomes 1.
        assertEquals(List.of("1. / 事務、東京都"), AppDriver.visibleListText(list));
        assertEquals(1, History.getAllHistories().size());
    }

    @Test
    public void historyKeepsTenNewestOnceEach() throws Exception {
        // Saves keyword0 to keyword10, eleven searches, one more than the ten kept.
        for (int i = 0; i <= 10; i++) {
            new History(AppDriver.query("k1", "keyword" + i)).save();
            Thread.sleep(5);
        }
        // Saving keyword5 again moves it to the top instead of adding a second entry.
        new History(AppDriver.query("k1", "keyword5")).save();
        // A search with empty keyword and place is not kept.
        new History(AppDriver.query("k1", "", "k2", "")).save();

        List<String> keywords = new ArrayList<>();
        for (History history : History.getAllHistories()) {
            keywords.add(history.getKeyword());
        }
        // keyword0 is dropped as the oldest, keyword5 appears once at the top, and the rest follow
        // newest first.
        assertEquals(List.of("keyword5", "keyword10", "keyword9", "keyword8", "keyword7", "keyword6",
                "keyword4", "keyword3", "keyword2", "keyword1"), keywords);
    }
}
