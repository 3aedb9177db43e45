package jp.co.obroto.hwsearch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.obroto.hwsearch.data.TaskResult;
import jp.co.obroto.hwsearch.helper.HwAuthManager;
import jp.co.obroto.hwsearch.stub.StubServers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the app under Robolectric the way Android would for the start command and the tests: the
 * stand-in servers, the main looper with its clock moving on while network replies come in, and
 * the activities the app starts, each built and resumed in turn, with results handed back.
 */
public final class AppDriver {
    private static final String API_URL = "hwsearch.api.url";
    private static final Pattern SIGN_IN_CALL = Pattern.compile("--> POST \\S*/v2/users/(ipw|sp|lip|lwt) ");

    private static StubServers servers;

    private AppDriver() {
    }

    /** Starts the stand-in servers once per JVM and points the app at them. */
    public static void startServers() throws Exception {
        // The servers are kept in a static field, so later tests reuse them. Port 0 lets the
        // system pick a free port.
        if (servers == null) {
            servers = StubServers.start(0);
        }
        // Retrofit hands its callbacks to the main thread only on Android's VM.
        System.setProperty("java.vm.name", "Dalvik");
    }

    /** Checks Play services first (see BUILD.md: GMS then reads its version anew), then starts the servers. */
    public static void startServersWithPlayServices() throws Exception {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(RuntimeEnvironment.getApplication());
        startServers();
    }

    /** The stand-in servers that startServers() started. */
    public static StubServers servers() {
        return servers;
    }

