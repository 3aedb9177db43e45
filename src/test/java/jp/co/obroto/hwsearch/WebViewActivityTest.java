package jp.co.obroto.hwsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import java.util.List;
import java.util.Map;

import jp.co.obroto.hwsearch.data.WebViewMenuType;
import jp.co.obroto.hwsearch.model.FavoriteJob;
import jp.co.obroto.hwsearch.model.JobOffer;
import jp.co.obroto.hwsearch.server.Apis;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Job detail (WebViewActivity) on a signed-up app: the offer's page, back / next / reload, and the
 * star showing, un-keeping and keeping the job on the stand-in app API's keep list.
 */
@RunWith(AppTestRunner.class)
public class WebViewActivityTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.startServersWithPlayServices();
    }

    @Test
    public void jobDetail() throws Exception {
        AppDriver.signUp();
        // Any offer will do; the first one found for 事務 is used.
        JobOffer offer = Apis.hwService().searchOffers(Map.of("k1", "事務", "limit", "1")).execute().body().getJobOffers().get(0);
        // Kept before, e.g. from another device
        KeepListTest.keep(new FavoriteJob(offer));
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
        // History now holds the offer, then the map page as the current entry.
        page.pushEntryToHistory("https://www.job-portal.example/map");
        // ShadowWebView calls no WebViewClient callbacks itself, so page finishes are reported by
        // hand.
        page.getWebViewClient().onPageFinished(webView, webView.getUrl());
        AppDriver.clickToolbarItem(detail, R.id.menu_webview_back);
        assertEquals(offer.getUrlWithUtmParams(), webView.getUrl());
        page.getWebViewClient().onPageFinished(webView, webView.getUrl());
        AppDriver.clickToolbarItem(detail, R.id.menu_webview_next);
        assertEquals("https://www.job-portal.example/map", webView.getUrl());
        AppDriver.clickToolbarItem(detail, R.id.menu_webview_reload);
        // ShadowWebView only counts reloads; the count shows the tap reached the WebView.
        assertEquals(1, page.getReloadInvocations());

        // The star shows the job kept; a tap un-keeps it, another keeps it again, on the server too
        AppDriver.idleUntil(() -> starIcon(detail) == R.drawable.webview_icon_star_on);
        AppDriver.clickToolbarItem(detail, R.id.menu_save_keep_list);
        AppDriver.idleUntil(() -> AppDriver.showsText(detail, "キープを解除しました"));
        assertEquals(R.drawable.webview_icon_star_off, starIcon(detail));
        // Looked up by the plain URL, not the loaded one with UTM parameters.
        assertTrue(KeepListTest.keptJobs(offer.getUrl()).isEmpty());
        AppDriver.clickToolbarItem(detail, R.id.menu_save_keep_list);
        AppDriver.idleUntil(() -> AppDriver.showsText(detail, "キープしました"));
        assertEquals(R.drawable.webview_icon_star_on, starIcon(detail));
        List<FavoriteJob> kept = KeepListTest.keptJobs(offer.getUrl());
        assertEquals(1, kept.size());
        assertEquals(offer.getSksu(), kept.get(0).getJobTitle());
        assertEquals(offer.getCorp_name(), kept.get(0).getCompanyName());
    }

    @Test
    public void phoneAndPdfLinksWithNoAppToOpenThem() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra("url", "https://pages.example/about.html");
        // A plain page with the browser menu, no offer and no sign-up.
        intent.putExtra("menuType", WebViewMenuType.BROWSER.getId());
        Activity page = AppDriver.launch(intent);
        // The device has neither a dialer nor a PDF viewer
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView webView = page.findViewById(R.id.WebView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Both links are taken over (true) rather than loaded, and failing to open them must not
        // end the page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0312345678"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://pages.example/guide.pdf"));
        assertFalse(page.isFinishing());
    }

    @Test
    public void failedLoginEndsKeepListCheck() throws Exception {
        AppDriver.signUp();
        JobOffer offer = Apis.hwService().searchOffers(Map.of("k1", "事務", "limit", "1")).execute().body().getJobOffers().get(0);
        // No token yet (as in a process Android restarted) and the app API out of reach
        AppDriver.emptyToken();
        // Kept so the finally block can restore the API for later tests.
        String apiUrl = AppDriver.apiDown();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
            intent.putExtra("url", offer.getUrlWithUtmParams());
            intent.putExtra("joboffer", offer);
            Activity detail = AppDriver.launch(intent);
            AppDriver.idleUntil(() -> AppDriver.showsText(detail, "ネットワークに接続できません"));
        } finally {
            AppDriver.apiBack(apiUrl);
        }
    }

    private static int starIcon(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // getCreatedFromResId gives the drawable resource the icon came from, comparable with
        // R.drawable ids.
        return shadowOf(toolbar.getMenu().findItem(R.id.menu_save_keep_list).getIcon()).getCreatedFromResId();
    }

}
