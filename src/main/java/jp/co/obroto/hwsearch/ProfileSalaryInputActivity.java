/*
 * Lets the user pick one salary type from five checkboxes and enter a minimum amount, then returns
 * both to the calling activity. onCreate wires the listeners and pre-fills the screen from the
 * intent extras salaryType and salaryMin through setInitialConditions. onResume then calls
 * resetCheckBoxChgn(0), which keeps exactly one box checked and enables the amount field only for
 * boxes 1 to 4. The set button maps the checked box to a type, parses the amount, checks both with
 * Query.validateSalary and puts them in the result intent.
 */
package jp.co.obroto.hwsearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import jp.co.obroto.hwsearch.helper.MyHelper;
import jp.co.obroto.hwsearch.model.Query;

public class ProfileSalaryInputActivity extends AppCompatActivity {
    /**
     * Minimum amount field; its text is reformatted on every edit, so it is passed through
     * MyHelper.removeThreeDigitFromNumString before parsing.
     */
    private EditText amountMinEditText;
    private InputMethodManager mInputMethodManager;
    /**
     * Boxes 1 to 4 map to salary types 0 to 3 and box 5 to Query.SALARY_TYPE_NONE;
     * resetCheckBoxChgn makes the five act like one radio group.
     */
    private CheckBox checkBoxChgn01;
    private CheckBox checkBoxChgn02;
    private CheckBox checkBoxChgn03;
    private CheckBox checkBoxChgn04;
    private CheckBox checkBoxChgn05;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_salary_input);

        String title = getIntent().getStringExtra("title");


        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Shared by hideSoftInput and softKeyboardFocus to close the keyboard.
        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        checkBoxChgn01 = findViewById(R.id.chgn_01);
        checkBoxChgn02 = findViewById(R.id.chgn_02);
        checkBoxChgn03 = findViewById(R.id.chgn_03);
        checkBoxChgn04 = findViewById(R.id.chgn_04);
        checkBoxChgn05 = findViewById(R.id.chgn_05);

        // A click has already toggled the box when this runs, so resetCheckBoxChgn(1) re-checks it
        // even if the tap unchecked it; a checked box is only cleared by choosing another one.
        checkBoxChgn01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(v);
                resetCheckBoxChgn(1);
            }
        });

        checkBoxChgn02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(v);
                resetCheckBoxChgn(2);
            }
        });

        checkBoxChgn03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(v);
                resetCheckBoxChgn(3);
            }
        });

        checkBoxChgn04.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(v);
                resetCheckBoxChgn(4);
            }
        });

        checkBoxChgn05.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(v);
                resetCheckBoxChgn(5);
            }
        });

        amountMinEditText = findViewById(R.id.amount_min);
        // Closes the keyboard whenever the amount field loses focus, for example after
        // hideSoftInput moves focus to a tapped checkbox.
        amountMinEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                softKeyboardFocus(v, hasFocus);
            }
        });
        // Tapping empty space in the content area closes the keyboard as well.
        findViewById(R.id.content_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(v);
            }
        });

        // Registered before setInitialConditions runs at the end of onCreate, so a pre-filled
        // amount is formatted too.
        amountMinEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText below fires this watcher again; detaching it first stops
                // afterTextChanged from calling itself, and it is attached again at the end.
                amountMinEditText.removeTextChangedListener(this);

                String number = s.toString();
                number = MyHelper.formatThreeDigitOfNumString(number);
                amountMinEditText.setText(number);
                // Places the caret after the last character so typing continues at the end once
                // the text has been replaced.
                amountMinEditText.setSelection(number.length());

                amountMinEditText.addTextChangedListener(this);
            }
        });

        findViewById(R.id.set_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(v);

                // The click handlers and onResume keep one box checked, but this guard still
                // rejects a state with none, shows an alert and returns no result.
                if (!checkBoxChgn01.isChecked() && !checkBoxChgn02.isChecked() && !checkBoxChgn03.isChecked() && !checkBoxChgn04.isChecked() && !checkBoxChgn05.isChecked()) {
                    new AlertDialog.Builder(ProfileSalaryInputActivity.this)
                            .setMessage("給与形態が選択されていません")
                            .setPositiveButton("OK", null)
                            .show();
                    return;
                }

                // Takes the first checked box in order, the reverse of the switch in
                // setInitialConditions: box 3 gives 2 and box 5 gives Query.SALARY_TYPE_NONE.
                int salaryType = 0;
                if (checkBoxChgn01.isChecked()) {
                    salaryType = 0;
                } else if (checkBoxChgn02.isChecked()) {
                    salaryType = 1;
                } else if (checkBoxChgn03.isChecked()) {
                    salaryType = 2;
                } else if (checkBoxChgn04.isChecked()) {
                    salaryType = 3;
                } else {
                    // === 考慮しない ===
                    salaryType = Query.SALARY_TYPE_NONE;
                }

                // An empty or cleared field leaves salaryMin at 0; text that does not fit an int,
                // such as 3000000000 (above 2147483647), throws NumberFormatException, is logged,
                // and also leaves 0.
                int salaryMin = 0;
                String salary_min_string = MyHelper.removeThreeDigitFromNumString(amountMinEditText.getText().toString());
                if (!TextUtils.isEmpty(salary_min_string)) {
                    try {
                        salaryMin = Integer.parseInt(salary_min_string);
                    } catch (NumberFormatException exception) {
                        exception.printStackTrace();
                    }
                }

                // Query.validateSalary decides what is allowed for each type; on failure an alert
                // says the amount is too large and the screen stays open.
                boolean valid = Query.validateSalary(salaryType, salaryMin);
                if (!valid) {
                    new AlertDialog.Builder(ProfileSalaryInputActivity.this)
                            .setTitle("金額が大きすぎます。修正してください。")
                            .setPositiveButton("OK", null)
                            .show();
                    return;
                }

                // The caller reads these back under the keys salaryType and salaryMin, the same
                // keys setInitialConditions reads.
                Intent intent = new Intent();
                intent.putExtra("salaryType", salaryType);
                intent.putExtra("salaryMin", salaryMin);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        // Pre-fills from the intent before onResume; the checkbox state set here is what
        // resetCheckBoxChgn(0) later reads.
        setInitialConditions();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after onCreate and on every return to the screen; resetCheckBoxChgn(0) keeps the
        // current box but reapplies the amount field's enabled state and, for box 5, clears it.
        setFirstData();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Leaves without calling setResult, so the caller receives RESULT_CANCELED.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes the keyboard and asks the tapped view for focus, which can pull focus off the amount
     * field and fire its focus listener.
     */
    private void hideSoftInput(View view) {
        mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        view.requestFocus();
    }

    private void softKeyboardFocus(View v, boolean hasFocus) {
        if (!hasFocus) {
            // フォーカスが外れたらソフトキーボードを閉じる
            mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Passing 0 keeps whichever box is currently checked instead of selecting a new one.
     */
    private void setFirstData() {
        resetCheckBoxChgn(0);
    }

    private void setInitialConditions() {
        // Missing extras default to no salary type and an amount of 0.
        int salaryType = getIntent().getIntExtra("salaryType", Query.SALARY_TYPE_NONE);
        int salaryMin = getIntent().getIntExtra("salaryMin", 0);

        if (checkBoxChgn01 != null && checkBoxChgn02 != null && checkBoxChgn03 != null && checkBoxChgn04 != null && checkBoxChgn05 != null) {
            // Any salaryType other than 0 to 3, Query.SALARY_TYPE_NONE included, falls to the
            // default case, checks box 5 and zeroes salaryMin so no amount is filled in.
            switch (salaryType) {
                case 0:
                    checkBoxChgn01.setChecked(true);
                    checkBoxChgn02.setChecked(false);
                    checkBoxChgn03.setChecked(false);
                    checkBoxChgn04.setChecked(false);
                    checkBoxChgn05.setChecked(false);
                    break;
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
                default:
                    checkBoxChgn01.setChecked(false);
                    checkBoxChgn02.setChecked(false);
                    checkBoxChgn03.setChecked(false);
                    checkBoxChgn04.setChecked(false);
                    checkBoxChgn05.setChecked(true);
                    salaryMin = 0;
                    break;
            }
        }

        // An amount is shown only for a real type with a non-zero minimum; for example type 1 with
        // 5000 checks box 2 and writes 5000, which the text watcher then reformats.
        if (amountMinEditText != null && salaryType != Query.SALARY_TYPE_NONE && salaryMin != 0) {
            amountMinEditText.setText(String.valueOf(salaryMin));
        }
    }

    /**
     * tag 1 to 5 selects that box; tag 0 keeps the checked box, or falls back to box 5 when none
     * is checked, because tag then stays 0 and box 5 is checked for both 0 and 5.
     */
    private void resetCheckBoxChgn(int tag) {
        if (tag == 0) {
            // 初期化
            if (checkBoxChgn01.isChecked()) {
                tag = 1;
            } else if (checkBoxChgn02.isChecked()) {
                tag = 2;
            } else if (checkBoxChgn03.isChecked()) {
                tag = 3;
            } else if (checkBoxChgn04.isChecked()) {
                tag = 4;
            } else if (checkBoxChgn05.isChecked()) {
                // === 考慮しない ===
                tag = 5;
            }
        }

        // Exactly one of the five boxes ends up checked for any tag from 0 to 5.
        checkBoxChgn01.setChecked(tag == 1);
        checkBoxChgn02.setChecked(tag == 2);
        checkBoxChgn03.setChecked(tag == 3);
        checkBoxChgn04.setChecked(tag == 4);
        checkBoxChgn05.setChecked((tag == 0) || (tag == 5));

        // Only boxes 1 to 4 take an amount; for box 5 the field is disabled, greyed and cleared,
        // so the set button then reads 0.
        if ((tag > 0) && (tag < 5)) {
            amountMinEditText.setEnabled(true);
            amountMinEditText.setBackgroundResource(R.drawable.button_round);
        } else {
            amountMinEditText.setEnabled(false);
            amountMinEditText.setBackgroundResource(R.drawable.button_round_disabled);
            amountMinEditText.setText("");
        }
    }
}
