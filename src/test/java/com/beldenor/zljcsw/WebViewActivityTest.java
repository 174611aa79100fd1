/*
 * Robolectric tests cover the web screen opened with the intent from the menu's 测试室记要 card. They
 * check its settings and progress bar, line fallback on failed page loads, the "AppBridge"
 * JavaScript object, non-web links, downloads, back navigation and state restore. open() builds
 * the menu, clicks the card and hands the started intent to WebViewActivity, keeping the
 * controller and WebView for the helpers. The tests call the WebViewClient, WebChromeClient and
 * DownloadListener callbacks directly, using requests built by request() and responses built by
 * status().
 */
package com.beldenor.zljcsw;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * The two URLs share one path on different hosts; fallback swaps the host and keeps the path.
     */
    private static final String CSSJY = "https://line-one.example/Jckw/Cssjy";
    private static final String CSSJY_LINE_TWO = "https://line-two.example/Jckw/Cssjy";

    /**
     * The controller is kept so the recreation test can save the activity's instance state.
     */
    private ActivityController<WebViewActivity> controller;
    private WebView webView;

    /** Opens the web screen with the intent that the menu's 测试室记要 card starts. */
    private WebViewActivity open() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.cardCssjy).performClick();
        controller = Robolectric.buildActivity(WebViewActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        webView = controller.get().findViewById(R.id.webview);
        return controller.get();
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    /**
     * The mainFrame flag separates page loads from subresource loads, which the fallback treats
     * differently; the other fields are fixed values for a plain GET.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Only the status code matters to the client, so the headers and body are left null.
     */
    private static WebResourceResponse status(int code) {
        return new WebResourceResponse("text/html", "utf-8", code, "status", null, null);
    }

    /** Calls a method of the "AppBridge" object as the page's JavaScript does. */
    private void bridge(String method) throws Exception {
        Object bridge = web().getJavascriptInterface("AppBridge");
        // getMethod finds only public methods; setAccessible lets the call succeed even when the
        // bridge's class itself is not public.
        Method m = bridge.getClass().getMethod(method);
        m.setAccessible(true);
        m.invoke(bridge);
    }

    @Test
    public void opensIntentUrlWithAppSettingsAndProgress() {
        open();
        assertEquals(CSSJY, web().getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // The app's marker is added at the end of the default user agent string, not in place of
        // it.
        assertTrue(webView.getSettings().getUserAgentString().endsWith("; BELDENORApp"));

        View progress = controller.get().findViewById(R.id.progress);
        // Progress below 100 shows the bar with that value; at 100 the bar is hidden.
        web().getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, ((ProgressBar) progress).getProgress());
        web().getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void failedPageFallsBackToNextLineThenShowsErrorPage() {
        open();
        // A main-frame failure on line one reloads the same path on line two and names both lines
        // in a toast.
        web().getWebViewClient().onReceivedError(webView, request(CSSJY, true), null);
        assertEquals(CSSJY_LINE_TWO, web().getLastLoadedUrl());
        assertEquals("线路1加载失败，已切换到线路2", ShadowToast.getTextOfLatestToast());
        // The failed load still finishes; that must not start a new round.
        web().getWebViewClient().onPageFinished(webView, CSSJY);

        // Both lines have now failed in this round, so a 502 loads an error page listing every
        // host tried, instead of another URL.
        web().getWebViewClient().onReceivedHttpError(webView, request(CSSJY_LINE_TWO, true), status(502));
        assertTrue(web().getLastLoadDataWithBaseURL().data.contains("已尝试全部线路：line-one.example / line-two.example"));
    }

    @Test
    public void pageLoadedAfterFallbackStartsAFreshRound() {
        open();
        WebViewClient client = web().getWebViewClient();
        client.onReceivedError(webView, request(CSSJY, true), null);
        // A page that finishes on line two ends the round, so the next failure starts fresh from
        // line two and wraps back to line one.
        client.onPageFinished(webView, CSSJY_LINE_TWO);

        client.onReceivedError(webView, request("https://line-two.example/Jckw/Cscxj", true), null);
        assertEquals("https://line-one.example/Jckw/Cscxj", web().getLastLoadedUrl());
        // Because the round was reset, no error page is shown.
        assertNull(web().getLastLoadDataWithBaseURL());
    }

    @Test
    public void subresourceErrorsAndClientErrorsSwitchNothing() {
        open();
        WebViewClient client = web().getWebViewClient();
        // Subresource failures, even a 500, and a 404 on the main frame all leave the loaded URL
        // unchanged and show no error page.
        client.onReceivedError(webView, request("https://line-one.example/logo.png", false), null);
        client.onReceivedHttpError(webView, request("https://line-one.example/app.js", false), status(500));
        client.onReceivedHttpError(webView, request(CSSJY, true), status(404));
        assertEquals(CSSJY, web().getLastLoadedUrl());
        assertNull(web().getLastLoadDataWithBaseURL());
    }

    @Test
    public void bridgeRetriesOriginalUrlWithFreshFallbackAndExits() throws Exception {
        WebViewActivity activity = open();
        WebViewClient client = web().getWebViewClient();
        client.onReceivedError(webView, request(CSSJY, true), null);

        // Retry reloads the original line-one URL and clears the tried lines, so the next failure
        // goes to line two again rather than to the error page.
        bridge("retry");
        assertEquals(CSSJY, web().getLastLoadedUrl());
        client.onReceivedError(webView, request(CSSJY, true), null);
        assertEquals(CSSJY_LINE_TWO, web().getLastLoadedUrl());

        // The bridge's exit call finishes the web screen.
        bridge("exitToMenu");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nonHttpLinksGoToTheSystem() {
        WebViewActivity activity = open();
        WebViewClient client = web().getWebViewClient();
        // A non-HTTP link is consumed (true) and handed to the system as ACTION_VIEW with the same
        // URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:10086", true)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("tel:10086", view.getDataString());

        // An https link returns false so the WebView loads it itself, and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://line-one.example/a", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadIsQueuedWithCookiesIntoDownloads() {
        WebViewActivity activity = open();
        // The cookie is set for the page's origin so the queued request must carry it.
        CookieManager.getInstance().setCookie("https://line-one.example", "sid=42");
        web().getDownloadListener().onDownloadStart("https://line-one.example/files/report.pdf", "TestUA",
                "attachment; filename=\"report.pdf\"", "application/pdf", 10);

        ShadowDownloadManager dm = shadowOf((DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest req = shadowOf(dm.getRequest(0));
        // The Cookie header comes from the cookie store and the User-Agent header from the
        // listener's argument.
        assertTrue(req.getRequestHeaders().contains(Pair.create("Cookie", "sid=42")));
        assertTrue(req.getRequestHeaders().contains(Pair.create("User-Agent", "TestUA")));
        // The title and file name come from the Content-Disposition filename.
        assertEquals("report.pdf", req.getTitle().toString());
        assertTrue(req.getDestination().getPath().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));
        assertEquals("开始下载：report.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void relativeDownloadUsesPageOriginAndOtherSchemesAreDropped() {
        WebViewActivity activity = open();
        // This makes port 8080 on line one the current page, so the relative path below must
        // resolve against its scheme, host and port.
        webView.loadUrl("http://line-one.example:8080/Jckw/List");
        web().getDownloadListener().onDownloadStart("/files/a.xls", "UA", null, "application/vnd.ms-excel", 1);
        web().getDownloadListener().onDownloadStart("blob:https://line-one.example/x", "UA", null, "text/plain", 1);

        ShadowDownloadManager dm = shadowOf((DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE));
        // The blob: download is dropped, which leaves only the relative one queued.
        assertEquals(1, dm.getRequestCount());
        assertEquals("http://line-one.example:8080/files/a.xls", shadowOf(dm.getRequest(0)).getUri().toString());
    }

    @Test
    public void failedDownloadShowsItsMessage() throws Exception {
        open();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // A plain file where the Downloads folder belongs, so the destination cannot be made.
        downloads.delete();
        assertTrue(downloads.createNewFile());
        // The listener returns normally; the failure shows only as a toast naming the blocked
        // path.
        web().getDownloadListener().onDownloadStart(CSSJY + ".pdf", "UA", null, "application/pdf", 1);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast.startsWith("下载失败：") && toast.contains(downloads.getPath()));
    }

    @Test
    public void backWalksHistoryThenCloses() {
        WebViewActivity activity = open();
        web().pushEntryToHistory(CSSJY);
        // Two history entries mean the first back press can step back to CSSJY.
        web().pushEntryToHistory("https://line-one.example/Jckw/Cssjy/Edit");
        activity.onBackPressed();
        assertEquals(CSSJY, webView.getUrl());
        assertFalse(activity.isFinishing());
        // With no earlier entry left, back closes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationRestoresStateWithoutReloading() {
        WebViewActivity activity = open();
        web().pushEntryToHistory(CSSJY);
        web().pushEntryToHistory("https://line-one.example/Jckw/Cssjy/Edit");
        Bundle state = new Bundle();
        // The saved bundle carries the WebView's history along with the activity state.
        controller.saveInstanceState(state);

        ActivityController<WebViewActivity> again = Robolectric.buildActivity(WebViewActivity.class, activity.getIntent()).create(state);
        WebView restored = again.get().findViewById(R.id.webview);
        // Creating from saved state must not load the intent URL.
        assertNull(shadowOf(restored).getLastLoadedUrl());
        // Restoring brings back the Edit page as current, with CSSJY still reachable by going
        // back.
        again.start().restoreInstanceState(state);
        assertEquals("https://line-one.example/Jckw/Cssjy/Edit", restored.getUrl());
        assertTrue(restored.canGoBack());
    }
}
