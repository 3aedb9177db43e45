/*
 * Singleton that schedules and cancels three families of wake-up alarms. The first is one startup
 * alarm an hour ahead; the second is activity alarms one and two days ahead, both aimed at
 * UserActivityMonitorReceiver. The third is login reminders on days 3, 7, 14, 21 and 28 at 11:30,
 * aimed at LocalNotificationReceiver. Each family has a generator that builds PendingIntentInfo
 * entries (Calendar field, amount, PendingIntent). The start methods add each offset to the
 * current time and pass it to setAlarm. The cancel methods rebuild the same PendingIntents so that
 * AlarmManager can match and drop them. initialize must run first: before it, start calls return
 * without effect and the generators have no context.
 */
package jp.co.obroto.hwsearch.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class NotificationAlarmManager {
    /**
     * Created eagerly; its state is the context and manager below, set by initialize.
     */
    private static NotificationAlarmManager instance = new NotificationAlarmManager();

    /**
     * Only the first context passed to initialize is kept; later ones are ignored.
     */
    private Context mContext;
    private AlarmManager mAlarmManager;

    /**
     * Request code and notification id of the startup alarm; it differs from the day-based codes 1
     * and 2 used by the activity alarms.
     */
    private static final int START_UP_REQ_CODE = 0;

    private static final int[] USER_ACTIVITY_BASE_DAYS = {1, 2};  // NOTE: 1日後、2日後
    private static final int START_UP_HOUR = 1;
    /**
     * Width of the fallback window when exact alarms are refused: 15 × 60 × 1000 = 900000 ms.
     */
    private static final long ALARM_WINDOW_LENGTH_MILLIS = 1000 * 60 * 15;  // NOTE: 15分

    /**
     * Each day is also the request code and notification id of its reminder, so the five reminders
     * stay separate.
     */
    private static final int[] LOGIN_REMIND_DAYS = {3, 7, 14, 21, 28};
    private static final String[] LOGIN_REMIND_MESSAGES = {
            "ハローワーク求人は火ー土曜週5回、民間職業紹介の求人は毎日追加されています⭐\nご希望条件の求人を確認しませんか🔍",
            "求人情報は毎日更新⭐コチラからチェックしてみましょう👆"
    };

    // singleton pattern.
    private NotificationAlarmManager() {
    }

    public static NotificationAlarmManager getInstance() {
        return instance;
    }

    /**
     * activityで最初に呼んで使用を開始
     */
    public void initialize(Context context) {

        // The null checks make repeated calls harmless and keep the first context and manager.
        if (mContext == null) {
            mContext = context;
        }
        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        }
    }

    /**
     * 起動時ベースのアラーム通知を予約（1時間後）
     */
    public void startAlarmForStartupBaseNotifications() {
        if (mAlarmManager == null) {
            return;
        }

        // One captured instant serves every entry, so all offsets are measured from the same time.
        final Date now = new Date();
        ArrayList<PendingIntentInfo> infos = generateStartUpList();
        Calendar baseTime;

        for (PendingIntentInfo info : infos) {
            baseTime = Calendar.getInstance();
            baseTime.setTime(now);
            // Adds one hour to now. Setting an alarm again with an equal PendingIntent replaces
            // the earlier alarm instead of adding a second one.
            baseTime.add(info.timeUnit, info.amount);
            setAlarm(baseTime, info.pendingIntent);
        }
    }

    /**
     * ユーザー活動ベースのアラーム通知を予約（1日後、2日後）
     */
    public void startAlarmForUserActivityBaseNotifications() {
        if (mAlarmManager == null) {
            return;
        }

        final Date now = new Date();
        ArrayList<PendingIntentInfo> infos = generateUserActivityBaseList();
        Calendar nextTime;

        for (PendingIntentInfo info : infos) {
            nextTime = Calendar.getInstance();
            nextTime.setTime(now);
            nextTime.add(info.timeUnit, info.amount);
            setAlarm(nextTime, info.pendingIntent);
        }
    }

    /**
     * Schedules the login reminders, each on its day offset at 11:30 local time.
     */
    public void startAlarmForNotifications() {
        if (mAlarmManager == null) {
            return;
        }

        final Date now = new Date();
        ArrayList<PendingIntentInfo> infos = generateLoginRemindList();
        Calendar baseTime;

        for (PendingIntentInfo info : infos) {
            baseTime = Calendar.getInstance();
            baseTime.setTime(now);
            baseTime.add(info.timeUnit, info.amount);

            // After moving forward by whole days, the time of day is overwritten; seconds and
            // milliseconds of the call time are kept. Example: called at 20:00 on the 1st, the
            // day-3 reminder fires at 11:30 on the 4th.
            baseTime.set(Calendar.HOUR_OF_DAY, 11);
            baseTime.set(Calendar.MINUTE, 30);
            setAlarm(baseTime, info.pendingIntent);
        }
    }

    /**
     * アラーム通知をキャンセル
     */
    public void cancelAlarmForStartupBaseNotifications() {
        // The generators rebuild PendingIntents with the same component and request code.
        // AlarmManager matches them by filterEquals, which ignores extras, so they identify the
        // scheduled alarms.
        ArrayList<PendingIntentInfo> infos = generateStartUpList();
        cancelAlarmPendingIntents(infos);
    }

    public void cancelAlarmForUserActivityBaseNotifications() {
        ArrayList<PendingIntentInfo> infos = generateUserActivityBaseList();
        cancelAlarmPendingIntents(infos);
    }

    public void cancelAlarmForNotifications() {
        ArrayList<PendingIntentInfo> infos = generateLoginRemindList();
        cancelAlarmPendingIntents(infos);
    }

    private PendingIntent getBroadcastPendingIntent(Context context, int requestCode, Intent intent) {
        // Android 12 (S) and later require an explicit mutability flag. FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing matching PendingIntent.
        int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;

        return PendingIntent.getBroadcast(context, requestCode, intent, pendingIntentFlags);
    }

    /**
     * アラーム設定を実行
     *
     * @param baseTime      基準の時間
     * @param pendingIntent 登録するPendingIntent
     */
    private void setAlarm(Calendar baseTime, PendingIntent pendingIntent) {
        try {
            // setExact can throw SecurityException when exact alarms are not permitted. In that
            // case the alarm falls back to a 15-minute window that starts at the target time.
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, baseTime.getTimeInMillis(), pendingIntent);
        } catch (SecurityException se) {
            // NOTE: 正確な通知を発するのに権限が足りない場合は
            //       setWindow だけで最善を尽くす
            mAlarmManager.setWindow(AlarmManager.RTC_WAKEUP, baseTime.getTimeInMillis(), ALARM_WINDOW_LENGTH_MILLIS, pendingIntent);
        }
    }


    /**
     * 起動時ベースの通知リスト作成（1時間後）
     */
    private ArrayList<PendingIntentInfo> generateStartUpList() {
        Intent intent = new Intent(mContext, UserActivityMonitorReceiver.class);
        intent.putExtra(UserActivityMonitorReceiver.NOTIFICATION_ID, START_UP_REQ_CODE);
        PendingIntent pendingIntent = getBroadcastPendingIntent(mContext, START_UP_REQ_CODE, intent);

        ArrayList<PendingIntentInfo> list = new ArrayList<>();
        // Calendar.HOUR is the 12-hour field, but add() with 1 still moves the time forward by one
        // hour.
        list.add(new PendingIntentInfo(Calendar.HOUR, START_UP_HOUR, pendingIntent));

        return list;
    }

    /**
     * USER_ACTIVITY_BASE_DAYS日後 の通知リスト作成
     */
    private ArrayList<PendingIntentInfo> generateUserActivityBaseList() {
        PendingIntent pendingIntent;

        ArrayList<PendingIntentInfo> list = new ArrayList<>();
        for (int day : USER_ACTIVITY_BASE_DAYS) {

            Intent intent = new Intent(mContext, UserActivityMonitorReceiver.class);
            intent.putExtra(UserActivityMonitorReceiver.NOTIFICATION_ID, day);
            pendingIntent = getBroadcastPendingIntent(mContext, day, intent);
            // The day count serves as both the offset and the request code, so days 1 and 2 get
            // separate PendingIntents.
            list.add(new PendingIntentInfo(Calendar.DAY_OF_MONTH, day, pendingIntent));
        }
        return list;
    }

    /**
     * LOGIN_REMIND_DAYS日後 の LocalNotificationReceiverを実行するPendingIntentのリスト生成
     */
    private ArrayList<PendingIntentInfo> generateLoginRemindList() {
        PendingIntent pendingIntent;

        ArrayList<PendingIntentInfo> list = new ArrayList<>();
        for (int i = 0; i < LOGIN_REMIND_DAYS.length; i++) {
            // NOTE: i回目のリマインド通知の日とその内容
            int day = LOGIN_REMIND_DAYS[i];
            // Messages alternate by index modulo 2: days 3, 14 and 28 get the first message, and
            // days 7 and 21 the second.
            String message = LOGIN_REMIND_MESSAGES[i % LOGIN_REMIND_MESSAGES.length];

            Intent intent = new Intent(mContext, LocalNotificationReceiver.class);
            intent.putExtra(LocalNotificationReceiver.NOTIFICATION_ID, day);
            intent.putExtra(LocalNotificationReceiver.NOTIFICATION_CONTENT, message);
            // Distinct request codes keep the five PendingIntents apart. With a shared code they
            // would be one PendingIntent, and FLAG_UPDATE_CURRENT would leave only the last
            // message.
            pendingIntent = getBroadcastPendingIntent(mContext, day, intent);
            list.add(new PendingIntentInfo(Calendar.DAY_OF_MONTH, day, pendingIntent));
        }
        return list;
    }

    /**
     * list中のAlarmManagerのキャンセル
     */
    private void cancelAlarmPendingIntents(ArrayList<PendingIntentInfo> list) {
        if (mAlarmManager == null) {
            return;
        }

        for (PendingIntentInfo info : list) {
            // Each cancel is guarded on its own, so one failure does not stop the rest from being
            // cancelled.
            try {
                if (info.pendingIntent != null) {
                    mAlarmManager.cancel(info.pendingIntent);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /** PendingIntentに対して、どれくらい後に発せられるようにするか
     * の情報を持つ
     */
    private static class PendingIntentInfo {
        /**
         * A Calendar field constant, such as HOUR or DAY_OF_MONTH, which is passed to Calendar.add
         * together with amount.
         */
        int timeUnit;
        int amount;
        PendingIntent pendingIntent;

        public PendingIntentInfo(int timeUnit, int amount, PendingIntent pendingIntent) {
            this.timeUnit = timeUnit;
            this.amount = amount;
            this.pendingIntent = pendingIntent;
        }
    }
}
