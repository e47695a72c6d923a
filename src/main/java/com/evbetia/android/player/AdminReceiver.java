/*
 * Device admin receiver that only writes a debug log entry when device administration is enabled
 * or disabled, and does nothing else.
 */
package com.evbetia.android.player;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.evbetia.player.app.conf.AppContext;

public class AdminReceiver extends DeviceAdminReceiver {

	@Override
	public void onEnabled(Context context, Intent intent) {
		AppContext.logger().debug("AdminReceiver", "Device Admin Enabled");
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		AppContext.logger().debug("AdminReceiver", "Device Admin Disabled");
	}

}
