/*
 * Reads the newest inbox SMS from one fixed sender on a background thread, takes the first run of
 * digits from its body and delivers it to the caller's Handler as a GET_SMS_INFO_DATA message. The
 * Activity performs the content query and the Handler receives the result, so both must be passed
 * to the constructor before asyncReadSmsContent is called.
 */
package com.talnodex.user.register;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 获取短信内容中验证码信息的辅助类
 * 
 * 
 */
public class SmsContentFetcher {

	private final static String STATSMS_ICBC = "10690420226141";// 验证码短信的发送号码
	public final static String SMS_URI_INBOX = "content://sms/inbox";// 该消息为收件箱的消息
	private Activity activity = null;
	public final static int GET_SMS_INFO_DATA = 0x60061;
	private Handler mHandler;

	public SmsContentFetcher(Activity activity, Handler mHandler) {
		this.activity = activity;
		this.mHandler = mHandler;
	}

	/**
	 * 
	 * 功能描述：获取短信内容和验证码信息
	 * 
	 * 
	 */
	public void asyncReadSmsContent() {
		// The query and parsing run off the calling thread; the result reaches the caller only
		// through mHandler, with msg.obj holding the code or, if anything throws, whatever SMS
		// body had been read so far, possibly empty.
		new Thread() {
			@Override
			public void run() {
				Message msg = mHandler.obtainMessage();
				msg.what = GET_SMS_INFO_DATA;
				Uri inboxUri = Uri.parse(SMS_URI_INBOX);
				String sms = "";
				try {
					sms = getSmsInfo(inboxUri);
					msg.obj = getIdentifyCode(sms);
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					msg.obj = sms;
					mHandler.sendMessage(msg);
				}

			}
		}.start();
	}

	/**
	 * 功能描述：读取验证码信息
	 * 
	 * @param sms
	 */
	public String getIdentifyCode(String sms) {
		String identifyCode = "";
		// Every maximal digit run is collected in order but only the first is returned; a body
		// like "code 4821, valid 5 min" yields 4821, and a body with no digits yields null.
		Pattern p = Pattern.compile("(\\d+)");
		Matcher m = p.matcher(sms);
		int number = 0;
		String[] temp = new String[1024];
		while (m.find()) {
			temp[number] = m.group();
			number++;
		}
		Log.i("Test", "根据短信内容,获取验证码信息..." + sms);
		identifyCode = temp[0];
		return identifyCode;
	}

	/**
	 * 
	 * 功能描述：获取短信息的内容信息
	 * 
	 * @param uri
	 * @return 返回短信息的内容
	 */
	private String getSmsInfo(Uri uri) {
		String smsContent = "";
		String[] projection = new String[] { "_id", "address", "person",
				"body", "date", "type" };
		// Rows are sorted by date descending, so the first matching row is the newest message.
		Cursor cursor = this.activity.managedQuery(uri,
				projection, null, null, "date desc");
		cursor.getColumnIndex("person");
		int phoneNumberColumn = cursor.getColumnIndex("address");
		int smsbodyColumn = cursor.getColumnIndex("body");
		cursor.getColumnIndex("date");
		int typeColumn = cursor.getColumnIndex("type");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String phoneNumber = cursor.getString(phoneNumberColumn);
				String type = cursor.getString(typeColumn);
				// Type "1" marks a received message; the loop stops at the newest one from the
				// expected sender, and an empty string is returned when none matches.
				if ("1".equals(type) && STATSMS_ICBC.equals(phoneNumber)) {
					smsContent = cursor.getString(smsbodyColumn);
					break;
				}
			}
			// managedQuery ties the cursor to the activity; it is closed explicitly here only on
			// API levels below 14.
			if (Build.VERSION.SDK_INT < 14)
				cursor.close();
		}
		Log.i("Test", "短信内容:" + smsContent);
		return smsContent;
	}
}
