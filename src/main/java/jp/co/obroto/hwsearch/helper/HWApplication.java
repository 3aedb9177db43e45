/*
 * Sets up process-wide services once at process start and reacts as the whole app moves between
 * foreground and background. onCreate stores the application as a static context and opens the
 * Realm database with a migrating configuration. It then registers this object with
 * ProcessLifecycleOwner and prepares notification alarms, the app ID, Remote Config, cookies and
 * ads. On return to the foreground, setupForForeground may log in again, cancels notification
 * alarms and compares the notification permission with the stored value. setupForBackground starts
 * two of those alarms again, so alarms started on leaving the app are cancelled on return.
 */
package jp.co.obroto.hwsearch.helper;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.net.CookieHandler;
import java.net.CookiePolicy;

import jp.co.obroto.hwsearch.data.FirebaseEventType;
import jp.co.obroto.hwsearch.data.SharedPreferencesKeyType;

public class HWApplication
        extends Application
        implements LifecycleObserver
{
    /**
     * Built lazily by getDefaultTracker and reused afterwards; the method is synchronized so
     * concurrent first calls still create a single tracker.
     */
    private Tracker mTracker;
    /**
     * Null until onCreate assigns it, so getAppContext returns null for any caller running
     * earlier.
     */
    private static Context appContext;

    synchronized public Tracker getDefaultTracker( )
    {
        if ( mTracker == null ) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-00000000-0");
        }
        return mTracker;
    }

    public static Context getAppContext() {
        return HWApplication.appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can load
        // before any initialisation below touches them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate( )
    {
        super.onCreate();

        // Assigned before any helper below is initialised, so getAppContext already returns the
        // application during their setup.
        appContext = this;

        // Realmの初期化
        initializeRealm();

        //アプリが前景・背景に行った時のコールバックInitialization
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // AlarmManagerの生成と初期化
        NotificationAlarmManager.getInstance().initialize(getApplicationContext());

        // 自アプリID設定
        SelfAdManager.getInstance().setAppId(this);

        // Remote Configの取得
        HWRemoteConfig.getInstance().fetch();

        CookieSyncManager.createInstance(appContext);
        CookieManager.getInstance().setAcceptCookie(true);
        // Sets a JVM-wide cookie handler that accepts all cookies for java.net connections; the
        // WebView CookieManager above is configured separately.
        CookieHandler.setDefault(new HWCookieManager(null, CookiePolicy.ACCEPT_ALL));


        // The completion listener is empty, so nothing waits for ad initialisation to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) { }
        });


    }

    /**
     * ON_START of the process lifecycle fires when the first activity starts, not once per
     * activity, so this runs once per return to the foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void setupForForeground( )
    {
        // 前景に行った時にログイン（詳細はshouldLoginWhenBecomingForeground()へ）
        if ( HwAuthManager.getInstance().isFirstLoginFinished ) {
            // logIn is called only when all four nested checks pass: the first login finished, no
            // login is running, a foreground login is wanted and auth is enabled.
            if ( !HwAuthManager.getInstance().isLoggingIn ) {
                if ( HwAuthManager.getInstance().shouldLoginWhenBecomingForeground() ) {
                    if ( HwAuthManager.getInstance().isHwAuthEnabled() ) {
                        HwAuthManager.getInstance().logIn(null, null);
                    }
                }
            }
        }

        // アラーム設定が行われていた場合は解除する。
        NotificationAlarmManager.getInstance().cancelAlarmForUserActivityBaseNotifications();

        // アラーム設定が行われていた場合は解除する。
        NotificationAlarmManager.getInstance().cancelAlarmForNotifications();

        // アラーム設定が行われていた場合は解除する。
        NotificationAlarmManager.getInstance().cancelAlarmForStartupBaseNotifications();

        // プッシュ通知のStatus確認
        checkNotificationSetting();

    }

    /**
     * アプリが背景に出された時に発動
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void setupForBackground( )
    {
        // アラームを開始する。
        NotificationAlarmManager.getInstance().startAlarmForUserActivityBaseNotifications();

        // アラームを開始する
        NotificationAlarmManager.getInstance().startAlarmForNotifications();
    }

    /**
     * Realmの初期化
     * アプリ起動後１回だけ呼ばれる。
     */
    private void initializeRealm( )
    {
        // Realm.init has to run before the configuration is built and any instance is opened.
        Realm.init(this);

        // Opening a file with an older schema version runs the migration rather than throwing; the
        // version number has to rise with each schema change.
        RealmConfiguration config = new RealmConfiguration.Builder()
                .schemaVersion(4L) // Must be bumped when the schema changes
                .migration(DBMigrationManager.getInstance().getRealmSchemaMigrationInstance()) // Migration to run instead of throwing an exception
                .allowWritesOnUiThread(true) // UIスレッドでの書き込みを許可
                .build();

        Realm.setDefaultConfiguration(config);
        // Opening an instance here runs any pending migration at startup rather than at the first
        // database access elsewhere.
        Realm.getInstance(config);
    }

    private void checkNotificationSetting( )
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        // Defaults to true when nothing is stored, so a first run with notifications enabled logs
        // nothing and one with them disabled logs PUSH_REFUSED.
        boolean storedStatus = prefs.getBoolean(SharedPreferencesKeyType.PUSH_STATUS.keyString(), true);
        boolean latestStatus = NotificationManagerCompat.from(this.getApplicationContext()).areNotificationsEnabled();

        // Logs only on change: stored true and now disabled stores false and sends PUSH_REFUSED; a
        // later foreground still disabled sends nothing.
        if ( storedStatus != latestStatus ) {
            // commit writes synchronously, so the new value is stored before the event is sent.
            prefs.edit().putBoolean(SharedPreferencesKeyType.PUSH_STATUS.keyString(), latestStatus).commit();

            FirebaseEventType type = latestStatus ? FirebaseEventType.PUSH_GRANTED : FirebaseEventType.PUSH_REFUSED;

            FirebaseLogging.getInstance().send(type);
        }
    }

}
