/*
 * Drives the app's notification paths under Robolectric, through boot and unlock broadcasts, fired
 * alarms, the application's background and foreground hooks, and push messages handed straight to
 * HWFirebaseMessagingService. Results are read from the shadow alarm and notification managers:
 * alarms are found by receiver class and request code, notifications by id, and tap intents from
 * the saved intent of each notification's PendingIntent. setUp clears the NotificationAlarmManager
 * singleton's context and alarm manager by reflection and initialises it again, so its alarms land
 * in this test's application. Requests the app sent are checked through the test servers, by user
 * id and path.
 */
package jp.co.obroto.hwsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.co.obroto.hwsearch.helper.HWApplication;
import jp.co.obroto.hwsearch.helper.HWFirebaseMessagingService;
import jp.co.obroto.hwsearch.helper.HwAuthManager;
import jp.co.obroto.hwsearch.helper.LocalNotificationReceiver;
import jp.co.obroto.hwsearch.helper.NotificationAlarmManager;
import jp.co.obroto.hwsearch.helper.UserActivityBaseNotificationReceiver;
import jp.co.obroto.hwsearch.helper.UserActivityMonitorReceiver;
import jp.co.obroto.hwsearch.model.History;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Notifications: the alarms set at boot and in the background, the new-job-count notification
 * for the latest search, the login reminders, and push messages that open MainActivity.
 */
@RunWith(AppTestRunner.class)
public class NotificationTest {

