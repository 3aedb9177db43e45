/*
 * Builds a detailed job-search form, fills it from the launching intent's extras when there are
 * any, and turns the form into a query Bundle when the user searches. onCreate binds the views and
 * listeners and then calls setInitialConditions, which copies a Query built from the extras into
 * the widgets. onResume then calls setFirstData, which settles the salary-type boxes and whether
 * the amount field is enabled. A search, started from the button or by Enter in a text field, runs
 * showSearchResult. It builds the Bundle with query(), checks place, salary and age rules, and
 * then either starts SearchResultActivity or returns the Bundle as this activity's result. The
 * filter-day fields and the location helper with its listener are state shared by the dialog, the
 * permission callback and query().
 */
package jp.co.obroto.hwsearch;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.kaopiz.kprogresshud.KProgressHUD;

import jp.co.obroto.hwsearch.Interfaces.LocationResultListener;
import jp.co.obroto.hwsearch.data.FirebaseEventType;
import jp.co.obroto.hwsearch.helper.FirebaseLogging;
import jp.co.obroto.hwsearch.helper.HWLocationManager;
import jp.co.obroto.hwsearch.helper.HWRemoteConfig;
import jp.co.obroto.hwsearch.helper.MyHelper;
import jp.co.obroto.hwsearch.model.Query;

/**
 * The salary-type and employment-type check boxes act as single-choice groups through their click
 * handlers. query() sends the label text of each chosen box, so the layout strings are what
 * reaches the query.
 */
public class JobDetailSearchActivity extends AppCompatActivity {
    /**
     * Sent as k1. Its clear button, text watcher and keyboard handling are wired only when the
     * layout provides the field.
     */
    private EditText detailK1;
    /**
     * Sent as k2. The current-location button can also fill it with the address the location
     * helper reports.
     */
    private EditText detailK2;
    private ImageView clearDetailK1;
    private ImageView clearDetailK2;
    /**
     * Five boxes treated as one choice. The first four each select a salary type and enable
     * amountMinEditText; the fifth clears and disables that field (see resetCheckBoxChgn).
     */
    private CheckBox checkBoxChgn01;
    private CheckBox checkBoxChgn02;
    private CheckBox checkBoxChgn03;
    private CheckBox checkBoxChgn04;
    private CheckBox checkBoxChgn05;
    /**
     * Minimum amount. Its TextWatcher reformats it on every edit, and it is sent as cn only while
     * a salary-type box is checked.
     */
    private EditText amountMinEditText;

    /**
     * Employment-type boxes. After any click at most one stays checked, and it is possible for
     * none to be checked.
     */
    private CheckBox checkBoxKoyokeitai01;
    private CheckBox checkBoxKoyokeitai02;
    private CheckBox checkBoxKoyokeitai03;
    private CheckBox checkBoxKoyokeitai04;
    private CheckBox checkBoxKoyokeitai05;
    private CheckBox checkBoxKoyokeitai06;

    /**
     * Independent flags. Each checked box adds its own key to the query, with its label text as
     * the value.
     */
    private CheckBox nfCheckBox;
    private CheckBox gfCheckBox;
    private CheckBox kfCheckBox;
    private CheckBox mfCheckBox;
    private CheckBox mcCheckBox;
    private CheckBox otCheckBox;
    private CheckBox bonusCheckBox;
    private CheckBox noTransferCheckBox;
    private CheckBox liveInCheckBox;

    /**
     * Age bounds. query() always writes both, even when empty, and showSearchResult validates them
     * against 15..99.
     */
    private EditText ageMinEditText;
    private EditText ageMaxEditText;

    /**
     * Extras of the launching intent. When null, the form starts at its defaults and a search
     * opens SearchResultActivity. When non-null, its values fill the form and a search returns the
     * new query as this activity's result.
     */
    private Bundle mQuery;
    private InputMethodManager mInputMethodManager;
    /**
     * Spinner shown while a location lookup reports progress. It is created at the end of onCreate
     * and dismissed in onStop.
     */
    private KProgressHUD mHud;
    /**
     * Kept in a field, together with the listener below, so onRequestPermissionsResult can repeat
     * the last location request once permission is granted.
     */
    private HWLocationManager mHwLocationManager;
    private LocationResultListener mLocationResultListener;
    private LinearLayout scrollContentWrapperLayout;
    private LinearLayout moreConditionsLayout;
    /**
     * Built in onCreate but added to the scroll content only when moreConditionsLayout is tapped.
     * query() asks it for its conditions whether or not it has been added.
     */
    private JobDetailSearchMoreConditionsView moreConditionsView;
    /**
     * Caption shown only when the incoming query reports extra details through
     * Query.hasMoreDetails.
     */
    private TextView moreConditionsSubTextView;

