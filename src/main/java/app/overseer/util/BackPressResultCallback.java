/*
 * Handles a string answer from the WebView page; any answer other than "1", including null,
 * backgrounds the app.
 */
package app.overseer.util;

import android.webkit.ValueCallback;

import app.overseer.admin.MainActivity;

public final class BackPressResultCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public BackPressResultCallback(MainActivity activity) {this.activity = activity;}

    @Override
    public final void onReceiveValue(String reply) {
        // Unless the page answers "1", the app is sent to the background.
        if (!"1".equals(reply)) {
            // true moves the task even when this is not its root activity, so the activity stays
            // alive rather than being finished.
            activity.moveTaskToBack(true);
        }
    }
}
