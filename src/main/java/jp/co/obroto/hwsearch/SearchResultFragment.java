/*
 * Shows the job search results for the current query bundle as a list that grows page by page,
 * mixing job offers with Standby jobs, KyujinBox ads and self ads. changeQuery, retry and
 * executeNewQueryIfNeeded lead to startNewSearch, which clears the shared entry map and counters.
 * It then calls restartLoaders, which builds a JobLoaderService for the current page. The service
 * calls back showLoaderResults, and showResults appends that page to mJobOfferMap, which the
 * adapter reads directly. After a response, sendQueryToServer tries to save the query on the
 * server until one save succeeds, and EndlessScrollListener asks for the next page when the user
 * scrolls to the end while no fetch is running.
 */
package jp.co.obroto.hwsearch;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.obroto.hwsearch.Interfaces.ChangeSearchConditionListener;
import jp.co.obroto.hwsearch.Interfaces.JobLoaderServiceCallback;
import jp.co.obroto.hwsearch.Interfaces.ModalBottomSheetCallback;
import jp.co.obroto.hwsearch.Interfaces.SearchConditionListener;
import jp.co.obroto.hwsearch.Interfaces.SearchResultListener;
import jp.co.obroto.hwsearch.Interfaces.SearchRetryListener;
import jp.co.obroto.hwsearch.data.JobLoaderType;
import jp.co.obroto.hwsearch.data.SearchResultListType;
import jp.co.obroto.hwsearch.data.StandbySort;
import jp.co.obroto.hwsearch.data.TaskResult;
import jp.co.obroto.hwsearch.helper.HWRemoteConfig;
import jp.co.obroto.hwsearch.helper.HwAuthManager;
import jp.co.obroto.hwsearch.helper.MyHelper;
import jp.co.obroto.hwsearch.helper.SearchResultListBodyParser;
import jp.co.obroto.hwsearch.helper.SelfAdManager;
import jp.co.obroto.hwsearch.model.JobOfferApiResult;
import jp.co.obroto.hwsearch.model.KyujinBoxAd;
import jp.co.obroto.hwsearch.model.KyujinBoxAdApiResult;
import jp.co.obroto.hwsearch.model.KyujinHubApiResult;
import jp.co.obroto.hwsearch.model.Query;
import jp.co.obroto.hwsearch.model.SelfAd;
import jp.co.obroto.hwsearch.model.SelfAdApiResult;
import jp.co.obroto.hwsearch.model.StandbyApiResult;
import jp.co.obroto.hwsearch.model.TokenAuthApiResult;
import jp.co.obroto.hwsearch.model.TokenAuthSearchParamsApiRequest;
import jp.co.obroto.hwsearch.network.JobLoaderService;
import jp.co.obroto.hwsearch.server.ApiCallback;
import jp.co.obroto.hwsearch.server.ApiCallbackInterface;
import jp.co.obroto.hwsearch.server.Apis;

/**
 * A fragment representing a list of Items.
 */
public class SearchResultFragment extends Fragment implements JobLoaderServiceCallback, SearchConditionListener, SearchRetryListener, ModalBottomSheetCallback {

    /**
     * Keys under which onSaveInstanceState stores mQuery and isNewQuery and onCreate reads them
     * back.
     */
    private static final String INSTANCE_STATE_KEY_QUERY = "instanceStateKeyQuery";
    private static final String INSTANCE_STATE_KEY_IS_NEW_QUERY = "instanceStateKeyIsNewQuery";

