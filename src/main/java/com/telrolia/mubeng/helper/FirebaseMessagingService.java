/*
 * Turns Firebase data messages into system notifications. onMessageReceived passes the data map to
 * handleMessageData, which switches on its numeric category. For each known category it builds an
 * activity intent, wraps it in a PendingIntent and calls showNotification. A string key built from
 * the category and ids is hashed to give both the notification id and the PendingIntent request
 * code. For chat messages it also broadcasts the conversation ids when msgcvnac is the top
 * activity of the app's task.
 */
package com.telrolia.mubeng.helper;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.act.AccountBalanceAct;
import com.telrolia.mubeng.act.itm.ItmVActivity;
import com.telrolia.mubeng.act.itm.itdca;
import com.telrolia.mubeng.act.msg.msgcvnac;
import com.telrolia.mubeng.act.ord.ordcpact;
import com.telrolia.mubeng.act.ord.ordetact;

import java.util.List;
import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Map<String, String> data = remoteMessage.getData();
		handleMessageData(data);
	}

	private void handleMessageData(Map<String, String> data) {
		String title;
		// A missing or non-numeric category makes parseInt throw NumberFormatException. A number
		// with no matching case reaches default, and nothing is shown.
		int category = Integer.parseInt(data.get("category"));
		Intent driverIntent;
		String viewUid;
		Intent messageIntent;

		switch (category) {
			case 0://message
				title = data.get("title");
				String message = data.get("message");
				// from_type and to_type must also be numeric, or parseInt throws here.
				int fromType = Integer.parseInt(data.get("from_type"));
				String fromViewId = data.get("from_view_uid");
				int toType = Integer.parseInt(data.get("to_type"));
				String toViewId = data.get("to_view_uid");

				messageIntent = new Intent(this, msgcvnac.class);
				// From and to are swapped so the screen opens from the receiver's side. For
				// example, from_type 1, from_view_uid "a", to_type 2 and to_view_uid "b" become
				// fromType 2, fromViewId "b", toViewId "a" and toType 1.
				messageIntent.putExtra(AppHelper.selectedMessageFromTypeKey, toType);
				messageIntent.putExtra(AppHelper.selectedMessageFromViewIdKey, toViewId);
				messageIntent.putExtra(AppHelper.selectedMessageToViewIdKey, fromViewId);
				messageIntent.putExtra(AppHelper.selectedMessageToTypeKey, fromType);
				messageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// The notification's id is the request code, so each notification keeps its own
				// PendingIntent and FLAG_UPDATE_CURRENT only refreshes the one it replaces.
				showNotification(notificationIdFor(category + "|" + fromType + "|" + fromViewId + "|" + toType + "|" + toViewId),
						PendingIntent.getActivity(this, notificationIdFor(category + "|" + fromType + "|" + fromViewId + "|" + toType + "|" + toViewId),
								messageIntent,
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
						),
						title, message);

				// The broadcast only goes out when msgcvnac is the top activity. It carries the
				// same swapped extras, so a receiver registered for messageBroadcastAction can
				// match them to its conversation.
				ComponentName cn = getTopActivity();
				if (cn != null && cn.getClassName().equals(msgcvnac.class.getName())) {
					Intent localBroadcastIntent = new Intent(AppHelper.messageBroadcastAction);
					localBroadcastIntent.putExtra(AppHelper.selectedMessageFromTypeKey, toType);
					localBroadcastIntent.putExtra(AppHelper.selectedMessageFromViewIdKey, toViewId);
					localBroadcastIntent.putExtra(AppHelper.selectedMessageToViewIdKey, fromViewId);
					localBroadcastIntent.putExtra(AppHelper.selectedMessageToTypeKey, fromType);
					sendBroadcast(localBroadcastIntent);
				}
				break;
			case 4://order update
				title = data.get("title");
				message = data.get("message");
				String orderId = data.get("view_uid");
				Intent orderIntent;
				// The null check stops equals from failing when the key is absent. Only the exact
				// text "1" picks ordcpact; any other value, or no value, picks ordetact.
				if (data.get("order_status") != null &&
						data.get("order_status").equals(String.valueOf(1))) {
					orderIntent = new Intent(this, ordcpact.class);
				} else {
					orderIntent = new Intent(this, ordetact.class);
				}
				orderIntent.putExtra(AppHelper.selectedOrderIdKey, orderId);
				orderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				showNotification(notificationIdFor(category + "|" + orderId),
						PendingIntent.getActivity(this, notificationIdFor(category + "|" + orderId),
								orderIntent,
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
						),
						title, message);
				break;
			case 6://discussion
				title = data.get("title");
				message = data.get("message");
				viewUid = data.get("view_uid");
				String listItemId = data.get("list_view_uid");
				messageIntent = new Intent(this, itdca.class);
				messageIntent.putExtra(AppHelper.selectedListViewIdKey, listItemId);
				messageIntent.putExtra(AppHelper.selectedDiscussionViewIdKey, viewUid);
				messageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// The key uses only list_view_uid, so discussions on the same list item share one
				// notification, and a newer one replaces the older. FLAG_UPDATE_CURRENT gives the
				// replacing PendingIntent the newest discussion id.
				showNotification(notificationIdFor(category + "|" + listItemId),
						PendingIntent.getActivity(this, notificationIdFor(category + "|" + listItemId),
								messageIntent,
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
						),
						title, message);
				break;
			case 7://list update
				title = data.get("title");
				message = data.get("message");
				viewUid = data.get("view_uid");

				messageIntent = new Intent(this, ItmVActivity.class);
				messageIntent.putExtra(AppHelper.selectedListViewIdKey, viewUid);
				messageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				showNotification(notificationIdFor(category + "|" + viewUid),
						PendingIntent.getActivity(this, notificationIdFor(category + "|" + viewUid),
								messageIntent,
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
						),
						title, message);
				break;
			case 9://driver update
				title = data.get("title");
				message = data.get("message");
				viewUid = data.get("view_uid");

				driverIntent = new Intent(this, ordetact.class);
				// This extra separates a driver update from a category 4 order update, which also
				// can open ordetact with the same order id extra.
				driverIntent.putExtra(AppHelper.driverFlagKey, 1);
				driverIntent.putExtra(AppHelper.selectedOrderIdKey, viewUid);
				driverIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				showNotification(notificationIdFor(category + "|" + viewUid),
						PendingIntent.getActivity(this, notificationIdFor(category + "|" + viewUid),
								driverIntent,
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
						),
						title, message);
				break;
			case 10://user balance update
				title = data.get("title");
				message = data.get("message");
				Intent balanceIntent = new Intent(this, AccountBalanceAct.class);
				balanceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// The key is the message text, so a balance update with identical text replaces
				// the earlier one, while different text shows as a new notification.
				showNotification(notificationIdFor(category + "|" + message),
						PendingIntent.getActivity(this, notificationIdFor(category + "|" + message),
								balanceIntent,
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
						),
						title, message);
				break;
			default:
				break;
		}
	}

	/**
	 * The hash of the whole key, so keys that differ anywhere get different ids (barring a hash
	 * collision). An equal id replaces the shown notification.
	 */
	private int notificationIdFor(String key) {
		// String.hashCode can be negative, and notify and getActivity accept any int.
		return key.hashCode();
	}

	public void showNotification(int identifier, PendingIntent intent, String title, String message) {
		// On Android O and later, the notification is posted to the channel with this id.
		String NOTIFICATION_CHANNEL_ID = "JGJK";
		NotificationManager notificationManager =
				(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder notificationBuilder;
		// From Android O, a notification needs a channel. Once the channel exists, creating it
		// again does not change its importance, lights or vibration, because the user controls
		// those settings.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "JGJK Name", importance);
			notificationChannel.setDescription("JGJK Channel");
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(ContextCompat.getColor(this, R.color.colorPrimary));
			// Vibrates with no delay, then 1000 ms on, 500 ms off and 1000 ms on.
			notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
			notificationChannel.enableVibration(true);
			notificationManager.createNotificationChannel(notificationChannel);
			notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
		} else {
			notificationBuilder = new Notification.Builder(this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) notificationBuilder.setVibrate(new long[0]);
		}
		// Auto-cancel removes the notification when it is tapped. Priority and defaults only take
		// effect below Android O, where no channel settings apply.
		notificationBuilder.setAutoCancel(true)
				.setContentTitle(title)
				.setContentText(message)
				.setSmallIcon(R.drawable.icon)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setContentIntent(intent)
				.setPriority(Notification.PRIORITY_HIGH)
				.setDefaults(Notification.DEFAULT_ALL);

		// notify replaces any shown notification that has the same identifier.
		if (notificationManager != null) notificationManager.notify(identifier, notificationBuilder.build());
	}

	/**
	 * On Android M and later, it reads the first of this app's own tasks. Below M, it asks for the
	 * single most recent running task. It returns null when the list is empty.
	 */
	public ComponentName getTopActivity() {
		ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		ComponentName cn;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<ActivityManager.AppTask> taskList = am.getAppTasks();
			cn = taskList.size() > 0 ? taskList.get(0).getTaskInfo().topActivity : null;
		} else {
			List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
			cn = taskList.size() > 0 ? taskList.get(0).topActivity : null;
		}
		return cn;
	}

}
