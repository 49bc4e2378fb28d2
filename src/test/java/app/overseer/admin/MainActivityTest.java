/*
 * Checks MainActivity, which signs in with the saved credentials, installs the session cookie in
 * CookieManager and loads the dashboard page, or shows a status panel when it cannot. open() waits
 * until connecting turns false, so each test begins after the first sign-in attempt. WebView
 * callbacks and the JavaScript bridge are driven by hand, and the tests cover each failure's
 * panel, the bridge's check of the loaded URL, and the voice recorder.
 */
package app.overseer.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import app.overseer.AppTestBase;
import app.overseer.util.JsBridge;
import app.overseer.util.SettingsStore;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTestBase {

    private MainActivity open(Intent intent) throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // connecting is true while a sign-in runs, and waiting for it to fall gives that sign-in's
        // result. A test that starts another sign-in must first wait for the flag to rise, as
        // bridgeActsOnlyWhileTheDashboardShows does.
        waitFor(() -> !a.connecting);
        return a;
    }

    @Test
    public void unconfiguredOpensConnectScreen() throws Exception {
        MainActivity a = open(null);
        assertTrue(a.isFinishing());
        assertEquals(ConnectActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void staleSessionSignsInAgainInstallsCookieAndLoadsDashboard() throws Exception {
        SettingsStore store = configure(server.base(), "letmein");
        // The server does not know this cookie, so the activity must sign in again with the saved
        // password instead of failing.
        store.setCookie("stale");
        MainActivity a = open(new Intent().putExtra("tab", "ask"));

        String cookie = store.prefs.getString("cookie", "");
        assertEquals(36, cookie.length());
        // The new cookie is installed as ovs=<value> for the dashboard URL, so the WebView's
        // request carries it.
        assertEquals("ovs=" + cookie, CookieManager.getInstance().getCookie(server.base() + "/overseer/dash/"));
        ShadowWebView web = shadowOf(a.webView);
        assertEquals(server.base() + "/overseer/dash/", web.getLastLoadedUrl());

        // The page finishes loading: the panel goes, the page shows and the pending tab opens.
        web.getWebViewClient().onPageFinished(a.webView, web.getLastLoadedUrl());
        assertEquals(View.GONE, a.errorPanel.getVisibility());
        assertEquals(View.VISIBLE, a.webView.getVisibility());
        // The launching intent's tab opens only after the page finishes, guarded by typeof in case
        // the page has no showTab. pendingTab is then cleared, so the tab opens once.
        assertEquals("typeof showTab==='function'&&showTab('ask')", web.getLastEvaluatedJavascript());
        assertNull(a.pendingTab);
        // A tab value with a quote in it must not reach the page: the last evaluated script is
        // still the earlier one.
        a.onNewIntent(new Intent().putExtra("tab", "ask');alert('x"));
        assertEquals("typeof showTab==='function'&&showTab('ask')", web.getLastEvaluatedJavascript());
    }

    @Test
    public void failuresShowTheirStatusPanelAndButtons() throws Exception {
        // The saved password no longer works.
        configure(server.base(), "old");
        // With a refused password there is nothing to retry, so only the other-server button shows
        // and no page loads.
        MainActivity a = open(null);
        assertEquals("Password changed", a.titleText.getText().toString());
        assertEquals(View.VISIBLE, a.errorPanel.getVisibility());
        assertEquals("The server no longer accepts the saved password. Connect again with the new one.",
            a.messageText.getText().toString());
        assertEquals(View.GONE, a.retryButton.getVisibility());
        assertEquals(View.VISIBLE, a.otherServerButton.getVisibility());
        assertNull(shadowOf(a.webView).getLastLoadedUrl());

        // Something answers there, but not the dashboard.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.start();
        String otherBase = "http://127.0.0.1:" + other.getAddress().getPort();
        configure(otherBase, "letmein");
        a = open(null);
        // The server is stopped after the first attempt, so the retry below finds nothing
        // listening.
        other.stop(0);
        assertEquals("Dashboard not found", a.titleText.getText().toString());
        assertEquals(View.VISIBLE, a.retryButton.getVisibility());

        // Nothing answers: retry tries again.
        a.retryButton.performClick();
        MainActivity b = a;
        // The wait also checks the title because connecting may still read false before the
        // retry's request starts. b is a final copy of the reassigned a, for the lambda.
        waitFor(() -> !b.connecting && "No answer".equals(b.titleText.getText().toString()));
        assertEquals("No answer", a.titleText.getText().toString());
        assertEquals("Could not reach " + otherBase.replace("http://", "")
            + ". The server may be restarting, or your phone has no connection.", a.messageText.getText().toString());
        a.otherServerButton.performClick();
        assertEquals(ConnectActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void bridgeActsOnlyWhileTheDashboardShows() throws Exception {
        SettingsStore store = configure(server.base(), "letmein");
        MainActivity a = open(null);
        JsBridge bridge = (JsBridge) shadowOf(a.webView).getJavascriptInterface("OverseerApp");

        // Bridge calls made while another URL is loaded do nothing: no activity starts, no
        // recorder exists and the credentials stay.
        a.webView.loadUrl("https://example.com/");
        bridge.settings();
        bridge.voice();
        bridge.signOut();
        // waitFor(() -> true) just idles the main looper once, running whatever the bridge posted.
        waitFor(() -> true);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(a.recorder);
        assertTrue(store.isConfigured());

        a.webView.loadUrl(server.base() + "/overseer/dash/");
        bridge.settings();
        waitFor(() -> true);
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        bridge.voice();
        waitFor(() -> true);
        assertNotNull(a.recorder);
        // A second voice() stops the recording the first one started, so the call toggles.
        bridge.voice();
        waitFor(() -> true);
        assertNull(a.recorder);

        String cookie = store.prefs.getString("cookie", "");
        bridge.relogin();
        // relogin sets connecting first and the new cookie arrives later. Waiting in two steps
        // avoids reading the old state before the sign-in has begun.
        waitFor(() -> a.connecting);
        waitFor(() -> !a.connecting && !store.prefs.getString("cookie", "").isEmpty());
        assertNotEquals(cookie, store.prefs.getString("cookie", ""));

        bridge.signOut();
        waitFor(() -> true);
        // signOut clears every saved preference, not only the cookie.
        assertTrue(store.prefs.getAll().isEmpty());
        assertEquals(ConnectActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void voiceQuestionCancelSendAndCutoff() throws Exception {
        configure(server.base(), "letmein");
        MainActivity a = open(null);
        // The panel's last child holds its buttons: cancel first, send second.
        ViewGroup buttons = (ViewGroup) a.recordingPanel.getChildAt(a.recordingPanel.getChildCount() - 1);

        a.startRecording();
        assertEquals(View.VISIBLE, a.recordingPanel.getVisibility());
        // Three bytes are written to the output file so there is something to delete or send.
        Files.write(a.outputFile.toPath(), new byte[] {1, 2, 3});
        buttons.getChildAt(0).performClick();
        assertNull(a.recorder);
        assertEquals(View.GONE, a.recordingPanel.getVisibility());
        assertFalse(a.outputFile.exists());

        a.startRecording();
        Files.write(a.outputFile.toPath(), new byte[] {1, 2, 3});
        // Moving the start back one second gives the recording a length before it is sent.
        a.recordingStartedAt -= 1000;
        buttons.getChildAt(1).performClick();
        // The bytes 1, 2, 3 reach the page base64-encoded as "AQID" with the type audio/mp4, and
        // the file is deleted after sending.
        assertEquals("window.overseerVoice&&window.overseerVoice('AQID','audio/mp4')",
            shadowOf(a.webView).getLastEvaluatedJavascript());
        assertFalse(a.outputFile.exists());

        a.startRecording();
        // Moving the start back 61 seconds puts the next tick past one minute. The label shows
        // 1:01, the recorder is dropped and a toast says nothing was sent.
        a.recordingStartedAt -= 61000;
        a.recordingTicker.run();
        assertEquals("Recording your question  1:01", a.recordingLabel.getText().toString());
        assertNull(a.recorder);
        assertEquals("Recording stopped at one minute and was not sent. Try a shorter question.", ShadowToast.getTextOfLatestToast());
    }
}
