/*
 * Turns each incoming data message into a system notification that opens StartActivity.
 * onMessageReceived reads the optional keys messaging_type_id, schedule_id, title, body and
 * params, using an empty string for any missing key. It maps the type ID to a
 * FirebaseMessagingType to choose the tab and analytics events, packs these into intent extras,
 * then posts the notification and logs its display event. idCount is both the PendingIntent
 * request code and the notification ID and rises after each message, so successive notifications
 * from one service instance neither replace each other nor share extras. onNewToken passes a
 * refreshed token to HwAuthManager.
 */
package jp.co.obroto.hwsearch.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.co.obroto.hwsearch.R;
import jp.co.obroto.hwsearch.StartActivity;
import jp.co.obroto.hwsearch.data.ExtraType;
import jp.co.obroto.hwsearch.data.FirebaseEventType;
import jp.co.obroto.hwsearch.data.FirebaseMessagingType;
import jp.co.obroto.hwsearch.model.Query;

public class HWFirebaseMessagingService
        extends FirebaseMessagingService
{

    /**
     * An instance field, so numbering starts again at 1 when a new service instance handles
     * messages.
     */
    private int idCount = 1;

    @Override
    public void onMessageReceived( RemoteMessage remoteMessage )
    {
        // getData holds only the data payload; title and body come from it, not from a
        // notification payload.
        Map<String, String> messages = remoteMessage.getData();

        // メッセージタイプID取り出し。必須ではないため入っていなければ空文字を設定
        String typeIdString = "";
        if ( messages.containsKey("messaging_type_id") ) {
            typeIdString = messages.get("messaging_type_id");
        }

        // スケジュールID取り出し。必須ではないため入っていなければ空文字を設定
        String scheduleIdString = "";
        if ( messages.containsKey("schedule_id") ) {
            scheduleIdString = messages.get("schedule_id");
        }

        // タイトル取り出し。必須ではないため入っていなければ空文字を設定
        String title = "";
        if ( messages.containsKey("title") ) {
            title = messages.get("title");
        }

        // 本文取り出し。必須ではないため入っていなければ空文字を設定
        String body = "";
        if ( messages.containsKey("body") ) {
            body = messages.get("body");
        }

        // パラメータ取り出し。必須ではないため入っていなければ空文字を設定
        String params = "";
        if ( messages.containsKey("params") ) {
            params = messages.get("params");
        }

        // アプリ起動用Intent生成
        Intent startIntent = new Intent(this, StartActivity.class);

        // 起動中のActivityがあればそれを利用する設定
        startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // 通知タイプの表示イベント
        FirebaseEventType displayEvent = null;

        // 通知タイプ設定
        if ( !typeIdString.equals("") ) {

            // タイプID数値変換
            int typeId = 0;
            // A non-numeric ID keeps typeId at 0, which is still passed to getType; for example
            // "abc" becomes 0.
            try { typeId = Integer.parseInt(typeIdString); } catch (NumberFormatException exception) { exception.printStackTrace(); }

            // メッセージタイプ取得
            FirebaseMessagingType type = FirebaseMessagingType.getType(typeId);

            // An unknown ID gives null, so no tab, open event or recommended flag is added and
            // displayEvent stays null.
            if ( type != null ) {
                // メインタブID
                int mainTabId = type.getMainTabId();

                // 表示イベント
                displayEvent = type.getDisplayEvent();

                // 開封イベント
                FirebaseEventType openEvent = type.getOpenEvent();
                if ( openEvent != null ) {
                    startIntent.putExtra(ExtraType.NOTIFICATION_TYPE_ID.getKey(), openEvent.getId());
                }

                // 0 means no tab was set for the type, so INITIAL_TAB_ITEM_ID is left out and
                // StartActivity gets no tab extra.
                if ( mainTabId != 0 ) {
                    startIntent.putExtra(ExtraType.INITIAL_TAB_ITEM_ID.getKey(), mainTabId);
                }

                // Set for every known type: true only for NEW_RECOMMENDED_JOB, false for all other
                // types.
                startIntent.putExtra(ExtraType.IS_RECOMMENDED_JOB_NOTIFICATION.getKey(), type == FirebaseMessagingType.NEW_RECOMMENDED_JOB);
            }
        }

        // スケジュールID設定
        if ( !scheduleIdString.equals("") ) {
            // Passed on as the raw string without parsing.
            startIntent.putExtra(ExtraType.NOTIFICATION_SCHEDULE_ID.getKey(), scheduleIdString);
        }

        // パラメータ設定
        if ( !TextUtils.isEmpty(params) ) {

            // Converting the params string may yield null; the bundle extra is then omitted and
            // the notification is still shown.
            Bundle bundle = Query.convertStringToBundleQuery(params);
            if ( bundle != null ) {
                startIntent.putExtra(ExtraType.NOTIFICATION_BUNDLE_QUERY.getKey(), bundle);
            }
        }

        // 開始時にIntent利用できるように設定
        PendingIntent pendingIntent;
        // From Android 12 (S) a PendingIntent needs a mutability flag, so FLAG_IMMUTABLE is added
        // there; FLAG_UPDATE_CURRENT replaces extras on a PendingIntent with the same request
        // code.
        if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, idCount, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, idCount, startIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // 通知設定
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentText(body)
                .setContentTitle(title)
                .setStyle(new Notification.BigTextStyle().bigText(body).setBigContentTitle(title))
                .setContentIntent(pendingIntent);

        // 通知実行
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 (O) a notification needs a channel; creating an existing channel ID again
        // keeps the user's settings for it, so the call runs for every message.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(getString(R.string.hw_notification_channel_id), "求人検索通知", NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(getString(R.string.hw_notification_channel_id));
            mNotificationManager.notify(idCount, builder.build());
        } else {
            mNotificationManager.notify(idCount, builder.build());
        }

        // 通知Firebase logging
        FirebaseLogging.getInstance().send(displayEvent);

        // インクリメント
        idCount += 1;
    }

    @Override
    public void onNewToken(String token) {

        // Called by Firebase when the registration token changes; HwAuthManager receives it to
        // send to the server.
        HwAuthManager.getInstance().sendPushKeyToServer(token);
    }

}
