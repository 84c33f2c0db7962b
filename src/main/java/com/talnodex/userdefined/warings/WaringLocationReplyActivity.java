/*
 * onCreate fills the views from the WaringReceiverItem in the extra "locationReplyItem", locks the
 * input when a reply is already present, and flags the warning read. A send then writes in order:
 * the offline reply row, the user's receiver row in the reply table, and a queued JSON answer.
 * After that the screen closes with RESULT_OK.
 */
package com.talnodex.userdefined.warings;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnodex.config.AppConfig;
import com.talnodex.config.ModulsId;
import com.talnodex.http.RequestParams;
import com.talnodex.remote.OfflineUploader;
import com.talnodex.sales.R;
import com.talnodex.userdefined.warings.entity.WaringReceiverItem;
import com.talnodex.util.db.DbOperator;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;
import com.talnodex.util.db.SharedPreferenceTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A warning the user received: shows it, marks it read, and takes the user's reply, which is kept
 * in ixnofen_issue_waring_reply_offline_tb and sent (queued like the warning itself) to the server
 * as an answer (noticeType 2) to the warning's sender.
 */
public class WaringLocationReplyActivity extends Activity implements View.OnClickListener {

	private WaringReceiverItem item;
	private EditText replyEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waring_location_reply_activity);
		// Everything below uses item without checks, so a missing extra ends the screen before any
		// view is touched.
		item = (WaringReceiverItem) getIntent().getSerializableExtra("locationReplyItem");
		if (item == null) {
			finish();
			return;
		}
		((TextView) findViewById(R.id.top_activity_name)).setText(item.getTypeName());
		((TextView) findViewById(R.id.waring_reply_title)).setText(item.getTitle());
		// the time as the inbox list shows it: milliseconds as "MM-dd HH:mm", other text as it is
		boolean millis = !TextUtils.isEmpty(item.getTime()) && NetworkUtil2.isNumber(item.getTime());
		((TextView) findViewById(R.id.waring_reply_time)).setText(millis ? NetworkUtil2.formatDate(item.getTime(), "MM-dd HH:mm") : item.getTime());
		((TextView) findViewById(R.id.waring_reply_content)).setText(item.getContent());
		replyEdit = (EditText) findViewById(R.id.waring_reply_edit);
		findViewById(R.id.top_left_text).setOnClickListener(this);
		findViewById(R.id.waring_reply_send).setOnClickListener(this);
		// A stored reply is shown read-only and the send button is hidden, so the send branch
		// cannot run again for it.
		if (!TextUtils.isEmpty(item.getReply())) {
			replyEdit.setText(item.getReply());
			replyEdit.setEnabled(false);
			findViewById(R.id.waring_reply_send).setVisibility(View.GONE);
		}
		// Runs on every open, even for a warning already read; the row is matched by codeId equal
		// to the item id.
		ContentValues read = new ContentValues();
		read.put("unReadFlag", "1");
		DbOperator.getInstance(this).updateSql("ixnofen_issue_waring_tb", read, "codeId=?", new String[] { item.getId() });
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.top_left_text) {
			finish();
		} else if (v.getId() == R.id.waring_reply_send) {
			// Trimmed first, so whitespace alone counts as empty; then only a toast is shown and
			// nothing is written.
			String reply = replyEdit.getText().toString().trim();
			if (reply.length() == 0) {
				Toast.makeText(this, "请输入回复内容", Toast.LENGTH_SHORT).show();
				return;
			}
			// One millisecond timestamp as text, used as the reply's renderTime.
			String now = String.valueOf(System.currentTimeMillis());
			ContentValues cv = new ContentValues();
			cv.put("codeId", item.getId());
			// The sender is the employee code cached in shared preferences; receiverCodes is the
			// item's code, the person the answer goes to.
			cv.put("code", SharedPreferenceTools.getInstance(this).getCache("employeeCode"));
			cv.put("receiverCodes", item.getCode());
			cv.put("replyContent", reply);
			cv.put("renderTime", now);
			cv.put("off_line_identification", "-1");
			new WaringReplyContentManager(this).insert(cv);
			// Only the row where this user is receiver (isReceiver '1') gets unRead and unReply
			// set to "1" and the reply text.
			ContentValues replied = new ContentValues();
			replied.put("unRead", "1");
			replied.put("unReply", "1");
			replied.put("replyContent", reply);
			DbOperator.getInstance(this).updateSql("ixnofen_issue_waring_reply_tb", replied,
					"codeId=? and isReceiver='1'", new String[] { item.getId() });
			// For reply "ok" to warning id "42" with code "E7" this builds
			// {"type":"warningSender","noticeType":2,"id":"42","deviceId":…,"content":"ok","data":[{"code":"E7","isReceiver":0}]}.
			JSONObject answer = new JSONObject();
			try {
				answer.put("type", "warningSender").put("noticeType", 2).put("id", item.getId())
						.put("deviceId", UserSession.getDeviceId(this)).put("content", reply)
						.put("data", new JSONArray().put(new JSONObject().put("code", item.getCode()).put("isReceiver", 0)));
			} catch (JSONException e) {
				// If a put throws, the object keeps the fields added so far and is still uploaded
				// below.
				e.printStackTrace();
			}
			// The whole answer goes as the single form field downlinkReqStr, under the module id
			// WARING_REPLY.
			new OfflineUploader(this).upload(AppConfig.getUploadUrl(), ModulsId.WARING_REPLY,
					new RequestParams("downlinkReqStr", answer.toString()));
			// Leaving through the top-left text finishes without a result, so only a sent reply
			// returns RESULT_OK.
			setResult(RESULT_OK);
			finish();
		}
	}
}
