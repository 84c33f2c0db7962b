/*
 * Builds the Android views for reminder cards in a feed. getCardView picks one builder for each
 * RemindData subtype, and each builder either inflates its layout or reuses the recycled
 * convertView, fills it from the data, and wires click handlers that open activities, submit
 * approvals or record attendance. The attendance builders share one flow: a tap asks the hosting
 * context, cast to ImSessionHost, for an ImSessionInfo. saveAttendRemind then stores a new
 * reminder record through DataCenter, recordCheckIn stores the attendance through
 * AttendanceManager, and updateAttendCard redraws the card in place. The builders tell today's
 * card from a past card by comparing the data date with DateUtil.startOfDay of the current time,
 * so data dates must be exact start-of-day millis. All members are static and there are no fields;
 * listeners work only from captured final locals.
 */
package com.talnodex.DataCenter.card;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnodex.DataCenter.DataCenter;
import com.talnodex.DataCenter.DataModel.ActivityRemindData;
import com.talnodex.DataCenter.DataModel.ApproveRemindData;
import com.talnodex.DataCenter.DataModel.AttendOutRemindData;
import com.talnodex.DataCenter.DataModel.AttendRemindData;
import com.talnodex.DataCenter.DataModel.RemindData;
import com.talnodex.DataCenter.DataModel.VisitNotCompleteData;
import com.talnodex.DataCenter.DataModel.VisitRemindData;
import com.talnodex.DataCenter.DataModel.VisitTomorrowNoPlanData;
import com.talnodex.adapter.VisitPlanAdapter;
import com.talnodex.activity.ApproveDetailActivity;
import com.talnodex.activity.AttendanceManageActivity;
import com.talnodex.activity.IMSecActivity;
import com.talnodex.activity.TempCustomerActivity;
import com.talnodex.application.SOSApplication;
import com.talnodex.customer.view.ListViewInScrollView;
import com.talnodex.entity.VisitEntity;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.handler.ApplyDataCleaner;
import com.talnodex.handler.ApproveUploader;
import com.talnodex.handler.AttendanceManager;
import com.talnodex.handler.VisitDataManager;
import com.talnodex.handler.VisitHandler;
import com.talnodex.im.session.ImCallback;
import com.talnodex.im.session.ImSessionHost;
import com.talnodex.im.session.ImSessionInfo;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.messages.ApplyBean;
import com.talnodex.messages.ApproveBean;
import com.talnodex.plugin.PluginManager;
import com.talnodex.sales.R;
import com.talnodex.util.DateUtil;
import com.talnodex.util.IMHelper;
import com.talnodex.util.NetworkUtil2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 工作动态卡片
 */
public class RemindCardView extends BaseRemindCard
{

	/**
	 * Dispatches on the runtime type of data, and the first matching instanceof branch wins, so
	 * the order matters if one data class extends another. Null data yields null. A data type with
	 * no branch gets convertView back untouched, and that may itself be null. A null return from a
	 * builder passes straight through; the approval builder returns null when no apply record is
	 * found.
	 */
	public static View getCardView(final Context context, View convertView, RemindData data)
	{
		View view = convertView;
		if (null == data)
		{
			view = null;
		}
		else if (data instanceof AttendRemindData)
		{
			view = getAttendCardView(context, convertView, (AttendRemindData) data);
		}
		else if (data instanceof ApproveRemindData)
		{
			view = getApproveCardView(context, convertView, (ApproveRemindData) data);
		}
		else if (data instanceof VisitRemindData)
		{
			view = getVisitPlanCardView(context, convertView, (VisitRemindData) data);
		}
		else if (data instanceof VisitTomorrowNoPlanData)
		{
			view = getTomorrowNoPlanCardView(context, convertView, (VisitTomorrowNoPlanData) data);
		}
		else if (data instanceof AttendOutRemindData)
		{
			view = getAttendOutCardView(context, convertView, (AttendOutRemindData) data);
		}
		else if (data instanceof VisitNotCompleteData)
		{
			view = getVisitNotCompleteCardView(context, convertView, (VisitNotCompleteData) data);
		}
		else if (data instanceof ActivityRemindData) { return getActivityCardView(context, convertView, (ActivityRemindData) data); }
		return view;
	}

