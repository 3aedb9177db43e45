/*
 * Drives the profile screens end to end under Robolectric, against local test servers that
 * AppDriver starts before each test. It checks both the Profile read back from storage and the
 * JSON the app API received. editAndSaveProfile goes through a dialog and three child activities.
 * It hands control back to the profile with AppDriver.finishTo after each one. The other tests
 * make the save or a place search fail or answer late, then check what the user is left with. The
 * place test swaps the system property API_URL for a socket it answers by hand, so it puts the
 * property back in finally.
 */
package jp.co.obroto.hwsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jp.co.obroto.hwsearch.helper.HwAuthManager;
import jp.co.obroto.hwsearch.model.Profile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The profile: opened from the settings tab, edited through its selection, salary and place
 * screens (places searched on the app API), saved locally and on the app API.
 */
@RunWith(AppTestRunner.class)
public class ProfileTest {

    /**
     * Name of the system property the app reads as its API base URL;
     * lateReplyToEarlierPlaceQueryIsDropped points it at its own socket for one search.
     */
    private static final String API_URL = "hwsearch.api.url";

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts with servers that can answer the app and
        // record what it sent.
        AppDriver.startServers();
    }

    @Test
    public void editAndSaveProfile() throws Exception {
        // Starts on the main screen with the tutorial already passed, so the bottom tabs can be
        // clicked at once.
        MainActivity main = AppDriver.startUpPastTutorial();
        main.findViewById(R.id.nav_setting_item).performClick();
        // The settings tab's content appears only after the looper idles, so the profile row is
        // waited for rather than clicked at once.
        AppDriver.idleUntil(() -> main.findViewById(R.id.profile_layout) != null);
        main.findViewById(R.id.profile_layout).performClick();
        // AppDriver.next gives the activity that main started, here the profile screen.
        Activity profile = AppDriver.next(main);

        profile.findViewById(R.id.gender_layout).performClick();
        ListView genders = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 of the gender list is what later shows as 男性 and is stored as genderId 2.
        genders.performItemClick(null, 1, 1);

        profile.findViewById(R.id.desired_salary_layout).performClick();
        Activity salary = AppDriver.next(profile);
        // Picks a salary type and the lower amount; the summary check below expects them as 月給
        // 250,000円.
        salary.findViewById(R.id.chgn_01).performClick();
        ((EditText) salary.findViewById(R.id.amount_min)).setText("250000");
        salary.findViewById(R.id.set_button).performClick();
        // The salary screen is finished and its result handed back to profile before the next row
        // is opened.
        AppDriver.finishTo(salary, profile, 4);

        profile.findViewById(R.id.desired_job_class_large_layout).performClick();
        Activity selection = AppDriver.next(profile);
        // rowWithText fails with the visible rows listed when the label is missing, so a changed
        // list fails here rather than as a click on null.
        rowWithText(selection, R.id.item_selection_list_view, "06 : 事務的職業").performClick();
        AppDriver.finishTo(selection, profile, 5);

        profile.findViewById(R.id.desired_places_layout).performClick();
        Activity places = AppDriver.next(profile);
        ((EditText) places.findViewById(R.id.detailK2)).setText("東京");
        // Typing starts a place search on the app API, and the list fills only when the reply
        // arrives, hence the wait.
        AppDriver.idleUntil(() -> ((ListView) places.findViewById(R.id.places_list_view)).getChildCount() > 0);
        rowWithText(places, R.id.places_list_view, "東京都").performClick();
        // The places screen is left through the home (up) menu item to return the chosen place to
        // profile.
        shadowOf(places).clickMenuItem(android.R.id.home);
        AppDriver.finishTo(places, profile, 7);

        // The summaries are checked before saving, so a wrong value here points at the edit
        // screens rather than at the save.
        assertEquals("男性", text(profile, R.id.gender_text_view));
        assertEquals("月給 250,000円", text(profile, R.id.desired_salary_text_view));
        assertEquals("06 : 事務的職業", text(profile, R.id.desired_job_class_large_text_view));
        assertEquals("東京都", text(profile, R.id.desired_places_text_view));

        ((EditText) profile.findViewById(R.id.age_edit_text)).setText("30");
        shadowOf(profile).clickMenuItem(R.id.menu_save);
        // The test treats the activity finishing as the end of the save, after which storage and
        // the server can be read.
        AppDriver.idleUntil(profile::isFinishing);
        // Read back from storage, not from the activity, so this checks what was actually saved.
        Profile saved = Profile.getCurrentUserProfile();
        assertEquals(2, saved.genderId);
        assertEquals(30, saved.age);
        assertEquals(250000, saved.desiredSalaryMin);
        assertEquals("06", saved.desiredJobClassLargeCd);
        assertEquals("東京都", saved.desiredPlaces.get(0).name);

        // Exactly one request to v2/users/pf for this user's uid is expected, so a repeated save
        // would show as a count above 1.
        List<JsonObject> sent = AppDriver.servers().received(HwAuthManager.getInstance().uid(), "v2/users/pf");
        assertEquals(1, sent.size());
        // Compared as text, so key order matters too. Fields the test never touched go with the
        // values they already had, and the place is sent as its id pref-13 rather than its name.
        assertEquals("{\"gender_id\":2,\"age\":30,\"current_job_type\":9,\"current_salary_type\":4,\"current_salary_min\":0,"
                + "\"current_job_class_large_cd\":\"\",\"current_industry_cd\":\"\",\"desired_job_type\":9,"
                + "\"desired_salary_type\":0,\"desired_salary_min\":250000,\"desired_job_class_large_cd\":\"06\","
                + "\"desired_industry_cd\":\"\",\"desired_places\":[\"pref-13\"]}", sent.get(0).toString());
    }

    @Test
    public void saveFailingAfterLoginKeepsStoredProfile() throws Exception {
        AppDriver.startUpPastTutorial();
        Profile stored = Profile.getCurrentUserProfile();
        // A stored age of 30 is the baseline; the edit to 40 below must not reach storage when the
        // save fails.
        stored.age = 30;
        stored.save();
        Activity profile = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
        ((EditText) profile.findViewById(R.id.age_edit_text)).setText("40");
        // No token yet (as in a process Android restarted): the save is refused, and the app API
        // is out of reach from then on, for the login and the save that follows it
        AppDriver.emptyToken();
        shadowOf(profile).clickMenuItem(R.id.menu_save);
        // apiDown returns the URL it replaced, so apiBack in finally can restore it even if the
        // wait fails.
        String apiUrl = AppDriver.apiDown();
        try {
            // An AlertDialog is the sign that the failed save has been reported to the user.
            AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        } finally {
            AppDriver.apiBack(apiUrl);
        }
        // The failed save leaves the stored age at 30, not the 40 typed in.
        assertEquals(30, Profile.getCurrentUserProfile().age);
    }

    @Test
    public void saveFailingAfterLeavingShowsNoDialog() throws Exception {
        AppDriver.startUpPastTutorial();
        Activity profile = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
        String apiUrl = AppDriver.apiDown();
        try {
            // Save and then leave at once, so the failure comes back after the screen is already
            // finishing.
            shadowOf(profile).clickMenuItem(R.id.menu_save);
            shadowOf(profile).clickMenuItem(android.R.id.home);
            // Idles for about a second of wall time so the failing request can come back before
            // the checks.
            long end = System.currentTimeMillis() + 1000;
            AppDriver.idleUntil(() -> System.currentTimeMillis() > end);
        } finally {
            AppDriver.apiBack(apiUrl);
        }
        assertTrue(profile.isFinishing());
        // No failure dialog may open on a screen the user has left.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void lateReplyToEarlierPlaceQueryIsDropped() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfilePlaceInputActivity.class);
        intent.putStringArrayListExtra("placeIds", new ArrayList<>());
        Activity places = AppDriver.launch(intent);
        EditText query = places.findViewById(R.id.detailK2);
        // Kept both to switch back after the first text and to restore in finally.
        String apiUrl = System.getProperty(API_URL);
        // Port 0 lets the system choose a free port; this socket takes the first search and leaves
        // it unanswered until the second has shown its result.
        try (ServerSocket slow = new ServerSocket(0)) {
            // The search for the first text is slow to answer; the user goes on typing meanwhile
            System.setProperty(API_URL, "http://127.0.0.1:" + slow.getLocalPort() + "/api/");
            query.setText("東京x");
            // Restored straight after the first text, so only the search for 東京x goes to the slow
            // socket; the test relies on the URL being read when each search starts.
            System.setProperty(API_URL, apiUrl);
            query.setText("東京");
            // The later text's result is on screen before the earlier search has been answered.
            AppDriver.idleUntil(() -> AppDriver.visibleListText(places).contains("東京都"));
            try (Socket request = slow.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8));
                // Reads the header lines up to the blank line that ends them; nothing after it is
                // read.
                while (!in.readLine().isEmpty()) {
                    // the request's lines
                }
                // An empty result: if the app applied this late reply, 東京都 would leave the list.
                String body = "{\"total_count\":0,\"snippets\":[]}";
                // Content-Length uses body.length(), a count of chars, which equals the byte count
                // here because this body is all ASCII.
                request.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length()
                        + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
            }
            // Gives the late reply about a second to be handled before the final check.
            long end = System.currentTimeMillis() + 1000;
            AppDriver.idleUntil(() -> System.currentTimeMillis() > end);
        } finally {
            System.setProperty(API_URL, apiUrl);
        }
        // 東京都 still shown means the reply for the earlier text was dropped.
        assertTrue(AppDriver.visibleListText(places).contains("東京都"));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View rowWithText(Activity activity, int listId, String text) {
        // The index among the activity's visible texts is used as the child index in listId's
        // ListView. That holds while that list is the only one shown and its children are in
        // order.
        List<String> rows = AppDriver.visibleListText(activity);
        assertTrue(text + " in " + rows, rows.contains(text));
        return ((ListView) activity.findViewById(listId)).getChildAt(rows.indexOf(text));
    }
}
