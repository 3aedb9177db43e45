/*
 * Startup screen that puts a Play in-app update check, a splash animation, user sign-up or log-in,
 * and local database migrations in front of MainActivity. onCreate saves the notification extras
 * and calls checkForceUpdate, which either launches an immediate update flow or calls start().
 * start() runs the splash animation and the auth request side by side. Each side sets its own flag
 * and calls initialization(), which acts only once both are set and then runs the first migration
 * needed; each migration callback starts the next until moveToMainActivity forwards the saved
 * extras. Failures show non-cancelable retry dialogs that re-enter this flow at different points.
 */
package jp.co.obroto.hwsearch;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import jp.co.obroto.hwsearch.Interfaces.DBMigrationCallback;
import jp.co.obroto.hwsearch.data.ExtraType;
import jp.co.obroto.hwsearch.data.FirebaseEventType;
import jp.co.obroto.hwsearch.data.TaskResult;
import jp.co.obroto.hwsearch.helper.DBMigrationManager;
import jp.co.obroto.hwsearch.helper.FirebaseLogging;
import jp.co.obroto.hwsearch.helper.HwAuthManager;
import jp.co.obroto.hwsearch.model.App;
import jp.co.obroto.hwsearch.model.AppApiResult;
import jp.co.obroto.hwsearch.server.ApiCallback;
import jp.co.obroto.hwsearch.server.ApiCallbackInterface;
import jp.co.obroto.hwsearch.server.Apis;

/**
 * Acts as its own callback for DBMigrationManager and HwAuthManager, passing this to each call, so
 * each result arrives in one of the did... methods below.
 */
public class StartActivity extends AppCompatActivity implements DBMigrationCallback, HwAuthManager.SignUpCallback, HwAuthManager.LogInCallback {
    private ImageView iconImageView;
    private Button splashSearchButton;
    /**
     * Notification fields copied from the launch intent in onCreate; each keeps its default
     * (false, "", 0 or null) when its key is absent, and moveToMainActivity forwards only values
     * that differ from those defaults.
     */
    private boolean mIsRecommendedJobNotification = false;
    private String mScheduleId = "";

    private int mNotificationTypeId;
    private int mInitialTabItemId;
    private Bundle mNotificationBundleQuery;

    /**
     * Set only when the launch intent carries a notification type id; animateSplash uses it to
     * keep the icon fade on Android 12 and later.
     */
    private boolean launchByNotifications = false;
    /**
     * shouldForceUpdate stays true from the start of an immediate update flow until that flow
     * returns RESULT_OK, and while it is true checkForceUpdate skips the priority and server
     * checks. isForceUpdateShowing is true only while the flow is open, so onResume can tell a
     * flow that was left from one still on screen.
     */
    private boolean shouldForceUpdate = false;
    private boolean isForceUpdateShowing = false;

    /**
     * The two halves of startup, which may finish in either order; initialization() waits for
     * both.
     */
    private boolean isUserAuthFinished = false;
    private boolean isSplashFinished = false;

    /**
     * Main-looper handler used only for the delayed finish; onResume removes all of its callbacks,
     * so anything else posted here would be dropped too.
     */
    private final Handler finishHandler = new Handler(Looper.getMainLooper());

