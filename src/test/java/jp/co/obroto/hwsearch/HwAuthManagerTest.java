/*
 * Exercises HwAuthManager through whole start-ups of StartActivity against servers owned by this
 * class. What happened is read from AppDriver.signInCalls and from the titles of the dialogs
 * shown. Each test first reaches a known state, usually one completed sign-up. It then changes
 * that state by moving the main looper clock past an hour, storing a password the server rejects,
 * or taking the app API down, and starts the app again. ShadowLog is cleared before the start-up
 * under test, so the recorded calls belong to that start-up alone.
 */
package jp.co.obroto.hwsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.obroto.hwsearch.data.Constants;
import jp.co.obroto.hwsearch.data.SharedPreferencesKeyType;
import jp.co.obroto.hwsearch.helper.HwAuthManager;
import jp.co.obroto.hwsearch.stub.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Sign-in rules at start-up: renewal of a token the server let expire, rejected logins, network
 * errors and retry. The stand-in server runs on the test's clock (instrumented), so tokens expire.
 */
@RunWith(AppTestRunner.class)
@Config(instrumentedPackages = "jp.co.obroto.hwsearch.stub")
public class HwAuthManagerTest {

    /**
     * These are the expected dialog titles, and they must match the app's strings exactly, since
     * each test compares the whole title text.
     */
    private static final String API_URL = "hwsearch.api.url";
    private static final String NO_NETWORK = "ネットワークがありません";
    private static final String NOT_LATEST = "アプリ設定データが最新ではありません";
    private static final String NO_DATA = "アプリ設定データがありません";

    // This class has its own stand-in servers; the URLs of the others are put back afterwards
    private final Map<String, String> otherUrls = new HashMap<>();
    private StubServers servers;

    @Before
    public void setUp() throws Exception {
        // These are saved before StubServers.start, so the URLs its servers put in place can be
        // restored for other test classes.
        for (String name : List.of(API_URL, "hwsearch.selfad.url", "hwsearch.kyujinhub.url", "hwsearch.standby.url")) {
            otherUrls.put(name, System.getProperty(name));
        }
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(RuntimeEnvironment.getApplication());
        servers = StubServers.start(0);
        System.setProperty("java.vm.name", "Dalvik");
    }

    @After
    public void tearDown() {
        servers.stop();
        // A property that was unset before the test keeps this class's server URL, because only
        // non-null saved values are written back.
        otherUrls.forEach((name, url) -> {
            if (url != null) System.setProperty(name, url);
        });
    }

    @Test
    public void expiredTokenRenewsWithStoredPassword() {
        startUpAfterSignUp();
        String token = HwAuthManager.getInstance().idToken();
        // Sixty-one minutes on the main looper clock, which the instrumented stub server also
        // follows, takes the stored token past its expiry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        ShadowLog.clear();

        assertTrue(AppDriver.startUp() instanceof MainActivity);
        // A restart with an expired token makes two sign-in calls, lwt then lip, and ends holding
        // a different token.
        assertEquals(List.of("lwt", "lip"), AppDriver.signInCalls());
        assertNotEquals(token, HwAuthManager.getInstance().idToken());
    }

    @Test
    public void rejectedLoginAsksToRestartThenToStartAnew() {
        startUpAfterSignUp();
        String uid = HwAuthManager.getInstance().uid();
        // The stored password is one the server does not take
        String iv = Base64.encodeToString(new byte[16], Base64.NO_WRAP);
        // Replaces the password saved at sign-up with one encrypted under Constants.LOCAL_AES_KEY,
        // using an IV that is stored alongside it as Base64 text.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(SharedPreferencesKeyType.HW_PW_IV.keyString(), iv)
                .putString(SharedPreferencesKeyType.HW_PW_EC.keyString(), HwAuthManager.encrypt(Constants.LOCAL_AES_KEY, iv, "wrong"))
                .commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));

        // Each dialog's button starts StartActivity again
        Activity start = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        List<String> titles = new ArrayList<>();
        Dialog dialog = null;
        // The loop stops at the NO_DATA title; the cap of five dialogs makes a start-up that never
        // reaches it fail the assertion instead of looping forever.
        while (titles.size() < 5 && !titles.contains(NO_DATA)) {
            dialog = nextDialog(dialog);
            titles.add(title(dialog));
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Each click starts a new StartActivity, and next() returns it so that the following
            // dialog is awaited from that instance.
            start = AppDriver.next(start);
        }

        // Three rejected attempts show NOT_LATEST and the fourth shows NO_DATA; after that,
        // start-up reaches MainActivity signed up under a new uid.
        assertEquals(List.of(NOT_LATEST, NOT_LATEST, NOT_LATEST, NO_DATA), titles);
        assertTrue(AppDriver.next(start) instanceof MainActivity);
        assertTrue(HwAuthManager.getInstance().isHwAuthEnabled());
        assertNotEquals(uid, HwAuthManager.getInstance().uid());
    }

    @Test
    public void networkErrorOffersRetry() throws IOException {
        assertTrue(startUpRetryingNetworkError() instanceof MainActivity);
        // On a fresh install with the API down, the failed attempt and the retry each call ipw,
        // and only the retry goes on to sp. Once signed up, the same failure followed by a retry
        // calls lwt twice.
        assertEquals(List.of("ipw", "ipw", "sp"), AppDriver.signInCalls());
        ShadowLog.clear();

        assertTrue(startUpRetryingNetworkError() instanceof MainActivity);
        assertEquals(List.of("lwt", "lwt"), AppDriver.signInCalls());
    }

    @Test
    public void networkErrorOnSigningUpAgainKeepsTheAccount() throws IOException {
        startUpAfterSignUp();
        String uid = HwAuthManager.getInstance().uid();
        // As a failed start's retry leaves it: the stored account is signed up again
        HwAuthManager.getInstance().initLocalDataForHwAuthReSignUp();
        ShadowLog.clear();

        assertTrue(startUpRetryingNetworkError() instanceof MainActivity);
        // Both the failed attempt and the retry call sp, and the uid from the first sign-up is
        // kept.
        assertEquals(List.of("sp", "sp"), AppDriver.signInCalls());
        assertEquals(uid, HwAuthManager.getInstance().uid());
    }

    private static void startUpAfterSignUp() {
        Activity main = AppDriver.startUp();
        assertTrue(main instanceof MainActivity);
        // The first MainActivity asks for the tutorial, which is left unopened
        shadowOf(main).getNextStartedActivityForResult();
    }

    // Starts with the app API down, then brings it back and presses the dialog's retry
    private static Activity startUpRetryingNetworkError() throws IOException {
        // apiDown returns the URL it replaced, and apiBack puts that URL back before retry is
        // pressed.
        String apiUrl = AppDriver.apiDown();
        // The dialog is captured before launch, so nextDialog waits for this start-up's dialog and
        // not one left by an earlier start-up.
        Dialog before = ShadowDialog.getLatestDialog();
        Activity start = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        Dialog dialog = nextDialog(before);
        assertEquals(NO_NETWORK, title(dialog));

        AppDriver.apiBack(apiUrl);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity main = AppDriver.next(start);
        // The retry plays the splash again; once it ends, what MainActivity started is dropped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Pops every pending started-for-result intent; the loop ends at the first null.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // dropped: the tutorial
        }
        return main;
    }

    // Waits for an alert dialog other than the given one to show
    private static Dialog nextDialog(Dialog previous) {
        // Polls until the latest dialog is a showing AlertDialog other than previous; passing null
        // accepts any showing alert dialog.
        AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String title(Dialog dialog) {
        // AlertDialog puts its title in appcompat's alertTitle view.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }
}
