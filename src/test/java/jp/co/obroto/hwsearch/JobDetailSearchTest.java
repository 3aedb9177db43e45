/*
 * Drives JobDetailSearchActivity through its views against the stub servers. staffByTheHour fills
 * in the keyword, the hourly wage type and the minimum amount, and each test adds further clicks.
 * Pressing the search button then either opens a result screen, which is checked for its summary
 * bar, count and row order, or is refused with a dialog while no activity starts. The h4000dp
 * qualifier gives a tall screen, so more of the form and the result list is laid out at once.
 */
package jp.co.obroto.hwsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The detailed search (JobDetailSearchActivity with JobDetailSearchMoreConditionsView): conditions
 * set on its views reach the app API and only matching offers are listed.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h4000dp")
public class JobDetailSearchTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
    }

    @Test
    public void conditionsFilterTheOffers() {
        Activity detail = staffByTheHour("1100");
        detail.findViewById(R.id.kf).performClick();
        detail.findViewById(R.id.more_conditions_layout).performClick();
        detail.findViewById(R.id.koyo_ins).performClick();
        detail.findViewById(R.id.sat_off).performClick();
        detail.findViewById(R.id.sun_off).performClick();
        detail.findViewById(R.id.button_detail_search).performClick();

        Activity result = AppDriver.next(detail);
        // The bar joins the keyword, the wage type, the minimum amount with a thousands separator
        // (1100 is shown as 1,100円以上) and one label for each of the four conditions clicked, in
        // click order.
        assertEquals("スタッフ、時給、1,100円以上、経験不問、雇用、土、日",
                ((TextView) result.findViewById(R.id.search_navigation_bar_text_view)).getText().toString());
        // Three offers match every condition, and the rows are checked in list order.
        assertEquals("検索結果：3件", AppDriver.resultCount(result));
        List<String> rows = AppDriver.rowTexts(result.findViewById(R.id.job_offer_list));
        assertTrue(rows.get(0).contains("製造スタッフ（食品工場）"));
        assertTrue(rows.get(1).contains("データ入力スタッフ"));
        assertTrue(rows.get(2).contains("事務スタッフ（短時間）"));
    }

    @Test
    public void tooLargeSalaryIsRefused() {
        Activity detail = staffByTheHour("100000");
        detail.findViewById(R.id.button_detail_search).performClick();

        AppDriver.idleUntil(() -> true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("金額が大きすぎます。修正してください。", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // No result screen was started; only the dialog answered the click.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    // The detailed search filled in with the keyword スタッフ and an hourly wage of at least the amount
    private static Activity staffByTheHour(String amountMin) {
        Activity detail = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), JobDetailSearchActivity.class));
        ((EditText) detail.findViewById(R.id.detailK1)).setText("スタッフ");
        detail.findViewById(R.id.chgn_03).performClick();
        ((EditText) detail.findViewById(R.id.amount_min)).setText(amountMin);
        return detail;
    }
}
