/*
 * Launches RecommendSearchResultActivity with the query generated from a saved profile, then
 * checks the mix and order of result rows that the local servers give. It reuses
 * SearchResultTest's app start and row helpers. The profile is saved before generateQuery so that
 * the query carries the changed job type.
 */
package jp.co.obroto.hwsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.co.obroto.hwsearch.model.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Recommended results (RecommendSearchResultActivity) for the query of the user's profile.
 */
@RunWith(AppTestRunner.class)
public class RecommendSearchResultTest {

    @Test
    public void showsOffersOfTheProfileAndRequestsKyujinBoxImpressions() throws Exception {
        SearchResultTest.startApp();
        Profile profile = Profile.getCurrentUserProfile();
        profile.desiredJobType = 0; // 正社員
        profile.save();
        Bundle query = Profile.getCurrentUserProfile().generateQuery();
        // Counted before launch, so the final wait shows that this screen sent at least one more
        // impression.
        int impressions = AppDriver.servers().kyujinBoxImpressions();

        RecommendSearchResultActivity activity = (RecommendSearchResultActivity) AppDriver.launch(
                new Intent(RuntimeEnvironment.getApplication(), RecommendSearchResultActivity.class).putExtras(query));
        RecyclerView list = activity.findViewById(R.id.job_offer_list);
        // Waits until the adapter holds more than one item before reading the rows.
        AppDriver.idleUntil(() -> list.getAdapter().getItemCount() > 1);
        List<View> rows = SearchResultTest.rows(list);
        // android_recommend_search_result_list_body: hw 5, sb 1, hw 5, kb 1
        assertEquals(List.of("hw", "hw", "hw", "hw", "hw", "standby", "hw", "hw", "hw", "hw", "hw", "kyujinBox"),
                SearchResultTest.kinds(rows));
        // Every employment-type text shown reads 正社員, matching desiredJobType 0.
        assertTrue(SearchResultTest.texts(rows, R.id.koyokeitai_n).stream().allMatch("正社員"::equals));
        AppDriver.idleUntil(() -> AppDriver.servers().kyujinBoxImpressions() > impressions);
    }
}
