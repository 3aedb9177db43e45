package jp.co.obroto.hwsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.ref.Reference;
import java.util.List;
import java.util.Map;

import jp.co.obroto.hwsearch.data.TaskResult;
import jp.co.obroto.hwsearch.helper.HwAuthManager;
import jp.co.obroto.hwsearch.model.FavoriteJob;
import jp.co.obroto.hwsearch.model.JobOffer;
import jp.co.obroto.hwsearch.model.TokenAuthCreateKeepListApiRequest;
import jp.co.obroto.hwsearch.server.Apis;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Job detail (WebViewActivity) on a signed-up app: the offer's page, back / next / reload, and the
 * star showing, un-keeping and keeping the job on the stand-in app API's keep list.
 */
@RunWith(AppTestRunner.class)
public class WebViewActivityTest {

    @Before
    public void setUp() throws Exception {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(RuntimeEnvironment.getApplication());
        AppDriver.startServers();
    }

    @Test
    public void jobDetail() throws Exception {
        signUp();
        JobOffer offer = Apis.hwService().searchOffers(Map.of("k1", "事務", "limit", "1")).execute().body().getJobOffers().get(0);
        // Kept before, e.g. from another device
        Apis.hwService().createKeepList(HwAuthManager.getInstance().idToken(), "jp.co.obroto.hwsearch",
                new TokenAuthCreateKeepListApiRequest(new FavoriteJob(offer))).execute();
        // Opened as the search result list opens an offer
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra("url", offer.getUrlWithUtmParams());
        intent.putExtra("joboffer", offer);
        Activity detail = AppDriver.launch(intent);
        WebView webView = detail.findViewById(R.id.WebView);
        ShadowWebView page = shadowOf(webView);
        assertEquals(offer.getUrlWithUtmParams(), page.getLastLoadedUrl());

        // The user follows a link: back returns to the offer, next to the link, reload reloads
        page.pushEntryToHistory(offer.getUrlWithUtmParams());
        page.pushEntryToHistory("https://www.job-portal.example/map");
        page.getWebViewClient().onPageFinished(webView, webView.getUrl());
        clickToolbarItem(detail, R.id.menu_webview_back);
        assertEquals(offer.getUrlWithUtmParams(), webView.getUrl());
        page.getWebViewClient().onPageFinished(webView, webView.getUrl());
        clickToolbarItem(detail, R.id.menu_webview_next);
        assertEquals("https://www.job-portal.example/map", webView.getUrl());
        clickToolbarItem(detail, R.id.menu_webview_reload);
        assertEquals(1, page.getReloadInvocations());

        // The star shows the job kept; a tap un-keeps it, another keeps it again, on the server too
        AppDriver.idleUntil(() -> starIcon(detail) == R.drawable.webview_icon_star_on);
        clickToolbarItem(detail, R.id.menu_save_keep_list);
        AppDriver.idleUntil(() -> showsText(detail, "キープを解除しました"));
        assertEquals(R.drawable.webview_icon_star_off, starIcon(detail));
        assertTrue(keptJobs(offer.getUrl()).isEmpty());
        clickToolbarItem(detail, R.id.menu_save_keep_list);
        AppDriver.idleUntil(() -> showsText(detail, "キープしました"));
        assertEquals(R.drawable.webview_icon_star_on, starIcon(detail));
        List<FavoriteJob> kept = keptJobs(offer.getUrl());
        assertEquals(1, kept.size());
        assertEquals(offer.getSksu(), kept.get(0).getJobTitle());
        assertEquals(offer.getCorp_name(), kept.get(0).getCompanyName());
    }

    /** Signs the fresh app up against the stand-in as StartActivity does on a first launch. */
    static void signUp() {
        TaskResult[] result = new TaskResult[1];
        HwAuthManager.SignUpCallback callback = taskResult -> result[0] = taskResult;
        HwAuthManager.getInstance().signUp(callback, null);
        AppDriver.idleUntil(() -> result[0] != null);
        Reference.reachabilityFence(callback);
        assertEquals(TaskResult.SUCCESS, result[0]);
    }

    /** The server's keep list entries for the url. */
    static List<FavoriteJob> keptJobs(String url) throws Exception {
        return Apis.hwService().fetchKeepLists(HwAuthManager.getInstance().idToken(), "jp.co.obroto.hwsearch", url)
                .execute().body().favoriteJobs;
    }

    private static int starIcon(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return shadowOf(toolbar.getMenu().findItem(R.id.menu_save_keep_list).getIcon()).getCreatedFromResId();
    }

    /** Taps the toolbar's action item of the menu item id. */
    static void clickToolbarItem(Activity activity, int id) {
        AppDriver.idleUntil(() -> findItemView(activity.getWindow().getDecorView(), id) != null);
        findItemView(activity.getWindow().getDecorView(), id).performClick();
        AppDriver.idleUntil(() -> true);
    }

    private static View findItemView(View view, int id) {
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

    /** Presses OK on the confirmation dialog on screen. */
    static void confirmDialog() {
        AppDriver.idleUntil(() -> true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppDriver.idleUntil(() -> true);
    }

    /** Whether a view on screen shows the text (a snackbar, a dialog, a row). */
    static boolean showsText(Activity activity, String text) {
        return showsText(activity.getWindow().getDecorView(), text);
    }

    private static boolean showsText(View view, String text) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
