/*
 * When triggered, registers the nested `UserActivityBaseNotificationReceiver` for
 * `ACTION_USER_PRESENT` on the application context, passing it the notification id from the intent
 * and itself as the unregister callback. The registration is made on the application context, so
 * it outlives this `onReceive` call. It stays active until the nested receiver calls
 * `unregisterReceiver`.
 */
package jp.co.obroto.hwsearch.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import jp.co.obroto.hwsearch.Interfaces.UserActivityBaseNotificationCallback;

public class UserActivityMonitorReceiver extends BroadcastReceiver implements UserActivityBaseNotificationCallback {
    // ユーザアクティビティ基準の処理通知コード
    public static String NOTIFICATION_ID = "notificationId";

    private Context mContext;
    private UserActivityBaseNotificationReceiver mReceiver = new UserActivityBaseNotificationReceiver();
    private boolean isReceiverRegistered = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // Defaults to 0 when the intent carries no id.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);

        //IntentFilterの作成
        IntentFilter intentFilter = new IntentFilter();
        //アクションの指定
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);

        mReceiver.id = id;
        mReceiver.callback = this;

        // Android 13 and above require an export flag when registering at runtime; the receiver is
        // registered as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.getApplicationContext().registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.getApplicationContext().registerReceiver(mReceiver, intentFilter);
        }
        isReceiverRegistered = true;
    }

    @Override
    public void unregisterReceiver(int id) {
        // The flag is never cleared, so a repeated call reaches `unregisterReceiver` again; the
        // `IllegalArgumentException` it throws for a receiver that is not registered is caught and
        // printed.
        if (mContext != null && isReceiverRegistered) {
            try {
                mContext.getApplicationContext().unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }
}
