/*
 * Builds the connect screen in code: an address field prefilled from saved preferences, a password
 * field with a show toggle, an inline error line and a Connect button. submit validates the inputs
 * on the main thread. It then disables the button and passes the normalized address and password
 * to a LoginTask on a new thread. While the button stays disabled, further submits are ignored.
 */
package app.overseer.admin;

import app.overseer.util.DashboardApi;
import app.overseer.util.DispatchTask;
import app.overseer.util.ClickHandler;
import app.overseer.util.EditorActionHandler;
import app.overseer.util.LoginTask;
import app.overseer.util.PasswordVisibilityListener;
import app.overseer.util.TextChangeListener;
import app.overseer.util.WindowInsetsPadder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ConnectActivity extends Activity {

	/**
	 * Bound to the main looper, so any work posted through it runs on the UI thread.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());

	public EditText serverInput;
	public EditText passwordInput;
	public TextView errorText;
	public Button connectButton;

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// Reads the same private "overseer" file that SettingsStore uses, here only to get the
		// saved base.
		SharedPreferences prefs = getApplicationContext()
				.getSharedPreferences("overseer", Context.MODE_PRIVATE);

		ScrollView pageScroll = new ScrollView(this);
		pageScroll.setFillViewport(true);

		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.TOP);
		content.setPadding(0, DashboardApi.dpToPx(this, 72f), 0, DashboardApi.dpToPx(this, 28f));
		pageScroll.addView(content);

		TextView heading = DashboardApi.createTextView(this, R.style.H1, "Overseer");
		content.addView(heading);

		TextView summary = DashboardApi.createTextView(this, R.style.Body,
				"Connect to your FiveM server to see who is online, get alerts, and ask "
						+ "the AI helper.");
		content.addView(summary, DashboardApi.layoutParamsWithTopMargin(this, 8));

		TextView serverLabel = DashboardApi.createTextView(this, R.style.Label, "Server address");
		content.addView(serverLabel, DashboardApi.layoutParamsWithTopMargin(this, 22));

		serverInput = DashboardApi.createEditText(this, "e.g. 203.0.113.5:30120");
		serverInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		String savedBase = prefs.getString("base", "");
		serverInput.setText(savedBase.replaceFirst("^http://", ""));
		content.addView(serverInput, DashboardApi.defaultLayoutParams());

		TextView serverHelp = DashboardApi.createTextView(this, R.style.Body,
				"The same address and port players use to join.");
		serverHelp.setTextSize(13f);
		content.addView(serverHelp, DashboardApi.layoutParamsWithTopMargin(this, 6));

		DispatchTask updateServerHelp = new DispatchTask(this, serverHelp, 0);
		serverInput.addTextChangedListener(new TextChangeListener(updateServerHelp));
		// Runs once now as well as after every edit, so the prefilled text is handled without
		// waiting for a keystroke.
		updateServerHelp.run();

		TextView passwordLabel = DashboardApi.createTextView(this, R.style.Label, "Dashboard password");
		content.addView(passwordLabel, DashboardApi.layoutParamsWithTopMargin(this, 12));

		passwordInput = DashboardApi.createEditText(this, "");
		passwordInput.setInputType(
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// The keyboard shows a Go action for this field, and EditorActionHandler receives it.
		passwordInput.setImeOptions(EditorInfo.IME_ACTION_GO);
		passwordInput.setOnEditorActionListener(new EditorActionHandler(this));
		content.addView(passwordInput, DashboardApi.defaultLayoutParams());

		TextView passwordHelp = DashboardApi.createTextView(this, R.style.Body,
				"The one set as overseer_dashboard_password in server.cfg.");
		passwordHelp.setTextSize(13f);
		content.addView(passwordHelp, DashboardApi.layoutParamsWithTopMargin(this, 6));

		CheckBox showPassword = new CheckBox(this);
		showPassword.setText("Show the password");
		showPassword.setTextColor(getColor(R.color.ink2));
		showPassword.setTextSize(14f);
		showPassword.setMinHeight(DashboardApi.dpToPx(this, 48f));
		// A ColorStateList uses the first entry that matches. Checked gets acc, and the empty
		// state set matches everything else with ink3, so it must stay last.
		int[][] checkboxStates = new int[][] { { android.R.attr.state_checked }, { } };
		showPassword.setButtonTintList(new ColorStateList(checkboxStates,
				new int[] { getColor(R.color.acc), getColor(R.color.ink3) }));
		showPassword.setOnCheckedChangeListener(new PasswordVisibilityListener(this));
		LinearLayout.LayoutParams showPasswordParams = DashboardApi.layoutParamsWithTopMargin(this, 4);
		showPasswordParams.leftMargin = -DashboardApi.dpToPx(this, 7.3f);
		content.addView(showPassword, showPasswordParams);

		errorText = DashboardApi.createTextView(this, R.style.Body, "");
		errorText.setTextColor(getColor(R.color.bad));
		// Stays hidden until submit finds a problem, and is hidden again once the inputs pass.
		errorText.setVisibility(View.GONE);
		content.addView(errorText, DashboardApi.layoutParamsWithTopMargin(this, 16));

		connectButton = DashboardApi.createButton(this, R.style.Primary, "Connect");
		connectButton.setOnClickListener(new ClickHandler(this, 0));
		content.addView(connectButton, DashboardApi.layoutParamsWithTopMargin(this, 18));

		setContentView(pageScroll);
		int horizontalMargin = DashboardApi.dpToPx(this, 24);
		pageScroll.setOnApplyWindowInsetsListener(new WindowInsetsPadder(horizontalMargin));
		// Side padding is fixed at 24dp. Requesting insets now makes the padder run on the first
		// layout instead of waiting for a later inset change.
		pageScroll.requestApplyInsets();
	}

	public void submit() {
		// A disabled button means a login is already in flight, so repeated taps do nothing.
		if (!connectButton.isEnabled())
			return;
		String base = DashboardApi.normalizeAddress(serverInput.getText().toString());
		String password = passwordInput.getText().toString();
		// The checks run in order, so only one message shows at a time. A blank field gets the
		// typing hint. A non-blank field that normalizeAddress turns into an empty string gets the
		// format hint. Only after that is the password checked.
		if (serverInput.getText().toString().trim().isEmpty()) {
			errorText.setText("Type the server address, for example 203.0.113.5:30120.");
			errorText.setVisibility(View.VISIBLE);
			return;
		}
		if (base.isEmpty()) {
			errorText.setText("That does not look like a server address. It should be like "
					+ "203.0.113.5:30120 or play.example.org:30120.");
			errorText.setVisibility(View.VISIBLE);
			return;
		}
		if (password.isEmpty()) {
			errorText.setText("Type the dashboard password.");
			errorText.setVisibility(View.VISIBLE);
			return;
		}
		errorText.setVisibility(View.GONE);
		// Disabled before the thread starts, so a second tap cannot launch a parallel LoginTask.
		// The label changes to show progress.
		connectButton.setEnabled(false);
		connectButton.setText("Connecting");
		new Thread(new LoginTask(this, base, password)).start();
	}

}
