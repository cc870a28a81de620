package com.talvirio.privacyprotection.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;

import com.talvirio.privacyprotection.util.harassblock.CursorManager;
import com.talvirio.privacyprotection.util.harassblock.SMSInterceptFilter;
import com.talvirio.privacyprotection.util.setting.SettingManager;

/**
 * Not a receiver itself; a real BroadcastReceiver hands over its intent and itself so this class
 * can abort the broadcast.
 */
public class SMSReceiver {
	public final static String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private static SMSReceiver sInstance = new SMSReceiver();
	private static final String SPNAME = "17vee_safe";
	private SharedPreferences spSettings = null;
	private CursorManager cursorManager;

	private SMSReceiver() {
	}

	public static SMSReceiver getInstance() {
		return sInstance;
	}

	/**
	 * Settings and cursor manager are reloaded on each call because the shared instance outlives
	 * any one context.
	 */
	public void onReceive(Context context, BroadcastReceiver receiver, Intent intent) {
		spSettings = context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
		cursorManager = CursorManager.getInstance(context);
		// When switch "3" is off, no message is recorded or aborted.
		boolean appSwitch = SettingManager.getInstance(context).getSettingFromName("3"); // 短信拦截总开关
		if (!appSwitch) {
			return;
		}
		if (intent.getAction().equals(SMS_RECEIVED_ACTION)) {
			SmsMessage[] messages = null;
			Bundle bundle = intent.getExtras();
			if (null != bundle) {
				// Each PDU becomes its own SmsMessage, so a long text split into parts is judged
				// part by part.
				Object[] pdus = (Object[]) bundle.get("pdus");
				messages = new SmsMessage[pdus.length];
				for (int i = 0; i < pdus.length; i++) {
					messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
				}
				// return 结束对剩余短信的处理，break 继续处理下一条
				for (SmsMessage currentMessage : messages) {
					String number = currentMessage.getDisplayOriginatingAddress();

					boolean isInWhiteList = cursorManager.hasExist(1, number); // 白名单
					boolean isInBlacklist = cursorManager.hasExist(0, number); // 黑名单
					boolean isInContacts = isInContacts(context, number); // 通讯录
					boolean isMobileNumber = isMobileNumber(number);
					// Mode defaults to 0 when never set; values 0 to 5 have their own rules and
					// anything else uses default.
					int mode = spSettings.getInt("cutmodel", 0);
					switch (mode) {
						case 0:
							if (!isInWhiteList && !isInContacts) { // 不在白名单和通讯录里
								if (isInBlacklist) { 
									addSMSSpam(context, currentMessage);
									// abortBroadcast stops delivery to lower-priority receivers
									// only when the broadcast is ordered.
									receiver.abortBroadcast();
								} else if (SMSInterceptFilter.isSMSSpam(context,
									currentMessage.getDisplayMessageBody())) { // 拦截关键字
									receiver.abortBroadcast();
									addSMSSpam(context, currentMessage);
								} else if (isMobileNumber || currentMessage.getDisplayOriginatingAddress().length() == 5) {
									return;
								}
							} else {
								return;
							}
							break;
						case 1:
							if (isInBlacklist) {  // 拦截黑名单
								addSMSSpam(context, currentMessage);
								receiver.abortBroadcast();
							} else {
								return;
							}
							break;
						case 2: // 拦截非通讯录
							if (!isInContacts) {
								addSMSSpam(context, currentMessage);
								receiver.abortBroadcast();
							} else {
								return;
							}
							break;
						case 3: // 拦截白名单之外的所有
							if (!isInWhiteList) {
								addSMSSpam(context, currentMessage);
								receiver.abortBroadcast();
							} else {
								return;
							}
							break;
						case 4: // 拦截所有短信
							addSMSSpam(context, currentMessage);
							receiver.abortBroadcast();
							break;
						case 5: // 自定义
							// Each safe_userplan flag false means matching senders are blocked;
							// true means they are let through immediately.
							if (!spSettings.getBoolean("safe_userplan_0", false)) { // 白名单
								if (isInWhiteList) {
									addSMSSpam(context, currentMessage);
									receiver.abortBroadcast();
									return;
								}
							} else {
								if (isInWhiteList) {
									return;
								}
							}

							// Checks run in the order whitelist, blacklist, contacts, keyword,
							// non-contacts, so the first matching rule decides.
							if (!spSettings.getBoolean("safe_userplan_1", false)) {// 黑名单
								if (isInBlacklist) {
									addSMSSpam(context, currentMessage);
									receiver.abortBroadcast();
									return;
								}
							} else {
								if (isInBlacklist) {
									return;
								}
							}

							if (!spSettings.getBoolean("safe_userplan_2", false)) { // 通讯录
								if (isInContacts) {
									addSMSSpam(context, currentMessage);
									receiver.abortBroadcast();
									return;
								}
							} else {
								if (isInContacts) {
									return;
								}
							}
							// 包含拦截
							if (!spSettings.getBoolean("safe_userplan_4", false)) {
								if (SMSInterceptFilter.isSMSSpam(context,
									currentMessage.getDisplayMessageBody())) {
									receiver.abortBroadcast();
									addSMSSpam(context, currentMessage);
									return;
								}
							}

							// 拦截不在通讯录内的短信
							if (!spSettings.getBoolean("safe_userplan_6", false)) {
								if (!isInContacts) {
									addSMSSpam(context, currentMessage);
									receiver.abortBroadcast();
									return;
								}
							} else {// 接收所有不在通讯录内的短信
								if (!isInContacts) {
									return;
								}
							}
							break;

						default:
							// Like mode 0, but without the contacts exemption and the "+" or
							// five-character check.
							if (!isInWhiteList) {
								if (isInBlacklist) {
									addSMSSpam(context, currentMessage);
									receiver.abortBroadcast();
								} else if (SMSInterceptFilter.isSMSSpam(context,
									currentMessage.getDisplayMessageBody())) {
									receiver.abortBroadcast();
									addSMSSpam(context, currentMessage);
								} else {
									return;
								}
							} else {
								return;
							}
							break;
					}
				}
			}
		}

	}


	/**
	 * True only for numbers starting with "+"; the remaining characters are not checked.
	 */
	public boolean isMobileNumber(String number) {
		if (number.startsWith("+")) {
			return true;
		}
		return false;
	}

	/**
	 * Exact string match on the stored number, so the same number written in another format is not
	 * found.
	 */
	public boolean isInContacts(Context context, String number) { // 当前电话号码是否存在联系人中
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, // 查询联系人的url
			null,
			ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", // 查询的条件
			new String[]{number}, // 当前查询的电话号码
			null);
		boolean isExist = cursor.getCount() > 0;
		cursor.close();
		return isExist;
	}

	/**
	 * Records the message through the cursor manager; aborting delivery is left to the caller.
	 */
	public void addSMSSpam(Context context, SmsMessage message) {
		cursorManager.addSMS(message);
	}
}
