/*
 * Re-posts itself every 120 ms while recording to update the elapsed-time label and the level bar.
 * It stops recording on its own after one minute.
 */
package app.overseer.util;

import android.view.View;
import android.view.ViewGroup;

import app.overseer.admin.MainActivity;

public final class RecordingTicker implements Runnable{
    public final MainActivity activity;
    public RecordingTicker(MainActivity activity){this.activity = activity;}

    @Override
    public final void run() {
        // A null recorder means recording stopped, and returning without re-posting ends the loop.
        if (activity.recorder == null) {
            return;
        }

        long seconds = (System.currentTimeMillis() - activity.recordingStartedAt) / 1000;
        // Seconds are padded to two digits: 65 s shows "1:05" and 75 s shows "1:15".
        activity.recordingLabel.setText("Recording your question  " + (seconds / 60) + ":" +
                (seconds % 60 < 10 ? "0" : "") + (seconds % 60));
        // Level-bar errors are ignored so the timer and the one-minute cutoff keep running.
        try {
            int amplitude = activity.recorder.getMaxAmplitude();
            View track = (View) activity.levelBar.getParent();
            // Square-root scaling makes quiet input visible: an amplitude of 5000 gives sqrt(0.25)
            // = 0.5 of the track width, and 20000 or more is capped at full width.
            double level = Math.min(1.0, Math.sqrt(amplitude / 20000.0));
            ViewGroup.LayoutParams params = activity.levelBar.getLayoutParams();
            params.width = (int) (track.getWidth() * level);
            activity.levelBar.requestLayout();
        } catch (Exception ignored){
        }

        if (seconds >= 60) {
            activity.stopRecording(false);
            activity.showToast("Recording stopped at one minute and was not sent. Try a shorter question.");
        } else {
            activity.handler.postDelayed(this, 120);
        }
    }
}
