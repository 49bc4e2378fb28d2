/*
 * Handles settings-screen buttons by action code: 0 closes, 1 deals with notification permission,
 * 2 posts a test alert, and 3 opens the app's system details. Any other code falls through to a
 * full sign-out that clears preferences and cookies and restarts at the connect screen.
 */
package app.overseer.util;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;

import app.overseer.admin.ConnectActivity;
import app.overseer.admin.MainActivity;
import app.overseer.admin.R;
import app.overseer.admin.SettingsActivity;
import app.overseer.admin.WatchService;

public final class SettingsClickListener implements View.OnClickListener {
    public final int action;
    public final SettingsActivity activity;
    public SettingsClickListener(SettingsActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
        case 0:
            activity.finish();
            return;
        case 1:
            // The runtime prompt is used only on API 33+ without permission, when the system still
            // allows a rationale or "askedN" was never set; otherwise the system notification
            // settings open.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                            PackageManager.PERMISSION_GRANTED &&
                    (activity.shouldShowRequestPermissionRationale(
                            Manifest.permission.POST_NOTIFICATIONS) ||
                            !activity.store.prefs.getBoolean("askedN", false))) {
                // Set before requesting, so after a denial with no rationale the button opens
                // system settings instead of a prompt the system would suppress.
                activity.store.prefs.edit().putBoolean("askedN", true).apply();
                activity.requestPermissions(new String[]{
                    Manifest.permission.POST_NOTIFICATIONS}, 1);
                return;
            }

            activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
            return;
        case 2:
            if (WatchService.notificationsAllowed(activity)) {
                // Posted on the "alerts" channel; the subtext is the saved server name, or "The
                // server" when none is stored.
                Notification.Builder builder = new Notification.Builder(activity, "alerts")
                        .setSmallIcon(R.drawable.ic_note)
                        .setColor(activity.getColor(R.color.acc))
                        .setContentTitle("Test from Overseer")
                        .setSubText(activity.getApplicationContext()
                                .getSharedPreferences("overseer", Context.MODE_PRIVATE)
                                .getString("name", "").isEmpty()
                                ? "The server" : activity.getApplicationContext()
                                .getSharedPreferences("overseer", Context.MODE_PRIVATE)
                                .getString("name", ""))
                        .setContentText("Notifications from this app reach you. Real alerts look like this.")
                        .setAutoCancel(true)
                        .setGroup("overseer")
                        .setShowWhen(true)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(PendingIntent.getActivity(activity, 9,
                                new Intent(activity, MainActivity.class),
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

                // The fixed id 9 replaces any earlier test alert instead of stacking them.
                activity.getSystemService(NotificationManager.class).notify(9, builder.build());
                // Called because the test alert joins the "overseer" group.
                WatchService.showSummaryNotification(activity);
            }
            return;
        case 3:
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName())));
            return;

        default:
            // Unknown codes skip the return and run the sign-out below.
            break;
        }

        activity.store.prefs.edit().clear().apply();
        WatchService.updateForegroundState(activity);
        CookieManager.getInstance().removeAllCookies(null);
        // NEW_TASK plus CLEAR_TASK starts a fresh task, so no signed-in screen remains behind the
        // connect screen.
        activity.startActivity(new Intent(activity, ConnectActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }
}