    /** Runs the main looper, moving its clock on, until the condition holds or 20 s pass. */
    public static void idleUntil(BooleanSupplier condition) {
        // The 20000 ms limit is measured on the wall clock, not the looper's clock.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The condition is checked before the deadline, so a condition that is already
                // true never times out.
                throw new AssertionError("timed out");
            }
            // Each round moves the looper's clock on by 100 ms, then sleeps 10 ms of real time so
            // network threads can post their replies. Twenty real seconds can therefore move the
            // looper on by up to about 200 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // A final idle runs whatever the step that satisfied the condition has posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds, starts and resumes the activity that the intent names. */
    public static Activity launch(Intent intent) {
        try {
            // The intent has to name its component explicitly. An implicit intent has no
            // component, so getComponent() is null and this line throws NullPointerException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the activity starts another, then launches that one. */
    public static Activity next(Activity from) {
        ShadowActivity shadow = shadowOf(from);
        // A one-element array lets the lambda below store a value, because a lambda can only
        // capture locals that are effectively final.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // getNextStartedActivityForResult takes the intent off the queue, so the intent is stored
        // at the moment the wait ends.
        idleUntil(() -> (started[0] = shadow.getNextStartedActivityForResult()) != null);
        return launch(started[0].intent);
    }

    /** Launches StartActivity as the launcher does and returns the activity it opens (MainActivity, tutorial pending). */
    public static Activity startUp() {
        Activity start = launch(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        return next(start);
    }

    /** Runs start-up into MainActivity and skips the tutorial of the first launch. */
    public static MainActivity startUpPastTutorial() {
        MainActivity main = (MainActivity) startUp();
        Activity tutorial = next(main);
        // The text_left view is the one tapped to skip.
        tutorial.findViewById(R.id.text_left).performClick();
        finishTo(tutorial, main, MainActivity.REQ_CODE_TUTORIAL);
        // The notification permission request that follows the tutorial
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** Signs the fresh app up against the stand-in as StartActivity does on a first launch. */
    public static void signUp() {
        TaskResult[] result = new TaskResult[1];
        HwAuthManager.SignUpCallback callback = taskResult -> result[0] = taskResult;
        HwAuthManager.getInstance().signUp(callback, null);
        idleUntil(() -> result[0] != null);
        // This keeps the callback from being garbage-collected before this point, whatever kind of
        // reference signUp keeps to it.
        Reference.reachabilityFence(callback);
        assertEquals(TaskResult.SUCCESS, result[0]);
    }

    /** Puts the app API out of reach (its URL at a closed port) and returns the URL to put back with apiBack. */
    public static String apiDown() throws IOException {
        String url = System.getProperty(API_URL);
        // The socket takes a free port and is closed before the method returns. Calls to that port
        // are then refused instead of reaching a server.
        try (ServerSocket unused = new ServerSocket(0)) {
            System.setProperty(API_URL, "http://127.0.0.1:" + unused.getLocalPort() + "/api/");
        }
        // This is the previous value and can be null if none was set. System.setProperty throws
        // NullPointerException for a null value, so apiBack(null) fails.
        return url;
    }

    /** Points the app at the app API's URL again. */
    public static void apiBack(String url) {
        System.setProperty(API_URL, url);
    }

    /** Empties the app's id token, as in a process that Android restarted. */
    public static void emptyToken() throws ReflectiveOperationException {
        // The field is looked up by name at run time, so renaming idToken breaks this only when
        // the test runs.
        Field token = HwAuthManager.class.getDeclaredField("idToken");
        token.setAccessible(true);
        // The token is set to an empty string, not null.
        token.set(HwAuthManager.getInstance(), "");
    }

    /** The sign-in calls of the app API (ipw, sp, lip, lwt), in order, from the app's HTTP log. */
    public static List<String> signInCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OkHttp")) {
            Matcher call = SIGN_IN_CALL.matcher(item.msg);
            // find is used instead of matches, because the log message goes on past the path.
            if (call.find()) {
                calls.add(call.group(1));
            }
        }
        return calls;
    }

    /** A search query Bundle of key, value pairs. */
    public static Bundle query(String... keysAndValues) {
        Bundle query = new Bundle();
        // The arguments are read in pairs: query("k1", "nurse", "k2", "tokyo") gives two entries.
        // An odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            query.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return query;
    }

    /** The result count of the result screen, once its search has answered. */
    public static String resultCount(Activity result) {
        TextView count = result.findViewById(R.id.result_count_text_view);
        // A search whose count text stays empty makes this wait time out after 20 s.
        idleUntil(() -> count.getText().length() > 0);
        return count.getText().toString();
    }

    /** Hands the finished activity's result back to the one that started it, as Android does. */
    public static void finishTo(Activity finished, Activity parent, int requestCode) {
        ShadowActivity shadow = shadowOf(finished);
        // This waits until finish() has been called, so the result code and data are final.
        idleUntil(finished::isFinishing);
        // The result code and data come from the finished activity, as Android passes them to
        // onActivityResult.
        shadowOf(parent).receiveResult(new Intent(finished, finished.getClass()), shadow.getResultCode(), shadow.getResultIntent());
        // This idles once so that the work onActivityResult posts has run.
        idleUntil(() -> true);
    }

    /** The texts of the first list on screen that shows items, one line an item. */
    public static List<String> visibleListText(Activity activity) {
        View list = findList(activity.getWindow().getDecorView());
        // An empty list is returned when no list on screen shows any items.
        return list == null ? new ArrayList<>() : rowTexts(list, false);
    }

    /** The texts of the list's rows, one line a row, empty texts included. */
    public static List<String> rowTexts(View list) {
        return rowTexts(list, true);
    }

    /** The texts on screen in the view and its children, empty ones included. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectText(view, texts, true);
        return texts;
    }

    /** Whether a view of the activity on screen shows the text (a snackbar, a row). */
    public static boolean showsText(Activity activity, String text) {
        return texts(activity.getWindow().getDecorView()).contains(text);
    }

    /** The row at the position of the activity's list with the id, as on screen. */
    public static View row(Activity activity, int listId, int position) {
        // The position counts the row views that are laid out, so in a scrolled list 0 is the
        // first visible row, not the first item.
        return ((ViewGroup) activity.findViewById(listId)).getChildAt(position);
    }

    /** Taps the toolbar's action item of the menu item id. */
    public static void clickToolbarItem(Activity activity, int id) {
        // The toolbar's items may be inflated after the activity resumes, so this waits for the
        // item to appear.
        idleUntil(() -> findItemView(activity.getWindow().getDecorView(), id) != null);
        findItemView(activity.getWindow().getDecorView(), id).performClick();
        idleUntil(() -> true);
    }

    /** Presses OK on the confirmation dialog on screen. */
    public static void confirmDialog() {
        // This idles first so the dialog has been shown before getLatestDialog reads it.
        idleUntil(() -> true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
    }

    private static List<String> rowTexts(View list, boolean withEmpty) {
        List<String> lines = new ArrayList<>();
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectText(group.getChildAt(i), texts, withEmpty);
            // A row's texts are joined with " / ". A row showing "Nurse" and "Tokyo" becomes
            // "Nurse / Tokyo".
            lines.add(String.join(" / ", texts));
        }
        return lines;
    }

    private static View findList(View view) {
        // isShown is false when the view or any of its parents is hidden, so the whole hidden
        // subtree is skipped.
        if (!view.isShown()) {
            return null;
        }
        // An empty list is passed over, so a visible but empty list does not hide a later one. The
        // search is depth-first, in child order.
        if ((view instanceof AbsListView || view instanceof RecyclerView) && ((ViewGroup) view).getChildCount() > 0) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findItemView(View view, int id) {
        // An item that sits in the overflow menu has no ActionMenuItemView here, so
        // clickToolbarItem waits until it times out.
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findItemView(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collectText(View view, List<String> texts, boolean withEmpty) {
        if (!view.isShown()) {
            return;
        }
        // Buttons and EditTexts are TextViews, so their text is collected as well. A TextView's
        // own text is taken and its children are not searched.
        if (view instanceof TextView && (withEmpty || ((TextView) view).getText().length() > 0)) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), texts, withEmpty);
            }
        }
    }
}
