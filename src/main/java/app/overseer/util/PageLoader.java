/*
 * Finishes a sign-in attempt on the UI thread: with an error it shows a message picked by status
 * code, otherwise it installs the session cookie and loads the dashboard.
 */
package app.overseer.util;

import android.view.View;
import android.webkit.CookieManager;

import app.overseer.admin.MainActivity;

public final class PageLoader implements Runnable {
    public final MainActivity activity;
    public final ServerException error;
    public final String host;
    public final String token;

    public PageLoader(MainActivity activity, ServerException error, String host, String token) {
        this.activity = activity;
        this.error = error;
        this.host = host;
        this.token = token;
    }

    @Override
    public final void run() {
        // Cleared on both paths so a new load can start.
        activity.connecting = false;
        if (error != null) {
            // 403 gets the password message, 404 the not-found title, any other positive status
            // the server's own message; a status of 0 or below means the host could not be
            // reached.
            boolean passwordChanged = error.statusCode == 403;
            activity.showStatus(passwordChanged ? "Password changed" :
                    error.statusCode == 404 ? "Dashboard not found" : "No answer",
                    passwordChanged ? "The server no longer accepts the saved password. Connect again with the new one." :
                    error.statusCode > 0 ? error.getMessage() :
                    "Could not reach " + host + ". The server may be restarting, or your phone has no connection.", true);
            if (passwordChanged) {
                activity.retryButton.setVisibility(View.GONE);
            }
            return;
        }

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // The cookie "ovs" is scoped to /overseer with SameSite=Strict; flush persists it before
        // loadUrl so the first dashboard request carries it.
        cookies.setCookie(activity.store.getBase() + "/overseer",
                "ovs=" + token + "; Path=/overseer; HttpOnly; SameSite=Strict");
        cookies.flush();
        activity.webView.loadUrl(activity.store.getBase() + "/overseer/dash/");
    }
}
