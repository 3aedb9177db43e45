package jp.co.obroto.hwsearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.obroto.hwsearch.stub.StubServers;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs the app under Robolectric the way Android would for the start command and the tests: the
 * stand-in servers, the main looper with its clock moving on while network replies come in, and
 * the activities the app starts, each built and resumed in turn, with results handed back.
 */
public final class AppDriver {
    private static StubServers servers;

    private AppDriver() {
    }

    /** Starts the stand-in servers once per JVM and points the app at them. */
    public static void startServers() throws Exception {
        if (servers == null) {
            servers = StubServers.start(0);
        }
        // Retrofit hands its callbacks to the main thread only on Android's VM.
        System.setProperty("java.vm.name", "Dalvik");
    }

    /** Runs the main looper, moving its clock on, until the condition holds or 20 s pass. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds, starts and resumes the activity that the intent names. */
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the activity starts another, then launches that one. */
    public static Activity next(Activity from) {
        ShadowActivity shadow = shadowOf(from);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        idleUntil(() -> (started[0] = shadow.getNextStartedActivityForResult()) != null);
        return launch(started[0].intent);
    }

    /** Hands the finished activity's result back to the one that started it, as Android does. */
    public static void finishTo(Activity finished, Activity parent, int requestCode) {
        ShadowActivity shadow = shadowOf(finished);
        idleUntil(finished::isFinishing);
        shadowOf(parent).receiveResult(new Intent(finished, finished.getClass()), shadow.getResultCode(), shadow.getResultIntent());
        idleUntil(() -> true);
    }

    /** The texts of the first list on screen that shows items, one line an item. */
    public static List<String> visibleListText(Activity activity) {
        List<String> lines = new ArrayList<>();
        View list = findList(activity.getWindow().getDecorView());
        if (list != null) {
            ViewGroup group = (ViewGroup) list;
            for (int i = 0; i < group.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                collectText(group.getChildAt(i), texts);
                lines.add(String.join(" / ", texts));
            }
        }
        return lines;
    }

    private static View findList(View view) {
        if (!view.isShown()) {
            return null;
        }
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

    private static void collectText(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
