/*
 * Saves a switch's checked state under its preference key; apply() writes asynchronously, and the
 * watch loop reads it again on its next cycle.
 */
package app.overseer.util;

import android.widget.CompoundButton;

import app.overseer.admin.SettingsActivity;

public final class PrefToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsActivity activity;
    public final String key;
    public PrefToggleListener(SettingsActivity activity, String key){
        this.activity = activity;
        this.key = key;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        this.activity.store.prefs.edit().putBoolean(this.key, checked).apply();
    }
}
