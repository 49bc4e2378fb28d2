/*
 * Saves the interval chosen in the watch radio group and tells the watch service to recheck its
 * state.
 */
package app.overseer.util;

import android.widget.RadioGroup;

import app.overseer.admin.SettingsActivity;
import app.overseer.admin.WatchService;

public final class WatchModeListener implements RadioGroup.OnCheckedChangeListener {
    public final SettingsActivity activity;
    public final int[] values;
    public WatchModeListener(SettingsActivity activity, int[] values) {
        this.activity = activity;
        this.values = values;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int id) {
        // Radio button ids start at 100 and index into the interval values.
        activity.store.prefs.edit().putInt("watch", values[id - 100]).apply();
        // Runs after the write so the service reads the new value; a button with id 102 stores
        // values[2].
        WatchService.updateForegroundState(activity);
    }
}
