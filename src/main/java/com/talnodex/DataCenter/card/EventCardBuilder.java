/*
 * Builds the list-item views ("cards") for work events, in a plain form and a chat-bubble form.
 * createCard and createChatCard first normalise the event with WorkEventData.getChildEventData,
 * then dispatch on its concrete type to one builder per card kind. Each builder inflates its
 * layout only when no recycled view is passed in, binds the event's fields, and sets a click
 * handler. For most kinds that handler stores the event in
 * IMWorkNewCardDetialActivity.sharedWorkEvent, records a tracking code and starts that activity.
 * The XML-backed cards are parsed with dom4j after XmlUtil.decodeXml, to pick a summary block,
 * camera photos or a location name.
 */
package com.talnodex.DataCenter.card;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.DataCenter.DataModel.AttendEventData;
import com.talnodex.DataCenter.DataModel.CommonInfoManagerData;
import com.talnodex.DataCenter.DataModel.DCCustomer;
import com.talnodex.DataCenter.DataModel.DefaultEventData;
import com.talnodex.DataCenter.DataModel.PhotoEventData;
import com.talnodex.DataCenter.DataModel.TaskEventData;
import com.talnodex.DataCenter.DataModel.VisitEventData;
import com.talnodex.DataCenter.DataModel.WorkEventData;
import com.talnodex.DataCenter.DataModel.XmlEventData;
import com.talnodex.activity.IMWorkNewCardDetialActivity;
import com.talnodex.activity.WorkTaskItemActivity;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.CardTextUtil;
import com.talnodex.util.ImageOptionsUtil;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.XmlUtil;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.widget.FlowLayout;
import com.talnodex.widget.TagAdapter;
import com.talnodex.widget.TagFlowLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Holds only static methods and keeps no state of its own, so every call can run independently on
 * whatever recycled view it receives. The one piece of shared state it writes is the static event
 * field on the detail activity, set just before that activity starts.
 */
public class EventCardBuilder extends BaseRemindCard {

