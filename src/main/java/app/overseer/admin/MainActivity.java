/*
 * Hosts the dashboard web page in a WebView, with native panels stacked over it in a FrameLayout:
 * a status/error panel and a bottom recording panel for spoken questions. Without saved
 * credentials it hands off to ConnectActivity. connect starts loading through a background
 * DispatchTask. pageReady decides whether tab switches, toasts and back presses go through page
 * script or fall back to native behaviour. recorder, outputFile and recordingStartedAt are shared
 * by startRecording and stopRecording, and pausing or pressing back discards a running recording.
 */
package app.overseer.admin;

import app.overseer.util.BackPressResultCallback;
import app.overseer.util.DashboardApi;
import app.overseer.util.DispatchTask;
import app.overseer.util.JsBridge;
import app.overseer.util.MainClickListener;
import app.overseer.util.OverseerWebClient;
import app.overseer.util.RecorderFactory;
import app.overseer.util.RecordingTicker;
import app.overseer.util.SettingsStore;
import app.overseer.util.WindowInsetsPadder;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

public class MainActivity extends Activity {

	public WebView webView;
	public LinearLayout errorPanel;
	public TextView titleText;
	public TextView messageText;
	public Button retryButton;
	public Button otherServerButton;
	public LinearLayout recordingPanel;
	public TextView recordingLabel;
	public View levelBar;

	/**
	 * Non-null only while a recording runs. Both start and stop check it, and every exit path
	 * releases it and sets it back to null.
	 */
	public MediaRecorder recorder;
	public File outputFile;
	public long recordingStartedAt;

	public final Handler handler = new Handler(Looper.getMainLooper());
	public final RecordingTicker recordingTicker = new RecordingTicker(this);

	/**
	 * Tab requested by an intent, kept here while the page is not ready to act on it.
	 */
	public String pendingTab;

	/**
	 * While false, toasts use the system Toast and back presses go to the default handler.
	 */
	public boolean pageReady;
	public SettingsStore store;

	/**
	 * Set when a connection attempt begins; while it is set, connect returns at once.
	 */
	public boolean connecting;

	public void connect() {
		if (connecting)
			return;
		connecting = true;
		pageReady = false;
		// The DispatchTask receives the address with any http or https scheme already removed.
		String base = store.getBase().replaceFirst("^https?://", "");
		showStatus("Overseer", "Connecting to " + base, false);
		new Thread(new DispatchTask(this, base, 2)).start();
	}

	public void showStatus(String title, String body, boolean withRetry) {
		titleText.setText(title);
		messageText.setText(body);
		retryButton.setVisibility(withRetry ? View.VISIBLE : View.GONE);
		otherServerButton.setVisibility(withRetry ? View.VISIBLE : View.GONE);
		errorPanel.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the WebView laid out at full size behind the panel.
		webView.setVisibility(View.INVISIBLE);
	}

	public void openTab(String name) {
		// Only plain lowercase tab names are passed into the script.
		if (!name.matches("[a-z]{2,10}"))
			return;
		// For example "home" passes, while "Home", "x" or any name containing a quote fails, so
		// the name can sit inside the quoted script literal. The script also checks that showTab
		// exists before calling it.
		webView.evaluateJavascript(
				"typeof showTab==='function'&&showTab('" + name + "')", null);
	}