    /**
     * Shows the label of the chosen new-offer or expire-date filter.
     */
    private TextView newExpireDaysTextView;
    /**
     * Index of the last item picked in the days dialog. 0 matches the dialog's first item; -1
     * marks a value restored from the incoming query, so that any pick counts as a change.
     */
    private int offerFilterIndex = 0;
    /**
     * After a dialog pick, at most one of these two day counts is non-zero. query() adds each one
     * only when it is positive.
     */
    private int newOfferFilterDays = 0;
    private int expireFilterDays = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_job_detail_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("詳細検索");
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // An intent without extras also leaves mQuery null, so the form keeps its defaults.
        final Intent intent = getIntent();
        if(intent != null) {
            mQuery = intent.getExtras();
        }

        mInputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);

        // The search button does no checking itself; validation and navigation both happen in
        // showSearchResult.
        findViewById(R.id.button_detail_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchResult(view);
            }
        });

        // The whole setup for this field is skipped if the layout lacks it. setInitialConditions
        // and query() also check it for null before use.
        detailK1 = findViewById(R.id.detailK1);
        if (detailK1 != null) {
            clearDetailK1 = findViewById(R.id.clear_detail_k1);
            if (clearDetailK1 != null) {
                clearDetailK1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (detailK1 == null) return;

                        detailK1.setText("");
                    }
                });
            }

            // Shows the clear button only while the field has text. Because onTextChanged also
            // fires for setText, text restored later by setInitialConditions shows the button as
            // well.
            detailK1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Clear textボタンの表示制御
                    if (clearDetailK1 == null) return;

                    if (s.length() > 0) {
                        clearDetailK1.setVisibility(View.VISIBLE);
                    } else {
                        clearDetailK1.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Losing focus hides the soft keyboard, so moving to a non-text control doesn't leave
            // it open.
            detailK1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    softKeyboardFocus(v, hasFocus);
                }
            });
            // Enter on key-down starts a search. Returning false still lets the field handle the
            // key itself.
            detailK1.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    onClickSoftInputEnter(view, keyCode, event);
                    return false;
                }
            });
        }

        detailK2 = findViewById(R.id.detailK2);
        if (detailK2 != null) {
            clearDetailK2 = findViewById(R.id.clear_detail_k2);
            if (clearDetailK2 != null) {
                clearDetailK2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (detailK2 == null) return;

                        detailK2.setText("");
                    }
                });
            }

            // Each tap builds a fresh HWLocationManager and listener and stores both in fields,
            // replacing any earlier pair. The permission callback then retries with the latest
            // pair.
            ImageView currentLocationButton = findViewById(R.id.detail_k2_location);
            if (currentLocationButton != null) {
                currentLocationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vIew) {
                        mHwLocationManager = new HWLocationManager(JobDetailSearchActivity.this);

                        mLocationResultListener = new LocationResultListener() {
                            @Override
                            public void onProgress(boolean show) {
                                // The HUD is used only while the activity is not finishing and
                                // after onCreate has created it. The isShowing checks keep
                                // repeated progress calls from showing or dismissing it twice.
                                if (mHud != null && !isFinishing()) {
                                    if (show) {
                                        if (!mHud.isShowing()) {
                                            mHud.show();
                                        }
                                    } else {
                                        if (mHud.isShowing()) {
                                            mHud.dismiss();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onAddressResult(String address) {
                                // An empty or null address leaves whatever the user typed in
                                // place.
                                if (!TextUtils.isEmpty(address)) {
                                    detailK2.setText(address);
                                }
                            }
                        };

                        mHwLocationManager.getLocation(mLocationResultListener);
                    }
                });
            }

            detailK2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Clear textボタンの表示制御
                    if (clearDetailK2 == null) return;

                    if (s.length() > 0) {
                        clearDetailK2.setVisibility(View.VISIBLE);
                    } else {
                        clearDetailK2.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            detailK2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    softKeyboardFocus(v, hasFocus);
                }
            });
            detailK2.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    onClickSoftInputEnter(view, keyCode, event);
                    return false;
                }
            });
        }

        // Tapping a title or label hides the keyboard and asks the tapped view for focus, which
        // takes focus away from the text field being edited.
        findViewById(R.id.text_k1a).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput(view);
            }
        });

        findViewById(R.id.text_k1b).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput(view);
            }
        });

        findViewById(R.id.text_k2a).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput(view);
            }
        });

        findViewById(R.id.text_k2b).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput(view);
            }
        });

        findViewById(R.id.chgn_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput(view);
            }
        });
        findViewById(R.id.amount_label_01).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput(view);
            }
        });

        // These five lookups assume the layout has all of the boxes. Unlike the text fields, they
        // are used below without a null check.
        checkBoxChgn01        = findViewById(R.id.chgn_01);
        checkBoxChgn02        = findViewById(R.id.chgn_02);
        checkBoxChgn03        = findViewById(R.id.chgn_03);
        checkBoxChgn04        = findViewById(R.id.chgn_04);
        checkBoxChgn05        = findViewById(R.id.chgn_05);
        // Each box passes its own position. resetCheckBoxChgn then checks that box and unchecks
        // the rest, so tapping the box that is already checked keeps it checked.
        checkBoxChgn01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetCheckBoxChgn(1);
            }
        });
        checkBoxChgn02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetCheckBoxChgn(2);
            }
        });
        checkBoxChgn03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetCheckBoxChgn(3);
            }
        });
        checkBoxChgn04.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetCheckBoxChgn(4);
            }
        });
        checkBoxChgn05.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetCheckBoxChgn(5);
            }
        });

        amountMinEditText = findViewById(R.id.amount_min);

        amountMinEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                softKeyboardFocus(v, hasFocus);
            }
        });
        amountMinEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                onClickSoftInputEnter(view, keyCode, event);

                return false;
            }
        });
        // Only afterTextChanged does any work here; it reformats the whole amount after each edit.
        amountMinEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The watcher removes itself before setText, because setText would otherwise call
                // afterTextChanged again and reformat without end. It is added back once the text
                // and cursor are set.
                amountMinEditText.removeTextChangedListener(this);

                String itemAmount = MyHelper.formatThreeDigitOfNumString(editable.toString());
                amountMinEditText.setText(itemAmount);
                // setText would leave the cursor at the start, so it is moved to the end of the
                // formatted text.
                amountMinEditText.setSelection(itemAmount.length());

                amountMinEditText.addTextChangedListener(this);
            }
        });

        newExpireDaysTextView = findViewById(R.id.new_expire_days_text_view);
        // Opens the dialog that sets newOfferFilterDays or expireFilterDays.
        newExpireDaysTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNewExpireDaysSelectionView();
            }
        });

        findViewById(R.id.koyokeitai_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput(view);
            }
        });

        checkBoxKoyokeitai01 = findViewById(R.id.koyokeitai_01);
        checkBoxKoyokeitai02 = findViewById(R.id.koyokeitai_02);
        checkBoxKoyokeitai03 = findViewById(R.id.koyokeitai_03);
        checkBoxKoyokeitai04 = findViewById(R.id.koyokeitai_04);
        checkBoxKoyokeitai05 = findViewById(R.id.koyokeitai_05);
        checkBoxKoyokeitai06 = findViewById(R.id.koyokeitai_06);

        // The click first toggles the box as usual; resetCheckBoxKoyokeitai then clears every
        // other box.
        checkBoxKoyokeitai01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetCheckBoxKoyokeitai(1);
            }
        });
        checkBoxKoyokeitai02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetCheckBoxKoyokeitai(2);
            }
        });
        checkBoxKoyokeitai03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetCheckBoxKoyokeitai(3);
            }
        });
        checkBoxKoyokeitai04.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetCheckBoxKoyokeitai(4);
            }
        });
        checkBoxKoyokeitai05.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetCheckBoxKoyokeitai(5);
            }
        });
        checkBoxKoyokeitai06.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetCheckBoxKoyokeitai(6);
            }
        });

        findViewById(R.id.kodawari_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput(view);
            }
        });
        findViewById(R.id.kodawari_label_01).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput(view);
            }
        });

        // Bound without null checks; setInitialConditions and query() both use these boxes
        // directly.
        nfCheckBox = findViewById(R.id.nf);
        gfCheckBox = findViewById(R.id.gf);
        kfCheckBox = findViewById(R.id.kf);
        mfCheckBox = findViewById(R.id.mf);
        mcCheckBox = findViewById(R.id.mc);
        otCheckBox = findViewById(R.id.ot);
        bonusCheckBox = findViewById(R.id.bonus);
        noTransferCheckBox = findViewById(R.id.no_transfer);
        liveInCheckBox = findViewById(R.id.live_in);

        findViewById(R.id.age_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput(view);
            }
        });
        findViewById(R.id.age_label_01).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput(view);
            }
        });
        findViewById(R.id.age_label_02).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput(view);
            }
        });

        // Same keyboard behaviour as the other text fields: Enter searches and losing focus hides
        // the keyboard.
        ageMinEditText = findViewById(R.id.age_min);
        ageMinEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                softKeyboardFocus(view, hasFocus);
            }
        });
        ageMinEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                onClickSoftInputEnter(view, keyCode, event);

                return false;
            }
        });
        ageMaxEditText = findViewById(R.id.age_max);
        ageMaxEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                softKeyboardFocus(view, hasFocus);
            }
        });
        ageMaxEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                onClickSoftInputEnter(view, keyCode, event);

                return false;
            }
        });

        scrollContentWrapperLayout = findViewById(R.id.scroll_content_wrapper_layout);

        // Created before setInitialConditions and given the incoming extras straight away, even
        // when they are null.
        moreConditionsView = new JobDetailSearchMoreConditionsView(this);
        moreConditionsView.setInitialConditions(mQuery);

        moreConditionsLayout = findViewById(R.id.more_conditions_layout);
        // Swaps the tap target for the full view inside the same container. Because the target is
        // removed, it can't be tapped again and the view is added only once.
        moreConditionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (moreConditionsView == null) return;

                // 積み上げる
                scrollContentWrapperLayout.removeView(moreConditionsLayout);
                scrollContentWrapperLayout.addView(moreConditionsView);
            }
        });
        moreConditionsSubTextView = findViewById(R.id.more_conditions_sub_text_view);

        // Runs after every view is bound and every listener is set, so the text watchers react to
        // the restored values.
        setInitialConditions();

        // The HUD is created last, so a location progress callback arriving before this point
        // would find mHud null and be skipped by its guard.
        mHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackgroundBase));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the first one after onCreate. This keeps the amount
        // field's enabled state matched to the checked salary-type box.
        setFirstData();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismisses a HUD left showing by an unfinished location lookup once the screen is no
        // longer visible.
        if (mHud != null && mHud.isShowing()) mHud.dismiss();
    }

    // Androidシステムバーの戻るボタン
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){

        // 「戻る」
        if( keyCode == KeyEvent.KEYCODE_BACK ){
            // Back finishes the activity without calling setResult, so a caller waiting for a
            // result receives the default canceled result.
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    // Toolbarの戻るボタン
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up button likewise finishes the activity without setting a result.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Only the location request code is handled; any other code does nothing after the
            // super call.
            case HWLocationManager.LOCATION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted: retry the pending location request
                    if (mHwLocationManager != null && mLocationResultListener != null) {
                        mHwLocationManager.getLocation(mLocationResultListener);
                    }
                }
                return;
            }
        }
    }

    /**
     * Hides the keyboard for the tapped view's window and moves focus to that view.
     */
    private void hideSoftInput(View view) {
        mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        view.requestFocus();
    }

    /**
     * Only a loss of focus hides the keyboard; gaining focus leaves showing the keyboard to the
     * system.
     */
    private void softKeyboardFocus(View v, boolean hasFocus) {
        if(!hasFocus) {
            mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Enter in any wired text field runs the same search as the search button, with that field
     * standing in for the clicked view.
     */
    private void onClickSoftInputEnter(View view, int keyCode, KeyEvent event) {
        // DOWN側のイベントに絞らないと2回呼ばれてしまう
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return;

        switch (keyCode) {

            case KeyEvent.KEYCODE_ENTER:
                showSearchResult(view);

                break;

            default:
                break;

        }
    }

    /**
     * Passing 0 keeps whichever salary-type box is already checked, or falls back to the fifth
     * when none is checked, and updates the amount field to match.
     */
    private void setFirstData() {
        // 初期選択
        resetCheckBoxChgn(0);
    }

    /**
     * Copies values from a Query built over mQuery into the form. Zero or empty values leave the
     * widgets as the layout defines them. With no extras, the method only hides the extra-details
     * caption.
     */
    private void setInitialConditions() {
        if (mQuery == null) {
            if (moreConditionsSubTextView != null) {
                moreConditionsSubTextView.setVisibility(View.GONE);
            }

            return;
        }

        // The Query is built here only to read values; query() builds the outgoing Bundle from the
        // widgets instead.
        Query query = new Query(mQuery);

        // k1
        if (detailK1 != null && !TextUtils.isEmpty(query.getKeyword())) {
            detailK1.setText(query.getKeyword());
        }
        // k2
        if (detailK2 != null && !TextUtils.isEmpty(query.getPlace())) {
            detailK2.setText(query.getPlace());
        }
        // ct
        if (checkBoxChgn01 != null && checkBoxChgn02 != null && checkBoxChgn03 != null && checkBoxChgn04 != null && checkBoxChgn05 != null) {
            // Maps the salary type to a box: 0 checks the first, 1 the second, 2 the third, 3 the
            // fourth, and any other value the fifth. For example, type 2 checks only
            // checkBoxChgn03.
            switch (query.getSalaryType()) {
                case 1:
                    checkBoxChgn01.setChecked(false);
                    checkBoxChgn02.setChecked(true);
                    checkBoxChgn03.setChecked(false);
                    checkBoxChgn04.setChecked(false);
                    checkBoxChgn05.setChecked(false);
                    break;
                case 2:
                    checkBoxChgn01.setChecked(false);
                    checkBoxChgn02.setChecked(false);
                    checkBoxChgn03.setChecked(true);
                    checkBoxChgn04.setChecked(false);
                    checkBoxChgn05.setChecked(false);
                    break;
                case 3:
                    checkBoxChgn01.setChecked(false);
                    checkBoxChgn02.setChecked(false);
                    checkBoxChgn03.setChecked(false);
                    checkBoxChgn04.setChecked(true);
                    checkBoxChgn05.setChecked(false);
                    break;
                case 0:
                    checkBoxChgn01.setChecked(true);
                    checkBoxChgn02.setChecked(false);
                    checkBoxChgn03.setChecked(false);
                    checkBoxChgn04.setChecked(false);
                    checkBoxChgn05.setChecked(false);
                    break;
                default:
                    checkBoxChgn01.setChecked(false);
                    checkBoxChgn02.setChecked(false);
                    checkBoxChgn03.setChecked(false);
                    checkBoxChgn04.setChecked(false);
                    checkBoxChgn05.setChecked(true);
                    break;
            }
        }
        // cn
        if (amountMinEditText != null && query.getSalaryType() != Query.SALARY_TYPE_NONE &&query.getSalaryMin() != 0) {
            // Restored only when the salary type is not Query.SALARY_TYPE_NONE and the minimum is
            // non-zero. The amount's text watcher then reformats the number as it is set.
            amountMinEditText.setText(String.valueOf(query.getSalaryMin()));
        }
        // new_expire_filter
        newOfferFilterDays = query.getNewOfferFilterDays();
        if (newOfferFilterDays > 0) {
            newExpireDaysTextView.setText("受理日から" + newOfferFilterDays + "日以内のみ");
            // -1 matches no item in the dialog, so the next pick is never skipped as unchanged.
            offerFilterIndex = -1;
        }
        expireFilterDays = query.getExpireFilterDays();
        if (expireFilterDays > 0) {
            newExpireDaysTextView.setText("掲載終了まで" + expireFilterDays + "日以内のみ");
            offerFilterIndex = -1;
        }
        // es
        if (checkBoxKoyokeitai01 != null && checkBoxKoyokeitai02 != null && checkBoxKoyokeitai03 != null && checkBoxKoyokeitai04 != null && checkBoxKoyokeitai05 != null && checkBoxKoyokeitai06 != null) {
            // Job type 0..5 checks the box numbered one higher, so 0 checks 01 and 5 checks 06.
            // Any other value leaves all six boxes as they are.
            switch (query.getJobType()) {
                case 1:
                    checkBoxKoyokeitai01.setChecked(false);
                    checkBoxKoyokeitai02.setChecked(true);
                    checkBoxKoyokeitai03.setChecked(false);
                    checkBoxKoyokeitai04.setChecked(false);
                    checkBoxKoyokeitai05.setChecked(false);
                    checkBoxKoyokeitai06.setChecked(false);
                    break;
                case 2:
                    checkBoxKoyokeitai01.setChecked(false);
                    checkBoxKoyokeitai02.setChecked(false);
                    checkBoxKoyokeitai03.setChecked(true);
                    checkBoxKoyokeitai04.setChecked(false);
                    checkBoxKoyokeitai05.setChecked(false);
                    checkBoxKoyokeitai06.setChecked(false);
                    break;
                case 3:
                    checkBoxKoyokeitai01.setChecked(false);
                    checkBoxKoyokeitai02.setChecked(false);
                    checkBoxKoyokeitai03.setChecked(false);
                    checkBoxKoyokeitai04.setChecked(true);
                    checkBoxKoyokeitai05.setChecked(false);
                    checkBoxKoyokeitai06.setChecked(false);
                    break;
                case 4:
                    checkBoxKoyokeitai01.setChecked(false);
                    checkBoxKoyokeitai02.setChecked(false);
                    checkBoxKoyokeitai03.setChecked(false);
                    checkBoxKoyokeitai04.setChecked(false);
                    checkBoxKoyokeitai05.setChecked(true);
                    checkBoxKoyokeitai06.setChecked(false);
                    break;
                case 5:
                    checkBoxKoyokeitai01.setChecked(false);
                    checkBoxKoyokeitai02.setChecked(false);
                    checkBoxKoyokeitai03.setChecked(false);
                    checkBoxKoyokeitai04.setChecked(false);
                    checkBoxKoyokeitai05.setChecked(false);
                    checkBoxKoyokeitai06.setChecked(true);
                    break;
                case 0:
                    checkBoxKoyokeitai01.setChecked(true);
                    checkBoxKoyokeitai02.setChecked(false);
                    checkBoxKoyokeitai03.setChecked(false);
                    checkBoxKoyokeitai04.setChecked(false);
                    checkBoxKoyokeitai05.setChecked(false);
                    checkBoxKoyokeitai06.setChecked(false);
                    break;
                default:
                    break;
            }
        }
        // nf
        if (query.getNoAge() != 0) {
            nfCheckBox.setChecked(true);
        }
        // gf
        if (query.getNoAcademic() != 0) {
            gfCheckBox.setChecked(true);
        }
        // kf
        if (query.getNoExp() != 0) {
            kfCheckBox.setChecked(true);
        }
        // mf
        if (query.getNoLicense() != 0) {
            mfCheckBox.setChecked(true);
        }
        // mc
        if (query.getMyCar() != 0) {
            mcCheckBox.setChecked(true);
        }
        // ot
        if (query.getNoOvertime() != 0) {
            otCheckBox.setChecked(true);
        }
        // bonus
        if (query.getBonus() != 0) {
            bonusCheckBox.setChecked(true);
        }
        // no_transfer
        if (query.getNoTransfer() != 0) {
            noTransferCheckBox.setChecked(true);
        }
        // live_in
        if (query.getLiveIn() != 0) {
            liveInCheckBox.setChecked(true);
        }
        // an（年齢下限）
        if (query.getAgeMin() != 0) {
            ageMinEditText.setText(String.valueOf(query.getAgeMin()));
        }
        // ax（年齢上限）
        if (query.getAgeMax() != 0) {
            ageMaxEditText.setText(String.valueOf(query.getAgeMax()));
        }
        // その他の設定項目の再描画
        if (moreConditionsView != null) {
            // The extra conditions view is given the same extras again before the caption is
            // updated.
            moreConditionsView.setInitialConditions(mQuery);
        }
        if (moreConditionsSubTextView != null) {
            // The caption tells the user that conditions beyond this form are set, even while the
            // extra view is still collapsed.
            boolean hasMoreDetails = query.hasMoreDetails();

            moreConditionsSubTextView.setVisibility(hasMoreDetails ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The dialog's item index drives both the label text and which filter field gets the day
     * count.
     */
    private void showNewExpireDaysSelectionView() {
        final String[] items = {
                "すべて",
                "受理日から3日以内のみ",
                "受理日から5日以内のみ",
                "受理日から10日以内のみ",
                "受理日から30日以内のみ",
                "掲載終了まで1日以内のみ",
                "掲載終了まで7日以内のみ",
                "掲載終了まで14日以内のみ",
        };
        // Parallel to items: days[which] is the day count for items[which]. For example, which 6
        // gives expireFilterDays 7 and newOfferFilterDays 0.
        final int days[] = {
                0, 3, 5, 10, 30, 1, 7, 14
        };

        new AlertDialog.Builder(this, R.style.OfferFilterAlertDialogStyle)
                .setTitle("新着日数や掲載終了までの日数を選択してください。")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking the item already chosen changes nothing. With offerFilterIndex
                        // at its initial 0, picking the first item returns here.
                        if (offerFilterIndex == which) {// 変更なし
                            return ;
                        }

                        offerFilterIndex = which;

                        String title = "";

                        // Items 1 to 4 set a new-offer limit and items 5 to 7 set an expire limit.
                        // Each branch zeroes the other field, so at most one filter is active
                        // after a pick.
                        switch (which) {
                            case 0:
                                // The first item's label comes from a string resource rather than
                                // from items[0].
                                title = getString(R.string.all);
                                newOfferFilterDays = 0;
                                expireFilterDays = 0;
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                title = items[which];
                                newOfferFilterDays = days[which];
                                expireFilterDays = 0;
                                break;
                            case 5:
                            case 6:
                            case 7:
                                title = items[which];
                                newOfferFilterDays = 0;
                                expireFilterDays = days[which];
                                break;
                            default:
                                title = "";
                                break;
                        }

                        newExpireDaysTextView.setText(title);
                    }
                }).show();
    }

    /**
     * Checks run in a fixed order: place or keyword first, then salary, then ages. The first
     * failure shows a dialog and returns without leaving the screen.
     */
    private void showSearchResult(View view) {
        Bundle queryBundle = query();

        // 一番最初にエラーハンドリングの有効なON/OFFを判定
        HWRemoteConfig remoteConfig = HWRemoteConfig.getInstance();
        // Remote config decides whether a place is required. query() puts k1 and k2 only when they
        // are non-empty, so containsKey here tests for real input.
        boolean isRequirePlace = remoteConfig.getRequirePlaceInSearching();
        if(isRequirePlace) {
            if (!queryBundle.containsKey("k2")) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error_no_place_in_searching)
                        .setPositiveButton(R.string.ok, null).show();

                return;
            }
        }else{
            // K1, K2の確認
            if (!queryBundle.containsKey("k1") && !queryBundle.containsKey("k2")) {
                new AlertDialog.Builder(this)
                        .setTitle("キーワードまたは勤務地を入力してください。")
                        .setPositiveButton("OK", null).show();

                return;
            }
        }
        // ct/cn の確認
        if (queryBundle.containsKey("ct") && queryBundle.containsKey("cn")) {// 事前チェック
            String ct = queryBundle.getString("ct");
            String cn = queryBundle.getString("cn");

            if (!TextUtils.isEmpty(ct) && !TextUtils.isEmpty(cn)) {
                try {
                    // Query.convertSalaryType turns ct, the checked box's label text, back into a
                    // salary type. validateSalary then judges the parsed amount against that type.
                    if (!Query.validateSalary(Query.convertSalaryType(ct), Integer.parseInt(cn))) {
                        new AlertDialog.Builder(this)
                                .setTitle("金額が大きすぎます。修正してください。")
                                .setPositiveButton("OK", null).show();

                        return;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        // an/axの確認
        String an = "";
        String ax = "";

        // query() always puts an and ax, possibly as empty strings, so emptiness rather than
        // presence decides which bounds are checked.
        if (queryBundle.containsKey("an")) {
            an = queryBundle.getString("an");
        }

        if (queryBundle.containsKey("ax")) {
            ax = queryBundle.getString("ax");
        }

        if (!TextUtils.isEmpty(an) || !TextUtils.isEmpty(ax)) {
            try {
                Integer anInteger = (TextUtils.isEmpty(an)) ? null : Integer.parseInt(an);
                Integer axInteger = (TextUtils.isEmpty(ax)) ? null : Integer.parseInt(ax);

                boolean valid1 = true;
                if (anInteger != null) {
                    // Each given bound must be within 15..99 inclusive. For example, an 14 fails
                    // here, while an 30 with ax 25 passes this step and then fails the order check
                    // below.
                    valid1 = 15 <= anInteger && anInteger <= 99;
                }
                boolean valid2 = true;
                if (axInteger != null) {
                    valid2 = 15 <= axInteger && axInteger <= 99;
                }

                if (!valid1 || !valid2) {
                    new AlertDialog.Builder(this)
                            .setTitle("無効な年齢です")
                            .setMessage("正しい年齢をご入力ください")
                            .setPositiveButton("OK", null).show();

                    return;
                }

                if (anInteger != null && axInteger != null && anInteger > axInteger) {
                    new AlertDialog.Builder(this)
                            .setTitle("年齢条件の上限・下限を修正してください。")
                            .setPositiveButton("OK", null).show();

                    return;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // The keyboard is hidden only after every check has passed, just before leaving the
        // screen.
        mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Opened without extras, the screen starts a new search; opened with extras, it hands the
        // refined query back to its caller.
        if (mQuery == null) {
            Intent intent = new Intent(this, SearchResultActivity.class);
            intent.putExtras(queryBundle);
            startActivity(intent);

            // Firebase: 当ボタン押下ログ
            FirebaseLogging.getInstance().send(FirebaseEventType.SEARCH_DETAIL_BUTTON_CLICKED);
        } else {
            Intent intent = new Intent();
            // The result carries a Bundle built by a second query() call from the same widget
            // state, stored under detail_query.
            intent.putExtra("detail_query", query());

            setResult(RESULT_OK, intent);
            // finish() does not end this method, so the event logging below still runs in this
            // branch.
            finish();

            // Firebase: 検索条件を絞り込むログ
            FirebaseLogging.getInstance().send(FirebaseEventType.SEARCH_DETAIL_FILTERED);
        }

        // Filter events are logged after either branch. query() adds these keys only for positive
        // values, so each event fires at most once per search.
        if (queryBundle.containsKey("new_filter_days")) {
            if (queryBundle.getInt("new_filter_days", 0) > 0) {
                // Firebase: 新着日数で絞り込むログ
                FirebaseLogging.getInstance().send(FirebaseEventType.SEARCH_FILTER_NEW_OFFER_DATE);
            }
        }

        if (queryBundle.containsKey("expire_filter_days")) {
            if (queryBundle.getInt("expire_filter_days", 0) > 0) {
                // Firebase: 掲載終了までの日数で絞り込むログ
                FirebaseLogging.getInstance().send(FirebaseEventType.SEARCH_FILTER_EXPIRE_DATE);
            }
        }
    }

    /**
     * Builds the search Bundle from the current widget state. Most values are the label texts of
     * checked boxes, so the layout's strings are what gets sent. k1 and k2 are added only when
     * they are non-empty after MyHelper.removeSpecialCharacters.
     */
    private Bundle query() {
        Bundle queryBundle = new Bundle();
        String str = "";

        // キーワード
        if(detailK1 != null) {
            str = MyHelper.removeSpecialCharacters(detailK1.getText().toString());
            if (!TextUtils.isEmpty(str)) queryBundle.putString("k1", str);
        }

        // 勤務地
        if(detailK2 != null) {
            str = MyHelper.removeSpecialCharacters(detailK2.getText().toString());
            if (!TextUtils.isEmpty(str)) queryBundle.putString("k2", str);
        }

        // 金額
        if (checkBoxChgn01.isChecked() || checkBoxChgn02.isChecked() || checkBoxChgn03.isChecked() || checkBoxChgn04.isChecked() || checkBoxChgn05.isChecked()) {
            String ctStr = "";
            if (checkBoxChgn01.isChecked()) {
                ctStr = checkBoxChgn01.getText().toString();
            } else if (checkBoxChgn02.isChecked()) {
                ctStr = checkBoxChgn02.getText().toString();
            } else if (checkBoxChgn03.isChecked()) {
                ctStr = checkBoxChgn03.getText().toString();
            } else if (checkBoxChgn04.isChecked()) {
                ctStr = checkBoxChgn04.getText().toString();
            }
            queryBundle.putString("ct", ctStr);
            // showSearchResult later passes cn to Integer.parseInt, so this helper's output must
            // be plain digits or empty for the salary check to run.
            queryBundle.putString("cn", MyHelper.removeThreeDigitFromNumString(amountMinEditText.getText().toString()));
        }

        // 絞り込み条件
        if (newOfferFilterDays > 0) {
            queryBundle.putInt("new_filter_days", newOfferFilterDays);
        }
        if (expireFilterDays > 0) {
            queryBundle.putInt("expire_filter_days", expireFilterDays);
        }

        // 雇用形態
        if (checkBoxKoyokeitai01.isChecked() || checkBoxKoyokeitai02.isChecked() || checkBoxKoyokeitai03.isChecked() || checkBoxKoyokeitai04.isChecked() || checkBoxKoyokeitai05.isChecked() || checkBoxKoyokeitai06.isChecked()) {
            String esStr = "";
            if (checkBoxKoyokeitai01.isChecked()) {
                esStr = checkBoxKoyokeitai01.getText().toString();
            } else if (checkBoxKoyokeitai02.isChecked()) {
                esStr = checkBoxKoyokeitai02.getText().toString();
            } else if (checkBoxKoyokeitai03.isChecked()) {
                esStr = checkBoxKoyokeitai03.getText().toString();
            } else if (checkBoxKoyokeitai04.isChecked()) {
                esStr = checkBoxKoyokeitai04.getText().toString();
            } else if (checkBoxKoyokeitai05.isChecked()) {
                esStr = checkBoxKoyokeitai05.getText().toString();
            } else if (checkBoxKoyokeitai06.isChecked()) {
                esStr = checkBoxKoyokeitai06.getText().toString();
            }
            queryBundle.putString("es", esStr);
        }

        // こだわり
        if (nfCheckBox.isChecked()) {
            queryBundle.putString("nf", nfCheckBox.getText().toString());
        }
        if (gfCheckBox.isChecked()) {
            queryBundle.putString("gf", gfCheckBox.getText().toString());
        }
        if (kfCheckBox.isChecked()) {
            queryBundle.putString("kf", kfCheckBox.getText().toString());
        }
        if (mfCheckBox.isChecked()) {
            queryBundle.putString("mf", mfCheckBox.getText().toString());
        }
        if (mcCheckBox.isChecked()) {
            queryBundle.putString("mc", mcCheckBox.getText().toString());
        }
        if (otCheckBox.isChecked()) {
            queryBundle.putString("ot", otCheckBox.getText().toString());
        }
        // こだわり(詳細)
        if (bonusCheckBox.isChecked()) {
            queryBundle.putString("bonus", bonusCheckBox.getText().toString());
        }
        if (noTransferCheckBox.isChecked()) {
            queryBundle.putString("no_transfer", noTransferCheckBox.getText().toString());
        }
        if (liveInCheckBox.isChecked()) {
            queryBundle.putString("live_in", liveInCheckBox.getText().toString());
        }

        // Written even when empty; showSearchResult relies on emptiness, not on the key being
        // missing.
        queryBundle.putString("an", ageMinEditText.getText().toString());
        queryBundle.putString("ax", ageMaxEditText.getText().toString());

        // その他の設定項目を追加
        if (moreConditionsView != null) {
            // The extra view gets this Bundle and returns the one to use, so its keys come after,
            // and may overwrite, those set above.
            queryBundle = moreConditionsView.addQueryConditions(queryBundle);
        }

        return queryBundle;
    }

    /**
     * Makes the salary-type boxes single-choice. which 1..5 checks that box alone, while 0 first
     * reads which box is checked. Boxes 1 to 4 enable amountMinEditText; box 5, or 0 with nothing
     * checked, clears and disables it. For example, 0 with the third box checked becomes 3, keeps
     * that box checked and enables the amount field.
     */
    private void resetCheckBoxChgn(int which) {
        if (which == 0) {
            if (checkBoxChgn01.isChecked()) {
                which = 1;
            } else if (checkBoxChgn02.isChecked()) {
                which = 2;
            } else if (checkBoxChgn03.isChecked()) {
                which = 3;
            } else if (checkBoxChgn04.isChecked()) {
                which = 4;
            } else if (checkBoxChgn05.isChecked()) {
                which = 5;
            }
        }
        // setChecked does not fire the boxes' click listeners, so these calls don't re-enter this
        // method.
        checkBoxChgn01.setChecked((which == 1) ? true : false);
        checkBoxChgn02.setChecked((which == 2) ? true : false);
        checkBoxChgn03.setChecked((which == 3) ? true : false);
        checkBoxChgn04.setChecked((which == 4) ? true : false);
        // A which still at 0 here means no box was checked, so the fifth box is used as the
        // fallback.
        checkBoxChgn05.setChecked((which == 0 || which == 5) ? true : false);

        if (which > 0 && which < 5) {
            amountMinEditText.setEnabled(true);

            amountMinEditText.setBackgroundResource(R.drawable.button_round);
        } else {//「指定なし」に選択中
            amountMinEditText.setText("");

            amountMinEditText.setEnabled(false);

            amountMinEditText.setBackgroundResource(R.drawable.button_round_disabled);
        }
    }

    /**
     * Unchecks every employment-type box except the clicked one, whose state comes from the click
     * itself. Tapping the checked box therefore leaves none checked. When no box is checked at
     * all, nothing changes.
     */
    private void resetCheckBoxKoyokeitai(int which) {
        if (checkBoxKoyokeitai01.isChecked() || checkBoxKoyokeitai02.isChecked() || checkBoxKoyokeitai03.isChecked() || checkBoxKoyokeitai04.isChecked() || checkBoxKoyokeitai05.isChecked() || checkBoxKoyokeitai06.isChecked()) {
            if (which != 1) {
                checkBoxKoyokeitai01.setChecked(false);
            }
            if (which != 2) {
                checkBoxKoyokeitai02.setChecked(false);
            }
            if (which != 3) {
                checkBoxKoyokeitai03.setChecked(false);
            }
            if (which != 4) {
                checkBoxKoyokeitai04.setChecked(false);
            }
            if (which != 5) {
                checkBoxKoyokeitai05.setChecked(false);
            }
            if (which != 6) {
                checkBoxKoyokeitai06.setChecked(false);
            }
        }
    }

}
