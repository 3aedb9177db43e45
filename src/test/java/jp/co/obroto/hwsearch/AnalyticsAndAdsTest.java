/*
 * Each test drives the app under Robolectric against the stub servers that setUp starts, then
 * polls with AppDriver.idleUntil, which advances the main looper, until the expected state holds.
 * The servers and the app singletons live for the whole JVM, so tests reset what they read first,
 * as with the cached self ad result, or measure from a baseline, as with the impression count and
 * dispatcher threads.
 */
package jp.co.obroto.hwsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.NetworkDispatcher;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;
import java.util.stream.Collectors;

import jp.co.obroto.hwsearch.data.AdSponsor;
import jp.co.obroto.hwsearch.data.FirebaseEventType;
import jp.co.obroto.hwsearch.data.SearchResultListType;
import jp.co.obroto.hwsearch.data.WebViewMenuType;
import jp.co.obroto.hwsearch.helper.FirebaseLogging;
import jp.co.obroto.hwsearch.helper.SelfAdManager;
import jp.co.obroto.hwsearch.model.KyujinBoxAd;
import jp.co.obroto.hwsearch.model.Query;
import jp.co.obroto.hwsearch.model.SelfAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Analytics and ads: self ads fetched from their server, the analytics tracker's screen views,
 * the AdMob banner of the job page, and Firebase events sent without a crash.
 */
@RunWith(AppTestRunner.class)
public class AnalyticsAndAdsTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // Servers start only on the first call, so later tests reuse the same ones.
        AppDriver.startServers();
        context = RuntimeEnvironment.getApplication();
        // Play services availability is checked before any activity is built.
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    @Test
    public void selfAdsFetchedWhenMainActivityStarts() {
        // Clearing the cached result means the wait below passes only once MainActivity fetches
        // again, not on a result an earlier test left.
        SelfAdManager.getInstance().selfAdApiResult = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver.idleUntil(() -> SelfAdManager.getInstance().selfAdApiResult != null);

        List<String> ids = SelfAdManager.getInstance().selfAdApiResult.getSelfAds().stream()
                .map(SelfAd::getAdId).collect(Collectors.toList());
        // These are the stub server's ads in its order; getAd must pick one of them.
        assertEquals(List.of("sa-001", "sa-002", "sa-003"), ids);
        assertTrue(ids.contains(SelfAdManager.getInstance().getAd().getAdId()));
    }

    @Test
    public void trackerSendsScreenViewsButNotForSettings() {
        ShadowLog.clear();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.nav_setting_item).performClick();
        // Cycling the activity after each click gives the shown screen a chance to be reported;
        // the expected list has no entry for the settings screen.
        main.pause().stop().restart().resume();
        main.get().findViewById(R.id.nav_saved_search_item).performClick();
        main.pause().stop().restart().resume();

        // Keeps the second space-separated word of each Tracker message, the screen= part compared
        // below.
        List<String> screens = ShadowLog.getLogsForTag("Tracker").stream()
                .map(item -> item.msg.split(" ")[1]).collect(Collectors.toList());
        assertEquals(List.of("screen=JobSearchFragment", "screen=SavedSearchFragment"), screens);
    }

    @Test
    public void jobPageLoadsBannerOnlyInNormalMenu() {
        AppDriver.startUpPastTutorial();
        ViewGroup normal = jobPage(WebViewMenuType.NORMAL).findViewById(R.id.adViewContainer);
        // The banner is the container's first child and must already be loading the job-detail ad
        // unit.
        AdView banner = (AdView) normal.getChildAt(0);
        assertEquals(context.getString(R.string.banner_ad_unit_id_job_detail), banner.getAdUnitId());
        assertTrue(banner.isLoading());
        ViewGroup simple = jobPage(WebViewMenuType.SIMPLE).findViewById(R.id.adViewContainer);
        // In the SIMPLE menu the container is hidden with GONE instead.
        assertEquals(View.GONE, simple.getVisibility());
    }

    @Test
    public void firebaseEventsSendWithoutCrash() {
        FirebaseLogging logging = FirebaseLogging.getInstance();
        // Nothing sent is asserted; the test passes if none of these calls throws, null event
        // included.
        logging.send(null);
        FirebaseLogging.sendWithParams(FirebaseEventType.HOME_SELECT_POPULAR_CONDITION, new Bundle());
        // The loops cover every value of each enum.
        for (SearchResultListType type : SearchResultListType.values()) {
            logging.sendAdClickKyujinHub(type, Query.KyujinHubSearchType.FULL);
            logging.sendAdImpressionKyujinHub(type, Query.KyujinHubSearchType.NOT_FULL);
        }
        for (AdSponsor sponsor : AdSponsor.values()) {
            logging.logPurchase(sponsor);
        }
        // Runs the work posted so far, so that a crash on the main looper fails this test.
        AppDriver.idleUntil(() -> true);
    }

    @Test
    public void kyujinBoxImpressionsLeaveNoRequestThreadsRunning() {
        // Baseline, because the server counts impressions across all tests.
        int impressions = AppDriver.servers().kyujinBoxImpressions();
        // Queues of earlier tests whose replies never reached the main looper are left out
        long dispatchers = networkDispatchers();
        KyujinBoxAd ad = new KyujinBoxAd();
        ad.setTracking("http://127.0.0.1:" + AppDriver.servers().getPort() + "/api/v1/po/kb/im?kjno=13080-10231501");
        for (int i = 0; i < 3; i++) {
            ad.requestKyujinBoxImpression(context);
        }
        // First waits for three more impressions, then for the dispatcher threads of these
        // requests to end, back to the baseline count.
        AppDriver.idleUntil(() -> AppDriver.servers().kyujinBoxImpressions() >= impressions + 3);
        AppDriver.idleUntil(() -> networkDispatchers() <= dispatchers);
    }

    private static long networkDispatchers() {
        // Counts live threads that are Volley NetworkDispatchers.
        return Thread.getAllStackTraces().keySet().stream().filter(NetworkDispatcher.class::isInstance).count();
    }

    private Activity jobPage(WebViewMenuType menuType) {
        // Opens the job page on a fixed job URL with the menu type's id, built, started and
        // resumed.
        Intent intent = new Intent(context, WebViewActivity.class)
                .putExtra("url", "https://www.hellowork.example/kjno/13080-10231501")
                .putExtra("menuType", menuType.getId());
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }
}
