/*
 * Shows job search results for one query in two swipeable tabs, each a fragment built from the
 * query bundle mQuery, which this activity owns and hands out. The query changes through the
 * detail search screen (onActivityResult) or through fragment callbacks (didChangeQuery); each
 * change updates the navigation bar text and is pushed to the tab fragments through weakly held
 * SearchConditionListener references. The activity records each new query as history and as the
 * latest keyword and place in default shared preferences. It can store the query as a favorite
 * after confirmation, and it sends an analytics screen view named after the visible tab's fragment
 * class.
 */
package jp.co.obroto.hwsearch;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;

import jp.co.obroto.hwsearch.Interfaces.ChangeSearchConditionListener;
import jp.co.obroto.hwsearch.Interfaces.SearchConditionListener;
import jp.co.obroto.hwsearch.Interfaces.SearchResultListener;
import jp.co.obroto.hwsearch.data.FirebaseEventType;
import jp.co.obroto.hwsearch.data.SharedPreferencesKeyType;
import jp.co.obroto.hwsearch.helper.FirebaseLogging;
import jp.co.obroto.hwsearch.helper.HWApplication;
import jp.co.obroto.hwsearch.helper.MyHelper;
import jp.co.obroto.hwsearch.helper.RequestReviewManager;
import jp.co.obroto.hwsearch.model.FavoriteQuery;
import jp.co.obroto.hwsearch.model.History;
import jp.co.obroto.hwsearch.model.JobOffer;
import jp.co.obroto.hwsearch.model.Query;

/**
 * Implements the SearchResultListener and ChangeSearchConditionListener callbacks; its handlers
 * start job detail screens, forward analytics events and take in query changes that arrive with
 * the index of the tab that made them.
 */
