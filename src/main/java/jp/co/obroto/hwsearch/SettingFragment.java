/*
 * Builds the settings screen: a profile link, web-page links, the app version, and two destructive
 * actions behind confirmation dialogs. Clearing saved searches runs locally through FavoriteQuery.
 * Clearing keep lists calls the server with the stored ID token. When the token is expired or
 * empty, that call goes through a login renewal and is retried after the login succeeds. Results
 * appear as snackbars anchored to the root layout and the host activity's bottom navigation, which
 * must both be looked up before any result can show.
 */
package jp.co.obroto.hwsearch;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import jp.co.obroto.hwsearch.data.FirebaseEventType;
import jp.co.obroto.hwsearch.data.TaskResult;
import jp.co.obroto.hwsearch.data.WebViewMenuType;
import jp.co.obroto.hwsearch.helper.FirebaseLogging;
import jp.co.obroto.hwsearch.helper.HwAuthManager;
import jp.co.obroto.hwsearch.helper.MyHelper;
import jp.co.obroto.hwsearch.model.FavoriteQuery;
import jp.co.obroto.hwsearch.model.TokenAuthApiResult;
import jp.co.obroto.hwsearch.server.ApiCallback;
import jp.co.obroto.hwsearch.server.ApiCallbackInterface;
import jp.co.obroto.hwsearch.server.Apis;

public class SettingFragment extends Fragment {

    /**
     * Root view of the inflated layout, set in onViewCreated and used as the snackbar anchor for
     * every result message.
     */
    private FrameLayout mBaseLayout;
    /**
     * Bottom navigation of the host activity, found in onActivityCreated; it stays null if the
     * fragment had no activity then, and snackbars receive whatever value it holds.
     */
    private BottomNavigationView mBottomNavigationView;

    @Nullable
    private ApiCallbackInterface<TokenAuthApiResult> deleteKeepListApiDelegate;
    /**
     * Login callback for the keep-list retry, replaced with a new instance each time an expired or
     * empty token is met.
     */
    @Nullable private HwAuthManager.LogInCallback deleteAllRetryLogInCallback;

    /** Default constructor */
    public SettingFragment() {}

    /**
     * The arguments bundle is attached empty; no value is read back from it in this class.
     */
    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Looked up before the listeners below are set, because their snackbars read this field
        // when they fire.
        mBaseLayout = view.findViewById(R.id.fragment_setting);

        view.findViewById(R.id.profile_layout).setOnClickListener(v -> {
            final Intent intent = new Intent(requireContext(), ProfileActivity.class);
            startActivity(intent);
        });

        view.findViewById(R.id.button_clear_all_saved_search)
                .setOnClickListener(v -> {
                    // A click can arrive after the fragment has left its activity; the dialog then
                    // is not shown.
                    final FragmentActivity activity = getActivity();
                    if (activity == null) return;

                    new AlertDialog.Builder(activity)
                        .setTitle("保存条件をすべて削除してよろしいですか？")
                        .setPositiveButton("OK", (dialog, which) -> {
                            // Runs only on OK; the negative button has a null listener, so Cancel
                            // just dismisses the dialog and nothing is deleted.
                            FavoriteQuery.deleteAll();
                            FirebaseLogging.getInstance().send(FirebaseEventType.SAVED_CONDITION_ALL_DELETED);
                            MyHelper.snackbar(mBaseLayout, mBottomNavigationView, R.string.deleted_all_saved_search_conditions);
                        })
                        .setNegativeButton("キャンセル", null)
                        .show();
                });

        view.findViewById(R.id.button_clear_keep_list)
                .setOnClickListener(v -> {
                    final FragmentActivity activity = getActivity();
                    if (activity == null) return;

                    new AlertDialog.Builder(activity)
                            .setTitle("検討リストをすべて削除してよろしいですか？")
                            .setPositiveButton("OK", (dialog, which) -> {
                                // Confirming only starts the request; the outcome is reported
                                // later by deleteAllKeepLists' delegate.
                                deleteAllKeepLists();
                            })
                            .setNegativeButton("キャンセル", null)
                            .show();
                });

        view.findViewById(R.id.app_about)
                .setOnClickListener(v -> {
                    final Intent intent = new Intent(requireContext(), WebViewActivity.class);
                    intent.putExtra("url", "https://pages.example/about.html");
                    // Each web page is opened with the SIMPLE menu type, passed by its id.
                    intent.putExtra("menuType", WebViewMenuType.SIMPLE.getId());
                    startActivity(intent);
                });

        final TextView appVersionTextView = view.findViewById(R.id.app_version);
        // Filled once per view creation from a literal string, not from the installed package's
        // metadata.
        appVersionTextView.setText(getAppVersion());

        view.findViewById(R.id.app_inquiry)
                .setOnClickListener(v -> {
                    final Intent intent = new Intent(requireContext(), WebViewActivity.class);
                    intent.putExtra("url", "https://help.example/help");
                    intent.putExtra("menuType", WebViewMenuType.SIMPLE.getId());
                    startActivity(intent);
                });

