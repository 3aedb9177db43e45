/*
 * Shows one web page in a WebView under a toolbar, with back, forward and reload items, an
 * optional banner ad and a keep-list star toggle. onCreate reads the intent extras (url, referer,
 * menuType and flags), wires a WebViewClient and a WebChromeClient, starts the load and, for any
 * menu type but BROWSER, asks the server whether the job is already kept. The keep-list state
 * lives in mIsFavorite and keepListMenuItem, which can be filled in either order because the API
 * reply races the menu inflation. File uploads requested by the page pass through
 * onShowFileChooser, the storage permission request, the picker activity and onActivityResult,
 * with mFilePathCallback held until a value or null is handed back to it. Injected JavaScript and
 * two JavaScript bridges let the page open ad links in another app and turn window.close into one
 * WebView back step.
 */
package jp.co.obroto.hwsearch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import jp.co.obroto.hwsearch.data.FirebaseEventType;
import jp.co.obroto.hwsearch.data.TaskResult;
import jp.co.obroto.hwsearch.data.WebViewMenuType;
import jp.co.obroto.hwsearch.helper.FirebaseLogging;
import jp.co.obroto.hwsearch.helper.HWApplication;
import jp.co.obroto.hwsearch.helper.HwAuthManager;
import jp.co.obroto.hwsearch.helper.MyHelper;
import jp.co.obroto.hwsearch.model.FavoriteJob;
import jp.co.obroto.hwsearch.model.JobOffer;
import jp.co.obroto.hwsearch.model.StandbyJob;
import jp.co.obroto.hwsearch.model.TokenAuthApiResult;
import jp.co.obroto.hwsearch.model.TokenAuthCreateKeepListApiRequest;
import jp.co.obroto.hwsearch.model.TokenAuthDeleteKeepListApiRequest;
import jp.co.obroto.hwsearch.model.TokenAuthKeepListsApiResult;
import jp.co.obroto.hwsearch.server.ApiCallback;
import jp.co.obroto.hwsearch.server.ApiCallbackInterface;
import jp.co.obroto.hwsearch.server.Apis;

public class WebViewActivity extends AppCompatActivity {
    /**
     * Matched in onRequestPermissionsResult to tell the storage request for the file chooser apart
     * from other permission results.
     */
    private static final int READ_STORAGE_PERMISSION_CODE = 1;
    /**
     * Matched in onActivityResult to pick out the picker's result and deliver it to
     * mFilePathCallback.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 2;

    /**
     * Main-thread handler used only for the HUD's delayed dismiss, so cancelIndicator can clear
     * every pending post with removeCallbacksAndMessages(null).
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Intent mIntent;
    private LinearLayout mBaseLayout;
    private FrameLayout mProgressFrameLayout;
    private ProgressBar mProgressBar;
    private WebView mMyWebView;
    private KProgressHUD mHud;
    private String mURL;
    private String mReferer;
    /**
     * Boxed on purpose: null means the keep-list status is not known yet, and star taps are
     * ignored until checkIfJobIsFavorite or a create/delete reply sets it.
     */
    private Boolean mIsFavorite;
    private WebViewMenuType mMenuType;
    private AdView mAdMobAdView;
    private FrameLayout mAdContainerView;

    /**
     * Null until onCreateOptionsMenu runs, and stays null for SIMPLE menus because no menu is
     * inflated there, so every use checks it for null first.
     */
    private MenuItem keepListMenuItem;
    private MenuItem webViewBackMenuItem;
    private MenuItem webViewForwardMenuItem;

    /**
     * Set to false in cancelIndicator (called from onStop) and never set back, so once the
     * activity has been stopped, later page loads show no HUD.
     */
    private boolean canHudShow = true;
    /**
     * isFirstLoadStarted flips on the first onPageStarted, and isFirstUrlLoaded flips on the next
     * onPageFinished; the progress bar is drawn only once the second flag is set.
     */
    private boolean isFirstLoadStarted = false;
    private boolean isFirstUrlLoaded = false;

    /**
     * Non-null while the no-network or maintenance dialog is open. Both dialogs share it, so only
     * one of them can show at a time, and its dismiss listener sets it back to null.
     */
    @Nullable
    private AlertDialog.Builder mMessageBuilder = null;

    /**
     * Injected after each page finishes. It keeps the page's own window.close, replaces it with a
     * version that first calls the AndroidWindowCloseHandler bridge and then the original close.
     */
    private static final String WINDOW_CLOSE_CUSTOMIZE_JAVASCRIPT =
            "(function() { var _close = window.close; window.close = function() { AndroidWindowCloseHandler.postMessage(); _close(); }; })();";

