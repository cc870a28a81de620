/*
 * Maintains one ongoing status-bar notification whose custom RemoteViews show harassment-block
 * call and message counts and monthly traffic use. Change callbacks from the cursor manager and
 * the notification model do not touch the views directly. They post a Message to a Handler, and
 * handleMessage maps what 0, 1 or 2 to showNotification, which refreshes both sections, only the
 * harass section, or only the traffic section. showNotification checks setting "1": if it is on,
 * createNotification builds the notification once and updateView refreshes it; if it is off,
 * closeNotification cancels it and drops the database listener.
 */
package com.talvirio.privacyprotection.ui.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.talvirio.privacyprotection.R;
import com.talvirio.privacyprotection.model.NotificationModel;
import com.talvirio.privacyprotection.service.NetTrafficManager;
import com.talvirio.privacyprotection.ui.privacyprotection.PrivacyMainActivity;
import com.talvirio.privacyprotection.util.ByteUtil;
import com.talvirio.privacyprotection.util.DataMethod;
import com.talvirio.privacyprotection.util.harassblock.CursorManager;
import com.talvirio.privacyprotection.util.nettraffic.NetTrafficUtil;
import com.talvirio.privacyprotection.util.setting.SettingManager;

public class NotificationSystem implements Handler.Callback, NotificationModel.NotificationListener,
		CursorManager.OnHarassListener {
	/**
	 * getInstance creates this lazily with the first context it receives; contexts passed in later
	 * calls are ignored.
	 */
	private static NotificationSystem singleton;
	Notification notification;
	NotificationManager manager;
	RemoteViews contentView;
	private Context context;
	/**
	 * A fixed id, so each notify replaces the same entry and cancel removes it.
	 */
	public static int id = 111111111;
	Handler handler;
	NotificationModel modelSwitch;
	CursorManager cursorManager;
	SettingManager settingManager;

	public NotificationSystem(Context c) {
		// A Handler built from a Callback binds to the constructing thread's Looper, so the
		// refreshes posted by the listener callbacks run on that thread.
		handler = new Handler(this);
		context = c;
		settingManager = SettingManager.getInstance(c);
	}

	public void showNotification(int t) {
		if (getNoti(context)) {
			createNotification();
			updateView(t);
		} else
			closeNotification();
	}

	public void createNotification() {
		// A null manager means "not built". closeNotification nulls it so the next show rebuilds
		// everything.
		if (manager == null) {
			contentView = new RemoteViews(context.getPackageName(), R.layout.phone_nofification);
			manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notification = new Notification(R.drawable.icon_noti,
					DataMethod.getString(context, R.string.sysnotification_welcome), System.currentTimeMillis());
			Intent resultIntent = new Intent(context, PrivacyMainActivity.class);
			/* 此处设置为MAIN_ACTION，为主入口，加入category至CATEGORY_LAUNCHER（桌面图标后的入口） */
			resultIntent.setAction(Intent.ACTION_MAIN);
			resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);

			notification.contentView = contentView;
			notification.contentIntent = resultPendingIntent;
			// An ongoing notification can't be cleared by the user; only closeNotification removes
			// it.
			notification.flags = Notification.FLAG_ONGOING_EVENT;
		}
	}

	public void updateView(int t) {
		// Does nothing until createNotification has run; a t outside 0 to 2 changes no view but
		// still re-posts the notification.
		if (contentView != null && manager != null) {
			switch (t) {
			case 0:
				updateHarass(context);
				updateTraffic(context);
				break;
			case 1:
				updateHarass(context);
				break;
			case 2:
				updateTraffic(context);
			}
			// Posting the same notification object under the same id pushes the edited RemoteViews
			// to the status bar.
			manager.notify(id, notification);
		}
	}

	private void updateTraffic(Context context) {
		if (getTraffic(context)) {
			// With no traffic manager instance, the bar shows 0 and a default text instead of
			// reading usage.
			if (NetTrafficManager.getInstance() == null) {
				notification.contentView.setViewVisibility(R.id.traffic, View.VISIBLE);
				notification.contentView.setProgressBar(R.id.trafficbar, 100, 0, false);
				notification.contentView.setTextViewText(R.id.trafficcount,
						DataMethod.getString(context, R.string.notification_nettraffic_default));
			} else {
				StringBuilder trafficinfo = new StringBuilder();
				int monthUsedPercent = getMonthUsedPercent();
				long todayUsed = getTodayUsed();
				long monthRemained = getMonthRemained();
				// -1 from getMonthRemained means no monthly total is configured, so a "not set"
				// text replaces the figures.
				if (monthRemained == -1) {
					trafficinfo.append(context.getString(R.string.traffic_noset));
				} else {
					String today = String.format(DataMethod.getString(context, R.string.sysnotification_traffic_today),
							ByteUtil.formatMbUp(todayUsed));
					String month = String.format(DataMethod.getString(context, R.string.sysnotification_traffic_month),
							ByteUtil.formatMbUp(monthRemained));
					trafficinfo.append(today);
					trafficinfo.append(month);
				}

				notification.contentView.setViewVisibility(R.id.traffic, View.VISIBLE);
				notification.contentView.setProgressBar(R.id.trafficbar, 100, monthUsedPercent, false);
				notification.contentView.setTextViewText(R.id.trafficcount, trafficinfo.toString());
			}
		} else {
			notification.contentView.setProgressBar(R.id.trafficbar, 100, 0, false);
			notification.contentView.setTextViewText(R.id.trafficcount,
					DataMethod.getString(context, R.string.sysnotification_traffic_close));
		}
	}

	private void updateHarass(Context context) {
		if (getHarass(context)) {
			notification.contentView.setViewVisibility(R.id.harass, View.VISIBLE);
			// Both listeners are registered on the first harass refresh, so updates start arriving
			// only once the harass setting is on.
			addHarassDBListener();
			addHarassSwitchListener();
			int phonecount = cursorManager.getCount("calllog", 1);
			int msgcount = cursorManager.getCount("msglog", 0);
			notification.contentView.setTextViewText(R.id.calltext, Integer.toString(phonecount));
			notification.contentView.setTextViewText(R.id.messagetext, Integer.toString(msgcount));
		} else {
			notification.contentView.setViewVisibility(R.id.harass, View.GONE);
			// Turning the harass setting off unregisters the database listener, but the switch
			// listener on the model stays set.
			removeListeners();
		}
	}

	private void addHarassDBListener() {
		if (cursorManager == null) {
			cursorManager = CursorManager.getInstance(context);
			CursorManager.registerHarassListener(this);
		}
	}

	@Override
	public void onHarassChangeListener() {
		Message msg = new Message();
		msg.what = 1;
		msg.setTarget(handler);
		// A database change refreshes only the harass section (what = 1).
		handler.sendMessage(msg);
	}

	private void addHarassSwitchListener() {
		if (modelSwitch == null) {
			modelSwitch = NotificationModel.getInstance(context);
			modelSwitch.setListener(this);
		}
	}

	private void removeListeners() {
		if (cursorManager != null) {
			CursorManager.unregisterHarassListener(this);
			// addHarassDBListener registers again on the next show
			cursorManager = null;
		}
	}

	public void closeNotification() {
		removeListeners();
		if (manager != null) {
			manager.cancel(id);
			manager = null;
		}
	}

	public static NotificationSystem getInstance(Context context) {
		if (singleton == null) {
			singleton = new NotificationSystem(context);
		}
		return singleton;
	}

	private boolean getNoti(Context context) {
		// The setting named "1" decides whether the notification is shown at all.
		return settingManager.getSettingFromName("1");
	}

	private boolean getTraffic(Context context) {
		return true;
	}

	private boolean getHarass(Context context) {
		// The setting named "3" decides whether the harass section is visible.
		return SettingManager.getInstance(context).getSettingFromName("3");
	}

	/**
	 * @return Android系统可用流量
	 */
	private long getMonthRemained() {
		// Used is the manager's month count plus an adjustment. With total 1000 and used 300 the
		// result is 700. With used 1200 the result stays 0, because only the >= branch subtracts.
		// With total 0 the result is -1.
		long monthTotal = NetTrafficUtil.getMonthTotal(context);
		long monthUsed = NetTrafficManager.getInstance().getMonthUsed() + NetTrafficUtil.getMonthUsedAdjust(context);

		long monthRemained = 0L;

		if (monthTotal == 0) {
			monthRemained = -1L;
		} else if (monthTotal >= monthUsed) {
			monthRemained = monthTotal - monthUsed;
		}

		return monthRemained;
	}

	private int getMonthUsedPercent() {
		long monthTotal = NetTrafficUtil.getMonthTotal(context);
		long monthUsed = NetTrafficManager.getInstance().getMonthUsed() + NetTrafficUtil.getMonthUsedAdjust(context);
		// Total 1000 and used 250 gives 25; used above total gives 100; total 0 gives 0. Dividing
		// as double avoids truncating to 0 before scaling.
		return monthTotal == 0 ? 0 : (monthTotal < monthUsed ? 100 : (int) ((double) monthUsed / monthTotal * 100.0D));
	}

	private long getTodayUsed() {
		return NetTrafficManager.getInstance().getTodayUsed();
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg != null)
			switch (msg.what) {
			case 0:
				showNotification(0);
				break;
			case 1:
				showNotification(1);
				break;
			case 2:
				showNotification(2);
				break;
			}
		// Returning false makes the Handler also call its own handleMessage after this one.
		return false;
	}

	/**
	 * Same path as onHarassChangeListener: only the harass section is refreshed.
	 */
	public void onDBChangeListener() {
		Message msg = new Message();
		msg.what = 1;
		msg.setTarget(handler);
		handler.sendMessage(msg);
	}

	@Override
	public void onNotificationListener(int t) {
		// The model's value becomes what directly, so only 0, 1 or 2 lead to a refresh; other
		// values are ignored by handleMessage.
		Message msg = new Message();
		msg.what = t;
		msg.setTarget(handler);
		handler.sendMessage(msg);
	}
}
