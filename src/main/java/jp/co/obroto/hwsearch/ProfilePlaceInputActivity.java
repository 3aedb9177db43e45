/*
 * Lets the user pick up to five desired work places, switching one list view between the chosen
 * places and paged search results for the text typed in detailK2. Typing, the Enter key or a
 * location lookup feed startSearching, which enters edit mode and calls fetch; its reply fills
 * searchResultPlaces, and scrolling to the end asks for the next page. The adapter calls back
 * didSelectPlace or didRemovePlace, which update desiredPlaceIds and desiredPlaces together, and
 * setupEditTools then re-checks the limit. changeMode is where the adapter's list is swapped, and
 * the home button returns desiredPlaceIds to the caller.
 */
package jp.co.obroto.hwsearch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;

import jp.co.obroto.hwsearch.Interfaces.LocationResultListener;
import jp.co.obroto.hwsearch.data.TaskResult;
import jp.co.obroto.hwsearch.helper.HWLocationManager;
import jp.co.obroto.hwsearch.model.Place;
import jp.co.obroto.hwsearch.model.PlaceApiResult;
import jp.co.obroto.hwsearch.server.ApiCallback;
import jp.co.obroto.hwsearch.server.ApiCallbackInterface;
import jp.co.obroto.hwsearch.server.Apis;

public class ProfilePlaceInputActivity extends AppCompatActivity implements ProfilePlaceInputAdapterCallback {
    /**
     * desiredPlaceIds and desiredPlaces are kept in step: each add or remove in this class touches
     * both, so the ids returned by finishWithPlaces match the list shown.
     */
    private final ArrayList<String> desiredPlaceIds = new ArrayList<>();
    private final ArrayList<Place> desiredPlaces = new ArrayList<>();
    /**
     * Accumulates the pages of the current query; it is cleared when a first page arrives or the
     * query becomes empty.
     */
    private final ArrayList<Place> searchResultPlaces = new ArrayList<>();

    private ProfilePlaceInputListViewAdapter mAdapter;

    /**
     * True while the list shows search results; false while it shows the chosen places with remove
     * buttons.
     */
    private boolean isEditMode = false;

    /**
     * The query last sent; startSearching compares against it so the same text does not start a
     * second fetch.
     */
    private String searchText = "";

    /**
     * 1-based page sent to the API; reset to 1 for each new query and raised by one per
     * end-of-list scroll.
     */
    private int pagingNumber = 1;
    private static final int MAX_DESIRED_PLACE_NUM = 5;

    /**
     * fetchedAllPlaces is set once a later page comes back empty or with an error, stopping
     * further fetches for that query; isNewDataLoading keeps the scroll listener from requesting
     * another page while one is pending.
     */
    private boolean fetchedAllPlaces = false;
    private boolean isNewDataLoading = false;

    /**
     * Set just before changeMode clears the text so the resulting afterTextChanged does not start
     * a search and flip back into edit mode; it covers exactly one change.
     */
    private boolean shouldSkipEditTextChange = false;

    private ApiCallbackInterface<PlaceApiResult> fetchApiDelegate;

    private TextView listTitleTextView;
    private EditText detailK2;
    private ImageView clearDetailK2;

    private ImageView detailK2Location;
    private KProgressHUD mHud;
    private HWLocationManager mHwLocationManager;

    private LocationResultListener mLocationResultListener;

