/*
 * Gathers one page of search results from up to six sources and hands them to a callback together:
 * a job offer API, standby ads through a LoaderManager loader, box ads, self ads, and two Kyujin
 * Hub searches. fetch starts a worker thread that posts the start of every load to the main
 * thread. The worker then blocks on a CountDownLatch for at most five seconds. Each source counts
 * the latch down once, guarded by its own flag, whether it succeeds, fails or is skipped. When the
 * wait ends, the callback runs on the main thread with whatever the result fields hold, so a
 * source that has not answered still appears as its empty placeholder or null.
 */
package jp.co.obroto.hwsearch.network;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebSettings;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.obroto.hwsearch.Interfaces.JobLoaderServiceCallback;
import jp.co.obroto.hwsearch.data.JobLoaderType;
import jp.co.obroto.hwsearch.data.SearchResultListType;
import jp.co.obroto.hwsearch.data.StandbySort;
import jp.co.obroto.hwsearch.data.TaskResult;
import jp.co.obroto.hwsearch.model.JobOfferApiResult;
import jp.co.obroto.hwsearch.model.KyujinBoxAdApiResult;
import jp.co.obroto.hwsearch.model.KyujinHubApiResult;
import jp.co.obroto.hwsearch.model.Query;
import jp.co.obroto.hwsearch.model.SelfAdApiResult;
import jp.co.obroto.hwsearch.model.StandbyApiResult;
import jp.co.obroto.hwsearch.server.ApiCallback;
import jp.co.obroto.hwsearch.server.ApiCallbackInterface;
import jp.co.obroto.hwsearch.server.Apis;

/**
 * Instances are single-use: the latch and the counted-down flags are only set in the constructor.
 * A second fetch would find the latch already at zero and report immediately without waiting.
 */
public class JobLoaderService {
    private LoaderManager mLoaderManager;
    private Context mContext;
    private JobLoaderServiceCallback mCallback;
    /**
     * Starts as an empty Bundle and is replaced only by a non-null query, so the Query helpers are
     * never handed null.
     */
    private Bundle mQuery = new Bundle();
    private int mHwCount = 0;
    private int mJobPageCount;
    private int mNewOfferFilterDays;
    private int mExpireFilterDays;
    private StandbySort mStandbySort = StandbySort.RELATION;
    private JobLoaderType mLoaderType;
    private SearchResultListType mSearchResultListType;

    private JobOfferApiResult mApiResult;
    private ApiCallbackInterface<JobOfferApiResult> hwApiDelegate;

    private StandbyApiResult mStandbyResult;
    /**
     * Standby loader ids are this base plus the page number, so page 1 uses 1001 and page 2 uses
     * 1002.
     */
    private static final int STANBY_LOADER_START_ID = 1000;
    private int mStanbyAdCount = 0;

    private KyujinBoxAdApiResult mKyujinBoxResult;
    private ApiCallbackInterface<KyujinBoxAdApiResult> kyujinBoxApiDelegate;
    private int mKyujinBoxAdCount = 0;

    private SelfAdApiResult mSelfAdApiResult;
    private ApiCallbackInterface<SelfAdApiResult> selfAdApiDelegate;

    private KyujinHubApiResult mKyujinHubResultForFull;
    private ApiCallbackInterface<KyujinHubApiResult> kyujinHubApiDelegateForFull;
    private int mKyujinHubAdCountForFull = 0;
    private KyujinHubApiResult mKyujinHubResultForNotFull;
    private ApiCallbackInterface<KyujinHubApiResult> kyujinHubApiDelegateForNotFull;
    private int mKyujinHubAdCountForNotFull = 0;

    private CountDownLatch latch;
    private int mLatchCount;
    private static final int LATCH_WAIT_SECONDS = 5;
    /**
     * Each flag makes its source's count-down happen at most once, even if a callback fires again
     * or a skip and a response both occur.
     */
    private boolean isHwCountedDown = false;
    private boolean isStanbyCountedDown = false;
    private boolean isKyujinBoxCountedDown = false;
    private boolean isSelfAdCountedDown = false;
    private boolean isKyujinHubCountedDownForFull = false;
    private boolean isKyujinHubCountedDownForNotFull = false;

