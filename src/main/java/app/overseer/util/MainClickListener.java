/*
 * Routes dashboard button clicks by action code: 0 reloads, 1 goes back to the connect screen, 2
 * discards the recording, and any other code stops it and sends it.
 */
package app.overseer.util;

import android.content.Intent;
import android.view.View;

import app.overseer.admin.ConnectActivity;
import app.overseer.admin.MainActivity;

public final class MainClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public MainClickListener(MainActivity activity, int action){
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
        case 0:
            activity.connect();
            return;
        case 1:
            activity.startActivity(new Intent(activity, ConnectActivity.class));
            // Finished so Back from the connect screen does not return to this dashboard.
            activity.finish();
            return;

        case 2:
            activity.stopRecording(false);
            return;

        default:
            activity.stopRecording(true);
        }
    }
}
