/*
 * On any received broadcast, asks the watch service to bring its foreground state up to date.
 */
package app.overseer.admin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		WatchService.updateForegroundState(context);
	}
}
