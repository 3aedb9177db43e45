/*
 * Runs the app's start path under Robolectric: StartActivity, sign-up or login through
 * HwAuthManager, then MainActivity and the tutorial. Each test first starts AppDriver's servers
 * with Play services, and AppDriver.signInCalls reports which auth calls were made. Update
 * handling is checked through the PlayUpdates shadow, which hands StartActivity whatever
 * FakeAppUpdateManager the test stored before starting. Network failures come from pointing the
 * app API away with AppDriver.apiDown and restoring it once the error dialog is up.
 */
package jp.co.obroto.hwsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.obroto.hwsearch.helper.HwAuthManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Start-up: a fresh app signs up against the stand-in app API and shows the tutorial over
 * MainActivity; a second start logs in and shows MainActivity alone.
 */
@RunWith(AppTestRunner.class)
public class StartupTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.startServersWithPlayServices();
    }

    @Test
    public void firstLaunchSignsUpIntoMain() {
        Activity main = AppDriver.startUp();

        assertTrue(main instanceof MainActivity);
        assertTrue(HwAuthManager.getInstance().isHwAuthEnabled());
        assertEquals(List.of("ipw", "sp"), AppDriver.signInCalls());
        // The tutorial is started for a result from MainActivity.
        assertEquals(TutorialActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void tutorialPagesThroughToStart() {
        Activity main = AppDriver.startUp();
        Activity tutorial = AppDriver.next(main);
        ViewPager2 pager = tutorial.findViewById(R.id.viewPager);
        TextView left = tutorial.findViewById(R.id.text_left);
        TextView right = tutorial.findViewById(R.id.text_right);
        assertEquals(tutorial.getString(R.string.skip), left.getText().toString());

        // Four clicks of next move the pager from page 0 to page 4, the last of five, and the
        // label is checked before each click.
        for (int page = 1; page < 5; page++) {
            assertEquals(tutorial.getString(R.string.next), right.getText().toString());
            right.performClick();
            AppDriver.idleUntil(() -> true);
        }
        assertEquals(4, pager.getCurrentItem());
        // On the last page the two buttons become back and start.
        assertEquals(tutorial.getString(R.string.back), left.getText().toString());
        assertEquals(tutorial.getString(R.string.start), right.getText().toString());
        left.performClick();
        assertEquals(3, pager.getCurrentItem());
        // The first click returns to page 4, and the second is the start click that ends the
        // tutorial.
        right.performClick();
        right.performClick();

        // "done" comes back to MainActivity, which then asks for the notification permission
        AppDriver.finishTo(tutorial, main, MainActivity.REQ_CODE_TUTORIAL);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void secondStartLogsInWithoutTutorial() {
        Activity first = AppDriver.startUp();
        // The first start's tutorial intent is taken off the queue, so the null check below sees
        // only what the second start opens.
        shadowOf(first).getNextStartedActivityForResult();
        String uid = HwAuthManager.getInstance().uid();
        // Clearing the log keeps output of the first start away from the checks of the second.
        ShadowLog.clear();

        Activity main = AppDriver.startUp();

        assertTrue(main instanceof MainActivity);
        // A known user logs in with lwt alone and keeps the uid made at sign-up.
        assertEquals(List.of("lwt"), AppDriver.signInCalls());
        assertEquals(uid, HwAuthManager.getInstance().uid());
        AppDriver.idleUntil(() -> true);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    @Config(shadows = PlayUpdates.class)
    public void updateIsForcedFromTheServersVersionCode() {
        // Play offers an update of low priority; the app API forces version 249 and up
        PlayUpdates.manager = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        // 248 at priority 4 stays below the forced version, so start-up must reach MainActivity
        // with no immediate flow.
        PlayUpdates.manager.setUpdateAvailable(248);
        PlayUpdates.manager.setUpdatePriority(4);
        assertTrue(AppDriver.startUp() instanceof MainActivity);
        assertFalse(PlayUpdates.manager.isImmediateFlowVisible());

        // A fresh fake is stored because the factory returns whatever the field holds when
        // StartActivity asks for it.
        PlayUpdates.manager = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        PlayUpdates.manager.setUpdateAvailable(249);
        // At 249 the immediate flow must start, with no priority set.
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        AppDriver.idleUntil(PlayUpdates.manager::isImmediateFlowVisible);
        // Cancelling the update flow brings its explanation
        PlayUpdates.manager.userRejectsUpdate();
        // The cancel result is delivered between pause and resume, as it would arrive while the
        // Play flow covers the activity; the dialog that follows must carry the force-update
        // title.
        start.pause();
        start.get().onActivityResult(9000, Activity.RESULT_CANCELED, null);
        start.resume();
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(start.get().getString(R.string.force_update_title), title.getText().toString());
    }

    @Test
    @Config(shadows = PlayUpdates.class)
    public void updateStillDownloadingIsResumedOnReturn() {
        List<Integer> flows = new ArrayList<>();
        // The subclass records the update availability each time the app starts an update flow.
        PlayUpdates.manager = new FakeAppUpdateManager(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean startUpdateFlowForResult(AppUpdateInfo info, int type, Activity activity, int requestCode) {
                flows.add(info.updateAvailability());
                return super.startUpdateFlowForResult(info, type, activity, requestCode);
            }
        };
        PlayUpdates.manager.setUpdateAvailable(249);
        PlayUpdates.manager.setUpdatePriority(5);
        Robolectric.buildActivity(StartActivity.class).setup();
        AppDriver.idleUntil(PlayUpdates.manager::isImmediateFlowVisible);
        PlayUpdates.manager.userAcceptsUpdate();
        // After accepting, the download is started and left unfinished.
        PlayUpdates.manager.downloadStarts();

        // The user opens the app again while the update downloads
        Robolectric.buildActivity(StartActivity.class).setup();
        AppDriver.idleUntil(() -> true);
        assertEquals(List.of(UpdateAvailability.UPDATE_AVAILABLE, UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS), flows);
    }

    @Test
    public void nullScheduleIdInTheLaunchStillReachesMain() {
        // The schedule id extra is present, with a null value.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)
                .putExtra("notificationScheduleId", (String) null);
        assertTrue(AppDriver.next(AppDriver.launch(launch)) instanceof MainActivity);
    }

    @Test
    public void retryAfterNetworkErrorOpensMainOnce() throws Exception {
        ActivityController<StartActivity> start = startWithAppApiDown();
        // Sign-up answers while the replayed splash moves on a millisecond a frame
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sign-up answers off the main looper, so the loop idles and sleeps in real time, up to
        // 500 rounds of 10 ms, until auth is enabled.
        for (int i = 0; i < 500 && !HwAuthManager.getInstance().isHwAuthEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The wait takes the first started activity off the queue; after another second of idle
        // none may follow, so MainActivity opens once.
        AppDriver.idleUntil(() -> shadowOf(start.get()).getNextStartedActivity() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(start.get()).getNextStartedActivity());
    }

    @Test
    public void startScreenStaysWhenTheUserComesBackWithinHalfAMinute() throws IOException {
        ActivityController<StartActivity> start = startWithAppApiDown();
        // The activity goes through leaving and coming back with the dialog up, then 31 seconds
        // pass; StartActivity must not finish and its dialog must stay open.
        start.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(start.get().isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // Starts with the app API down until the network error dialog shows over the finished splash
    private static ActivityController<StartActivity> startWithAppApiDown() throws IOException {
        String apiUrl = AppDriver.apiDown();
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        // The error dialog is the AlertDialog waited for, and one more second lets the splash
        // finish under it.
        AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The API is back before the test acts, so a retry from the dialog can succeed.
        AppDriver.apiBack(apiUrl);
        return start;
    }

    /** Play's update service as this test answers it. */
    @Implements(AppUpdateManagerFactory.class)
    public static class PlayUpdates {
        /**
         * Static, so each test stores its own fake before StartActivity asks for one; the value
         * stays set after the test ends.
         */
        static FakeAppUpdateManager manager;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            // Every create call returns this same instance, so the test and the app share its
            // state.
            return manager;
        }
    }
}
