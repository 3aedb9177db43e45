/*
 * Decides when to ask the user for feedback or a store rating, using a view counter kept in the
 * default SharedPreferences. countUp increments the counter, and call compares it with a
 * threshold: 5 before the in-app survey has been answered and 10 after. The first time the
 * threshold is met, the survey dialog appears. Either answer records the survey as shown and logs
 * a Firebase event, and the positive path goes through a thanks dialog to the AppRate rating
 * dialog. Once the survey is recorded, later thresholds go straight to AppRate. initAppRate
 * configures AppRate with zeroed waiting conditions and logs its button taps to Google Analytics.
 */
package jp.co.obroto.hwsearch.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import jp.co.obroto.hwsearch.R;
import jp.co.obroto.hwsearch.data.FirebaseEventType;
import jp.co.obroto.hwsearch.data.SharedPreferencesKeyType;

public class RequestReviewManager {
    /**
     * The count resets to 0 after each prompt, so both thresholds count views between prompts.
     */
    private static final int viewedThresholdBeforeSurvey = 5;
    private static final int viewedThresholdAfterSurvey = 10;

    public static void countUp(FragmentActivity activity) {
        int count = getViewedCount(activity);
        // Saved with commit, so a following call reads the new value at once.
        setViewedCount(activity, ++count);
    }

    public static void call(FragmentActivity activity) {

        // AppRate is configured again on every entry point, so the rating dialog uses these
        // settings however it is reached.
        initAppRate();

        int viewedCount = getViewedCount(activity);
        boolean surveyShowed = getSurveyShowed(activity);

        // Example: before the survey, stored counts 1 to 4 return early and a count of 5 shows the
        // survey. After the survey, a count of 10 is needed.
        int neededToRequest = (surveyShowed ? viewedThresholdAfterSurvey : viewedThresholdBeforeSurvey);
        if (viewedCount < neededToRequest) {
            return;
        }

        if (surveyShowed) {
            AppRate.showRateDialogIfMeetsConditions(activity);
        } else {
            showHearingAlert(activity);
        }

        // The reset happens when the dialog is requested, not when it is answered. If the survey
        // is dismissed without an answer, the count restarts from 0 and the threshold is still 5.
        setViewedCount(activity, 0);
    }

