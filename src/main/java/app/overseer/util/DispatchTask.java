/*
 * One Runnable whose kind picks among four jobs, with target and argument cast to match that kind.
 * Kind 0 refreshes the hint under the address field and kind 1 restores the connect button and
 * shows an error. Kind 2 checks the saved session, logs in again if needed and posts a PageLoader.
 * Any other kind runs an action only while the dashboard is showing.
 */
package app.overseer.util;

import android.view.View;
import android.widget.TextView;

import app.overseer.admin.ConnectActivity;
import app.overseer.admin.MainActivity;
import app.overseer.admin.R;

public final class DispatchTask implements Runnable {
    /**
     * Untyped because each kind casts target and argument differently; a caller pairing them
     * wrongly gets a ClassCastException.
     */
    private final Object argument;
    private final int kind;
    private final Object target;

    public DispatchTask(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }
    
    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Updates the hint under the address field according to how safe the address is.
                ConnectActivity activity = (ConnectActivity) target;
                TextView textView = (TextView) argument;
                String normalized = DashboardApi.normalizeAddress(activity.serverInput.getText().toString());
                String host = normalized.replaceFirst("^https?://", "").replaceFirst(":\\d+$", "");
                // Local means localhost, 127.x.x.x, the private IPv4 ranges 10.x, 172.16 to 172.31
                // and 192.168.x, or a name ending in .local, .lan or .home.
                boolean local = !host.isEmpty() && host.matches("(?i)^(localhost|127(\\.\\d{1,3}){3}|10(\\.\\d{1,3}){3}|192\\.168(\\.\\d{1,3}){2}|172\\.(1[6-9]|2\\d|3[01])(\\.\\d{1,3}){2}|.*\\.(local|lan|home))$");
                
                // HTTPS is tested first, so an https address on a local host still shows the
                // encrypted message.
                if (normalized.startsWith("https://")) {
                    textView.setText("✓ Encrypted with HTTPS.");
                    textView.setTextColor(activity.getColor(R.color.okInk));
                } else if (normalized.isEmpty() || local) {
                    textView.setText("The same address and port players use to join.");
                    textView.setTextColor(activity.getColor(R.color.ink2));
                } else {
                    textView.setText("⚠ Not encrypted. Over the internet your password could be read on the way. Put the dashboard behind HTTPS and type the https:// address, or use this on your own network only.");
                    textView.setTextColor(activity.getColor(R.color.warn));
                }
                
                return;
            case 1:
                ConnectActivity connectActivity = (ConnectActivity) target;
                String message = (String) argument;
                // Posted by LoginTask after a failed login.
                connectActivity.connectButton.setEnabled(true);
                connectActivity.connectButton.setText("Connect");
                connectActivity.errorText.setText(message);
                connectActivity.errorText.setVisibility(View.VISIBLE);
                
                return;
            case 2:
                // Checks the stored session and logs in again when it has expired.
                MainActivity mainActivity = (MainActivity) target;
                String base = (String) argument;
                // Makes network calls, so it must run off the main thread; the result goes back
                // through the activity's handler.
                String cookie = mainActivity.store.prefs.getString("cookie", "");
                ServerException error = null;
                
                try {
                    // An empty stored cookie is treated like a 401 so it goes straight to a fresh
                    // login.
                    if (cookie.isEmpty()) throw new ServerException(401, "");
                    DashboardApi.fetchState(mainActivity.store.getBase(), cookie);
                } catch (ServerException se) {
                    // Only a 401 starts a new login; any other failure, or a failed new login, is
                    // passed on as the error. The fetched state itself is not kept.
                    if (se.statusCode == 401) {
                        try {
                            cookie = DashboardApi.login(mainActivity.store.getBase(), mainActivity.store.getPassword());
                            mainActivity.store.setCookie(cookie);
                        } catch (ServerException loginError) {
                            error = loginError;
                        }
                    } else {
                        error = se;
                    }
                }
                
                // error is null on success; cookie is the new session, or the stored one when no
                // new login ran or it failed.
                mainActivity.handler.post(new PageLoader(mainActivity, error, base, cookie));
                
                return;
            default:
                // Runs the action only while the web view shows the dashboard.
                JsBridge jsBridge = (JsBridge) target;
                Runnable runnable = (Runnable) argument;
                MainActivity dashboard = jsBridge.activity;
                String url = dashboard.webView.getUrl();
                
                // A null URL, before any page has loaded, also skips the action.
                if (url != null && url.startsWith(dashboard.store.getBase() + "/overseer/dash/")) {
                    runnable.run();
                }
                
                return;
        }
    }
}