    public JobLoaderService(LoaderManager loaderManager,
                            Context context,
                            JobLoaderServiceCallback callback,
                            Bundle query,
                            @IntRange(from = 1) int page,
                            int hwCount,
                            int newOfferFilterDays,
                            int expireFilterDays,
                            JobLoaderType loaderType,
                            StandbySort standbySort,
                            int standbyAdCount,
                            int kyujinBoxAdCount,
                            int kyujinHubAdCountForFull,
                            int kyujinHubAdCountForNotFull,
                            SearchResultListType searchResultListType
    ) {
        this.mLoaderType = loaderType;
        // The latch count has to equal the number of sources that count down for this type: 4 for
        // STANBY_ONLY, 3 for HW_AND_STANBY and 6 for ALL. A larger count makes the wait run the
        // full five seconds, and a smaller one releases it before every source has answered.
        this.mLatchCount = loaderType.getCountDownNum();
        this.latch = new CountDownLatch(mLatchCount);
        this.isHwCountedDown = false;
        this.isStanbyCountedDown = false;
        this.isSelfAdCountedDown = false;
        this.isKyujinBoxCountedDown = false;
        this.isKyujinHubCountedDownForFull = false;
        this.isKyujinHubCountedDownForNotFull = false;
        this.mContext = context;
        this.mLoaderManager = loaderManager;
        this.mCallback = callback;
        if (query != null) {
            this.mQuery = query;
        }
        this.mHwCount = hwCount;
        this.mJobPageCount = page;
        this.mNewOfferFilterDays = newOfferFilterDays;
        this.mExpireFilterDays = expireFilterDays;
        this.mStandbySort = standbySort;
        this.mStanbyAdCount = standbyAdCount;
        this.mKyujinBoxAdCount = kyujinBoxAdCount;
        this.mKyujinHubAdCountForFull = kyujinHubAdCountForFull;
        this.mKyujinHubAdCountForNotFull = kyujinHubAdCountForNotFull;
        this.mSearchResultListType = searchResultListType;
    }

    /**
     * Destroys the per-page standby loaders for pages 1 through count, which are ids 1001 through
     * 1000 + count. A count of 0 destroys nothing.
     */
    public static void resetStanbyTabLoaders(LoaderManager loaderManager, @IntRange(from = 0) int count) {
        for (int i = 0; i < count; i++) {
            loaderManager.destroyLoader(STANBY_LOADER_START_ID + 1 + i);
        }
    }

    /**
     * Waiting happens on a separate thread because the loads complete on the main thread, and
     * blocking that thread would keep the latch from ever being counted down.
     */
    public void fetch() {
        new Thread(() -> {
            boolean ok = onExecute();
            // The callback is posted back so that onPostExecute always runs on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> onPostExecute(ok));
        }).start();
    }

