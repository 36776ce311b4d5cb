/*
 * Drives the Website762299 screen under Robolectric. Each test takes the WebViewClient and
 * download listener that the activity set on its WebView, via ShadowWebView, and calls them
 * directly as WebView would, so no page is fetched. It checks the start page and title, how link
 * schemes map to intents, the toasts shown when no app can take a link, download hand-off, the
 * offline dialog and its retry, refresh progress, Back, and Glide's manifest lookup.
 */
package com.mivorio.dev614087.app1008759;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bumptech.glide.module.ManifestParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Website762299Test {
    private Website762299 activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    @Before
    public void startScreen() {
        // setup() takes the activity to resumed and visible, so its WebView, client and options
        // menu exist before each test.
        ActivityController<Website762299> controller = Robolectric.buildActivity(Website762299.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView1);
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
    }

    @Test
    public void loadsItsStartPage() {
        assertEquals(activity.getString(R.string.Website762299_webview_content), shadowWebView.getLastLoadedUrl());
        assertEquals("Website", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void ordinaryLinksLoadInThePageAndOtherSchemesGoToApps() {
        // Returning false lets the WebView load http and https links itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.example.org/next"));

        // Each pair is a link and the action its intent must carry: tel dials, sms sends, and the
        // other schemes view.
        String[][] links = {
                {"tel:5550100", Intent.ACTION_DIAL},
                {"sms:5550100", Intent.ACTION_SENDTO},
                {"mailto:someone@example.org", Intent.ACTION_VIEW},
                {"geo:0,0?q=Berlin", Intent.ACTION_VIEW},
                {"market://details?id=org.example", Intent.ACTION_VIEW},
                {"vnd.youtube:abc", Intent.ACTION_VIEW},
        };
        for (String[] link : links) {
            assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
            // getNextStartedActivity removes intents in start order, so each pass reads the intent
            // its own link started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            // Only the part after the scheme is compared, so the started data may use another
            // scheme for the same target.
            assertEquals(link[0], Uri.parse(link[0]).getSchemeSpecificPart(), started.getData().getSchemeSpecificPart());
        }
    }

    @Test
    public void aLinkNoAppTakesShowsAToast() {
        // With checkActivities(true), starting an intent that no installed activity resolves
        // throws, and the test environment has none for these links.
        shadowOf((Application) activity.getApplicationContext()).checkActivities(true);
        // The link still counts as handled, not loaded in the page; mailto gets its own message,
        // while sms gets the general one.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:someone@example.org"));
        assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:5550100"));
        assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadGoesToAnAppThatViewsItsType() {
        // The arguments are URL, user agent, content disposition, MIME type and length; the type
        // must be carried onto the view intent.
        shadowWebView.getDownloadListener().onDownloadStart("https://www.example.org/a.pdf", "agent", "", "application/pdf", 10);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/pdf", started.getType());
        assertEquals("https://www.example.org/a.pdf", started.getDataString());
    }

    @Test
    public void aFailedLoadShowsTheOfflineDialogWhoseRetryLoadsThePageAgain() {
        String page = "https://www.example.org/page";
        client.onPageStarted(webView, page, null);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; an error for a URL other than the page being
        // started shows no dialog.
        client.onReceivedError(webView, -2, "offline", "https://www.example.org/other");
        assertNull(ShadowDialog.getLatestDialog());

        client.onReceivedError(webView, -2, "offline", page);
        // The failed page is replaced by a blank one behind the dialog.
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's button listener runs from a message posted to the main looper, so the
        // looper must idle before the reload is visible.
        ShadowLooper.idleMainLooper();
        assertEquals(page, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void theRefreshItemShowsProgressWhileAPageLoads() {
        MenuItem refresh = activity.refreshItem;
        assertNotNull(refresh);
        client.onPageStarted(webView, "https://www.example.org/page", null);
        // The progress view is shown between onPageStarted and onPageFinished.
        assertNotNull(refresh.getActionView());
        client.onPageFinished(webView, "https://www.example.org/page");
        assertNull(refresh.getActionView());

        activity.onOptionsItemSelected(refresh);
        // The URL from the page callbacks, not the start page, is expected to be loaded again.
        assertEquals("https://www.example.org/page", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInThePageHistory() {
        shadowWebView.setCanGoBack(true);
        // With history available, Back is consumed by goBack and the activity keeps running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Once the page renderer has gone, Back is the screen's own.
        assertTrue(client.onRenderProcessGone(webView, null));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The goBack count stays at 1.
        assertEquals(1, shadowWebView.getGoBackInvocations());
    }

    @Test
    public void glideFindsTheConfigurationInTheManifest() {
        // The parser reads the GlideModule entries declared in the manifest, and the first one
        // must be this app's configuration.
        assertTrue(new ManifestParser(activity).parse().get(0) instanceof GlideConfiguration);
    }
}