    private Context context;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
        context = RuntimeEnvironment.getApplication();
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // The alarm manager singleton keeps the first app's context for the JVM, as it would for a
        // process; each test's app is a new process.
        for (String name : new String[] {"mContext", "mAlarmManager"}) {
            // mContext and mAlarmManager are cleared on the shared instance so initialize below
            // takes this test's context instead of keeping an earlier one.
            Field field = NotificationAlarmManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(NotificationAlarmManager.getInstance(), null);
        }
        NotificationAlarmManager.getInstance().initialize(context);
        // Shadows of this application's managers, reset for each test's new application.
        alarms = shadowOf(context.getSystemService(AlarmManager.class));
        notifications = shadowOf(context.getSystemService(NotificationManager.class));
    }

    @Test
    public void bootAlarmShowsNewJobCountOfLatestSearch() {
        Bundle query = new Bundle();
        query.putString("k1", "事務");
        new History(query).save();

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppDriver.idleUntil(() -> true);
        // Boot schedules 8 alarms, whereas setupForBackground in a later test schedules 7.
        assertEquals(8, alarms.getScheduledAlarms().size());

        // Fires the one-day monitor alarm; the notification only appears after the unlock
        // broadcast that follows.
        alarms.fireAlarm(alarm(UserActivityMonitorReceiver.class, 1));
        AppDriver.idleUntil(() -> true);
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        AppDriver.idleUntil(() -> notifications.getNotification(1) != null);

        Notification notification = notifications.getNotification(1);
        // The count of 5 is what the test server finds for the saved "事務" search.
        assertEquals("「事務」に合うハローワーク求人が5件あります⭐\nコチラから確認してみてください\uD83D\uDC46",
                notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
        // 14 marks a tap on this count notification.
        assertEquals(14, tap.getIntExtra("notificationTypeId", 0));
    }

    @Test
    public void pushMessageOpensMainActivityWithItsSearch() {
        // The user is set up past the tutorial so MainActivity goes on to the pushed search
        // instead of the tutorial.
        AppDriver.startUpPastTutorial();
        HWFirebaseMessagingService service = push(Map.of("messaging_type_id", "2", "schedule_id", "s-1",
                "title", "新着求人", "body", "事務の新着求人があります", "params", "{\"k1\":\"事務\"}"));

        Notification notification = notifications.getNotification(1);
        assertEquals("新着求人", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("事務の新着求人があります", notification.extras.getString(Notification.EXTRA_TEXT));
        // The tap goes StartActivity, then MainActivity, then SearchResultActivity with the pushed
        // "k1".
        Activity start = AppDriver.launch(shadowOf(notification.contentIntent).getSavedIntent());
        MainActivity main = (MainActivity) AppDriver.next(start);
        Activity result = AppDriver.next(main);

        assertEquals(SearchResultActivity.class, result.getClass());
        assertEquals("事務", result.getIntent().getStringExtra("k1"));
        // Opening the pushed notification reports its schedule_id to the app API.
        AppDriver.idleUntil(() -> received("v2/notifications/opened").size() == 1);
        assertEquals("{\"schedule_id\":\"s-1\"}", received("v2/notifications/opened").get(0).toString());
        // A new push token goes to the app API
        service.onNewToken("push-key-1");
        AppDriver.idleUntil(() -> received("v2/users/pnk").toString().contains("push-key-1"));
    }

    @Test
    public void pushMessageTypesChooseTabAndEvents() {
        // The four pushes become notifications 1 to 4 in order: types 1, 5, 3 and an unparsable
        // "x".
        HWFirebaseMessagingService service = push(Map.of("messaging_type_id", "1"));
        push(service, Map.of("messaging_type_id", "5"));
        push(service, Map.of("messaging_type_id", "3", "schedule_id", "s-3"));
        push(service, Map.of("messaging_type_id", "x"));

        Intent keepList = tapIntent(1);
        assertEquals(R.id.nav_keeplist_item, keepList.getIntExtra("initialTabItemId", 0));
        assertEquals(16, keepList.getIntExtra("notificationTypeId", 0));
        assertFalse(keepList.getBooleanExtra("isRecommendedJobNotification", true));
        Intent recommended = tapIntent(2);
        assertEquals(R.id.nav_search_item, recommended.getIntExtra("initialTabItemId", 0));
        assertEquals(20, recommended.getIntExtra("notificationTypeId", 0));
        assertTrue(recommended.getBooleanExtra("isRecommendedJobNotification", false));
        // Types 3 and "x" add no tab or event extras, though type 3 still passes its schedule id.
        for (int id : new int[] {3, 4}) {
            Intent unknown = tapIntent(id);
            assertFalse(unknown.hasExtra("initialTabItemId") || unknown.hasExtra("notificationTypeId")
                    || unknown.hasExtra("isRecommendedJobNotification"));
        }
        assertEquals("s-3", tapIntent(3).getStringExtra("notificationScheduleId"));
    }

    @Test
    public void backgroundSetsRemindersAndForegroundCancelsThem() {
        HWApplication app = (HWApplication) context;
        // now is taken before the alarms are set, so each trigger minus now minus its days falls
        // in [0, 60000) ms.
        long now = System.currentTimeMillis();
        app.setupForBackground();
        assertEquals(7, alarms.getScheduledAlarms().size());
        // Monitor alarms use the day count as request code: 1 and 2.
        for (int day : new int[] {1, 2}) {
            long late = alarm(UserActivityMonitorReceiver.class, day).getTriggerAtMs() - now - TimeUnit.DAYS.toMillis(day);
            assertTrue(late >= 0 && late < 60000);
        }
        // The five reminder alarms also use the day count as request code and fire at 11:30 on
        // that day; for day 3, a trigger three days on at 11:30 passes.
        for (int day : new int[] {3, 7, 14, 21, 28}) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm(LocalNotificationReceiver.class, day).getTriggerAtMs());
            Calendar date = Calendar.getInstance();
            date.add(Calendar.DAY_OF_MONTH, day);
            assertEquals(date.get(Calendar.DAY_OF_YEAR) + " 11:30", at.get(Calendar.DAY_OF_YEAR) + " "
                    + at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
        }

        // Firing two reminders yields two notifications, each tied to its request code's day.
        alarms.fireAlarm(alarm(LocalNotificationReceiver.class, 3));
        alarms.fireAlarm(alarm(LocalNotificationReceiver.class, 7));
        AppDriver.idleUntil(() -> notifications.size() == 2);
        assertTrue(text(3).startsWith("ハローワーク求人は火ー土曜週5回"));
        assertTrue(text(7).startsWith("求人情報は毎日更新"));
        Intent tap = tapIntent(3);
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
        // 12 marks a tap on the three-day reminder, which opens the search tab.
        assertEquals(12, tap.getIntExtra("notificationTypeId", 0));
        assertEquals(R.id.nav_search_item, tap.getIntExtra("initialTabItemId", 0));

        // Coming to the foreground cancels all 7 alarms.
        app.setupForForeground();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void noCountNotificationWithoutHistoryOrNewJobs() {
        // null stands for no saved search; the second pass has a search the server finds nothing
        // for.
        for (String keyword : new String[] {null, "該当のない職種"}) {
            if (keyword != null) {
                Bundle query = new Bundle();
                query.putString("k1", keyword);
                new History(query).save();
            }
            // The monitor is broadcast directly, with the notification id the alarm would carry.
            Intent monitor = new Intent(context, UserActivityMonitorReceiver.class).putExtra("notificationId", 1);
            context.sendBroadcast(monitor);
            AppDriver.idleUntil(() -> true);
            Intent unlocked = new Intent(Intent.ACTION_USER_PRESENT);
            context.sendBroadcast(unlocked);
            // The receiver waiting for the unlock unregisters itself once it is done
            AppDriver.idleUntil(() -> shadowOf((Application) context).getReceiversForIntent(unlocked).stream()
                    .noneMatch(receiver -> receiver instanceof UserActivityBaseNotificationReceiver));
        }
        // Neither pass posts a notification.
        assertEquals(0, notifications.size());
    }

    /**
     * Returns null when no alarm of that receiver and request code is scheduled.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver, int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())
                    && shadowOf(alarm.operation).getRequestCode() == requestCode) {
                return alarm;
            }
        }
        return null;
    }

    private HWFirebaseMessagingService push(Map<String, String> data) {
        // Each call builds and creates a new service; the overload below reuses one for several
        // messages.
        HWFirebaseMessagingService service = Robolectric.buildService(HWFirebaseMessagingService.class).create().get();
        push(service, data);
        return service;
    }

    private static void push(HWFirebaseMessagingService service, Map<String, String> data) {
        service.onMessageReceived(new RemoteMessage.Builder("push@fcm.googleapis.com").setData(data).build());
    }

    private Intent tapIntent(int id) {
        return shadowOf(notifications.getNotification(id).contentIntent).getSavedIntent();
    }

    private String text(int id) {
        return notifications.getNotification(id).extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * Returns the JSON bodies the test servers got on that path from the signed-in user.
     */
    private static List<JsonObject> received(String path) {
        return AppDriver.servers().received(HwAuthManager.getInstance().uid(), path);
    }
}
