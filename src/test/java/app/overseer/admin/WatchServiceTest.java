/*
 * Tests the watch service, which polls the dashboard state and turns it into notifications: a
 * watch line on id 1, sign-in and availability notices on id 2, host warnings on id 3, and posts
 * on the alerts and approvals channels. Some tests start the service against the running
 * DashboardServer and wait for its notifications. Others build it without starting it and call
 * processState directly with state made by hand, where the third argument marks first contact.
 * Seen alerts are kept as id@ts keys in a preference set.
 */
package app.overseer.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import app.overseer.AppTestBase;
import app.overseer.util.SettingsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class WatchServiceTest extends AppTestBase {
    private ServiceController<WatchService> service;

    @After
    public void stopService() {
        // JUnit runs this before AppTestBase.stopServer, so a polling service is gone before its
        // server stops.
        if (service != null) service.destroy();
    }

    private WatchService start() {
        service = Robolectric.buildService(WatchService.class).create().startCommand(0, 1);
        return service.get();
    }

    /** Titles of the notifications showing on a channel. */
    private List<String> posted(String channel) {
        List<String> titles = new ArrayList<>();
        // Notifications are matched by channel id; a channel with nothing posted gives an empty
        // list.
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (n.getChannelId().equals(channel)) titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        return titles;
    }

    @Test
    public void pollRaisesWatchLineHostAlertAndApprovals() throws Exception {
        SettingsStore store = configure(server.base(), "letmein");
        // Starting with a cookie the server does not know means the first poll has to sign in
        // again before it gets any state.
        store.setCookie("stale");
        // Alert 17 is marked seen at ts 99 while the server reports ts 100, so it counts as new
        // and notifies. Afterwards the set holds only 17@100, with the old key gone.
        store.prefs.edit().putStringSet("seen-a", new HashSet<>(Arrays.asList("17@99"))).apply();
        start();
        // The wait ends on the approvals post, and the checks below expect the other notifications
        // to be up by then.
        waitFor(() -> !posted("approvals").isEmpty());

        assertEquals("Watching Main Survival", title(1));
        assertEquals("3 of 32 players online", text(1));
        assertEquals("Server memory is nearly full", title(3));
        assertEquals("Memory is 95% used. The server may start to stutter or crash.", text(3));
        // An alert's title reads "SEVERITY · label: name". An approval shows its tool with
        // underscores turned into spaces, so kick_player becomes "kick player".
        assertEquals(Arrays.asList("HIGH · Speed: Rook"), posted("alerts"));
        assertEquals(Arrays.asList("Approve: kick player"), posted("approvals"));
        assertEquals(new HashSet<>(Arrays.asList("17@100")), store.getSeenSet("a"));
        assertEquals("Overseer", title(4));
    }

    @Test
    public void refusedPasswordAsksToSignInAgain() throws Exception {
        SettingsStore store = configure(server.base(), "old");
        start();
        waitFor(() -> title(2) != null);
        assertEquals("Sign in again", title(2));
        assertEquals("The server no longer accepts the saved password.", text(2));
        // The refusal is also recorded in the store as the pw status flag.
        assertTrue(store.getStatusFlag("pw"));
    }

    @Test
    public void threeFailuresMarkTheServerDownThenBack() throws Exception {
        // Checks every 15 seconds, the shortest the loop allows.
        configure(server.base(), "letmein").prefs.edit().putString("name", "Main Survival").putInt("watch", 15).apply();
        // The saved change reaches the server on its next request, and from then on the server
        // answers no poll.
        conf.put("down", true);
        save();
        start();
        waitFor(() -> title(2) != null);
        assertEquals("Server is not answering", title(2));
        assertEquals("Main Survival has not answered for a while. It may be down or restarting.", text(2));
        assertEquals("Not answering", text(1));

        // Clearing down lets the next poll succeed. Id 2 then changes to the back notice, which
        // says how long the server was down.
        conf.put("down", false);
        save();
        waitFor(() -> "Server is back".equals(title(2)));
        assertEquals("Main Survival is answering again (down under a minute).", text(2));
    }

    @Test
    public void bootStartsTheWatcherOnlyWhenWatching() throws Exception {
        SettingsStore store = configure(server.base(), "letmein");
        // The boot broadcast starts the watcher while a non-zero interval is saved, and does
        // nothing once watch is set to 0.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> true);
        assertEquals(WatchService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        store.prefs.edit().putInt("watch", 0).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> true);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serverNameLosesTagAndSuffixAndEmptyKeepsTheOld() throws Exception {
        // The service is created but never given startCommand, so processState is called directly
        // with the given state.
        WatchService s = Robolectric.buildService(WatchService.class).create().get();
        SettingsStore store = new SettingsStore(app);
        // A leading [tag] with its " - " or "|" separator and a trailing (suffix) are removed. A
        // long tag is kept as part of the name, and a name that would end up empty keeps the name
        // stored before.
        String[][] cases = {
            {"[EU] - Main Survival (PvE)", "Main Survival"},
            {"[US]|Creative", "Creative"},
            {"[A very long tag] Hub", "[A very long tag] Hub"},
            {"(PvE)", "[A very long tag] Hub"},
        };
        for (String[] c : cases) {
            s.processState(store, new JSONObject().put("server", new JSONObject().put("name", c[0])), false);
            assertEquals(c[0], c[1], store.getName());
        }
    }

    @Test
    public void alertsNotifyOnceAfterFirstContactAndNeverWhenLowOrOff() throws Exception {
        WatchService s = Robolectric.buildService(WatchService.class).create().get();
        SettingsStore store = new SettingsStore(app);
        JSONObject state = new JSONObject(STATE);

        // First contact with nothing seen: the list is taken as already known.
        s.processState(store, state, true);
        assertEquals(Arrays.asList(), posted("alerts"));
        // Seen keys from before the id@ts form do not count on first contact either.
        store.prefs.edit().putStringSet("seen-a", new HashSet<>(Arrays.asList("17"))).apply();
        s.processState(store, state, true);
        assertEquals(Arrays.asList(), posted("alerts"));

        // Alert 18 has no label, so its check "Fly" stands in the title; 19 is low severity and is
        // never posted. Running processState twice shows that 18 posts only once.
        state.getJSONArray("alerts")
            .put(new JSONObject("{\"id\":18,\"ts\":5,\"severity\":\"medium\",\"check\":\"Fly\"}"))
            .put(new JSONObject("{\"id\":19,\"ts\":5,\"severity\":\"low\",\"label\":\"Jump\"}"));
        s.processState(store, state, false);
        s.processState(store, state, false);
        assertEquals(Arrays.asList("MEDIUM · Fly"), posted("alerts"));
        // All three keys enter the seen set, the low one included.
        assertEquals(new HashSet<>(Arrays.asList("17@100", "18@5", "19@5")), store.getSeenSet("a"));

        // A new timestamp is a new alert, unless alerts are switched off.
        state.getJSONArray("alerts").getJSONObject(0).put("ts", 200);
        // With nAlerts off, the alert at ts 200 posts nothing and the count stays at 1. Once
        // alerts are back on, ts 300 is new again and posts the second.
        store.prefs.edit().putBoolean("nAlerts", false).apply();
        s.processState(store, state, false);
        assertEquals(1, posted("alerts").size());
        state.getJSONArray("alerts").getJSONObject(0).put("ts", 300);
        store.prefs.edit().putBoolean("nAlerts", true).apply();
        s.processState(store, state, false);
        assertEquals(2, posted("alerts").size());
    }

    @Test
    public void approvalsGoWhenAnsweredAndTightHostNotifiesOnEachCrossing() throws Exception {
        WatchService s = Robolectric.buildService(WatchService.class).create().get();
        SettingsStore store = new SettingsStore(app);
        JSONObject state = new JSONObject(STATE);
        JSONObject host = state.getJSONObject("server").getJSONObject("host");

        // Approvals and the memory warning post even on first contact, unlike alerts.
        s.processState(store, state, true);
        assertEquals(Arrays.asList("Approve: kick player"), posted("approvals"));
        assertEquals("Server memory is nearly full", title(3));
        nm.cancel(3);
        // Memory still at 95% does not notify again after the warning is dismissed; only a
        // crossing notifies.
        s.processState(store, state, false);
        assertNull(title(3));

        state.put("approvals", new JSONArray());
        // An empty approvals list removes the posted approval. Going straight from tight memory to
        // a 97% full disk posts no host warning.
        host.put("ram_used_percent", 50).put("disk_used_percent", 97).put("disk_free_gb", 3.5);
        s.processState(store, state, false);
        assertEquals(Arrays.asList(), posted("approvals"));
        assertNull(title(3));

        // Disk has to fall back to 50% and rise to 97% again before the disk warning appears.
        host.put("disk_used_percent", 50);
        s.processState(store, state, false);
        host.put("disk_used_percent", 97);
        s.processState(store, state, false);
        assertEquals("Server disk is nearly full", title(3));
        // The free space is shown as the server gives it in disk_free_gb, here 3.5.
        assertEquals("Only 3.5 GB is free on the server drive.", text(3));
    }
}
