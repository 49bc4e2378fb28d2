/*
 * Promotes the watch service to the foreground under notification id 1, declaring the special-use
 * foreground service type.
 */
package app.overseer.util;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import app.overseer.admin.WatchService;

public abstract class ForegroundNotifier {

	public static void promoteToForeground(WatchService service, Notification notification) {
		service.startForeground(1, notification,
				ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
	}

}