        view.findViewById(R.id.user_survey)
                .setOnClickListener(v -> {
                    final Intent intent = new Intent(requireContext(), WebViewActivity.class);
                    intent.putExtra("url", "https://docs.google.com/forms/d/FORM_ID");
                    intent.putExtra("menuType", WebViewMenuType.SIMPLE.getId());
                    startActivity(intent);
                });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // Searches the activity's own view tree, so the navigation must belong to the host
            // activity layout, not to this fragment.
            mBottomNavigationView = activity.findViewById(R.id.navigation);
        }
    }

    private String getAppVersion() {
        return "2.49.0";
    }

    /**
     * Deletes every keep list on the server, renewing the login and retrying once it succeeds
     * when the token is expired or empty. The delegate is kept in a field so it stays
     * reachable while the request or login is pending.
     */
    private void deleteAllKeepLists() {
        deleteKeepListApiDelegate = (taskResult, apiResult) -> {
            // A null body, for example from a failed request, is replaced by an empty result so
            // the switch below always has an object to read.
            if (apiResult == null) apiResult = new TokenAuthApiResult();
            // The callback's taskResult is handed to setResult before the switch reads
            // apiResult.taskResult.
            apiResult.setResult(taskResult);

            switch (apiResult.taskResult) {
                // Network and maintenance failures show their own dialogs and skip the success or
                // failure snackbar.
                case NETWORK_ERROR:
                    showNoNetworkMessage();
                    return;
                case MAINTENANCE:
                    showMaintenanceMessage();
                    return;
                // ERROR has no break; when the auth check below does not lead to a login, control
                // leaves the switch and reaches the failure snackbar at the end.
                case ERROR:
                    if (!apiResult.authValid) {
                        if (apiResult.tokenExpired || apiResult.tokenEmpty) {
                            // The retry re-enters this method only after a successful login; a
                            // failed login reports the failure instead of logging in again.
                            deleteAllRetryLogInCallback = loggedIn -> {
                                if (loggedIn == TaskResult.SUCCESS) {
                                    deleteAllKeepLists();
                                } else {
                                    showDidDeleteAllKeepListsMessage(false);
                                }
                            };

                            // The activity may be null here if the fragment was detached while the
                            // request ran; it is passed as is.
                            HwAuthManager.getInstance()
                                    .loginWithPwToRenewTokenAndContinue(deleteAllRetryLogInCallback, getActivity());

                            return;
                        }
                    }
            }

            // Reached for SUCCESS, for any status not listed, and for ERROR results that are not a
            // token problem, so a SUCCESS shows the success message and the rest show the retry
            // error.
            showDidDeleteAllKeepListsMessage(apiResult.taskResult == TaskResult.SUCCESS);
        };

        final String idToken = HwAuthManager.getInstance().idToken();
        // With no token there is no server call; a result marked as token-empty is built and sent
        // to the same delegate, which then takes the login-and-retry branch.
        if (TextUtils.isEmpty(idToken)) {
            final TokenAuthApiResult apiResult = new TokenAuthApiResult();
            apiResult.updateAsTokenEmpty();
            deleteKeepListApiDelegate.onResult(apiResult.taskResult, apiResult);
        } else {
            // The request carries the token and the app's package name, and the delegate is
            // wrapped in ApiCallback so that network responses reach the same switch.
            Apis.hwService().deleteAllKeepLists(idToken, "jp.co.obroto.hwsearch")
                    .enqueue(new ApiCallback<>(deleteKeepListApiDelegate));
        }
    }

    private void showDidDeleteAllKeepListsMessage(boolean isSuccess) {
        // Success shows the deleted message; every other outcome shows the generic retry error.
        MyHelper.snackbar(mBaseLayout, mBottomNavigationView,
                isSuccess ? R.string.deleted_all_keeplists : R.string.error_please_retry);

        if (isSuccess) {
            // The analytics event is sent only after a confirmed server deletion, never on
            // failure.
            FirebaseLogging.getInstance().send(FirebaseEventType.KEEP_LIST_ALL_DELETED);
        }
    }

    private void showNoNetworkMessage() {
        final FragmentActivity activity = getActivity();
        // Without an activity no dialog can be built, so the message is dropped silently.
        if (activity == null) return;

        new AlertDialog.Builder(activity)
                .setTitle("ネットワークがありません")
                .setMessage("ネットワークに接続していることを確認して、再度お試しください。")
                .setPositiveButton("OK", null)
                .show();
    }

    private void showMaintenanceMessage() {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;

        new AlertDialog.Builder(activity)
                .setTitle("メンテナンス中")
                .setMessage("ただいまシステムのメンテナンスをしております。申し訳ございませんが、しばらく経ってからリトライしてください。")
                .setPositiveButton("OK", null)
                .show();
    }
}