    /**
     * Each keep-list operation (check, create, delete) stores its API delegate and its login-retry
     * callback in these fields, and each new call of that operation replaces them.
     */
    private HwAuthManager.LogInCallback checkKeepListRetryLogInCallback;
    private ApiCallbackInterface<TokenAuthKeepListsApiResult> keepListCheckApiDelegate;
    private ApiCallbackInterface<TokenAuthApiResult> keepListCreateApiDelegate;
    private HwAuthManager.LogInCallback createKeepListRetryLogInCallback;
    private ApiCallbackInterface<TokenAuthApiResult> keepListDeleteApiDelegate;
    private HwAuthManager.LogInCallback deleteKeepListRetryLogInCallback;

    /**
     * Set together in onShowFileChooser and cleared together in clearFileChooserInfo; while either
     * is non-null a chooser request is in flight and new requests are refused.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private WebChromeClient.FileChooserParams mFileChooserParams;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The anchored adaptive ad size comes from the current screen width, so after a rotation
        // the ad has to be built again; the toolbar is set up again as well.
        setupToolbar();
        // setupAdView replaces the AdView it added before.
        setupAdView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        setupToolbar();

        mIntent = getIntent();

        // A missing menuType extra is read as 0 and then mapped by WebViewMenuType.getType; a
        // missing referer leads to a plain load below.
        mURL = mIntent.getStringExtra("url");
        mReferer = mIntent.getStringExtra("referer");
        mMenuType = WebViewMenuType.getType(mIntent.getIntExtra("menuType", 0));
        // When false, an app marker is added to the user agent further down; true keeps the
        // WebView's default string.
        boolean shouldUseDefaultUA = mIntent.getBooleanExtra("shouldUseDefaultUA", false);

        mBaseLayout = findViewById(R.id.base_layout);
        mProgressFrameLayout = findViewById(R.id.progressFrameLayout);
        mProgressBar = findViewById(R.id.progressBar);

        mMyWebView = findViewById(R.id.WebView);

        // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
        //  WebViewの初期化
        // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

        mMyWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Recorded so that onPageFinished can tell a load this activity started apart from
                // a finish with no start before it.
                isFirstLoadStarted = true;

                showIndicator();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished load because each new document has a fresh window
                // object whose close has to be wrapped again.
                view.loadUrl("javascript:" + WINDOW_CLOSE_CUSTOMIZE_JAVASCRIPT);
                super.onPageFinished(view, url);
                // Only a finish that follows a start sets the flag; from then on onProgressChanged
                // shows the bar, so the first page loads without it.
                if (isFirstLoadStarted) {
                    isFirstUrlLoaded = true;
                }

                // The WebView history changes on each navigation, so the back and forward items
                // are enabled or greyed here and again after each error.
                updateWebViewBackForwardButtonStatuses();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel: links go to the dialer and .pdf links go to an external viewer. Returning
                // true stops the WebView from loading them. When no app can handle the intent, the
                // link is left unopened.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                    return true;
                }

                // Only URLs whose text ends exactly in lowercase .pdf match; for example
                // "doc.pdf?x=1" does not end in .pdf and is loaded inside the WebView.
                if (url.endsWith(".pdf")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                    return true;
                }

                return false;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // WebResourceError codes can only be read from API 23 on, so older devices never
                // get this dialog from here. Only a main-frame host-lookup failure whose
                // description mentions INTERNET shows it, so failing sub-resources such as images
                // stay silent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int errorCode = error.getErrorCode();
                    // For errorCode, see "WebViewClient.ERROR_*"
                    if (errorCode == ERROR_HOST_LOOKUP
                            && error.getDescription().toString().contains("INTERNET")
                            && request.isForMainFrame()) {
                        showNoNetworkMessage();
                    }
                }

                updateWebViewBackForwardButtonStatuses();
            }
        });

        mMyWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // Hidden during the very first load because isFirstUrlLoaded is still false then.
                // On later loads the bar is shown and updated with each step, and it is hidden
                // again once progress reaches 100.
                if (isFirstUrlLoaded && mProgressBar != null) {
                    mProgressFrameLayout.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(newProgress);
                    if (newProgress >= 100) {
                        mProgressFrameLayout.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Double check that we don't have any existing callbacks
                if (mFilePathCallback != null || mFileChooserParams != null) {
                    // The new request is answered with null, which cancels it in the page, and
                    // true is returned; the request already pending keeps its callback and params.
                    filePathCallback.onReceiveValue(null);
                    return true;
                }

                // Kept until the permission result and then the picker result arrive; the WebView
                // waits on this callback until onReceiveValue is called.
                mFilePathCallback = filePathCallback;
                mFileChooserParams = fileChooserParams;

                requestStoragePermissionOrShowFileExplorer();
                return true;
            }
        });

        // With a referer, it goes as an extra header on this first request only; later navigations
        // inside the page do not repeat it.
        if (TextUtils.isEmpty(mReferer)) {
            mMyWebView.loadUrl(mURL);
        } else {
            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", mReferer);
            mMyWebView.loadUrl(mURL, headers);
        }

        // JavaScript has to be on for the injected window.close wrapper and both bridges
        // registered below to run.
        mMyWebView.getSettings().setJavaScriptEnabled(true);
        mMyWebView.getSettings().setDomStorageEnabled(true);
        mMyWebView.getSettings().setBuiltInZoomControls(true);
        mMyWebView.getSettings().setDisplayZoomControls(false);

        // Page scripts call AndroidAdPartHandler.postMessage(url) and
        // AndroidWindowCloseHandler.postMessage(); the second name must match the one used in
        // WINDOW_CLOSE_CUSTOMIZE_JAVASCRIPT.
        mMyWebView.addJavascriptInterface(new AdPartHandler(this), "AndroidAdPartHandler");
        mMyWebView.addJavascriptInterface(new WindowCloseHandler(this), "AndroidWindowCloseHandler");

        if (!shouldUseDefaultUA) {
            String userAgent = mMyWebView.getSettings().getUserAgentString();
            // Appends a fixed marker with a space to whatever user agent the WebView reports, so
            // the default string is kept in front of it.
            userAgent += " hw_android_search Android 2.49.0";
            mMyWebView.getSettings().setUserAgentString(userAgent);
        }

        // ファーストパーティーcookie以外のデータ（広く使われている分析ソフトのパラメーターや広告枠で使用されるデータ等）を
        // 現時点でWebViewでサポートしている正攻法は以下の通り
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, third-party cookies are off by default in a WebView and have to be
            // turned on per WebView; older versions skip this call.
            CookieManager manager = CookieManager.getInstance();
            manager.setAcceptThirdPartyCookies(mMyWebView, true);
        }

        // ViewClass KeepList Compatible
        if (mMenuType != WebViewMenuType.BROWSER) {
            // Started before the menu exists. The reply may arrive before or after
            // onCreateOptionsMenu, which is why both changeColorOfKeepListMenuItem and
            // onCreateOptionsMenu set the star icon.
            checkIfJobIsFavorite();
        }

        setupAdView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sends a screen view named after this class's simple name each time the activity becomes
        // visible, including when it comes back from the background.
        Tracker t = ((HWApplication) getApplication()).getDefaultTracker();
        t.setScreenName(getClass().getSimpleName());
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismisses any HUD, drops its pending auto-dismiss and turns off HUDs for the rest of
        // this activity's life.
        cancelIndicator();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The AdView is taken out of its parent and destroyed before the field is cleared, so a
        // second onDestroy finds null and does nothing.
        if (mAdMobAdView != null) {
            if (mAdMobAdView.getParent() != null) {
                ((ViewGroup) mAdMobAdView.getParent()).removeView(mAdMobAdView);
            }

            mAdMobAdView.destroy();
            mAdMobAdView = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        if (mMenuType == WebViewMenuType.SIMPLE) {
            return true;
        }

        getMenuInflater().inflate(R.menu.menu_web_view, menu);

        // Change color
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();

            int colorId = R.color.colorAccent;
            if (menu.getItem(i).getItemId() == R.id.menu_save_keep_list) {
                colorId = R.color.colorSubTextColor;
            }

            if (drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(colorId), PorterDuff.Mode.SRC_ATOP);
            }
        }

        webViewBackMenuItem = menu.findItem(R.id.menu_webview_back);
        webViewForwardMenuItem = menu.findItem(R.id.menu_webview_next);
        // The menu can be built after pages have already loaded, so the current history state is
        // applied right away.
        updateWebViewBackForwardButtonStatuses();

        // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

        keepListMenuItem = menu.findItem(R.id.menu_save_keep_list);
        // BROWSER hides the star. For the other types the icon is set only when the status is
        // known; otherwise the icon from the menu resource stays until
        // changeColorOfKeepListMenuItem runs.
        if (mMenuType == WebViewMenuType.BROWSER) {
            keepListMenuItem.setVisible(false);
        } else if (mIsFavorite != null) {
            // If KeepListMenuItem is prepared and keepListStatus has been fetched,
            // then just update its display now.
            keepListMenuItem.setIcon(mIsFavorite ? R.drawable.webview_icon_star_on : R.drawable.webview_icon_star_off);
        }

        // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes this activity instead of going back in the WebView
        // history.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history one page at a time and closes the activity only
        // from the first page; any other key is reported as not handled.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (mMyWebView.canGoBack()) {
                mMyWebView.goBack();
            } else {
                // If we can't go back anymore, we should also finish the WebViewActivity
                finish();
            }
            return true;
        }

        return false;
    }

    // Handling Permission Request Response
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Anything but a grant for this request code, including an empty result array from an
        // interrupted request, cancels the pending chooser with null and offers the settings
        // dialog.
        if (requestCode == READ_STORAGE_PERMISSION_CODE
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showFileExplorer();
        } else {
            clearFileChooserInfo(true);
            showReadStorageSettingDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            // Nothing to deliver the result to
            if (mFilePathCallback == null) {
                return;
            }

            // A cancel or failure passes null through clearFileChooserInfo and clears both fields,
            // so a later onShowFileChooser is accepted again.
            if (resultCode != Activity.RESULT_OK) {
                clearFileChooserInfo(true);
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // parseResult turns the picker's data into the Uri array, or null; after the value
                // is delivered the fields are cleared without a second call on the callback.
                mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                clearFileChooserInfo(false);
            } else { // Compatible Android 4.4
                // This branch reads only a single data URI; an empty one is treated like a cancel
                // and answered with null.
                String dataString = data.getDataString();
                if (!TextUtils.isEmpty(dataString)) {
                    mFilePathCallback.onReceiveValue(new Uri[] { Uri.parse(dataString) });
                    clearFileChooserInfo(false);
                } else {
                    clearFileChooserInfo(true);
                }
            }
        }
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //  private methods
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    @SuppressLint("RestrictedApi")
    private void setupToolbar() {
        // Called from onCreate and again on each configuration change; each call makes the toolbar
        // the action bar again and sets a blank title with an up arrow.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Back and forward do nothing when the history does not allow them, but they still consume
        // the click; reload always reloads the current page.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
                //  WebView系メニュー
                // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
                int id = menuItem.getItemId();

                if (id == R.id.menu_webview_back) {
                    if (mMyWebView.canGoBack()) {
                        mMyWebView.goBack();
                    }
                    return true;
                }

                if (id == R.id.menu_webview_next) {
                    if (mMyWebView.canGoForward()) {
                        mMyWebView.goForward();
                    }
                    return true;
                }

                if (id == R.id.menu_webview_reload) {
                    mMyWebView.reload();
                    return true;
                }

                // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
                //  キープリスト系メニュー
                // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

                if (id == R.id.menu_save_keep_list) {
                    // we can't call this method when we don't know if the job is keepListed or not.
                    if (mIsFavorite == null) {
                        return true;
                    }

                    // Toggles on the last known status: a kept job is deleted, a job that is not
                    // kept is added. The star and mIsFavorite change only in the reply handlers.
                    if (mIsFavorite) {
                        deleteKeepList();
                    } else {
                        createKeepList();
                    }

                    return true;
                }

                // Items not handled above are also reported as consumed.
                return true;
            }
        });
    }

    private void setupAdView() {
        mAdContainerView = findViewById(R.id.adViewContainer);

        // Only NORMAL shows a banner; every other menu type hides the container and builds no
        // AdView.
        if (mMenuType != WebViewMenuType.NORMAL) {
            mAdContainerView.setVisibility(View.GONE);
            return;
        }

        // Any earlier AdView is removed from the container and destroyed before a new one is made,
        // so only one banner is attached at a time.
        if (mAdMobAdView != null) {
            mAdContainerView.removeView(mAdMobAdView);
            mAdMobAdView.destroy();
        }
        mAdMobAdView = new AdView(this);
        mAdMobAdView.setAdUnitId(getString(R.string.banner_ad_unit_id_job_detail));
        mAdContainerView.addView(mAdMobAdView);

        AdSize adSize = getAdSize();
        // The ad size has to be set before loadAd, so the size is worked out and set before the
        // request is built.
        mAdMobAdView.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdMobAdView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();

        // Converts the width from pixels to dp; for example, 1080 px at density 2.625 gives 411.4,
        // cut to 411 dp.
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void updateWebViewBackForwardButtonStatuses() {
        // Called from WebViewClient callbacks and from onCreateOptionsMenu; it does nothing before
        // the WebView is found, and each menu item is skipped while it is still null.
        if (mMyWebView == null) {
            return;
        }

        boolean webViewCanGoBack = mMyWebView.canGoBack();
        boolean webViewCanGoForward = mMyWebView.canGoForward();

        if (webViewBackMenuItem != null) {
            webViewBackMenuItem.setEnabled(webViewCanGoBack);

            Drawable drawable = webViewBackMenuItem.getIcon();
            if (drawable != null) {
                // An item that can act gets the accent colour and one that cannot is greyed; the
                // enabled state and the tint always change together.
                int colorId = webViewCanGoBack ? R.color.colorAccent : R.color.colorLightGray;
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(colorId), PorterDuff.Mode.SRC_ATOP);
            }
        }

        if (webViewForwardMenuItem != null) {
            webViewForwardMenuItem.setEnabled(webViewCanGoForward);

            Drawable drawable = webViewForwardMenuItem.getIcon();
            if (drawable != null) {
                int colorId = webViewCanGoForward ? R.color.colorAccent : R.color.colorLightGray;
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(colorId), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    private void showIndicator() {
        // The check uses the URL the activity was started with, not the page now loading, so for
        // that fixed job-page prefix no HUD ever shows in this activity.
        if (mURL.contains("https://www.jobboard.example/%E6%B1%82%E4%BA%BA/id:")) {
            return;
        }

        // mHud is kept after it is dismissed, so this condition lets the HUD appear at most once
        // per activity, and never after onStop or while the activity is finishing.
        if (mHud == null && canHudShow && !WebViewActivity.this.isFinishing()) {
            // hud disappears in 500ms automatically
            mHud = KProgressHUD.create(WebViewActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setBackgroundColor(ContextCompat.getColor(WebViewActivity.this, R.color.colorBackgroundBase))
                    .show();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mHud != null) {
                        mHud.dismiss();
                    }
                }
            }, 500);
        }
    }

    private void cancelIndicator() {
        // Turning canHudShow off first means a page start arriving after this point cannot create
        // a new HUD.
        canHudShow = false;

        if (mHud != null && mHud.isShowing()) {
            mHud.dismiss();
        }

        // Drops the pending 500 ms dismiss along with anything else posted to mHandler.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void createKeepList() {
        boolean isStandby = false;
        FavoriteJob job;
        // The job is rebuilt from the same intent extras on every call, so a login retry re-sends
        // the same job.
        if (mIntent.getBooleanExtra("isStandby", false)) {
            isStandby = true;
            StandbyJob standbyJob = (StandbyJob) mIntent.getSerializableExtra("standbyJob");
            job = new FavoriteJob(standbyJob);
        } else {
            JobOffer jobOffer = (JobOffer) mIntent.getSerializableExtra("joboffer");
            job = new FavoriteJob(jobOffer);
        }

        // A final copy is needed so the lambdas can capture it; it picks the snackbar anchor in
        // the reply.
        final boolean _isStandby = isStandby;

        // Called when the API call finished, which provides the API result
        keepListCreateApiDelegate = (taskResult, result) -> {
            // A missing result object is replaced by an empty one so the transport outcome can
            // still be recorded on it and switched on.
            if (result == null) {
                result = new TokenAuthApiResult();
            }
            result.setResult(taskResult);

            switch (result.taskResult) {
                case NETWORK_ERROR:
                    // Network connection error
                    showNoNetworkMessage();
                    return;

                case MAINTENANCE:
                    // Blocked by server maintenance
                    showMaintenanceMessage();
                    return;

                case ERROR:
                    // Only an ERROR caused by an expired or empty token starts a login renewal;
                    // other errors fall through to the failure snackbar below.
                    if (!result.authValid) {
                        if (result.tokenExpired || result.tokenEmpty) {
                            // ask authManager to fresh the login state, then retry.
                            createKeepListRetryLogInCallback = logonResult -> {
                                // After a successful login createKeepList runs again from the
                                // start and builds a new request with the fresh token; a failed
                                // login shows the failure snackbar.
                                if (logonResult == TaskResult.SUCCESS) {
                                    createKeepList();
                                } else {
                                    showDidCreateNewKeepListMessage(false, _isStandby);
                                }
                            };
                            HwAuthManager.getInstance().loginWithPwToRenewTokenAndContinue(
                                    createKeepListRetryLogInCallback,
                                    this);
                            return;
                        }
                    }
                    break;

                default:
                    break;
            }

            showDidCreateNewKeepListMessage(result.taskResult == TaskResult.SUCCESS, _isStandby);
        };

        // Without an ID token no request is sent: a locally built token-empty result goes through
        // the same delegate, so the missing-token case takes the same path as a server reply.
        if (TextUtils.isEmpty(HwAuthManager.getInstance().idToken())) {
            TokenAuthApiResult localResult = new TokenAuthApiResult();
            localResult.updateAsTokenEmpty();
            keepListCreateApiDelegate.onResult(localResult.taskResult, localResult);
            return;
        }

        // Use `ApiCallback` to simplify the logic flow between the API service and response handling
        Apis.hwService().createKeepList(
                HwAuthManager.getInstance().idToken(),
                "jp.co.obroto.hwsearch",
                new TokenAuthCreateKeepListApiRequest(job))
                .enqueue(new ApiCallback<>(keepListCreateApiDelegate));
    }

    private void showDidCreateNewKeepListMessage(boolean success, boolean isStandby) {
        // On success the star turns on and mIsFavorite becomes true only if the menu item exists;
        // the analytics event is chosen by the intent's isStandby extra.
        if (success) {
            if (keepListMenuItem != null) {
                keepListMenuItem.setIcon(R.drawable.webview_icon_star_on);
                mIsFavorite = true;
            }

            if (mIntent.getBooleanExtra("isStandby", false)) {
                FirebaseLogging.getInstance().send(FirebaseEventType.KEEP_LIST_STANDBY_ADDED);
            } else {
                FirebaseLogging.getInstance().send(FirebaseEventType.KEEP_LIST_HW_ADDED);
            }
        }

        // Standby jobs pass no ad container to the snackbar helper; other jobs pass the ad
        // container view.
        MyHelper.snackbar(mBaseLayout,
                (isStandby ? null : mAdContainerView),
                success ? R.string.created_keeplist : R.string.error_please_retry);
    }

    private void showNoNetworkMessage() {
        // Returns early while the activity is finishing, so no dialog is built for a closing
        // window.
        if (isFinishing()) {
            return;
        }

        // 連打しても同じAlertDialogを表示させないようにする
        if (mMessageBuilder != null) {
            return;
        }

        // The builder stays in the field until the dialog is dismissed. Repeated network errors
        // while it is open are dropped, and dismissing it lets a later error show a dialog again.
        mMessageBuilder = new AlertDialog.Builder(this)
                .setTitle("\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u304c\u3042\u308a\u307e\u305b\u3093")
                .setMessage("\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u306b\u63a5\u7d9a\u3057\u3066\u3044\u308b\u3053\u3068\u3092\u78ba\u8a8d\u3057\u3066\u3001\u518d\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002")
                .setPositiveButton("OK", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mMessageBuilder = null;
                    }
                });

        mMessageBuilder.show();
    }

    private void showMaintenanceMessage() {
        // Same guards as the no-network dialog: nothing while finishing, and nothing while either
        // shared dialog is open.
        if (isFinishing()) {
            return;
        }

        // 連打しても同じAlertDialogを表示させないようにする
        if (mMessageBuilder != null) {
            return;
        }

        mMessageBuilder = new AlertDialog.Builder(this)
                .setTitle("\u30e1\u30f3\u30c6\u30ca\u30f3\u30b9\u4e2d")
                .setMessage("\u305f\u3060\u3044\u307e\u30b7\u30b9\u30c6\u30e0\u306e\u30e1\u30f3\u30c6\u30ca\u30f3\u30b9\u3092\u3057\u3066\u304a\u308a\u307e\u3059\u3002\u7533\u3057\u8a33\u3054\u3056\u3044\u307e\u305b\u3093\u304c\u3001\u3057\u3070\u3089\u304f\u7d4c\u3063\u3066\u304b\u3089\u30ea\u30c8\u30e9\u30a4\u3057\u3066\u304f\u3060\u3055\u3044\u3002")
                .setPositiveButton("OK", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mMessageBuilder = null;
                    }
                });

        mMessageBuilder.show();
    }

    private void deleteKeepList() {
        boolean isStandby = false;
        FavoriteJob job;

        // Builds the job from the same extras as createKeepList, but only its URL is sent to the
        // server to name the entry to remove.
        if (mIntent.getBooleanExtra("isStandby", false)) {
            isStandby = true;
            StandbyJob standbyJob = (StandbyJob) mIntent.getSerializableExtra("standbyJob");
            job = new FavoriteJob(standbyJob);
        } else {
            JobOffer jobOffer = (JobOffer) mIntent.getSerializableExtra("joboffer");
            job = new FavoriteJob(jobOffer);
        }

        final boolean _isStandby = isStandby;

        // Called when the API call finished, which provides the API result
        keepListDeleteApiDelegate = (taskResult, result) -> {
            if (result == null) {
                result = new TokenAuthApiResult();
            }
            result.setResult(taskResult);

            switch (result.taskResult) {
                case NETWORK_ERROR:
                    // Network connection error
                    showNoNetworkMessage();
                    return;

                case MAINTENANCE:
                    // Blocked by server maintenance
                    showMaintenanceMessage();
                    return;

                case ERROR:
                    // As in createKeepList, only an expired or empty token triggers a renewal
                    // followed by a fresh deleteKeepList call.
                    if (!result.authValid) {
                        if (result.tokenExpired || result.tokenEmpty) {
                            // ask authManager to fresh the login state, then retry.
                            deleteKeepListRetryLogInCallback = logonResult -> {
                                if (logonResult == TaskResult.SUCCESS) {
                                    deleteKeepList();
                                } else {
                                    showDidDeleteKeepListMessage(false, _isStandby);
                                }
                            };
                            HwAuthManager.getInstance().loginWithPwToRenewTokenAndContinue(
                                    deleteKeepListRetryLogInCallback,
                                    this);
                            return;
                        }
                    }
                    break;

                default:
                    break;
            }

            showDidDeleteKeepListMessage(result.taskResult == TaskResult.SUCCESS, _isStandby);
        };

        String idToken = HwAuthManager.getInstance().idToken();
        // With no token the delegate gets a local token-empty result, so the missing token is
        // handled the same way as a server reply.
        if (TextUtils.isEmpty(idToken)) {
            TokenAuthApiResult localResult = new TokenAuthApiResult();
            localResult.updateAsTokenEmpty();
            keepListDeleteApiDelegate.onResult(localResult.taskResult, localResult);
            return;
        }

        // Use `ApiCallback` to simplify the logic flow between the API service and response handling
        Apis.hwService().deleteKeepList(
                idToken,
                "jp.co.obroto.hwsearch",
                new TokenAuthDeleteKeepListApiRequest(job.getUrl()))
                .enqueue(new ApiCallback<>(keepListDeleteApiDelegate));
    }

    private void showDidDeleteKeepListMessage(boolean success, boolean isStandby) {
        // On success the star turns off and mIsFavorite becomes false only if the menu item
        // exists, followed by a delete event chosen by the isStandby extra.
        if (success) {
            if (keepListMenuItem != null) {
                keepListMenuItem.setIcon(R.drawable.webview_icon_star_off);
                mIsFavorite = false;
            }

            if (mIntent.getBooleanExtra("isStandby", false)) {
                FirebaseLogging.getInstance().send(FirebaseEventType.KEEP_LIST_STANDBY_DELETED);
            } else {
                FirebaseLogging.getInstance().send(FirebaseEventType.KEEP_LIST_HW_DELETED);
            }
        }

        MyHelper.snackbar(mBaseLayout,
                (isStandby ? null : mAdContainerView),
                success ? R.string.deleted_keeplist : R.string.error_please_retry);
    }

    private void checkIfJobIsFavorite() {
        boolean isStandby = false;

        String jobUrlToCheck;

        // Standby jobs get their URL through FavoriteJob; other jobs use the activity's start URL.
        if (mIntent.getBooleanExtra("isStandby", false)) {
            // Use the job object as it's easier to retrieve the job url
            StandbyJob standbyJob = (StandbyJob) mIntent.getSerializableExtra("standbyJob");
            if (standbyJob == null) {
                return;
            }

            FavoriteJob job = new FavoriteJob(standbyJob);
            jobUrlToCheck = job.getUrl();
            isStandby = true;
        } else {
            if (mURL == null) {
                return;
            }

            // Use the url to check and remove the tracking source from the url string.
            jobUrlToCheck = mURL.replace("?utm_source=android&utm_medium=search&utm_campaign=none", "");
        }

        // When no URL comes out, nothing is sent and mIsFavorite stays null, so star taps keep
        // being ignored.
        if (TextUtils.isEmpty(jobUrlToCheck)) {
            return;
        }

        final boolean _isStandby = isStandby;

        // Called when the API call finished, which provides the API result
        keepListCheckApiDelegate = (taskResult, result) -> {
            if (result == null) {
                result = new TokenAuthKeepListsApiResult();
            }
            result.setResult(taskResult);
            result.updateDataByStrings();

            switch (result.taskResult) {
                case SUCCESS:
                    // A non-empty favoriteJobs list for the queried URL marks the job as kept; an
                    // empty list marks it as not kept.
                    changeColorOfKeepListMenuItem(result.favoriteJobs.size() != 0);
                    return;

                case NETWORK_ERROR:
                    // Network connection error
                    showNoNetworkMessage();
                    return;

                // MAINTENANCE does not open the maintenance dialog here; it breaks to the generic
                // error snackbar at the end.
                case MAINTENANCE:
                    // Blocked by server maintenance
                    // in the check job menu flow, we don't need a customized maintenance msg.

                    // provide a error message
                    break;

                case ERROR:
                    if (!result.authValid) {
                        if (result.tokenExpired || result.tokenEmpty) {
                            // This retry, unlike the others, is silent on success. It runs only
                            // after a successful login; a failed login shows the error message.
                            checkKeepListRetryLogInCallback = logonResult -> {
                                if (logonResult == TaskResult.SUCCESS) {
                                    checkIfJobIsFavorite();
                                } else {
                                    MyHelper.snackbar(mBaseLayout, (_isStandby ? null : mAdContainerView), R.string.error_network);
                                }
                            };

                            // ask authManager to fresh the login state.
                            // return directly so no general error message to bother the user
                            HwAuthManager.getInstance().loginWithPwToRenewTokenAndContinue(
                                    checkKeepListRetryLogInCallback,
                                    this);
                            return;
                        }
                    }

                    break;
            }

            // provide a error message
            MyHelper.snackbar(mBaseLayout,
                    (_isStandby ? null : mAdContainerView),
                    R.string.error_network);
        };

        String idToken = HwAuthManager.getInstance().idToken();
        // A missing token goes through the delegate as a local token-empty result, as in the
        // create and delete paths.
        if (TextUtils.isEmpty(idToken)) {
            TokenAuthKeepListsApiResult localResult = new TokenAuthKeepListsApiResult();
            localResult.updateAsTokenEmpty();
            keepListCheckApiDelegate.onResult(localResult.taskResult, localResult);
            return;
        }

        // Use `ApiCallback` to simplify the logic flow between the API service and response handling
        Apis.hwService().fetchKeepLists(
                idToken,
                "jp.co.obroto.hwsearch",
                jobUrlToCheck)
                .enqueue(new ApiCallback<>(keepListCheckApiDelegate));
    }

    private void changeColorOfKeepListMenuItem(boolean favorite) {
        // The status is stored even before the menu exists, so onCreateOptionsMenu can apply it
        // once the star item is created.
        mIsFavorite = favorite;

        // Only change the MenuItem's display if we have got the KeepListMenuItem
        if (keepListMenuItem != null) {
            keepListMenuItem.setIcon(mIsFavorite ? R.drawable.webview_icon_star_on : R.drawable.webview_icon_star_off);
        }
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //  For file chooser
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private void requestStoragePermissionOrShowFileExplorer() {
        // Without the storage permission the chooser continues in onRequestPermissionsResult; with
        // it, the picker opens at once.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE }, READ_STORAGE_PERMISSION_CODE);
        } else {
            showFileExplorer();
        }
    }

    private void showFileExplorer() {
        // Returns when no chooser request is pending, for example after the request was already
        // cancelled.
        if (mFileChooserParams == null) {
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent intent = mFileChooserParams.createIntent();
                if (TextUtils.isEmpty(TextUtils.join("", mFileChooserParams.getAcceptTypes()))) {
                    intent.setType("*/*");
                } else {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mFileChooserParams.getAcceptTypes());
                }

                startActivityForResult(intent, FILE_CHOOSER_RESULT_CODE);
            } else { // Compatible Android 4.4
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, FILE_CHOOSER_RESULT_CODE);
            }
        } catch (ActivityNotFoundException ignored) {
            // No app can handle the picker intent: the pending request is answered with null and
            // an error dialog is shown.
            clearFileChooserInfo(true);
            showGetContentActionErrorDialog();
        }
    }

    private void clearFileChooserInfo(boolean cancelCallback) {
        // Passing true answers the pending request with null. Passing false is for calls made
        // after a real value was already delivered, so the callback is not called twice.
        if (cancelCallback && mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
        }

        mFilePathCallback = null;
        mFileChooserParams = null;
    }

    /**
     * Shown after the permission is refused. The positive button opens this app's details page in
     * the system settings, and the negative button only closes the dialog.
     */
    private void showReadStorageSettingDialog() {
        if (isFinishing()) {
            return;
        }

        // Opens this app's page in the system settings
        new AlertDialog.Builder(this)
                .setTitle("\u30d5\u30a1\u30a4\u30eb\u9078\u629e\u306e\u6a29\u9650\u304c\u3042\u308a\u307e\u305b\u3093")
                .setMessage("\u7aef\u672b\u306e\u30b9\u30c8\u30ec\u30fc\u30b8\u30a2\u30af\u30bb\u30b9\u6a29\u9650\u304c\u8a31\u53ef\u3055\u308c\u3066\u304a\u308a\u307e\u305b\u3093\u3002\u3054\u5229\u7528\u306b\u306a\u308b\u5834\u5408\u306f\u8a2d\u5b9a\u30a2\u30d7\u30ea\u306b\u3066\u6709\u52b9\u306b\u3057\u3066\u304f\u3060\u3055\u3044\u3002")
                .setPositiveButton("\u8a2d\u5b9a\u30a2\u30d7\u30ea\u3092\u958b\u304f", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String packageName = "package:" + getPackageName();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(packageName));
                        startActivity(intent);
                    }
                })
                .setNegativeButton("\u30ad\u30e3\u30f3\u30bb\u30eb", null)
                .show();
    }

    private void showGetContentActionErrorDialog() {
        // Shown when no activity can handle the file picker intent; the dialog has a single close
        // button and no further action.
        if (isFinishing()) {
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle("\u30d5\u30a1\u30a4\u30eb\u9078\u629e\u306b\u5931\u6557\u3057\u307e\u3057\u305f")
                .setMessage("\u3054\u4e0d\u4fbf\u3092\u304a\u304b\u3051\u3057\u307e\u3059\u304c\u3001\u304a\u4f7f\u3044\u306e\u7aef\u672b\u3067\u306f\u30d5\u30a1\u30a4\u30eb\u9078\u629e\u304c\u3067\u304d\u307e\u305b\u3093\u3002")
                .setPositiveButton("\u9589\u3058\u308b", null)
                .show();
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //  Nested Classes
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    public class AdPartHandler {
        Context mContext;

        AdPartHandler(Context context) {
            mContext = context;
        }

        /**
         * Called from page JavaScript as AndroidAdPartHandler.postMessage(url). Only valid http or
         * https URLs are opened, as a browsable VIEW intent handled outside the WebView; any other
         * string is ignored.
         */
        @JavascriptInterface
        public void postMessage(String adURLString) {
            if (!URLUtil.isValidUrl(adURLString) || !URLUtil.isNetworkUrl(adURLString)) {
                return;
            }

            Uri adUri = Uri.parse(adURLString);
            Intent intent = new Intent(Intent.ACTION_VIEW, adUri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            WebViewActivity.this.startActivity(intent);
        }
    }

    public class WindowCloseHandler {
        Context mContext;

        WindowCloseHandler(Context context) {
            mContext = context;
        }

        @JavascriptInterface
        public void postMessage() {
            // JavaScript interface calls arrive off the main thread
            Handler mainHandler = new Handler(Looper.getMainLooper());

            // The WebView may only be used on the main thread, so goBack runs in the posted
            // Runnable; on the first page nothing happens.
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mMyWebView.canGoBack()) {
                        mMyWebView.goBack();
                    }
                }
            };

            mainHandler.post(myRunnable);
        }
    }
}
