/*
 * Exposes relogin, settings, signOut and voice to page JavaScript, and each one posts the matching
 * ActionRunnable or TaskRunner code through postToUi.
 */
package app.overseer.util;

import android.webkit.JavascriptInterface;

import app.overseer.admin.MainActivity;

/**
 * Methods the dashboard page can call through the WebView.
 */
public final class JsBridge {
    public final MainActivity activity;
    public JsBridge(MainActivity activity){
        this.activity = activity;
    }

    /** Calls from the page arrive on a WebView thread; the task is posted to the activity's handler. */
    public final void postToUi(Runnable task) {
        // Each task is wrapped in a DispatchTask with code 3 before it is posted.
        this.activity.handler.post(new DispatchTask(this, task, 3));
    }

    @JavascriptInterface
    public void relogin() {
        postToUi(new ActionRunnable(this, 2));
    }

    @JavascriptInterface
    public void settings() {
        postToUi(new ActionRunnable(this, 0));
    }

    @JavascriptInterface
    public void signOut() {
        postToUi(new ActionRunnable(this, 1));
    }

    @JavascriptInterface
    public void voice() {
        postToUi(new TaskRunner(this.activity, 1));
    }
}