    private InputMethodManager mInputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_place_input);

        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("希望の勤務地");

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        // The launching intent is expected to carry the current ids under "placeIds"; they are
        // resolved to Place objects through Place.getPlaces.
        ArrayList<String> currentDesiredPlaceIds = intent.getStringArrayListExtra("placeIds");

        desiredPlaceIds.clear();
        desiredPlaceIds.addAll(currentDesiredPlaceIds);

        String[] ids = new String[desiredPlaceIds.size()];
        ids = desiredPlaceIds.toArray(ids);

        desiredPlaces.clear();
        desiredPlaces.addAll(Place.getPlaces(ids));

        // The adapter holds desiredPlaces by reference, so later adds and removes on this list
        // show after notifyDataSetChanged without handing it a new list.
        mAdapter = new ProfilePlaceInputListViewAdapter(this, this, desiredPlaces, isEditMode);

        ListView listView = findViewById(R.id.places_list_view);
        listView.setAdapter(mAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging applies only to search results, and only once the list has been scrolled
                // away from the top.
                if (!isEditMode) { return; }
                if (firstVisibleItem == 0) { return; }
                if (visibleItemCount == 0) { return; }

                // 最後まで来たか判定
                if (firstVisibleItem + visibleItemCount == searchResultPlaces.size()) {
                    // Example: with 20 results, first visible 12 and 8 visible, the sum is 20, so
                    // page 2 is requested; this flag keeps repeated scroll events from asking for
                    // page 3 before page 2 arrives.
                    if (!isNewDataLoading) {
                        pagingNumber = pagingNumber + 1;
                        fetch();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        LinearLayout contentLayout = findViewById(R.id.content_layout);
        contentLayout.setOnClickListener(layout_onClick());

        listTitleTextView = findViewById(R.id.list_title_text_view);
        listTitleTextView.setOnClickListener(list_title_text_view_onClick());

        clearDetailK2 = findViewById(R.id.clear_detail_k2);
        clearDetailK2.setOnClickListener(clearDetailK2_onClick());

        detailK2Location = findViewById(R.id.detail_k2_location);
        detailK2Location.setOnClickListener(detailK2Location_onClick());

        detailK2 = findViewById(R.id.detailK2);
        detailK2.addTextChangedListener(detailK2_TextChanged());
        detailK2.setOnFocusChangeListener(detailK2_onFocusChageListener());
        detailK2.setOnKeyListener(detailK2_onKeyListener());

        detailK2.setOnClickListener(detailK2_onClick());

        // Enables or disables the input against the five-place limit for the places passed in.
        setupEditTools();

        mHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackgroundBase));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the progress spinner shown during a location lookup so it is not left open while
        // the activity is stopped.
        if(mHud != null && mHud.isShowing()){
            mHud.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns the chosen ids to the caller with RESULT_OK; the super call still runs
                // afterwards.
                finishWithPlaces();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void didSelectPlace(String placeId) {
        // Selection only applies to search results; a place already chosen is not added twice, and
        // whether or not anything was added the list returns to the chosen places with the search
        // text cleared.
        if (!isEditMode) { return; }

        Place place = Place.getPlace(placeId);
        if (place != null) {
            if (!desiredPlaces.contains(place)) {
                desiredPlaceIds.add(placeId);
                desiredPlaces.add(place);
                setupEditTools();
            }
        }
        changeMode(false);
    }

    @Override
    public void didRemovePlace(String placeId) {
        // Removal only applies in normal mode, where the rows are the chosen places;
        // setupEditTools re-enables input once the count drops below five.
        if (isEditMode) { return; }

        Place place = Place.getPlace(placeId);

        if (place != null) {
            if (desiredPlaces.contains(place)) {
                desiredPlaceIds.remove(placeId);
                desiredPlaces.remove(place);

                setupEditTools();
            }
        }
    }

    // -----
    // Private Func
    // -----
    // callback
    private View.OnClickListener layout_onClick() {
        return v -> hideSoftInput();
    }

    private View.OnClickListener list_title_text_view_onClick() {
        return v -> hideSoftInput();
    }

    private View.OnClickListener clearDetailK2_onClick() {
        return v -> {
            // Leaving edit mode clears the text and hides the keyboard, which is all the clear
            // button needs.
            if (detailK2 == null) { return; }
            changeMode(false);
        };
    }

    private TextWatcher detailK2_TextChanged() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (clearDetailK2 == null) { return; }
                // The clear button is shown only while there is text.
                if (s.length() > 0) {
                    clearDetailK2.setVisibility(View.VISIBLE);
                } else {
                    clearDetailK2.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every text change, including one written by the location lookup, starts a search
                // unless the flag was set; the flag is reset here so it never suppresses more than
                // one change.
                if (!shouldSkipEditTextChange) {
                    startSearching();
                }
                shouldSkipEditTextChange = false;
            }
        };
    }

    private View.OnFocusChangeListener detailK2_onFocusChageListener() {
        return (v, hasFocus) -> softKeyboardFocus(hasFocus);
    }

    private View.OnKeyListener detailK2_onKeyListener() {
        return (v, keyCode, event) -> {
            onClickSoftInputEnter(keyCode, event);
            // Returning false lets the EditText still handle the key itself.
            return false;
        };
    }

    private View.OnClickListener detailK2_onClick() {
        return v -> detailK2.setCursorVisible(true);
    }

    private View.OnClickListener detailK2Location_onClick() {
        return v -> {
            // A new manager and listener are created per tap; when an address comes back it is
            // written into detailK2, whose TextWatcher then starts a search for it.
            mHwLocationManager = new HWLocationManager(ProfilePlaceInputActivity.this);
            mLocationResultListener = new LocationResultListener() {
                @Override
                public void onProgress(boolean isInProgress) {
                    // The spinner is only created at the end of onCreate.
                    if (mHud == null) {
                        return;
                    }
                    if (isInProgress) {
                        mHud.show();
                    } else {
                        mHud.dismiss();
                    }
                }

                @Override
                public void onAddressResult(String result) {
                    // An empty or null address leaves the current text unchanged.
                    if (!TextUtils.isEmpty(result)) {
                        detailK2.setText(result);
                    }
                }
            };
            mHwLocationManager.getLocation(mLocationResultListener);
        };
    }

    private void hideSoftInput() {
        // Hiding the keyboard, clearing focus and hiding the cursor go together; detailK2_onClick
        // and softKeyboardFocus show the cursor again.
        mInputMethodManager.hideSoftInputFromWindow(detailK2.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        detailK2.clearFocus();
        detailK2.setCursorVisible(false);
    }

    private void softKeyboardFocus(boolean hasFocus) {
        if(hasFocus) {
            detailK2.setCursorVisible(true);
        } else {
            hideSoftInput();
        }
    }


    // ソフトキーボードのエンターアクション
    private void onClickSoftInputEnter(int keyCode, KeyEvent event) {
        // Acts on key down only, so one press of Enter searches once rather than again on key up.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            hideSoftInput();
            startSearching();
        }
    }

    private void startSearching() {
        // Always enters edit mode first, so even an empty query shows the search list, cleared.
        changeMode(true);

        String query = detailK2.getText().toString();

        if (TextUtils.isEmpty(query)) {
            searchText = "";
            searchResultPlaces.clear();
            mAdapter.notifyDataSetChanged();
            updateSearchResultListTitle();
        } else {
            // The same text twice, for example from both the TextWatcher and Enter, does not fetch
            // again; new text restarts at page 1 with paging unlocked.
            if(!searchText.equals(query)) {
                searchText = query;
                pagingNumber = 1;
                fetchedAllPlaces = false;
                fetch();
            }
        }
    }

    // Api
    private void fetch() {
        // Once the last page is reached, further end-of-list scrolls do nothing until
        // startSearching resets the flag for a new query.
        if (fetchedAllPlaces) { return; }
        isNewDataLoading = true;

        // A reply to an earlier query or page is dropped; the request for the current one is
        // still pending.
        final String query = searchText;
        final int page = pagingNumber;
        fetchApiDelegate = (result, data) -> {
            // Example: while page 1 for "Tokyo" is pending the user types "Tokyo S"; the older
            // reply's query no longer equals searchText, so it is ignored.
            if (!query.equals(searchText) || page != pagingNumber) { return; }
            // isNewDataLoading returns to false only inside this branch, after a current reply
            // that succeeded with data.
            if (result == TaskResult.SUCCESS && data != null) {
                if (TextUtils.isEmpty(data.error) && data.places.size() > 0) {
                    ArrayList<String> placeIds = data.savePlaces();
                    String[] ids = new String[placeIds.size()];
                    ids = placeIds.toArray(ids);

                    // Page 1 replaces the old results and later pages are appended; savePlaces
                    // returns the ids, which are then resolved through Place.getPlaces.
                    if (pagingNumber == 1) {
                        searchResultPlaces.clear();
                    }
                    searchResultPlaces.addAll(Place.getPlaces(ids));

                    mAdapter.notifyDataSetChanged();
                    updateSearchResultListTitle();
                } else {
                    // An empty or error page after the first marks the end of the results; on page
                    // 1 it means no match, so the list is emptied.
                    if (pagingNumber > 1) {
                        fetchedAllPlaces = true;
                    } else {
                        searchResultPlaces.clear();
                        mAdapter.notifyDataSetChanged();
                        updateSearchResultListTitle();
                    }
                }
                isNewDataLoading = false;
            }
        };

        // Sends the current searchText and pagingNumber, the same values captured above for the
        // stale-reply check.
        Apis.hwService().fetchPlaces(searchText, pagingNumber).enqueue(new ApiCallback<>(fetchApiDelegate));
    }

    // Change Function
    private void changeMode(boolean editMode) {
        // A repeat call with the same mode does nothing, so the text is not cleared twice and the
        // adapter is not reloaded.
        if (isEditMode == editMode) { return; }

        isEditMode = editMode;

        // Points the adapter at the list for the new mode rather than copying it.
        ArrayList<Place> data = editMode ? searchResultPlaces : desiredPlaces;
        mAdapter.changeMode(data, isEditMode);
        updateSearchResultListTitle();
        if (!isEditMode) {
            // Without the flag, clearing the text would fire afterTextChanged, call startSearching
            // and switch straight back into edit mode.
            shouldSkipEditTextChange = true;
            detailK2.setText("");
            hideSoftInput();
        }
    }

    private void updateSearchResultListTitle() {
        ArrayList<Place> data = isEditMode ? searchResultPlaces : desiredPlaces;
        // Shows the heading for the current mode only when its list has items; an empty list gets
        // an empty title.
        String title = data.size() > 0 ? getString(isEditMode ? R.string.profile_place_input_title_search_result :
                R.string.profile_place_input_title_places) : "";
        listTitleTextView.setText(title);
    }

    private void setupEditTools() {
        if (detailK2 == null || detailK2Location == null) { return; }
        // Example: with four places the field and location button stay enabled; adding a fifth
        // disables both, and removing one enables them again.
        if (desiredPlaces.size() < MAX_DESIRED_PLACE_NUM) {
            detailK2.setEnabled(true);
            detailK2Location.setEnabled(true);
        } else {
            detailK2.setEnabled(false);
            detailK2Location.setEnabled(false);
        }
    }

    // process complete
    private void finishWithPlaces() {
        // Sends back desiredPlaceIds in their current order, under the same "placeIds" key the
        // intent arrived with.
        Intent intent = new Intent();
        intent.putStringArrayListExtra("placeIds", desiredPlaceIds);
        setResult(RESULT_OK, intent);
        finish();
    }
}
