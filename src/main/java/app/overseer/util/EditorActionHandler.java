/*
 * Starts a connection attempt when the keyboard's action key sends GO from a ConnectActivity
 * field, and returns false for other actions so their default handling goes on.
 */
package app.overseer.util;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.overseer.admin.ConnectActivity;

public final class EditorActionHandler implements TextView.OnEditorActionListener {
    private final ConnectActivity activity;
    
    public EditorActionHandler(ConnectActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Returning true marks the event consumed.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            activity.submit();
            
            return true;
        }
        
        return false;
    }
}
