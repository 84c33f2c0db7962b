/*
 * Syncs the warning table from the server and turns its rows into WaringLocationBean items with
 * reply details and counts. syncIssueWaring checks the network first. On a successful sync it sets
 * the FIRST_WARING_ISSUE_LIST preference, reads the rows through getDataFromDB and posts them to
 * the handler; a failure or missing network posts only a status code. getDataFromDB keeps rows
 * with noticeType "2", attaches each row's reply records matched by codeId, and fills names from
 * the organization table through getName. The three update-time methods return the newest numeric
 * serverTime from the same table, formatted for display.
 */
package com.talnodex.userdefined.warings;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.talnodex.sync.Synchronization;
import com.talnodex.sync.SynchronizedListener;
import com.talnodex.util.DeviceTools;
import com.talnodex.util.db.DbOperator;
import com.talnodex.util.db.SharedPreferenceTools;

import java.util.ArrayList;

/**
 * 预警施策数据接口类
 */
public class WaringLocationDataManager {
	private static final String ISSUEWARINGTB = "ixnofen_issue_waring_tb";
	private static final String ISSUEREPLY = "ixnofen_issue_waring_reply_tb";
	private static final String ORGANIZATION = "v30_md_organization";
	private Context context;
	private DbOperator instance;
	/**
	 * Values of Message.what posted to the handler given in the constructor.
	 */
	public static final int SYNC_DATA_SUCCESS = 0x100010;
	public static final int SYNC_DATA_FIRST = 0x100014;
	public static final int SYNC_DATA_ERROR = 0x100012;
	public static final int SYNC_DATA_TIMEOUT = 0x100011;
	public static final int SYNC_DATA_NONET = 0x100013;
	private Handler handler;
	protected static final String TAG = "WaringLocationDataManager";

	public WaringLocationDataManager(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		instance = DbOperator.getInstance(context);
	}

	/**
	 * 同步预警施策数据，结果通过handler发送
	 */
	public void syncIssueWaring() {
		Log.i(TAG, "issueWaring 开始同步数据");
		// Without a network no sync is attempted, and only SYNC_DATA_NONET is sent.
		boolean isNetEable = DeviceTools.isNetworkAvailable(context);
		if (isNetEable) {
			Synchronization synchronization = new Synchronization(context);
			synchronization.syncTables(ISSUEWARINGTB,
					new SynchronizedListener() {

						@Override
						public void syncSuccess() {
							// getDataFromDB runs inside the success callback before sending, so
							// the handler receives the freshly synced list as message.obj.
							Message message = handler.obtainMessage();
							SharedPreferenceTools
									.getInstance(context)
									.setBoolean(
											"FIRST_WARING_ISSUE_LIST",
											true);
							message.what = SYNC_DATA_SUCCESS;
							message.obj = getDataFromDB();
							handler.sendMessage(message);
						}

						@Override
						public void syncFailure() {
							Message message = handler.obtainMessage();
							message.what = SYNC_DATA_ERROR;
							handler.sendMessage(message);
						}

					});
		} else {
			Message message = new Message();
			message.what = SYNC_DATA_NONET;
			handler.sendMessage(message);
		}
	}

