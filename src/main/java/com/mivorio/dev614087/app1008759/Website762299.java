/*
 * An activity that hosts a WebView and loads either an asset page named by an intent extra, a
 * saved WebView state, or a default URL from resources. PageClient decides for every navigation
 * whether the WebView loads it or another app gets it, and keeps lastUrl so a blanked page can be
 * replayed. Load errors for the page being shown blank the view and offer a retry dialog while the
 * activity is resumed. ChromeClient answers geolocation prompts by checking or requesting location
 * permissions, parking the callback and origin until onRequestPermissionsResult answers them.
 * Lifecycle methods pause and resume the WebView and cookie syncing, and the refresh menu item
 * shows a progress view while pageLoading is true.
 */
package com.mivorio.dev614087.app1008759;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website762299 extends MivorioActivity {
    /**
     * Shared by all instances; only isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    /**
     * Index 0 is fine and index 1 coarse location; the prompt handler checks each one separately
     * but always requests both together under request code 1.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Stays -1 until onCreate resolves it once through AdTypeResolver.
     */
    int titleResId;
    /**
     * Last non-blank URL whose load started; refresh, Retry and the offline check all use it, so
     * it must not be overwritten by about:blank.
     */
    private String currentUrl;
    private boolean geolocationEnabled;
    /**
     * Held only between a geolocation prompt and its answer; onRequestPermissionsResult invokes
     * and then clears it together with locationOrigin.
     */
    private GeolocationPermissions.Callback locationCallback;
    private String locationOrigin;
    /**
     * Null until the options menu is created, so every use checks it first; its action view is
     * swapped for a progress layout during loads.
     */
    MenuItem refreshItem;
    private int requestCode;
    /**
     * True between onResume and onPause; the offline dialog is only shown while it is set, so no
     * dialog opens for a stopped activity.
     */
    private boolean resumed;
    private boolean zoomEnabled;
    WebView webView;
    /**
     * pageLoading lets a menu created mid-load show progress at once; intentRoutingEnabled selects
     * which of the two routing branches in handleUrl runs for ordinary links.
     */
    private boolean pageLoading, intentRoutingEnabled;

    /**
     * Hands each download to whatever app can view the URL with its MIME type; when no app
     * matches, it falls back to IntentUtils.openUrl with the bare URL.
     */
    class DownloadHandler implements DownloadListener {
        DownloadHandler() {
        }

        @Override
        public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(Uri.parse(url), mimetype);
            try {
                Website762299.this.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                IntentUtils.openUrl(Website762299.this.webView.getContext(), url);
            }
        }
    }



    /**
     * Handles the browser-level requests that need an answer from the app: storage quota growth
     * and geolocation access.
     */
    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice the estimated database size: an estimate of 5 MB yields a
            // 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // When geolocation is disabled the origin is denied outright at the end of the method,
            // without asking the user.
            if (Website762299.this.geolocationEnabled) {
                // Both fine and coarse location must already be held for an immediate grant. The
                // last argument false means the answer is not retained.
                if (ContextCompat.checkSelfPermission(Website762299.this, Website762299.locationPermissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website762299.this, Website762299.locationPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored so the dialog listeners and onRequestPermissionsResult can answer later;
                // a second prompt before the first is answered overwrites the first, which then
                // never gets a reply.
                locationCallback = callback;
                locationOrigin = origin;
                // If the system says a rationale should be shown for either permission, the user
                // sees an explanation first: OK starts the permission request, while Cancel or
                // dismissing the dialog denies the origin.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website762299.this, locationPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(Website762299.this, locationPermissions[1])) {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    locationCallback.invoke(locationOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website762299.this, locationPermissions, 1);
                                    break;
                            }
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website762299.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            locationCallback.invoke(locationOrigin, false, false);
                        }
                    });
                    builder.create().show();
                    return;
                }
                // With no rationale needed the permissions are requested directly, and the reply
                // arrives in onRequestPermissionsResult under request code 1.
                ActivityCompat.requestPermissions(Website762299.this, locationPermissions, 1);
                return;
            }
            callback.invoke(origin, false, false);
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it itself, and turns load errors for
     * the current page into an offline dialog.
     */
    final class PageClient extends WebViewClient {
        /**
         * Most recent URL that was handed off or allowed to load; an about:blank navigation
         * replays it. It starts empty.
         */
        String lastUrl;

        private PageClient() {
            this.lastUrl = "";
        }

        /**
         * Acts only when the failing URL equals currentUrl, so errors for any other URL are
         * ignored. Retry works after the page is blanked because onPageStarted never stores
         * about:blank in currentUrl.
         */
        private void showOfflineDialog(final WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website762299.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface pDialog, int pWhich) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }


        /**
         * Records the URI in lastUrl before trying, so it is kept even if no app can open it; any
         * exception shows a toast and returns false, though callers ignore the result.
         */
        private boolean openExternal(Uri uri, String scheme) {
            boolean opened = false;

            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                Website762299.this.startActivity(intent);
                opened = true;
            } catch (Exception exception) {
                Toast.makeText(Website762299.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return opened;
        }


        /**
         * Same pattern with a plain intent for the given action; a zero resource id skips the
         * failure toast so the failure is silent.
         */
        private boolean openAction(String action, Uri uri, int pErrorResourceId) {
            boolean opened = false;

            this.lastUrl = uri.toString();
            try {
                Intent localIntent = new Intent(action, uri);
                Website762299.this.startActivity(localIntent);
                opened = true;
            } catch (Exception exception)  {
                if (pErrorResourceId != 0) {
                    Toast.makeText(Website762299.this.getApplicationContext(), pErrorResourceId, Toast.LENGTH_SHORT).show();
                }
            }
            return opened;
        }


        // Hands special schemes to other apps; returns false when the WebView should load the URL itself
        private boolean handleUrl(WebView view, Uri uri) {
            // Starts true, so every branch that hands the URI to another app or shows a toast
            // tells the WebView not to load it; only branches that set it false let the WebView
            // load the URL.
            boolean handled = true;
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App links are tested before any scheme, so they never reach the tel, mail, map or
            // web branches below.
            if (UriInspector.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Website762299.this, uri)) {
                    Toast.makeText(Website762299.this.getApplicationContext(), Website762299.this.getString(R.string.failed_to_open_url, new Object[]{UriInspector.describe(uri)}), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
            } else {
                if ("tel".equals(scheme)) {
                    // tel URIs are turned into dial form and open the dialer, which only prefills
                    // the number for the user to confirm.
                    this.openAction("android.intent.action.DIAL", com.mivorio.dev614087.app1008759.UriIntents.prepare(UriInspector.toDialUri(uri), 5432), R.string.dialer_not_available);
                } else {
                    // sms and smsto go out through openExternal only while routing is off; with
                    // routing on they fall through to the final branch and are converted like any
                    // other non-web link.
                    if ((!intentRoutingEnabled) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
                        this.openExternal(com.mivorio.dev614087.app1008759.UriIntents.prepare(uri, 5432), scheme);
                    } else {
                        if ("mailto".equals(scheme)) {
                            this.openAction("android.intent.action.VIEW", com.mivorio.dev614087.app1008759.UriIntents.prepare(uri, 5418), R.string.no_email_clients_configured);
                        } else {
                            if ("geo".equals(scheme)) {
                                this.openAction("android.intent.action.VIEW", com.mivorio.dev614087.app1008759.UriIntents.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
                            } else {
                                if ("market".equals(scheme)) {
                                    this.openAction("android.intent.action.VIEW", com.mivorio.dev614087.app1008759.UriIntents.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
                                } else {
                                    if ("vnd.youtube".equals(scheme)) {
                                        this.openAction("android.intent.action.VIEW", com.mivorio.dev614087.app1008759.UriIntents.prepare(uri, 5383), R.string.no_app_found_to_open_url);
                                    } else {
                                        // With routing off, ordinary URLs load in the WebView and
                                        // are recorded; the webkit asset directory URL also loads
                                        // without being recorded.
                                        if (!intentRoutingEnabled) {
                                            if ("file:///android_asset/webkit/".equals(url)) {
                                                handled = false;
                                            } else {
                                                if ("about:blank".equalsIgnoreCase(url)) {
                                                    // Replays the URL that was replaced by the blank page
                                                    Uri previousUri = Uri.parse(this.lastUrl);
                                                    // A remembered special scheme is dispatched again
                                                    // through handleUrl, for example a blanked tel link
                                                    // reopens the dialer; anything else is reloaded in
                                                    // the view. handled stays true, so the blank
                                                    // navigation itself is cancelled.
                                                    boolean externalScheme = false;
                                                    if (previousUri != null) {
                                                        String previousScheme = previousUri.getScheme();
                                                        if (("mivorio".equals(previousScheme)) || ("tel".equals(previousScheme)) || ("mailto".equals(previousScheme))) {
                                                            externalScheme = true;
                                                        }
                                                        if (("geo".equals(previousScheme)) || ("market".equals(previousScheme)) || ("vnd.youtube".equals(previousScheme))) {
                                                            externalScheme = true;
                                                        }
                                                        if (("sms".equals(previousScheme)) || ("smsto".equals(previousScheme))) {
                                                            externalScheme = true;
                                                        }
                                                    }
                                                    if (externalScheme) {
                                                        this.handleUrl(view, previousUri);
                                                    } else {
                                                        view.loadUrl(this.lastUrl);
                                                    }
                                                } else {
                                                    this.lastUrl = url;
                                                    handled = false;
                                                }
                                            }
                                        } else {
                                            // With routing on, non-web links are converted by
                                            // UriIntents.toExternal and opened outside, while web
                                            // links load in place.
                                            Uri externalUri = null;
                                            String externalUrl = null;
                                            try {
                                                if (!UriInspector.isWebLink(uri)) {
                                                    externalUri = com.mivorio.dev614087.app1008759.UriIntents.toExternal(uri);
                                                    externalUrl = externalUri.toString();
                                                    try {
                                                        IntentUtils.openUrl(view.getContext(), externalUrl);
                                                    } catch (ActivityNotFoundException notFound) {
                                                        Toast.makeText(Website762299.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                                                    }
                                                    this.lastUrl = externalUrl;
                                                } else {
                                                    this.lastUrl = url;
                                                    handled = false;
                                                }
                                            } catch (Exception exception) {
                                                // The failure toast names the web link, else the
                                                // converted URI when conversion got that far, else
                                                // the original URI, and lastUrl follows the same
                                                // choice.
                                                if (UriInspector.isWebLink(uri)) {
                                                    Toast.makeText(Website762299.this.getApplicationContext(), Website762299.this.getString(R.string.failed_to_open_url, new Object[]{UriInspector.shorten(UriInspector.describe(uri))}), Toast.LENGTH_SHORT).show();
                                                    this.lastUrl = url;
                                                } else if (externalUri != null) {
                                                    Toast.makeText(Website762299.this.getApplicationContext(), Website762299.this.getString(R.string.failed_to_open_url, new Object[]{UriInspector.describe(externalUri)}), Toast.LENGTH_SHORT).show();
                                                    this.lastUrl = externalUrl;
                                                } else {
                                                    Toast.makeText(Website762299.this.getApplicationContext(), Website762299.this.getString(R.string.failed_to_open_url, new Object[]{UriInspector.describe(uri)}), Toast.LENGTH_SHORT).show();
                                                    this.lastUrl = url;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return handled;

        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the progress view on the refresh item and flushes cookies from memory to
            // storage.
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, (View) null);
            }
            CookieSyncManager.getInstance().sync();
            // clearHistory removes the whole back history, so after an offline blank page Back
            // leaves the activity rather than stepping back into pages before it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so currentUrl keeps the page that Retry or refresh should
            // load again.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            updateRefreshIcon();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks pass only the failing URL on, so the offline dialog looks the
            // same whatever the error code.
            showOfflineDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showOfflineDialog(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true keeps the app process alive after the renderer dies. The view is
            // destroyed and webView set to null, which onKeyDown, onOptionsItemSelected and
            // onSaveInstanceState check.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based override used from API 24; both overrides route through handleUrl,
            // whose return value tells the WebView whether to skip loading.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is cancelled without loading and stored as lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }
    }

    public Website762299() {
        // -1 marks titleResId as unresolved so onCreate resolves it once. Geolocation stays off and
        // zoom stays on, since nothing in this class changes them.
        titleResId = -1;
        intentRoutingEnabled = false;
        pageLoading = false;
        geolocationEnabled = false;
        requestCode = -1;
        zoomEnabled = true;
        locationCallback = null;
        locationOrigin = null;
    }

    /**
     * Calls a public no-argument WebView method by name through reflection; a missing method or a
     * failing call is ignored, and nothing happens while webView is null.
     */
    private void invokeWebViewMethod(String pMethodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(pMethodName, new Class[0]).invoke(webView, new Object[0]);
            } catch (NoSuchMethodException exception) {

            } catch (IllegalAccessException exception) {

            } catch (InvocationTargetException exception) {

            }
        }
    }

    /**
     * Swaps the refresh button for the progress layout; onPageFinished puts the plain button back
     * by clearing the action view.
     */
    protected final void updateRefreshIcon() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.action_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website762299_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent localIntent;
        String url;
        super.onCreate(savedInstanceState);
        if (titleResId == -1) {
            titleResId = AdTypeResolver.getTitleResId(this);
        }

        setToolbarTitle(R.string.Website762299_activity_title);

        // CookieSyncManager.getInstance fails unless createInstance has run, and onPause, onResume
        // and onPageFinished all call it, so this must happen first.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);

        // Clients are attached before any load so the first page's start, finish and errors are
        // already reported to this activity.
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);

        // Database storage lives under the app's private data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content compatibility and third-party cookies are only set on API 21 and later,
        // where these settings exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled drives pinch zoom, overview mode and wide viewport together, while the
        // on-screen zoom buttons stay hidden in every case.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(this.zoomEnabled);

        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadHandler());

        url = "";
        localIntent = this.getIntent();

        if (localIntent != null) {
            url = localIntent.getStringExtra("com.mivorio.dev614087.app1008759.NAVIGATION_PAGE");
        }

        // A non-empty extra wins even over saved state; without one, saved state is restored on
        // recreation, and only a fresh start loads the default URL resource.
        if (url == null || url.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Website762299_webview_content));
            }
        } else {
            String assetUrl = "file:///android_asset/Website762299" + url;
            this.webView.loadUrl(assetUrl);
        }

        // The banner goes into the content ad layout that setContentView inflates.
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdPlacement.Area.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // If a load began before the menu existed, the progress view is applied now instead of
        // waiting for the next page start.
        if (this.pageLoading) {
            this.updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Called by the base class when ads load later; it reloads the same content-area banner as
        // onCreate.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Area.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history before leaving the activity, as it does once the
        // renderer has gone and webView is null.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh loads currentUrl rather than calling reload, so after an error has blanked the
        // page it goes back to the failed URL; reload is only used before any page has started.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        } else {
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing; clearing resumed keeps load errors in the
        // background from opening dialogs.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        // Other request codes, or results with no pending geolocation prompt, go to the base class
        // untouched.
        if (requestCode != 1 || locationCallback == null || locationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Access is granted only if the result array is non-empty and every entry is granted; an
        // empty array, as when the request is interrupted, counts as denied.
        if (grantResults.length > 0) {
            granted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        } else {
            granted = false;
        }

        // The pending prompt is answered once and then cleared, so a later result cannot reach the
        // same callback.
        locationCallback.invoke(locationOrigin, granted, false);
        locationCallback = null;
        locationOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie syncing and allows offline dialogs
        // again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView's state is not saved once the renderer has gone and webView is null.
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // The saved state is what onCreate restores when the activity is recreated without a
            // page extra.
            this.webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up right
        // after this runs.
        setContentView(R.layout.webview_main);
    }
}
