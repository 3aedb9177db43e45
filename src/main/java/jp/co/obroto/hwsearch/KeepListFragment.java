/*
 * Shows the keep list of FavoriteJob entries in a paged RecyclerView, lets the user filter it by
 * source, toggle an edit mode and delete entries, and opens a tapped job in WebViewActivity. Pages
 * come through loadNextData, which either resets to page 1 or advances the page counter, and
 * getKeepLists, which calls the keep-list API with the stored id token and hands the reply to a
 * handler that appends jobs to mFavoriteJobs and calls displayData. View creation, a new filter
 * choice and scrolling to the bottom all start fetches, and the isNewDataLoading and
 * fetchedAllLists flags stop scroll fetches from overlapping or going past the last page. Deletes
 * go through a confirmation dialog and then deleteKeepList. When a fetch or delete reply reports
 * an expired or empty token, the handler renews the token through HwAuthManager and repeats the
 * same call.
 */
package jp.co.obroto.hwsearch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;

import jp.co.obroto.hwsearch.Interfaces.KeepListAdapterCallback;
import jp.co.obroto.hwsearch.data.FirebaseEventType;
import jp.co.obroto.hwsearch.data.KeepListFilterType;
import jp.co.obroto.hwsearch.data.WebViewMenuType;
import jp.co.obroto.hwsearch.helper.FirebaseLogging;
import jp.co.obroto.hwsearch.helper.HwAuthManager;
import jp.co.obroto.hwsearch.helper.MyHelper;
import jp.co.obroto.hwsearch.model.FavoriteJob;
import jp.co.obroto.hwsearch.model.TokenAuthApiResult;
import jp.co.obroto.hwsearch.model.TokenAuthDeleteKeepListApiRequest;
import jp.co.obroto.hwsearch.model.TokenAuthKeepListsApiResult;
import jp.co.obroto.hwsearch.server.ApiCallback;
import jp.co.obroto.hwsearch.server.ApiCallbackInterface;
import jp.co.obroto.hwsearch.server.Apis;

/**
 * A fragment showing the keep list.
 */
public class KeepListFragment extends Fragment implements KeepListAdapterCallback {

    /**
     * Edit mode as last toggled from the menu; displayData passes it to every adapter it builds,
     * so a rebuilt list keeps the current mode.
     */
    private boolean isEditMode = false;

    private LinearLayout mBaseLayout;
    private BottomNavigationView mBottomNavigationView;
    private KProgressHUD mHud;

    private RecyclerView mRecyclerView;
    private KeepListFragmentRecyclerViewAdapter mAdapter;

    /**
     * Jobs loaded so far across pages, cleared when page 1 is requested and appended to on each
     * successful page; the same list is handed to the adapter, and the code changes it in place
     * and then notifies the adapter.
     */
    private final ArrayList<FavoriteJob> mFavoriteJobs = new ArrayList<>();
    /**
     * Current source filter; its source value is sent with each fetch and compared against the
     * value a fetch handler captured when it was created.
     */
    private KeepListFilterType mFilterType = KeepListFilterType.ALL;

    //Dataのページングのための変数
    private int pagingNumber = 0;
    /**
     * Set once a successful page comes back empty; it blocks further scroll fetches until a reload
     * resets it.
     */
    private boolean fetchedAllLists = false;
    /**
     * True from the start of a request until its reply is handled; the scroll listener and both
     * fetch methods return early while it is set.
     */
    private boolean isNewDataLoading = false;

    // API Delegates
    private ApiCallbackInterface<TokenAuthKeepListsApiResult> fetchApiDelegate;
    /**
     * Retry callbacks are kept in fields; each runs the same fetch or delete again after
     * HwAuthManager renews the token.
     */
    private HwAuthManager.LogInCallback fetchRetryLogInCallback;
    private ApiCallbackInterface<TokenAuthApiResult> deleteApiDelegate;
    private HwAuthManager.LogInCallback deleteRetryLogInCallback;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public KeepListFragment() {
    }

    @SuppressWarnings("unused")
    public static KeepListFragment newInstance() {
        return new KeepListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_keep_list_list, container, false);

        //Layout
        mBaseLayout = view.findViewById(R.id.fragment_keep_list_list);

