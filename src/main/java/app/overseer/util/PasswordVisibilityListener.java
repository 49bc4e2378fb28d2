/*
 * Switches the ConnectActivity password field between hidden and shown as the check box changes,
 * keeping the cursor at the end of the typed text.
 */
package app.overseer.util;

import android.text.InputType;
import android.widget.CompoundButton;
import android.widget.EditText;

import app.overseer.admin.ConnectActivity;

public final class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    private final ConnectActivity activity;
    
    public PasswordVisibilityListener(ConnectActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The variation is combined with TYPE_CLASS_TEXT because a variation alone does not make a
        // text input type.
        activity.passwordInput.setInputType((isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD) | InputType.TYPE_CLASS_TEXT);
        
        EditText editText = activity.passwordInput;
        // Puts the cursor after the last character so typing continues at the end after the
        // switch.
        editText.setSelection(editText.getText().length());
    }
}
