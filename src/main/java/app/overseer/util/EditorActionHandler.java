/*
 * Starts a connection attempt when the keyboard's action key sends GO from a ConnectActivity
 * field, and returns false for other actions so their default handling goes on.
 */
package app.overseer.util;

import android.view.KeyEvent;
import android.widget.TextView;

import app.overseer.admin.ConnectActivity;

public final class EditorActionHandler implements TextView.OnEditorActionListener {
    private final ConnectActivity activity;
    
    public EditorActionHandler(ConnectActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        ConnectActivity activity = this.activity;
        int i = ConnectActivity.flag;
        
        // 2 is the IME GO action code; returning true marks the event consumed.
        if (actionId == 2) {
            activity.submit();
            
            return true;
        }
        
        activity.getClass();
        
        return false;
    }
}
