/*
 * Creates notification builders and channels, reaching the Android API 26 channel methods through
 * reflection. Below SDK 26 the channel steps do nothing, and reflection failures are logged, not
 * thrown.
 */
package com.evbetia.player.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class NotificationUtil {

	/**
	 * Resolved once and reused. It stays null when the lookup fails, so the next call tries again.
	 */
	private static Method builderSetChannelId;

	public static Notification.Builder createNotificationBuilder(Context ctx, String channelId, int icon, String notificationTitle, String notificationText) {
		Notification.Builder builder = new Notification.Builder(ctx);
		setChannelId(builder, channelId);

		builder.setSmallIcon(icon)
				.setContentTitle(notificationTitle)
				.setContentText(notificationText);
		return builder;
	}

	public static void setChannelId(Notification.Builder builder, String channelId) {
		// Below SDK 26 the builder keeps no channel id.
		if (AndroidAppContext.isSdk26Plus()) {
			if (builderSetChannelId == null) {
				try {
					builderSetChannelId = Notification.Builder.class.getMethod("setChannelId", new Class[]{String.class});
				} catch (Exception e) {
					AppContext.logger().error(NotificationUtil.class, "no method to set channel id", e);
					return;
				}
			}
			try {
				builderSetChannelId.invoke(builder, channelId);
			} catch (Exception e) {
				AppContext.logger().error(NotificationUtil.class, "can't set channel id", e);
			}
		}
	}

	/**
	 * Returns true only when a channel was created. It returns false below SDK 26 or when any
	 * reflective step fails, which is logged.
	 */
	public static boolean createNotificationChannel(Context ctx, String channelId, String channelTitle, int importance) {
		if (AndroidAppContext.isSdk26Plus()) {
			try {
				NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

				Class cls = Class.forName("android.app.NotificationChannel");
				// Uses the (id, name, importance) constructor, with the title passed as the
				// CharSequence name.
				Constructor constructor = cls.getDeclaredConstructor(String.class, CharSequence.class, int.class);
				Object channel = constructor.newInstance(channelId, channelTitle, importance);

				Method m = notificationManager.getClass().getDeclaredMethod("createNotificationChannel", cls);
				m.invoke(notificationManager, channel);
				return true;
			} catch (Exception e) {
				AppContext.logger().error(NotificationUtil.class, "can't create notification channel", e);

			}
		}
		return false;
	}
}