        // Set the recycle viewer
        mRecyclerView = view.findViewById(R.id.keep_list_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // canScrollVertically(1) is false once the list cannot move further down, so
                // reaching the bottom asks for the next page; loadNextData(false) itself returns
                // once all pages are loaded.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!isNewDataLoading) {
                        loadNextData(false);
                    }
                }
            }
        });
        setHasOptionsMenu(true);

        // Fetch the first page of keep lists
        loadNextData(true);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();
        // The bottom navigation belongs to the host activity and is passed with the base layout to
        // MyHelper.snackbar for error messages.
        if (activity != null) {
            //Bottom Navigation
            mBottomNavigationView = activity.findViewById(R.id.navigation);
        }
    }

    @Override
    public void onStop() {
        // Dismissing here keeps the progress indicator from staying up after the fragment stops,
        // and clears mHud so a later page-1 fetch can show it again.
        super.onStop();

        //Indicator
        dismissIndicator();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_keep_list, menu);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        // Until the first page is displayed there is no adapter, so the edit and filter items fall
        // through to the default handling.
        if (mAdapter == null)
            return super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            //編集
            case R.id.action_edit:
                // The item's current title decides the direction: while it reads as the edit
                // label, the tap turns edit mode on and relabels the item as done; otherwise edit
                // mode is turned off.
                if (TextUtils.equals(item.getTitle(), getString(R.string.action_edit))) {
                    item.setTitle(getString(R.string.action_done));
                    isEditMode = true;
                    mAdapter.changeEditMode(true);
                    mAdapter.notifyDataSetChanged();
                } else {
                    item.setTitle(getString(R.string.action_edit));
                    isEditMode = false;
                    mAdapter.changeEditMode(false);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.action_filter:
                // The dialog reports the tapped position as which; the handler passes it to
                // getType and picks the menu title by that same position.
                String[] options = new String[3];
                options[0] = KeepListFilterType.ALL.getTitle();
                options[1] = KeepListFilterType.HW_ONLY.getTitle();
                options[2] = KeepListFilterType.STANDBY_ONLY.getTitle();

                final FragmentActivity activity = getActivity();
                if (activity == null)
                    return true;

                new AlertDialog.Builder(activity, R.style.OfferFilterAlertDialogStyle)
                        .setTitle("条件を選択して検討リストを絞ることができます。")
                        .setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Picking the filter already in use does nothing; a different one
                                // relabels the menu item and reloads from page 1. For example
                                // which 2 sets the STANDBY_ONLY title, while which 0 restores the
                                // plain filter label.
                                if (mFilterType != KeepListFilterType.getType(which)) {
                                    mFilterType = KeepListFilterType.getType(which);
                                    String title;
                                    switch (which) {
                                        case 1:
                                            title = KeepListFilterType.HW_ONLY.getTitle();
                                            break;
                                        case 2:
                                            title = KeepListFilterType.STANDBY_ONLY.getTitle();
                                            break;
                                        default:
                                            title = getString(R.string.action_filter);
                                    }
                                    item.setTitle(title);

                                    //データを再取得
                                    loadNextData(true);
                                }
                            }
                        }).show();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter exists only after a page has been displayed; destroyAdView is called on it
        // when the view goes away.
        if (mAdapter != null) {
            mAdapter.destroyAdView();
        }
    }

    @Override
    public void showSearchResult(final FavoriteJob favoriteJob) {
        // Opens the job's URL in WebViewActivity with the browser menu type; the analytics event
        // depends on the job source, and sources other than "hw" and "standby" are not logged.
        Intent intent = new Intent(requireContext(), WebViewActivity.class);
        intent.putExtra("url", favoriteJob.getUrl());
        intent.putExtra("menuType", WebViewMenuType.BROWSER.getId());
        startActivity(intent);

        //Firebase logging
        if (favoriteJob.getJobSource().equals("hw")) {
            FirebaseLogging.getInstance().send(FirebaseEventType.HW_DETAIL_OPENED_FROM_KEEP_LIST);
        } else if (favoriteJob.getJobSource().equals("standby")) {
            FirebaseLogging.getInstance().send(FirebaseEventType.STANDBY_DETAIL_OPENED_FROM_KEEP_LIST);
        }
    }

    @Override
    public void didTapDelete(final FavoriteJob favoriteJob) {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        // Deletion runs only after the user confirms; cancel leaves the list unchanged.
        new AlertDialog.Builder(activity)
                .setTitle("検討リストの削除")
                .setMessage(favoriteJob.getCompanyName() + " / " + favoriteJob.getJobTitle() + " を削除します")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteKeepList(favoriteJob);
                    }
                })
                .setNegativeButton("キャンセル", null)
                .show();
    }

    /*--------------------------------------------------------------------------------------------*
     *
     * Private
     *
     *--------------------------------------------------------------------------------------------*/
    private void displayData() {
        // A new adapter is built for page 1 or when none exists yet, so a reload shows a fresh
        // list; later pages only notify the existing adapter. For example, after page 3 arrives,
        // the jobs appended to mFavoriteJobs appear through notifyDataSetChanged.
        if (pagingNumber != 1 && mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter = new KeepListFragmentRecyclerViewAdapter(requireContext(), mFavoriteJobs, this, isEditMode);
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    private void loadNextData(boolean shouldReload) {
        // A reload resets paging to page 1 and clears both flags, so it starts even while a scroll
        // fetch is pending; a scroll fetch advances the page, say from 2 to 3, unless everything
        // is loaded or a request is running.
        if (shouldReload) {
            pagingNumber = 1;
            fetchedAllLists = false;
            isNewDataLoading = false;
        } else {
            if (fetchedAllLists || isNewDataLoading)
                return;
            pagingNumber++;
        }

        getKeepLists();
    }

    private void getKeepLists() {
        // Checked again here because the token-renew retry calls this method directly rather than
        // through loadNextData.
        if (fetchedAllLists || isNewDataLoading)
            return;

        isNewDataLoading = true;

        // Only the first page shows the blocking indicator and empties the list, so later pages
        // add to the items already shown.
        if (pagingNumber == 1) {
            showIndicator();
            mFavoriteJobs.clear();
        }

        // The handler takes over any stale request state: a null payload becomes an empty result
        // carrying the task status, and the loading flag is cleared before branching, so a retry
        // or scroll can start a new request. A reply that comes after the fragment has left the
        // screen, or after another filter was picked, is dropped.
        final KeepListFilterType filterType = mFilterType;
        this.fetchApiDelegate = (taskResult, data) -> {
            if (!isAdded() || filterType != mFilterType) return;
            if (data == null) data = new TokenAuthKeepListsApiResult();
            data.setResult(taskResult);
            // updateDataByStrings runs after setResult and before the switch reads taskResult,
            // authValid, the token flags and favoriteJobs.
            data.updateDataByStrings();
            dismissIndicator();
            isNewDataLoading = false;

            // 故障を診断
            switch (data.taskResult) {
                case NETWORK_ERROR:
                    // The failed page is the one the next scroll asks for again.
                    pagingNumber--;
                    showNoNetworkMessage();
                    return;
                case ERROR:
                    // Token関連のエラー確認
                    if (!data.authValid && (data.tokenExpired || data.tokenEmpty)) {
                        // tokenが空か期限切れでリトライ
                        this.fetchRetryLogInCallback = logInResult -> getKeepLists();
                        // idToken を取得しなおして再ログインする
                        HwAuthManager.getInstance().loginWithPwToRenewTokenAndContinue(this.fetchRetryLogInCallback, getActivity());
                        // Returning here skips the page decrement below, so the retry asks for the
                        // same pagingNumber once the token is renewed.
                        return;
                    }
                    break;
                case SUCCESS:
                    // An empty page marks the end of the list but still goes through displayData,
                    // so a reload with no results replaces the old adapter with an empty one.
                    if (data.favoriteJobs.size() == 0) {
                        // これであれば全てのデータを読み込んだ
                        fetchedAllLists = true;
                    }
                    mFavoriteJobs.addAll(data.favoriteJobs);
                    displayData();
                    return;
                default:
                    break;
            }
            // Any other outcome, including MAINTENANCE and errors not tied to the token, steps the
            // page back as a network error does and shows a snackbar instead of a dialog.
            pagingNumber--;
            MyHelper.snackbar(mBaseLayout, mBottomNavigationView, R.string.error_failed_to_fetch_keeplists);
        };

        String idToken = HwAuthManager.getInstance().idToken();
        if (TextUtils.isEmpty(idToken)) {
            // idTokenが無効
            TokenAuthKeepListsApiResult result = new TokenAuthKeepListsApiResult();
            result.updateAsTokenEmpty();
            // Without a token no request is sent; a result marked as token-empty goes straight
            // into the handler and takes the same path a server reply would.
            this.fetchApiDelegate.onResult(result.taskResult, result);
            return;
        }

        //API
        Apis.hwService().fetchAllKeepLists(idToken,
                "jp.co.obroto.hwsearch", mFilterType.getSourceValue(), pagingNumber)
                .enqueue(new ApiCallback<>(this.fetchApiDelegate));
    }

    private void deleteKeepList(final FavoriteJob favoriteJob) {
        // MAINTENANCE and NETWORK_ERROR get dialogs, token errors renew the token and call
        // deleteKeepList again for the same job, and every other failure ends in a snackbar.
        this.deleteApiDelegate = (taskResult, data) -> {
            if (data == null) data = new TokenAuthApiResult();
            data.setResult(taskResult);

            // 故障を診断
            switch (data.taskResult) {
                case MAINTENANCE:
                    showMaintenanceMessage();
                    return;
                case NETWORK_ERROR:
                    showNoNetworkMessage();
                    return;
                case ERROR:
                    // Token関連のエラー確認
                    if (!data.authValid && (data.tokenExpired || data.tokenEmpty)) {
                        // tokenが空か期限切れでリトライ
                        this.deleteRetryLogInCallback = logInResult -> deleteKeepList(favoriteJob);
                        // idToken を取得しなおして再ログインする
                        HwAuthManager.getInstance().loginWithPwToRenewTokenAndContinue(this.deleteRetryLogInCallback, getActivity());
                        return;
                    }
                    break;
                case SUCCESS:
                    // indexOf finds the job through FavoriteJob equality; a job no longer in the
                    // list, for example after a reload, is ignored and nothing is logged.
                    int index = mFavoriteJobs.indexOf(favoriteJob);
                    if (index < 0)
                        return;     //すでにリストに無い場合

                    mFavoriteJobs.remove(index);
                    // After removal the rows from index onward are re-bound: with 5 jobs and index
                    // 1, four remain and positions 1 to 3 are refreshed. A list that is now empty
                    // goes through displayData instead.
                    mAdapter.notifyItemRemoved(index);
                    if (mFavoriteJobs.size() == 0) {
                        displayData();
                    } else {
                        mAdapter.notifyItemRangeChanged(index, mFavoriteJobs.size() - index);
                    }

                    //Firebase logging
                    if (favoriteJob.getJobSource().equals("hw")) {
                        FirebaseLogging.getInstance().send(FirebaseEventType.KEEP_LIST_HW_DELETED);
                    } else {
                        FirebaseLogging.getInstance().send(FirebaseEventType.KEEP_LIST_STANDBY_DELETED);
                    }
                    return;
                default:
                    break;
            }
            MyHelper.snackbar(mBaseLayout, mBottomNavigationView, R.string.error_failed_to_delete_keeplist);
        };

        String idToken = HwAuthManager.getInstance().idToken();
        if (TextUtils.isEmpty(idToken)) {
            // idTokenが無効
            TokenAuthApiResult result = new TokenAuthApiResult();
            result.updateAsTokenEmpty();
            this.deleteApiDelegate.onResult(result.taskResult, result);
            return;
        }

        //API
        Apis.hwService().deleteKeepList(idToken, "jp.co.obroto.hwsearch", new TokenAuthDeleteKeepListApiRequest(favoriteJob.getUrl()))
                .enqueue(new ApiCallback<>(this.deleteApiDelegate));
    }

    private void showIndicator() {
        // Only one indicator at a time: mHud stays set until dismissIndicator finds it showing and
        // clears it.
        if (mHud != null)
            return;

        Activity activity = getActivity();
        if (activity == null) return;
        // No dialog is created for a missing or finishing activity; both message dialogs below use
        // the same check.
        if (activity.isFinishing()) return;

        mHud = KProgressHUD.create(activity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundBase))
                .show();
    }

    private void dismissIndicator() {
        if (mHud != null && mHud.isShowing()) {
            mHud.dismiss();
            mHud = null;
        }
    }

    private void showNoNetworkMessage() {
        Activity activity = getActivity();
        if (activity == null) return;
        if (activity.isFinishing()) return;

        new AlertDialog.Builder(activity)
                .setTitle("ネットワークがありません")
                .setMessage("ネットワークに接続していることを確認して、再度お試しください。")
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Only the delete handler calls this; fetch failures during maintenance end in the snackbar.
     */
    private void showMaintenanceMessage() {
        Activity activity = getActivity();
        if (activity == null) return;
        if (activity.isFinishing()) return;

        new AlertDialog.Builder(activity)
                .setTitle("メンテナンス中")
                .setMessage("ただいまシステムのメンテナンスをしております。申し訳ございませんが、しばらく経ってからリトライしてください。")
                .setPositiveButton("OK", null)
                .show();
    }
}
