/*
 * Logs in with the given address and password and reports back through the activity's handler. On
 * success it saves the credentials and session cookie and posts TaskRunner kind 0. On failure it
 * posts DispatchTask kind 1 with a message for the user. It makes network calls, so it must run
 * off the main thread.
 */
package app.overseer.util;

import android.os.Handler;

import app.overseer.admin.ConnectActivity;

public final class LoginTask implements Runnable {
    private final String address;
    private final ConnectActivity activity;
    private final String password;
    
    public LoginTask(final ConnectActivity activity, final String address, final String password) {
        this.activity = activity;
        this.address = address;
        this.password = password;
    }
    
    @Override
    public final void run() {
        String errorMessage;
        final Handler handler = activity.handler;
        
        try {
            final String cookie = DashboardApi.login(address, password);
            final SettingsStore store = new SettingsStore(activity);
            // Saved only after login succeeds, so a rejected password is never stored.
            store.saveCredentials(address, password);
            store.setCookie(cookie);
            handler.post(new TaskRunner(activity, 0));
            
            return;
        } catch (Exception ex) {
            // ServerException messages are already user-facing; any other exception gets the fixed
            // message instead.
            errorMessage = ((ex instanceof ServerException) ? ex.getMessage() : "This phone could not protect the password. Try again.");
        }
        
        handler.post(new DispatchTask(activity, errorMessage, 1));
    }
}
