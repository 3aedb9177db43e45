/*
 * Checks that tapping the compare item in MainActivity's bottom navigation puts a visible
 * CompareFragment with an options menu into frame_layout, sets the title to 比較 and leaves the
 * compare item selected.
 */
package jp.co.obroto.hwsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The compare tab: choosing it in MainActivity's bottom navigation shows CompareFragment with its
 * title and menu.
 */
@RunWith(AppTestRunner.class)
public class CompareTabTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
    }

    @Test
    public void compareTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_compare_item).performClick();
        // Idles the main thread with a condition that already holds, so the work queued by the
        // click runs before frame_layout is queried.
        AppDriver.idleUntil(() -> true);

        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        assertTrue(shown instanceof CompareFragment);
        assertTrue(shown.isVisible() && shown.hasOptionsMenu());
        assertEquals("比較", main.getSupportActionBar().getTitle());
        assertEquals(R.id.nav_compare_item, ((BottomNavigationView) main.findViewById(R.id.navigation)).getSelectedItemId());
    }
}