	/**
	 * Fills the check-in card, which ends in one of three states. Today and already checked in
	 * shows the time with the buttons hidden. Today and not checked in shows a detail tip and
	 * attaches check-in and photo handlers. A past day shows only the result text. The context
	 * must implement ImSessionHost, because both the missing photo/address fallback and the button
	 * handlers cast it.
	 */
	private static View getAttendCardView(final Context context, View convertView, final AttendRemindData data)
	{
		Logger.log("RemindCardView", "getAttendanceCardView" + data.isHasAttended());
		// A fresh view is inflated first and then replaced when a recycled one is given, so a
		// recycled view keeps any text and visibility from its previous bind unless a branch below
		// resets it.
		View view = LayoutInflater.from(context).inflate(R.layout.cardview_remind_attendance, null);
		if (convertView != null)
		{
			view = convertView;
		}
		if (view != null)
		{

			long dataDate = data.getDate();
			// date in cardview
			Calendar remindCalendar = Calendar.getInstance();
			remindCalendar.setTimeInMillis(dataDate);
			// Calendar.MONTH is zero-based, hence the +1. A date in March gives 2 + 1 = 3, and
			// with day 5 the header reads 3月5日 上班签到.
			int month = remindCalendar.get(Calendar.MONTH) + 1;
			int day = remindCalendar.get(Calendar.DATE);
			String photoPath = data.getThumbnailPath();
			String addres = data.getAddress();
			final TextView attendText = (TextView) view.findViewById(R.id.attendtext);
			final TextView photoText = (TextView) view.findViewById(R.id.phototext);
			final TextView datetext = (TextView) view.findViewById(R.id.datetext);
			final ImageView backgroundimagview = (ImageView) view.findViewById(R.id.contentView);

			final TextView addrextext = (TextView) view.findViewById(R.id.address);
			final TextView tiptext = (TextView) view.findViewById(R.id.tiptext);
			// If either the photo or the address is missing, both are taken from the host's
			// current session info, so a stored address is replaced even when only the photo is
			// empty.
			if (TextUtils.isEmpty(photoPath) || TextUtils.isEmpty(addres))
			{
				ImSessionHost sessionHost = (ImSessionHost) context;
				ImSessionInfo sessionInfo = sessionHost.getSessionInfo();
				photoPath = sessionInfo.getPhotoPath();
				addres = sessionInfo.getAddress();
			}
			if (TextUtils.isEmpty(photoPath))
			{
				backgroundimagview.setImageResource(R.drawable.location_default);
			}
			else
			{
				// Parsing or loading the stored path may throw; any exception falls back to the
				// default location image so the card still renders.
				try
				{
					backgroundimagview.setImageURI(Uri.parse(photoPath));
				}catch(Exception e)
				{
					backgroundimagview.setImageResource(R.drawable.location_default);
					e.printStackTrace();
				}
			}
			if (TextUtils.isEmpty(addres))
			{
				// An empty address shows a "locating..." placeholder instead of a blank line.
				addrextext.setText("定位中...");
			}
			else
			{
				addrextext.setText(addres);
			}
			// 照片点击，跳转到考勤管理界面
			backgroundimagview.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View arg0)
				{
					UserTrackLogger.recordTitleClick("kpkq");
					Intent intent = new Intent();
					intent.setClass(context, AttendanceManageActivity.class);
					context.startActivity(intent);
				}
			});

			String dateText = month + "月" + day + "日 上班签到";
			datetext.setText(dateText);

			// Today is recognized only by exact equality with the start of the current day, so a
			// data date stored with any time-of-day part falls into the past-day branch below.
			long todayDate = DateUtil.startOfDay(Calendar.getInstance());
			if (dataDate == todayDate)
			{

				if (data.isHasAttended())
				{
					// 今日已经打过卡
					remindCalendar.setTimeInMillis(data.getAttendTime());

					int hour = remindCalendar.get(Calendar.HOUR_OF_DAY);
					int min = remindCalendar.get(Calendar.MINUTE);
					String hourstr = "";
					String minstr = "";
					// Manual zero padding produces HH:mm. For example, 9:05 becomes 09:05, and the
					// tip reads 09:05 已签到 (checked in).
					if (hour < 10)
					{
						hourstr = "0" + hour;
					}
					else
					{
						hourstr = hour + "";
					}
					if (min < 10)
					{
						minstr = "0" + min;
					}
					else
					{
						minstr = min + "";
					}
					String timestr = hourstr + ":" + minstr + " 已签到";
					tiptext.setText(timestr);
					tiptext.setVisibility(View.VISIBLE);
					photoText.setVisibility(View.INVISIBLE);
					photoText.setVisibility(View.INVISIBLE);
					attendText.setVisibility(View.INVISIBLE);

				}
				else
				{
					// 今日未打卡
					attendText.setVisibility(View.GONE);
					// Both action buttons are hidden here while the tip invites the user to view
					// details; the click handlers attached below respond only once these buttons
					// are visible again.
					photoText.setVisibility(View.GONE);
					tiptext.setVisibility(View.VISIBLE);
					tiptext.setText("查看详情");
					attendText.setClickable(true);
					photoText.setClickable(true);
					attendText.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View arg0)
						{
							UserTrackLogger.recordTitleClick("kqljqd");
							ImSessionHost sessionHost = (ImSessionHost) context;
							// The card changes only inside onResult; onCancel leaves the view and
							// the data exactly as they were.
							sessionHost.requestAttend(new ImCallback()
							{
								@Override
								public void onCancel()
								{

								}

								@Override
								public void onResult(Object o)
								{
									// The result object is cast to ImSessionInfo, so any other
									// type throws a ClassCastException here.
									ImSessionInfo sessionInfo = (ImSessionInfo) o;
									// Only data whose sub type is exactly AttendRemindData acts on
									// the result; any other sub type ignores it. getSubType must
									// not return null.
									if (data.getSubType().equals("AttendRemindData"))
									{
										// An expand1 of 1 is what saveAttendRemind writes for a
										// photo-marked record, so the stored thumbnail path is
										// reused for both the new reminder and the attendance
										// entry. Otherwise the reminder takes the session photo
										// and the attendance entry gets an empty photo path.
										if (!TextUtils.isEmpty(data.getExpand1()) && data.getExpand1().equals("1"))
										{
											saveAttendRemind(sessionInfo, true, true, true, data.getThumbnailPath());
											recordCheckIn(context, sessionInfo, true, true, data.getThumbnailPath());
										}
										else
										{
											saveAttendRemind(sessionInfo, false, true, true, "");
											recordCheckIn(context, sessionInfo, false, true, "");
										}
										// The in-memory data is updated too, so a later rebind of
										// this same object shows the checked-in state.
										data.setHasAttended(true);
										data.setAttendTime(Calendar.getInstance().getTimeInMillis());
										// true selects the 已签到 (checked in) wording in
										// updateAttendCard.
										updateAttendCard(sessionInfo, backgroundimagview, attendText, photoText, addrextext, tiptext, true);
									}
								}
							});
						}
					});
					photoText.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View arg0)
						{
							UserTrackLogger.recordTitleClick("kqpz");
							ImSessionHost sessionHost = (ImSessionHost) context;
							// The photo button goes through requestSettings instead of
							// requestAttend. On a result it only stores a reminder that is marked
							// with a photo but not attended. No attendance entry is recorded and
							// the card is not redrawn.
							sessionHost.requestSettings(new ImCallback()
							{
								@Override
								public void onCancel()
								{

								}

								@Override
								public void onResult(Object o)
								{
									ImSessionInfo sessionInfo = (ImSessionInfo) o;
									if (data.getSubType().equals("AttendRemindData"))
									{
										saveAttendRemind(sessionInfo, true, true, false, "");
									}
								}
							});
						}
					});
				}

			}
			else
			{
				// Past-day cards never show the action buttons; they only report the outcome.
				photoText.setVisibility(View.INVISIBLE);
				attendText.setVisibility(View.INVISIBLE);
				tiptext.setVisibility(View.VISIBLE);
				if (data.isHasAttended())
				{
					remindCalendar.setTimeInMillis(data.getAttendTime());
					int hour = remindCalendar.get(Calendar.HOUR_OF_DAY);
					int min = remindCalendar.get(Calendar.MINUTE);
					String hourstr = "";
					String minstr = "";
					if (hour < 10)
					{
						hourstr = "0" + hour;
					}
					else
					{
						hourstr = hour + "";
					}
					if (min < 10)
					{
						minstr = "0" + min;
					}
					else
					{
						minstr = min + "";
					}
					String timestr = hourstr + ":" + minstr + " 已签到";
					tiptext.setText(timestr);
					// Here the address comes straight from the data and overrides the session
					// fallback applied earlier in the bind.
					addrextext.setText(data.getAddress());
				}
				else
				{
					// A past day without a check-in shows the default image and 未签到 (not checked
					// in).
					backgroundimagview.setImageResource(R.drawable.location_default);
					tiptext.setText("未签到");
				}
			}
		}
		return view;
	}
	
	/**
	 * Mirrors getAttendCardView for the check-out card on the same layout. It relabels the two
	 * buttons, uses the 已签退 / 未签退 wording, acts only on the AttendOutRemindData sub type, and
	 * passes false as the check-in flag to saveAttendRemind, recordCheckIn and updateAttendCard,
	 * so every store and redraw is for a check-out.
	 */
	private static View getAttendOutCardView(final Context context, View convertView,
			final AttendOutRemindData data)
	{
		Logger.log("RemindCardView", "getAttendanceOutCardView" + data.isHasAttended());
		View view = LayoutInflater.from(context).inflate(R.layout.cardview_remind_attendance, null);
		if (convertView != null)
		{
			view = convertView;
		}
		if (view != null)
		{

			long dataDate = data.getDate();
			// date in cardview
			Calendar remindCalendar = Calendar.getInstance();
			remindCalendar.setTimeInMillis(dataDate);
			int month = remindCalendar.get(Calendar.MONTH) + 1;
			int day = remindCalendar.get(Calendar.DATE);
			String photoPath = data.getThumbnailPath();
			String addres = data.getAddress();
			final TextView attendText = (TextView) view.findViewById(R.id.attendtext);
			final TextView photoText = (TextView) view.findViewById(R.id.phototext);
			final TextView datetext = (TextView) view.findViewById(R.id.datetext);
			final ImageView backgroundimagview = (ImageView) view.findViewById(R.id.contentView);

			final TextView addrextext = (TextView) view.findViewById(R.id.address);
			final TextView tiptext = (TextView) view.findViewById(R.id.tiptext);
			
			// The layout is shared with the check-in card, so the button labels are rewritten on
			// every bind: "sign out now" and "photo".
			attendText.setText("立即签退");
			photoText.setText("拍照");
			
			if (TextUtils.isEmpty(photoPath) || TextUtils.isEmpty(addres))
			{
				ImSessionHost sessionHost = (ImSessionHost) context;
				ImSessionInfo sessionInfo = sessionHost.getSessionInfo();
				photoPath = sessionInfo.getPhotoPath();
				addres = sessionInfo.getAddress();
			}
			if (TextUtils.isEmpty(photoPath))
			{
				backgroundimagview.setImageResource(R.drawable.location_default);
			}
			else
			{
				try
				{
					backgroundimagview.setImageURI(Uri.parse(photoPath));
				}catch(Exception e)
				{
					backgroundimagview.setImageResource(R.drawable.location_default);
					e.printStackTrace();
				}
			}
			if (TextUtils.isEmpty(addres))
			{
				addrextext.setText("定位中...");
			}
			else
			{
				addrextext.setText(addres);
			}
			
			// 照片点击，跳转到考勤管理界面
			backgroundimagview.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View arg0)
				{
					UserTrackLogger.recordTitleClick("kpkq");
					Intent intent = new Intent();
					intent.setClass(context, AttendanceManageActivity.class);
					context.startActivity(intent);
				}
			});

			// Uses the same month + 1 arithmetic as the check-in card, so 5 March reads 3月5日 下班签退.
			String dateText = month + "月" + day + "日 下班签退";
			datetext.setText(dateText);

			long todayDate = DateUtil.startOfDay(Calendar.getInstance());
			if (dataDate == todayDate)
			{

				if (data.isHasAttended())
				{
					// 今日已经打过卡
					remindCalendar.setTimeInMillis(data.getAttendTime());

					int hour = remindCalendar.get(Calendar.HOUR_OF_DAY);
					int min = remindCalendar.get(Calendar.MINUTE);
					String hourstr = "";
					String minstr = "";
					if (hour < 10)
					{
						hourstr = "0" + hour;
					}
					else
					{
						hourstr = hour + "";
					}
					if (min < 10)
					{
						minstr = "0" + min;
					}
					else
					{
						minstr = min + "";
					}
					String timestr = hourstr + ":" + minstr + " 已签退";
					tiptext.setText(timestr);
					tiptext.setVisibility(View.VISIBLE);
					photoText.setVisibility(View.INVISIBLE);
					photoText.setVisibility(View.INVISIBLE);
					attendText.setVisibility(View.INVISIBLE);
				}
				else
				{
					// 今日未打卡
					attendText.setVisibility(View.GONE);
					photoText.setVisibility(View.GONE);
					tiptext.setVisibility(View.VISIBLE);
					tiptext.setText("查看详情");
					attendText.setClickable(true);
					photoText.setClickable(true);
					attendText.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View arg0)
						{
							UserTrackLogger.recordTitleClick("kqljqt");
							ImSessionHost sessionHost = (ImSessionHost) context;
							sessionHost.requestAttend(new ImCallback()
							{
								@Override
								public void onResult(Object o)
								{
									ImSessionInfo sessionInfo = (ImSessionInfo) o;
									// Only the AttendOutRemindData sub type reacts. As on the
									// check-in card, an expand1 of 1 reuses the stored thumbnail
									// for both records.
									if (data.getSubType().equals("AttendOutRemindData"))
									{
										if (!TextUtils.isEmpty(data.getExpand1()) && data.getExpand1().equals("1"))
										{
											saveAttendRemind(sessionInfo, true, false, true,
													data.getThumbnailPath());
											recordCheckIn(context, sessionInfo, true, false,
													data.getThumbnailPath());
										}
										else
										{
											saveAttendRemind(sessionInfo, false, false, true, "");
											recordCheckIn(context, sessionInfo, false, false, "");
										}
										data.setHasAttended(true);
										data.setAttendTime(Calendar.getInstance().getTimeInMillis());
										// false makes updateAttendCard write 已签退 (checked out).
										updateAttendCard(sessionInfo, backgroundimagview, attendText, photoText, addrextext, tiptext, false);
									}
								}

								@Override
								public void onCancel()
								{

								}
							});
						}
					});
					photoText.setOnClickListener(new View.OnClickListener()
					{
						// 拍照
						@Override
						public void onClick(View arg0)
						{
							UserTrackLogger.recordTitleClick("kqpz");
							ImSessionHost sessionHost = (ImSessionHost) context;
							sessionHost.requestSettings(new ImCallback()
							{
								@Override
								public void onResult(Object o)
								{
									ImSessionInfo sessionInfo = (ImSessionInfo) o;
									if (data.getSubType().equals("AttendOutRemindData"))
									{
										// Stores a photo-marked, not-yet-attended check-out
										// reminder. Nothing is written to AttendanceManager and
										// the card is not redrawn.
										saveAttendRemind(sessionInfo, true, false, false, "");
									}
								}

								@Override
								public void onCancel()
								{
								}
							});
						}
					});
				}

			}
			else
			{
				photoText.setVisibility(View.INVISIBLE);
				attendText.setVisibility(View.INVISIBLE);
				tiptext.setVisibility(View.VISIBLE);
				if (data.isHasAttended())
				{
					remindCalendar.setTimeInMillis(data.getAttendTime());
					int hour = remindCalendar.get(Calendar.HOUR_OF_DAY);
					int min = remindCalendar.get(Calendar.MINUTE);
					String hourstr = "";
					String minstr = "";
					if (hour < 10)
					{
						hourstr = "0" + hour;
					}
					else
					{
						hourstr = hour + "";
					}
					if (min < 10)
					{
						minstr = "0" + min;
					}
					else
					{
						minstr = min + "";
					}
					String timestr = hourstr + ":" + minstr + " 已签退";
					tiptext.setText(timestr);
					addrextext.setText(data.getAddress());
				}
				else
				{
					// Unlike the check-in card, the background keeps the image chosen earlier when
					// there was no check-out.
					tiptext.setText("未签退");
				}
			}
		}
		return view;
	}

	/**
	 * Writes one attendance entry through AttendanceManager with the session's code, coordinates
	 * and address and the current time. isAttend selects the kind passed as the fourth argument:
	 * the check-in card passes true and gets 0, and the check-out card passes false and gets 1.
	 */
	private static void recordCheckIn(final Context context, ImSessionInfo sessionInfo,
			boolean isHasPhoto, boolean isAttend, String path)
	{
		String photoPath = "";
		// A photo path is sent only when isHasPhoto is set. A non-empty explicit path wins,
		// otherwise the session photo is used. Without the flag the entry gets an empty path.
		if (isHasPhoto)
		{
			if (!TextUtils.isEmpty(path))
			{
				photoPath = path;
			}
			else
			{
				photoPath = sessionInfo.getPhotoPath();
			}
		}
		AttendanceManager am = new AttendanceManager(context);
		// The session address is passed for both address parameters.
		if (isAttend)
			am.saveAttendance(sessionInfo.getCode(), sessionInfo.getLatitude(),
					sessionInfo.getLongitude(), 0, sessionInfo.getAddress(),
					sessionInfo.getAddress(), photoPath, new Date().getTime());
		else
			am.saveAttendance(sessionInfo.getCode(), sessionInfo.getLatitude(),
					sessionInfo.getLongitude(), 1, sessionInfo.getAddress(),
					sessionInfo.getAddress(), photoPath, new Date().getTime());
	}
	
	/**
	 * Creates and saves a fresh reminder record for today rather than editing the card's data
	 * object. isIn chooses AttendRemindData or AttendOutRemindData. isAttend sets both
	 * alarmConsumed and hasAttended. isHasPhoto decides expand1, 1 with a photo and 0 without,
	 * which the card builders later read back.
	 */
	private static void saveAttendRemind(ImSessionInfo sessionInfo, boolean isHasPhoto, boolean isIn,
			boolean isAttend, String path)
	{
		String photoPath = "";
		int type = 1;
		// Both branches end up storing a photo path; with the flag an explicit path is preferred.
		// Only expand1 tells the cases apart: with isHasPhoto false and a session photo present,
		// that photo is still stored, with expand1 set to 0.
		if (isHasPhoto)
		{
			if (!TextUtils.isEmpty(path))
			{
				photoPath = path;
			}
			else
			{
				photoPath = sessionInfo.getPhotoPath();
			}
			type = 1;
		}
		else
		{
			photoPath = sessionInfo.getPhotoPath();
			type = 0;
		}
		// 上班签到
		if (isIn)
		{
			// date is the start of today, which matches the equality test the card builders use to
			// find today's card; time and attendTime are both the current instant.
			long date = DateUtil.startOfDay(Calendar.getInstance());
			long attendtime = Calendar.getInstance().getTimeInMillis();
			AttendRemindData attendRemindData = new AttendRemindData();
			attendRemindData.setTime(attendtime);
			attendRemindData.setDate(date);
			if (!isAttend)
			{
				attendRemindData.setAlarmConsumed(false);
				attendRemindData.setHasAttended(false);
			}
			else
			{
				attendRemindData.setAlarmConsumed(true);
				attendRemindData.setHasAttended(true);
			}
			attendRemindData.setThumbnailPath(photoPath);
			attendRemindData.setAttendTime(attendtime);
			attendRemindData.setAddress(sessionInfo.getAddress());
			// The record is stored as already read.
			attendRemindData.setIsRead(1);
			attendRemindData.setExpand1(type + "");
			attendRemindData.setDesc("考勤信息");
			// The JSON payload is built from the object only after every field above is set, and
			// then the record is persisted through DataCenter.
			attendRemindData.putJsonData(attendRemindData.toJson(attendRemindData));
			DataCenter.save(attendRemindData);
		}
		// 下班签退
		else
		{
			// Same steps as the check-in branch, building a check-out record instead.
			long date = DateUtil.startOfDay(Calendar.getInstance());
			long attendtime = Calendar.getInstance().getTimeInMillis();
			AttendOutRemindData attendOutRemindData = new AttendOutRemindData();
			attendOutRemindData.setTime(attendtime);
			attendOutRemindData.setDate(date);
			if (!isAttend)
			{
				attendOutRemindData.setAlarmConsumed(false);
				attendOutRemindData.setHasAttended(false);
			}
			else
			{
				attendOutRemindData.setAlarmConsumed(true);
				attendOutRemindData.setHasAttended(true);
			}
			attendOutRemindData.setThumbnailPath(photoPath);
			attendOutRemindData.setAttendTime(attendtime);
			attendOutRemindData.setAddress(sessionInfo.getAddress());
			attendOutRemindData.setIsRead(1);
			attendOutRemindData.setExpand1(type + "");
			attendOutRemindData.setDesc("考勤信息");
			attendOutRemindData.putJsonData(attendOutRemindData.toJson(attendOutRemindData));
			DataCenter.save(attendOutRemindData);
		}
	}

	/**
	 * Redraws an attendance card in place after a successful tap. The image becomes the session
	 * photo and the tip shows the current time as HH:mm, followed by checked in or checked out
	 * according to isAttend. The address comes from the session and the buttons are hidden.
	 */
	private static void updateAttendCard(ImSessionInfo sessionInfo, final ImageView backgroundimagview,
			final TextView attendText, final TextView photoText, final TextView addrextext,
			final TextView tiptext, boolean isAttend)
	{
		Logger.log("RemindCardView", "clickAttendButton");
		// Uri.parse throws on a null string, so the session photo path must be set when this runs.
		backgroundimagview.setImageURI(Uri.parse(sessionInfo.getPhotoPath()));
		// Locale.CHINA only affects calendar rules such as the first day of the week; the hour and
		// minute still come from the default time zone.
		Calendar ca = Calendar.getInstance(Locale.CHINA);
		String timeStr = "";
		int hour = ca.get(Calendar.HOUR_OF_DAY);
		int minutes = ca.get(Calendar.MINUTE);
		String hourStr = "";
		String minutesStr = "";
		if (hour < 10)
		{
			hourStr = "0" + hour;
		}
		else
		{
			hourStr = hour + "";
		}
		if (minutes < 10)
		{
			minutesStr = "0" + minutes;
		}
		else
		{
			minutesStr = minutes + "";
		}
		if (isAttend)
		{
			timeStr = hourStr + ":" + minutesStr + " 已签到";
		}else{
			timeStr = hourStr + ":" + minutesStr + " 已签退";
		}
		tiptext.setText(timeStr);
		addrextext.setText(sessionInfo.getAddress());
		photoText.setVisibility(View.INVISIBLE);
		attendText.setVisibility(View.INVISIBLE);
		tiptext.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds an approval card from the apply record found by the data code. With no record it
	 * returns null, which getCardView hands back to its caller. It fills the title, type-specific
	 * fields, times, duration and reason. It then shows either the final state text or the agree
	 * and refuse buttons, depending on the current approval node.
	 */
	private static View getApproveCardView(final Context context, View convertView, ApproveRemindData data)
	{
		ApplyDataCleaner mApplyDataCleaner = new ApplyDataCleaner(context);
		final ApplyBean applyBean = mApplyDataCleaner.getApplyByCode(data.getCode());

		Log.i("RemindCardView", "approveCardView  code:" + data.getCode() + "   applyBean is null?  = "
				+ (applyBean == null));
		if (applyBean == null)
			return null;
		IMHelper.isInUserMap(applyBean.getEmployee_code());
		final String type = applyBean.getType();
		View view = null;
		// The apply type picks the layout only when a fresh view is inflated, and only a fresh
		// view is tagged with the data code; a recycled view is bound as it is.
		if (convertView == null)
		{
			if ("1".equals(type))
			{
				view = View.inflate(context, R.layout.cardview_remind_approve_leave, null);
			}
			else if ("3".equals(type))
			{
				view = View.inflate(context, R.layout.cardview_remind_approve_out, null);
			}
			else if ("2".equals(type))
			{
				view = View.inflate(context, R.layout.cardview_remind_approve_business, null);
			}
			else
			{
				view = View.inflate(context, R.layout.cardview_remind_approve_common, null);
			}
			view.setTag(data.getCode());
		}
		else
		{
			view = convertView;
		}
		if (view != null)
		{
			final LinearLayout approve_layout = (LinearLayout) view.findViewById(R.id.approve_layout);
			// 审批标题
			final TextView approve_title = (TextView) view.findViewById(R.id.approve_title);
			// 审批类型
			final TextView approve_leave_type = (TextView) view.findViewById(R.id.approve_leave_type);
			// 开始时间
			final TextView approve_start_time = (TextView) view.findViewById(R.id.approve_start_time);
			// 结束时间
			final TextView approve_end_time = (TextView) view.findViewById(R.id.approve_end_time);
			// 理由
			final TextView approve_reason = (TextView) view.findViewById(R.id.approve_reason);
			// 时长
			final TextView approve_use_time = (TextView) view.findViewById(R.id.use_time);

			// 审批按钮布局
			final RelativeLayout approve_apply_btn = (RelativeLayout) view
					.findViewById(R.id.approve_apply_btn);
			// 同意按钮
			final TextView approve_agree = (TextView) view.findViewById(R.id.approve_agree);
			// 拒绝按钮
			final TextView approve_refuse = (TextView) view.findViewById(R.id.approve_refuse);
			// 审批中进度
			final RelativeLayout approve_progress = (RelativeLayout) view
					.findViewById(R.id.approve_progress);
			// 不显示审批按钮时显示的文本
			final TextView approve_desc = (TextView) view.findViewById(R.id.approve_desc);
			if (approve_layout != null)
			{
				approve_layout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						UserTrackLogger.recordTitleClick("kpsp");
						// 跳到详情
						Intent intent = new Intent(context, ApproveDetailActivity.class);
						Bundle mBundle = new Bundle();
						mBundle.putParcelable("value", applyBean);
						intent.putExtra("obj", mBundle);
						intent.putExtra("fromActivity", "approve");
						context.startActivity(intent);
					}
				});
			}
			String[] types = context.getResources().getStringArray(R.array.approve_detail_adapter);
			String[] leav_type = context.getResources().getStringArray(R.array.apply_leave_type_desc);

			// types is indexed by type minus one, so type must parse to an integer from 1 up to
			// the array length; type 2 reads types[1]. A non-numeric type throws
			// NumberFormatException.
			approve_title.setText(applyBean.getEmployeeName() + "的"
					+ types[Integer.parseInt(type) - 1]);
			if ("1".equals(type))
			{
				// The leave type indexes the description array directly, zero-based, after
				// trimming, so a leave type of " 0 " reads the first entry.
				approve_leave_type.setText(leav_type[Integer.parseInt(applyBean.getLeave_type().trim())]);
			}
			// For types 2 and 4 the same field shows the out address instead.
			if ("2".equals(type) || "4".equals(type))
			{
				approve_leave_type.setText(applyBean.getOut_address());
			}
			// Type 4 leaves the start and end time views untouched.
			if (!"4".equals(type))
			{
				approve_start_time.setText(NetworkUtil2.formatDate(applyBean.getStart_time(),
						"yyyy-MM-dd HH:mm:ss"));
				approve_end_time.setText(NetworkUtil2.formatDate(applyBean.getEnd_time(),
						"yyyy-MM-dd HH:mm:ss"));
			}

			// Types 1 and 2 show a day count and type 3 shows an hour count. The duration view is
			// hidden when the count is empty, and for any other type it is left as it was.
			if ("1".equals(type) || "2".equals(type))
			{
				if(!TextUtils.isEmpty(applyBean.getOut_day_num()))
				{
					approve_use_time.setVisibility(View.VISIBLE);
					approve_use_time.setText(applyBean.getOut_day_num());
				}
				else
				{
					approve_use_time.setVisibility(View.GONE);
				}
			}
			if ("3".equals(type))
			{
				if(!TextUtils.isEmpty(applyBean.getOut_hour_num()))
				{
					approve_use_time.setVisibility(View.VISIBLE);
					approve_use_time.setText(applyBean.getOut_hour_num());
				}
				else
				{
					approve_use_time.setVisibility(View.GONE);
				}
			}
			approve_reason.setText(applyBean.getReason());
			// The current node must not be null, since its state is read straight away.
			ApproveBean approveBean = mApplyDataCleaner.getCurrentApproveNode(applyBean);

			// A non-empty state means the approval has ended. 1 shows agreed, -1 refused and 2
			// voided, and any other non-empty value shows as transferred. An empty state keeps the
			// agree and refuse buttons visible.
			if (!TextUtils.isEmpty(approveBean.getState()))
			{
				// 审批已结束
				String state = approveBean.getState();
				String desc = "";

				if ("1".equals(state))
				{
					desc = "已同意";
				}
				else if ("-1".equals(state))
				{
					desc = "已拒绝";
				}
				else if ("2".equals(state))
				{
					desc = "已作废";
				}
				else
				{
					desc = "已转交";
				}
				approve_apply_btn.setVisibility(View.GONE);
				approve_progress.setVisibility(View.GONE);
				approve_desc.setVisibility(View.VISIBLE);
				approve_desc.setText(desc);
			}
			else
			{
				approve_apply_btn.setVisibility(View.VISIBLE);
				approve_progress.setVisibility(View.GONE);
				approve_desc.setVisibility(View.GONE);
			}

			approve_agree.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Tapping agree switches the card to its progress state before the upload
					// starts, and nothing in this method switches it back.
					approve_apply_btn.setVisibility(View.GONE);
					approve_progress.setVisibility(View.VISIBLE);
					approve_desc.setVisibility(View.GONE);
					ApproveUploader mApproveUploader = new ApproveUploader(context);
					// 1 is sent for agree and the refuse handler sends -1, the same values the
					// state check above maps to agreed and refused.
					mApproveUploader.submitApprove(applyBean, "", "1", "");
					UserTrackLogger.recordTitleClick("spty");
				}
			});
			approve_refuse.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					approve_apply_btn.setVisibility(View.GONE);
					approve_progress.setVisibility(View.VISIBLE);
					approve_desc.setVisibility(View.GONE);
					ApproveUploader mApproveUploader = new ApproveUploader(context);
					mApproveUploader.submitApprove(applyBean, "", "-1", "");
					UserTrackLogger.recordTitleClick("spjj");
				}
			});
		}
		return view;
	}

	/**
	 * Builds the visit-plan card for one date. planStatus 0, 1 and 2 select the no-plan, finished
	 * and planned layouts. The visits of that date are loaded up front and used by the last two.
	 * Every card gets the start and nearby buttons' listeners and is tagged with its date.
	 */
	public static View getVisitPlanCardView(final Context context, View convertView,
			final VisitRemindData data)
	{
		View view = null;
		if (convertView == null)
		{
			view = View.inflate(context, R.layout.cardview_remind_vist_plan_view, null);
		}
		else
		{
			view = convertView;
		}

		String planStatus = data.getPlanStatus();

		// Visits are loaded for the start of the data date's day, whatever time of day the stored
		// date carries.
		List<VisitEntity> visits = VisitDataManager
				.getVisitsForDate(context, DateUtil.startOfDay(Long.valueOf(data.getDate())));

		long dataDate = data.getDate();
		Calendar remindCalendar = Calendar.getInstance();
		remindCalendar.setTimeInMillis(dataDate);
		String dateStr;
		long todayDate = DateUtil.startOfDay(Calendar.getInstance());
		// Today's card says 今日 (today); other days show month and day, for example 3月5日.
		if (dataDate != todayDate)
		{
			dateStr = remindCalendar.get(Calendar.MONTH) + 1 + "月"
					+ remindCalendar.get(Calendar.DATE) + "日";
		}
		else
		{
			dateStr = "今日";
		}

		if (view != null)
		{
			TextView viewPlanNumText = (TextView) view.findViewById(R.id.view_plan_num);

			ListViewInScrollView vistPlanListView = (ListViewInScrollView) view
					.findViewById(R.id.vist_plan_list_view);

			LinearLayout visitPlanBottom = (LinearLayout) view.findViewById(R.id.visit_plan_bottom);
			TextView visitPlanDesc = (TextView) view.findViewById(R.id.visit_plan_desc);
			TextView startVistButton = (TextView) view.findViewById(R.id.visit_plan_start_btn);
			TextView endVistButton = (TextView) view.findViewById(R.id.visit_plan_end_btn);
			view.findViewById(R.id.visit_bottom_line);
			TextView bottomTip = (TextView) view.findViewById(R.id.bottom_tip);

			// planStatus must not be null. Any value other than 0, 1 or 2 skips all three
			// branches, leaving the content from the layout or a previous bind.
			if (planStatus.equals("0"))
			{
				// 状态：无计划
				vistPlanListView.setVisibility(View.GONE);
				visitPlanBottom.setVisibility(View.VISIBLE);

				// With no plan, the count comes from the temporary visits carried in the data: 0
				// shows "no visit plan", and 3 shows 已拜访3家客户。.
				int tempVisitNum = data.getTempVisitNum_InNoPlanStatus();
				if (tempVisitNum == 0)
				{
					viewPlanNumText.setText(dateStr + "无拜访计划");
				}
				else
				{
					viewPlanNumText.setText(dateStr + "已拜访" + tempVisitNum + "家客户。");
				}
				visitPlanDesc.setText("要不要拜访一些客户？");
				// On past days the start button is hidden and the tip shows the date. On today's
				// card its visibility is left as the layout or a previous bind set it.
				if (dataDate != todayDate)
				{
					bottomTip.setVisibility(View.VISIBLE);
					bottomTip.setText(dateStr);
					startVistButton.setVisibility(View.GONE);
				}
				endVistButton.setText("附近客户");
				endVistButton.setVisibility(View.GONE);
			}
			else if (planStatus.equals("1"))
			{
				// 状态：完成
				vistPlanListView.setVisibility(View.GONE);
				visitPlanBottom.setVisibility(View.VISIBLE);

				// Counts visits whose status is 0, so statuses 0, 1, 0 give 2. A null list counts
				// as zero.
				int startedVisitNum = 0;
				if (visits == null)
				{
					startedVisitNum = 0;
				}
				else
				{
					for (VisitEntity visitEntity : visits)
					{
						if (visitEntity.getVisitStatus().equals("0"))
						{
							startedVisitNum++;
						}
					}
				}

				viewPlanNumText.setText(dateStr + "已拜访" + startedVisitNum + "家客户");
				visitPlanDesc.setText("要不要再拜访一些客户？");
				if (dataDate != todayDate)
				{
					bottomTip.setVisibility(View.VISIBLE);
					bottomTip.setText(dateStr);
					startVistButton.setVisibility(View.GONE);
				}
				endVistButton.setText("附近客户");
				endVistButton.setVisibility(View.GONE);
			}
			else if (planStatus.equals("2"))
			{
				// 状态：有计划
				vistPlanListView.setVisibility(View.VISIBLE);
				visitPlanBottom.setVisibility(View.GONE);
				visitPlanDesc.setVisibility(View.GONE);
				startVistButton.setVisibility(View.GONE);
				endVistButton.setVisibility(View.GONE);

				boolean isTodayCard;
				if (dataDate == DateUtil.startOfDay(Calendar.getInstance()))
				{
					isTodayCard = true;
				}
				else
				{
					isTodayCard = false;
				}

				VisitPlanAdapter visitAdapter = new VisitPlanAdapter(context, isTodayCard);

				int willVisitNum = 0;
				final List<VisitEntity> furtherPlanEntities = new ArrayList<VisitEntity>();

				// This loop needs a non-null visit list, unlike the finished branch.
				for (VisitEntity visitEntity : visits)
				{
					// willVisitNum counts non-temporary visits (isTemp 0) that are planned for
					// today or whose status is not 1. furtherPlanEntities keeps visits whose
					// status is not 0 and whose isTemp is not 1, under the same test. That test
					// uses today's start of day, not the card's date. Example: three non-temporary
					// visits planned today with statuses 0, 1 and 2 give willVisitNum 3 and two
					// further entries, so the card reads 今日还需拜访客户2家.
					if (visitEntity.getIsTemp().equals("0")
							&& (visitEntity.getPlanDate()
									.equals(String.valueOf(DateUtil.startOfDay(Calendar.getInstance()))) || !visitEntity
									.getVisitStatus().equals("1")))
					{
						willVisitNum++;
					}
					if (!visitEntity.getVisitStatus().equals("0")
							&& !visitEntity.getIsTemp().equals("1")
							&& (visitEntity.getPlanDate()
									.equals(String.valueOf(DateUtil.startOfDay(Calendar.getInstance()))) || !visitEntity
									.getVisitStatus().equals("1")))
					{
						furtherPlanEntities.add(visitEntity);
					}
				}
				// The remaining count is shown when it is non-zero; only when nothing remains does
				// the card show willVisitNum as visited.
				if (furtherPlanEntities.size() > 0)
				{
					viewPlanNumText.setText(dateStr + "还需拜访客户" + furtherPlanEntities.size() + "家");
				}
				else
				{
					viewPlanNumText.setText(dateStr + "已拜访客户" + willVisitNum + "家");
				}

				// Only the remaining entries are listed, and click positions index this same list.
				visitAdapter.setVisits(furtherPlanEntities);
				visitAdapter.setListener(new VisitPlanAdapter.PlanClickListener()
				{

					@Override
					public void onClick(int position)
					{
						// Status 1 resumes that visit directly, after saving the customer info.
						if (furtherPlanEntities.get(position).getVisitStatus().equals("1"))
						{
							VisitEntity visitEntity = furtherPlanEntities.get(position);
							VisitHandler.saveCustomerInfo(context, visitEntity.getCustomerCode(), visitEntity.getCustomer().getName());
							IMSecActivity.startVisit(context, null, visitEntity.getCustomerCode(), visitEntity.getCustomer().getName(),
									visitEntity.getPlanDate(), "", visitEntity.getIsTemp(), visitEntity.getVisitDate(),
									IMSecActivity.visitImg, IMSecActivity.visitImgDesc);
							UserTrackLogger.recordTitleClick("bfjx");
						}
						else
						{
							// For any other status a new visit starts only when no visit is
							// active. If one is active, a dialog names its customer and offers to
							// go and finish it or to cancel.
							final VisitEntity runningVisitEntity = VisitDataManager.queryFirstActiveVisit("", false);
							if (runningVisitEntity != null)
							{
								DialogHelper.create(context).show(runningVisitEntity.getCustomerName(),
										"此客户正在拜访中，请先结束拜访", "去结束", new DialogHelper.DialogButtonListener()
										{

											@Override
											public void onDialogBottonButtonClick()
											{
												VisitHandler.saveCustomerInfo(context, runningVisitEntity.getCustomerCode(), runningVisitEntity.getCustomerName());
												IMSecActivity.startVisit(context, null, runningVisitEntity.getCustomerCode(), runningVisitEntity.getCustomerName(),
														runningVisitEntity.getPlanDate(), "", runningVisitEntity.getIsTemp(), runningVisitEntity.getVisitDate(),
														IMSecActivity.visitImg, IMSecActivity.visitImgDesc);
											}
										}, "取消", new DialogHelper.DialogButtonListener()
										{

											@Override
											public void onDialogBottonButtonClick()
											{
											}
										});
							}
							else
							{
								// No visit is active, so the visit flow starts for the tapped
								// customer's code.
								Intent intent = new Intent();
								intent.putExtra("titleName", "客户拜访");
								intent.putExtra("customerCode", furtherPlanEntities.get(position)
										.getCustomer().getCode());
								IMSecActivity.startVisitFlow(context, intent);
								UserTrackLogger.recordTitleClick("bfbf");
							}
						}
					}
				});
				vistPlanListView.setAdapter(visitAdapter);
				// Past-day lists get an item listener that does nothing.
				if (dataDate != todayDate)
				{
					vistPlanListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
						}

					});
				}
			}

			// These listeners are set for every status, whether or not the buttons are visible.
			startVistButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View arg0)
				{
					Intent intent = new Intent();
					intent.setClass(context, TempCustomerActivity.class);
					context.startActivity(intent);

					// 记录
					UserTrackLogger.recordTitleClick("bflsbf");
				}
			});

			endVistButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.setClass(context, TempCustomerActivity.class);
					// Unlike the start button, this launch of the same activity carries a marker
					// extra.
					intent.putExtra("FROM_VISIT_REMIND_CARD_VIEW", "FROM_VISIT_REMIND_CARD_VIEW");
					context.startActivity(intent);
					UserTrackLogger.warnDeprecatedClick(v, "nearby customer");
				}
			});
		}
		// Every visit-plan card is tagged with its data date, boxed as a Long.
		view.setTag(data.getDate());
		return view;
	}

	/**
	 * Builds the "no plan for tomorrow" card on the visit-plan layout. The plan date is the
	 * reminder date plus 24 hours, and the two buttons either add a plan for that date or start a
	 * route visit.
	 */
	private static View getTomorrowNoPlanCardView(final Context context, View convertView,
			final VisitTomorrowNoPlanData data)
	{
		View view = null;
		if (convertView == null)
		{
			view = View.inflate(context, R.layout.cardview_remind_vist_plan_view, null);
		}
		else
		{
			view = convertView;
		}

		if (view != null)
		{
			TextView viewPlanNumText = (TextView) view.findViewById(R.id.view_plan_num);

			ListViewInScrollView vistPlanListView = (ListViewInScrollView) view
					.findViewById(R.id.vist_plan_list_view);

			LinearLayout visitPlanBottom = (LinearLayout) view.findViewById(R.id.visit_plan_bottom);
			TextView visitPlanDesc = (TextView) view.findViewById(R.id.visit_plan_desc);
			TextView startVistButton = (TextView) view.findViewById(R.id.visit_plan_start_btn);
			TextView endVistButton = (TextView) view.findViewById(R.id.visit_plan_end_btn);
			TextView bottomTip = (TextView) view.findViewById(R.id.bottom_tip);
			Calendar nextDayCalendar = Calendar.getInstance();
			long dateStart = data.getDate();
			boolean isHasTomorrowPlan = data.isHasTomorrowPlan();
			// 提醒日期的次日
			final long dataPlanTimeStart = dateStart + (24 * 60 * 60000);
			nextDayCalendar.setTimeInMillis(dataPlanTimeStart);
			String nextDayStr = nextDayCalendar.get(Calendar.MONTH) + 1 + "月"
					+ nextDayCalendar.get(Calendar.DATE) + "日";
			// 状态：无计划
			vistPlanListView.setVisibility(View.GONE);
			visitPlanBottom.setVisibility(View.VISIBLE);

			viewPlanNumText.setText(nextDayStr + "无拜访计划");
			visitPlanDesc.setText("明天没工作，快去添加拜访计划吧");
			startVistButton.setText("新增计划");
			endVistButton.setText("线路拜访");
			// 非今日的卡片不显示按钮，只显示是否已添加计划
			long todayDate = DateUtil.startOfDay(Calendar.getInstance());
			// Past cards only report whether a plan was added. Today's card hides its buttons once
			// a plan exists; without a plan it leaves the button visibility as the layout or a
			// previous bind set it.
			if (dateStart != todayDate)
			{
				startVistButton.setVisibility(View.GONE);
				endVistButton.setVisibility(View.GONE);
				bottomTip.setVisibility(View.VISIBLE);

				if (isHasTomorrowPlan)
				{
					bottomTip.setText("已添加");
				}
				else
				{
					bottomTip.setText("未添加");
				}

			}
			else if (isHasTomorrowPlan)
			{
				startVistButton.setVisibility(View.GONE);
				endVistButton.setVisibility(View.GONE);
				bottomTip.setVisibility(View.VISIBLE);
				bottomTip.setText("已添加");
			}

			startVistButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View arg0)
				{
					// The plan date is passed as a millisecond string.
					IMSecActivity.startAddPlan(context, dataPlanTimeStart + "");
					UserTrackLogger.recordTitleClick("jhxzjh");
				}
			});

			endVistButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View arg0)
				{
					IMSecActivity.startRoute(context);
					UserTrackLogger.recordTitleClick("jhxlbf");
				}
			});
		}
		return view;
	}

	/**
	 * Card for a visit that may still be open; the header is the date, or 今日, followed by the
	 * customer name. While the visit is incomplete, the start button reads 继续拜访 (continue visit).
	 * Tapping it reopens the visit with the data's customer, plan date, temp flag and visit date.
	 */
	private static View getVisitNotCompleteCardView(final Context context, View convertView,
			final VisitNotCompleteData data)
	{
		View view = null;
		if (convertView == null)
		{
			view = View.inflate(context, R.layout.cardview_remind_vist_plan_view, null);
		}
		else
		{
			view = convertView;
		}

		long date = data.getDate();
		Calendar remindCalendar = Calendar.getInstance();
		remindCalendar.setTimeInMillis(date);
		String dateStr = "";
		long todayDate = DateUtil.startOfDay(Calendar.getInstance());
		if (date != todayDate)
		{
			dateStr = remindCalendar.get(Calendar.MONTH) + 1 + "月"
					+ remindCalendar.get(Calendar.DATE) + "日";
		}
		else
		{
			dateStr = "今日";
		}
		if (view != null)
		{
			TextView viewPlanNumText = (TextView) view.findViewById(R.id.view_plan_num);

			ListViewInScrollView vistPlanListView = (ListViewInScrollView) view
					.findViewById(R.id.vist_plan_list_view);

			LinearLayout visitPlanBottom = (LinearLayout) view.findViewById(R.id.visit_plan_bottom);
			TextView visitPlanDesc = (TextView) view.findViewById(R.id.visit_plan_desc);
			TextView startVistButton = (TextView) view.findViewById(R.id.visit_plan_start_btn);
			TextView endVistButton = (TextView) view.findViewById(R.id.visit_plan_end_btn);
			TextView bottomTip = (TextView) view.findViewById(R.id.bottom_tip);

			// This card never shows the plan list.
			vistPlanListView.setVisibility(View.GONE);
			visitPlanBottom.setVisibility(View.VISIBLE);

			long dataDate = data.getDate();

			viewPlanNumText.setText(dateStr + ":" + data.getCusName());
			// A completed visit hides the start button and shows the date in the tip, though the
			// listener below is still attached.
			if (data.isHasComplete())
			{
				visitPlanDesc.setText("此客户已结束拜访");
				bottomTip.setVisibility(View.VISIBLE);
				bottomTip.setText(dateStr);
				startVistButton.setVisibility(View.GONE);
			}
			else
			{
				startVistButton.setText("继续拜访");
				visitPlanDesc.setText("此客户尚未结束拜访");
			}
			endVistButton.setVisibility(View.GONE);

			startVistButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View arg0)
				{
					IMSecActivity.startVisit(context, null, data.getCusCode(), data.getCusName(),
							data.getPlanDate(), "", data.getIsTemp(), data.getVisitDate(),
							IMSecActivity.visitImg, IMSecActivity.visitImgDesc);
					UserTrackLogger.recordTitleClick("bfjxbf");
				}
			});
		}
		return view;
	}

	/**
	 * Activity card. It sets the title from the data's desc and fills the header, the content and
	 * an image loaded through the application's global image loader. Tapping the content area
	 * opens the plugin named by the data's plugin id.
	 */
	private static View getActivityCardView(final Context context, View convertView, final ActivityRemindData data)
	{
		View view = null;
		if (convertView == null)
		{
			view = View.inflate(context, R.layout.cardview_remind_activity, null);
		}
		else
		{
			view = convertView;
		}

		long date = data.getDate();
		Calendar remindCalendar = Calendar.getInstance();
		remindCalendar.setTimeInMillis(date);
		String dateStr = "";
		long todayDate = DateUtil.startOfDay(Calendar.getInstance());
		if (date != todayDate)
		{
			dateStr = remindCalendar.get(Calendar.MONTH) + 1 + "月" + remindCalendar.get(Calendar.DATE) + "日";
		}
		if (view != null)
		{
			RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.contentLayout);
			TextView header = (TextView) view.findViewById(R.id.header);
			TextView content = (TextView) view.findViewById(R.id.content);
			ImageView img = (ImageView) view.findViewById(R.id.img);
			TextView title = (TextView) view.findViewById(R.id.title);

			title.setText(data.getDesc());
			header.setText(data.getHeader());
			content.setText(data.getContent());
			SOSApplication.getGlobalImageLoader().displayImage(data.getImgUrl(), img);

			layout.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					UserTrackLogger.recordTitleClick("kphd");
					PluginManager.getInstance();
					PluginManager.openPlugin(context, data.getPluginId());
					UserTrackLogger.warnDeprecatedClick(v, "go to plugin market");
				}
			});
		}
		return view;
	}
}
