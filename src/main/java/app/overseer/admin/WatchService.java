/*
 * Runs as a foreground service that shows an ongoing "Watching" notification and turns server data
 * into user notifications. Its static helpers are also called from activities:
 * notificationsAllowed checks permission and app-level enablement, and updateForegroundState
 * starts or stops the service to match the settings. processState takes one parsed JSON
 * result. It refreshes the ongoing line, posts alerts for memory or disk pressure, anti-cheat
 * alerts and approvals, and keeps seen-sets in preferences so each item is notified once.
 * onStartCommand promotes the service to the foreground and starts one worker thread; onDestroy
 * clears the watching flag and interrupts that thread.
 */
package app.overseer.admin;

import app.overseer.util.ForegroundNotifier;
import app.overseer.util.SettingsStore;
import app.overseer.util.TaskRunner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchService extends Service {
    /**
     * One id is shared by startForeground and the notify in processState, so status updates
     * replace the ongoing notification and do not add a second one.
     */
    private static final int FG_NOTE = 1;
    /**
     * volatile so a write from onDestroy on the main thread is seen by the worker thread.
     */
    public volatile boolean watching;
    public Thread workerThread;

    /** notifications allowed on this device — android 13+ requires the user to grant the permission first. */
    public static boolean notificationsAllowed(Context ctx) {
        // Below Android 13 there is no runtime notification permission, so only the app-level
        // switch checked next decides.
        boolean grantedOnNewAndroid = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        return grantedOnNewAndroid && ctx.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    /** post the group summary for the app's notifications. */
    public static void showSummaryNotification(Context ctx) {
        // Uses the "server" channel and the "overseer" group; GROUP_ALERT_CHILDREN keeps the
        // summary itself silent, so only the child notifications can sound.
        Notification summary = new Notification.Builder(ctx, "server")
            .setSmallIcon(R.drawable.ic_note)
            .setColor(ctx.getColor(R.color.acc))
            .setContentTitle("Overseer")
            .setContentText("Alerts and server news")
            .setGroup("overseer")
            .setGroupSummary(true)
            .setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
            .setAutoCancel(true)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(PendingIntent.getActivity(ctx, 8, new Intent(ctx, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .build();
        // A fixed id means each call replaces the previous summary and does not stack copies.
        ctx.getSystemService(NotificationManager.class).notify(4, summary);
    }

    /** start/stop the watcher service to match the current configuration. */
    public static void updateForegroundState(Context ctx) {
        SettingsStore settings = new SettingsStore(ctx);
        Intent i = new Intent(ctx, WatchService.class);
        // Runs the service only when a server is set up, the interval is positive and
        // notifications may be shown; otherwise it is stopped. Exceptions from either call are
        // swallowed so callers such as SettingsActivity.onResume carry on.
        if (settings.isConfigured() && settings.getWatchInterval() > 0 && notificationsAllowed(ctx)) {
            try { ctx.startForegroundService(i); } catch (Exception e) {}
        } else {
            try { ctx.stopService(i); } catch (Exception ignored) {}
        }
    }

    public final void processState(SettingsStore settings, JSONObject data, boolean firstContact) throws JSONException {
        final SharedPreferences prefs = settings.prefs;
        JSONObject server = data.optJSONObject("server");
        if (server != null) {
            // Strips a leading bracketed tag of 1 to 12 characters with an optional -, | or :
            // separator, and a trailing parenthesised part; "[EU] - Main Survival (PvE)" becomes
            // "Main Survival".
            String srvName = server.optString("name", "").replaceFirst("^\\s*\\[[^\\]]{1,12}\\]\\s*[-|:]?\\s*", "").replaceFirst("\\s*\\([^)]*\\)\\s*$", "");
            // An empty cleaned name keeps the previously saved one.
            if (!srvName.isEmpty()) prefs.edit().putString("name", srvName).apply();
            settings.setStatusFlag("pw", false);
            String playersLine = server.optInt("players") + " of " + server.optInt("max") + " players online";
            // Re-posting under FG_NOTE swaps the ongoing line's text for the player count;
            // failures are ignored so alert handling below still runs.
            try { getSystemService(NotificationManager.class).notify(FG_NOTE, buildWatchNotification(settings, playersLine)); } catch (Exception ignored) {}
            JSONObject host = server.optJSONObject("host");
            if (host != null && prefs.getBoolean("nMachine", true)) {
                int ram = host.optInt("ram_used_percent", 0), disk = host.optInt("disk_used_percent", 0);
                // Tight means RAM at 93% or more, or disk at 96% or more; with ram 95 and disk 50
                // it is tight and the memory text is used, and memory also wins when both are
                // high.
                boolean tight = ram >= 93 || disk >= 96, wasTight = settings.getStatusFlag("tight");
                // Notifies only on the change from not tight to tight, so a server that stays full
                // does not alert on every check.
                if (tight && !wasTight) postNotification(3, "server",
                    ram >= 93 ? "Server memory is nearly full" : "Server disk is nearly full",
                    ram >= 93 ? "Memory is " + ram + "% used. The server may start to stutter or crash."
                               : "Only " + host.optDouble("disk_free_gb", 0) + " GB is free on the server drive.",
                    "home");
                // Stored only when it changes; once usage drops below both thresholds the flag
                // clears, so the next crossing notifies again. Nothing here runs while nMachine is
                // off.
                if (tight != wasTight) settings.setStatusFlag("tight", tight);
            }
        }
        // anti-cheat alerts — low severity is skipped
        JSONArray alerts = data.optJSONArray("alerts");
        HashSet<String> seenAlerts = settings.getSeenSet("a");
        HashSet<String> listedAlerts = new HashSet<>();
        if (alerts != null) for (int i = 0; i < alerts.length(); i++) {
            JSONObject a = alerts.getJSONObject(i);
            // Alerts are keyed by id and timestamp, so the same id with a new ts counts as a new
            // alert; a missing ts becomes 0.
            String key = a.opt("id") + "@" + a.optLong("ts", 0);
            // Every listed alert is recorded, notified or not, so the stored set always equals the
            // server's current list.
            listedAlerts.add(key);
            // on the first check, only notify when the seen set already holds keys in the id@ts form
            if ((!firstContact || (!seenAlerts.isEmpty() && seenAlerts.iterator().next().contains("@"))) && !seenAlerts.contains(key) && prefs.getBoolean("nAlerts", true) && !"low".equals(a.optString("severity"))) {
                String who = a.optString("name", "");
                String sev = a.optString("severity", "").toUpperCase(Locale.ROOT);
                // Severity "high", label "Speed" and name "P1" give "HIGH · Speed: P1"; without a
                // label the check name, then "Anti-cheat alert", is used.
                String title = (sev.isEmpty() ? "" : sev + " · ") + a.optString("label", a.optString("check", "Anti-cheat alert")) + (who.isEmpty() ? "" : ": " + who);
                // Taking the remainder before Math.abs keeps the result under 100000, so alert ids
                // stay in 1000 to 100999.
                postNotification(1000 + Math.abs(key.hashCode() % 100000), "alerts", title, a.optString("summary", ""), "home");
            }
        }
        // Replacing the set drops alerts the server no longer lists, so the set does not grow
        // without bound.
        prefs.edit().putStringSet("seen-a", listedAlerts).apply();
        // approvals — cards id-based
        JSONArray cards = data.optJSONArray("approvals");
        HashSet<String> seenCards = settings.getSeenSet("c");
        HashSet<String> listedCards = new HashSet<>();
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (cards != null) for (int i = 0; i < cards.length(); i++) {
            JSONObject c = cards.getJSONObject(i);
            // A missing id becomes the string "null".
            String id = String.valueOf(c.opt("id"));
            listedCards.add(id);
            // Unlike alerts, approvals have no first-contact check, so every unseen approval is
            // posted even on the first check.
            if (!seenCards.contains(id) && prefs.getBoolean("nCards", true)) {
                // Ids stay in 200000 to 299999, apart from the alert range; "kick_player" is shown
                // as "kick player".
                postNotification(200000 + Math.abs(id.hashCode() % 100000), "approvals",
                    "Approve: " + c.optString("tool", "an action").replace('_', ' '),
                    c.optString("description", "Overseer is waiting for your answer."), "ask");
            }
        }
        // cancel approval notifications the server no longer lists
        for (String id : seenCards) if (!listedCards.contains(id)) nm.cancel(200000 + Math.abs(id.hashCode() % 100000));
        // Saved after the cancel loop, which needs the previous set to find approvals that have
        // disappeared.
        prefs.edit().putStringSet("seen-c", listedCards).apply();
    }

    /** post a notification with its own id and channel; it taps through to the screen it concerns. */
    public final void postNotification(int id, String channel, String title, String text, String openTab) {
        // Returns without posting when notifications are blocked, so callers need not check first.
        if (!notificationsAllowed(this)) return;
        Notification.Builder builder = new Notification.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_note).setColor(getColor(R.color.acc))
            .setContentTitle(title);
        SharedPreferences sp = getApplicationContext().getSharedPreferences("overseer", Context.MODE_PRIVATE);
        String srvName = sp.getString("name", "");
        builder.setSubText(srvName.isEmpty() ? "The server" : srvName)
               .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
               .setAutoCancel(true).setOngoing(false).setShowWhen(true).setWhen(System.currentTimeMillis())
               .setGroup("overseer");
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("tab", openTab);
        // Using the notification id as the request code gives each notification its own
        // PendingIntent; with FLAG_UPDATE_CURRENT and a shared code, the last "tab" extra would
        // overwrite earlier ones.
        builder.setContentIntent(PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        getSystemService(NotificationManager.class).notify(id, builder.build());
        // Posted after each child so the "overseer" group always has its summary.
        showSummaryNotification(this); // keep the group summary posted
    }

    /**
     * A null line gives the default text; the separate "watching" group keeps this ongoing line
     * out of the "overseer" alert bundle.
     */
    public final Notification buildWatchNotification(SettingsStore settings, String line) {
        return new Notification.Builder(this, "watch")
            .setSmallIcon(R.drawable.ic_note).setColor(getColor(R.color.acc))
            .setContentTitle("Watching " + (settings.getName().isEmpty() ? "your server" : settings.getName()))
            .setContentText(line == null ? "Alerts and approvals will show here." : line)
            .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false)
            .setGroup("watching")
            .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .build();
    }

    /**
     * Returns null, so clients cannot bind; the service is only started and stopped.
     */
    @Override public final IBinder onBind(Intent i) { return null; }

    /**
     * Channel ids must match those the builders use. Re-creating a channel that exists keeps the
     * importance the user has set, so running this on every create is harmless.
     */
    @Override public final void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel watch = new NotificationChannel("watch", "Watching the server", NotificationManager.IMPORTANCE_MIN);
        watch.setDescription("The quiet, always-there line that shows Overseer is watching.");
        watch.setShowBadge(false);
        nm.createNotificationChannel(watch);
        NotificationChannel alerts = new NotificationChannel("alerts", "Anti-cheat alerts", NotificationManager.IMPORTANCE_HIGH);
        alerts.setDescription("A player was flagged by the anti-cheat.");
        nm.createNotificationChannel(alerts);
        NotificationChannel cards = new NotificationChannel("approvals", "Approvals", NotificationManager.IMPORTANCE_HIGH);
        cards.setDescription("The AI helper is waiting for a yes or no before it acts.");
        nm.createNotificationChannel(cards);
        NotificationChannel server = new NotificationChannel("server", "Server health", NotificationManager.IMPORTANCE_DEFAULT);
        server.setDescription("The server stopped answering, came back, or is short of memory or disk.");
        nm.createNotificationChannel(server);
    }

    @Override public final int onStartCommand(Intent i, int flags, int startId) {
        SettingsStore settings = new SettingsStore(this);
        // Checked again here because START_STICKY can restart the service after settings have
        // changed.
        if (!settings.isConfigured() || settings.getWatchInterval() <= 0) { stopSelf(); return START_NOT_STICKY; }
        Notification note = buildWatchNotification(settings, null);
        // From Android 14 promotion goes through ForegroundNotifier; earlier versions call
        // startForeground directly, with the same notification either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundNotifier.promoteToForeground(this, note);
        } else {
            startForeground(FG_NOTE, note);
        }
        // Repeated start commands reuse a live worker, so at most one watch thread runs at a time.
        if (workerThread == null || !workerThread.isAlive()) {
            watching = true;
            workerThread = new Thread(new TaskRunner(this, 2), "overseer-watch");
            workerThread.start();
        }
        return START_STICKY;
    }

    /**
     * Clears the flag and interrupts the worker, which wakes it at once if it is blocked in sleep
     * or wait.
     */
    @Override public final void onDestroy() { watching = false; if (workerThread != null) workerThread.interrupt(); super.onDestroy(); }

}
