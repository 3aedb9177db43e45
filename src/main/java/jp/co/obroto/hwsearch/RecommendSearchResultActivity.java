/*
 * Shows a list of recommended job offers: onCreate sets up the list, adapter and spinner, then
 * startNewSearch clears the shared offer map and restartLoaders starts a JobLoaderService whose
 * request sizes come from the remote-config list body. The service answers through
 * showLoaderResults. showResults then has the parser merge the returned offers, Standby jobs,
 * Kyujin Box ads and self ads into mJobOfferMap, which the adapter holds by reference, and
 * dismisses the spinner. retry reruns the whole search, and onSaveInstanceState keeps the query
 * bundle across recreation.
 */
package jp.co.obroto.hwsearch;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.obroto.hwsearch.Interfaces.JobLoaderServiceCallback;
import jp.co.obroto.hwsearch.Interfaces.SearchResultListener;
import jp.co.obroto.hwsearch.Interfaces.SearchRetryListener;
import jp.co.obroto.hwsearch.data.JobLoaderType;
import jp.co.obroto.hwsearch.data.SearchResultListType;
import jp.co.obroto.hwsearch.data.StandbySort;
import jp.co.obroto.hwsearch.data.TaskResult;
import jp.co.obroto.hwsearch.helper.HWApplication;
import jp.co.obroto.hwsearch.helper.HWRemoteConfig;
import jp.co.obroto.hwsearch.helper.MyHelper;
import jp.co.obroto.hwsearch.helper.RequestReviewManager;
import jp.co.obroto.hwsearch.helper.SearchResultListBodyParser;
import jp.co.obroto.hwsearch.helper.SelfAdManager;
import jp.co.obroto.hwsearch.model.JobOfferApiResult;
import jp.co.obroto.hwsearch.model.KyujinBoxAd;
import jp.co.obroto.hwsearch.model.KyujinBoxAdApiResult;
import jp.co.obroto.hwsearch.model.KyujinHubApiResult;
import jp.co.obroto.hwsearch.model.SelfAdApiResult;
import jp.co.obroto.hwsearch.model.StandbyApiResult;
import jp.co.obroto.hwsearch.network.JobLoaderService;

/**
 * おすすめ求人の検索結果を表示するActivity
 */
