/*
 * Seeds two FavoriteQuery records, then drives the saved-search tab of MainActivity against
 * servers started with Play services. It checks the list text, the intent a tapped row starts, and
 * both ways of deleting. Deleting all is done from the settings tab and checked both by the tab's
 * empty message and in storage.
 */
package jp.co.obroto.hwsearch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import jp.co.obroto.hwsearch.model.FavoriteQuery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Saved searches tab (SavedSearchFragment): the saved conditions newest first, running one,
 * deleting one, and deleting all from the settings tab.
 */
@RunWith(AppTestRunner.class)
public class SavedSearchTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.startServersWithPlayServices();
    }

    @Test
    public void savedSearches() throws Exception {
        // Saved as the search result screen saves its query
        new FavoriteQuery(AppDriver.query("k1", "事務", "k2", "東京都")).save();
        // Keeps the two saves apart in time so the later one, 介護, is listed first.
        Thread.sleep(5);
        new FavoriteQuery(AppDriver.query("k1", "介護", "ct", "月給", "cn", "200000", "es", "正社員", "nf", "年齢不問")).save();

        Activity main = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.nav_saved_search_item).performClick();
        AppDriver.idleUntil(() -> AppDriver.visibleListText(main).size() == 2);
        // Here parts are joined with " / ", while salary type and amount are joined by 、 as in the
        // summary text.
        assertEquals(List.of("介護 / 正社員 / 月給、200,000円以上 / 年齢不問", "事務、東京都"), AppDriver.visibleListText(main));

        // Run one: the search result screen gets its conditions
        AppDriver.row(main, R.id.saved_search_recycler_view, 0).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
        // Conditions that were not saved come as empty strings, such as k2 and gf, not as missing
        // keys.
        Bundle conditions = search.getExtras();
        assertEquals("介護", conditions.getString("k1"));
        assertEquals("", conditions.getString("k2"));
        assertEquals("月給", conditions.getString("ct"));
        assertEquals("200000", conditions.getString("cn"));
        assertEquals("正社員", conditions.getString("es"));
        assertEquals("年齢不問", conditions.getString("nf"));
        assertEquals("", conditions.getString("gf"));

        // Edit: delete the first one
        AppDriver.clickToolbarItem(main, R.id.action_edit);
        // Row 0 is the 介護 search, so 事務、東京都 is the one left.
        AppDriver.row(main, R.id.saved_search_recycler_view, 0).findViewById(R.id.button_delete).performClick();
        AppDriver.confirmDialog();
        AppDriver.idleUntil(() -> AppDriver.visibleListText(main).size() == 1);
        assertEquals(List.of("事務、東京都"), AppDriver.visibleListText(main));
        assertEquals(1, FavoriteQuery.getAllFavoriteQueries().size());

        // Delete all from the settings tab
        main.findViewById(R.id.nav_setting_item).performClick();
        AppDriver.idleUntil(() -> main.findViewById(R.id.button_clear_all_saved_search) != null);
        main.findViewById(R.id.button_clear_all_saved_search).performClick();
        AppDriver.confirmDialog();
        // The message confirms the deletion before the tab is checked again.
        AppDriver.idleUntil(() -> AppDriver.showsText(main, "保存した検索条件をすべて削除しました"));
        main.findViewById(R.id.nav_saved_search_item).performClick();
        AppDriver.idleUntil(() -> AppDriver.showsText(main, "保存した検索条件はありません"));
        assertEquals(0, FavoriteQuery.getAllFavoriteQueries().size());
    }
}
