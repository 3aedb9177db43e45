/*
 * Drives one launch of the app against the stub servers and prints the screen it ends on. The
 * launcher activity is started, and AppDriver.next follows it to MainActivity. While that
 * MainActivity is not finishing, the activity it started is handled as the tutorial: it is skipped
 * with its text_left button and finished back to main under REQ_CODE_TUTORIAL. The printed state
 * is then read from MainActivity alone: the sign-up flag, the action bar title, the selected
 * bottom tab and the visible list text.
 */
package jp.co.obroto.hwsearch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import jp.co.obroto.hwsearch.helper.HwAuthManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): starts the stand-in servers, launches the manifest's launcher
 * activity in a fresh app, follows start-up into MainActivity (through the tutorial on a first
 * launch) and prints what the user then sees.
 */
@RunWith(AppTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver.startServers();
        Context context = RuntimeEnvironment.getApplication();
        // The intent comes from the package manager, so the first activity is whichever one the
        // manifest marks as launcher.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        Activity start = AppDriver.launch(launcher);
        System.out.println("Started " + start.getClass().getSimpleName());
        Activity main = AppDriver.next(start);
        Activity shown = main;
        if (!main.isFinishing()) {
            Activity tutorial = AppDriver.next(main);
            System.out.println("First launch: " + tutorial.getClass().getSimpleName() + ", skipped");
            tutorial.findViewById(R.id.text_left).performClick();
            AppDriver.finishTo(tutorial, main, MainActivity.REQ_CODE_TUTORIAL);
        }

        BottomNavigationView navigation = shown.findViewById(R.id.navigation);
        System.out.println("Signed up: " + HwAuthManager.getInstance().isHwAuthEnabled());
        System.out.println("Activity: " + shown.getClass().getSimpleName());
        System.out.println("Title: " + ((AppCompatActivity) shown).getSupportActionBar().getTitle());
        System.out.println("Tab: " + navigation.getMenu().findItem(navigation.getSelectedItemId()).getTitle());
        for (String line : AppDriver.visibleListText(shown)) {
            System.out.println("  " + line);
        }
    }
}
