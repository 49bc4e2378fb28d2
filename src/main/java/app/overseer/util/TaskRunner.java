/*
 * Runs one of three jobs chosen by kind, with context cast to the type that job needs. Kind 0
 * finishes the connect screen and opens the dashboard, and kind 1 toggles voice on the dashboard.
 * Any other kind runs the watch service's polling loop on the calling thread. The loop fetches
 * server state at the configured interval until watching is turned off, the settings become
 * unusable, or the thread is interrupted. Its down and password state lives in the SettingsStore
 * flags "down" and "pw", so it persists between runs. Notification id 1 is the watch notification
 * and id 2 is the shared server-status alert.
 */
package app.overseer.util;

import android.app.NotificationManager;
import android.content.ContextWrapper;
import android.content.Intent;

import app.overseer.admin.ConnectActivity;
import app.overseer.admin.MainActivity;
import app.overseer.admin.WatchService;

import org.json.JSONObject;

public final class TaskRunner implements Runnable {
    public final int kind;
    /**
     * Must be a ConnectActivity for kind 0, a MainActivity for kind 1 and a WatchService
     * otherwise, or the cast in run throws ClassCastException.
     */
    public final ContextWrapper context;

    public TaskRunner(ContextWrapper context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.kind) {
        case 0: {
            ConnectActivity activity = (ConnectActivity) context;
            // Id 2 is the server-status alert this loop posts, so a stale down or sign-in alert
            // goes away once the connection is set up.
            activity.getSystemService(NotificationManager.class).cancel(2);
            WatchService.updateForegroundState(activity);
            // FLAG_ACTIVITY_CLEAR_TOP reuses a MainActivity already in the task and removes
            // anything above it.
            activity.startActivity(new Intent(activity, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            activity.finish();
            return;
        }
        case 1:
            ((MainActivity) context).toggleVoice();
            return;
        default:
            WatchService self = (WatchService) context;
            // These three locals are reset together whenever the configured base URL changes, so a
            // failure count or baseline never carries over to a different server.
            String trackedUrl = "";
            int consecutiveFailures = 0;
            // True until the first successful poll against the current URL; it is passed to
            // processState and then cleared.
            boolean baseline = true;

            while (true) {
                if (!self.watching) {
                    self.stopSelf();
                    return;
                }

                // A fresh store on every pass, so changes made in settings (interval, URL, flags)
                // apply on the next cycle without restarting the loop.
                SettingsStore store = new SettingsStore(self);
                if (!store.isConfigured() || store.getWatchInterval() <= 0) {
                    self.stopSelf();
                    return;
                }

                if (!store.getBase().equals(trackedUrl)) {
                    trackedUrl = store.getBase();
                    consecutiveFailures = 0;
                    baseline = true;
                }

                // While "pw" is set by a 403 below, no requests are made; the loop only sleeps and
                // rechecks, so it resumes once the flag is cleared elsewhere.
                if (store.getStatusFlag("pw")) {
                    try {
                        // The interval is clamped to at least 15 and multiplied by 1000L in long
                        // arithmetic: an interval of 5 sleeps 15000 ms and 60 sleeps 60000 ms.
                        Thread.sleep(Math.max(15, store.getWatchInterval()) * 1000L);
                        continue;
                    } catch (InterruptedException e) {
                        self.stopSelf();
                        return;
                    }
                }

                try {
                    JSONObject state;
                    try {
                        state = DashboardApi.fetchState(store.getBase(), store.prefs.getString("cookie", ""));
                    } catch (ServerException e) {
                        // Only 401 gets a re-login; any other status goes to the outer handler
                        // below.
                        if (e.statusCode != 401) {
                            throw e;
                        }

                        // The session expired: sign in again and retry once.
                        store.setCookie(DashboardApi.login(store.getBase(), store.getPassword()));
                        // A failure of this retry, or of the login before it, goes to the outer
                        // handlers, so there is at most one retry per cycle.
                        state = DashboardApi.fetchState(store.getBase(), store.prefs.getString("cookie", ""));
                    }

                    // Any success breaks the failure streak, so only three failures in a row mark
                    // the server down.
                    consecutiveFailures = 0;
                    if (store.getStatusFlag("down")) {
                        store.setStatusFlag("down", false);
                        long downSince = store.prefs.getLong("st-downAt", 0L);
                        // elapsed is -1 when no down time was recorded, giving an empty suffix;
                        // 45000 ms gives " (down under a minute)" and 600000 ms gives " (down 10
                        // min)".
                        long elapsed = downSince > 0 ? System.currentTimeMillis() - downSince : -1L;
                        // The timestamp is zeroed so a later outage cannot reuse it.
                        store.prefs.edit().putLong("st-downAt", 0L).apply();
                        self.getSystemService(NotificationManager.class).cancel(2);
                        String length = elapsed < 0 ? "" :
                                (elapsed < 60000L ? " (down under a minute)" : " (down " + elapsed / 60000L + " min)");
                        // "nDown" defaults to true, so the alert is on until the user turns it
                        // off.
                        if (store.prefs.getBoolean("nDown", true)) {
                            self.postNotification(2, "server", "Server is back",
                                    (store.getName().isEmpty() ? "The server" : store.getName()) +
                                    " is answering again" + length + ".", "home");
                        }
                    }
                    self.processState(store, state, baseline);
                    baseline = false;
                } catch (ServerException e) {
                    // A 403 is not counted as a failure; the "pw" flag is set and the alert is
                    // posted only on the first 403, and later cycles then skip polling.
                    if (e.statusCode == 403) {
                        if (!store.getStatusFlag("pw")) {
                            store.setStatusFlag("pw", true);
                            String detail = "The server no longer accepts the saved password.";
                            self.postNotification(2, "server", "Sign in again", detail, "home");
                        }
                    } else {
                        consecutiveFailures++;

                        // Reached on the third straight failure and only once per outage, because
                        // "down" stays set until a success clears it; with a 60 s interval that
                        // takes about three polls.
                        if (consecutiveFailures >= 3 && !store.getStatusFlag("down")) {
                            store.setStatusFlag("down", true);
                            long now = System.currentTimeMillis();
                            // Recorded so the recovery branch above can report how long the outage
                            // lasted.
                            store.prefs.edit().putLong("st-downAt", now).apply();
                            if (store.prefs.getBoolean("nDown", true)) {
                                self.postNotification(2, "server", "Server is not answering",
                                        (store.getName().isEmpty() ? "The server" : store.getName()) +
                                        " has not answered for a while. It may be down or restarting.", "home");
                            }
                            try {
                                // Rewrites the watch notification with a "Not answering" status.
                                self.getSystemService(NotificationManager.class).notify(1,
                                        self.buildWatchNotification(store, "Not answering"));
                            } catch (Exception ignored) {
                                // Updating the watch notification is best effort.
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // Other errors are not counted as the server being down.
                }

                // Sleeps after every outcome, including unexpected errors, so a failing poll never
                // turns into a tight loop.
                try {
                    Thread.sleep(Math.max(15, store.getWatchInterval()) * 1000L);
                } catch (InterruptedException e) {
                    self.stopSelf();
                    return;
                }
            }
        }
    }
}
