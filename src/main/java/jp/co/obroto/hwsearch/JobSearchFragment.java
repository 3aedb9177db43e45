/*
 * Drives a job search home screen with keyword and place fields, a recent-history list, a keyword
 * ranking list and popular-condition chips; each of these ends by starting a search or a related
 * activity with a Bundle of query parameters. onCreateView and onViewCreated find the views and
 * wire their listeners, then onStart refills the three lists from stored histories and remote
 * config each time the screen becomes visible. Soft keyboard handling is shared with the host
 * activity through the listener captured in onAttach. Views, adapters, the progress HUD and the
 * location manager are kept in fields so later callbacks and retryGetLocation can reach them.
 */
package jp.co.obroto.hwsearch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.flexbox.FlexboxLayout;
import com.kaopiz.kprogresshud.KProgressHUD;

import io.realm.RealmResults;

import java.util.ArrayList;

import jp.co.obroto.hwsearch.Interfaces.FragmentInteractionListener;
import jp.co.obroto.hwsearch.Interfaces.JobSearchAdapterCallback;
import jp.co.obroto.hwsearch.Interfaces.KeywordRankingAdapterCallback;
import jp.co.obroto.hwsearch.Interfaces.LocationResultListener;
import jp.co.obroto.hwsearch.data.FirebaseEventType;
import jp.co.obroto.hwsearch.data.SharedPreferencesKeyType;
import jp.co.obroto.hwsearch.databinding.ViewFlexboxPopularConditionItemBinding;
import jp.co.obroto.hwsearch.helper.FirebaseLogging;
import jp.co.obroto.hwsearch.helper.HWLocationManager;
import jp.co.obroto.hwsearch.helper.HWRemoteConfig;
import jp.co.obroto.hwsearch.helper.MyHelper;
import jp.co.obroto.hwsearch.model.History;
import jp.co.obroto.hwsearch.model.KeywordRanking;
import jp.co.obroto.hwsearch.model.PopularCondition;
import jp.co.obroto.hwsearch.model.Profile;

/**
 * Acts as the callback for both list adapters: they are built with this fragment, so it can size
 * their list views from reported content heights and can start a search from a Bundle they supply.
 */
public class JobSearchFragment extends Fragment implements JobSearchAdapterCallback, KeywordRankingAdapterCallback {
    /**
     * Host activity captured in onAttach and cleared in onDetach; every use is null-checked, so
     * keyboard requests made while detached are dropped.
     */
    private FragmentInteractionListener mListener;
    private JobSearchFragmentListViewAdapter mAdapter;
    private LinearLayout mHistoryLinearLayout;
    private ListView mListView;

    private InputMethodManager mInputMethodManager;
    private EditText k1;
    private EditText k2;
    private ImageView clearK1;
    private ImageView clearK2;

    /**
     * Query result for the recent-history list, fetched once in onCreateView and handed to the
     * history adapter; loadSearchHistories reads its size to decide whether the history section is
     * shown.
     */
    private RealmResults<History> histories;
    private RelativeLayout mProfileRegistrationSuggestionLayout;
    private Button mSearchButton;

    private LinearLayout mPopularConditionLayout;
    private FlexboxLayout mPopularConditionFlexboxLayout;
    private LinearLayout mKeywordRankingLayout;
    private ListView mKeywordRankingListView;
    private KeywordRankingListViewAdapter mKeywordRankingListViewAdapter;
    /**
     * Copy of the rankings last passed to showKeywordRankings; it is cleared and refilled on each
     * call, so it never holds entries from two calls.
     */
    private final ArrayList<KeywordRanking> mKeywordRankings = new ArrayList<>();
    /**
     * Spinner shown while the current location is resolved; it is created only in onViewCreated
     * and only when an activity is attached, so it can be null and every use checks it first.
     */
    private KProgressHUD mHud;

    /**
     * Both stay null until the location button is tapped; they are kept in fields so
     * retryGetLocation can rerun the same request with the same listener.
     */
    private HWLocationManager mHwLocationManager;
    private LocationResultListener mLocationResultListener;

