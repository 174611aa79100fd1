/*
 * Shows one server page inside a WebView, starting from the full URL in the intent data, with the
 * selected line index passed as an extra. Main-frame network errors and 5xx responses go to
 * tryFallbackOrError, which reloads the same path and query on the next host in MenuActivity.HOSTS.
 * A page that finishes without failing resets failCount. Once failCount reaches the host count, it
 * renders an inline error page whose button calls the JS bridge's retry(). retry() resets the
 * count and reloads the original URL. Non-http(s) links go to the system, downloads are queued in
 * DownloadManager with the page's cookies, and back walks the WebView history before closing.
 */
package com.beldenor.zljcsw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.Locale;

/**
 * 内嵌 WebView 页
 * - 加载模块页：data 传入完整 URL（含 path）
 * - 多线路：fallback 时按服务器列表逐个尝试
 * - JS 桥 retry()：由错误页调用，重置 fallback 计数并重新加载
 * - H5 应用标识 BELDENORApp
 */
public class WebViewActivity extends Activity {

    private WebView webView;
    private ProgressBar progress;

    /** 当前活跃线路索引 */
    private int primary = 0;
    /** 当前 fallback 尝试次数 */
    private int failCount = 0;
    /** 最近一次失败的 URL */
    private String lastFailedUrl;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        // Used as the fallback start index when a failed URL's host matches no entry in HOSTS.
        primary = getIntent().getIntExtra("primary", 0);
        progress = findViewById(R.id.progress);

        webView = findViewById(R.id.webview);
        // Exposed as window.AppBridge to every page loaded here, including the generated error
        // page.
        webView.addJavascriptInterface(new Bridge(), "AppBridge");

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Appends a marker to the default user agent so server pages can tell they run inside this
        // app.
        s.setUserAgentString(s.getUserAgentString() + "; BELDENORApp");

