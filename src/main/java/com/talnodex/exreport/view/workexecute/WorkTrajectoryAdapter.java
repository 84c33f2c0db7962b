/*
 * Feeds a looping list of cards, one per location entry of the record given to setRecord, each
 * with a numbered pressed-style marker, the entry's time, a client name and work tags. setRecord
 * must run before the list asks for its count, since locations is only assigned there; a null
 * entry list becomes empty. getView wraps positions with a modulo and decodes each entry's imData
 * through IMWorkInfo into a WorkEventData subtype. It then picks the title and tags by that
 * subtype. Tags are shown through a new TagAdapter on the card's TagFlowLayout on each bind.
 */
package com.talnodex.exreport.view.workexecute;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.DataCenter.DataModel.DCCustomer;
import com.talnodex.DataCenter.DataModel.PhotoEventData;
import com.talnodex.DataCenter.DataModel.TaskEventData;
import com.talnodex.DataCenter.DataModel.VisitEventData;
import com.talnodex.DataCenter.DataModel.WorkEventData;
import com.talnodex.DataCenter.DataModel.XmlEventData;
import com.talnodex.dao.IMWorkInfo;
import com.talnodex.sales.R;
import com.talnodex.util.CardTextUtil;
import com.talnodex.util.DensityUtil;
import com.talnodex.widget.FlowLayout;
import com.talnodex.widget.TagAdapter;
import com.talnodex.widget.TagFlowLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkTrajectoryAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;

	private WorkExecute record;

	private List<WorkLocationEntry> locations;
	private int itemWidth;
	private Bitmap pressedMarker;

	public WorkTrajectoryAdapter(Context context, LayoutInflater inflater) {
		this.inflater = inflater;
		this.context = context;
		pressedMarker = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.figures_executive_location_press);
	}

	public WorkExecute getRecord() {
		return record;
	}

	public void setRecord(WorkExecute record) {
		this.record = record;
		locations = record.getWorkLocationEntries();
		if (locations == null) {
			locations = new ArrayList<WorkLocationEntry>();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Any size but one, including zero, reports Integer.MAX_VALUE for endless scrolling;
		// getView then reduces positions modulo the size.
		return (locations.size() != 1) ? Integer.MAX_VALUE : 1;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int wrapPosition(int position) {
		int count = locations.size();
		// Maps a list position to an entry index, e.g. position 5 with 3 entries gives 2; -1
		// signals there are no entries.
		return count > 0 ? position % count : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TrajectoryViewHolder viewHolder;

		if (convertView == null) {
			viewHolder = new TrajectoryViewHolder();
			convertView = inflater.inflate(
					R.layout.workexecute_trajectory_pager_item, null);

			LinearLayout galleryItem = (LinearLayout) convertView
					.findViewById(R.id.gallery_item);
			// Width is measured once from the smaller screen side; cards are 87% of it wide and
			// 100dp tall.
			if (itemWidth == 0) {
				WindowManager wm = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics dm = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(dm);
				itemWidth = Math.min(dm.widthPixels, dm.heightPixels);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					(int) (itemWidth * 0.87),
					DensityUtil.dip2px(context, 100.0F));
			galleryItem.setLayoutParams(params);

			viewHolder.root = galleryItem;

			viewHolder.image = (ImageView) convertView
					.findViewById(R.id.textview_image);
			viewHolder.title = (TextView) convertView
					.findViewById(R.id.textview_title);
			viewHolder.rightText = (TextView) convertView
					.findViewById(R.id.textview_right_text);
			viewHolder.tagContainer = (TagFlowLayout) convertView
					.findViewById(R.id.tag_container);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = ((TrajectoryViewHolder) convertView.getTag());
		}

		if (locations.size() > 0) {
			int newPosition = position % locations.size();
			// The marker bitmap is redrawn on every bind with the 1-based entry number, always in
			// the pressed style.
			Bitmap marker = NumberMarkerUtil.drawNumberMarker(context,
					pressedMarker, String.valueOf(newPosition + 1), true);
			viewHolder.image.setImageBitmap(marker);
			WorkLocationEntry workLocationEntry = locations.get(newPosition);
			// The context must be a FragmentActivity or this cast throws ClassCastException.
			IMWorkInfo imWorkInfo = new IMWorkInfo((FragmentActivity) context);
			// Entries without imData keep whatever title, time and tags the recycled view last
			// showed.
			if (workLocationEntry.getImData() != null) {
				viewHolder.rightText.setText(formatTime(workLocationEntry));
				imWorkInfo.analyticalMessageInfo(workLocationEntry.getImData());

				WorkEventData workEventData = WorkEventData
						.getChildEventData(imWorkInfo.toWorkEventData());

				// Default title, replaced below when the event supplies a customer or display
				// text.
				String clientName = "暂无客户名称";
				if (workEventData instanceof VisitEventData) {
					VisitEventData visitEventData = (VisitEventData) workEventData;
					DCCustomer dcCustomer = visitEventData.getCustomer();
					if (dcCustomer != null) {
						clientName = dcCustomer.getName();
					}
					List<String> workNameList = visitEventData.getVisitWork();
					if (workNameList == null) {
						workNameList = new ArrayList<String>();
					}

					// A visit with no listed work still gets one default tag.
					if (workNameList.size() == 0) {
						workNameList.add("客户拜访");
					}

					if (workNameList != null && workNameList.size() != 0) {
						bindTags(viewHolder, workNameList);
					}
				} else if (workEventData instanceof PhotoEventData) {
					PhotoEventData photoEventData = (PhotoEventData) workEventData;
					DCCustomer dcCustomer = photoEventData.getCustomer();
					if (dcCustomer != null) {
						clientName = dcCustomer.getName();
					}
					bindSingleTag(viewHolder, "客户拍照");
				} else if (workEventData instanceof XmlEventData) {
					XmlEventData xmlEventData = (XmlEventData) workEventData;
					String subType = xmlEventData.getSubType();
					String[] texts = CardTextUtil.getDisplayTexts(subType,
							xmlEventData.getData());
					// The first display text, if any, becomes the title.
					if (texts.length > 0) {
						clientName = texts[0];
					}
					// Sub types other than 3, 4, 5 and 8 get a single empty tag.
					String singleTagName = "";
					if (subType.equals("3")) {
						singleTagName = "订单";
					} else if (subType.equals("4")) {
						singleTagName = "促销";
					} else if (subType.equals("5")) {
						singleTagName = "新增客户";
					} else if (subType.equals("8")) {
						singleTagName = "自定义模块";
					}
					bindSingleTag(viewHolder, singleTagName);
				} else if (workEventData instanceof TaskEventData) {
					TaskEventData taskEventData = (TaskEventData) workEventData;
					// An empty or null customer name falls back to the no-customer text.
					clientName = !TextUtils.isEmpty(taskEventData
							.getCustomerName()) ? taskEventData
							.getCustomerName() : "无关联客户";
					bindSingleTag(viewHolder, "任务");
				} else {
					// Unrecognised event types bind an empty list, which removes the previous
					// tags.
					bindTags(viewHolder, new ArrayList<String>());
				}
				viewHolder.title.setText(clientName);
			}
		}

		return convertView;
	}

	/**
	 * Parses the location time as milliseconds since the epoch and formats it as HH:mm in the
	 * default time zone, e.g. "3600000" shows 01:00 in UTC. Null or non-numeric text gives an
	 * empty string.
	 */
	private String formatTime(WorkLocationEntry workEntry) {
		String time = "";
		if (workEntry != null) {
			long timeLong;
			try {
				timeLong = Long.parseLong(workEntry.getLocationTime());
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				time = sdf.format(new Date(timeLong));
			} catch (NumberFormatException e) {
				return time;
			}
		}
		return time;
	}

	private void bindSingleTag(final TrajectoryViewHolder viewHolder,
			String singleTag) {
		List<String> tmp = new ArrayList<String>();
		tmp.add(singleTag);
		bindTags(viewHolder, tmp);
	}

	private void bindTags(final TrajectoryViewHolder viewHolder,
			final List<String> flowTagCount) {
		// Forces the container visible and replaces its adapter, so tags from the view's previous
		// binding are dropped.
		viewHolder.tagContainer.setVisibility(View.VISIBLE);
		viewHolder.tagContainer.setAdapter(new TagAdapter<String>(
				flowTagCount) {

			@Override
			public View getView(FlowLayout parent, int position, String s) {
				// Each tag is inflated against the container for its layout params without
				// attaching it.
				TextView tagView = (TextView) LayoutInflater.from(context)
						.inflate(R.layout.tagview, viewHolder.tagContainer,
								false);
				tagView.setText(s);
				return tagView;
			}
		});
	}

	class TrajectoryViewHolder {
		LinearLayout root;
		ImageView image;
		TextView title;
		TextView rightText;
		TagFlowLayout tagContainer;
	}
}
