/*
 * Checks the dialogs the app raises around reviews and updates, with the local servers started
 * before each test. Job views are counted through real row clicks or RequestReviewManager.countUp.
 * The prompts are then checked after backTo pauses, stops and resumes the results screen. The
 * update tests seed the firstInit preference with a stored version before MainActivity starts.
 * Dialogs are found by text in the latest dialog and answered by clicking its buttons, for both
 * the AndroidX and the platform AlertDialog.
 */
package jp.co.obroto.hwsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import jp.co.obroto.hwsearch.helper.RequestReviewManager;
import jp.co.obroto.hwsearch.model.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Review and update prompts: the survey and rating after enough job views, the thanks after an
 * update, and the update reminder from the app API's app info.
 */
@RunWith(AppTestRunner.class)
public class ReviewAndUpdateTest {

    /**
     * Title of an offer in the results for the 事務 search; its row is the one clicked.
     */
    private static final String OFFER = "一般事務（受付・データ入力）";

    private Context context;

    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void surveyAndRatingAfterFiveJobViews() {
        ActivityController<SearchResultActivity> results = searchResults();
        AppDriver.idleUntil(() -> !find(results.get().getWindow().getDecorView(), OFFER).isEmpty());
        View row = find(results.get().getWindow().getDecorView(), OFFER).get(0);
        // findViewsWithText finds the text view, so the loop climbs to the RecyclerView's direct
        // child, the row that takes the click.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        // Five openings of the job reach the survey, as the checks after backTo show.
        for (int i = 0; i < 5; i++) {
            row.performClick();
        }
        backTo(results);

        assertTrue(showing("簡単なアンケート"));
        // Accepting the survey leads to the thanks, and accepting that leads to the rating prompt.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(showing("ご意見ありがとうございます"));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(showing("アプリの評価"));
    }

    @Test
    public void reviewPromptThresholds() {
        ActivityController<SearchResultActivity> results = searchResults();
        views(results, 4);
        // Four views show nothing, and the fifth shows the survey.
        assertFalse(showing("簡単なアンケート"));
        views(results, 1);
        assertTrue(showing("簡単なアンケート"));
        // Cancelling the survey lets it return after five more views.
        ShadowDialog.getLatestDialog().cancel();
        views(results, 5);
        assertTrue(showing("簡単なアンケート"));
        // Declining points the user to the contact menu. After that the rating needs ten more
        // views: nine give nothing and the tenth shows it.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(showing("サポートメニューの「お問い合わせ」"));
        answer(DialogInterface.BUTTON_POSITIVE);
        views(results, 9);
        assertFalse(showing("アプリの評価"));
        views(results, 1);
        assertTrue(showing("アプリの評価"));
    }

    @Test
    public void updatedAppThanksUserThenOffersRating() {
        // An older stored version brings the thanks, and the stored value is then replaced by
        // 2.49.0.99.
        firstInit().edit().putString("firstInit", "2.48.0.99").commit();
        Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(showing("アップデート\nありがとうございます"));
        assertEquals("2.49.0.99", firstInit().getString("firstInit", ""));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(showing("アプリの評価"));
    }

    @Test
    public void updateReminderFromAppInfoOpensStore() {
        // With the same value already stored no thanks appear, so the dialog waited for is the
        // reminder from the server's app info.
        firstInit().edit().putString("firstInit", "2.49.0.99").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        assertTrue(showing("最新バージョン2.49.0が入手可能です"));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Accepting opens the app's store page through a market: URI.
        assertEquals("market://details?id=jp.co.obroto.hwsearch", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void updateReminderRules() {
        // The reminder needs status true, a non-empty version and a date far enough back: 4 days
        // passes, while 2 days or no date fails.
        assertTrue(release(true, "2.50.0", daysAgo(4)).shouldShowAppUpdateReminder());
        assertFalse(release(false, "2.50.0", daysAgo(4)).shouldShowAppUpdateReminder());
        assertFalse(release(true, "", daysAgo(4)).shouldShowAppUpdateReminder());
        assertFalse(release(true, "2.50.0", null).shouldShowAppUpdateReminder());
        assertFalse(release(true, "2.50.0", daysAgo(2)).shouldShowAppUpdateReminder());
        // After the current version is kept, a release of 2.49.0 no longer brings the reminder.
        App.keepCurrentAppVersionIfNeeded();
        assertFalse(release(true, "2.49.0", daysAgo(4)).shouldShowAppUpdateReminder());
    }

    private ActivityController<SearchResultActivity> searchResults() {
        Intent intent = new Intent(context, SearchResultActivity.class).putExtra("k1", "事務");
        // Starts the results straight from an intent with k1 事務, without the main screen.
        return Robolectric.buildActivity(SearchResultActivity.class, intent).setup();
    }

    /** Opens as many job pages as RequestReviewManager counts, then comes back to the results. */
    private static void views(ActivityController<SearchResultActivity> results, int count) {
        for (int i = 0; i < count; i++) {
            RequestReviewManager.countUp(results.get());
        }
        backTo(results);
    }

    private static void backTo(ActivityController<SearchResultActivity> results) {
        // The lifecycle of coming back from another screen, then an idle so posted work such as
        // showing a dialog runs.
        results.pause().stop().restart().resume();
        AppDriver.idleUntil(() -> true);
    }

    private SharedPreferences firstInit() {
        return context.getSharedPreferences("firstInit", Context.MODE_PRIVATE);
    }

    private static Date daysAgo(int days) {
        // Measured from the wall clock, as the release-date checks need.
        return new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
    }

    private static App release(boolean status, String version, Date date) {
        App app = new App();
        app.setStatus(status);
        app.setVersion(version);
        app.setReleaseDate(date);
        return app;
    }

    private static boolean showing(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must still be showing, so a cancelled or dismissed one does not count.
        return dialog != null && dialog.isShowing() && !find(dialog.getWindow().getDecorView(), text).isEmpty();
    }

    private static void answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Prompts come as either AndroidX or platform AlertDialog, so the type picks which
        // getButton to call.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        }
        // Idles so that any dialog opened by the answer is on screen before the next check.
        AppDriver.idleUntil(() -> true);
    }

    private static ArrayList<View> find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }
}
