/*
 * Prepares every Robolectric test with its own DashboardServer, the key store and granted
 * permissions, and gives subclasses helpers for the common steps. Before each test, conf is
 * written to a temp file that the server rereads on every request, so a test changes the server's
 * answers by editing conf and calling save(). configure() stores credentials without going through
 * the connect screen, and waitFor() drives the main looper until a condition holds. title(),
 * text() and find() read back notifications and views.
 */
package app.overseer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.overseer.stubs.AndroidKeyStoreStub;
import app.overseer.stubs.DashboardServer;
import app.overseer.util.SettingsStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs each test against a fresh stand-in dashboard server and key store. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * This is the state the server reports unless a test changes conf: 3 of 32 players, memory 95%
     * used, one high alert with id 17 at ts 100, and one pending kick_player approval. The watch
     * tests expect it to raise the memory, alert and approval notifications.
     */
    protected static final String STATE = "{\"server\":{\"name\":\"[EU] - Main Survival (PvE)\",\"players\":3,\"max\":32,"
        + "\"host\":{\"ram_used_percent\":95,\"disk_used_percent\":50,\"disk_free_gb\":40}},"
        + "\"alerts\":[{\"id\":17,\"ts\":100,\"severity\":\"high\",\"label\":\"Speed\",\"name\":\"Rook\",\"summary\":\"Too fast.\"}],"
        + "\"approvals\":[{\"id\":\"c-1\",\"tool\":\"kick_player\",\"description\":\"Kick Rook?\"}]}";

    protected Application app;
    protected NotificationManager nm;
    protected JSONObject conf;
    protected DashboardServer server;
    /**
     * The file is private, so subclasses change it only through save(), which rewrites the whole
     * file from conf.
     */
    private File confFile;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO);
        AndroidKeyStoreStub.install();
        confFile = File.createTempFile("dashboard", ".json");
        confFile.deleteOnExit();
        // Every test starts from the same password and state; tests add other keys such as "down"
        // and then save again.
        conf = new JSONObject().put("password", "letmein").put("state", new JSONObject(STATE));
        save();
        // The server starts after the file exists, because it reads its settings from that file.
        server = new DashboardServer(confFile, 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Writes conf, which the server reads on its next request. */
    protected void save() throws Exception {
        Files.write(confFile.toPath(), conf.toString().getBytes(StandardCharsets.UTF_8));
    }

    protected SettingsStore configure(String base, String password) {
        SettingsStore store = new SettingsStore(app);
        store.saveCredentials(base, password);
        return store;
    }

    /**
     * Gives up after 40 seconds without failing, so a caller that needs success asserts
     * afterwards. The final idle runs work posted by the last change, such as a UI update queued
     * along with the result.
     */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String title(int id) {
        Notification n = shadowOf(nm).getNotification(id);
        // Returns null when no notification has that id, which lets tests wait on title(2) !=
        // null; text() has no such check and needs the notification to be present.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    protected String text(int id) {
        return String.valueOf(shadowOf(nm).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The view under root whose text is the given one. */
    protected static TextView find(View root, String text) {
        // Matches the whole text exactly and returns the first match in depth-first order, the
        // root itself included.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
