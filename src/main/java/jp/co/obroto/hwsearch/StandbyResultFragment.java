/*
 * Shows a paged job-result list in a RecyclerView for one search query. Each page is fetched
 * through JobLoaderService, and the returned standby jobs, ad entries and KyujinHub offers are
 * merged into one integer-keyed map that the adapter shares. changeQuery, executeNewQueryIfNeeded
 * and retry all start a search through startNewSearch, which clears the map and counters, shows a
 * spinner and calls restartLoaders. Further pages are requested by the scroll listener when the
 * list end comes into view. Results arrive in showLoaderResults, which passes them to showResults
 * and then advances the page and clears the loader flag; sort choice comes from a bottom sheet.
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
import jp.co.obroto.hwsearch.helper.MyHelper;
import jp.co.obroto.hwsearch.helper.SearchResultListBodyParser;
import jp.co.obroto.hwsearch.helper.SelfAdManager;
import jp.co.obroto.hwsearch.model.JobOfferApiResult;
import jp.co.obroto.hwsearch.model.KyujinBoxAd;
import jp.co.obroto.hwsearch.model.KyujinBoxAdApiResult;
import jp.co.obroto.hwsearch.model.KyujinHubApiResult;
import jp.co.obroto.hwsearch.model.KyujinHubOffer;
import jp.co.obroto.hwsearch.model.SelfAdApiResult;
import jp.co.obroto.hwsearch.model.StandbyApiResult;
import jp.co.obroto.hwsearch.network.JobLoaderService;

/**
 * A fragment representing a list of Jobs items.
 */
public class StandbyResultFragment extends Fragment implements JobLoaderServiceCallback, SearchConditionListener, SearchRetryListener, ModalBottomSheetCallback {

    /**
     * Bundle keys under which onSaveInstanceState stores the query and the new-query flag, read
     * back in onCreate.
     */
    private static final String INSTANCE_STATE_KEY_QUERY = "instanceStateKeyQuery";
    private static final String INSTANCE_STATE_KEY_IS_NEW_QUERY = "instanceStateKeyIsNewQuery";

    /**
     * The query of this fragment; onCreate sets it from the arguments or from the saved state.
     */
    private Bundle mJobOfferQuery = new Bundle();
    private LinearLayout mBaseLayout;
    /**
     * Keyed by list position from 0 with no gaps, because every insert uses the current map size
     * as its base key; each value holds one row, such as a parsed job or a single "kyujinHub"
     * offer. The adapter is given this same map, so rows added here appear after setAdapter or
     * notifyDataSetChanged.
     */
    private final Map<Integer, Map<String, Object>> mStandbyJobMap = new HashMap<>();
    /**
     * Counts rows added from the parsed standby and ad list since the last new search, not
     * KyujinHub offers; it decides between the end-of-results message and the no-jobs state.
     */
    private int mStandbyJobCount = 0;
    /**
     * Page sent to the loader: 1 after startNewSearch, raised by one after every result, and
     * lowered by one on a network error so the same page is asked for again.
     */
    private int mStandbyJobPage = 1;
    private RecyclerView mRecyclerView;                                         // 求人要素表示用のリストビューコンポーネント
    private StandbyResultFragmentRecyclerViewAdapter mAdapter;         // リストビュー要素単位の設定を行うアダプター
    /**
     * Task result of the last standby response; null while a request is in flight, and
     * NETWORK_ERROR makes restartLoaders reset the loaders first and lets the scroll listener
     * retry without new rows.
     */
    private TaskResult loaderTaskResult;                                    // API戻り時の処理結果状態
    private KProgressHUD mHud;                                              // JobLoadService経由でのAPI取得時の待受モーダル表示
    private EndlessScrollListener mEndlessScrollListener;
    private SearchResultListener mListener;
    private StandbySort mSort = StandbySort.RELATION;
    /**
     * Sort key to label; the keys "default" and "new" must match the cases in didTapItem.
     */
    private LinkedHashMap<String, String> mDropDownValues = new LinkedHashMap<>();
    private TextView mSortDropDownTextView;
    private ModalBottomSheetFragment mModalBottomSheetFragment;
    /**
     * Loader待受中はtrueとする
     */
    private boolean mLoaderOnFlag = false;
    /**
     * Built once from the remote-config list body; it supplies the per-slot counts summed in
     * restartLoaders and maps each response into rows.
     */
    private SearchResultListBodyParser searchResultListBodyParser = new SearchResultListBodyParser(HWRemoteConfig.getInstance().getGeneralSearchResultListBody());
    /**
     * True until startNewSearch runs, so a query set while the view is missing is still searched
     * later by executeNewQueryIfNeeded.
     */
    private boolean isNewQuery = true;


