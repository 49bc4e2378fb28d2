/*
 * Routes a click by kind: kind 0 treats the target as a ConnectActivity and starts connecting, and
 * any other kind treats the target as a Switch and flips it.
 */
package app.overseer.util;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Switch;

import app.overseer.admin.ConnectActivity;

public final class ClickHandler implements View.OnClickListener {
    private final int kind;
    private final KeyEvent.Callback target;

    public ClickHandler(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }
    
    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ((ConnectActivity) this.target).submit();
                
                return;
            default:
                // The target must be a Switch for any nonzero kind, or this cast throws a
                // ClassCastException.
                ((Switch) this.target).toggle();
                
                return;
        }
    }
}
