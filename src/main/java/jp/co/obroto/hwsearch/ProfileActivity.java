/*
 * Shows the signed-in user's job-search profile for editing and uploads it when saved. onCreate
 * copies the stored profile into the new* buffer fields through setupItemValues. Taps then change
 * those buffers, either through inline dialogs or through child screens whose results come back to
 * onActivityResult under the request codes. updateUI redraws every row from the buffers, so the
 * stored profile stays untouched until saveProfile. saveProfile writes the buffers into the stored
 * profile and sends a detached copy to the server. If the server does not accept it, the earlier
 * stored state is put back.
 */
package jp.co.obroto.hwsearch;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;

import jp.co.obroto.hwsearch.data.FirebaseEventType;
import jp.co.obroto.hwsearch.helper.FirebaseLogging;
import jp.co.obroto.hwsearch.helper.HwAuthManager;
import jp.co.obroto.hwsearch.helper.MyHelper;
import jp.co.obroto.hwsearch.model.Place;
import jp.co.obroto.hwsearch.model.Profile;
import jp.co.obroto.hwsearch.model.Query;
import jp.co.obroto.hwsearch.model.TokenAuthApiResult;
import jp.co.obroto.hwsearch.server.ApiCallback;
import jp.co.obroto.hwsearch.server.ApiCallbackInterface;
import jp.co.obroto.hwsearch.server.Apis;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Each code tags one child screen, so onActivityResult knows which pair of buffer fields the
     * returned extras belong to.
     */
    private static final int REQ_CODE_CURRENT_SALARY = 1;
    private static final int REQ_CODE_CURRENT_JOB_CLASS_LARGE_CD = 2;
    private static final int REQ_CODE_CURRENT_INDUSTRY_CD = 3;
    private static final int REQ_CODE_DESIRED_SALARY = 4;
    private static final int REQ_CODE_DESIRED_JOB_CLASS_LARGE_CD = 5;
    private static final int REQ_CODE_DESIRED_INDUSTRY_CD = 6;
    private static final int REQ_CODE_DESIRED_PLACES = 7;

    private ConstraintLayout mBaseLayout;
    private InputMethodManager mInputMethodManager;
    private EditText ageEditText;
    /**
     * Set to true only after a successful save, while the confirmation is shown and the delayed
     * finish is pending. From then on, saveProfile ignores further taps on the save item.
     */
    private boolean isShowingSnackbar = false;

    /**
     * Loaded once in onCreate and may be null. When it is null, the buffers keep their defaults
     * and saveProfile returns without doing anything.
     */
    private Profile profile;
    // 編集中のプロフィールの値
    private int newGenderId = 0;
    private int newAge = 0;
    private int newCurrentJobType = Query.JOB_TYPE_NONE;
    private int newCurrentSalaryType = Query.SALARY_TYPE_NONE;
    private int newCurrentSalaryMin = 0;
    private String newCurrentJobClassLargeCd = "";
    private String newCurrentIndustryCd = "";
    private int newDesiredJobType = Query.JOB_TYPE_NONE;
    private int newDesiredSalaryType = Query.SALARY_TYPE_NONE;
    private int newDesiredSalaryMin = 0;
    private String newDesiredJobClassLargeCd = "";
    private String newDesiredIndustryCd = "";
    /**
     * This list is final and is refilled in place with clear and addAll, so any code holding it
     * always sees the current selection.
     */
    private final ArrayList<Place> newDesiredPlaces = new ArrayList<>();

    /**
     * Created once in onCreate. It spins while a save request is in flight and is dismissed by the
     * reply handler or by onStop.
     */
    private KProgressHUD mHud;

    /**
     * Reply handler for the latest save request; each saveProfile call replaces it.
     */
    private ApiCallbackInterface<TokenAuthApiResult> saveApiDelegate;
    /**
     * Runs when the token renewal finishes and starts a fresh saveProfile.
     */
    private HwAuthManager.LogInCallback saveRetryLogInCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("プロフィールを設定");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        mBaseLayout = findViewById(R.id.base_layout);

        // Taps on background areas go through hideSoftInput. That takes focus away from the age
        // field, and the age field's focus listener then commits the typed age.
        findViewById(R.id.content_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput(view);
            }
        });
        findViewById(R.id.top_message_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput(view);
            }
        });

        findViewById(R.id.gender_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(v);

                // Profile.getGenderId converts the chosen label back into the stored id, and
                // updateUI converts the id back into a label.
                String[] items = { "女性", "男性" };
                new AlertDialog.Builder(ProfileActivity.this, R.style.OfferFilterAlertDialogStyle)
                        .setTitle("性別を選択してください")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String genderName = items[which];
                                newGenderId = Profile.getGenderId(genderName);
                                updateUI();
                            }
                        }).show();
            }
        });

        findViewById(R.id.age_title_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput(view);
            }
        });
        ageEditText = findViewById(R.id.age_edit_text);
        // Losing focus is where typed text becomes newAge. fetchNewAge either accepts the number
        // or reverts the field.
        ageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                softKeyboardFocus(view, hasFocus);
                if (!hasFocus) {
                    fetchNewAge();
                }
            }
        });

        findViewById(R.id.section0_footer_space).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput(view);
            }
        });

        findViewById(R.id.section1_header_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput(view);
            }
        });

        findViewById(R.id.current_job_type_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(v);

                // The list index doubles as the job type value, and an extra last entry clears the
                // choice. For example, with three names the size is 4: tapping index 3 stores
                // JOB_TYPE_NONE, and tapping index 1 stores 1.
                ArrayList<String> listItems = new ArrayList<>(Profile.jobTypeNames);
                listItems.add("（選択解除）");
                final int size = listItems.size();
                String[] items = listItems.toArray(new String[size]);
                new AlertDialog.Builder(ProfileActivity.this, R.style.OfferFilterAlertDialogStyle)
                        .setTitle("現在の雇用形態を選択してください")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                newCurrentJobType = (which == size - 1) ? Query.JOB_TYPE_NONE : which;
                                updateUI();
                            }
                        }).show();
            }
        });

        findViewById(R.id.current_salary_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(v);

                // The current type and minimum go out as extras, and the child screen returns its
                // choice under the same "salaryType" and "salaryMin" keys.
                Intent intent = new Intent(ProfileActivity.this, ProfileSalaryInputActivity.class);
                intent.putExtra("title", "現在の給与");
                intent.putExtra("salaryType", newCurrentSalaryType);
                intent.putExtra("salaryMin", newCurrentSalaryMin);
                startActivityForResult(intent, REQ_CODE_CURRENT_SALARY);
            }
        });

        findViewById(R.id.current_job_class_large_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(v);

                Intent intent = new Intent(ProfileActivity.this, ProfileSelectionActivity.class);
                intent.putExtra("title", "現在の職種");
                intent.putExtra("profileSelectionType", ProfileSelectionType.CURRENT_JOB_CLASS_LARGE_CD);
                // The preselected code is added only when one is set, so an empty code opens the
                // list with nothing selected.
                if (!TextUtils.isEmpty(newCurrentJobClassLargeCd)) {
                    intent.putExtra("selectedCd", newCurrentJobClassLargeCd);
                }
                startActivityForResult(intent, REQ_CODE_CURRENT_JOB_CLASS_LARGE_CD);
            }
        });

        findViewById(R.id.current_industry_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(v);

                Intent intent = new Intent(ProfileActivity.this, ProfileSelectionActivity.class);
                intent.putExtra("title", "現在の産業");
                intent.putExtra("profileSelectionType", ProfileSelectionType.CURRENT_INDUSTRY_CD);
                if (!TextUtils.isEmpty(newCurrentIndustryCd)) {
                    intent.putExtra("selectedCd", newCurrentIndustryCd);
                }
                startActivityForResult(intent, REQ_CODE_CURRENT_INDUSTRY_CD);
            }
        });

        findViewById(R.id.section1_footer_space).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput(view);
            }
        });

        findViewById(R.id.section2_header_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput(view);
            }
        });

        findViewById(R.id.desired_job_type_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(v);

                // Same index-to-value mapping as the current job type dialog, but the result is
                // written to the desired-side buffer.
                ArrayList<String> listItems = new ArrayList<>(Profile.jobTypeNames);
                listItems.add("（選択解除）");
                final int size = listItems.size();
                String[] items = listItems.toArray(new String[size]);
                new AlertDialog.Builder(ProfileActivity.this, R.style.OfferFilterAlertDialogStyle)
                        .setTitle("希望の雇用形態を選択してください")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                newDesiredJobType = (which == size - 1) ? Query.JOB_TYPE_NONE : which;
                                updateUI();
                            }
                        }).show();
            }
        });

        findViewById(R.id.desired_salary_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(v);

                Intent intent = new Intent(ProfileActivity.this, ProfileSalaryInputActivity.class);
                intent.putExtra("title", "希望の給与");
                intent.putExtra("salaryType", newDesiredSalaryType);
                intent.putExtra("salaryMin", newDesiredSalaryMin);
                startActivityForResult(intent, REQ_CODE_DESIRED_SALARY);
            }
        });

        findViewById(R.id.desired_job_class_large_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(v);

                Intent intent = new Intent(ProfileActivity.this, ProfileSelectionActivity.class);
                intent.putExtra("title", "希望の職種");
                intent.putExtra("profileSelectionType", ProfileSelectionType.DESIRED_JOB_CLASS_LARGE_CD);
                if (!TextUtils.isEmpty(newDesiredJobClassLargeCd)) {
                    intent.putExtra("selectedCd", newDesiredJobClassLargeCd);
                }
                startActivityForResult(intent, REQ_CODE_DESIRED_JOB_CLASS_LARGE_CD);
            }
        });

        findViewById(R.id.desired_industry_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(v);

                Intent intent = new Intent(ProfileActivity.this, ProfileSelectionActivity.class);
                intent.putExtra("title", "希望の産業");
                intent.putExtra("profileSelectionType", ProfileSelectionType.DESIRED_INDUSTRY_CD);
                if (!TextUtils.isEmpty(newDesiredIndustryCd)) {
                    intent.putExtra("selectedCd", newDesiredIndustryCd);
                }
                startActivityForResult(intent, REQ_CODE_DESIRED_INDUSTRY_CD);
            }
        });

        findViewById(R.id.desired_places_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(v);

                // Places travel to the child screen as id strings. The returned ids are turned
                // back into Place objects in onActivityResult.
                ArrayList<String> placeIds = new ArrayList<>();
                for (Place place : newDesiredPlaces) {
                    placeIds.add(place.id);
                }

                Intent intent = new Intent(ProfileActivity.this, ProfilePlaceInputActivity.class);
                intent.putStringArrayListExtra("placeIds", placeIds);
                startActivityForResult(intent, REQ_CODE_DESIRED_PLACES);
            }
        });

        mHud = KProgressHUD.create(ProfileActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setBackgroundColor(ContextCompat.getColor(ProfileActivity.this, R.color.colorBackgroundBase));

        // Runs before setupItemValues because that method reads this field and returns early when
        // it is null.
        profile = Profile.getCurrentUserProfile();

        setupItemValues();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs after onCreate and again whenever the screen comes back from a child screen, so the
        // rows always reflect the buffers.
        updateUI();
    }

    @Override
    public void onStop() {
        super.onStop();

        // A spinner left over from a pending save is dismissed when the screen leaves the
        // foreground.
        if (null != mHud && mHud.isShowing()) {
            mHud.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Leaving through the up button discards edits, since they exist only in the buffer fields
        // until a save.
        if (itemId == android.R.id.home) {
            finish();
        }
        else if (itemId == R.id.menu_save) {
            saveProfile();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled child screen leaves the buffers as they were.
        if (RESULT_OK != resultCode) {
            return;
        }

        switch (requestCode) {
            case REQ_CODE_CURRENT_SALARY:
                newCurrentSalaryType = data.getIntExtra("salaryType", Query.SALARY_TYPE_NONE);
                newCurrentSalaryMin = data.getIntExtra("salaryMin", 0);
                updateUI();
                break;

            case REQ_CODE_CURRENT_JOB_CLASS_LARGE_CD:
                newCurrentJobClassLargeCd = data.getStringExtra("selectedCd");
                updateUI();
                break;

            case REQ_CODE_CURRENT_INDUSTRY_CD:
                newCurrentIndustryCd = data.getStringExtra("selectedCd");
                updateUI();
                break;

            case REQ_CODE_DESIRED_SALARY:
                newDesiredSalaryType = data.getIntExtra("salaryType", Query.SALARY_TYPE_NONE);
                newDesiredSalaryMin = data.getIntExtra("salaryMin", 0);
                updateUI();
                break;

            case REQ_CODE_DESIRED_JOB_CLASS_LARGE_CD:
                newDesiredJobClassLargeCd = data.getStringExtra("selectedCd");
                updateUI();
                break;

            case REQ_CODE_DESIRED_INDUSTRY_CD:
                newDesiredIndustryCd = data.getStringExtra("selectedCd");
                updateUI();
                break;

            case REQ_CODE_DESIRED_PLACES:
                // The returned id list replaces the whole selection rather than being merged into
                // it.
                ArrayList<String> placeIds = data.getStringArrayListExtra("placeIds");
                String[] modifiedPlaceIds = placeIds.toArray(new String[placeIds.size()]);
                newDesiredPlaces.clear();
                newDesiredPlaces.addAll(Place.getPlaces(modifiedPlaceIds));
                updateUI();
                break;

            default:
                break;
        }
    }

    /**
     * hideSoftInput is shared by every tap handler. It hides the keyboard, moves focus to the
     * tapped view, and clears the age field's focus so that its pending text is validated.
     */
    private void hideSoftInput(View view) {
        mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        view.requestFocus();
        ageEditText.clearFocus();
    }

    /**
     * Called only from the age field's focus listener, and it acts only when focus is lost.
     */
    private void softKeyboardFocus(View v, boolean hasFocus) {
        if (!hasFocus) {
            mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Copies every stored value into the buffers. Desired places are copied into the local list,
     * so later edits stay in the buffer until a save.
     */
    private void setupItemValues() {
        if (null == profile) {
            return;
        }

        newGenderId = profile.genderId;
        newAge = profile.age;
        newCurrentJobType = profile.currentJobType;
        newCurrentSalaryType = profile.currentSalaryType;
        newCurrentSalaryMin = profile.currentSalaryMin;
        newCurrentJobClassLargeCd = profile.currentJobClassLargeCd;
        newCurrentIndustryCd = profile.currentIndustryCd;
        newDesiredJobType = profile.desiredJobType;
        newDesiredSalaryType = profile.desiredSalaryType;
        newDesiredSalaryMin = profile.desiredSalaryMin;
        newDesiredJobClassLargeCd = profile.desiredJobClassLargeCd;
        newDesiredIndustryCd = profile.desiredIndustryCd;
        newDesiredPlaces.clear();
        newDesiredPlaces.addAll(profile.desiredPlaces);
    }

    /**
     * Every row is redrawn from the buffers on each call, so any handler that changes one buffer
     * can simply call this method.
     */
    private void updateUI() {
        String genderText = Profile.getGenderName(newGenderId);
        TextView textView = findViewById(R.id.gender_text_view);
        textView.setText(genderText);

        // Zero means no age, which is shown as an empty field. This call also replaces any text
        // typed since the last accepted value.
        String age = newAge > 0 ? String.valueOf(newAge) : "";
        ageEditText.setText(age);

        String currentJobTypeText = Profile.getJobTypeName(newCurrentJobType);
        textView = findViewById(R.id.current_job_type_text_view);
        textView.setText(currentJobTypeText);

        String currentSalaryText = Profile.getSalaryText(newCurrentSalaryType, newCurrentSalaryMin);
        textView = findViewById(R.id.current_salary_text_view);
        textView.setText(currentSalaryText);

        String currentJobClassLargeText = Profile.getJobClassLarge(newCurrentJobClassLargeCd);
        textView = findViewById(R.id.current_job_class_large_text_view);
        textView.setText(currentJobClassLargeText);

        String currentIndustryText = Profile.getIndustry(newCurrentIndustryCd);
        textView = findViewById(R.id.current_industry_text_view);
        textView.setText(currentIndustryText);

        String desiredJobTypeText = Profile.getJobTypeName(newDesiredJobType);
        textView = findViewById(R.id.desired_job_type_text_view);
        textView.setText(desiredJobTypeText);

        String desiredSalaryText = Profile.getSalaryText(newDesiredSalaryType, newDesiredSalaryMin);
        textView = findViewById(R.id.desired_salary_text_view);
        textView.setText(desiredSalaryText);

        String desiredJobClassLargeText = Profile.getJobClassLarge(newDesiredJobClassLargeCd);
        textView = findViewById(R.id.desired_job_class_large_text_view);
        textView.setText(desiredJobClassLargeText);

        String desiredIndustryText = Profile.getIndustry(newDesiredIndustryCd);
        textView = findViewById(R.id.desired_industry_text_view);
        textView.setText(desiredIndustryText);

        String desiredPlaceText = Profile.getDesiredPlacesText(newDesiredPlaces);
        textView = findViewById(R.id.desired_places_text_view);
        textView.setText(desiredPlaceText);
    }

    /**
     * Returns true when the field is empty or holds an age from 15 to 99, and stores that value in
     * newAge; empty stores 0. For example, "30" sets newAge to 30, while "120" shows a dialog and
     * returns false.
     */
    private boolean fetchNewAge() {
        try {
            String ageText = ageEditText.getText().toString();
            if (TextUtils.isEmpty(ageText)) {
                newAge = 0;
                return true;
            }
            int age = Integer.parseInt(ageText);
            if (15 <= age && age <= 99) {
                newAge = age;
                return true;
            }
            else {
                new AlertDialog.Builder(this)
                        .setTitle("無効な年齢です")
                        .setMessage("正しい年齢をご入力ください")
                        .setPositiveButton("OK", null)
                        .show();
                // newAge was not changed, so redrawing puts the last accepted age back into the
                // field in place of the rejected text.
                updateUI();
                return false;
            }
        }
        catch (NumberFormatException e) {
            // 正常な値の場合はここに到達しないので、無視してよい
            e.printStackTrace();
            // A false result stops saveProfile before any stored data changes.
            return false;
        }
    }

    /**
     * Runs from the save menu item and again after a token renewal. Each run starts over from the
     * current buffers and the current stored profile.
     */
    private void saveProfile() {
        if (isShowingSnackbar) {
            return;
        }
        // The age is validated here as well, because the field may still have focus and so may not
        // yet have been committed.
        if (!fetchNewAge()) {
            return;
        }
        if (null == profile) {
            return;
        }

        if (null != mHud && !isFinishing()) {
            mHud.show();
        }

        // A detached copy of the stored state is taken before update, so it can be written back if
        // the server does not accept the save. The copy stays null when the profile is not yet
        // stored, and then a failure deletes the new record instead.
        Profile oldProfile = null;
        if (profile.isManaged()) {
            oldProfile = profile.generateUnmanagedCopy();
        }

        // The edits are written into the stored profile before the request is sent, so they are
        // kept locally unless the reply leads to a restore.
        profile.update(newGenderId, newAge, newCurrentJobType, newCurrentSalaryType, newCurrentSalaryMin, newCurrentJobClassLargeCd, newCurrentIndustryCd, newDesiredJobType, newDesiredSalaryType, newDesiredSalaryMin, newDesiredJobClassLargeCd, newDesiredIndustryCd, newDesiredPlaces);

        Profile newProfile = Profile.getCurrentUserProfile();

        Profile finalOldProfile = oldProfile;
        // A detached copy of the freshly stored profile is the body that is sent to the server.
        Profile finalNewProfile = newProfile.generateUnmanagedCopy();

        saveApiDelegate = (taskResult, taskData) -> {
            // The reply object can be missing on failure, so an empty result is created to carry
            // the task result into the switch.
            if (taskData == null) {
                taskData = new TokenAuthApiResult();
            }
            taskData.setResult(taskResult);
            if (null != mHud && mHud.isShowing()) {
                mHud.dismiss();
            }
            // Every outcome except SUCCESS leaves this flag true, including network, maintenance,
            // token and default failures, so the local profile is rolled back in each of those
            // cases.
            boolean shouldRestoreOldProfile = true;
            switch (taskData.taskResult) {
                case SUCCESS:
                    // The flag blocks further saves while the snackbar shows. The screen then
                    // closes after the delay set by profile_snackbar_millis.
                    isShowingSnackbar = true;
                    Place.deleteUnnecessaryPlaces();
                    MyHelper.snackbar(mBaseLayout, null, R.string.saved_profile);
                    new Handler(Looper.getMainLooper()).postDelayed(ProfileActivity.this::finish, getResources().getInteger(R.integer.profile_snackbar_millis));
                    // The profile-status user property is updated on each successful save. The
                    // valid-profile event is sent only when the saved profile passes the validity
                    // check.
                    boolean profileValid = Profile.isProfileValid();
                    FirebaseLogging.getInstance().setUserPropertyForProfileStatus(profileValid);
                    if (profileValid) {
                        FirebaseLogging.getInstance().send(FirebaseEventType.VALID_PROFILE_CREATED);
                    }
                    shouldRestoreOldProfile = false;
                    break;
                case NETWORK_ERROR:
                    showNoNetworkMessage();
                    break;
                case MAINTENANCE:
                    showMaintenanceMessage();
                    break;
                case ERROR:
                    // An expired or missing token is not reported as a failure, but the old
                    // profile is restored as for any rejected save, so that once login finishes
                    // saveProfile runs again from the start and copies the profile as it was
                    // before the edits. The callback ignores isSuccess, so a failed login still
                    // leads to another save attempt.
                    if (!taskData.authValid && (taskData.tokenExpired || taskData.tokenEmpty)) {
                        shouldRestoreOldProfile = true;
                        saveRetryLogInCallback = isSuccess -> {
                            saveProfile();
                        };
                        HwAuthManager.getInstance().loginWithPwToRenewTokenAndContinue(saveRetryLogInCallback, ProfileActivity.this);
                    }
                    else {
                        shouldRestoreOldProfile = true;
                        showSaveErrorMessage();
                    }
                    break;
                // Any other result value gets the same generic save error as a rejected save.
                default:
                    showSaveErrorMessage();
                    break;
            }
            // Restoring means either deleting the record created by this save, when there was no
            // earlier state, or saving the earlier copy back.
            if (shouldRestoreOldProfile) {
                if (null == finalOldProfile) {
                    newProfile.delete();
                } else {
                    finalOldProfile.save();
                }
            }
        };
        // The request carries the current id token, the app package name and the profile copy. The
        // reply arrives through ApiCallback into saveApiDelegate.
        Apis.hwService().saveUserProfile(HwAuthManager.getInstance().idToken(), "jp.co.obroto.hwsearch", finalNewProfile)
                .enqueue(new ApiCallback<>(saveApiDelegate));
    }

    private void showNoNetworkMessage() {
        // A reply may arrive after the user has left the screen; its window can no longer show a
        // dialog.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("ネットワークがありません")
                .setMessage("ネットワークに接続していることを確認して、再度お試しください。")
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Same guard as the other message methods, because the save reply can arrive after the screen
     * has closed.
     */
    private void showMaintenanceMessage() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("メンテナンス中")
                .setMessage("ただいまシステムのメンテナンスをしております。申し訳ございませんが、しばらく経ってからリトライしてください。")
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Shown for rejected saves and for unrecognised results. It asks the user to tap save again,
     * and the local profile has already been rolled back by then.
     */
    private void showSaveErrorMessage() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("保存に失敗しました")
                .setMessage("ネットワークに接続していることを確認して、再度保存ボタンを押してください。")
                .setPositiveButton("OK", null)
                .show();
    }
}
