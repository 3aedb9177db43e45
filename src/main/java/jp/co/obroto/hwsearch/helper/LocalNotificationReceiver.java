/*
 * Turns a broadcast into a posted notification. It reads an id and body text from the intent
 * extras, builds a tap action that opens StartActivity with an open-event id and a starting tab,
 * and posts the notification, through a channel on Android 8 and later. It then logs a display
 * event through FirebaseLogging. The login reminders scheduled by NotificationAlarmManager carry
 * only the id and content extras, so for them the tab and both event ids fall back to their
 * defaults.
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

import jp.co.obroto.hwsearch.R;
import jp.co.obroto.hwsearch.StartActivity;
import jp.co.obroto.hwsearch.data.ExtraType;
import jp.co.obroto.hwsearch.data.FirebaseEventType;

public class LocalNotificationReceiver extends BroadcastReceiver {
    /**
     * Filled from a string resource at the start of every receive, before any use, so the empty
     * initial value never reaches the channel or the builder.
     */
    private String mChannelId = "";
    private static final String CHANNEL_NAME = "求人検索通知";

    public static String NOTIFICATION_ID = "notificationId";
    public static String NOTIFICATION_CONTENT = "content";

    @Override
    public void onReceive(Context context, Intent intent) {
        mChannelId = context.getString(R.string.hw_notification_channel_id);

        // A missing id reads as 0. The id is the notify key, so a later broadcast with the same id
        // replaces the earlier notification instead of adding one; reminders use their day count
        // (3, 7, ...) as the id.
        final int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        final String content = intent.getStringExtra(NOTIFICATION_CONTENT);
        String title = context.getResources().getString(R.string.app_name);

        int mainInitialItemId = intent.getIntExtra("mainInitialItemId", R.id.nav_search_item);  // NOTE: 通知押下時の遷移先
        int notificationDisplayTypeId = intent.getIntExtra("notificationDisplayTypeId", 0);
        // 0 stands for an absent extra and is replaced by the normal-display event id; the open id
        // below follows the same rule.
        if (notificationDisplayTypeId == 0) {
            notificationDisplayTypeId = FirebaseEventType.NORMAL_NOTIFICATION_DISPLAYED.getId();  // NOTE: default
        }
        int notificationOpenTypeId = intent.getIntExtra("notificationOpenTypeId", 0);
        if (notificationOpenTypeId == 0) {
            notificationOpenTypeId = FirebaseEventType.NORMAL_NOTIFICATION_OPENED.getId();
        }

        // NOTE: PendingIntent生成
        Intent notificationIntent = new Intent(context, StartActivity.class)
                .putExtra(ExtraType.NOTIFICATION_TYPE_ID.getKey(), notificationOpenTypeId)
                .putExtra(ExtraType.INITIAL_TAB_ITEM_ID.getKey(), mainInitialItemId);
        PendingIntent pendingIntent = null;
        // Android 12 (S) and later require an explicit mutability flag. FLAG_UPDATE_CURRENT lets a
        // re-created intent overwrite the extras held by an existing matching PendingIntent.
        int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        // The request code is fixed at 1, so every notification from this receiver shares one
        // PendingIntent. Tapping an older notification therefore opens with the extras written by
        // the latest one.
        pendingIntent = PendingIntent.getActivity(
                context,
                1,
                notificationIntent,
                pendingIntentFlags);

        // NOTE: Builderで形を作る
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentText(content)
                .setContentTitle(title)
                .setStyle(new Notification.BigTextStyle().bigText(content).setBigContentTitle(title))
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8 (O). Creating the channel on every receive ensures it
        // exists before the notification is posted with its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // NOTE: Androidのチャンネルを作る
            NotificationChannel channel = new NotificationChannel(mChannelId, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);

            builder.setChannelId(mChannelId);
            manager.notify(id, builder.build());
        } else {
            // NOTE: Android8未満の場合の出力
            manager.notify(id, builder.build());
        }

        // Sent after posting; the event is looked up from the display id, whether supplied or
        // defaulted.
        FirebaseEventType eventType = FirebaseEventType.getType(notificationDisplayTypeId);
        FirebaseLogging.getInstance().send(eventType);
    }
}