        webView.setWebViewClient(new AppWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden; any lower value shows it again, so each new load
                // brings it back.
                if (newProgress >= 100) {
                    progress.setVisibility(View.GONE);
                } else {
                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress(newProgress);
                }
            }
        });

        // On recreation, skip the initial load; onRestoreInstanceState restores the saved WebView
        // state instead.
        if (savedInstanceState == null) {
            webView.loadUrl(getIntent().getDataString());
        }

        // 文件下载监听
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            handleDownload(url, userAgent, contentDisposition, mimeType);
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's state into the bundle so it can be restored after recreation.
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    /* ==================================================================
       JS 桥：页面调用 window.AppBridge.retry() 重试
       ================================================================== */
    private class Bridge {
        @JavascriptInterface
        public void retry() {
            // JavascriptInterface methods run on a WebView background thread, so the WebView must
            // be touched only via the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Resets the count so a full round through all hosts is allowed again; reloads
                    // the intent URL, not the last host tried.
                    failCount = 0;
                    webView.loadUrl(getIntent().getDataString());
                }
            });
        }

        /** 关闭当前页，返回菜单 */
        @JavascriptInterface
        public void exitToMenu() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebViewActivity.this.finish();
                }
            });
        }
    }

    /* ==================================================================
       WebViewClient
       ================================================================== */
    private class AppWebViewClient extends WebViewClient {

        /* 非 http/https 协议交给系统处理 */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            // A missing scheme becomes "", so it counts as non-http and goes to the system.
            String scheme = url.getScheme() == null ? "" : url.getScheme().toLowerCase(Locale.US);
            if (!scheme.equals("http") && !scheme.equals("https")) {
                try {
                    // Failures such as no matching app are ignored; true is still returned so the
                    // WebView never tries to load the URL.
                    startActivity(new Intent(Intent.ACTION_VIEW, url));
                } catch (Exception ignored) { }
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A page that finishes without having failed ends the fallback round, so a later
            // failure tries the other lines again.
            if (!url.equals(lastFailedUrl)) failCount = 0;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failures of images, scripts and other subresources are ignored; only the page itself
            // triggers fallback.
            if (request.isForMainFrame()) {
                tryFallbackOrError(request.getUrl().toString());
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            // Only status 500 and above switch lines; 4xx responses are shown as the server sent
            // them.
            if (request.isForMainFrame() && response.getStatusCode() >= 500) {
                tryFallbackOrError(request.getUrl().toString());
            }
        }
    }

    /* ==================================================================
       Fallback 逻辑
       ================================================================== */
    private void tryFallbackOrError(String failedUrl) {
        // 找到失败 URL 对应的 host 在 HOSTS 中的位置
        String failHost = Uri.parse(failedUrl).getHost() != null
                ? Uri.parse(failedUrl).getHost() : "";
        // Starts from the host that actually failed, not the selected line, so repeated failures
        // keep moving forward.
        int curIdx = primary;                           // 当前活跃线路
        for (int i = 0; i < MenuActivity.HOSTS.length; i++) {
            if (failHost.equals(Uri.parse(MenuActivity.HOSTS[i]).getHost())) {
                curIdx = i;
                break;
            }
        }

        // With two hosts, the first failure gives failCount 1 and loads the other host; the second
        // gives 2 (≥ 2) and shows the error page.
        lastFailedUrl = failedUrl;
        failCount++;
        if (failCount >= MenuActivity.HOSTS.length) {
            showErrorPage();
            return;
        }
        int nextIdx = (curIdx + 1) % MenuActivity.HOSTS.length;
        // The path and query are carried to the next host; the new URL is the host string plus
        // these.
        String path = Uri.parse(failedUrl).getPath();
        String query = Uri.parse(failedUrl).getEncodedQuery();
        webView.loadUrl(MenuActivity.HOSTS[nextIdx] + path + (query != null ? "?" + query : ""));
        Toast.makeText(this,
                "线路" + (curIdx + 1) + "加载失败，已切换到线路" + (nextIdx + 1),
                Toast.LENGTH_LONG).show();
    }

    /** 所有线路失败后显示错误页 */
    private void showErrorPage() {
        // Cleared so a later failure after the error page starts a fresh round.
        failCount = 0;
        StringBuilder hosts = new StringBuilder();
        for (int i = 0; i < MenuActivity.HOSTS.length; i++) {
            if (i > 0) hosts.append(" / ");
            // Hosts are joined with " / " so the page lists every line that was tried.
            hosts.append(Uri.parse(MenuActivity.HOSTS[i]).getHost());
        }
        String html = "<!DOCTYPE html><html><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<style>body{font-family:sans-serif;text-align:center;padding:60px 30px;"
                + "color:#333;}h2{color:#c62828;font-size:20px;}"
                + "p{color:#888;font-size:14px;margin-top:12px;}"
                + "button{margin-top:30px;padding:12px 40px;font-size:16px;border:none;"
                + "border-radius:24px;background:#1E56A0;color:#fff;}"
                + "</style></head><body>"
                + "<h2>无法连接服务器</h2>"
                + "<p>请检查手机网络后重试<br>已尝试全部线路：" + hosts + "</p>"
                + "<button onclick='AppBridge.retry()'>重 试</button>"
                + "</body></html>";
        // The page's button calls AppBridge.retry() through the bridge registered in onCreate.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    /* ==================================================================
       文件下载
       ================================================================== */
    private void handleDownload(String url, String userAgent,
                                String contentDisposition, String mimeType) {
        // Any exception while building or queueing the request is shown to the user as a toast
        // with its message.
        try {
            // 非 http/https 的地址只处理以 "/" 开头的相对路径，其余跳过
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
            if (!scheme.equals("http") && !scheme.equals("https")) {
                // 相对路径 → 转为完整 URL
                Uri base = Uri.parse(webView.getUrl());
                if (url.startsWith("/")) {
                    url = base.getScheme() + "://" + base.getHost()
                            + (base.getPort() > 0 ? ":" + base.getPort() : "") + url;
                } else {
                    // Other non-http URLs are dropped without a message.
                    return;
                }
            }
            String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            // 复制 WebView cookies 到下载请求
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) {
                req.addRequestHeader("Cookie", cookies);
            }
            req.addRequestHeader("User-Agent", userAgent);
            req.setTitle(filename);
            req.setDescription("质量监测信息交互");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saved under the public Downloads directory with the guessed file name.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            dm.enqueue(req);
            Toast.makeText(this, "开始下载：" + filename, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            Toast.makeText(this, "下载失败：" + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first moves through WebView history and closes the screen only when no page is
        // left.
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Null check covers onCreate failing before the WebView was assigned.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
