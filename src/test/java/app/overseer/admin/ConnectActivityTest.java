/*
 * Checks the connect screen against the running DashboardServer. A good sign-in stores the
 * address, the encrypted password and the session cookie and opens MainActivity; bad input or a
 * refused password leaves nothing saved. Each test fills the views directly and clicks, then
 * drives the main looper until the asynchronous result arrives. The file also covers the address
 * hint, DashboardApi.normalizeAddress and the show-password checkbox.
 */
package app.overseer.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import app.overseer.AppTestBase;
import app.overseer.util.DashboardApi;
import app.overseer.util.SettingsStore;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ConnectActivityTest extends AppTestBase {

    private ConnectActivity open() {
        return Robolectric.buildActivity(ConnectActivity.class).setup().get();
    }

    @Test
    public void connectSavesEncryptedPasswordAndCookieAndOpensDashboard() throws Exception {
        ConnectActivity a = open();
        // The scheme is left off as a user would type it, yet getBase() must return the full
        // server.base(), so the app puts the scheme back.
        a.serverInput.setText(server.base().replace("http://", ""));
        a.passwordInput.setText("letmein");
        a.connectButton.performClick();
        waitFor(a::isFinishing);

        SettingsStore store = new SettingsStore(app);
        assertEquals(server.base(), store.getBase());
        assertEquals("letmein", store.getPassword());
        // The pw preference must not contain the plain password, while getPassword() still returns
        // it, so the value is decrypted on read.
        assertFalse(store.prefs.getString("pw", "").contains("letmein"));
        // 12-byte IV, 7 bytes of password and a 16-byte tag: 35 bytes, 48 in base64.
        assertEquals(48, store.prefs.getString("pw", "").length());
        // The cookie saved after sign-in is expected to be 36 characters long; the MainActivity
        // test checks the same length after a fresh sign-in.
        assertEquals(36, store.prefs.getString("cookie", "").length());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badInputShowsItsMessageAndSendsNothing() throws Exception {
        ConnectActivity a = open();
        // Each row gives the address, the password and the expected message, and all rows run on
        // the same screen. The button stays enabled because nothing was sent.
        String[][] cases = {
            { "", "letmein", "Type the server address, for example 203.0.113.5:30120." },
            { "http://", "letmein", "That does not look like a server address. It should be like 203.0.113.5:30120 or play.example.org:30120." },
            { server.base(), "", "Type the dashboard password." },
        };
        for (String[] c : cases) {
            a.serverInput.setText(c[0]);
            a.passwordInput.setText(c[1]);
            a.connectButton.performClick();
            assertEquals(c[2], a.errorText.getText().toString());
            assertEquals(View.VISIBLE, a.errorText.getVisibility());
            assertTrue(a.connectButton.isEnabled());
        }
        // After all three cases, no activity has started and no credentials are saved.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(new SettingsStore(app).isConfigured());
    }

    @Test
    public void refusedPasswordFromKeyboardGoShowsServerMessageAndSavesNothing() throws Exception {
        ConnectActivity a = open();
        a.serverInput.setText(server.base());
        a.passwordInput.setText("guess");
        // The keyboard's Go action takes the same path as the button, and the button is disabled
        // at once while the request runs.
        a.passwordInput.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertFalse(a.connectButton.isEnabled());
        waitFor(a.connectButton::isEnabled);

        assertEquals("Wrong password. Use the one set as overseer_dashboard_password.", a.errorText.getText().toString());
        // After the failure the label is back to "Connect", so the button can be used again.
        assertEquals("Connect", a.connectButton.getText().toString());
        assertFalse(a.isFinishing());
        assertFalse(new SettingsStore(app).isConfigured());

        // With the server stopped, the same screen reports an unreachable server instead of a
        // wrong password, so the two failures are checked to give different messages.
        server.stop();
        a.passwordInput.setText("letmein");
        a.connectButton.performClick();
        waitFor(a.connectButton::isEnabled);
        assertEquals("Could not reach the server. Check the address, the port, and that the server is running.",
            a.errorText.getText().toString());
    }

    @Test
    public void addressHintTellsEncryptedLocalAndExposedApart() {
        ConnectActivity a = open();
        ViewGroup content = (ViewGroup) a.serverInput.getParent();
        // The hint is taken as the view right after the address field in the same parent, so this
        // lookup depends on that layout order.
        TextView hint = (TextView) content.getChildAt(content.indexOfChild(a.serverInput) + 1);
        String plain = "The same address and port players use to join.";
        String[][] cases = {
            { "https://10.0.0.2", "✓ Encrypted with HTTPS." },
            { "192.168.1.5:30120", plain }, { "localhost", plain }, { "172.31.0.9", plain },
            { "box.lan:30120", plain }, { "", plain },
            { "172.32.0.9", "⚠" }, { "play.example.org:30120", "⚠" },
        };
        for (String[] c : cases) {
            a.serverInput.setText(c[0]);
            assertTrue(c[0], hint.getText().toString().startsWith(c[1]));
        }
        a.serverInput.setText("https://x.org");
        // The colour follows the same split: okInk for https and warn for a plain public address.
        assertEquals(a.getColor(R.color.okInk), hint.getCurrentTextColor());
        a.serverInput.setText("x.org");
        assertEquals(a.getColor(R.color.warn), hint.getCurrentTextColor());
    }

    @Test
    public void normalizeAddressKeepsSchemeHostAndPortOnly() {
        // Whitespace is trimmed and http added. The scheme's case is folded, and the path,
        // trailing slash and query are dropped. A non-numeric port, blank input or null gives "",
        // which the caller rejects.
        assertEquals("http://203.0.113.5:30120", DashboardApi.normalizeAddress("  203.0.113.5:30120 "));
        assertEquals("https://play.example.org", DashboardApi.normalizeAddress("HTTPS://play.example.org/overseer/dash/"));
        assertEquals("http://play.example.org:8080", DashboardApi.normalizeAddress("http://play.example.org:8080?x=1"));
        assertEquals("", DashboardApi.normalizeAddress("play.example.org:port"));
        assertEquals("", DashboardApi.normalizeAddress("   "));
        assertEquals("", DashboardApi.normalizeAddress(null));
    }

    @Test
    public void showPasswordSwitchesTheFieldAndKeepsTheCursorAtTheEnd() {
        ConnectActivity a = open();
        a.passwordInput.setText("secret");
        ((CheckBox) find(a.getWindow().getDecorView(), "Show the password")).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            a.passwordInput.getInputType());
        // The cursor sits after the six characters of "secret", at the end.
        assertEquals(6, a.passwordInput.getSelectionStart());
    }
}
