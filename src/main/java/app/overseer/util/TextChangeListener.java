/*
 * Runs its DispatchTask after every edit through afterTextChanged and ignores the before and
 * during callbacks, so the handler sees the final text.
 */
package app.overseer.util;

import android.text.Editable;
import android.text.TextWatcher;

public final class TextChangeListener implements TextWatcher {
    public final DispatchTask callback;
    public TextChangeListener(DispatchTask callback) {this.callback = callback;}

    @Override
    public final void afterTextChanged(Editable s) {
        callback.run();
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}
}
