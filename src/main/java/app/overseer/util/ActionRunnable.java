/*
 * Carries out a page request from JsBridge on the UI thread: 0 opens settings, 1 signs out
 * completely, and any other code drops the saved session cookie and reloads.
 */
package app.overseer.util;

import android.content.Intent;
import android.webkit.CookieManager;

import app.overseer.admin.ConnectActivity;
import app.overseer.admin.MainActivity;
import app.overseer.admin.SettingsActivity;
import app.overseer.admin.WatchService;

public final class ActionRunnable implements Runnable {
    public final int action;
    public final JsBridge bridge;
    public ActionRunnable(JsBridge bridge, int action) {
        this.action = action;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        switch (this.action) {
        case 0:
            bridge.activity.startActivity(new Intent(bridge.activity, SettingsActivity.class));
            return;
        case 1: {
            MainActivity activity = bridge.activity;
            // Preferences are cleared before updateForegroundState so the watch service sees the
            // emptied configuration.
            activity.store.prefs.edit().clear().apply();
            WatchService.updateForegroundState(activity);
            // The WebView session cookie is removed too, so the next server cannot reuse it.
            CookieManager.getInstance().removeAllCookies(null);
            activity.startActivity(new Intent(activity, ConnectActivity.class));
            activity.finish();
            return;
        }
        default: {
            MainActivity activity = bridge.activity;
            // Only the stored cookie is emptied; the password and server settings stay for the
            // next sign-in.
            activity.store.setCookie("");
            activity.connect();
        }
        }
    }
}