	/**
	 * Entry point for the plain card list. A null event gives a null view. Otherwise the result is
	 * the view built by the builder that matches the event's concrete type, checked in the order
	 * visit, attend, photo, xml, task, default.
	 */
	public static View createCard(final Context context, View convertView,
			final ViewGroup parent, WorkEventData data) {
		if (data == null) {
			return null;
		}
		// The instanceof checks below rely on this conversion. An event that arrives as the base
		// type can only match a branch after it has been turned into one of its subclasses here.
		data = WorkEventData.getChildEventData(data);
		if (data instanceof VisitEventData) {
			return createVisitCard(context, convertView, parent,
					(VisitEventData) data);
		} else if (data instanceof AttendEventData) {
			return createAttendCard(context, convertView, parent,
					(AttendEventData) data);
		} else if (data instanceof PhotoEventData) {
			return createPhotoCard(context, convertView, parent,
					(PhotoEventData) data);
		} else if (data instanceof XmlEventData) {
			return createXmlCard(context, convertView, parent,
					(XmlEventData) data);
		}
		else if(data instanceof TaskEventData){
			return createTaskCard(context, convertView, parent,
					(TaskEventData) data);
		}
		else if(data instanceof DefaultEventData){
			return createDefaultCard(context, convertView, parent,
					(DefaultEventData) data);
		}
		// When no type matches, the recycled view is handed back unchanged, and that view may be
		// null. The list therefore gets either its old content or nothing.
		return convertView;
	}

	
	/**
	 * 创建圈子里的卡片
	 * @param right 表示消息气泡的方向
	 */
	public static View createChatCard(final Context context, View convertView,final ViewGroup parent, WorkEventData data,boolean right) {
		if (data == null) {
			return null;
		}
		
		// The same conversion as in createCard is done first, so that the chat branches below see
		// the concrete subclass.
		data = WorkEventData.getChildEventData(data);
		
		// The boolean is passed straight through to every chat builder. In each of them, true
		// selects the *_left_bg backgrounds.
		if (data instanceof VisitEventData) {
			return createChatVisitCard(context, convertView, parent,
					(VisitEventData) data,right);
		} else if (data instanceof AttendEventData) {
			return createChatAttendCard(context, convertView, parent,
					(AttendEventData) data,right);
		} else if (data instanceof PhotoEventData) {
			return createChatPhotoCard(context, convertView, parent,
					(PhotoEventData) data,right);
		} else if (data instanceof XmlEventData) {
			return createChatXmlCard(context, convertView, parent,
					(XmlEventData) data,right);
		}
		else if(data instanceof TaskEventData){
			return createChatTaskCard(context, convertView, parent,
					(TaskEventData) data,right);
		}
		
		else  {
			// Any event that matched none of the earlier checks is cast to DefaultEventData and
			// drawn as the default chat card.
			return createChatDefaultCard(context, convertView, parent,
					(DefaultEventData) data,right);
		}
	}

	
	/**
	 * Produces the bare default layout and binds nothing from the event. A recycled view is
	 * returned exactly as it was, and this card gets no click handler.
	 */
	public static View createDefaultCard(final Context context,
			View convertView, final ViewGroup parent,
			DefaultEventData data) {
		
		if(data==null){
			return null;
		}
		
		int layoutId = R.layout.eventcard_default;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutId,
					parent, false);
		}
		
		return convertView;
		
	}
	
	
	/**
	 * 创建默认卡片
	 */
	public static View createChatDefaultCard(final Context context,
			View convertView, final ViewGroup parent,
			DefaultEventData data,boolean right) {
		
		// A null event gives a null view, before anything is inflated. The data is otherwise
		// unused, and only the bubble background changes.
		if(data==null){
			return null;
		}
		
		int layoutId = R.layout.eventcard_chat_default;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutId,
					parent, false);
		}
		//设置背景
		LinearLayout top_layout = (LinearLayout)convertView.findViewById(R.id.top_layout);
		LinearLayout bottom_layout = (LinearLayout)convertView.findViewById(R.id.bottom_layout);
		// Both the top and the bottom strips are set on each call because the view may be recycled
		// from a bubble on the other side. Skipping either one would leave the old side's
		// background in place.
		if(right){
			top_layout.setBackgroundResource(R.drawable.hongquansec_work_left_bg);
			bottom_layout.setBackgroundResource(R.drawable.hongquansec_down_left_bg);
		}
		else {
			top_layout.setBackgroundResource(R.drawable.hongquansec_work_right_bg);
			bottom_layout.setBackgroundResource(R.drawable.hongquansec_down_right_bg);
		}
		
		return convertView;
		
	}
	
	/**
	 * Shows the task title and optional location. A tap opens the task item screen rather than the
	 * shared card detail screen.
	 */
	public static View createTaskCard(final Context context,
			View convertView, final ViewGroup parent,
			final TaskEventData data) {
		
		if(data==null){
			return null;
		}
		
		int layoutId = R.layout.eventcard_task;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutId,
					parent, false);
		}
		
		TextView event_card_title = (TextView) convertView
				.findViewById(R.id.event_card_title);
		TextView poi = (TextView) convertView.findViewById(R.id.poi);
		
		event_card_title.setText(data.getTaskTitle());
		String address = data.getPoi();
		// The location row is shown or hidden on every bind, never only one way. A recycled view
		// would otherwise keep the previous card's visibility. A null or empty location hides it.
		if(address !=null && !TextUtils.isEmpty(address)){
			poi.setVisibility(View.VISIBLE);
			poi.setText(address);
		}
		else {
			poi.setVisibility(View.GONE);
		}
		// The listener is replaced on each bind, so the closure always refers to the event
		// currently shown and not to the view's earlier event.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				Logger.debug("EventCardView","workcircle taskcard is click!");
				Intent intent = new Intent();
				// Only the task code is passed, with inoperable set to true. This click path
				// neither sets sharedWorkEvent nor records a tracking code.
				intent.putExtra("WorkTaskCode", data.getTaskCode());
				intent.putExtra("inoperable", true);
				intent.setClass(context, WorkTaskItemActivity.class);
				context.startActivity(intent);
			}
		});
		return convertView;

	}
	//创建圈子中的任务
	public static View createChatTaskCard(final Context context,
			View convertView, final ViewGroup parent,
			final TaskEventData data,boolean left) {
		
		// Identical binding to createTaskCard, plus the chat bubble background chosen by the flag.
		if(data==null){
			return null;
		}
		int layoutId = R.layout.eventcard_chat_task;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutId,
					parent, false);
		}
		//更改背景
		LinearLayout top_layout = (LinearLayout) convertView
				.findViewById(R.id.top_layout);
		LinearLayout bottom_layout = (LinearLayout) convertView
				.findViewById(R.id.bottom_layout);
		
		// True selects the *_left_bg drawables for both strips. Both strips are always set, so a
		// recycled bubble cannot keep the other side's look.
		if(left){
			top_layout.setBackgroundResource(R.drawable.hongquansec_work_left_bg);
			bottom_layout.setBackgroundResource(R.drawable.hongquansec_down_left_bg);
		}
		else {
			top_layout.setBackgroundResource(R.drawable.hongquansec_work_right_bg);
			bottom_layout.setBackgroundResource(R.drawable.hongquansec_down_right_bg);
		}
		
		TextView event_card_title = (TextView) convertView
				.findViewById(R.id.event_card_title);
		TextView poi = (TextView) convertView.findViewById(R.id.poi);
		
		event_card_title.setText(data.getTaskTitle());
		String address = data.getPoi();
		if(address !=null && !TextUtils.isEmpty(address)){
			poi.setVisibility(View.VISIBLE);
			poi.setText(address);
		}
		else {
			poi.setVisibility(View.GONE);
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				Logger.debug("EventCardView","chat taskcard is click!");	
				Intent intent = new Intent();
				intent.putExtra("WorkTaskCode", data.getTaskCode());
				intent.putExtra("inoperable", true);
				intent.setClass(context, WorkTaskItemActivity.class);
				context.startActivity(intent);
			}
		});
		
		return convertView;

	}

	
	/**
	 * 创建圈子中的卡片
	 */
	public static View createChatVisitCard(final Context context,
			View convertView, final ViewGroup parent,
			final VisitEventData data, boolean left) {

		// The chat form of the visit card. It uses the same customer name, location and visit-work
		// tags as createVisitCard, adds a fixed type label, and uses the visit-specific bubble
		// backgrounds.
		if (data == null) {
			return null;
		}

		int layoutId = R.layout.eventcard_chat_custom_visit;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutId,
					parent, false);
		}

		// 更改背景
		LinearLayout top_layout = (LinearLayout) convertView.findViewById(R.id.top_layout);
		LinearLayout bottom_layout = (LinearLayout) convertView.findViewById(R.id.bottom_layout);
		if (left) {
			top_layout.setBackgroundResource(R.drawable.hongquansec_visit_left_bg);
			bottom_layout.setBackgroundResource(R.drawable.hongquansec_down_left_bg);
		}
		else {
			top_layout.setBackgroundResource(R.drawable.hongquansec_visit_right_bg);
			bottom_layout.setBackgroundResource(R.drawable.hongquansec_down_right_bg);
		}

		TextView card_type = (TextView) convertView.findViewById(R.id.card_type);
		TextView event_card_title = (TextView) convertView.findViewById(R.id.event_card_title);
		TextView poi = (TextView) convertView.findViewById(R.id.poi);

		final TagFlowLayout container = (TagFlowLayout) convertView.findViewById(R.id.container);

		List<String> visitWork = data.getVisitWork();

		final DCCustomer customer = data.getCustomer();

		// getCustomer() is dereferenced without a check, so a VisitEventData handed in here is
		// expected to carry a customer.
		String visit_type = "客户拜访";
		String visitCustomName = customer.getName();
		final String address = customer.getPoi();

		card_type.setText(visit_type);
		event_card_title.setText(visitCustomName);
		if (address != null && !TextUtils.isEmpty(address)) {
			poi.setVisibility(View.VISIBLE);
			poi.setText(address);
		} else {
			poi.setVisibility(View.GONE);
		}

		// With no work items the tag container itself is hidden. A new adapter is built on every
		// bind, so tags never carry over from a recycled view.
		if (visitWork == null || visitWork.size() == 0) {
			// 隐藏关键字
			container.setVisibility(View.GONE);
		} else {
			container.setVisibility(View.VISIBLE);
			container.setAdapter(new TagAdapter<String>(visitWork) {
				@Override
				public View getView(FlowLayout parent, int position, String t) {
					TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.tagview, container, false);
					view.setText(t);
					return view;
				}
			});

			// The listener returns true for every touch, so the tag area consumes all events and
			// the tags themselves never react. On ACTION_UP it opens the same detail screen as the
			// card click, so a tap on the tags behaves like a tap on the card.
			container.setOnTouchListener(new View.OnTouchListener() {

				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						openCardDetail(context, data);
					}
					return true;
				}
			});

		}
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				openCardDetail(context, data);
			}
		});
		return convertView;
	}

	
	/**
	 * Binds a visit event: a fixed visit icon, the customer's name as title, the customer's
	 * location, and a tag row of visit-work items. Any tap opens the shared detail screen.
	 */
	public static View createVisitCard(final Context context, View convertView,
			final ViewGroup parent, final VisitEventData data) {
		if (data == null) {
			return null;
		}
		int layoutId = R.layout.eventcard_custom_visit;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutId,
					parent, false);
		}
		ImageView event_card_img = (ImageView) convertView
				.findViewById(R.id.event_card_img);

		TextView event_card_title = (TextView) convertView
				.findViewById(R.id.event_card_title);

		TextView poi = (TextView) convertView.findViewById(R.id.poi);

		// Unlike the chat card, the whole wrapper around the tag row is toggled, so any divider
		// inside it appears and disappears together with the tags.
		LinearLayout visit_items_layout = (LinearLayout)convertView.findViewById(R.id.visit_items_with_line_layout);
		
		int drawable = R.drawable.icon_card_visit;
		loadDrawableImage(drawable, event_card_img, 10);
		
		final TagFlowLayout container = (TagFlowLayout) convertView.findViewById(R.id.container);

		List<String> visitWork = data.getVisitWork();

		final DCCustomer customer = data.getCustomer();

		String visitCustomName = customer.getName();
		final String address = customer.getPoi();

		event_card_title.setText(visitCustomName);
		if (address != null && !TextUtils.isEmpty(address)) {
			poi.setVisibility(View.VISIBLE);
			poi.setText(address);
		} else {
			poi.setVisibility(View.GONE);
		}

		// Example: visitWork ["A","B"] shows the wrapper with two tags, each inflated from
		// R.layout.tagview. A null or empty list hides the wrapper and leaves the adapter
		// untouched.
		if (visitWork == null || visitWork.size() == 0) {
			// 隐藏关键字
			visit_items_layout.setVisibility(View.GONE);
		} else {
			visit_items_layout.setVisibility(View.VISIBLE);
			container.setAdapter(new TagAdapter<String>(visitWork) {
				@Override
				public View getView(FlowLayout parent, int position, String t) {
					TextView view = (TextView) LayoutInflater.from(context)
							.inflate(R.layout.tagview, container, false);
					view.setText(t);
					return view;
				}
			});
			// The same touch handling as in the chat card: it consumes all touches on the tags and
			// opens the detail screen on ACTION_UP.
			container.setOnTouchListener(new View.OnTouchListener() {
				
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						openCardDetail(context, data);
					}
					return true;
				}
			});
		}
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				openCardDetail(context, data);
			}
		});
		return convertView;
	}
	
	/**
	 * The chat form of the attendance card. The title is the attendance type under a fixed type
	 * label, followed by the optional location and an optional photo loaded from the image path.
	 */
	@SuppressLint("InflateParams")
	public static View createChatAttendCard(final Context context, View convertView,
			final ViewGroup parent, final AttendEventData attendData, boolean left) {
		
		if(attendData==null){
			return null;
		}
		
		int layoutId = R.layout.eventcard_chat_attendance;
		
		if(convertView==null){
			convertView = LayoutInflater.from(context).inflate(layoutId,
					parent, false);
		}
		
		//更改背景
		LinearLayout top_layout = (LinearLayout)convertView.findViewById(R.id.top_layout);
		LinearLayout bottom_layout = (LinearLayout)convertView.findViewById(R.id.bottom_layout);
		// The attendance bubble uses its own record_* backgrounds, chosen by the flag in the same
		// way as the other chat cards.
		if(left){
			top_layout.setBackgroundResource(R.drawable.hongquansec_record_left_bg);
			bottom_layout.setBackgroundResource(R.drawable.hongquansec_down_left_bg);
		}
		else {
			top_layout.setBackgroundResource(R.drawable.hongquansec_record_right_bg);
			bottom_layout.setBackgroundResource(R.drawable.hongquansec_down_right_bg);
		}
		
		TextView card_type = (TextView)convertView.findViewById(R.id.card_type);
		TextView eventTitle = (TextView)convertView.findViewById(R.id.event_card_title);
		TextView poi = (TextView)convertView.findViewById(R.id.poi);
		ImageView attend_img=(ImageView)convertView.findViewById(R.id.attendance_img);

		eventTitle.setText(attendData.getAttendType());
		card_type.setText("考勤");
		
		String address = attendData.getPoi();
		if(address != null && !TextUtils.isEmpty(address)){
			poi.setVisibility(View.VISIBLE);
			poi.setText(address);
		}
		else {
			poi.setVisibility(View.GONE);
		}

		// An empty or null image path hides only the image view. Otherwise the global image loader
		// fetches it, with icon_card_sign passed to getDefaultOptions.
		String img_url = attendData.getImgPath();
		if (TextUtils.isEmpty(img_url)) {
			attend_img.setVisibility(View.GONE);
		} else {
			attend_img.setVisibility(View.VISIBLE);
			SOSApplication.getGlobalImageLoader().displayImage(img_url, attend_img, ImageUrlHelper.getDefaultOptions(R.drawable.icon_card_sign));
		}
		
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				openCardDetail(context, attendData);
			}
		});
		return convertView;
	}
	
	
	/**
	 * Plain attendance card. It follows the same rules as createChatAttendCard, but uses a fixed
	 * sign icon and no type label.
	 */
	@SuppressLint("InflateParams")
	public static View createAttendCard(final Context context, View convertView,
			final ViewGroup parent, final AttendEventData attendData) {
		
		if(attendData==null){
			return null;
		}
		
		int layoutId = R.layout.eventcard_attendance;
		
		if(convertView==null){
			convertView = LayoutInflater.from(context).inflate(layoutId,
					parent, false);
		}
		
		// 图标
		ImageView event_card_img = (ImageView) convertView
				.findViewById(R.id.event_card_img);
		TextView event_card_title = (TextView) convertView
				.findViewById(R.id.event_card_title);
		TextView poi = (TextView) convertView.findViewById(R.id.poi);
		ImageView attendace_img=(ImageView)convertView.findViewById(R.id.attendance_img);
		
		// The photo's whole wrapper layout is toggled here, so the surrounding block collapses
		// when there is no image.
		LinearLayout pic_layout = (LinearLayout)convertView.findViewById(R.id.attend_img_layout);
		
		int drawable = R.drawable.icon_card_sign;
		loadDrawableImage(drawable, event_card_img, 10);
		
		event_card_title.setText(attendData.getAttendType());
		
		String address = attendData.getPoi();
		if(address != null && !TextUtils.isEmpty(address)){
			poi.setVisibility(View.VISIBLE);
			poi.setText(address);
		}
		else {
			poi.setVisibility(View.GONE);
		}

		// The image is requested only when a path exists. Without one, the wrapper is hidden and
		// no load starts for this view.
		String img_url = attendData.getImgPath();
		if (TextUtils.isEmpty(img_url)) {
			pic_layout.setVisibility(View.GONE);
		} else {
			pic_layout.setVisibility(View.VISIBLE);
			SOSApplication.getGlobalImageLoader().displayImage(img_url, attendace_img, ImageUrlHelper.getDefaultOptions(R.drawable.icon_card_sign));
		}
		
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				openCardDetail(context, attendData);
			}
		});
		return convertView;
	}
	
	/**
	 * Binds a customer photo event: a photo icon, the customer name as title, and up to four
	 * thumbnails. The location row is always hidden for this kind.
	 */
	@SuppressLint("InflateParams")
	public static View createPhotoCard(final Context context, View convertView,
			final ViewGroup parent, final PhotoEventData data) {
		
		if (data == null) {
			return null;
		}
		int layoutId = R.layout.eventcard_configure;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutId,
					parent, false);
		}
		
		// 图标
		ImageView event_card_img = (ImageView) convertView
				.findViewById(R.id.event_card_img);
		TextView event_card_title = (TextView) convertView
				.findViewById(R.id.event_card_title);
		
		TextView poi = (TextView) convertView.findViewById(R.id.poi);

		int drawable = R.drawable.icon_card_photo;
		//logo  图片
		loadDrawableImage(drawable, event_card_img, 10);
		//拍摄图片view
		LinearLayout photo_layout = (LinearLayout)convertView.findViewById(R.id.photo_layout);
		// Two containers are used. photo_layout receives the thumbnails from fillPhotoLayout, and
		// photo_with_line_layout is the outer block that is hidden when there are no photos.
		LinearLayout photo_linear_layout = (LinearLayout)convertView.findViewById(R.id.photo_with_line_layout);
		//客户
		String customName = data.getCustomer().getName();
		//图片list
		List<String> photoUrlList = data.getPhotoUrlList();

		// getCustomer() is dereferenced without a check here as well, so the event is expected to
		// have a customer.
		event_card_title.setText(customName);
		poi.setVisibility(View.GONE);
		if (photoUrlList == null || photoUrlList.size() == 0) {
			//没数据
			photo_linear_layout.setVisibility(View.GONE);
		}else{
			photo_linear_layout.setVisibility(View.VISIBLE);
			//显示图片
			fillPhotoLayout(context,photo_layout, photoUrlList);
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				openCardDetail(context, data);
			}
		});
		
		return convertView;
	}
	
	/**
	 * The chat form of the photo card. It has a fixed type label and the work bubble backgrounds.
	 * No outer photo wrapper is used here; only photo_layout is toggled.
	 */
	@SuppressLint("InflateParams")
	public static View createChatPhotoCard(final Context context, View convertView,
			final ViewGroup parent, final PhotoEventData data, boolean left) {

		if (data == null) {
			return null;
		}
		int layoutId = R.layout.eventcard_chat_configure;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutId,
					parent, false);
		}

		//更改背景
		LinearLayout top_layout = (LinearLayout)convertView.findViewById(R.id.top_layout);
		LinearLayout bottom_layout = (LinearLayout)convertView.findViewById(R.id.bottom_layout);
		if(left){
			top_layout.setBackgroundResource(R.drawable.hongquansec_work_left_bg);
			bottom_layout.setBackgroundResource(R.drawable.hongquansec_down_left_bg);
		}
		else {
			top_layout.setBackgroundResource(R.drawable.hongquansec_work_right_bg);
			bottom_layout.setBackgroundResource(R.drawable.hongquansec_down_right_bg);
		}
		TextView card_type = (TextView)convertView.findViewById(R.id.card_type);
		TextView event_card_title = (TextView)convertView.findViewById(R.id.event_card_title);

		TextView poi = (TextView)convertView.findViewById(R.id.poi);
		//拍摄图片view
		LinearLayout photo_layout = (LinearLayout)convertView.findViewById(R.id.photo_layout);
		//客户
		String customName = data.getCustomer().getName();
		//图片list
		List<String> photoUrlList = data.getPhotoUrlList();

		event_card_title.setText(customName);
		card_type.setText("拍照信息");
		poi.setVisibility(View.GONE);
		// Only the empty case hides photo_layout explicitly. When there are photos,
		// fillPhotoLayout itself makes the layout visible, so both states are still reset on a
		// recycled view.
		if (photoUrlList == null || photoUrlList.size() == 0) {
			//没数据
			photo_layout.setVisibility(View.GONE);
		}else{
			//显示图片
			fillPhotoLayout(context,photo_layout, photoUrlList);
		}

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				openCardDetail(context, data);
			}
		});

		return convertView;
	}
	
	/**
	 * Renders a thumbnail strip into the given layout. The layout is made visible and emptied,
	 * then filled with at most four thumbnails from the start of the list. photos must not be
	 * null, because size() is called on it.
	 */
	public static void fillPhotoLayout(Context context,LinearLayout photo_layout,List<String> photos){
		photo_layout.setVisibility(View.VISIBLE);
		// Clearing first is required because the layout may come from a recycled card. Without
		// this, new thumbnails would be appended after the previous card's.
		photo_layout.removeAllViews();
		// Example: 3 URLs give 3 thumbnails and no extra icon. 4 or 6 URLs give the first 4
		// thumbnails followed by the "more" icon, so exactly four photos also show that icon.
		if (photos.size() < 4) {
			for (String item : photos) {
				photo_layout.addView(createPhotoThumb(context,item));
			}
		} else {
			for (int i = 0; i < 4; i++) {
				photo_layout.addView(createPhotoThumb(context,photos.get(i)));
			}
			// +
			ImageView more = new ImageView(context);
			// The "more" icon wraps its content and is vertically centred, with a 4dp left gap
			// from the last thumbnail. The dp values are converted with NetworkUtil2.dip2px.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			params.leftMargin = NetworkUtil2.dip2px(context, 4.0F);
			params.gravity = Gravity.CENTER_VERTICAL;
			more.setLayoutParams(params);
			more.setImageResource(R.drawable.workcircle_photos_more);
			photo_layout.addView(more);
		}
	}

	/**
	 * 填充拍摄照片
	 * @param thumbUrl
	 */
	public static ImageView createPhotoThumb(Context context,String thumbUrl){
		// Each thumbnail is a fresh ImageView sized in dp and converted to pixels for the current
		// display density. The image loader fills it asynchronously and shows defaultimg until the
		// image arrives.
		ImageView photIv = new ImageView(context);
		// 53dp by 53dp, with CENTER_CROP scaling, so images of any shape fill the square cell. The
		// 10dp left, top and bottom margins space the cells apart.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				NetworkUtil2.dip2px(context, 53.0F),
				NetworkUtil2.dip2px(context, 53.0F));
		params.leftMargin = NetworkUtil2.dip2px(context, 10.0F);
		params.topMargin = NetworkUtil2.dip2px(context, 10.0F);
		params.bottomMargin = NetworkUtil2.dip2px(context, 10.0F);
		photIv.setLayoutParams(params);
		photIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		//设置缩略图
		SOSApplication.getGlobalImageLoader().displayImage(thumbUrl,photIv,ImageUrlHelper.getDefaultOptions(R.drawable.defaultimg));
		return photIv;
	}
	
	
	/**
	 * Binds an XML-backed event, branching on the sub-type string. Per the existing comments, 3 is
	 * an order, 4 a promotion, 5 a new customer and 8 a custom card. The branch decides the icon,
	 * whether the items block shows a summary or photos, and whether a location is pulled from the
	 * XML.
	 */
	public static View createXmlCard(final Context context, View convertView,
			final ViewGroup parent, final XmlEventData data) {
		if (data == null) {
			return null;
		}
		int layoutId = R.layout.eventcard_xml;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutId,
					parent, false);
		}
		
		// 图标
		ImageView event_card_img = (ImageView) convertView
				.findViewById(R.id.event_card_img);
		LinearLayout itemsLayout = (LinearLayout) convertView.findViewById(R.id.items_with_line_layout);
		LinearLayout photo_layout = (LinearLayout)convertView.findViewById(R.id.photo_layout);
		LinearLayout label_layout = (LinearLayout)convertView.findViewById(R.id.config_label_layout);
		TextView event_card_title = (TextView) convertView
				.findViewById(R.id.event_card_title);
		TextView poi = (TextView) convertView.findViewById(R.id.poi);
		
		//类型
		String subType = data.getSubType();
		//数据
		String subData = data.getData();
		// CardTextUtil turns the sub-type and raw data into display texts. Only element 0 is used,
		// as the title, so the array must contain at least one element.
		String[] titleArray = CardTextUtil.getCardTexts(subType, subData);
		event_card_title.setText(titleArray[0]);
		// 地址
		String address = "";
		
		// Orders and promotions always show the items block with the summary rows built from the
		// XML data. Only the icon differs between the two.
		if(subType.equals("3") || subType.equals("4")){
			//3是订单,4是促销
			if(subType.equals("3")){
				//订单
				event_card_img.setImageResource(R.drawable.icon_card_order);
			}else{
				//促销
				event_card_img.setImageResource(R.drawable.icon_card_promotion);
			}
			
			//加载 汇总数据
			itemsLayout.setVisibility(View.VISIBLE);
			fillCommonCardInfo(context,photo_layout,label_layout,subData);
		}
		else if (subType.equals("5")) {
			// 新增客户
			//图标
			event_card_img.setImageResource(R.drawable.icon_card_customer);
			// Only sub-type 5 fills address. Every other branch leaves it empty, so the location
			// row below ends up hidden for them.
			address = extractPoiName(subData);
			itemsLayout.setVisibility(View.GONE);
		} else if(subType.equals("8")){
			//自定义卡片
			//默认图标
			event_card_img.setImageResource(R.drawable.icon_card_default);
			//是否为汇总卡片
			if(isInfoManagerXml(subData)){
				// When the XML contains an info-manager element, the summary rows are used and any
				// camera photos are ignored.
				itemsLayout.setVisibility(View.VISIBLE);
				fillCommonCardInfo(context,photo_layout,label_layout,subData);
			}else{
				//拍摄照片
				List<String> photos = listCameraPhotos(subData);
				// listCameraPhotos never returns null; a parse failure gives an empty list. The
				// null-free size check here relies on that.
				if(photos.size()==0){
					//隐藏
					itemsLayout.setVisibility(View.GONE);
				}else{
					itemsLayout.setVisibility(View.VISIBLE);
					label_layout.setVisibility(View.GONE);
					photo_layout.setVisibility(View.VISIBLE);
					fillPhotoLayout(context, photo_layout, photos);
				}
			}

		}
		
		// This check covers both the empty default and an empty location returned by
		// extractPoiName.
		if (!TextUtils.isEmpty(address)) {
			poi.setVisibility(View.VISIBLE);
			poi.setText(address);
		} else {
			poi.setVisibility(View.GONE);
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				openCardDetail(context, data);
			}
		});
		return convertView;
	}
	
	/**
	 * The chat form of the XML card. It uses the same sub-type branching as createXmlCard, but
	 * sets no per-type icon. It adds a type label taken from the event's work name.
	 */
	public static View createChatXmlCard(final Context context, View convertView,
			final ViewGroup parent, final XmlEventData data,boolean left) {
		if (data == null) {
			return null;
		}
		int layoutId = R.layout.eventcard_chat_xml;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutId,
					parent, false);
		}
		
		LinearLayout top_layout = (LinearLayout) convertView.findViewById(R.id.top_layout);
		LinearLayout bottom_layout = (LinearLayout) convertView.findViewById(R.id.bottom_layout);
		
		if (left) {
			top_layout.setBackgroundResource(R.drawable.hongquansec_work_left_bg);
			bottom_layout.setBackgroundResource(R.drawable.hongquansec_down_left_bg);
		}
		else {
			top_layout.setBackgroundResource(R.drawable.hongquansec_work_right_bg);
			bottom_layout.setBackgroundResource(R.drawable.hongquansec_down_right_bg);
		}
		
		LinearLayout itemsLayout = (LinearLayout) convertView.findViewById(R.id.items_layout);
		LinearLayout photo_layout = (LinearLayout) convertView.findViewById(R.id.photo_layout);
		LinearLayout label_layout = (LinearLayout) convertView.findViewById(R.id.config_label_layout);
		TextView event_card_title = (TextView) convertView
				.findViewById(R.id.event_card_title);
		TextView poi = (TextView) convertView.findViewById(R.id.poi);
		TextView card_type = (TextView) convertView.findViewById(R.id.card_type);
		String workName = data.getWorkName();
		// An empty or null work name falls back to a fixed label and writes a log line. Otherwise
		// the label shows the work name.
		if(TextUtils.isEmpty(workName)){
			Logger.log("TestCard", "empty cart to 工作");
			card_type.setText("工作");
		}else{
			card_type.setText(data.getWorkName());
		}
		//类型
		String type = data.getSubType();
		//数据
		String subData = data.getData();
		
		String[] titleArray = CardTextUtil.getCardTexts(type, subData);
		event_card_title.setText(titleArray[0]);
		// 地址
		String address = "";
		
		// Sub-types 3 and 4 are not distinguished here, because this layout has no icon to switch.
		if(type.equals("3") || type.equals("4")){
			//3是订单,4是促销
			itemsLayout.setVisibility(View.VISIBLE);
			fillCommonCardInfo(context,photo_layout,label_layout,subData);
		}
		else if (type.equals("5")) {
			// 新增客户
			address = extractPoiName(subData);
			itemsLayout.setVisibility(View.GONE);
		} else if(type.equals("8")){
			//自定义卡片
			//是否为汇总卡片
			if(isInfoManagerXml(subData)){
				itemsLayout.setVisibility(View.VISIBLE);
				fillCommonCardInfo(context,photo_layout,label_layout,subData);
			}else{
				//拍摄照片
				List<String> photos = listCameraPhotos(subData);
				// As in createXmlCard: with no photos the items block is hidden; otherwise the
				// labels are hidden and the thumbnails fill photo_layout.
				if(photos.size()==0){
					//隐藏
					itemsLayout.setVisibility(View.GONE);
				}else{
					itemsLayout.setVisibility(View.VISIBLE);
					label_layout.setVisibility(View.GONE);
					photo_layout.setVisibility(View.VISIBLE);
					fillPhotoLayout(context, photo_layout, photos);
				}
			}

		}
		

		if (!TextUtils.isEmpty(address)) {
			poi.setVisibility(View.VISIBLE);
			poi.setText(address);
		} else {
			poi.setVisibility(View.GONE);
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				openCardDetail(context, data);
			}
		});
		return convertView;
	}

	/**
	 * Fills label_layout with up to three summary rows (kinds, quantity, total) read from the XML
	 * through CommonInfoManagerData.getCommonCardMap. Photos and summary are shown as
	 * alternatives, so the photo layout is hidden first.
	 */
	@SuppressLint("InflateParams")
	public static void fillCommonCardInfo(Context context, LinearLayout photoLayout,LinearLayout label_layout, String xmldata){
		photoLayout.setVisibility(View.GONE);
		label_layout.setVisibility(View.VISIBLE);
		// Clearing first keeps a recycled card from stacking a second summary block under the old
		// one.
		label_layout.removeAllViews();
		
		// The block is inflated with no parent, because it is attached by addView only after its
		// rows are known. This is why InflateParams is suppressed on the method.
		View view = LayoutInflater.from(context).inflate(R.layout.special_items_layout, null);
		//种类
		LinearLayout category_layout = (LinearLayout)view.findViewById(R.id.category_layout);
		//数量
		LinearLayout count_layout = (LinearLayout)view.findViewById(R.id.count_layout);
		//总额
		LinearLayout total_layout = (LinearLayout)view.findViewById(R.id.total_layout);
		
		TextView category = (TextView)view.findViewById(R.id.category_count);
		TextView count = (TextView)view.findViewById(R.id.count);
		TextView total = (TextView)view.findViewById(R.id.total);
		
		CommonInfoManagerData cardData = new CommonInfoManagerData();
		// When the map is null or empty, the method returns with label_layout visible but empty.
		// The inflated block is then discarded.
		Map<String, String> data = cardData.getCommonCardMap(context, xmldata);
		if(data==null || data.size() ==0){
			return;
		}
		
		//种类 多样
		String kindsCount =  data.get("KEY_PRODUCT_NAME");
		String numCount = data.get("KEY_NUM");
		String totalMoney = data.get("KEY_TOTAL");
		
		
		// Each of the three rows is hidden when its value is missing or empty, so only the fields
		// present in the XML appear.
		if (TextUtils.isEmpty(kindsCount)) {
			category_layout.setVisibility(View.GONE);
		} else {
			category_layout.setVisibility(View.VISIBLE);
			// Only the kinds value gets the 项 suffix. Example: KEY_PRODUCT_NAME "3" displays as
			// "3项". The quantity and total are shown exactly as stored.
			category.setText(kindsCount + "项");
		}
		
		if (TextUtils.isEmpty(numCount)) {
			count_layout.setVisibility(View.GONE);
		} else {
			count_layout.setVisibility(View.VISIBLE);
			count.setText(numCount);
		}

		if (TextUtils.isEmpty(totalMoney)) {
			total_layout.setVisibility(View.GONE);
		} else {
			total_layout.setVisibility(View.VISIBLE);
			total.setText(totalMoney);
		}
		
		//数据填充完毕
		if(!TextUtils.isEmpty(kindsCount) || !TextUtils.isEmpty(numCount) || !TextUtils.isEmpty(totalMoney)){
			// The block is attached only if at least one row has a value. Example: only KEY_NUM
			// "12" present gives a block with just the quantity row.
			label_layout.addView(view);
		}
		
	}
	
	/**
	 * 判断是否为汇总卡片
	 */
	public static boolean isInfoManagerXml(String xml){
		Document document ;
		try{
			// The raw card data is decoded with XmlUtil before dom4j parses it. Any
			// DocumentException is logged and the method answers false.
			String xmlCentent = XmlUtil.decodeXml(xml);
			document = DocumentHelper.parseText(xmlCentent);
			Element rootElement =  document.getRootElement();
			// Only the root's direct children are examined, and their order does not matter. The
			// first child whose type attribute is one of the two info-manager values makes the
			// result true.
			Iterator<?> child = rootElement.elementIterator();
			while (child.hasNext()) {
				Element item = (Element)child.next();
				String type = item.attributeValue("type");
				if (type.equals("tsInfoManager") || type.equals("tsProductInfoManager")) {
					return true;
				}
			}
		}catch(DocumentException e){
			// A parse failure makes the card count as non-summary. Callers then fall through to
			// the camera-photo path.
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Collects the value attribute of each direct child of the root whose type is tsCamera,
	 * keeping document order. The result is a new list that is never null.
	 */
	public static List<String> listCameraPhotos(String xml){
		List<String> photoList = new ArrayList<>();
		Document document ;
		try{
			String xmlCentent = XmlUtil.decodeXml(xml);
			document = DocumentHelper.parseText(xmlCentent);
			Element rootElement =  document.getRootElement();
			Iterator<?> child = rootElement.elementIterator();
			while (child.hasNext()) {
				Element item = (Element)child.next();
				String attr = item.attributeValue("type");
				if (attr.equals("tsCamera")) {
					String photo = item.attributeValue("value");
					if(!TextUtils.isEmpty(photo)){
						// Stored values are relative, so the configured image URL prefix is
						// prepended. Empty values are skipped rather than turned into a bare
						// prefix.
						photoList.add(AppConfig.getImageUrlPrefix() + photo);
					}
				}
			}
		}catch(DocumentException e){
			e.printStackTrace();
		}
		// When parsing fails, the exception is thrown before the loop starts, so the caller gets
		// an empty list.
		return photoList;
	}

	/**
	 * The shared route to the detail screen. The event is published through a static field instead
	 * of intent extras, then a tracking code is recorded, then the activity starts.
	 */
	private static void openCardDetail(Context context,
			WorkEventData data) {
		// This must be set before startActivity, because the detail activity reads the event from
		// this static field. Each tap overwrites the previous event.
		IMWorkNewCardDetialActivity.sharedWorkEvent = data;
		// Visit, attendance, photo and XML cards share this path, so tracking happens here once
		// rather than in each click handler.
		trackCardOpen(data);
		context.startActivity(new Intent(context,
				IMWorkNewCardDetialActivity.class));
	}

	/**
	 * Maps the event kind, and for XML events the sub-type, to a fixed click code. Any other kind,
	 * or an XML sub-type other than 3, 4, 5 or 8, records nothing.
	 */
	private static void trackCardOpen(WorkEventData data) {
		if (data instanceof VisitEventData) {
			UserTrackLogger.recordTitleClick("kpbf");
		} else if (data instanceof AttendEventData) {
			UserTrackLogger.recordTitleClick("kpkq");
		} else if (data instanceof PhotoEventData) {
			UserTrackLogger.recordTitleClick("kpkhpz");
		}else if(data instanceof XmlEventData){
			// getSubType is read from the base type here, and only the XML branch consults it.
			String sub_type = data.getSubType();
			if (sub_type.equals("3")) {
				UserTrackLogger.recordTitleClick("kpdd");
			} else if (sub_type.equals("4")) {
				UserTrackLogger.recordTitleClick("kpcx");
			} else if (sub_type.equals("5")) {
				UserTrackLogger.recordTitleClick("kpxzkh");
			} else if (sub_type.equals("8")) {
				UserTrackLogger.recordTitleClick("kpzdy");
			}
		}
	}

	/**
	 * 从卡片的xml里提取poi
	 * 
	 * @param poiXml
	 */
	private static String extractPoiName(String poiXml) {
		// The XML is decoded and parsed, and the direct children are scanned for a JSON string in
		// their infoValueJson attribute. Parse and JSON errors are logged, and the method then
		// returns an empty string.
		try {
			Document document = DocumentHelper.parseText(XmlUtil
					.decodeXml(poiXml));
			Element rootElement = document.getRootElement();
			List<?> list = rootElement.elements();
			// The scan runs from the last child back to the first, so the last element in document
			// order that has a poiName wins. Example: children with poiName X and then Y give Y.
			for (int i = list.size() - 1; i >= 0; i--) {
				Element element = (Element) list.get(i);// 获得第i个元素
				String infoValueJson = element
						.attributeValue("infoValueJson");
				if (!TextUtils.isEmpty(infoValueJson)) {
					JsonObject2 json = new JsonObject2(infoValueJson);
					if (json.has("poiName")) {
						// The value is converted with toString(), so a non-string JSON value still
						// yields text.
						return json.get("poiName").toString();
					}
				}
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (JsonException e) {
			e.printStackTrace();
		}
		// Reached when no element has a poiName or parsing failed. The empty result makes the
		// caller hide the location row.
		return "";
	}

	/**
	 * Shows a bundled drawable through the shared image loader instead of setting it directly,
	 * using display options that ImageOptionsUtil builds from the width argument. Every call in
	 * this class passes 10.
	 */
	private static void loadDrawableImage(int id, ImageView imgView, int width) {
		String drawableUri = "drawable://" + id;
		SOSApplication
				.getInstance()
				.getImageLoader()
				.displayImage(drawableUri, imgView,
						ImageOptionsUtil.getDisplayOptions(width));
	}

}
