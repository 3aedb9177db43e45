/*
 * Hosts the app's bottom-navigation tabs, putting one fragment per tab into a single frame and
 * setting the toolbar title to match. On a fresh creation it reads push-notification extras from
 * the launching intent. It logs an analytics event, reports the opened notification to the server
 * when a schedule id is present, and keeps a recommended-job flag and a query bundle that onStart
 * later hands to the search fragment after a short delay. Each launch also compares a stored
 * marker in preferences to choose between showing the tutorial, asking for a review, or checking
 * the server for a newer release. Screen-view hits go to the analytics tracker on start and
 * restart, and the notification permission is requested after a finished tutorial unless an
 * earlier request already got an answer.
 */
package jp.co.obroto.hwsearch;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;

import jp.co.obroto.hwsearch.Interfaces.FragmentInteractionListener;
import jp.co.obroto.hwsearch.data.ExtraType;
import jp.co.obroto.hwsearch.data.FirebaseEventType;
import jp.co.obroto.hwsearch.data.SharedPreferencesKeyType;
import jp.co.obroto.hwsearch.data.TaskResult;
import jp.co.obroto.hwsearch.helper.FirebaseLogging;
import jp.co.obroto.hwsearch.helper.HWApplication;
import jp.co.obroto.hwsearch.helper.HWLocationManager;
import jp.co.obroto.hwsearch.helper.HwAuthManager;
import jp.co.obroto.hwsearch.helper.MyHelper;
import jp.co.obroto.hwsearch.helper.RequestReviewManager;
import jp.co.obroto.hwsearch.helper.SelfAdManager;
import jp.co.obroto.hwsearch.model.App;
import jp.co.obroto.hwsearch.model.AppApiResult;
import jp.co.obroto.hwsearch.model.TokenAuthApiResult;
import jp.co.obroto.hwsearch.model.TokenAuthNotificationOpenedApiRequest;
import jp.co.obroto.hwsearch.server.ApiCallback;
import jp.co.obroto.hwsearch.server.ApiCallbackInterface;
import jp.co.obroto.hwsearch.server.Apis;

public class MainActivity extends AppCompatActivity implements FragmentInteractionListener {

    /**
     * Request code that onRequestPermissionsResult matches to tell the notification-permission
     * answer apart from the location one.
     */
    public static final int POST_NOTIFICATIONS_REQUEST_CODE = 1000;

    /**
     * Static, so it outlives this activity being recreated or relaunched in the same process;
     * onStart uses it to restore the latest search condition only on the first start in the
     * process.
     */
    public static boolean mIsStartedOnce = false;

    // Activity for Result Request
    public static final int REQ_CODE_TUTORIAL = 2000;

    private BottomNavigationView bottomNavigationView;
    /**
     * Set by onRestart and cleared by the onStart that follows, so a restart sends one screen-view
     * hit (the one from onRestart) instead of two.
     */
    private boolean mOnRestartFlag = false;

    // For push notification
    private String mNotificationScheduleId;
    /**
     * Search query from a notification; set in onCreate, then consumed and cleared by the delayed
     * task that onStart posts.
     */
    private Bundle mNotificationBundleQuery;
    /**
     * When true, onStart opens the recommended-job result instead of the query bundle and drops
     * both notification fields.
     */
    private boolean mIsRecommendedJobNotification = false;

