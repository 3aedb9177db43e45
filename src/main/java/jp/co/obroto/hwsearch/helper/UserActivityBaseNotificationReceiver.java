/*
 * Reacts to the screen being unlocked by looking up the latest search history, requesting the job
 * count for that search, and posting a notification with the count. It is registered at runtime by
 * `UserActivityMonitorReceiver`, which must set `id` and `callback` before a broadcast arrives.
 * After showing the notification, or when there is no history or the count is zero, it asks
 * `callback` to unregister it. The count comes back through an asynchronous callback, so
 * `mContext` and the history text are stored in fields for `setLoaderResults` to use later.
 */
package jp.co.obroto.hwsearch.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import jp.co.obroto.hwsearch.Interfaces.UserActivityBaseNotificationCallback;
import jp.co.obroto.hwsearch.R;
import jp.co.obroto.hwsearch.StartActivity;
import jp.co.obroto.hwsearch.data.ExtraType;
import jp.co.obroto.hwsearch.data.FirebaseEventType;
import jp.co.obroto.hwsearch.data.TaskResult;
import jp.co.obroto.hwsearch.model.History;
import jp.co.obroto.hwsearch.model.JobCount;
import jp.co.obroto.hwsearch.model.Query;
import jp.co.obroto.hwsearch.server.ApiCallback;
import jp.co.obroto.hwsearch.server.ApiCallbackInterface;
import jp.co.obroto.hwsearch.server.Apis;

public class UserActivityBaseNotificationReceiver extends BroadcastReceiver {
    private Context mContext;
    public int id;
    /**
     * Channel used on Android O and above; the same id is reused on every call.
     */
    private static final String CHANNEL_ID = "hwNotification2";
    private static final String CHANNEL_NAME = "求人検索件数通知";
    private ApiCallbackInterface<ArrayList<JobCount>> countApiDelegate;
    /**
     * Saved in `onReceive` so the asynchronous count callback can build the notification text from
     * it.
     */
    private String historyDisplayStringForNotification = "";
    public UserActivityBaseNotificationCallback callback;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // Only `ACTION_USER_PRESENT` continues; any other action returns without unregistering.
        switch(intent.getAction()) {
            case Intent.ACTION_USER_PRESENT:
                break;
            default:
                return;
        }
        History history = History.getLatestHistory();
        if (history == null) {
            callback.unregisterReceiver(id);
            return;
        }

        Bundle queryWithBundle = history.createQuery();
        historyDisplayStringForNotification = history.displayedStringForNotification();

        // Builds the count-request parameters from the history's saved query; the other arguments
        // are passed as null or 0.
        Map<String, String> params = Query.getJobOfferParams(queryWithBundle,null,null,
                0, 0, null);

        // If the response is null or empty, nothing further runs and the receiver stays
        // registered. Exceptions from building the notification are caught and printed.
        countApiDelegate = (TaskResult taskResult, ArrayList<JobCount> model) -> {
            if (model != null && model.size() != 0) {
                try {
                    JobCount jobCount = model.get(0);
                    if (jobCount == null) {
                        return;
                    }
                    setLoaderResults(jobCount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Apis.hwService().searchOfferCount(params).enqueue(new ApiCallback<>(countApiDelegate));
    }

    public void setLoaderResults(JobCount jobCount) {
        // A zero count shows nothing but still unregisters.
        if (jobCount == null || jobCount.getCount() == 0) {
            callback.unregisterReceiver(id);
            return;
        }

        String data_title = mContext.getResources().getString(R.string.app_name);
        // Formats with locale grouping; for example, 12345 becomes "12,345" in locales that group
        // with commas.
        String formatedString = String.format(Locale.getDefault(), "%,d", jobCount.getCount());
        String data = "「" + historyDisplayStringForNotification +"」に合うハローワーク求人が" + formatedString + "件あります⭐\nコチラから確認してみてください\uD83D\uDC46";

        Intent intent = new Intent(mContext, StartActivity.class);
        // Marks the launch so that opening the app can be recognised as coming from this
        // notification.
        intent.putExtra(ExtraType.NOTIFICATION_TYPE_ID.getKey(), FirebaseEventType.JOB_COUNT_NOTIFICATION_OPENED.getId());

        PendingIntent pIntent;
        // Android 12 and above require a mutability flag on PendingIntent. Request code 1 with
        // FLAG_UPDATE_CURRENT reuses the same PendingIntent each time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pIntent = PendingIntent.getActivity(mContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntent = PendingIntent.getActivity(mContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification.Builder notification = new Notification.Builder(mContext)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher))
                .setContentText(data)
                .setContentTitle(data_title)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(data)
                        .setBigContentTitle(data_title))
                .setContentIntent(pIntent);

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Oreo 以上で通知表示に必要.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel that already exists leaves it unchanged, so repeating this on
            // every notification is harmless.
            notificationManager.createNotificationChannel(channel);
            notification.setChannelId(CHANNEL_ID);

            // Posting with the same `id` replaces an earlier notification that has that id.
            notificationManager.notify(id, notification.build());
        }

        // Oreo 未満
        else {
            notificationManager.notify(id, notification.build());
        }

        // 表示されたことを記録
        FirebaseLogging.getInstance().send(FirebaseEventType.JOB_COUNT_NOTIFICATION_DISPLAYED);

        // Runs only after the notification has been posted and logged.
        callback.unregisterReceiver(id);
    }
}
