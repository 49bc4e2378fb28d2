/*
 * The start: Robolectric hosts the app's real classes against the stand-in dashboard server
 * (stubs/), and this prints what each screen and notification shows. Run by `mvn -q -Pstart test`
 * (README); -Dstub.config names the server's settings file, -Dwatch.seconds how long the watch
 * service keeps polling (edit the settings file meanwhile to see it notify).
 */
package app.overseer.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import app.overseer.admin.ConnectActivity;
import app.overseer.admin.MainActivity;
import app.overseer.admin.SettingsActivity;
import app.overseer.admin.WatchService;
import app.overseer.stubs.AndroidKeyStoreStub;
import app.overseer.stubs.DashboardServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        File config = new File(System.getProperty("stub.config", "stubs/dashboard.json"));
        JSONObject conf = new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
        // The key store is installed before any activity runs, because ConnectActivity saves the
        // password encrypted and reads it back through the key store.
        AndroidKeyStoreStub.install();
        // The port comes from the settings file, with 0 when it names none, as the tests also
        // pass; everything after this uses server.base() rather than a fixed port.
        DashboardServer server = new DashboardServer(config, conf.optInt("port", 0));
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front, so posting notifications and starting a voice
        // recording go ahead with no permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO);
        System.out.println("Stand-in dashboard server at " + server.base() + ", settings " + config);
        try {
            // With no credentials saved, MainActivity shows no dashboard and starts another
            // activity instead; only that activity's short class name is printed.
            MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("\nLauncher: not set up yet, so it opens "
                + shadowOf(first).getNextStartedActivity().getComponent().getShortClassName());

            ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
            connect.serverInput.setText(server.base().replaceFirst("^http://", ""));
            // -Dstart.password overrides the file's password, so a wrong one can be tried to see
            // the refusal message on the connect screen.
            connect.passwordInput.setText(System.getProperty("start.password", conf.optString("password")));
            screen("Connect screen", connect.getWindow().getDecorView());
            connect.connectButton.performClick();
            // Sign-in completes asynchronously. The wait ends when the activity finishes, which
            // means success, or when the button is enabled again, which means failure with its
            // message shown.
            waitFor(() -> connect.isFinishing() || connect.connectButton.isEnabled(), 30);
            // After a failure there is nothing further to show, so the run prints the error and
            // returns; the finally block still stops the server.
            if (!connect.isFinishing()) {
                screen("Connect screen, not signed in", connect.getWindow().getDecorView());
                return;
            }

            // A fresh MainActivity now finds the saved credentials. Its connecting flag stays true
            // until its own sign-in ends.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> !main.connecting, 30);
            // A null URL means nothing was loaded, and the status panel holds the reason instead.
            String url = shadowOf(main.webView).getLastLoadedUrl();
            if (url != null) {
                // Robolectric's WebView draws nothing: fetch the page it was told to load, with the
                // cookie the app installed, and report the load finished as a WebView would.
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                con.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
                String html = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                shadowOf(main.webView).getWebViewClient().onPageFinished(main.webView, url);
                // Script blocks are dropped, each tag becomes a space and runs of whitespace
                // collapse, so only the visible text prints: "<p>3 <b>of</b> 32</p>" becomes " 3
                // of  32 " and then "3 of 32".
                System.out.println("\n== Dashboard: " + url + " (HTTP " + con.getResponseCode() + ")\n  "
                    + html.replaceAll("<script.*?</script>", "").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim());
                // This reports whether the app made the WebView visible once the load finished.
                System.out.println("  page shown: " + (main.webView.getVisibility() == View.VISIBLE));
            } else {
                screen("Dashboard status panel", main.errorPanel);
            }

            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            screen("Settings", settings.getWindow().getDecorView());

            // startCommand(0, 1) passes no flags and start id 1. From here the service polls on
            // its own until destroy().
            ServiceController<WatchService> watch = Robolectric.buildService(WatchService.class).create().startCommand(0, 1);
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            Map<Integer, String> shown = new HashMap<>();
            // watch.seconds defaults to 5 and is measured in wall-clock time, so the loop lasts
            // that long however often the service posts.
            long end = System.currentTimeMillis() + 1000L * Long.getLong("watch.seconds", 5);
            System.out.println("\n== Watch service notifications");
            while (System.currentTimeMillis() < end) {
                // Idling the main looper runs the work the service has posted, which is how its
                // notifications reach the NotificationManager here.
                shadowOf(Looper.getMainLooper()).idle();
                for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                    Notification n = sbn.getNotification();
                    String line = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT);
                    // Map.put returns the line stored before for that id. A notification therefore
                    // prints when it first appears and again only when its title or text changes;
                    // a repost with the same text prints nothing.
                    if (!line.equals(shown.put(sbn.getId(), line)))
                        System.out.println("  [" + n.getChannelId() + " #" + sbn.getId() + "] " + line);
                }
                // The notification list is checked about four times a second.
                Thread.sleep(250);
            }
            // The service is destroyed before the finally block stops the server, so it is not
            // left polling an address that no longer answers.
            watch.destroy();
        } finally {
            server.stop();
        }
    }

    /**
     * This takes its own time limit and gives up silently when it runs out; the callers check the
     * resulting state themselves.
     */
    static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void screen(String title, View root) {
        System.out.println("\n== " + title);
        print(root);
    }

    /**
     * Depth-first walk. A hidden view skips its whole subtree, non-empty TextViews print indented,
     * and clickable ones such as buttons and checkboxes print in brackets, so "[Connect]" marks
     * something to tap.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            TextView t = (TextView) v;
            System.out.println("  " + (t.isClickable() ? "[" + t.getText() + "]" : t.getText()));
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
