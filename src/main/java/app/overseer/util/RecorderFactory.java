/*
 * Creates a MediaRecorder bound to the given MainActivity as its Context.
 */
package app.overseer.util;

import android.media.MediaRecorder;

import app.overseer.admin.MainActivity;

public abstract class RecorderFactory {
    public static MediaRecorder create(MainActivity activity) {
        return new MediaRecorder(activity);
    }
}