    /**
     * Progress indicator: created in onActivityCreated, replaced by each new search, and dismissed
     * when results arrive or in onStop.
     */
    private KProgressHUD mHud;
    private LinearLayout mBaseLayout;
    /**
     * The current query of this fragment; onCreate sets it from the arguments or saved state.
     */
    private Bundle mQuery = new Bundle();
    private RecyclerView mRecyclerView;
    private SearchResultFragmentRecyclerViewAdapter mAdapter;
    private TextView mSortDropDownTextView;
    private ModalBottomSheetFragment mModalBottomSheetFragment;
    private EndlessScrollListener mEndlessScrollListener;
    /**
     * Position-to-entry map that the adapter receives as this same instance in onCreateView, so
     * each put and clear here changes what the list shows; new entries are always put at the
     * current size, so keys run on from the last one.
     */
    private final Map<Integer, Map<String, Object>> mJobOfferMap = new HashMap<>();
    /**
     * Counts only entries holding an "hw" value; if it is still 0 when a page brings no offers,
     * the no-jobs branch runs instead of the all-fetched message.
     */
    private int mJobOfferCount = 0; // this is used to determine if all jobs have been already fetched
    /**
     * Page number passed to JobLoaderService; startNewSearch resets it to 1 and showLoaderResults
     * adds one after each response.
     */
    private int mJobPageCount = 1;
    /**
     * Changed by didTapItem and shown on the sort label on each restartLoaders call.
     */
    private StandbySort mSort = StandbySort.RELATION;
    private LinkedHashMap<String, String> mDropDownValues = new LinkedHashMap<>();
    /**
     * True from restartLoaders until showLoaderResults; while true the scroll listener does not
     * ask for more pages.
     */
    private boolean mLoaderOnFlag = false;
    /**
     * Task result of the last page; NETWORK_ERROR makes restartLoaders reset the loaders and lets
     * the scroll listener leave its loading state.
     */
    private TaskResult loaderTaskResult;
    /**
     * 検索結果一覧のBody用Parser
     */
    private SearchResultListBodyParser searchResultListBodyParser = new SearchResultListBodyParser(HWRemoteConfig.getInstance().getHwSearchResultListBody());

    private SearchResultListener mListener;

    /**
     * Set only when the server reports SUCCESS, and cleared by changeQuery so that a new query is
     * sent again.
     */
    private boolean isQuerySentToServer = false;
    /**
     * Marks a query that changed without being searched yet; executeNewQueryIfNeeded searches only
     * while it is true, and it survives recreation through saved state.
     */
    private boolean isNewQuery = false;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SearchResultFragment() {
    }