    /**
     * Request code that ties the Play update flow's result to onActivityResult.
     */
    private final static int FORCE_UPDATE_REQ_CD = 9000;
    /**
     * Play update priorities run from 0 to 5, so only updates published at the top priority force
     * the flow without asking the server.
     */
    private final static int FORCE_UPDATE_PRIORITY = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        iconImageView = findViewById(R.id.icon_image_view);
        splashSearchButton = findViewById(R.id.splash_button_search);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Only the presence of this key marks a notification launch; a type id of 0 still sets
            // the flag but is not forwarded by moveToMainActivity.
            if (extras.containsKey(ExtraType.NOTIFICATION_TYPE_ID.getKey())) {
                mNotificationTypeId = extras.getInt(ExtraType.NOTIFICATION_TYPE_ID.getKey());
                launchByNotifications = true;
            }
            if (extras.containsKey(ExtraType.INITIAL_TAB_ITEM_ID.getKey())) {
                mInitialTabItemId = extras.getInt(ExtraType.INITIAL_TAB_ITEM_ID.getKey());
            }
            if (extras.containsKey(ExtraType.IS_RECOMMENDED_JOB_NOTIFICATION.getKey())) {
                mIsRecommendedJobNotification = extras.getBoolean(ExtraType.IS_RECOMMENDED_JOB_NOTIFICATION.getKey(), false);
            }
            if (extras.containsKey(ExtraType.NOTIFICATION_SCHEDULE_ID.getKey())) {
                // A null stored value reads as "", as a missing key does, since
                // moveToMainActivity calls equals on it.
                mScheduleId = extras.getString(ExtraType.NOTIFICATION_SCHEDULE_ID.getKey(), "");
            }
            if (extras.containsKey(ExtraType.NOTIFICATION_BUNDLE_QUERY.getKey())) {
                mNotificationBundleQuery = extras.getBundle(ExtraType.NOTIFICATION_BUNDLE_QUERY.getKey());
            }
        }

        // Each startup path goes through the update check first; auth and splash begin only when
        // start() is called from its callbacks or error paths.
        checkForceUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Back on the screen within 30 seconds, the close that onStop scheduled is called off.
        finishHandler.removeCallbacksAndMessages(null);

        // Reached when the user comes back from an update flow that ended without RESULT_OK,
        // because onActivityResult has already cleared isForceUpdateShowing; the explanation
        // dialog then leads back into checkForceUpdate.
        if (shouldForceUpdate && !isForceUpdateShowing) {
            showForceUpdateExplanation();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Once either startup half has finished, this activity closes itself 30 seconds after
        // leaving the screen, unless it comes back first. Before that point it is kept, so a
        // pending update or auth flow can still complete.
        if (isUserAuthFinished || isSplashFinished) {
            finishHandler.postDelayed(this::finish, 30000);
        }
    }

    /**
     * Called from both completion paths; whichever arrives first finds the other flag false and
     * does nothing. The chain picks only the earliest pending migration, and its callbacks start
     * the later steps directly. Example: if only V2181 is needed, migrateForV2181 runs, its
     * callback starts migrateForV2350, and that callback calls moveToMainActivity.
     */
    private void initialization() {
        if (isUserAuthFinished && isSplashFinished) {
            if (DBMigrationManager.getInstance().needsMigrationForV220(this)) {
                DBMigrationManager.getInstance().migrateForV220(this, this);
            } else if (DBMigrationManager.getInstance().needsMigrationForV260(this)) {
                DBMigrationManager.getInstance().migrateForV260(this, this);
            } else if (DBMigrationManager.getInstance().needsMigrationForV2175(this)) {
                DBMigrationManager.getInstance().migrateForV2175(this, this);
            } else if (DBMigrationManager.getInstance().needsMigrationForV2181(this)) {
                DBMigrationManager.getInstance().migrateForV2181(this, this);
            } else if (DBMigrationManager.getInstance().needsMigrationForV2350(this)) {
                DBMigrationManager.getInstance().migrateForV2350(this, this);
            } else {
                moveToMainActivity();
            }
        }
    }

    /**
     * Builds the MainActivity intent from the saved notification fields, adding each extra only
     * when it differs from its default. CLEAR_TOP clears any activities above an existing
     * MainActivity instead of stacking a new one on top. This activity does not finish here; the
     * delayed finish posted in onStop takes care of it.
     */
    private void moveToMainActivity() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (mNotificationTypeId != 0) {
            intent.putExtra(ExtraType.NOTIFICATION_TYPE_ID.getKey(), mNotificationTypeId);
        }
        if (mInitialTabItemId != 0) {
            intent.putExtra(ExtraType.INITIAL_TAB_ITEM_ID.getKey(), mInitialTabItemId);
        }
        if (mIsRecommendedJobNotification) {
            intent.putExtra(ExtraType.IS_RECOMMENDED_JOB_NOTIFICATION.getKey(), mIsRecommendedJobNotification);
        }
        if (!mScheduleId.equals("")) {
            intent.putExtra(ExtraType.NOTIFICATION_SCHEDULE_ID.getKey(), mScheduleId);
        }
        if (mNotificationBundleQuery != null) {
            intent.putExtra(ExtraType.NOTIFICATION_BUNDLE_QUERY.getKey(), mNotificationBundleQuery);
        }

        // With no button there is nothing to share, so a plain start is used; otherwise the button
        // is the shared element under the name "splash_shared_button".
        if (splashSearchButton == null) {
            startActivity(intent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle b = ActivityOptions.makeSceneTransitionAnimation(this, splashSearchButton, "splash_shared_button").toBundle();
            // An empty or null options bundle, or an exception from the animated start, falls back
            // to a plain startActivity, so navigation still happens without the transition.
            if (splashSearchButton != null && b != null && b.keySet().size() != 0) {
                try {
                    startActivity(intent, b);
                } catch (Exception e) {
                    e.printStackTrace();
                    startActivity(intent);
                }
            } else {
                startActivity(intent);
            }
        } else {
            // Older versions use the compat helper, and the same null-or-empty check covers
            // whatever bundle it returns there.
            Bundle b = ActivityOptionsCompat.makeSceneTransitionAnimation(this, splashSearchButton, "splash_shared_button").toBundle();
            if (splashSearchButton != null && b != null && b.keySet().size() != 0) {
                try {
                    startActivity(intent, b);
                } catch (Exception e) {
                    e.printStackTrace();
                    startActivity(intent);
                }
            } else {
                startActivity(intent);
            }
        }
    }

    /**
     * signUp の completion handler
     *
     * @param taskResult Defines the Task result type.
     */
    @Override
    public void didFinishSignUp(TaskResult taskResult) {
        // Sign-up results lead to four outcomes. NETWORK_ERROR resets local sign-up data and
        // reruns the whole flow from the update check. MAINTENANCE replays the splash and signs up
        // again without a reset. SUCCESS marks auth done. Any other result resets, replays, signs
        // up again and logs SIGNUP_ERROR.
        if (taskResult == TaskResult.NETWORK_ERROR) {
            // No dialog is built on a finishing activity, for example after the delayed finish
            // posted in onStop has run.
            if (isFinishing())
                return;

            new AlertDialog.Builder(this)
                    .setTitle("\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u304c\u3042\u308a\u307e\u305b\u3093")
                    .setMessage("\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u306b\u63a5\u7d9a\u3057\u3066\u3044\u308b\u3053\u3068\u3092\u78ba\u8a8d\u3057\u3066\u3001\u30ea\u30c8\u30e9\u30a4\u30dc\u30bf\u30f3\u3092\u62bc\u3057\u3066\u304f\u3060\u3055\u3044\u3002")
                    .setPositiveButton("\u30ea\u30c8\u30e9\u30a4", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the local sign-up data makes the next attempt a fresh
                            // sign-up; checkForceUpdate then leads back to start(), which replays
                            // the splash, unless an update is forced first.
                            HwAuthManager.getInstance().initLocalDataForHwAuthReSignUp();
                            checkForceUpdate();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                            // Consuming back key events keeps the back button from closing this
                            // non-cancelable dialog, so retry is the only way out.
                            return keyCode == KeyEvent.KEYCODE_BACK;
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else if (taskResult == TaskResult.MAINTENANCE) {
            if (isFinishing())
                return;

            new AlertDialog.Builder(this)
                    .setTitle("\u30e1\u30f3\u30c6\u30ca\u30f3\u30b9\u4e2d")
                    .setMessage("\u305f\u3060\u3044\u307e\u30b7\u30b9\u30c6\u30e0\u306e\u30e1\u30f3\u30c6\u30ca\u30f3\u30b9\u3092\u3057\u3066\u304a\u308a\u307e\u3059\u3002\u7533\u3057\u8a33\u3054\u3056\u3044\u307e\u305b\u3093\u304c\u3001\u3057\u3070\u3089\u304f\u7d4c\u3063\u3066\u304b\u3089\u30ea\u30c8\u30e9\u30a4\u3057\u3066\u304f\u3060\u3055\u3044\u3002")
                    .setPositiveButton("\u30ea\u30c8\u30e9\u30a4", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The retry replays the splash because its completion is needed again
                            // before initialization() can proceed; animateSplash clears
                            // isSplashFinished for that.
                            animateSplash(launchByNotifications);
                            HwAuthManager.getInstance().signUp(StartActivity.this, StartActivity.this);
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                            return keyCode == KeyEvent.KEYCODE_BACK;
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else if (taskResult == TaskResult.SUCCESS) {
            // initialization() proceeds only if the splash has already ended; if not, the splash
            // end callback moves things on instead.
            isUserAuthFinished = true;
            initialization();
        } else {
            if (isFinishing())
                return;
            new AlertDialog.Builder(this)
                    .setTitle("\u30a2\u30d7\u30ea\u521d\u671f\u8a2d\u5b9a\u306b\u5931\u6557\u3057\u307e\u3057\u305f")
                    .setMessage("\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u306b\u63a5\u7d9a\u3057\u3066\u3044\u308b\u3053\u3068\u3092\u78ba\u8a8d\u3057\u3066\u3001\u30ea\u30c8\u30e9\u30a4\u30dc\u30bf\u30f3\u3092\u62bc\u3057\u3066\u304f\u3060\u3055\u3044\u3002")
                    .setPositiveButton("\u30ea\u30c8\u30e9\u30a4", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Unlike the maintenance retry, this one clears local sign-up data
                            // before signing up again.
                            HwAuthManager.getInstance().initLocalDataForHwAuthReSignUp();
                            animateSplash(launchByNotifications);
                            HwAuthManager.getInstance().signUp(StartActivity.this, StartActivity.this);
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                            return keyCode == KeyEvent.KEYCODE_BACK;
                        }
                    })
                    .setCancelable(false)
                    .show();

            FirebaseLogging.getInstance().send(FirebaseEventType.SIGNUP_ERROR);
        }
    }

    @Override
    public void didFinishLogIn(TaskResult taskResult) {
        // Log-in has three outcomes. NETWORK_ERROR retries from the update check without touching
        // local data, SUCCESS marks auth done, and any other result replays the splash, logs in
        // again and logs LOGIN_ERROR.
        if (taskResult == TaskResult.NETWORK_ERROR) {
            if (isFinishing())
                return;

            new AlertDialog.Builder(this)
                    .setTitle("\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u304c\u3042\u308a\u307e\u305b\u3093")
                    .setMessage("\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u306b\u63a5\u7d9a\u3057\u3066\u3044\u308b\u3053\u3068\u3092\u78ba\u8a8d\u3057\u3066\u3001\u30ea\u30c8\u30e9\u30a4\u30dc\u30bf\u30f3\u3092\u62bc\u3057\u3066\u304f\u3060\u3055\u3044\u3002")
                    .setPositiveButton("\u30ea\u30c8\u30e9\u30a4", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            checkForceUpdate();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                            return keyCode == KeyEvent.KEYCODE_BACK;
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else if (taskResult == TaskResult.SUCCESS) {
            // ログイン成功後は初期化処理に進む
            isUserAuthFinished = true;
            initialization();
        } else {
            if (isFinishing())
                return;
            new AlertDialog.Builder(this)
                    .setTitle("\u30a2\u30d7\u30ea\u8a2d\u5b9a\u306b\u5931\u6557\u3057\u307e\u3057\u305f")
                    .setMessage("\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u306b\u63a5\u7d9a\u3057\u3066\u3044\u308b\u3053\u3068\u3092\u78ba\u8a8d\u3057\u3066\u3001\u30ea\u30c8\u30e9\u30a4\u30dc\u30bf\u30f3\u3092\u62bc\u3057\u3066\u304f\u3060\u3055\u3044\u3002")
                    .setPositiveButton("\u30ea\u30c8\u30e9\u30a4", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            animateSplash(launchByNotifications);
                            HwAuthManager.getInstance().logIn(StartActivity.this, StartActivity.this);
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                            return keyCode == KeyEvent.KEYCODE_BACK;
                        }
                    })
                    .setCancelable(false)
                    .show();

            FirebaseLogging.getInstance().send(FirebaseEventType.LOGIN_ERROR);
        }
    }

    @Override
    public void didFinishMigrationForV220() {
        // Each migration callback starts the next step directly rather than going back through the
        // checks in initialization(), so the chain runs V260, V2175, V2181 and V2350 in that
        // order.
        DBMigrationManager.getInstance().migrateForV260(this, this);
    }

    @Override
    public void didFinishMigrationForV260(boolean success) {
        // Only the V260 step reports success or failure. On failure its retry button reruns V260
        // alone, and the chain continues from this callback once that step succeeds.
        if (success) {
            DBMigrationManager.getInstance().migrateForV2175(this, this);
        } else {
            if (isFinishing())
                return;
            new AlertDialog.Builder(this)
                    .setTitle("\u30a2\u30d7\u30ea\u521d\u671f\u8a2d\u5b9a\u306b\u5931\u6557\u3057\u307e\u3057\u305f")
                    .setMessage("\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u306b\u63a5\u7d9a\u3057\u3066\u3044\u308b\u3053\u3068\u3092\u78ba\u8a8d\u3057\u3066\u3001\u30ea\u30c8\u30e9\u30a4\u30dc\u30bf\u30f3\u3092\u62bc\u3057\u3066\u304f\u3060\u3055\u3044\u3002")
                    .setPositiveButton("\u30ea\u30c8\u30e9\u30a4", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DBMigrationManager.getInstance().migrateForV260(StartActivity.this, StartActivity.this);
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                            return keyCode == KeyEvent.KEYCODE_BACK;
                        }
                    })
                    .setCancelable(false)
                    .show();

            FirebaseLogging.getInstance().send(FirebaseEventType.MIGRATION_V260_ERROR);
        }
    }

    @Override
    public void didFinishMigrationForV2175() {
        DBMigrationManager.getInstance().migrateForV2181(this, this);
    }

    @Override
    public void didFinishMigrationForV2181() {
        DBMigrationManager.getInstance().migrateForV2350(this, this);
    }

    @Override
    public void didFinishMigrationForV2350() {
        // End of the migration chain and its only exit into MainActivity.
        moveToMainActivity();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key-down is not passed to the superclass, so the default back handling that begins
        // there is skipped while startup runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Only the update flow's request code is handled. Any result clears isForceUpdateShowing.
        // Only RESULT_OK also clears shouldForceUpdate and starts startup; any other result leaves
        // onResume to show the explanation dialog.
        switch (requestCode) {
            case FORCE_UPDATE_REQ_CD: {
                isForceUpdateShowing = false;

                if (resultCode == Activity.RESULT_OK) {
                    shouldForceUpdate = false;
                    start();
                }
            }
            break;
        }
    }

    private void start() {
        // Splash and auth start together and neither waits for the other; their flags meet in
        // initialization().
        animateSplash(launchByNotifications);

        if (HwAuthManager.getInstance().isHwAuthEnabled()) {
            HwAuthManager.getInstance().logIn(this, this);
        } else {
            HwAuthManager.getInstance().signUp(this, this);
        }

        App.keepCurrentAppVersionIfNeeded();
    }

    /**
     * Makes the button invisible first so it only appears when animateSplashButton runs. The icon fades
     * out after an 800 ms delay over 400 ms, then the button animation starts.
     */
    private void animateSplash(boolean launchByNotification) {
        // A replayed splash (retry) has to end again before initialization() goes on.
        isSplashFinished = false;
        splashSearchButton.setVisibility(View.INVISIBLE);

        // Fill-after keeps the icon at alpha 0 once the fade ends, so it does not pop back before
        // the button appears.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0f);
        alphaAnimation.setStartOffset(800);
        alphaAnimation.setDuration(400);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setRepeatCount(0);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animateSplashButton();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // On Android 12+ (unless launched from a notification) hide the icon at once and go straight to the button animation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !launchByNotification) {
            // Time to isSplashFinished on this path is just the 400 ms button animation, against
            // 800 + 400 + 400 = 1600 ms on the fade path.
            iconImageView.setAlpha(0f);
            animateSplashButton();
        } else {
            iconImageView.startAnimation(alphaAnimation);
        }
    }

    private void animateSplashButton() {
        // Scales the button from 10x down to 1x about its own centre (pivot 0.5, 0.5 relative to
        // itself) while an alpha animation fades it in from 0 to 1, both over 400 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(10.0f, 1.0f, 10.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setStartOffset(0);
        scaleAnimation.setDuration(400);
        scaleAnimation.setRepeatCount(0);
        scaleAnimation.setFillAfter(true);
        // The listener is on the scale animation inside the set. Its end marks the splash finished
        // and gives initialization() its second chance to proceed.
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isSplashFinished = true;
                initialization();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1.0f);
        alphaAnimation.setStartOffset(0);
        alphaAnimation.setDuration(400);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setRepeatCount(0);

        // Passing false lets each child animation keep its own interpolator instead of sharing the
        // set's.
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(scaleAnimation);
        set.addAnimation(alphaAnimation);

        // Made visible only now, right before the animation starts, so it is not seen at full size
        // before it scales in.
        splashSearchButton.setVisibility(View.VISIBLE);
        splashSearchButton.startAnimation(set);
    }

    /**
     * Holds the server callback built in checkForceUpdate; each check that reaches the server
     * replaces it, and it is wrapped in ApiCallback for the queued request.
     */
    private ApiCallbackInterface<AppApiResult> appApiDelegate;
    /**
     * Decides between an immediate update and normal startup. The update flow starts at once if an
     * update is already forced or in progress, or if its Play priority is at least 5; otherwise
     * the server's force version code decides. All remaining outcomes, including a failed lookup,
     * call start().
     */
    private void checkForceUpdate() {
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);


        // Checks that the platform will allow the specified type of update, or that the one
        // started before is still in progress (it is then resumed).
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            // Only an available update that allows the IMMEDIATE type, or an update flow the app
            // already started, is considered; an update that allows only other types goes to
            // start().
            if ((appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
                    || appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                // For a flexible update, use AppUpdateType.FLEXIBLE
                if (shouldForceUpdate || appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    showForceUpdate(appUpdateManager, appUpdateInfo);
                } else {
                    if (appUpdateInfo.updatePriority() >= FORCE_UPDATE_PRIORITY) {
                        showForceUpdate(appUpdateManager, appUpdateInfo);
                    } else {
                        // Ask the server whether the available version must be forced
                        appApiDelegate = (taskResult, appApiResult) -> {
                            // A failed request or an unsuccessful response falls back to normal
                            // startup instead of blocking it.
                            if (taskResult == TaskResult.SUCCESS && appApiResult != null && appApiResult.isSuccess()) {
                                for (App app : appApiResult.getItems()) {
                                    // Items are matched on the hard-coded app id, and only the
                                    // first match is used.
                                    if (app.getAppId().equals("jp.co.obroto.hwsearch")) {

                                        int forceUpdateVersionCode = 0;
                                        try {
                                            // A missing or empty value becomes 0, which fails the
                                            // range check below, so startup proceeds normally; a
                                            // non-numeric value is caught and also proceeds
                                            // normally.
                                            forceUpdateVersionCode = !TextUtils.isEmpty(app.getForceUpdateVersionCode()) ? Integer.parseInt(app.getForceUpdateVersionCode()) : 0;
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();

                                            start();
                                            return;
                                        }
                                        // Forcing needs the server value to be above 99 and no
                                        // greater than the version Play offers. Example: 250 with
                                        // 260 available forces the update; 300 with 260 available,
                                        // or 50, starts normally.
                                        if (99 < forceUpdateVersionCode && forceUpdateVersionCode <= appUpdateInfo.availableVersionCode()) {
                                            showForceUpdate(appUpdateManager, appUpdateInfo);
                                        } else {
                                            start();
                                        }
                                        return;
                                    }
                                }

                                start();
                            } else {
                                start();
                            }
                        };

                        // The request is asynchronous; start() or showForceUpdate runs later from
                        // appApiDelegate.
                        Apis.hwService().fetchAppInfo("jp.co.obroto.hwsearch").enqueue(new ApiCallback<>(appApiDelegate));
                    }
                }

            } else {
                start();
            }
        })
                .addOnFailureListener(e -> {
                    e.printStackTrace();

                    start();
                });
    }

    /**
     * The flags are set only after startUpdateFlowForResult returns without throwing, so onResume
     * and later checks treat the update as forced. If it throws, startup goes on as if no update
     * were needed.
     */
    private void showForceUpdate(AppUpdateManager appUpdateManager, AppUpdateInfo appUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, FORCE_UPDATE_REQ_CD);
            isForceUpdateShowing = true;
            shouldForceUpdate = true;
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();

            start();
        }
    }

    /**
     * Shown from onResume after the update flow was left without installing. The dialog's only
     * button reruns checkForceUpdate, which goes straight back to the update flow while
     * shouldForceUpdate is true and the update is still offered.
     */
    private void showForceUpdateExplanation() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.force_update_title)
                .setMessage(R.string.force_update_message)
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> checkForceUpdate())
                .setCancelable(false)
                .show();
    }
}
