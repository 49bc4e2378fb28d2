/*
 * Tracks whether the dashboard page has finished loading and shows it when it has. It delivers any
 * queued message once the page is ready, reports main-frame load failures and blocks navigation
 * outside the server's dashboard.
 */
package app.overseer.util;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.overseer.admin.MainActivity;

public final class OverseerWebClient extends WebViewClient {
    public final MainActivity activity;
    public OverseerWebClient(MainActivity activity) {this.activity = activity;}

    @Override
    public final void onPageFinished(WebView view, String url) {
        // Set here and cleared in onPageStarted so other code can tell whether the page can take
        // messages yet.
        activity.pageReady = true;
        activity.errorPanel.setVisibility(View.GONE);
        activity.webView.setVisibility(View.VISIBLE);
        // A queued message is handled once and then dropped so it is not delivered again on the
        // next page load.
        if (activity.pendingTab != null) {
            activity.openTab(activity.pendingTab);
            activity.pendingTab = null;
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.pageReady = false;
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Failures of images, scripts and other subresources are ignored; only the page itself
        // triggers the error screen.
        if (request.isForMainFrame()) {
            activity.showStatus("No answer",
                    "Could not load the server's page. The server may be restarting.", true);
        }
    }

    /**
     * Keeps the WebView on the server's /overseer/ pages; navigation elsewhere
     * is not loaded.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return !request.getUrl().toString().startsWith(activity.store.getBase() + "/overseer/");
    }
}