public class RecommendSearchResultActivity extends AppCompatActivity
        implements SearchResultListener, JobLoaderServiceCallback, SearchRetryListener {

    /**
     * Key under which mQuery is saved, so a recreated screen reuses the saved query instead of the
     * intent extras.
     */
    private static final String INSTANCE_STATE_KEY_QUERY = "instanceStateKeyQuery";
    /**
     * The query bundle of this screen, set in onCreate.
     */
    private Bundle mQuery = new Bundle();
    /**
     * Built when the instance is constructed, before onCreate, so HWRemoteConfig must already be
     * usable then; it supplies the per-source counts summed in restartLoaders and the merge rules
     * used in showResults.
     */
    private SearchResultListBodyParser searchResultListBodyParser = new SearchResultListBodyParser(HWRemoteConfig.getInstance().getRecommendSearchResultListBody());

    private SearchResultFragmentRecyclerViewAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private KProgressHUD mHud;
    private ConstraintLayout mBaseLayout;

    /**
     * A single page is requested, and the same value goes to both the loader reset and the
     * service.
     */
    private final int mJobPageCount = 1;
    /**
     * Rows keyed by list position; the adapter holds this same map, so it is only cleared or
     * appended to, never replaced, and its keys stay contiguous from 0.
     */
    private final Map<Integer, Map<String, Object>> mJobOfferMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recommend_search_result);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitle("おすすめ求人");
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        // Intent.getExtras returns null when there are no extras, and a saved bundle below takes
        // precedence over it.
        mQuery = getIntent().getExtras();

        if (savedInstanceState != null
                && savedInstanceState.containsKey(INSTANCE_STATE_KEY_QUERY)) {
            Bundle savedQuery = savedInstanceState.getBundle(INSTANCE_STATE_KEY_QUERY);
            if (savedQuery != null) mQuery = savedQuery;
        }

        mBaseLayout = findViewById(R.id.base_layout);
        mRecyclerView = findViewById(R.id.job_offer_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Created after mQuery is settled, because the adapter receives that bundle and the shared
        // offer map.
        mAdapter = new SearchResultFragmentRecyclerViewAdapter(mQuery, mJobOfferMap, this, this
                , SearchResultListType.RECOMMENDATION);
        mRecyclerView.setAdapter(mAdapter);

        // Shown before the first search; showResults dismisses it on every path.
        mHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackgroundBase))
                .show();

        startNewSearch();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBundle(INSTANCE_STATE_KEY_QUERY, mQuery);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up button closes the screen, but the call still falls through to super.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void showJobDetail(Intent intent) {
        startActivity(intent);
        // Each opened job detail bumps the RequestReviewManager count.
        RequestReviewManager.countUp(this);
    }

    @Override
    public void sendGoogleAnalyticsEvent(String category, String action, String item) {
        Tracker mTracker = ((HWApplication) getApplication()).getDefaultTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(item)
                .build());
    }

    @Override
    public void retry() {
        startNewSearch();
    }

    @Override
    public void showLoaderResults(JobOfferApiResult jobOfferResult, StandbyApiResult standbyResult, KyujinBoxAdApiResult kyujinBoxAdResult, @Nullable SelfAdApiResult selfAdResult, @Nullable KyujinHubApiResult timeesApiResult, @Nullable KyujinHubApiResult kibApiResult) {
        showResults(jobOfferResult, standbyResult, kyujinBoxAdResult, selfAdResult, timeesApiResult, kibApiResult);
    }

    /**
     * 検索を最初から始める
     */
    private void startNewSearch() {
        // Returns quietly if called before onCreate has set up the views and adapter.
        if (mHud == null || mRecyclerView == null || mAdapter == null) return;

        // Loaders are reset and the map cleared before re-attaching the adapter, so the list
        // redraws empty and the fetch starts over.
        JobLoaderService.resetStanbyTabLoaders(LoaderManager.getInstance(this), mJobPageCount);
        mJobOfferMap.clear();
        mAdapter.setTaskResult(null);
        mRecyclerView.setAdapter(mAdapter);

        restartLoaders();
    }

    private void restartLoaders() {
        // Each source total is the sum of its counts in the list body, e.g. HW counts [3, 2]
        // request 5 offers; an empty list gives 0.
        int hwCountSum = 0;
        for (Integer hwCount : this.searchResultListBodyParser.getHwCounts()) {
            hwCountSum += hwCount;
        }

        int stanbyCountSum = 0;
        for (Integer stanbyCount : this.searchResultListBodyParser.getStanbyCounts()) {
            stanbyCountSum += stanbyCount;
        }

        int kyujinBoxCountSum = 0;
        for (Integer kyujinBoxCount : this.searchResultListBodyParser.getKyujinBoxCounts()) {
            kyujinBoxCountSum += kyujinBoxCount;
        }

        // The three sums go in as the HW, Standby and Kyujin Box sizes, and results come back to
        // this activity through showLoaderResults.
        JobLoaderService jobLoaderService = new JobLoaderService(LoaderManager.getInstance(this)
                , this
                , this
                , mQuery
                , mJobPageCount
                , hwCountSum
                , 0
                , 0
                , JobLoaderType.HW_AND_STANBY
                , StandbySort.LATEST
                , stanbyCountSum
                , kyujinBoxCountSum
                , 0
                , 0
                , SearchResultListType.RECOMMENDATION);

        jobLoaderService.fetch();
    }

    // APIから取得後の求人情報表示
    private void showResults(JobOfferApiResult result, StandbyApiResult standbyResult,
                              KyujinBoxAdApiResult kyujinBoxAdResult, @Nullable SelfAdApiResult selfAdResult, @Nullable KyujinHubApiResult timeesApiResult, @Nullable KyujinHubApiResult kibApiResult) {
        // A null result is treated as a fetch failure: show an error, stop the spinner and leave
        // the list unchanged.
        if (result == null) {
            MyHelper.snackbar(mBaseLayout, null, R.string.error_failed_to_fetch_data);
            if (mHud != null) {
                mHud.dismiss();
            }
            return;
        }

        // Set before branching, so the adapter has the task result in every branch below,
        // including the network-error one.
        mAdapter.setTaskResult(result.getTaskResult());

        // Rows are built only when there is no error text and at least one offer.
        if (result.getError().isEmpty() && result.getJobOffers().size() > 0) {
            boolean isFirstLoad = false;
            // After startNewSearch the map is empty, so the first response of a search always
            // counts as the first load.
            if (mJobOfferMap.size() <= 0) {
                isFirstLoad = true;
            }

            // Missing sources become empty lists; self ads fall back to the SelfAdManager copy
            // when the fresh result is null or empty.
            Map<Integer, Map<String, Object>> newShuffledOffers =
                    searchResultListBodyParser.getJobsFromResultsByListBody(
                            result.getJobOffers(),
                            standbyResult != null ? standbyResult.getStandbyJobs() : new ArrayList<>(),
                            kyujinBoxAdResult != null ? kyujinBoxAdResult.getAds() : new ArrayList<>(),
                            selfAdResult != null && selfAdResult.getSelfAds().size() > 0
                                    ? selfAdResult.getSelfAds()
                                    : SelfAdManager.getInstance().selfAdApiResult != null ? SelfAdManager.getInstance().selfAdApiResult.getSelfAds() : new ArrayList<>());

            // New rows are appended after existing ones, e.g. with 10 rows held, parser rows 0 to
            // 4 are stored at 10 to 14.
            int offerStartIndex = mJobOfferMap.size();

            // 求人情報追加
            for (int i = 0; i < newShuffledOffers.size(); i++) {
                // The loop assumes the parser's keys run from 0 to size minus 1.
                Map<String, Object> offerInfo = newShuffledOffers.get(i);
                mJobOfferMap.put(offerStartIndex + i, offerInfo);
                // An impression request goes out for each Kyujin Box row as it is added.
                if (offerInfo.get("kyujinBox") != null) {
                    KyujinBoxAd kyujinBoxAd = (KyujinBoxAd) offerInfo.get("kyujinBox");
                    kyujinBoxAd.requestKyujinBoxImpression(this);
                }
            }

            // The first load re-attaches the adapter; later loads only notify it of the change.
            if (isFirstLoad) {
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        } else if (result.getTaskResult() == TaskResult.NETWORK_ERROR) {
            // A network error re-attaches the adapter so it redraws with the NETWORK_ERROR result
            // set above, with no snackbar.
            mRecyclerView.setAdapter(mAdapter);
        } else {
            // Any other case, an error message or zero offers, loads an ad and tells the user no
            // jobs match.
            if (mAdapter != null) {
                mAdapter.loadAd();
            }
            MyHelper.snackbar(mBaseLayout, null, R.string.no_jobs_with_conditions);
        }

        if (mHud != null) {
            mHud.dismiss();
        }

    }
}