    public static void showReviewAlertAfterUpdate(FragmentActivity activity) {
        initAppRate();

        new AlertDialog.Builder(activity)
                .setTitle("アップデート\nありがとうございます")
                .setMessage("いつもこのアプリをお使いいただき\nありがとうございます。\n\n今後も改善を続けていきますので\nこれからもよろしくお願い致します。")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Goes through AppRate's condition check, whose install, launch and remind
                        // conditions initAppRate set to 0.
                        AppRate.showRateDialogIfMeetsConditions(activity);
                    }
                })
                .show();
    }

    private static int getViewedCount(FragmentActivity activity) {
        // A missing key reads as 0.
        return PreferenceManager.getDefaultSharedPreferences(activity).getInt(SharedPreferencesKeyType.VIEWED_COUNT.keyString(), 0);
    }

    private static void setViewedCount(FragmentActivity activity, int count) {
        PreferenceManager.getDefaultSharedPreferences(activity)
                .edit()
                .putInt(SharedPreferencesKeyType.VIEWED_COUNT.keyString(), count)
                .commit();
    }

    private static boolean getSurveyShowed(FragmentActivity activity) {
        // Defaults to false, so a fresh install starts on the survey path.
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(SharedPreferencesKeyType.SURVEY_SHOWED.keyString(), false);
    }

    private static void setSurveyShowed(FragmentActivity activity, boolean showed) {
        PreferenceManager.getDefaultSharedPreferences(activity)
                .edit()
                .putBoolean(SharedPreferencesKeyType.SURVEY_SHOWED.keyString(), showed)
                .commit();
    }

    private static void initAppRate() {
        // AppRate is given the application context, and the click listener below also uses it to
        // look up button labels.
        Context context = HWApplication.getAppContext();

        // Setting install days, launch times and remind interval to 0 removes AppRate's waiting
        // conditions, which leaves the thresholds in call as the gate. monitor runs on every
        // configuration.
        AppRate.with(context)
                .setInstallDays(0)
                .setLaunchTimes(0)
                .setRemindInterval(0)

                .setShowLaterButton(true)

                .setDebug(false)

                .setOnClickButtonListener(new OnClickButtonListener() {  // OPTIONAL
                    @Override
                    public void onClickButton(int which) {

                        // Stays empty for any other button code, and the event is still sent with
                        // an empty label.
                        String label = "";
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                label = context.getString(R.string.new_rate_dialog_ok);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                label = context.getString(R.string.new_rate_dialog_never);
                                break;

                            case DialogInterface.BUTTON_NEUTRAL:
                                label = context.getString(R.string.new_rate_dialog_later);
                                break;
                        }

                        // Category "Review", action "Android", and the label of the tapped button.
                        sendGoogleAnalyticsEvent("Review",  "Android", label);
                    }
                })
                .setTitle(R.string.new_rate_dialog_title)  // OPTIONAL
                .setMessage(R.string.new_rate_dialog_message)  // OPTIONAL
                .setTextLater(R.string.new_rate_dialog_later)  // OPTIONAL
                .setTextNever(R.string.new_rate_dialog_never)  // OPTIONAL
                .setTextRateNow(R.string.new_rate_dialog_ok)  // OPTIONAL

                .monitor();
    }

    private static void sendGoogleAnalyticsEvent(String category, String action, String label) {

        // getAppContext must return the HWApplication instance, or this cast throws
        // ClassCastException.
        HWApplication application = (HWApplication)HWApplication.getAppContext();

        Tracker tracker = application.getDefaultTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    /***********************************************************************************************
     * レビューをお願いする前のアンケート系
     **********************************************************************************************/
    private static void showHearingAlert(FragmentActivity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("簡単なアンケート")
                .setMessage("このアプリはお役に立てておりますでしょうか？ご感想をお聞かせください。")
                .setPositiveButton("役立っている", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The thanks dialog and the saved flag are both set up within this click.
                        // By the time its OK leads to AppRate, the survey is already recorded.
                        showThanxAlert(activity);

                        // Recording the survey raises the next threshold to 10 and sends later
                        // prompts straight to AppRate.
                        setSurveyShowed(activity, true);

                        FirebaseEventType eventType = FirebaseEventType.SURVEY_POSITIVE;
                        FirebaseLogging.getInstance().send(eventType);
                    }
                })
                .setNegativeButton("役立たない", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative path does not open the rating dialog now. The next prompt,
                        // after 10 more views, still goes to AppRate because the survey is
                        // recorded.
                        showSorryAlert(activity);

                        setSurveyShowed(activity, true);

                        FirebaseEventType eventType = FirebaseEventType.SURVEY_NEGATIVE;
                        FirebaseLogging.getInstance().send(eventType);
                    }
                })
                .show();
    }

    private static void showThanxAlert(FragmentActivity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("ご意見ありがとうございます")
                .setMessage("お役に立てているようで大変嬉しいです｡\n今後も改善を続けていきますので、本アプリをよろしくお願いいたします。")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppRate.showRateDialogIfMeetsConditions(activity);
                    }
                })
                .show();
    }

    private static void showSorryAlert(FragmentActivity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("ご意見ありがとうございます")
                .setMessage("ご不満な点やご要望等をお持ちでしたら、サポートメニューの「お問い合わせ」からお聞かせください。\n今後のアップデートの参考にさせていただきます。これからも本アプリをよろしくお願いいたします。")
                .setPositiveButton("OK", null)
                .show();
    }

    /***********************************************************************************************
     * Google Play Review API
     **********************************************************************************************/
    private static void startGooglePlayReviewAPI(FragmentActivity activity) {
        // Two chained asynchronous tasks: the ReviewInfo from requestReviewFlow is required to
        // launch the review flow. A failure in either task is only printed.
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                // NOTE: タスクが完了したら
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();  // NOTE: reviewInfoが入ってる

                    // NOTE: ここで reviewInfo を Google Play に渡して起動する
                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                // TODO: flowの処理が完了した事はわかるが、フローが完了したかどうか（レビューをしたかどうか）はわからないので、こう言った進め方はしないほうがいいような気はする。今の所
                            } else {
                                task.getException().printStackTrace();  // TODO: error 処理、必要?!
                            }
                        }
                    });

                } else {
                    task.getException().printStackTrace();  // TODO: error処理
                }
            }
        });
    }
}
