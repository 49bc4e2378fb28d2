/*
 * Builds the settings screen entirely in code and keeps it matched to the stored settings and the
 * system's notification permission. onCreate reads the saved server name, check interval and
 * notification toggles to draw their current values, then hands each control to a listener that
 * takes it from there. onResume and the permission callback decide whether the "notifications off"
 * warning and its button are shown, and ask WatchService to start or stop its watcher to fit the
 * current state.
 */
package app.overseer.admin;

import app.overseer.util.ClickHandler;
import app.overseer.util.DashboardApi;
import app.overseer.util.PrefToggleListener;
import app.overseer.util.SettingsClickListener;
import app.overseer.util.SettingsStore;
import app.overseer.util.WatchModeListener;
import app.overseer.util.WindowInsetsPadder;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

public class SettingsActivity extends Activity {
    public static final int PERMISSION_REQUEST_CODE = 0;
    public SettingsStore store;
    public TextView notifyOffNote;
    public Button allowButton;

    /**
     * Returns a row with a title and subtitle on the left and a switch on the right; tapping
     * anywhere on the row is handed to a ClickHandler built around the switch. The switch's
     * starting state is passed in as dflt, so the caller must read the stored value first.
     */
    public final LinearLayout createToggleRow(String title, String subtitle, String key, boolean dflt) {
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setMinimumHeight(DashboardApi.dpToPx(this, 60));
        LinearLayout tx = new LinearLayout(this); tx.setOrientation(LinearLayout.VERTICAL);
        TextView tt = DashboardApi.createTextView(this, R.style.Body, title); tt.setTextColor(getColor(R.color.ink)); tt.setTextSize(16);
        TextView st = DashboardApi.createTextView(this, R.style.Body, subtitle); st.setTextSize(13);
        tx.addView(tt); tx.addView(st);
        // Width 0 with weight 1 makes the text column take all space the switch does not, pushing
        // the switch to the right edge.
        r.addView(tx, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Switch sw = new Switch(this); sw.setChecked(dflt);
        // ColorStateList picks the first state set that matches, so the checked entry must come
        // before the empty catch-all entry.
        int[][] states = {new int[]{android.R.attr.state_checked}, new int[]{}};
        sw.setThumbDrawable(getDrawable(R.drawable.switch_thumb));
        sw.setThumbTintList(new ColorStateList(states, new int[]{getColor(R.color.ink), getColor(R.color.ink3)}));
        sw.setTrackDrawable(getDrawable(R.drawable.switch_track));
        sw.setTrackTintList(new ColorStateList(states, new int[]{getColor(R.color.acc), getColor(R.color.offTrack)}));
        sw.setTrackTintMode(PorterDuff.Mode.SRC_IN); sw.setSwitchMinWidth(DashboardApi.dpToPx(this, 44));
        // Labels the switch with the row title so screen readers say what it toggles.
        sw.setContentDescription(title);
        // Attached after setChecked, so drawing the stored value does not fire the listener or
        // write the value back.
        sw.setOnCheckedChangeListener(new PrefToggleListener(this, key));
        r.addView(sw);
        r.setOnClickListener(new ClickHandler(sw, 1));
        return r;
    }

    @Override public final void onCreate(Bundle b) {
        super.onCreate(b);
        // Created before any view is built because the name, interval, server address and toggle
        // rows below all read from it.
        store = new SettingsStore(this);

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        // header
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL); head.setBackgroundColor(getColor(R.color.bg2)); head.setPadding(DashboardApi.dpToPx(this, 4), 0, DashboardApi.dpToPx(this, 14), 0);
        ImageButton back = new ImageButton(this); back.setImageResource(R.drawable.ic_back); back.setContentDescription("Back");
        TypedValue bgVal = new TypedValue(); getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, bgVal, true); back.setBackgroundResource(bgVal.resourceId);
        back.setOnClickListener(new SettingsClickListener(this, 0));
        head.addView(back, new LinearLayout.LayoutParams(DashboardApi.dpToPx(this, 48), DashboardApi.dpToPx(this, 48)));
        TextView t = DashboardApi.createTextView(this, R.style.H2, "Settings"); t.setTextSize(19); t.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD)); LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); tp.leftMargin = DashboardApi.dpToPx(this, 6); head.addView(t, tp);
        root.addView(head, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DashboardApi.dpToPx(this, 68)));
        View sep = new View(this); sep.setBackgroundColor(getColor(R.color.line));
        // Math.max keeps the divider at least one pixel tall if converting 0.5dp gives 0 on a
        // low-density screen.
        root.addView(sep, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, DashboardApi.dpToPx(this, 0.5f))));

        ScrollView sc = new ScrollView(this); LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(DashboardApi.dpToPx(this, 15), DashboardApi.dpToPx(this, 8), DashboardApi.dpToPx(this, 15), DashboardApi.dpToPx(this, 36)); sc.addView(body);
        // Height 0 with weight 1 lets the scroll area fill all height left below the header and
        // divider.
        root.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // An empty saved name falls back to "your server" for the lead sentence.
        String srv = store.getName(); if (srv.isEmpty()) srv = "your server";
        TextView lead = DashboardApi.createTextView(this, R.style.Body, "The app looks at " + srv + " while it is closed and tells you when something needs you.");
        body.addView(lead, DashboardApi.layoutParamsWithTopMargin(this, 8));

        // The warning and the allow button are added visible here; onResume hides both once
        // notifications may be posted.
        notifyOffNote = DashboardApi.createTextView(this, R.style.Body, "Notifications are switched off for this app in Android, so nothing can be shown.");
        notifyOffNote.setTextColor(getColor(R.color.bad)); body.addView(notifyOffNote, DashboardApi.layoutParamsWithTopMargin(this, 16));
        allowButton = DashboardApi.createButton(this, R.style.Primary, "Allow notifications");
        allowButton.setOnClickListener(new SettingsClickListener(this, 1));
        body.addView(allowButton, DashboardApi.layoutParamsWithTopMargin(this, 10));

        // cadence
        body.addView(DashboardApi.createTextView(this, R.style.H2, "Check the server"), DashboardApi.layoutParamsWithTopMargin(this, 28));
        RadioGroup rg = new RadioGroup(this);
        // opts and ol are parallel arrays of seconds and labels, read by the same index; 0 stands
        // for "Never", which WatchService treats as "do not watch".
        int[] opts = {30, 120, 600, 0};
        String[] ol = {"Every 30 seconds", "Every 2 minutes", "Every 10 minutes (lightest on the battery)", "Never (no notifications)"};
        for (int i = 0; i < 4; i++) {
            // Ids run 100 to 103, one per option, so each button in the group has its own id.
            RadioButton r = new RadioButton(this); r.setText(ol[i]); r.setId(100 + i); r.setTextColor(getColor(R.color.ink)); r.setTextSize(16); r.setMinHeight(DashboardApi.dpToPx(this, 48));
            r.setButtonTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}}, new int[]{getColor(R.color.acc), getColor(R.color.ink3)}));
            // The button whose seconds equal the saved interval starts checked; a saved value not
            // in opts, such as 300, leaves none checked.
            rg.addView(r); if (store.getWatchInterval() == opts[i]) r.setChecked(true);
        }
        // Set after the loop so checking the saved option above does not fire the listener.
        rg.setOnCheckedChangeListener(new WatchModeListener(this, opts));
        LinearLayout.LayoutParams rgp = DashboardApi.layoutParamsWithTopMargin(this, 6);
        // The negative margin pulls the radio group 6dp left into the body padding.
        rgp.leftMargin = -DashboardApi.dpToPx(this, 6); body.addView(rg, rgp);

        // which kinds
        body.addView(DashboardApi.createTextView(this, R.style.H2, "Tell me about"), DashboardApi.layoutParamsWithTopMargin(this, 22));
        // Keys and the true default match those that WatchService.processState reads for
        // nAlerts, nCards and nMachine, so the row shows on when nothing has been saved yet.
        body.addView(createToggleRow("Anti-cheat alerts", "A player was flagged (medium or high).", "nAlerts", store.prefs.getBoolean("nAlerts", true)), DashboardApi.layoutParamsWithTopMargin(this, 6));
        body.addView(createToggleRow("Approvals", "The AI helper is waiting for your yes or no.", "nCards", store.prefs.getBoolean("nCards", true)), DashboardApi.defaultLayoutParams());
        body.addView(createToggleRow("Server down and back", "The server stopped answering, or came back.", "nDown", store.prefs.getBoolean("nDown", true)), DashboardApi.defaultLayoutParams());
        body.addView(createToggleRow("Memory and disk", "The server machine is nearly out of memory or disk.", "nMachine", store.prefs.getBoolean("nMachine", true)), DashboardApi.defaultLayoutParams());

        Button test = DashboardApi.createButton(this, R.style.Ghost, "Send a test notification");
        test.setOnClickListener(new SettingsClickListener(this, 2));
        body.addView(test, DashboardApi.layoutParamsWithTopMargin(this, 18));

        TextView note = DashboardApi.createTextView(this, R.style.Body, "Android may delay checks to save battery when the phone has been still for a long time. If alerts arrive late, set this app's battery use to Unrestricted in Android's settings.");
        note.setTextSize(13); body.addView(note, DashboardApi.layoutParamsWithTopMargin(this, 22));
        Button battery = DashboardApi.createButton(this, R.style.Ghost, "Open Android's settings for this app");
        battery.setOnClickListener(new SettingsClickListener(this, 3));
        body.addView(battery, DashboardApi.layoutParamsWithTopMargin(this, 12));

        body.addView(DashboardApi.createTextView(this, R.style.H2, "This server"), DashboardApi.layoutParamsWithTopMargin(this, 24));
        body.addView(DashboardApi.createTextView(this, R.style.Body, store.getBase().replaceFirst("^https?://", "")), DashboardApi.layoutParamsWithTopMargin(this, 6));
        Button logout = DashboardApi.createButton(this, R.style.Ghost, "Log out of this server");
        logout.setBackgroundResource(R.drawable.btn_danger); logout.setTextColor(getColor(R.color.bad));
        logout.setOnClickListener(new SettingsClickListener(this, 4));
        body.addView(logout, DashboardApi.layoutParamsWithTopMargin(this, 12));

        setContentView(root);
        final int horizontalInset = DashboardApi.dpToPx(this, 0);
        root.setOnApplyWindowInsetsListener(new WindowInsetsPadder(horizontalInset));
        // Asks for insets now so the padder runs once for the current window and does not wait for
        // the next inset change.
        root.requestApplyInsets();
    }

    /**
     * Ignores the request code and the results and reruns the onResume checks, which read the
     * permission state directly.
     */
    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        onResume();
    }

    /**
     * Runs on every return to the screen, since notifications may have been switched on or off in
     * Android's settings while the user was away.
     */
    @Override public final void onResume() {
        super.onResume();
        // hide the warning and the allow button once notifications may be shown
        boolean allowed = WatchService.notificationsAllowed(this);
        notifyOffNote.setVisibility(allowed ? View.GONE : View.VISIBLE);
        allowButton.setVisibility(allowed ? View.GONE : View.VISIBLE);
        // Starts or stops the watcher to match the current interval and permission, e.g. after
        // "Never" was picked or notifications were turned off.
        WatchService.updateForegroundState(this);
    }
}
