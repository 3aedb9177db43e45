/*
 * Walks the settings tab of MainActivity after start-up and the tutorial, with AppDriver's servers
 * started before each test. Links are checked by clicking them and reading the intent that was
 * started. Keep-list deletion is checked against the app API itself: entries are created and
 * counted through Apis.hwService with the signed-in user's id token and APP_ID. A second test
 * removes the token and the API to reach the error message.
 */
package jp.co.obroto.hwsearch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;


import java.util.ArrayList;

import jp.co.obroto.hwsearch.helper.HwAuthManager;
import jp.co.obroto.hwsearch.model.FavoriteJob;
import jp.co.obroto.hwsearch.model.FavoriteQuery;
import jp.co.obroto.hwsearch.model.TokenAuthCreateKeepListApiRequest;
import jp.co.obroto.hwsearch.server.Apis;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The settings tab: version, the about / help / survey pages, the profile entry and the deletion
 * of all saved searches (local) and all keep lists (on the app API).
 */
@RunWith(AppTestRunner.class)
public class SettingTest {

    /**
     * Application id passed with each keep-list call.
     */
    private static final String APP_ID = "jp.co.obroto.hwsearch";

    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
    }

    @Test
    public void settingsTab() throws Exception {
        MainActivity main = AppDriver.startUpPastTutorial();
        main.findViewById(R.id.nav_setting_item).performClick();
        // The settings screen is shown after the click, and the wait ends once its version view
        // exists.
        AppDriver.idleUntil(() -> main.findViewById(R.id.app_version) != null);

        assertEquals("2.49.0", ((TextView) main.findViewById(R.id.app_version)).getText().toString());
        assertEquals("https://pages.example/about.html", openedUrl(main, R.id.app_about));
        assertEquals("https://help.example/help", openedUrl(main, R.id.app_inquiry));
        assertEquals("https://docs.google.com/forms/d/FORM_ID", openedUrl(main, R.id.user_survey));
        main.findViewById(R.id.profile_layout).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Bundle query = new Bundle();
        query.putString("k1", "事務");
        // A saved search is stored first, so that clearing has something to remove.
        new FavoriteQuery(query).save();
        main.findViewById(R.id.button_clear_all_saved_search).performClick();
        AppDriver.confirmDialog();
        assertEquals(0, FavoriteQuery.getAllFavoriteQueries().size());

        FavoriteJob job = new FavoriteJob();
        job.setUrl("https://www.hellowork.example/kjno/13080-10231501");
        job.setJobSource("hw");
        String token = HwAuthManager.getInstance().idToken();
        // The keep entry is made straight on the app API, not through the UI, so the counts around
        // the click test only the deletion.
        Apis.hwService().createKeepList(token, APP_ID, new TokenAuthCreateKeepListApiRequest(job)).execute();
        assertEquals(1, keptJobs(token));
        main.findViewById(R.id.button_clear_keep_list).performClick();
        AppDriver.confirmDialog();
        // The deletion happens on the app API, so the test waits for the completion message before
        // counting again.
        AppDriver.idleUntil(() -> shown(main, "キープをすべて削除しました"));
        assertEquals(0, keptJobs(token));
    }

    @Test
    public void failedLoginEndsDeleteOfKeepLists() throws Exception {
        MainActivity main = AppDriver.startUpPastTutorial();
        main.findViewById(R.id.nav_setting_item).performClick();
        AppDriver.idleUntil(() -> main.findViewById(R.id.button_clear_keep_list) != null);
        // No token yet (as in a process Android restarted) and the app API out of reach
        AppDriver.emptyToken();
        // apiDown returns the URL it replaced, and apiBack in the finally block restores it so
        // later tests reach the API.
        String apiUrl = AppDriver.apiDown();
        try {
            main.findViewById(R.id.button_clear_keep_list).performClick();
            AppDriver.confirmDialog();
            AppDriver.idleUntil(() -> shown(main, "エラーが発生しました。もう一度お試しください"));
        } finally {
            AppDriver.apiBack(apiUrl);
        }
    }

    private static String openedUrl(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call reads the
        // start made by its own click.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }


    private static int keptJobs(String token) throws Exception {
        // Only page 1 of the keep lists is counted, which is enough for the zero or one entries
        // these tests make.
        return Apis.hwService().fetchAllKeepLists(token, APP_ID, "", 1).execute().body().favoriteJobs.size();
    }

    private static boolean shown(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText collects views in this activity's window whose text contains the
        // string, ignoring case.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