    /**
     * The delegates and the retry callback are kept in fields, so the activity keeps referencing
     * them after the method that enqueued the request returns.
     */
    private ApiCallbackInterface<TokenAuthApiResult> notificationApiDelegate;
    private ApiCallbackInterface<AppApiResult> appApiDelegate;
    private HwAuthManager.LogInCallback notificationOpenRetryLogInCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // bottom navigation
        bottomNavigationView = findViewById(R.id.navigation);
        // Every tap reruns openTab, which builds a new fragment even when the tab is already
        // showing; returning true marks the tapped item as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                openTab(item.getItemId());
                return true;
            }
        });
        // Runs after setContentView, because it walks the item views that the inflated menu view
        // already holds.
        disableShiftMode(bottomNavigationView);

        // Callers can choose the starting tab through an extra; an id that matches no branch in
        // openTab falls through to the search tab.
        int initialTabItemId = getIntent().getIntExtra(ExtraType.INITIAL_TAB_ITEM_ID.getKey(), R.id.nav_search_item);
        openTab(initialTabItemId);

        // アプリ初期化時などの処理
        checkFirstLaunch();

        // A recreated activity (rotation) has already taken in the notification extras once.
        if (savedInstanceState != null) {
            return;
        }

        // For push notification
        int notificationTypeId = getIntent().getIntExtra(ExtraType.NOTIFICATION_TYPE_ID.getKey(), 0);
        FirebaseLogging.getInstance().send(FirebaseEventType.getType(notificationTypeId));

        mNotificationScheduleId = getIntent().getStringExtra(ExtraType.NOTIFICATION_SCHEDULE_ID.getKey());
        // Only a non-empty schedule id triggers the server report;
        // sendNotificationOpenEventToServer checks again because it reruns itself after a token
        // renewal.
        if (mNotificationScheduleId != null && !mNotificationScheduleId.equals("")) {
            sendNotificationOpenEventToServer();
        }

        mIsRecommendedJobNotification = getIntent().getBooleanExtra(ExtraType.IS_RECOMMENDED_JOB_NOTIFICATION.getKey(), false);
        // Both fields are read after the early return, so a recreated activity keeps their
        // defaults and onStart replays no notification action.
        mNotificationBundleQuery = getIntent().getBundleExtra(ExtraType.NOTIFICATION_BUNDLE_QUERY.getKey());
    }

    // BootomNavigationViewのアイコンを固定
    @SuppressLint("RestrictedApi")
    private void disableShiftMode(BottomNavigationView view) {
        // The casts assume that the view's first child is the menu view and that each of its
        // children is an item view; each item's large label is ellipsized at its start and loses
        // its padding.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        for (int i = 0; i < menuView.getChildCount(); i++) {
            BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(i);
            View label = itemView.findViewById(com.google.android.material.R.id.navigation_bar_item_large_label_view);
            if (label instanceof TextView) {
                ((TextView)label).setEllipsize(TextUtils.TruncateAt.START);
                ((TextView)label).setPadding(0, 0, 0, 0);
            }
        }
    }

    // タブごとの切替
    private void openTab(int itemId) {
        Fragment fragment;
        int navItemId;
        int navTabId;
        // Any id that matches none of the branches, including the search id itself, takes the
        // final else branch, so the search tab is the fallback.
        if (itemId == R.id.nav_saved_search_item) {
            fragment = SavedSearchFragment.newInstance();
            navItemId = R.id.nav_saved_search_item;
            navTabId = R.string.title_tab_02;
            // for Analytics
            FirebaseLogging.getInstance().send(FirebaseEventType.SAVED_CONDITION_SCREEN_OPENED);
        } else if (itemId == R.id.nav_keeplist_item) {
            fragment = KeepListFragment.newInstance();
            navItemId = R.id.nav_keeplist_item;
            navTabId = R.string.title_tab_03;
            // for Analytics
            FirebaseLogging.getInstance().send(FirebaseEventType.KEEP_LIST_SCREEN_OPENED);
        } else if (itemId == R.id.nav_compare_item) {
            fragment = CompareFragment.newInstance();
            navItemId = R.id.nav_compare_item;
            navTabId = R.string.title_tab_04;
        } else if (itemId == R.id.nav_setting_item) {
            fragment = SettingFragment.newInstance();
            navItemId = R.id.nav_setting_item;
            navTabId = R.string.title_tab_05;
        } else {
            fragment = JobSearchFragment.newInstance();
            navItemId = R.id.nav_search_item;
            navTabId = R.string.title_tab_01;
        }
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // replace removes whatever fragment the frame held, so each tab switch starts from a fresh
        // fragment instance with no carried-over state.
        transaction.replace(R.id.frame_layout, fragment);
        // commit schedules the change instead of running it at once, so getFragments may not hold
        // the new fragment right after this call.
        transaction.commit();

        // BottomNavigationViewの未選択項目に恒常的な反映
        bottomNavigationView.getMenu().findItem(navItemId).setChecked(true);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(navTabId);
        }
    }

    // アプリ初期化時などの処理
    private void checkFirstLaunch() {
        // The preferences file and the key are both named by FIRST_INIT, and the stored string
        // acts as a version marker. No key means first launch: tutorial, then store the marker. A
        // different marker means an update: store it and ask for a review. The same marker means
        // an ordinary launch: fetch app info and perhaps offer the update.
        SharedPreferences sharedPreferences = getSharedPreferences(SharedPreferencesKeyType.FIRST_INIT.keyString(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor_first = sharedPreferences.edit();
        if (!sharedPreferences.contains(SharedPreferencesKeyType.FIRST_INIT.keyString())) {
            // チュートリアルActivity起動
            Intent intent = new Intent(getApplicationContext(), TutorialActivity.class);
            // The result returns to onActivityResult under REQ_CODE_TUTORIAL, where a finished
            // tutorial leads to the notification-permission request.
            startActivityForResult(intent, REQ_CODE_TUTORIAL);

            // The marker is written at once, before the tutorial reports back, so leaving the
            // tutorial early still counts as having launched once.
            editor_first.putString(SharedPreferencesKeyType.FIRST_INIT.keyString(), "2.49.0.99");
            editor_first.apply();

        } else {
            String version = sharedPreferences.getString(SharedPreferencesKeyType.FIRST_INIT.keyString(), "");
            if (!version.equals("2.49.0.99")) {
                // バージョンが変わった場合はバージョンを保存
                editor_first.putString(SharedPreferencesKeyType.FIRST_INIT.keyString(), "2.49.0.99");
                editor_first.apply();

                // for Review
                RequestReviewManager.showReviewAlertAfterUpdate(this);

            } else {  // 前回と同じバージョンの場合
                // アップデート情報を取得
                appApiDelegate = (result, apiResult) -> {
                    // Only a successful call with a successful body is examined; any failure
                    // silently skips the reminder.
                    if (result == TaskResult.SUCCESS && apiResult != null && apiResult.isSuccess()) {
                        for (App app : apiResult.getItems()) {
                            // The loop stops at the entry for this package whether or not a
                            // reminder is due, so later entries are never checked.
                            if (app.getAppId().equals("jp.co.obroto.hwsearch")) {
                                if (app.shouldShowAppUpdateReminder()) {
                                    showUpdateAvailableMessage(app);
                                }
                                break;
                            }
                        }
                    }
                };
                Apis.hwService().fetchAppInfo("jp.co.obroto.hwsearch").enqueue(new ApiCallback<>(appApiDelegate));
            }
        }
    }

    // 検索結果の表示
    private void openSearchResult(Bundle bundleQuery) {
        // Hands the query to the first JobSearchFragment attached to the manager; if the search
        // tab is not the one showing, the query is dropped.
        FragmentManager manager = getSupportFragmentManager();
        List<Fragment> fragments = manager.getFragments();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof JobSearchFragment) {
                ((JobSearchFragment) fragment).showSearchResult(bundleQuery);
                break;
            }
        }
    }

    // 直近の条件をセット次第検索結果の表示
    private void setLatestConditionOnJobSearchFragment(boolean shouldSearch) {
        // Same lookup as openSearchResult; shouldSearch is passed through so the fragment can
        // restore the condition with or without running a search.
        FragmentManager manager = getSupportFragmentManager();
        List<Fragment> fragments = manager.getFragments();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof JobSearchFragment) {
                ((JobSearchFragment) fragment).setLatestSearchCondition(shouldSearch);
                break;
            }
        }
    }

    private void openRecommendedJobResult() {
        // Does nothing when no JobSearchFragment is attached, for example when another tab was
        // opened first.
        FragmentManager manager = getSupportFragmentManager();
        List<Fragment> fragments = manager.getFragments();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof JobSearchFragment) {
                ((JobSearchFragment) fragment).openRecommendedJobResult(true);
                break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mOnRestartFlag) {
            mOnRestartFlag = false;
        } else {
            sendGoogleAnalytics();
        }

        // Requested on every start, including a return from another app, not only on the first
        // start.
        SelfAdManager.getInstance().getAdJson();

        // Because the flag is static, this block runs once per process even if the activity is
        // rebuilt.
        if (!mIsStartedOnce) {
            mIsStartedOnce = true;
            // 通知から起動した場合は直近の条件での検索を行わない
            boolean shouldSearchLocalDB = !mIsRecommendedJobNotification && mNotificationBundleQuery == null;
            // Posted with a 200 ms delay, later than the 100 ms notification tasks below, so the
            // latest condition is set after those have run.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    setLatestConditionOnJobSearchFragment(shouldSearchLocalDB);
                }
            }, 200);
        }

        if (mIsRecommendedJobNotification) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> openRecommendedJobResult(), 100);
            // Both fields are cleared as soon as the task is posted, so a later onStart does not
            // repeat the notification action.
            mIsRecommendedJobNotification = false;
            mNotificationBundleQuery = null;
        } else {
            if (mNotificationBundleQuery != null) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The field is read when the task runs, not when it is posted, and is
                        // cleared there after use.
                        openSearchResult(mNotificationBundleQuery);
                        mNotificationBundleQuery = null;
                    }
                }, 100);
            }
        }
        HwAuthManager.getInstance().setActivityReference(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // send GoogleAnalytics
        sendGoogleAnalytics();

        // Set after the hit is sent, so the onStart that follows skips its own hit and clears the
        // flag.
        mOnRestartFlag = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For the location request, only a granted first result makes the search fragment retry; a
        // denial or an empty result does nothing.
        if(requestCode == HWLocationManager.LOCATION_REQUEST_CODE &&
                ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))){
            FragmentManager manager = getSupportFragmentManager();
            List<Fragment> fragments = manager.getFragments();
            for (int i = 0; i < fragments.size(); i++) {
                Fragment fragment = fragments.get(i);
                if (fragment instanceof JobSearchFragment) {
                    ((JobSearchFragment) fragment).retryGetLocation();
                    break;
                }
            }

        } else if (requestCode == POST_NOTIFICATIONS_REQUEST_CODE && grantResults.length > 0) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(HWApplication.getAppContext());
            sharedPreferences.edit()
                    .putBoolean(SharedPreferencesKeyType.REQUESTED_NOTIFICATION_PERMISSION.keyString(), true)
                    .apply();

            FirebaseEventType loggingEventType = grantResults[0] == PackageManager.PERMISSION_GRANTED ? FirebaseEventType.PUSH_GRANTED_A13 : FirebaseEventType.PUSH_REFUSED_A13;
            FirebaseLogging.getInstance().send(loggingEventType);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so backing out of the tutorial skips the permission request.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQ_CODE_TUTORIAL) {
            // Beyond RESULT_OK, the tutorial must also return a done extra set to true.
            if (!data.getBooleanExtra("done", false)) {
                return;
            }
            requestPermissionsForNotificationsIfNeeded();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true without inflating anything leaves the toolbar with no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    // 戻るボタンを無効に
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // キーコードが「戻る」なら何もしない
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    //                                                                                 //
    // fragment function                                                               //
    //                                                                                 //
    /////////////////////////////////////////////////////////////////////////////////////
    /**
     * ソフトキーボードの表示を隠します.<br>
     */
    private void softKeyboardFocus(InputMethodManager imm, View view, boolean focus) {

        // Only hiding has an effect, and focus == true does nothing; with HIDE_NOT_ALWAYS, a
        // keyboard shown with SHOW_FORCED stays visible.
        if (!focus) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void fragmentHideSoft() {
    }

    public void fragmentShowSoft() {
    }

    /**
     * Current fragment class name.<br>
     * @return クラス名
     */
    private String currentFragmentName() {

        // A throwaway fragment is built for the selected tab just to read its class's simple name;
        // it is never attached. If the selected id matches no tab, the empty name is returned.
        Fragment fragment = null;
        String name="";

        int itemId = bottomNavigationView.getSelectedItemId();
        if (itemId == R.id.nav_search_item) {
            fragment = JobSearchFragment.newInstance();
        } else if (itemId == R.id.nav_saved_search_item) {
            fragment = SavedSearchFragment.newInstance();
        } else if (itemId == R.id.nav_keeplist_item) {
            fragment = KeepListFragment.newInstance();
        } else if (itemId == R.id.nav_compare_item) {
            fragment = CompareFragment.newInstance();
        } else if (itemId == R.id.nav_setting_item) {
            fragment = SettingFragment.newInstance();
        }

        if (fragment != null) {
            name = fragment.getClass().getSimpleName();
        }

        return name;
    }

    // インターフェース用
    public void fragmentSoftKeyboardFocus(InputMethodManager imm, View view, boolean focus) {
        // Public entry point for fragments; it passes the call straight on to the private helper.
        softKeyboardFocus(imm, view, focus);
    }

    private void requestPermissionsForNotificationsIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // return here without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(HWApplication.getAppContext());
        boolean alreadyRequestPermission = sharedPreferences.getBoolean(SharedPreferencesKeyType.REQUESTED_NOTIFICATION_PERMISSION.keyString(), false);
        // Set by onRequestPermissionsResult once the user has answered, so the system prompt is
        // requested at most until it gets a non-empty reply.
        if (alreadyRequestPermission) {
            return;
        }

        // The answer arrives in onRequestPermissionsResult under POST_NOTIFICATIONS_REQUEST_CODE.
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                POST_NOTIFICATIONS_REQUEST_CODE
        );
    }

    private void sendGoogleAnalytics() {
        // send GoogleAnalytics
        String fragmentName = currentFragmentName();
        // The settings screen and an empty name (no tab matched) send no hit.
        if (!fragmentName.equals("SettingFragment") && !fragmentName.equals("")) {
            HWApplication application = (HWApplication)getApplication();
            Tracker tracker = application.getDefaultTracker();
            tracker.setScreenName(fragmentName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    private void sendNotificationOpenEventToServer() {
        // Rechecked because the log-in callback below calls this method again.
        if (TextUtils.isEmpty(mNotificationScheduleId)) {
            return;
        }
        notificationApiDelegate = (taskResult, apiResult) -> {
            // A null body is replaced by an empty result, so setResult and the switch still have
            // an object to work on.
            if (apiResult == null) {
                apiResult = new TokenAuthApiResult();
            }
            apiResult.setResult(taskResult);

            switch (apiResult.taskResult) {
                case SUCCESS:
                    break;
                case ERROR:
                    // Only an auth failure caused by an expired or empty token leads to a password
                    // log-in, after which this method runs again whatever the log-in result; other
                    // errors are dropped.
                    if (apiResult.authValid == false) {
                        if (apiResult.tokenExpired || apiResult.tokenEmpty) {
                            notificationOpenRetryLogInCallback = logInResult -> {
                                sendNotificationOpenEventToServer();
                            };
                            HwAuthManager.getInstance().loginWithPwToRenewTokenAndContinue(notificationOpenRetryLogInCallback, this);
                        }
                    }
                    break;
                default:
                    break;
            }
        };

        // The token is read each time the request is built, so a rerun after renewal reads it
        // again.
        Apis.hwService().markNotificationAsOpened(
                HwAuthManager.getInstance().idToken(),
                "jp.co.obroto.hwsearch",
                new TokenAuthNotificationOpenedApiRequest(mNotificationScheduleId)
        ).enqueue(new ApiCallback<>(notificationApiDelegate));
    }

    // アプリのアップデートをお知らせ
    private void showUpdateAvailableMessage(App app) {
        // No dialog is built once the activity is finishing or gone, since showing it would fail.
        if (isFinishing() || isDestroyed())
            return;
        // The key listener consumes the back key, so back does not close the dialog; the negative
        // button has no listener and only closes it.
        new AlertDialog.Builder(this)
                .setTitle("アプリ・アップデート情報")
                .setMessage("最新バージョン" + app.getVersion() + "が入手可能です。より快適に求人を検索いただけますので、ご利用ください。")
                .setPositiveButton("今すぐアップデート", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        // A new MyHelper is created for each tap, with this activity as the
                        // context.
                        new MyHelper().openGooglePlay(MainActivity.this);
                    }
                })
                .setNegativeButton("後で", null)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // 端末のBackキー無効化
                        return keyCode == KeyEvent.KEYCODE_BACK;
                    }
                })
                .show();
    }
}