    public StandbyResultFragment() {
    }

    /**
     * The arguments bundle becomes the starting query in onCreate.
     */
    public static StandbyResultFragment newInstance(Bundle bundle) {
        StandbyResultFragment fragment = new StandbyResultFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments are the starting query; a query found in saved state replaces them after
        // recreation.
        mJobOfferQuery = getArguments();

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(INSTANCE_STATE_KEY_QUERY)) {
                Bundle query = savedInstanceState.getBundle(INSTANCE_STATE_KEY_QUERY);
                if (query != null) {
                    mJobOfferQuery = query;
                }
            }
            if (savedInstanceState.containsKey(INSTANCE_STATE_KEY_IS_NEW_QUERY)) {
                if (!isNewQuery) {
                    isNewQuery = savedInstanceState.getBoolean(INSTANCE_STATE_KEY_IS_NEW_QUERY);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_standby_result_list, container, false);

        mBaseLayout = view.findViewById(R.id.fragment_standby_result_list);

        // onAttach runs before onCreateView, so mListener is already set when the adapter receives
        // it.
        mAdapter = new StandbyResultFragmentRecyclerViewAdapter(
                mJobOfferQuery,
                mStandbyJobMap,
                mListener,
                this,
                SearchResultListType.OTHERS
        );

        //リストの設定
        mRecyclerView = view.findViewById(R.id.standby_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);
        // The cast holds because a LinearLayoutManager was set on the list just above.
        mEndlessScrollListener = new EndlessScrollListener((LinearLayoutManager) mRecyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore() {
                // No further page while the map is empty; the first page is requested by
                // startNewSearch, so this keeps a scroll from sending a second request before it
                // arrives.
                if (mStandbyJobMap.size() == 0) return;
                // 次のAPIコール & その完了待受を行う
                restartLoaders();
            }
        };
        mRecyclerView.addOnScrollListener(mEndlessScrollListener);


        FragmentActivity activity = getActivity();
        TextView sortTextView = view.findViewById(R.id.stanby_sort_text_view);
        mSortDropDownTextView = view.findViewById(R.id.stanby_sort_drop_down_text_view);

        // The sort dropdown is set up only when the layout has the sort text view and the fragment
        // is attached; the plain label is hidden in favour of the dropdown.
        if (sortTextView != null && activity != null) {
            sortTextView.setVisibility(View.INVISIBLE);
            LinearLayout dropDownLayout = view.findViewById(R.id.stanby_sort_drop_down_layout);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();

            // Defaults are added only while the map is empty, so the entries are not duplicated
            // when the view is created again.
            if (mDropDownValues != null && mDropDownValues.size() == 0) {
                mDropDownValues.put("default", "おすすめ順");
                mDropDownValues.put("new", "新着優先");
            }

            // One sheet per view is reused for every tap; its choice comes back through didTapItem
            // and didTapCancel.
            mModalBottomSheetFragment = ModalBottomSheetFragment.newInstance(mDropDownValues, this);
            dropDownLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mModalBottomSheetFragment.show(fragmentManager, ModalBottomSheetFragment.TAG);
                }
            });
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(INSTANCE_STATE_KEY_QUERY, mJobOfferQuery);
        outState.putBoolean(INSTANCE_STATE_KEY_IS_NEW_QUERY, isNewQuery);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement SearchResultListener; any other host fails here at
        // attach time.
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
        // The adapter's ad view goes with the view; the next onCreateView creates a new adapter.
        if (mAdapter != null) mAdapter.destroyAdView();
    }

    @Override
    public void changeQuery(Bundle query, boolean shouldSearch) {
        mJobOfferQuery = query;
        isNewQuery = true;
        if (shouldSearch) {
            startNewSearch();
        }
    }

    @Override
    public void executeNewQueryIfNeeded() {
        if (isNewQuery) {
            startNewSearch();
        }
    }

    @Override
    public void retry() {
        startNewSearch();
    }

    private void startNewSearch() {
        FragmentActivity activity = getActivity();
        // Before onCreateView the list and listener are null, so nothing runs and isNewQuery stays
        // true for a later call.
        if (activity == null || mRecyclerView == null || mAdapter == null || mEndlessScrollListener == null) return;

        isNewQuery = false;

        //Loader Reset
        JobLoaderService.resetStanbyTabLoaders(LoaderManager.getInstance(activity), mStandbyJobPage);

        //データセットのクリア
        // The indicator still shown for an earlier search is closed before a new one replaces it.
        if (mHud != null) mHud.dismiss();
        // The loader reset above still uses the page reached by the old search, since the page is
        // set back to 1 only further down.
        mHud = KProgressHUD
                .create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundBase))
                .show();
        mStandbyJobMap.clear();
        mAdapter.setTaskResult(null);
        // Setting the adapter again makes the list redraw from the now empty map.
        mRecyclerView.setAdapter(mAdapter);
        mStandbyJobPage = 1;
        mStandbyJobCount = 0;
        // The scroll counters go back to zero; otherwise previousTotal would keep the old search's
        // row count, the new list would never exceed it, and loading would stay on.
        mEndlessScrollListener.initialize();

        //Loader Restart
        restartLoaders();
    }

    /**
     * 次のAPIコールを行うために、Loaderを再起動する
     */
    public void restartLoaders() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // After a network error the loaders for the current page are reset before the same page is
        // fetched again.
        if (loaderTaskResult == TaskResult.NETWORK_ERROR) {
            JobLoaderService.resetStanbyTabLoaders(LoaderManager.getInstance(activity), mStandbyJobPage);
        }
        // The flag blocks the scroll listener until showLoaderResults clears it, and the result
        // stays null until showResults sets it.
        mLoaderOnFlag = true;
        loaderTaskResult = null;
        if (mAdapter != null) {
            mAdapter.showProgressBar();
        }

        // Sums the per-slot counts of the list body, for example counts 5, 5 and 10 give 20,
        // passed to the loader as the standby total.
        int stanbyTotal = 0;
        for (int count: searchResultListBodyParser.getStanbyCounts()) {
            stanbyTotal += count;
        }
        int kyujinBoxTotal = 0;
        for (int count: searchResultListBodyParser.getKyujinBoxCounts()) {
            kyujinBoxTotal += count;
        }

        // The label follows mSort on each fetch, so a sort change shows once the next fetch
        // starts.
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

        // JobLoaderService のインスタンス生成を行い、取得を開始する
        new JobLoaderService(
                LoaderManager.getInstance(activity),
                requireContext(),
                this,
                mJobOfferQuery,
                mStandbyJobPage,
                0,
                0,
                0,
                JobLoaderType.STANBY_ONLY,
                mSort,
                stanbyTotal,
                kyujinBoxTotal,
                HWRemoteConfig.getInstance().getKyujinHubOfferCountFullInGeneralTab(),
                HWRemoteConfig.getInstance().getKyujinHubOfferCountNotFullInGeneralTab(),
                SearchResultListType.OTHERS
        ).fetch();
    }

    /**
     * JobLoaderService の実行結果を受けとる
     */
    @Override
    public void showLoaderResults(JobOfferApiResult jobOfferResult, StandbyApiResult standbyResult, KyujinBoxAdApiResult kyujinBoxAdResult, SelfAdApiResult selfAdResult, KyujinHubApiResult kyujinHubFullResult, KyujinHubApiResult kyujinHubNotFullResult) {
        // 検索結果リストへデータセット反映
        this.showResults(standbyResult, kyujinBoxAdResult, selfAdResult, kyujinHubFullResult, kyujinHubNotFullResult);
        // 既存のstandbyは現状ここでしかインクリメントされてない
        mStandbyJobPage++;
        // LoaderのOnOffはLoaderの実行毎にのみ行う
        mLoaderOnFlag = false;
    }

    /**
     * 各タスク結果のレスポンスを
     * まとめて検索結果リストに追加する
     */
    public void showResults(StandbyApiResult standbyResult, KyujinBoxAdApiResult kyujinBoxAdResult, SelfAdApiResult selfAdResult, KyujinHubApiResult kyujinHubFullResult, KyujinHubApiResult kyujinHubNotFullResult) {

        // 検索結果がある状態であれば
        if (standbyResult != null && standbyResult.getStandbyJobs() != null) {
            // This branch runs only when the standby result and its job list exist; otherwise the
            // else branch below handles the missing result.
            loaderTaskResult = standbyResult.getTaskResult();

            // 各々のtaskResultから処理状況を判定する
            final TaskResult standbyTaskResult = (standbyResult != null) ? standbyResult.getTaskResult() : TaskResult.ERROR;
            // A missing ad result counts as ERROR.
            final TaskResult kyujinBoxAdTaskResult = kyujinBoxAdResult != null ? kyujinBoxAdResult.getTaskResult() : TaskResult.ERROR;

            //例外が発生しているかどうか
            boolean isStandbyErrorNoData;
            boolean isKyujinBoxAdErrorNoData;
            // Only NETWORK_ERROR, RESPONSE_ERROR and ERROR count as failures; UNDEFINED and other
            // values do not.
            isStandbyErrorNoData = standbyTaskResult == TaskResult.NETWORK_ERROR || standbyTaskResult == TaskResult.RESPONSE_ERROR || standbyTaskResult == TaskResult.ERROR;
            isKyujinBoxAdErrorNoData = kyujinBoxAdTaskResult == TaskResult.NETWORK_ERROR || kyujinBoxAdTaskResult == TaskResult.RESPONSE_ERROR || kyujinBoxAdTaskResult == TaskResult.ERROR;


            //UNDEFINED以外の例外については全てエラー発生とする
            TaskResult resultTaskResult = isStandbyErrorNoData ? standbyTaskResult : isKyujinBoxAdErrorNoData ? kyujinBoxAdTaskResult : standbyTaskResult;
            // A standby failure wins, then an ad failure, otherwise the standby result; for
            // example a standby result that is not a failure with an ad NETWORK_ERROR gives the
            // adapter NETWORK_ERROR.
            mAdapter.setTaskResult(resultTaskResult);
            // A null ad result is replaced by an empty one so getAds and getTotalCount below are
            // called on an object.
            if (kyujinBoxAdResult == null) {
                kyujinBoxAdResult = new KyujinBoxAdApiResult();
            }
            // Both lists empty: network error, end of results, or no jobs at all.
            if (standbyResult.getStandbyJobs().size() <= 0 && kyujinBoxAdResult.getAds().size() == 0) {
                // ネットワークエラーの場合・1ページ目なら画面表示をリセットする
                if (resultTaskResult == TaskResult.NETWORK_ERROR) {
                    // On the first page, setting the adapter again redraws the list with the error
                    // state just set.
                    if (mStandbyJobPage == 1) {
                        mRecyclerView.setAdapter(mAdapter);
                    }
                    // mPageをリセットする (showLoaderResults adds one back, so the failed page is
                    // the one asked for again)
                    mStandbyJobPage = Math.max(mStandbyJobPage - 1, 0);
                } else if (mStandbyJobPage >= 1 && mStandbyJobCount != 0) {
                    // 2ページ目以降 表示データが存在しない場合
                    FragmentActivity activity = getActivity();
                    // Earlier pages had rows, so an empty page means all results are shown; for
                    // example after 40 rows the message reports 40.
                    if (activity != null) {
                        String message = String.format(activity.getString(R.string.fetched_all_jobs_with_arg), mStandbyJobCount);
                        MyHelper.snackbar(mBaseLayout, null, message);
                    }
                } else {
                    if (getActivity() != null) {
                        // The count text view is looked up in the activity's layout, not in this
                        // fragment's view.
                        TextView textViewResultCount = getActivity().findViewById(R.id.standby_result_count_text_view);
                        textViewResultCount.setText("");
                    }

                    // 広告UI生成 (求人が1件もない場合のみ)
                    if (mStandbyJobCount <= 0 && mAdapter != null) {
                        // The ad is loaded only when no rows were added since the last new search.
                        mAdapter.loadAd();
                    }
                    // 何も求人が存在しない場合
                    MyHelper.snackbar(mBaseLayout, null, R.string.no_jobs_with_conditions);
                }
            } else {
                /**
                 * 通常のstandby/kyujinBoxの表示モード
                 * */
                //出力結果のマッピングを行う
                Map<Integer, Map<String, Object>> newJobData = searchResultListBodyParser.getJobsFromResultsByListBody(
                        new ArrayList<>(),
                        standbyResult != null ? standbyResult.getStandbyJobs() : new ArrayList<>(),
                        kyujinBoxAdResult != null ? kyujinBoxAdResult.getAds() : new ArrayList<>(),
                        (selfAdResult != null && selfAdResult.getSelfAds().size() > 0) ? selfAdResult.getSelfAds() : (SelfAdManager.getInstance().selfAdApiResult != null) ? SelfAdManager.getInstance().selfAdApiResult.getSelfAds() : new ArrayList<>()
                );
                // 表示中のデータがない場合はアダプターを再設定して表示する
                boolean isShowWithResetAdapter = mStandbyJobMap.size() > 0 ? false : true;
                // New rows continue the keys; for example with 20 rows in the map, 10 new rows
                // take keys 20 to 29.
                int prevStandbyJobId = mStandbyJobMap.size();
                // マッピングした結果をmStandbyJobMapに展開する
                for (int i = 0; i < newJobData.size(); i++) {
                    // The parsed map is read by keys 0 to size minus one, so the parser must key
                    // it that way.
                    Map<String, Object> job = newJobData.get(i);
                    mStandbyJobMap.put(prevStandbyJobId + i, job);
                    // Every parsed row is counted here, ad entries included; KyujinHub offers
                    // below are not.
                    mStandbyJobCount++;
                    // kyujinBox のインプレッション要求
                    if (job.get("kyujinBox") != null) {
                        KyujinBoxAd kyujinBox = (KyujinBoxAd) job.get("kyujinBox");
                        // An impression is requested as each ad entry is added to the list.
                        kyujinBox.requestKyujinBoxImpression(getContext());
                    }
                }

                //KyujinHub広告データの挿入処理
                int prevKyujinHubFullJobId = mStandbyJobMap.size();
                if (kyujinHubFullResult != null) {
                    int newJobIndex;
                    int newJobCount = kyujinHubFullResult.getOffers() !=null ? kyujinHubFullResult.getOffers().size():0;
                    for (newJobIndex = 0; newJobIndex < newJobCount; newJobIndex++) {
                        final KyujinHubOffer kyujinHubOffer = (newJobIndex < kyujinHubFullResult.getOffers().size()) ? kyujinHubFullResult.getOffers().get(newJobIndex) : null;
                        mStandbyJobMap.put((prevKyujinHubFullJobId + newJobIndex), new HashMap<String, Object>(){{
                            put("kyujinHub", kyujinHubOffer);
                        }});
                    }
                }

                //KyujinHub_OuyakuBaitai広告データの挿入処理
                int prevKyujinHubNotFullJobId = mStandbyJobMap.size();
                if (kyujinHubNotFullResult != null) {
                    int newJobIndex;
                    int newJobCount = kyujinHubNotFullResult.getOffers() !=null ? kyujinHubNotFullResult.getOffers().size():0;
                    for (newJobIndex = 0; newJobIndex < newJobCount; newJobIndex++) {
                        final KyujinHubOffer kyujinHubOffer = (newJobIndex < kyujinHubNotFullResult.getOffers().size()) ? kyujinHubNotFullResult.getOffers().get(newJobIndex) : null;
                        mStandbyJobMap.put((prevKyujinHubNotFullJobId + newJobIndex), new HashMap<String, Object>(){{
                            put("kyujinHub", kyujinHubOffer);
                        }});
                    }
                }

                // The first rows of a search set the adapter again; later pages only notify it of
                // the change.
                if (isShowWithResetAdapter) {
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
                // 情報として求人の全件数を表示する
                if (getActivity() != null) {
                    // Total is the standby hit count plus the ad total, for example 1234 and 56
                    // give "検索結果：1,290件", with separators taken from the default locale.
                    int totalCount = (int) (standbyResult.getTotalHits() + kyujinBoxAdResult.getTotalCount());
                    String text = "検索結果：" + String.format(Locale.getDefault(), "%,d", totalCount) + "件";
                    TextView textViewResultCount = getActivity().findViewById(R.id.standby_result_count_text_view);
                    textViewResultCount.setText(text);
                }
            }
            // The spinner and the list's progress indicator are closed on every path through this
            // branch.
            if (mHud != null) mHud.dismiss();
            if (mAdapter != null) {
                mAdapter.dismissProgressBar();
            }
        }
        // 例外状態の場合
        else {

            // 求人件数の表示をクリアする
            if (getActivity() != null) {
                // A missing standby result clears the result count.
                TextView textViewResultCount = getActivity().findViewById(R.id.standby_result_count_text_view);
                textViewResultCount.setText("");
            }

            // A result carrying anything but UNDEFINED is shown as a fetch error and the page is
            // kept; when both are null or UNDEFINED the case is treated as a network error below.
            if ((standbyResult != null && standbyResult.getTaskResult() != TaskResult.UNDEFINED) || (kyujinBoxAdResult != null && kyujinBoxAdResult.getTaskResult() != TaskResult.UNDEFINED)) {
                MyHelper.snackbar(mBaseLayout, null, R.string.error_failed_to_fetch_data);
            } else {
                // result が存在せず結果がUNDEFINEDの場合・mPageをリセットする
                if (mAdapter != null) {
                    mAdapter.setTaskResult(TaskResult.NETWORK_ERROR);
                    // With no rows, setting the adapter again shows the error state; with rows
                    // already shown, they stay and a snackbar reports the failure.
                    if (mStandbyJobMap.size() == 0) {
                        mRecyclerView.setAdapter(mAdapter);
                    } else {
                        MyHelper.snackbar(mBaseLayout, null, R.string.error_failed_to_fetch_data);
                    }
                }
                // mPageをリセットする
                mStandbyJobPage = Math.max(mStandbyJobPage - 1, 0);
            }
            if (mHud != null) mHud.dismiss();
            if (mAdapter != null) {
                mAdapter.dismissProgressBar();
            }
        }
    }

    @Override
    public void didTapItem(String key) {
        // The sheet is closed first, also when the key is unknown.
        mModalBottomSheetFragment.dismiss();

        // Unknown keys return without changing the sort or notifying the host.
        switch (key) {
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
        // The host gets the unchanged query and 1; the new mSort is only sent once a later fetch
        // runs through restartLoaders.
        if (context != null && context instanceof ChangeSearchConditionListener) {
            ((ChangeSearchConditionListener) context).didChangeQuery(mJobOfferQuery, 1);
        }

    }

    @Override
    public void didTapCancel() {
        // Nothing to close when the sheet was never created, as when the sort view is missing from
        // the layout.
        if (mModalBottomSheetFragment == null) return;
        mModalBottomSheetFragment.dismiss();
    }

    /**
     * リスト末尾までスクロールしたタイミングでonLoadMore()を呼び出すスクロールリスナー
     */
    public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
        // The current offset index of data you have loaded
        private int previousTotal = 0;
        // Sometimes it is helpful to have a separate boolean that says if you're loading
        private boolean loading = true;

        // Store a member variable for the layout manager
        private final LinearLayoutManager mLinearLayoutManager;

        /**
         * Snapshot taken on each scroll; totalItemCount excludes the footer row.
         */
        int visibleItemCount, totalItemCount, firstVisibleItem;

        /**
         * Must be the list's own layout manager, since visible positions and item counts are read
         * from it.
         */
        public EndlessScrollListener(LinearLayoutManager layoutManager) {
            mLinearLayoutManager = layoutManager;
        }

        /**
         * Back to the start state with loading on, so the first page's arrival (total above 0)
         * turns it off.
         */
        public void initialize() {
            visibleItemCount = 0;
            firstVisibleItem = totalItemCount = previousTotal = 0;
            loading = true;
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            super.onScrolled(view, dx, dy);

            visibleItemCount = view.getChildCount();
            totalItemCount = mLinearLayoutManager.getItemCount();
            firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
            // 求人一覧が存在しないcountとしてpositionが存在する場合(view type -1)を引いておく
            if (mAdapter != null && mAdapter.getItemViewType(mAdapter.getItemCount() - 1) == StandbyResultFragmentRecyclerViewAdapter.TYPE_FOOTER) {
                totalItemCount -= 1;
            }

            if (loading) {
                // Growth past the last total means the pending load finished; the new total
                // becomes the mark to beat.
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                } else if (totalItemCount == previousTotal && loaderTaskResult == TaskResult.NETWORK_ERROR) {
                    // With no growth after a network error, loading is released so scrolling can
                    // ask again.
                    loading = false;
                }
            }

            // Fires when the last visible position reaches the end and no loader is running; for
            // example first visible 15, 5 visible and 20 rows gives 20 <= 20. Loading is then set
            // so it does not fire again until the list grows or a network error occurs.
            if (!mLoaderOnFlag && !loading && (totalItemCount <= (firstVisibleItem + visibleItemCount))) {
                onLoadMore();
                loading = true;
            }
        }

        public abstract void onLoadMore();
    }
}