	public void startRecording() {
		if (recorder != null)
			return;
		if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			// Request code 11 brings the answer back to onRequestPermissionsResult, which calls
			// this method again if permission was granted.
			requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 11);
			return;
		}
		try {
			outputFile = new File(getCacheDir(), "question.m4a");
			recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
					? RecorderFactory.create(this) : new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// Records mono AAC at 16 kHz and 32 kbps into an MPEG-4 file, question.m4a in the
			// cache directory, replacing any earlier file.
			recorder.setAudioChannels(1);
			recorder.setAudioSamplingRate(16000);
			recorder.setAudioEncodingBitRate(32000);
			recorder.setOutputFile(outputFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
			recordingStartedAt = System.currentTimeMillis();
			recordingPanel.setVisibility(View.VISIBLE);
			webView.evaluateJavascript("document.body.classList.add('recording')", null);
			// The ticker starts only after recorder.start succeeds, and both cleanup paths remove
			// its callbacks from handler.
			recordingTicker.run();
		} catch (Exception e) {
			// A failure at any step releases the half-built recorder and resets it to null, so a
			// later attempt can start over.
			handler.removeCallbacks(recordingTicker);
			if (recorder != null) {
				try {
					recorder.release();
				} catch (Exception ignored) {
				}
				recorder = null;
			}
			showToast("The microphone could not be started.");
		}
	}

	public void stopRecording(boolean send) {
		if (recorder == null)
			return;
		long held = System.currentTimeMillis() - recordingStartedAt;
		boolean captured = true;
		try {
			// stop throws when no usable audio was captured, for example when stopped right after
			// starting. That case is recorded as not captured instead of being rethrown.
			recorder.stop();
		} catch (Exception tooShort) {
			captured = false;
		}
		handler.removeCallbacks(recordingTicker);
		if (recorder != null) {
			try {
				recorder.release();
			} catch (Exception ignored) {
			}
			recorder = null;
		}
		recordingPanel.setVisibility(View.GONE);
		webView.evaluateJavascript("document.body.classList.remove('recording')", null);
		// With send false the clip is discarded, which is how onBackPressed and onPause use it.
		if (!send) {
			if (outputFile != null)
				outputFile.delete();
			return;
		}
		// Clips under 700 ms are dropped even if stop succeeded. A clip stopped 500 ms after it
		// started gives held 500, so it is deleted and the hint is shown.
		if (!captured || held < 700) {
			if (outputFile != null)
				outputFile.delete();
			showToast("That was too short. Hold on a little longer and speak.");
			return;
		}
		try (FileInputStream in = new FileInputStream(outputFile);
				ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) > 0;)
				out.write(buffer, 0, read);
			// The base64 alphabet contains no quote or backslash, so the encoded audio fits inside
			// the single-quoted argument. The page receives it with the MIME type audio/mp4.
			String encoded = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
			webView.evaluateJavascript(
					"window.overseerVoice&&window.overseerVoice('" + encoded + "','audio/mp4')",
					null);
		} catch (Exception e) {
			showToast("The recording could not be read.");
		} finally {
			// The cache file is deleted whether or not reading succeeded.
			outputFile.delete();
		}
	}

	/**
	 * The page's voice button: starts a recording when none runs, else stops it and sends it.
	 */
	public void toggleVoice() {
		if (recorder == null)
			startRecording();
		else
			stopRecording(true);
	}

	public void showToast(String text) {
		if (pageReady) {
			// JSONObject.quote adds the surrounding quotes and escapes the text, so any message
			// becomes a valid script string.
			webView.evaluateJavascript(
					"typeof toast==='function'&&toast(" + JSONObject.quote(text) + ",true)", null);
		} else {
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBackPressed() {
		if (recorder != null) {
			stopRecording(false);
			return;
		}
		if (!pageReady) {
			super.onBackPressed();
			return;
		}
		// The script returns 1 after switching to the home tab when another tab is open, and 0
		// otherwise. BackPressResultCallback receives that value.
		webView.evaluateJavascript(
				"(document.body.dataset.tab&&document.body.dataset.tab!=='home')?"
						+ "(showTab('home'),1):0",
				new BackPressResultCallback(this));
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		store = new SettingsStore(this);
		// Without a base and a password that decrypts, there is nothing to connect to, so the
		// connect screen replaces this one. The views stay null, which onDestroy and onResume
		// check for.
		if (!store.isConfigured()) {
			startActivity(new Intent(this, ConnectActivity.class));
			finish();
			return;
		}

		pendingTab = getIntent().getStringExtra("tab");

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(getColor(R.color.bg));

		webView = new WebView(this);
		webView.setBackgroundColor(getColor(R.color.bg));
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setSupportZoom(false);
		settings.setMediaPlaybackRequiresUserGesture(true);
		settings.setTextZoom(100);
		webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// The page can call into JsBridge through window.OverseerApp. onDestroy removes this
		// interface before destroying the WebView.
		webView.addJavascriptInterface(new JsBridge(this), "OverseerApp");
		webView.setWebViewClient(new OverseerWebClient(this));
		webView.setVisibility(View.INVISIBLE);
		root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		errorPanel = new LinearLayout(this);
		errorPanel.setOrientation(LinearLayout.VERTICAL);
		errorPanel.setGravity(Gravity.CENTER_VERTICAL);
		int pad = DashboardApi.dpToPx(this, 24);
		errorPanel.setPadding(pad, pad, pad, pad);
		titleText = DashboardApi.createTextView(this, R.style.H1, "Overseer");
		errorPanel.addView(titleText);

		messageText = DashboardApi.createTextView(this, R.style.Body, "");
		errorPanel.addView(messageText, DashboardApi.layoutParamsWithTopMargin(this, 10));

		retryButton = DashboardApi.createButton(this, R.style.Primary, "Try again");
		retryButton.setOnClickListener(new MainClickListener(this, 0));
		errorPanel.addView(retryButton, DashboardApi.layoutParamsWithTopMargin(this, 24));

		otherServerButton = DashboardApi.createButton(this, R.style.Ghost, "Use another server");
		otherServerButton.setOnClickListener(new MainClickListener(this, 1));
		errorPanel.addView(otherServerButton, DashboardApi.layoutParamsWithTopMargin(this, 10));

		root.addView(errorPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		recordingPanel = new LinearLayout(this);
		recordingPanel.setOrientation(LinearLayout.VERTICAL);
		recordingPanel.setBackgroundColor(getColor(R.color.bg2));
		recordingPanel.setPadding(pad, DashboardApi.dpToPx(this, 16), pad, DashboardApi.dpToPx(this, 16));
		recordingLabel = DashboardApi.createTextView(this, R.style.Body, "");
		recordingLabel.setTextColor(getColor(R.color.ink));
		recordingLabel.setTextSize(17f);
		recordingPanel.addView(recordingLabel);

		TextView levelLabel = DashboardApi.createTextView(this, R.style.Body, "Microphone level");
		levelLabel.setTextSize(12f);
		recordingPanel.addView(levelLabel, DashboardApi.layoutParamsWithTopMargin(this, 10));

		FrameLayout meter = new FrameLayout(this);
		meter.setBackgroundColor(0x22D8D2C2);
		levelBar = new View(this);
		levelBar.setBackgroundColor(getColor(R.color.acc));
		meter.addView(levelBar, new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
		LinearLayout.LayoutParams meterParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, DashboardApi.dpToPx(this, 6));
		meterParams.topMargin = DashboardApi.dpToPx(this, 4);
		recordingPanel.addView(meter, meterParams);

		LinearLayout buttons = new LinearLayout(this);
		Button cancel = DashboardApi.createButton(this, R.style.Ghost, "Cancel");
		cancel.setOnClickListener(new MainClickListener(this, 2));
		Button send = DashboardApi.createButton(this, R.style.Primary, "Send question");
		send.setOnClickListener(new MainClickListener(this, 3));
		// Weights 1 and 2 split the row, so Cancel takes one third and Send two thirds of the
		// width left after the 10dp gap.
		LinearLayout.LayoutParams oneThird = new LinearLayout.LayoutParams(0,
				DashboardApi.dpToPx(this, 54), 1);
		LinearLayout.LayoutParams twoThirds = new LinearLayout.LayoutParams(0,
				DashboardApi.dpToPx(this, 54), 2);
		buttons.setGravity(Gravity.CENTER_VERTICAL);
		twoThirds.leftMargin = DashboardApi.dpToPx(this, 10);
		buttons.addView(cancel, oneThird);
		buttons.addView(send, twoThirds);
		recordingPanel.addView(buttons, DashboardApi.layoutParamsWithTopMargin(this, 14));
		recordingPanel.setVisibility(View.GONE);

		FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		panelParams.gravity = Gravity.BOTTOM;
		root.addView(recordingPanel, panelParams);

		setContentView(root);
		// Zero side padding lets the WebView run edge to edge, while the top and bottom still
		// clear the bars and the keyboard.
		int horizontalInset = DashboardApi.dpToPx(this, 0);
		root.setOnApplyWindowInsetsListener(new WindowInsetsPadder(horizontalInset));
		root.requestApplyInsets();

		connect();

		// Asked only on API 33 and later, and only while watching is on. askedN is saved before
		// the request, so it records that the question was put.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && store.getWatchInterval() > 0
				&& checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			store.prefs.edit().putBoolean("askedN", true).apply();
			requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS },
					12);
		}
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			// The interface is removed before destroy, so the page can no longer reach this
			// activity.
			webView.removeJavascriptInterface("OverseerApp");
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String tab = intent.getStringExtra("tab");
		if (tab != null) {
			// Before the page is ready, the tab is kept in pendingTab instead of being sent to a
			// script that may not exist yet.
			if (pageReady)
				openTab(tab);
			else
				pendingTab = tab;
		}
	}

	@Override
	public void onPause() {
		// A recording never survives leaving the screen: it is stopped and discarded.
		if (recorder != null)
			stopRecording(false);
		if (webView != null)
			webView.onPause();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grants) {
		boolean granted = grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED;
		if (requestCode == 11) {
			if (granted)
				startRecording();
			else
				showToast("Without the microphone you can still type your question.");
		}
		// Code 12 is the notification request, and the foreground state is refreshed whether or
		// not it was granted.
		if (requestCode == 12)
			WatchService.updateForegroundState(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// store is set even on the redirect path, so isConfigured is what keeps an
		// unconfigured launch from touching the watch service.
		if (store != null && store.isConfigured())
			WatchService.updateForegroundState(this);
		if (webView != null)
			webView.onResume();
	}

}
