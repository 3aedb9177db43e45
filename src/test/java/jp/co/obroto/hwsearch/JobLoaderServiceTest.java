/*
 * Builds JobLoaderService directly on a bare FragmentActivity's LoaderManager and records each
 * callback in delivered as a six-element array. One test runs through every JobLoaderType: it
 * checks that nothing arrives before the activity starts, then which sources each type fills. The
 * other test points the Standby URL at a failing address and checks that its result arrives as
 * NETWORK_ERROR next to successful offer and Kyujin Box results.
 */
package jp.co.obroto.hwsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.obroto.hwsearch.data.JobLoaderType;
import jp.co.obroto.hwsearch.data.SearchResultListType;
import jp.co.obroto.hwsearch.data.StandbySort;
import jp.co.obroto.hwsearch.data.TaskResult;
import jp.co.obroto.hwsearch.model.JobOfferApiResult;
import jp.co.obroto.hwsearch.model.KyujinBoxAdApiResult;
import jp.co.obroto.hwsearch.model.KyujinHubApiResult;
import jp.co.obroto.hwsearch.model.StandbyApiResult;
import jp.co.obroto.hwsearch.network.JobLoaderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * JobLoaderService: one delivery per fetch, once every source of the loader type has answered,
 * failed sources included.
 */
@RunWith(AppTestRunner.class)
public class JobLoaderServiceTest {

    // One delivery: offers, Standby, Kyujin Box, self ads, Kyujin Hub full and not full
    private final List<Object[]> delivered = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
    }

    @Test
    public void deliversOnceEverySourceOfTheTypeHasAnswered() {
        for (JobLoaderType type : JobLoaderType.values()) {
            // delivered is shared across the loop, so it is emptied before each type's new
            // activity and fetch.
            delivered.clear();
            // The Standby loader starts only with its activity: a second for the other sources to
            // answer, and still nothing may be delivered
            ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).create();
            fetch(controller.get(), type);
            // The wait is one second of wall-clock time from System.currentTimeMillis, not of
            // looper time.
            long second = System.currentTimeMillis() + 1000;
            AppDriver.idleUntil(() -> System.currentTimeMillis() > second);
            assertEquals(type.name(), 0, delivered.size());

            controller.start();
            AppDriver.idleUntil(() -> !delivered.isEmpty());
            Object[] results = delivered.get(0);
            assertEquals(type.name(), TaskResult.SUCCESS, ((StandbyApiResult) results[1]).getTaskResult());
            assertEquals(type.name(), TaskResult.SUCCESS, ((KyujinBoxAdApiResult) results[2]).getTaskResult());
            // Self ads stay null for every loader type in this fetch.
            assertNull(results[3]);
            if (type == JobLoaderType.STANBY_ONLY) {
                assertNull(results[0]);
                // STANBY_ONLY fetches no offers, and the Kyujin Hub counts of 3 and 2 match the
                // arguments passed in fetch.
                assertEquals(3, ((KyujinHubApiResult) results[4]).getOffers().size());
                assertEquals(2, ((KyujinHubApiResult) results[5]).getOffers().size());
            } else {
                // Five offers matches the offer count passed in fetch.
                assertEquals(type.name(), 5, ((JobOfferApiResult) results[0]).getJobOffers().size());
                // Kyujin Hub is searched for the Standby tab only
                assertTrue(type.name(), type == JobLoaderType.ALL ? ((KyujinHubApiResult) results[4]).getOffers().isEmpty() : results[4] == null);
            }
        }
    }

    @Test
    public void failedSourceIsDeliveredAsNetworkError() {
        String standby = System.getProperty("hwsearch.standby.url");
        try {
            // Local port 1 makes only the Standby request fail, while the other sources still use
            // their servers.
            System.setProperty("hwsearch.standby.url", "http://127.0.0.1:1/standby/ads");
            // setup() takes the activity through start, so the Standby loader runs together with
            // the other loaders.
            fetch(Robolectric.buildActivity(FragmentActivity.class).setup().get(), JobLoaderType.HW_AND_STANBY);
            AppDriver.idleUntil(() -> !delivered.isEmpty());
        } finally {
            // The property is restored in finally, so later tests see the original Standby URL
            // even when the wait fails.
            System.setProperty("hwsearch.standby.url", standby);
        }
        Object[] results = delivered.get(0);
        assertEquals(TaskResult.NETWORK_ERROR, ((StandbyApiResult) results[1]).getTaskResult());
        assertEquals(TaskResult.SUCCESS, ((JobOfferApiResult) results[0]).getTaskResult());
        assertEquals(TaskResult.SUCCESS, ((KyujinBoxAdApiResult) results[2]).getTaskResult());
    }

    // Page 1 of 事務: 5 offers, 2 Standby jobs, 1 Kyujin Box ad, 3 and 2 Kyujin Hub offers
    private void fetch(FragmentActivity activity, JobLoaderType type) {
        // The callback copies its six arguments into one array in argument order: index 0 holds
        // the offers and index 5 holds the Kyujin Hub not-full result.
        new JobLoaderService(LoaderManager.getInstance(activity), activity,
                (offers, standby, kyujinBox, selfAds, hubFull, hubNotFull) -> delivered.add(new Object[]{offers, standby, kyujinBox, selfAds, hubFull, hubNotFull}),
                AppDriver.query("k1", "事務"), 1, 5, 0, 0, type, StandbySort.RELATION, 2, 1, 3, 2, SearchResultListType.HELLOWORK).fetch();
    }
}
