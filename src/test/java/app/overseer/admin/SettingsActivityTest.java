/*
 * Walks the settings screen through one session. Opening it starts WatchService, the interval
 * radio buttons stop or restart it, each notification row toggles its preference, the test button
 * posts notification 9, and logging out clears everything. Views are found by id or by their
 * visible text through find(), so these checks depend on those ids and labels. ShadowApplication
 * keeps started and stopped services in order, and the getNext calls read them one by one.
 */
package app.overseer.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.View;
import android.widget.RadioButton;

import app.overseer.AppTestBase;
import app.overseer.util.SettingsStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

public class SettingsActivityTest extends AppTestBase {

    @Test
    public void intervalTogglesTestNotificationAndLogOut() throws Exception {
        SettingsStore store = configure(server.base(), "letmein");
        // A saved name lets the test notification's sub-text be checked below.
        store.prefs.edit().putString("name", "Main Survival").apply();
        ShadowApplication shadowApp = shadowOf(app);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View root = a.findViewById(android.R.id.content);
        assertEquals(View.GONE, a.notifyOffNote.getVisibility());
        assertEquals(WatchService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        // Never stops the watcher; every 2 minutes starts it again.
        ((RadioButton) a.findViewById(103)).performClick();
        // The interval is stored in seconds: 0 for never and 120 for every two minutes.
        assertEquals(0, store.getWatchInterval());
        assertEquals(WatchService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        ((RadioButton) a.findViewById(101)).performClick();
        assertEquals(120, store.getWatchInterval());
        assertEquals(WatchService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        // Tapping a row flips its switch and saves it.
        ((View) find(root, "Anti-cheat alerts").getParent().getParent()).performClick();
        // The clickable row is the label's grandparent. nAlerts defaults to true, so the first
        // click turns it off and the second turns it back on.
        assertFalse(store.prefs.getBoolean("nAlerts", true));
        ((View) find(root, "Anti-cheat alerts").getParent().getParent()).performClick();
        assertTrue(store.prefs.getBoolean("nAlerts", false));

        find(root, "Send a test notification").performClick();
        // Besides the test on id 9, id 4 is expected to read "Overseer", the same title
        // WatchServiceTest finds there.
        assertEquals("Test from Overseer", title(9));
        assertEquals("Main Survival", shadowOf(nm).getNotification(9).extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("Overseer", title(4));

        find(root, "Log out of this server").performClick();
        assertTrue(store.prefs.getAll().isEmpty());
        // Logging out stops the watcher as well as clearing every preference.
        assertEquals(WatchService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(ConnectActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