public class SearchResultActivity extends AppCompatActivity
        implements SearchResultListener, ChangeSearchConditionListener {

    /**
     * The query of this screen; onCreate always sets it from the intent extras or the saved state
     * before use.
     */
    private Bundle mQuery = new Bundle();

    /**
     * mQuery is stored under this key in onSaveInstanceState and read back in onCreate, so a
     * recreated screen keeps a query changed after launch instead of falling back to the intent
     * extras.
     */
    private static final String INSTANCE_STATE_KEY_QUERY = "instanceStateKeyQuery";

    /**
     * onActivityResult acts only on this request code, and only when the result is RESULT_OK.
     */
    private static final int REQ_CODE_DETAIL_SEARCH = 1;
    /**
     * Tab positions, used by the adapter, the tab titles, the page callback and the query routing
     * alike.
     */
    private static final int HW_FRAGMENT_INDEX = 0;
    private static final int STANBY_FRAGMENT_INDEX = 1;
    /**
     * Derived as 1 + 1 = 2, the adapter's fixed item count.
     */
    private static final int FRAGMENT_COUNT = STANBY_FRAGMENT_INDEX + 1;

    /**
     * Both createFragment and onAttachFragment set these. Being weak, they do not keep a fragment
     * from being collected, so every use checks the reference and its referent for null.
     */
    private WeakReference<SearchConditionListener> hwListener;
    private WeakReference<SearchConditionListener> stanbyListener;

    private ViewPager2 mViewPager;
    private CoordinatorLayout mBaseLayout;
    private TextView mSearchNavigationBarTextView;
    /**
     * onRestart sets this after it has sent a screen view, so the onStart that follows skips its
     * own send and clears the flag; a first start sends from onStart instead.
     */
    private boolean mOnRestartFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A saved query from a recreated instance replaces these extras just below.
        mQuery = getIntent().getExtras();
        if (savedInstanceState != null && savedInstanceState.containsKey(INSTANCE_STATE_KEY_QUERY)) {
            Bundle query = savedInstanceState.getBundle(INSTANCE_STATE_KEY_QUERY);
            if (query != null) {
                mQuery = query;
            }
        }

        mBaseLayout = findViewById(R.id.main_content);

        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(this);
        mViewPager = findViewById(R.id.search_result_container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // A tab that got a changed query with false in changeQuery can run it when the user
        // selects it later, through executeNewQueryIfNeeded. After that a screen view is sent for
        // the newly selected tab.
        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                switch (position) {
                    case HW_FRAGMENT_INDEX:
                        if (hwListener != null && hwListener.get() != null) {
                            hwListener.get().executeNewQueryIfNeeded();
                        }
                        break;
                    case STANBY_FRAGMENT_INDEX:
                        if (stanbyListener != null && stanbyListener.get() != null) {
                            stanbyListener.get().executeNewQueryIfNeeded();
                        }
                        break;
                }
                sendGoogleAnalytics();
            }
        });

        TabLayout tabs = findViewById(R.id.tabs);
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(
                tabs, mViewPager, (tab, position) -> {
            // Position 0 gets the hw title; any other position gets the stanby title.
            if (position == HW_FRAGMENT_INDEX) {
                tab.setText(R.string.hw_job_offers);
            } else {
                tab.setText(R.string.stanby_job_offers);
            }
        });
        tabLayoutMediator.attach();

        // Fragmentをキャッシュする数
        int pageLimit = tabs.getTabCount() - 1;
        // With two tabs the limit is 1, which keeps the unselected fragment alive so that both
        // listeners stay reachable. With a single tab the value would be 0, which ViewPager2
        // rejects, so the call is skipped.
        if (pageLimit > 0) {
            mViewPager.setOffscreenPageLimit(pageLimit);
        }

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_saved_search) {
                    saveQuery();
                }
                // Every menu item counts as handled here, even though only the saved search item
                // does anything.
                return true;
            }
        });

        LinearLayout searchNavigationBarLayout = findViewById(R.id.search_navigation_bar_layout);
        searchNavigationBarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), JobDetailSearchActivity.class);
                // Detail search starts from the current query; its result comes back with
                // REQ_CODE_DETAIL_SEARCH in onActivityResult.
                intent.putExtras(mQuery);
                startActivityForResult(intent, REQ_CODE_DETAIL_SEARCH);
            }
        });
        mSearchNavigationBarTextView = findViewById(R.id.search_navigation_bar_text_view);

        // A caller can pass isDisabledSaveHistory to open results without adding a history entry,
        // for example when it re-runs a stored query. A recreated screen has saved it already.
        boolean isDisabledSaveHistory = getIntent().getBooleanExtra("isDisabledSaveHistory", false);
        if (!isDisabledSaveHistory && savedInstanceState == null) {
            addQueryHistory();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_result, menu);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mOnRestartFlag) {
            mOnRestartFlag = false;
        } else {
            sendGoogleAnalytics();
        }

        if (mSearchNavigationBarTextView != null) {
            String displayedString = Query.displayedString(mQuery);
            // An empty display string leaves the bar's previous text as it was.
            if (!TextUtils.isEmpty(displayedString)) {
                mSearchNavigationBarTextView.setText(displayedString);
            }
        }

        RequestReviewManager.call(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        sendGoogleAnalytics();
        mOnRestartFlag = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(INSTANCE_STATE_KEY_QUERY, mQuery);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof SearchResultFragment) {
            SearchResultFragment searchResultFragment = (SearchResultFragment) fragment;
            hwListener = new WeakReference<>(searchResultFragment);

        } else if (fragment instanceof StandbyResultFragment) {
            StandbyResultFragment standbyResultFragment = (StandbyResultFragment) fragment;
            stanbyListener = new WeakReference<>(standbyResultFragment);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // The up button only finishes this activity and returns to whatever screen lies
            // beneath it.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            // A cancelled detail search leaves mQuery and both tabs unchanged.
            return;
        }

        if (requestCode == REQ_CODE_DETAIL_SEARCH) {
            // Both tabs get the new query, but only the visible tab gets true. A history entry is
            // then added for it, even when the launch intent disabled history.
            mQuery = data.getBundleExtra("detail_query");
            String displayedString = Query.displayedString(mQuery);
            if (!TextUtils.isEmpty(displayedString)) {
                mSearchNavigationBarTextView.setText(displayedString);
            }
            int currentItem = mViewPager.getCurrentItem();
            if (hwListener != null && hwListener.get() != null) {
                hwListener.get().changeQuery(mQuery, currentItem == HW_FRAGMENT_INDEX);
            }
            if (stanbyListener != null && stanbyListener.get() != null) {
                stanbyListener.get().changeQuery(mQuery, currentItem == STANBY_FRAGMENT_INDEX);
            }
            addQueryHistory();
        }
    }

    /**
     * Called only from the OK button of the save dialog; it stores mQuery as a favorite.
     */
    private void addQuery() {
        FavoriteQuery favoriteQuery = new FavoriteQuery(mQuery);
        favoriteQuery.save();
    }

    /**
     * Saves a history entry, then records keys k1 and k2 as the latest keyword and place; a
     * missing key is stored as "".
     */
    private void addQueryHistory() {
        History history = new History(mQuery);
        history.save();
        saveLatestSearchQuery(
                mQuery.containsKey("k1") ? mQuery.getString("k1") : "",
                mQuery.containsKey("k2") ? mQuery.getString("k2") : ""
        );
    }

    private void saveLatestSearchQuery(String keyword, String place) {
        Context context = HWApplication.getAppContext();
        // Without an application context only the preferences are skipped; the history entry has
        // already been saved.
        if (context == null) {
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Each value uses its own editor and commit, so both writes finish synchronously before
        // the method returns.
        pref.edit().putString(SharedPreferencesKeyType.LATEST_SEARCH_KEYWORD.keyString(), keyword).commit();
        pref.edit().putString(SharedPreferencesKeyType.LATEST_SEARCH_PLACE.keyString(), place).commit();
    }

    @Override
    public void didChangeQuery(Bundle query, int currentItem) {
        mQuery = query;
        String displayedString = Query.displayedString(mQuery);
        if (!TextUtils.isEmpty(displayedString)) {
            mSearchNavigationBarTextView.setText(displayedString);
        }
        switch (currentItem) {
            case HW_FRAGMENT_INDEX:
                if (hwListener != null && hwListener.get() != null) {
                    hwListener.get().changeQuery(mQuery, true);
                }
                break;
            case STANBY_FRAGMENT_INDEX:
                if (stanbyListener != null && stanbyListener.get() != null) {
                    stanbyListener.get().changeQuery(mQuery, true);
                }
                break;
        }
    }

    /**
     * Creates the two tab fragments on demand from whatever mQuery holds at that moment.
     */
    public class SectionsPagerAdapter extends FragmentStateAdapter {

        public SectionsPagerAdapter(FragmentActivity activity) {
            super(activity);
        }

        @Override
        public Fragment createFragment(int position) {
            // Position 0 gives the hw results fragment and any other position the stanby one. Each
            // creation replaces the matching listener reference.
            if (position == HW_FRAGMENT_INDEX) {
                SearchResultFragment fragment = SearchResultFragment.newInstance(mQuery);
                hwListener = new WeakReference<>(fragment);
                return fragment;
            } else {
                StandbyResultFragment stanbyFragment = StandbyResultFragment.newInstance(mQuery);
                stanbyListener = new WeakReference<>(stanbyFragment);
                return stanbyFragment;
            }
        }

        @Override
        public int getItemCount() {
            return FRAGMENT_COUNT;
        }
    }

    /**
     * An empty summary means no parameter has a value, so a snackbar is shown instead of the
     * dialog.
     */
    private void saveQuery() {
        String message = confirmMessage();

        // 検索条件が設定されていない場合
        if (message.equals("")) {
            MyHelper.snackbar(mBaseLayout, null, R.string.no_condition_selected);
        } else {
            // The summary is wrapped in a Japanese sentence and shown as the dialog message;
            // pressing OK stores the favorite and logs a Firebase event.
            message = "現在「" + message + "」で検索しています";
            new AlertDialog.Builder(this)
                    .setTitle("検索条件を保存")
                    .setMessage(message)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addQuery();
                            FirebaseLogging.getInstance().send(FirebaseEventType.SAVED_CONDITION_ADDED);
                        }
                    })
                    .setNegativeButton("キャンセル", null)
                    .show();
        }
    }

    /**
     * Walks the key-to-unit map from JobOffer.getParametersWithSuffix in its iteration order and
     * joins each non-empty query value plus its unit with "、". For example, values "a" and "b"
     * whose units are "x" and "" give "ax、b".
     */
    private String confirmMessage() {
        String message = "";
        Map<String, String> mapParameters = JobOffer.getParametersWithSuffix();
        String key;
        String unit;

        for (Map.Entry<String, String> entry : mapParameters.entrySet()) {
            key = entry.getKey();
            unit = entry.getValue();

            if (mQuery.getString(key) != null && !mQuery.getString(key).isEmpty()) {

                if (!message.equals("")) {
                    message = message + "、";
                }

                // The cn value is parsed as an int and grouped for the default locale, so "12000"
                // becomes "12,000" followed by the unit. A non-numeric value makes parseInt throw
                // NumberFormatException.
                if (key.equals("cn")) {
                    message = message + String.format(Locale.getDefault(),
                            "%,d", Integer.parseInt(mQuery.getString(key))) + unit;
                } else {
                    message = message + mQuery.getString(key) + unit;
                }
            }
        }

        return message;
    }

    /**
     * The screen name comes from the fragment held for the current tab, and it is empty when none
     * is held.
     */
    private String currentFragmentName() {
        Fragment fragment;
        int currentItem = mViewPager.getCurrentItem();
        switch (currentItem) {
            case HW_FRAGMENT_INDEX:
                fragment = hwListener != null ? (Fragment) hwListener.get() : null;
                break;
            case STANBY_FRAGMENT_INDEX:
                fragment = stanbyListener != null ? (Fragment) stanbyListener.get() : null;
                break;
            default:
                return "";
        }

        if (fragment != null) {
            // sendGoogleAnalytics compares this simple class name against the two fragment class
            // names.
            return fragment.getClass().getSimpleName();
        } else {
            return "";
        }
    }

    @Override
    public void showJobDetail(Intent intent) {
        startActivity(intent);
        RequestReviewManager.countUp(this);
    }

    @Override
    public void sendGoogleAnalyticsEvent(String category, String action, String label) {
        // Sends the event on the application's default tracker with the given category, action and
        // label.
        Tracker t = ((HWApplication) getApplication()).getDefaultTracker();
        t.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    private void sendGoogleAnalytics() {
        String screenName = currentFragmentName();
        // An empty name, as when no fragment is held for the current tab, matches neither class
        // name, so no screen view is sent. The screen name set here stays on the shared tracker
        // for later hits.
        if (screenName.equals("SearchResultFragment") || screenName.equals("StandbyResultFragment")) {
            Tracker tracker = ((HWApplication) getApplication()).getDefaultTracker();
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

}