    private boolean onExecute() {
        // The loads are started on the main thread because LoaderManager.initLoader has to be
        // called there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                switch (mLoaderType) {
                    case STANBY_ONLY:
                        loadStanbyAds();
                        loadKyujinBoxAds();
                        loadKyujinHubAds(Query.KyujinHubSearchType.FULL);
                        loadKyujinHubAds(Query.KyujinHubSearchType.NOT_FULL);
                        break;
                    case HW_AND_STANBY:
                        loadHwOffers();
                        loadStanbyAds();
                        loadKyujinBoxAds();
                        break;
                    case ALL:
                    default:
                        loadHwOffers();
                        loadSelfAds();
                        loadStanbyAds();
                        loadKyujinBoxAds();
                        loadKyujinHubAds(Query.KyujinHubSearchType.FULL);
                        loadKyujinHubAds(Query.KyujinHubSearchType.NOT_FULL);
                        break;
                }
            }
        });
        try {
            // The boolean from await is not read, so this returns true both when every source
            // counted down and when five seconds passed. Only an interruption yields false.
            latch.await(LATCH_WAIT_SECONDS, TimeUnit.SECONDS);
            return true;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * ok is not consulted, so the callback always receives all six fields, including ones still
     * holding placeholders or null.
     */
    private void onPostExecute(boolean ok) {
        if (mCallback != null) {
            mCallback.showLoaderResults(mApiResult, mStandbyResult, mKyujinBoxResult, mSelfAdApiResult, mKyujinHubResultForFull, mKyujinHubResultForNotFull);
        }
    }


    private void loadHwOffers() {
        // A page-stamped placeholder is stored first so the callback has an object even if the
        // response never arrives.
        mApiResult = new JobOfferApiResult();
        mApiResult.setPage(mJobPageCount);

        Map<String, String> data = Query.getJobOfferParams(mQuery, mJobPageCount, mHwCount, mNewOfferFilterDays, mExpireFilterDays, mStandbySort);
        this.hwApiDelegate = (result, apiResult) -> {
            // The transport status goes on the placeholder first. A non-null response then
            // replaces it, and an empty error string marks it SUCCESS while any other string marks
            // it ERROR.
            mApiResult.setTaskResult(result);
            if (apiResult != null) {
                mApiResult = apiResult;
                mApiResult.setPage(mJobPageCount);
                mApiResult.setTaskResult(TextUtils.isEmpty(apiResult.getError()) ? TaskResult.SUCCESS : TaskResult.ERROR);
                mApiResult.adjustOfferData();
            }
            if (isHwCountedDown) {
                return;
            }
            latch.countDown();
            isHwCountedDown = true;
        };
        Apis.hwService().searchOffers(data).enqueue(new ApiCallback<>(hwApiDelegate));
    }



    private void loadKyujinBoxAds() {
        mKyujinBoxResult = new KyujinBoxAdApiResult();
        mKyujinBoxResult.setPage(mJobPageCount);

        // With an ad count of 0, no request is sent: the latch is counted down at once and the
        // empty placeholder stays as the result.
        if (mKyujinBoxAdCount == 0) {
            if (isKyujinBoxCountedDown) {
                return;
            }
            latch.countDown();
            isKyujinBoxCountedDown = true;
            return;
        }

        // Without a context, the request carries an empty user agent.
        String userAgent = mContext == null ? "" : WebSettings.getDefaultUserAgent(mContext);
        // The offset skips earlier pages. For example, with 10 ads per page, page 3 starts at 10 *
        // (3 - 1) = 20.
        Map<String, String> data = Query.getKyujinBoxParams(mQuery, mJobPageCount, mNewOfferFilterDays, mExpireFilterDays, mKyujinBoxAdCount, mKyujinBoxAdCount * (mJobPageCount - 1), mStandbySort);
        this.kyujinBoxApiDelegate = (result, apiResult) -> {
            mKyujinBoxResult.setTaskResult(result);
            if (apiResult != null) {
                mKyujinBoxResult = apiResult;
                mKyujinBoxResult.setPage(mJobPageCount);
                mKyujinBoxResult.setTaskResult(TextUtils.isEmpty(apiResult.getError()) ? TaskResult.SUCCESS : TaskResult.ERROR);
                mKyujinBoxResult.adjustData();
            }
            if (isKyujinBoxCountedDown) {
                return;
            }
            latch.countDown();
            isKyujinBoxCountedDown = true;
        };
        Apis.hwService().searchKyujinBoxAds(userAgent, data).enqueue(new ApiCallback<>(kyujinBoxApiDelegate));
    }

    private void loadSelfAds() {
        // No request is made for self ads: the result is left null and the latch is counted down
        // immediately.
        this.mSelfAdApiResult = null;
        if (isSelfAdCountedDown) {
            return;
        }
        latch.countDown();
        isSelfAdCountedDown = true;
    }

    /**
     * A null response keeps any earlier result, and the count-down happens only if loadSelfAds has
     * not already done it.
     */
    private void onSelfAdLoaded(TaskResult result, SelfAdApiResult apiResult) {
        if (apiResult != null) {
            mSelfAdApiResult = apiResult;
        }
        if (isSelfAdCountedDown) {
            return;
        }
        latch.countDown();
        isSelfAdCountedDown = true;
    }

    private void loadStanbyAds() {
        // initLoader reuses an existing loader with the same id. A page already loaded in this
        // LoaderManager therefore gets that loader and its data back instead of a new request.
        mLoaderManager.initLoader(STANBY_LOADER_START_ID + mJobPageCount, null, new LoaderManager.LoaderCallbacks<StandbyApiResult>() {
            @NonNull
            @Override
            public Loader<StandbyApiResult> onCreateLoader(int id, @Nullable Bundle args) {
                // Same paging rule as the box ads: 5 ads per page on page 2 gives an offset of 5.
                int offset = mStanbyAdCount * (mJobPageCount - 1);
                String jsonConditions = Query.getStandbyJobJsonConditions(mQuery, offset, mStanbyAdCount, mStandbySort);
                return new StandbyJobLoader(mContext, jsonConditions, offset);
            }
            @Override
            public void onLoadFinished(@NonNull Loader<StandbyApiResult> loader, @Nullable StandbyApiResult data) {
                // data may be null, and it is stored as is for the callback.
                mStandbyResult = data;
                if (isStanbyCountedDown) {
                    return;
                }
                latch.countDown();
                isStanbyCountedDown = true;
            }
            @Override
            public void onLoaderReset(@NonNull Loader<StandbyApiResult> loader) {
                // A reset also counts down, so a destroyed loader cannot hold the wait open until
                // the timeout.
                if (isStanbyCountedDown) {
                    return;
                }
                latch.countDown();
                isStanbyCountedDown = true;
            }
        });
    }

    private void loadKyujinHubAds(Query.KyujinHubSearchType searchType) {
        // Both results are replaced with empty objects on every call, whichever search type is
        // requested.
        mKyujinHubResultForFull = new KyujinHubApiResult();
        mKyujinHubResultForNotFull = new KyujinHubApiResult();

        int adCount = searchType == Query.KyujinHubSearchType.FULL ? mKyujinHubAdCountForFull : mKyujinHubAdCountForNotFull;
        Map<String, String> data = Query.getKyujinHubParams(mQuery, mJobPageCount, mNewOfferFilterDays, mExpireFilterDays, adCount, adCount * (mJobPageCount - 1), searchType);
        // Kyujin Hub is only searched for standby-only lists with a positive ad count
        boolean skipSearch = true;
        // For any other loader type, skipSearch stays true. For example, if the keyword and job
        // type resolve to FULL, both calls search when their ad count is above 0. If they resolve
        // to NOT_FULL, the FULL call is skipped and the NOT_FULL call searches only if its count
        // is above 0.
        if (mLoaderType != JobLoaderType.ALL && mLoaderType == JobLoaderType.STANBY_ONLY) {
            String keyword = data.containsKey("exact_keyword") ? data.get("exact_keyword") : "";
            int jobType = Query.convertJobType(mQuery.getString("es", ""));
            Query.KyujinHubSearchType type = Query.getKyujinHubSearchType(keyword, jobType);
            skipSearch = type == Query.KyujinHubSearchType.FULL ? adCount <= 0 : (searchType != Query.KyujinHubSearchType.NOT_FULL || adCount <= 0);
        }
        if (skipSearch) {
            // A skipped search still counts down its own type's share of the latch.
            if (searchType == Query.KyujinHubSearchType.FULL) {
                if (isKyujinHubCountedDownForFull) {
                    return;
                }
                latch.countDown();
                isKyujinHubCountedDownForFull = true;
            } else if (searchType == Query.KyujinHubSearchType.NOT_FULL) {
                if (isKyujinHubCountedDownForNotFull) {
                    return;
                }
                latch.countDown();
                isKyujinHubCountedDownForNotFull = true;
            }
            return;
        }

        // The comma list becomes integers, so "1,x,3" gives [1, 3] with the bad entry printed and
        // dropped. The key is then removed from the map so the ids travel only as the separate
        // list argument.
        ArrayList<Integer> employmentTypeIds = new ArrayList<>();
        if (data.containsKey("employment_type_ids")) {
            String[] strArray = data.get("employment_type_ids").split(",");
            for (String s : strArray) {
                try {
                    employmentTypeIds.add(Integer.parseInt(s));
                } catch (NumberFormatException ne) {
                    ne.printStackTrace();
                }
            }
            data.remove("employment_type_ids");
        }
        if (searchType == Query.KyujinHubSearchType.FULL) {
            // Unlike the other sources, neither Kyujin Hub result gets a page number or an adjust
            // step.
            kyujinHubApiDelegateForFull = (result, apiResult) -> {
                mKyujinHubResultForFull.setTaskResult(result);
                if (apiResult != null) {
                    mKyujinHubResultForFull = apiResult;
                    mKyujinHubResultForFull.setTaskResult(TextUtils.isEmpty(apiResult.getError()) ? TaskResult.SUCCESS : TaskResult.ERROR);
                }
                if (isKyujinHubCountedDownForFull) {
                    return;
                }
                latch.countDown();
                isKyujinHubCountedDownForFull = true;
            };
            Apis.kyujinHubApiService().search(data, employmentTypeIds, "2023-04-04", "YOUR_KYUJIN_HUB_API_TOKEN").enqueue(new ApiCallback<>(kyujinHubApiDelegateForFull));
        } else if (searchType == Query.KyujinHubSearchType.NOT_FULL) {
            kyujinHubApiDelegateForNotFull = (result, apiResult) -> {
                mKyujinHubResultForNotFull.setTaskResult(result);
                if (apiResult != null) {
                    mKyujinHubResultForNotFull = apiResult;
                    mKyujinHubResultForNotFull.setTaskResult(TextUtils.isEmpty(apiResult.getError()) ? TaskResult.SUCCESS : TaskResult.ERROR);
                }
                if (isKyujinHubCountedDownForNotFull) {
                    return;
                }
                latch.countDown();
                isKyujinHubCountedDownForNotFull = true;
            };
            Apis.kyujinHubApiService().search(data, employmentTypeIds, "2023-04-04", "YOUR_KYUJIN_HUB_API_TOKEN").enqueue(new ApiCallback<>(kyujinHubApiDelegateForNotFull));
        }


    }

}