    /**
     * @param query search conditions passed as the fragment arguments
     * @return A new instance of fragment SearchResultFragment.
     */
    public static SearchResultFragment newInstance(Bundle query) {
        SearchResultFragment fragment = new SearchResultFragment();
        fragment.setArguments(query);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts from the newInstance arguments; a saved query overrides them, so a query changed
        // by changeQuery survives recreation.
        mQuery = getArguments();

        if(savedInstanceState != null) {
            if (savedInstanceState.containsKey(INSTANCE_STATE_KEY_QUERY)) {
                Bundle query = savedInstanceState.getBundle(INSTANCE_STATE_KEY_QUERY);
                if (query != null) {
                    mQuery = query;
                }
            }
            // The saved flag is read only while the field is still false.
            if(savedInstanceState.containsKey(INSTANCE_STATE_KEY_IS_NEW_QUERY) && !isNewQuery) {
                isNewQuery = savedInstanceState.getBoolean(INSTANCE_STATE_KEY_IS_NEW_QUERY);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_result_list, container, false);
        mBaseLayout = view.findViewById(R.id.fragment_search_result_list);

        mRecyclerView = view.findViewById(R.id.job_offer_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // onAttach runs before this, so mListener is already set when the adapter receives it.
        mAdapter = new SearchResultFragmentRecyclerViewAdapter(mQuery, mJobOfferMap, mListener, this, SearchResultListType.HELLOWORK);
        mRecyclerView.setAdapter(mAdapter);

        // Reaching the end of the list calls restartLoaders, which fetches the page mJobPageCount
        // currently names.
        mEndlessScrollListener = new EndlessScrollListener((LinearLayoutManager) mRecyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore() {
                restartLoaders();
            }
        };
        mRecyclerView.addOnScrollListener(mEndlessScrollListener);

        FragmentActivity parentActivity = getActivity();
        TextView sortTextView = view.findViewById(R.id.hw_sort_text_view);
        mSortDropDownTextView = view.findViewById(R.id.hw_sort_drop_down_text_view);
        // The sort drop-down is wired up only when the layout has the sort label and the fragment
        // is attached; otherwise mModalBottomSheetFragment stays null.
        if (sortTextView != null && parentActivity != null) {
            sortTextView.setVisibility(View.INVISIBLE);

            LinearLayout searchResultNameSpinnerTextViewLayout = view.findViewById(R.id.hw_sort_drop_down_layout);
            final FragmentManager supportFragmentManager = parentActivity.getSupportFragmentManager();
            // The keys "default" and "new" are the ones didTapItem matches, and LinkedHashMap
            // keeps this insertion order for the sheet.
            if (mDropDownValues != null && mDropDownValues.size() == 0) {
                mDropDownValues.put("default", "おすすめ順");
                mDropDownValues.put("new", "新着優先");
            }
            // The sheet gets this fragment as its callback, so taps come back to didTapItem or
            // didTapCancel.
            mModalBottomSheetFragment = ModalBottomSheetFragment.newInstance(mDropDownValues, this);
            searchResultNameSpinnerTextViewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mModalBottomSheetFragment.show(supportFragmentManager, ModalBottomSheetFragment.TAG);
                }
            });
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            // The indicator appears before any search; startNewSearch returns early while mHud is
            // null, so no search can start before this point.
            mHud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorBackgroundBase))
                    .show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the current query, which may differ from the arguments after changeQuery.
        outState.putBundle(INSTANCE_STATE_KEY_QUERY, mQuery);
        outState.putBoolean(INSTANCE_STATE_KEY_IS_NEW_QUERY, isNewQuery);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mHud != null && mHud.isShowing()) {
            mHud.dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement SearchResultListener, otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof SearchResultListener) {
            mListener = (SearchResultListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement SearchResultListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mAdapter != null) {
            mAdapter.destroyAdView();
        }
    }


    /**
     * Callback from JobLoaderService after jobs have been fetched.
     */
    @Override
    public void showLoaderResults(
            JobOfferApiResult jobOffers,
            StandbyApiResult kyujins,
            KyujinBoxAdApiResult kyujinBoxAdApiResult,
            SelfAdApiResult selfAdApiResult,
            KyujinHubApiResult kyuHubJobs,
            KyujinHubApiResult adCharacteristicsCodes
    ) {
        // The page count rises only after showResults. When showResults lowered it on a network
        // error, the net effect keeps the same page: for example, page 3 fails, drops to 2, and
        // goes back to 3.
        showResults(jobOffers, kyujins, kyujinBoxAdApiResult, selfAdApiResult, kyuHubJobs, adCharacteristicsCodes);

        mJobPageCount += 1;
        mLoaderOnFlag = false;
    }

    @Override
    public void changeQuery(Bundle query, boolean shouldSearch) {
        // A new query is marked pending and made sendable to the server again; the search runs now
        // only when shouldSearch is true, otherwise later through executeNewQueryIfNeeded.
        mQuery = query;
        isNewQuery = true;
        isQuerySentToServer = false;

        if(shouldSearch) {
            startNewSearch();
        }
    }

    @Override
    public void executeNewQueryIfNeeded() {
        if(isNewQuery) {
            startNewSearch();
        }
    }

    @Override
    public void retry() {
        startNewSearch();
    }

    private void startNewSearch() {
        FragmentActivity activity = getActivity();
        // Needs the views from onCreateView and the indicator from onActivityCreated; an early
        // call does nothing and leaves isNewQuery true, so executeNewQueryIfNeeded can run the
        // search later.
        if(activity == null || mHud == null || mRecyclerView == null || mAdapter == null || mEndlessScrollListener == null) {
            return;
        }

        isNewQuery = false;

        LoaderManager loaderManager = LoaderManager.getInstance(activity);
        // The loaders are reset with the old page count, before mJobPageCount is set back to 1
        // below.
        JobLoaderService.resetStanbyTabLoaders(loaderManager, mJobPageCount);

        // The indicator still shown for an earlier search is closed before a new one replaces it.
        mHud.dismiss();
        mHud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorBackgroundBase))
                .show();

        // Clearing the map the adapter shares empties the list, and setting the adapter again
        // rebinds it; the page count, offer count and scroll listener then return to their
        // starting state.
        mJobOfferMap.clear();
        mAdapter.setTaskResult(null);
        mRecyclerView.setAdapter(mAdapter);
        mJobPageCount = 1;
        mJobOfferCount = 0;
        mEndlessScrollListener.initialize();

        restartLoaders();
    }

    private void restartLoaders() {
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }

        LoaderManager loaderManager = LoaderManager.getInstance(activity);
        // After a network error the loaders are reset before the same page is requested again.
        if (loaderTaskResult == TaskResult.NETWORK_ERROR) {
            JobLoaderService.resetStanbyTabLoaders(loaderManager, mJobPageCount);
        }

        // The task result is cleared so the scroll listener stops treating the earlier error as a
        // reason to leave its loading state.
        mLoaderOnFlag = true;
        loaderTaskResult = null;
        if(mAdapter != null) {
            mAdapter.showProgressBar();
        }

        // Each total is the sum of the per-block counts in the remote-config list body, and it
        // tells the service how many items of that kind to fetch per page; for example, hw counts
        // [10, 10] give hwCnt 20.
        int hwCnt = 0;
        for(int cnt : searchResultListBodyParser.getHwCounts()) {
            hwCnt += cnt;
        }
        int stanbyCnt = 0;
        for(int cnt : searchResultListBodyParser.getStanbyCounts()) {
            stanbyCnt += cnt;
        }
        int kyujinBoxCnt = 0;
        for(int cnt : searchResultListBodyParser.getKyujinBoxCounts()) {
            kyujinBoxCnt += cnt;
        }
        // Both filters default to 0 when the query lacks the key.
        int newFilterDays = mQuery.getInt("new_filter_days", 0);
        int expireFilterDays = mQuery.getInt("expire_filter_days", 0);

        if (mSortDropDownTextView != null) {
            switch (mSort) {
                case RELATION:
                    mSortDropDownTextView.setText("おすすめ順");
                    break;
                case LATEST:
                    mSortDropDownTextView.setText("新着優先");
                    break;
            }
        }

        // The service fetches page mJobPageCount with the current sort and calls showLoaderResults
        // on this fragment when done.
        JobLoaderService jobLoaderService = new JobLoaderService(loaderManager, requireContext(), this, mQuery, mJobPageCount, hwCnt, newFilterDays, expireFilterDays, JobLoaderType.ALL, mSort, stanbyCnt, kyujinBoxCnt, 0, 0, SearchResultListType.HELLOWORK);
        jobLoaderService.fetch();
    }

    private void showResults(JobOfferApiResult jobOffers, StandbyApiResult kyujins, KyujinBoxAdApiResult kyujinBoxAdApiResult, SelfAdApiResult selfAdApiResult, KyujinHubApiResult kyuHubJobs, KyujinHubApiResult adCharacteristicsCodes) {
        // With no response at all, the count text is cleared, an ad is loaded and an error
        // snackbar shown, and the query is not sent to the server.
        if (jobOffers == null) {
            if(getActivity() != null) {
                TextView resultCnt = getActivity().findViewById(R.id.result_count_text_view);
                resultCnt.setText("");
            }

            if (mAdapter != null) {
                mAdapter.loadAd();
            }
            MyHelper.snackbar(mBaseLayout, null, R.string.error_failed_to_fetch_data);
            if (mHud != null)
                mHud.dismiss();

            return;
        }

        // Stored for restartLoaders and the scroll listener, and handed to the adapter.
        loaderTaskResult = jobOffers.getTaskResult();
        mAdapter.setTaskResult(loaderTaskResult);

        // Only this branch adds entries: no error text and at least one job offer.
        if (jobOffers.getError().isEmpty() && jobOffers.getJobOffers().size() > 0) {
            // The parser interleaves the offers with Standby jobs, KyujinBox ads and self ads by
            // the list body; null results become empty lists, and self ads fall back to the
            // SelfAdManager cache when this response has none.
            Map<Integer, Map<String, Object>> allJobListFromResultsByListBody = searchResultListBodyParser.getJobsFromResultsByListBody(
                    jobOffers.getJobOffers(),
                    kyujins == null ? new ArrayList<>() : kyujins.getStandbyJobs(),
                    kyujinBoxAdApiResult == null ? new ArrayList<>() : kyujinBoxAdApiResult.getAds(),
                    selfAdApiResult == null || selfAdApiResult.getSelfAds().size() <= 0
                            ? (
                            (SelfAdManager.getInstance().selfAdApiResult == null)
                                    ? new ArrayList<>()
                                    : SelfAdManager.getInstance().selfAdApiResult.getSelfAds()
                    )
                            : selfAdApiResult.getSelfAds()
            );

            // 一覧が空のときは初回取得としてアダプタを設定し直す
            int jobOfferStartIndex = mJobOfferMap.size();
            boolean isFirstFetch = jobOfferStartIndex == 0;

            int kyujinSize = kyujins == null || kyujins.getStandbyJobs() == null ? 0 : kyujins.getStandbyJobs().size();
            int kyujinBoxSize = kyujinBoxAdApiResult == null || kyujinBoxAdApiResult.getAds() == null ? 0 : kyujinBoxAdApiResult.getAds().size();
            // When this page brought no Standby jobs and no KyujinBox ads, one self ad, from this
            // response or else from SelfAdManager, takes the first slot of the page; if neither
            // gives one, nothing is added.
            if(kyujinSize == 0 && kyujinBoxSize == 0) {
                SelfAd selfAd = selfAdApiResult == null ? null : selfAdApiResult.getAdRandomly();
                // selfAdApiの結果から取れない場合は、ローカルにあるAPI結果も見るようにする
                if(selfAd == null) {
                    selfAd = SelfAdManager.getInstance().getAd();
                }
                if(selfAd != null) {
                    final SelfAd fSelfAd = selfAd;
                    mJobOfferMap.put(jobOfferStartIndex, new HashMap<String, Object>() {{
                        put("selfAd", fSelfAd);
                    }});
                }
            }

            // Read again because the self ad may have taken a slot: with 20 entries and a self ad
            // at 20, this page starts at 21.
            int jobOfferNewStartIndex = mJobOfferMap.size();
            // Parser entries are read by keys 0 to size-1 and placed after the current end of the
            // map.
            for (int i = 0; i < allJobListFromResultsByListBody.size(); i++) {
                Map<String, Object> content = allJobListFromResultsByListBody.get(i);
                mJobOfferMap.put(jobOfferNewStartIndex + i, content);

                // カウント
                if(content.get("hw") != null) {
                    // Only hw entries are counted; each KyujinBox ad reports an impression as it
                    // is added.
                    mJobOfferCount += 1;
                } else if(content.get("kyujinBox") != null) {
                    ((KyujinBoxAd) content.get("kyujinBox")).requestKyujinBoxImpression(getContext());
                }
            }

            // On the first page the adapter is attached again; on later pages a full change notice
            // redraws the list.
            if (isFirstFetch) {
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }

            if(getActivity() != null) {
                TextView resultCnt = getActivity().findViewById(R.id.result_count_text_view);
                // The total uses locale grouping, so 12345 shows as "12,345" in locales that group
                // with commas.
                String txt = "検索結果：" + String.format(Locale.getDefault(), "%,d", jobOffers.getTotalCount()) + "件";
                resultCnt.setText(txt);
            }

        } else if (jobOffers.getTaskResult() == TaskResult.NETWORK_ERROR) {
            // network error
            if (mJobPageCount == 1) {
                // On the first page the adapter is attached again so it redraws with the
                // NETWORK_ERROR task result it was just given.
                mRecyclerView.setAdapter(mAdapter);
            }
            // The page counter drops by one, but never below 0, and showLoaderResults adds one
            // back, so the failed page is the one asked for again.
            mJobPageCount = Math.max(mJobPageCount - 1, 0);
        } else if (jobOffers.getPage() < 1 || mJobOfferCount == 0) {
            // no jobs
            if(getActivity() != null) {
                TextView resultCnt = getActivity().findViewById(R.id.result_count_text_view);
                resultCnt.setText("");
            }

            if (mJobOfferCount <= 0 && mAdapter != null) {
                mAdapter.loadAd();
            }
            MyHelper.snackbar(mBaseLayout, null, R.string.no_jobs_with_conditions);
        } else {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // The message shows the number of hw entries counted across all pages.
                String message = String.format(activity.getString(R.string.fetched_all_jobs_with_arg), mJobOfferCount);
                MyHelper.snackbar(mBaseLayout, null, message);
            }
        }

        // Runs for every non-null response, errors included; sendQueryToServer itself skips
        // repeats and queries not meant for notification.
        sendQueryToServer();

        // The indicator and footer progress bar are closed after every branch that reaches here.
        if (mHud != null)
            mHud.dismiss();
        if(mAdapter != null) {
            mAdapter.dismissProgressBar();
        }
    }

    /**
     * Both callbacks are held in fields and replaced on each send.
     */
    private ApiCallbackInterface<TokenAuthApiResult> searchParamsApiDelegate;
    private HwAuthManager.LogInCallback sendQueryRetryLogInCallback;
    private void sendQueryToServer() {
        if(isQuerySentToServer) {
            // この画面で一度送信済みの場合は送信しない
            return;
        }

        if(!Query.shouldSendQueryToServerForNotification(mQuery)) {
            // 通知を設定する条件がない場合は送信しない
            return;
        }

        // A null body becomes an empty result so setResult can fill it from the raw response. On
        // SUCCESS the query counts as sent. On an auth error with an expired or empty token, a
        // login renews the token and calls sendQueryToServer again. Any other outcome leaves the
        // query unsent, so the next response tries again.
        searchParamsApiDelegate = (response, tokenAuthApiResult) -> {
            if (tokenAuthApiResult == null) {
                tokenAuthApiResult = new TokenAuthApiResult();
            }
            tokenAuthApiResult.setResult(response);
            switch (tokenAuthApiResult.taskResult) {
                case SUCCESS:
                    isQuerySentToServer = true;

                    break;
                case ERROR:
                    if (!tokenAuthApiResult.authValid) {
                        if (tokenAuthApiResult.tokenExpired || tokenAuthApiResult.tokenEmpty) {
                            sendQueryRetryLogInCallback = status -> {
                                sendQueryToServer();
                            };
                            HwAuthManager.getInstance().loginWithPwToRenewTokenAndContinue(sendQueryRetryLogInCallback, getActivity());
                        }
                    }

                    break;
                default:
            }
        };
        // The request carries the current ID token, the package name and the current query.
        Apis.hwService().saveSearchParams(
                HwAuthManager.getInstance().idToken(),
                "jp.co.obroto.hwsearch",
                new TokenAuthSearchParamsApiRequest(mQuery)
        ).enqueue(new ApiCallback<TokenAuthApiResult>(searchParamsApiDelegate));
    }

    /**
     * ソート選択肢がタップされた場合に実行される処理
     *
     * @param sortKey 選択された項目
     */
    @Override
    public void didTapItem(String sortKey) {
        // The sheet closes for any key; an unknown key returns without changing the sort.
        mModalBottomSheetFragment.dismiss();
        switch (sortKey) {
            case "default":
                mSort = StandbySort.RELATION;
                break;
            case "new":
                mSort = StandbySort.LATEST;
                break;
            default:
                return;
        }

        Context context = getContext();
        // The activity is told to run the same query again, and the new sort takes effect when
        // restartLoaders next builds a JobLoaderService.
        if(context != null && context instanceof ChangeSearchConditionListener) {
            ((ChangeSearchConditionListener) context).didChangeQuery(mQuery, 0);
        }
    }

    /**
     * Modalを閉じる
     */
    @Override
    public void didTapCancel() {
        // Null when onCreateView skipped the sort setup.
        if (mModalBottomSheetFragment == null)
            return;

        mModalBottomSheetFragment.dismiss();
    }

    /**
     * An inner class, so it reads mAdapter, mLoaderOnFlag and loaderTaskResult. It starts in the
     * loading state and leaves it once the item count grows past previousTotal. It then calls
     * onLoadMore when the last visible position reaches the count and no fetch is running.
     */
    public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
        int visibleItemCount;
        int totalItemCount;
        int firstVisibleItem;
        private int previousTotal = 0;
        private boolean loading = true;
        private final LinearLayoutManager mLinearLayoutManager;

        public EndlessScrollListener(LinearLayoutManager linearLayoutManager) {
            mLinearLayoutManager = linearLayoutManager;
        }

        /**
         * Called by startNewSearch so that a fresh list starts over in the loading state.
         */
        public void initialize() {
            visibleItemCount = 0;
            totalItemCount = 0;
            firstVisibleItem = 0;
            previousTotal = 0;
            loading = true;
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            super.onScrolled(view, dx, dy);
            visibleItemCount = view.getChildCount();
            totalItemCount = mLinearLayoutManager.getItemCount();
            firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
            // 最後の項目の種類が -1 の場合は件数に含めない
            if (mAdapter != null && mAdapter.getItemViewType(mAdapter.getItemCount() - 1) == SearchResultFragmentRecyclerViewAdapter.TYPE_FOOTER) {
                totalItemCount--;
            }

            if (loading) {
                // For example, previousTotal 20 and a new page of 20 give totalItemCount 40, so
                // loading ends and previousTotal becomes 40.
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                } else if (totalItemCount == previousTotal) {
                    if (loaderTaskResult == TaskResult.NETWORK_ERROR) {
                        // when there is no item in list, totalItemCount will not increase
                        loading = false;
                    }
                }
            }

            // For example, firstVisibleItem 32 with 8 visible children and 40 items gives 40 <=
            // 40, so the next page is requested and loading stays true until the count grows.
            if (!mLoaderOnFlag && !loading && (totalItemCount) <= (firstVisibleItem + visibleItemCount)) {
                onLoadMore();
                loading = true;
            }
        }

        /**
         * The instance in onCreateView calls restartLoaders here.
         */
        public abstract void onLoadMore();
    }
}