	/**
	 * 从数据库获取已发出的预警施策数据
	 * 
	 * @return
	 */
	public ArrayList<WaringLocationBean> getDataFromDB() {

		// Ordered by renderTime descending, so the returned list runs newest first.
		Cursor cursor = instance.query(ISSUEWARINGTB, new String[] { "_id",
				"titleType", "renderTime", "responseType", "content",
				"deviceId", "pointType", "name", "code", "personNum",
				"noticeType", "codeId" }, null, null, null, null,
				"renderTime desc");
		ArrayList<WaringLocationBean> list = new ArrayList<WaringLocationBean>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String titleType, renderTime, responseType, content, deviceId, code, codeId, name, personNum, noticeType, pointType;

				noticeType = cursor.getString(cursor
						.getColumnIndex("noticeType"));
				// Rows whose noticeType is not "2" produce no item.
				if ("2".equals(noticeType)) {
					codeId = cursor.getString(cursor.getColumnIndex("codeId"));
					titleType = cursor.getString(cursor
							.getColumnIndex("titleType"));
					renderTime = cursor.getString(cursor
							.getColumnIndex("renderTime"));
					responseType = cursor.getString(cursor
							.getColumnIndex("responseType"));
					content = cursor.getString(cursor.getColumnIndex("content"));
					deviceId = cursor
							.getString(cursor.getColumnIndex("deviceId"));
					pointType = cursor.getString(cursor
							.getColumnIndex("pointType"));
					code = cursor.getString(cursor.getColumnIndex("code"));
					name = this.getName(code);
					WaringLocationBean locationItem = new WaringLocationBean();
					// 通过回复表来显示相关信息
					Cursor reply_cursor = instance.query(ISSUEREPLY,
							new String[] { "_id", "code", "replyContent",
									"unRead", "unReply", "isReceiver",
									"unReadFlag", "renderTime", "codeId" },
							"codeId=?", new String[] { codeId }, null, null,
							null);
					if (reply_cursor != null) {
						ArrayList<ReplyContentBean> replyList = new ArrayList<ReplyContentBean>();
						while (reply_cursor.moveToNext()) {
							String code_reply, replyContent_reply, unRead_reply, unReply_reply, unReadFlag_reply, renderTime_reply, codeId_reply;
							code_reply = reply_cursor.getString(reply_cursor
									.getColumnIndex("code"));
							String name_reply = getName(code_reply);
							replyContent_reply = reply_cursor
									.getString(reply_cursor
											.getColumnIndex("replyContent"));
							unRead_reply = reply_cursor
									.getString(reply_cursor
											.getColumnIndex("unRead"));
							unReply_reply = reply_cursor
									.getString(reply_cursor
											.getColumnIndex("unReply"));

							unReadFlag_reply = reply_cursor
									.getString(reply_cursor
											.getColumnIndex("unReadFlag"));
							renderTime_reply = reply_cursor
									.getString(reply_cursor
											.getColumnIndex("renderTime"));
							codeId_reply = reply_cursor
									.getString(reply_cursor
											.getColumnIndex("codeId"));
							ReplyContentBean replyItem = new ReplyContentBean();
							replyItem.setCode(code_reply);
							replyItem.setName(name_reply);
							replyItem.setReplyContent(replyContent_reply);
							replyItem.setUnRead(unRead_reply);
							replyItem.setUnReplyFlag(unReply_reply);
							replyItem.setUnReadBaseFlag(unReadFlag_reply);
							replyItem.setRenderTime(renderTime_reply);
							replyItem.setId(codeId_reply);
							replyList.add(replyItem);
							// The same list object is set on each pass, so after the loop the item
							// holds every reply. With no reply rows the item's list is never set,
							// which is why the counting below checks for null.
							locationItem.setList(replyList);
						}

						reply_cursor.close();

					}
					// replyNum counts replies that have content and unReadFlag "0"; replyGuyNum
					// counts every reply that has content.
					int replyNum = 0;
					int replyGuyNum = 0;
					int unReadGuyNum = 0;
					int unReadBaseNum = 0;
					ArrayList<ReplyContentBean> locations = locationItem.getList();
					if (locations != null && locations.size() > 0) {
						for (ReplyContentBean replyContentBean : locations) {
							if (!TextUtils.isEmpty(replyContentBean.getReplyContent())) {// 有内容回复
								if ("0".equals(replyContentBean.getUnReadBaseFlag())) {
									replyNum++;
								}
							}

							if (!TextUtils.isEmpty(replyContentBean.getReplyContent())) {// 上报
								replyGuyNum++;
							}
						}
					}
					// 转义单引号，避免拼接SQL时被注入
					String codeIdSql = codeId == null ? null : codeId.replace("'", "''");
					// personNum is the total number of reply rows for this warning, one per
					// recipient row.
					personNum = String.valueOf(instance
							.getCounts("select count(*) from "
									+ ISSUEREPLY
									+ " where codeId='"
									+ codeIdSql + "'"));
					// Rows where unReply is "0" and unRead is "1".
					int unReplyButReadNum = instance.getCounts("select count(*) from "
							+ ISSUEREPLY
							+ " where unReply='0' and unRead='1' and codeId='"
							+ codeIdSql + "'");
					// Rows with non-empty reply content whose unReadFlag is still "0".
					unReadBaseNum = instance.getCounts("select count(*) from "
							+ ISSUEREPLY
							+ " where unReadFlag='0' and replyContent not null and replyContent is not '' and codeId='"
							+ codeIdSql + "'");

					// Example: 10 reply rows, 4 with content and 3 marked read-but-unreplied give
					// 10 - 4 - 3 = 3.
					unReadGuyNum = Integer.parseInt(personNum) - replyGuyNum
							- unReplyButReadNum;
					locationItem.setUnReadNum(String.valueOf(unReadGuyNum));
					locationItem.setUnReplybutReadNum(String.valueOf((unReplyButReadNum)));
					// ReplyPersonNum receives replyNum, and ReplyNum receives replyGuyNum.
					locationItem.setReplyPersonNum(String.valueOf(replyNum));
					locationItem.setUnReadShowNum(String.valueOf(unReadBaseNum));
					locationItem.setReplyNum(String.valueOf(replyGuyNum));
					locationItem.setId(codeId);
					locationItem.setTitleType(titleType);
					locationItem.setRenderTime(renderTime);
					locationItem.setResponseType(responseType);
					locationItem.setContent(content);
					locationItem.setDeviceId(deviceId);
					locationItem.setPointType(pointType);
					locationItem.setName(name);
					locationItem.setPersonNum(personNum);
					list.add(locationItem);
				}
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * 从组织结构表中查询相应接收人／发送人的名字
	 * 
	 * @param code
	 * @return
	 */
	private String getName(String code) {
		String name = "";
		if (TextUtils.isEmpty(code)) {
			return name;
		}
		Cursor cursor_organization = instance.query(ORGANIZATION, new String[] {
				"name" }, "code=?", new String[] { code }, null,
				null, null);
		if (cursor_organization != null && cursor_organization.moveToFirst()) {

			name = cursor_organization.getString(cursor_organization
					.getColumnIndex("name"));
			cursor_organization.close();
		} else {
			cursor_organization.close();
			name = "";
		}

		return name;
	}

	// 最后一次同步的时间，从施策列表中查询
	public String getUpdateTime() {
		Cursor cursor = instance.query(ISSUEWARINGTB, new String[] { "serverTime" }, "noticeType=?" , new String[]{"2"}, null, null,
				"renderTime desc");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String updateTime = cursor.getString(cursor.getColumnIndex("serverTime"));
				if (!TextUtils.isEmpty(updateTime) && DeviceTools.isNum(updateTime)) {
					cursor.close();
					return DeviceTools.format(updateTime, "MM月dd日 HH:mm");
				}
			}
			cursor.close();
		}
		return "";
	}
	/**
	 * 从施策列表中查询
	 * 
	 * @return
	 */
	public String getUpdateTimeForReceiver() {
		Cursor cursor = instance.query(ISSUEWARINGTB, new String[] { "serverTime" }, "noticeType=?" , new String[]{"1"} , null,
				null, "renderTime desc");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String updateTime = cursor.getString(cursor.getColumnIndex("serverTime"));
				if (!TextUtils.isEmpty(updateTime) && DeviceTools.isNum(updateTime)) {
					cursor.close();
					return DeviceTools.format(updateTime, "MM月dd日 HH:mm");
				}
			}
			cursor.close();
		}
		return "";
	}
	// 最后一次同步的时间，从施策列表中查询
	public String getUpdateTimeByType(String type) {
		String updateTime = null;
				String updateTime_type ;
				String titleType ;
		Cursor cursor = instance.query(ISSUEWARINGTB, new String[] { "serverTime", "titleType" }, null, null, null, null,
				"renderTime desc");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Column indexes 0 and 1 follow the order of the projection above.
				updateTime_type= cursor.getString(0);
				 titleType= cursor.getString(1);
				if ("0".equals(type)) {
					if (titleType.contains("定位")
							&& !TextUtils.isEmpty(updateTime_type)
							&& DeviceTools.isNum(updateTime_type)) {
						cursor.close();
						updateTime = DeviceTools.format(updateTime_type,
								"MM-dd HH:mm");
						return updateTime;
					}
				} else if ("1".equals(type)) {
					if (titleType.contains("拜访")
							&& !TextUtils.isEmpty(updateTime_type)
							&& DeviceTools.isNum(updateTime_type)) {
						cursor.close();
						updateTime = DeviceTools.format(updateTime_type,
								"MM-dd HH:mm");
						return updateTime;
					}
				}
			}
			cursor.close();
		}
		return updateTime;
	}
}