    public static JobSearchFragment newInstance() {
        return new JobSearchFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Removes any views already in the container before this fragment's layout is inflated;
        // inflate is called with attachToParent false, so the returned view is not added here.
        if (container != null) container.removeAllViews();

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_job_search, container, false);

        mInputMethodManager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        mListView = v.findViewById(R.id.recent_search_history_list_view);
        mHistoryLinearLayout = v.findViewById(R.id.recent_search_history_linear_layout);
        mProfileRegistrationSuggestionLayout = v.findViewById(R.id.profile_registration_suggestion_layout);

        // The history adapter shares this result object, so loadSearchHistories and the adapter
        // see the same rows.
        histories = History.getAllHistories();
        mAdapter = new JobSearchFragmentListViewAdapter(requireContext(), this, this.histories);
        mListView.setAdapter(mAdapter);
        // Whenever the history data changes, the list view's height is fixed to the pixel height
        // the adapter reports; zero or negative heights are skipped, so an unmeasured adapter
        // leaves the previous height in place.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                int contentHeight = mAdapter.getContentHeight(); // pxの値
                if (contentHeight > 0) {
                    mListView.getLayoutParams().height = contentHeight;
                    mListView.requestLayout();
                }
            }
        });

        mKeywordRankingLayout = v.findViewById(R.id.keyword_ranking_layout);
        mKeywordRankingListView = v.findViewById(R.id.keyword_ranking_list_view);

        mPopularConditionLayout = v.findViewById(R.id.popular_condition_layout);
        mPopularConditionFlexboxLayout = v.findViewById(R.id.popular_condition_flexbox_layout);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // 検索ボタンのタップアクション
        mSearchButton = view.findViewById(R.id.button_search);
        // The normal search button is optional in the layout; when present, a tap runs the search
        // and then logs the event, and setLatestSearchCondition relies on this same listener
        // through performClick.
        if (mSearchButton != null) {
            mSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSearchResult(v);
                    FirebaseLogging.getInstance().send(FirebaseEventType.SEARCH_NORMAL_BUTTON_CLICKED);
                }
            });
        }

        // 詳細検索ボタンのタップアクション
        Button searchDetailButton = view.findViewById(R.id.button_detail_search);
        searchDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the detail search screen opens, so it is not left
                // raised over the new activity.
                hideSoftInput(v);
                showDetailSearch(v);
            }
        });

        // キーワード欄に関連したイベント実装
        k1 = view.findViewById(R.id.k1); // キーワード入力欄
        // The k1 block and the k2 block below wire the same pattern: a clear icon that empties the
        // field, a watcher that shows the icon only while there is text, a tap that asks the host
        // to show the keyboard, focus changes passed to the host, and Enter starting a search.
        if (k1 != null) {
            clearK1 = view.findViewById(R.id.clear_k1);
            if (clearK1 != null) {
                clearK1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The clear icon's listener also checks k1, since this callback runs long
                        // after the lookup; setting "" fires the watcher below, which hides the
                        // icon again.
                        if (k1 == null) return;

                        k1.setText("");
                    }
                });
            }

            k1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (clearK1 == null) return;

                    // Visibility follows the full new text length on every change, so typing one
                    // character shows the icon and deleting the last one hides it.
                    if (s.length() > 0) {
                        clearK1.setVisibility(View.VISIBLE);
                    } else {
                        clearK1.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // キーワード入力を選択したときの動き
            k1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSoftInput();
                }
            });

            k1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    onFocusEditText(v, hasFocus);
                }
            });

            // Enterキー検知処理
            k1.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    onClickSoftInputEnter(v, keyCode, event);
                    // Returning false leaves the key event unconsumed, so the EditText still
                    // handles Enter itself after the search has been started.
                    return false;
                }
            });
        }

        // 勤務地欄に関連したイベント実装
        k2 = view.findViewById(R.id.k2); // 勤務地入力欄
        if (k2 != null) {
            clearK2 = view.findViewById(R.id.clear_k2);

            if (clearK2 != null) {
                clearK2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (k2 == null) return;

                        k2.setText("");
                    }
                });
            }

            ImageView currentLocationButton = view.findViewById(R.id.k2_location);
            if (currentLocationButton != null) {
                // 現在地を取得して住所を転記
                currentLocationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new manager and listener are built on every tap and replace the
                        // previous ones, so retryGetLocation always repeats the most recent
                        // request.
                        mHwLocationManager = new HWLocationManager(getActivity());
                        mLocationResultListener = new LocationResultListener() {
                            @Override
                            public void onProgress(boolean isProgress) {
                                // Progress updates can arrive after the screen has gone; with no
                                // HUD, no activity or a finishing activity the update is ignored
                                // rather than showing or dismissing a dialog.
                                if (mHud == null || getActivity() == null || getActivity().isFinishing()) {
                                    return;
                                }
                                // The isShowing checks make repeated calls with the same flag
                                // harmless, so the HUD is shown once and dismissed once.
                                if (isProgress) {
                                    if (!mHud.isShowing()) {
                                        mHud.show();
                                    }
                                } else {
                                    if (mHud.isShowing()) {
                                        mHud.dismiss();
                                    }
                                }
                            }

                            @Override
                            public void onAddressResult(String address) {
                                // An empty or null address leaves whatever the user had already
                                // typed in the place field.
                                if (!TextUtils.isEmpty(address)) {
                                    k2.setText(address);
                                }
                            }
                        };
                        mHwLocationManager.getLocation(mLocationResultListener);
                    }
                });
            }

            k2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (clearK2 == null) return;

                    if (s.length() > 0) {
                        clearK2.setVisibility(View.VISIBLE);
                    } else {
                        clearK2.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // 勤務地(k2)入力を選択したときの動き
            k2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSoftInput();
                }
            });

            k2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    onFocusEditText(v, hasFocus);
                }
            });

            // Enterキー検知処理
            k2.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    onClickSoftInputEnter(v, keyCode, event);
                    return false;
                }
            });
        }

        // キーワード入力ヒント文字列領域のタップ動き
        view.findViewById(R.id.text_k1a).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(v);
            }
        });
        view.findViewById(R.id.text_k1b).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(v);
            }
        });

        // 勤務地入力ヒント文字列領域のタップ動き
        view.findViewById(R.id.text_k2a).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(v);
            }
        });
        view.findViewById(R.id.text_k2b).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(v);
            }
        });

        // 検索履歴一覧ボタンのアクション
        view.findViewById(R.id.button_search_history_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchHistoryList(v);
            }
        });

        // おすすめ求人一覧開くボタンのアクション
        RelativeLayout recommendSearchLayout = view.findViewById(R.id.recommendation_search_layout);
        // The recommendation tile passes false, so the event is logged and an invalid profile
        // produces an error dialog instead of being skipped silently.
        recommendSearchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRecommendedJobResult(false);
            }
        });

        // プロフィール登録ボタンのアクション
        Button profileRegistrationButton = view.findViewById(R.id.button_profile_registration_suggestion);
        profileRegistrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProfile();
                FirebaseLogging.getInstance().send(FirebaseEventType.HOME_PROFILE_REGISTRATION_CLICKED);
            }
        });

        // The HUD is only built here, after the views exist, and only when an activity is
        // attached; location progress callbacks check for null before using it.
        if (getActivity() != null) {
            mHud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorBackgroundBase));
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FragmentInteractionListener; any other context fails immediately
        // with a RuntimeException instead of failing later on a keyboard request.
        if (context instanceof FragmentInteractionListener) {
            mListener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // All three sections are rebuilt on every start, so returning from a search shows new
        // history rows and the latest remote config lists.
        loadSearchHistories();
        loadKeywordRanking();
        loadPopularCondition();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing here keeps the spinner from staying on screen while the fragment is stopped,
        // even if a location request is still running.
        if (mHud != null && mHud.isShowing()) {
            mHud.dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The suggestion layout is only ever hidden here, never shown again, so once a valid
        // profile has been seen on a resume the suggestion stays gone for this view.
        if (Profile.isProfileValid()) {
            if (mProfileRegistrationSuggestionLayout != null) {
                mProfileRegistrationSuggestionLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reruns the last location request; before the location button has been tapped both fields are
     * null and the call does nothing.
     */
    void retryGetLocation() {
        if (mHwLocationManager != null && mLocationResultListener != null) {
            mHwLocationManager.getLocation(mLocationResultListener);
        }
    }

    /**
     * skipLogging works as a silent mode: with a valid profile it only suppresses the event, and
     * with an invalid profile it returns without showing the error dialog.
     */
    void openRecommendedJobResult(boolean skipLogging) {
        if (Profile.isProfileValid()) {
            // The search parameters come entirely from the stored profile's generated query, with
            // nothing read from the text fields.
            Bundle query = Profile.getCurrentUserProfile().generateQuery();
            Intent intent = new Intent(getActivity(), RecommendSearchResultActivity.class);
            intent.putExtras(query);
            startActivity(intent);
            if (!skipLogging) {
                FirebaseLogging.getInstance().send(FirebaseEventType.SEARCH_PROFILE_RECOMMEND_CLICKED);
            }
        } else {
            if (skipLogging) {
                // プロフィールが無効の場合はスキップする
                return;
            }
            FragmentActivity fragmentActivity = getActivity();
            // The dialog needs an activity, so a detached fragment simply does nothing.
            if (fragmentActivity == null) return;
            new AlertDialog.Builder(fragmentActivity)
                    .setTitle(R.string.error_invalid_profile_title)
                    .setMessage(R.string.error_invalid_profile_message)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * Fills both fields from the last saved keyword and place; detached or missing values become
     * "" through the getters. With autoStart true, a search starts when either value is non-empty,
     * for example an empty keyword with a saved place still searches, and it runs through
     * performClick, so the normal search event is logged as well.
     */
    void setLatestSearchCondition(boolean autoStart) {
        String keyword = getKeywordFromSharedPreferences();
        String place = getPlaceFromSharedPreferences();
        if (k1 != null) {
            k1.setText(keyword);
        }
        if (k2 != null) {
            k2.setText(place);
        }
        // キーワード・勤務地のどちらかが入力されていたら自動検索する
        if (autoStart && (!keyword.isEmpty() || !place.isEmpty()) && mSearchButton != null) {
            mSearchButton.performClick();
        }
    }

    /**
     * A null or empty history result hides the whole section; otherwise the adapter is notified,
     * which also makes the observer registered in onCreateView resize the list view.
     */
    private void loadSearchHistories() {
        if (histories != null && histories.size() > 0) {
            mHistoryLinearLayout.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        } else {
            mHistoryLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Ranks follow the order of the remote config list starting at 1, so a list of three words
     * becomes ranks 1, 2 and 3 in that order; an empty list makes showKeywordRankings hide the
     * section.
     */
    private void loadKeywordRanking() {
        ArrayList<KeywordRanking> array = new ArrayList<>();
        int rank = 1;
        for (String word : HWRemoteConfig.getInstance().getKeywordRankings()) {
            KeywordRanking ranking = new KeywordRanking(rank, word);
            array.add(ranking);
            rank++;
        }

        this.showKeywordRankings(array);
    }

    private void loadPopularCondition() {
        ArrayList<PopularCondition> array = new ArrayList<>();
        // Each remote config word becomes one condition tied to the single parameter key "k1".
        for (String word : HWRemoteConfig.getInstance().getPopularConditions()) {
            PopularCondition condition = new PopularCondition(word, "k1");
            array.add(condition);
        }
        this.showPopularConditions(array);
    }

    private void showDetailSearch(View v) {
        Intent intent = new Intent(requireContext(), JobDetailSearchActivity.class);
        startActivity(intent);
    }

    /**
     * Both fields must exist; their text is passed through removeSpecialCharacters, and a value
     * that ends up empty is left out of the bundle instead of being sent as "".
     */
    private void showSearchResult(View v) {
        if (k1 == null || k2 == null) return;

        String k1Str = MyHelper.removeSpecialCharacters(k1.getText().toString());
        String k2Str = MyHelper.removeSpecialCharacters(k2.getText().toString());

        // intentパラメータ生成
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(k1Str)) {
            bundle.putString("k1", k1Str);
        }

        if (!TextUtils.isEmpty(k2Str)) {
            bundle.putString("k2", k2Str);
        }

        // 勤務地が省略不可の場合は、勤務地が入力されているか否かを判定する
        if (HWRemoteConfig.getInstance().getRequirePlaceInSearching() && !bundle.containsKey("k2")) {
            new AlertDialog.Builder(requireActivity())
                    .setTitle(R.string.error_no_place_in_searching)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return;
        }

        // パラメータの必須チェック
        if (!bundle.containsKey("k1") && !bundle.containsKey("k2")) {
            new AlertDialog.Builder(requireActivity())
                    .setTitle("キーワードまたは勤務地を入力してください。")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        // The keyboard is hidden only after validation passes, so it stays up while an error
        // dialog is shown.
        mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        Intent intent = new Intent(requireContext(), SearchResultActivity.class);
        intent.putExtras(bundle);
        this.startActivity(intent);
    }

    // 履歴ボタンが押されたときの動き
    private void showSearchHistoryList(View v) {
        Intent intent = new Intent(requireContext(), SearchHistoryListActivity.class);
        this.startActivity(intent);
    }

    // キー入力を選択したときの動き
    private void showSoftInput() {
        if (mListener != null) {
            mListener.fragmentShowSoft();
        }
    }

    // フォーカスを外したときの処理
    private void hideSoftInput(View v) {
        // Requesting focus on the tapped view takes focus away from the text field after the
        // keyboard has been hidden, and the host is then told the keyboard is down.
        mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        v.requestFocus();

        if (mListener != null) {
            mListener.fragmentHideSoft();
        }
    }

    private void onFocusEditText(View v, boolean hasFocus) {
        if (mListener != null) {
            // The host receives the input method manager and the focused view, and decides what to
            // do with the keyboard.
            mListener.fragmentSoftKeyboardFocus(mInputMethodManager, v, hasFocus);
        }
    }

    // enterが押されたときに検索するメソッド
    private void onClickSoftInputEnter(View v, int keyCode, KeyEvent event) {
        // Only the key-down half of a press is handled, so one Enter press starts one search, not
        // two.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // 検索動き
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                showSearchResult(v);
            }
        }
    }

    /**
     * Called through the adapter callback interface with a pixel height; it applies the same
     * sizing as the history observer and ignores values of zero or less.
     */
    @Override
    public void didFinishLayoutWithContentHeight(int viewContentHeight) {
        if (viewContentHeight > 0) {
            mListView.getLayoutParams().height = viewContentHeight;
            mListView.requestLayout();
        }
    }

    @Override
    public void didFinishLayoutWithContentHeightForKeywordRanking(int viewContentHeight) {
        if (viewContentHeight > 0) {
            if (mKeywordRankingListView != null) {
                mKeywordRankingListView.getLayoutParams().height = viewContentHeight;
                mKeywordRankingListView.requestLayout();
            }
        }
    }

    /**
     * Without a ranking list view or with no entries the section is hidden; each call builds a new
     * adapter and registers a new resize observer on it, so the observer always reads the current
     * adapter.
     */
    public void showKeywordRankings(ArrayList<KeywordRanking> array) {
        if (mKeywordRankingListView == null || array.size() == 0) {
            mKeywordRankingLayout.setVisibility(View.GONE);
            return;
        }

        mKeywordRankingListViewAdapter = new KeywordRankingListViewAdapter(requireContext(), this, array);
        mKeywordRankingListView.setAdapter(mKeywordRankingListViewAdapter);
        mKeywordRankings.clear();
        mKeywordRankings.addAll(array);
        mKeywordRankingLayout.setVisibility(View.VISIBLE);
        mKeywordRankingListViewAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                int height = mKeywordRankingListViewAdapter.getContentHeight(); // pxの値
                if (height > 0) {
                    mKeywordRankingListView.getLayoutParams().height = height;
                    mKeywordRankingListView.requestLayout();
                }
            }
        });
        // Notifying the new adapter triggers the observer just registered, which sets the list
        // height; the history adapter is notified too, which runs its own resize observer.
        mKeywordRankingListViewAdapter.notifyDataSetChanged();
        mAdapter.notifyDataSetChanged();
    }

    public void showPopularConditions(ArrayList<PopularCondition> array) {
        FragmentActivity activity = getActivity();
        // Returns without changes when detached or when the section views are missing; an empty
        // list instead hides the whole section.
        if (activity == null || mPopularConditionLayout == null || mPopularConditionFlexboxLayout == null) {
            return;
        }

        if (array.size() == 0) {
            mPopularConditionLayout.setVisibility(View.GONE);
            return;
        }

        // Old chips are removed before new ones are inflated, so the repeated calls from onStart
        // do not add duplicate chips.
        mPopularConditionFlexboxLayout.removeAllViews();
        mPopularConditionLayout.setVisibility(View.VISIBLE);

        for (final PopularCondition popularCondition: array) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            // Inflating with attachToParent true adds each chip directly to the flexbox, in list
            // order.
            ViewFlexboxPopularConditionItemBinding binding = DataBindingUtil.inflate(inflater, R.layout.view_flexbox_popular_condition_item, mPopularConditionFlexboxLayout, true);
            binding.setK1(popularCondition.getConditionWord());
            binding.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped condition is resolved to its parameter keys, and the bundle
                    // always asks the result screen not to save this search to history.
                    PopularCondition condition = PopularCondition.getConditionWithParam(popularCondition);
                    Bundle bundle = new Bundle();
                    // 前回入力された勤務地をセット
                    if (getContext() != null) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                        String place = prefs.getString(SharedPreferencesKeyType.LATEST_SEARCH_PLACE.keyString(), "");
                        // Unlike the search button path, "k2" is put even when no place was saved,
                        // so the result screen may get an empty string here.
                        bundle.putString("k2", place);
                    }
                    bundle.putBoolean("isDisabledSaveHistory", true);
                    // Each known key puts a fixed label into the bundle, so "es_2" sends "パート"
                    // under "es"; every employment key writes the same "es" entry, so when several
                    // appear the last one processed wins, and unknown keys without the "an>="
                    // prefix are skipped.
                    for (String param: condition.getHwParamKeys()) {
                        switch (param) {
                            case "k1":
                                bundle.putString(param, condition.getConditionWord());
                                break;
                            case "es_0":
                                bundle.putString("es", "正社員");
                                break;
                            case "es_1":
                                bundle.putString("es", "短時間正社員");
                                break;
                            case "es_2":
                                bundle.putString("es", "パート");
                                break;
                            case "es_3":
                                bundle.putString("es", "アルバイト");
                                break;
                            case "es_4":
                                bundle.putString("es", "派遣社員");
                                break;
                            case "es_5":
                                bundle.putString("es", "契約社員など");
                                break;
                            case "koyo_ins":
                                bundle.putString(param, "雇用");
                                break;
                            case "rosai_ins":
                                bundle.putString(param, "労災");
                                break;
                            case "kenko_ins":
                                bundle.putString(param, "健康");
                                break;
                            case "kosai_ins":
                                bundle.putString(param, "公災");
                                break;
                            case "kosei_ins":
                                bundle.putString(param, "厚生");
                                break;
                            case "zk_ins":
                                bundle.putString(param, "財形");
                                break;
                            case "k_renew":
                                bundle.putString(param, "原則更新");
                                break;
                            case "k_renew_cond":
                                bundle.putString(param, "条件あり");
                                break;
                            case "k_renewable":
                                bundle.putString(param, "更新あり");
                                break;
                            case "live_in":
                                bundle.putString(param, "住込あり");
                                break;
                            case "ot":
                                bundle.putString(param, "時間外勤務なし");
                                break;
                            case "thu_off":
                                bundle.putString(param, "木");
                                break;
                            case "fri_off":
                                bundle.putString(param, "金");
                                break;
                            case "sat_off":
                                bundle.putString(param, "土");
                                break;
                            case "other_off":
                                bundle.putString(param, "その他");
                                break;
                            case "holiday_off":
                                bundle.putString(param, "祝日");
                                break;
                            case "mon_off":
                                bundle.putString(param, "月");
                                break;
                            case "tue_off":
                                bundle.putString(param, "火");
                                break;
                            case "wed_off":
                                bundle.putString(param, "水");
                                break;
                            case "sun_off":
                                bundle.putString(param, "日");
                                break;
                            case "nf":
                                bundle.putString(param, "年齢不問");
                                break;
                            case "gf":
                                bundle.putString(param, "学歴不問");
                                break;
                            case "mf":
                                bundle.putString(param, "資格・免許不要");
                                break;
                            case "kf":
                                bundle.putString(param, "経験不問");
                                break;
                            case "int_req":
                                bundle.putString(param, "面接");
                                break;
                            case "es_req":
                                bundle.putString(param, "書類選考");
                                break;
                            case "exam_req":
                                bundle.putString(param, "筆記試験");
                                break;
                            case "c_pension":
                                bundle.putString(param, "企業年金");
                                break;
                            case "ret_fee":
                                bundle.putString(param, "退職金制度");
                                break;
                            case "ret_aid":
                                bundle.putString(param, "退職金共済");
                                break;
                            case "bonus":
                                bundle.putString(param, "賞与あり");
                                break;
                            case "mc":
                                bundle.putString(param, "マイカー通勤可");
                                break;
                            case "sgl_res":
                                bundle.putString(param, "単身用あり");
                                break;
                            case "fam_res":
                                bundle.putString(param, "世帯用あり");
                                break;
                            case "no_transfer":
                                bundle.putString(param, "転勤なし");
                                break;
                            default:
                                // Removing the prefix turns a key such as "an>=20" into "20",
                                // which is sent under "an" as a string.
                                if (param.startsWith("an>=")) {
                                    try {
                                        bundle.putString("an", param.replace("an>=", ""));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                        }
                    }

                    Intent intent = new Intent(getContext(), SearchResultActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);

                    Bundle params = new Bundle();
                    params.putString("condition", condition.getConditionWord());
                    // The event carries the tapped condition's word, so each chip's taps can be
                    // counted separately.
                    FirebaseLogging.sendWithParams(FirebaseEventType.HOME_SELECT_POPULAR_CONDITION, params);
                }
            });
        }
    }

    /**
     * Returns "" when the fragment is detached or nothing has been saved under the latest-keyword
     * key in the default preferences.
     */
    private String getKeywordFromSharedPreferences() {
        FragmentActivity activity = getActivity();
        if (activity == null) return "";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        return prefs.getString(SharedPreferencesKeyType.LATEST_SEARCH_KEYWORD.keyString(), "");
    }

    /**
     * Same pattern as the keyword getter, reading the latest-place key; the popular-condition
     * chips read the same key on their own.
     */
    private String getPlaceFromSharedPreferences() {
        FragmentActivity activity = getActivity();
        if (activity == null) return "";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        return prefs.getString(SharedPreferencesKeyType.LATEST_SEARCH_PLACE.keyString(), "");
    }

    @Override
    public void showSearchResult(@Nullable Bundle params) {
        if (params == null) {
            return;
        }

        Intent intent = new Intent(requireContext(), SearchResultActivity.class);
        intent.putExtras(params);
        this.startActivity(intent);
    }

    // プロフィール画面に遷移するメソッド
    private void showProfile() {
        Intent intent = new Intent(requireContext(), ProfileActivity.class);
        this.startActivity(intent);
    }
}
