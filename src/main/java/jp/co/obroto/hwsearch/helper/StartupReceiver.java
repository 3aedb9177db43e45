/*
 * On its broadcast, sets up the notification alarm manager and schedules three notification alarm
 * sets: startup-based, user-activity-based and fixed-time.
 */
package jp.co.obroto.hwsearch.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Initialization with the context comes first, before the three scheduling calls that
        // follow.
        NotificationAlarmManager.getInstance().initialize(context);
        // 起動時基本セット
        NotificationAlarmManager.getInstance().startAlarmForStartupBaseNotifications();
        // ユーザアクティビティ基本セット
        NotificationAlarmManager.getInstance().startAlarmForUserActivityBaseNotifications();
        // 定時駆動セット
        NotificationAlarmManager.getInstance().startAlarmForNotifications();
    }
}
