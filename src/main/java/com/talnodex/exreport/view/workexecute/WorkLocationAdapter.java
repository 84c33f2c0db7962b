/*
 * Feeds a looping horizontal list of cards, one per work-execution record, each showing a name, a
 * department path and the total work count. getCount reports an effectively endless size unless
 * there is exactly one record, and getView maps each position back onto the records with a modulo,
 * so the cards repeat. Names and paths are looked up through OrganizationDao by the record's
 * employee code. Taps on a card's left area go to the RecordClickListener set through
 * setOnItemClickListener.
 */
package com.talnodex.exreport.view.workexecute;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.exreport.dao.Organization;
import com.talnodex.exreport.db.OrganizationDao;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class WorkLocationAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;

	private List<WorkExecute> records;
	private OrganizationDao organizationDao;
	private RecordClickListener listener;
	private int itemWidth;

	public WorkLocationAdapter(Context context, LayoutInflater inflater,
			List<WorkExecute> records) {
		this.inflater = inflater;
		this.context = context;
		this.records = records;
		this.organizationDao = new OrganizationDao(context);
	}

	public List<WorkExecute> getRecords() {
		return records;
	}

	public void setRecords(List<WorkExecute> records) {
		this.records = records;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Any count other than one, including zero, reports Integer.MAX_VALUE so scrolling never
		// reaches an end; with three records, position 7 shows records.get(1).
		return (records.size() != 1) ? Integer.MAX_VALUE : 1;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LocationViewHolder viewHolder;

		if (convertView == null) {
			viewHolder = new LocationViewHolder();
			convertView = inflater.inflate(R.layout.location_pager_item, null);

			LinearLayout galleryItem = (LinearLayout) convertView
					.findViewById(R.id.gallery_item);
			// Card width is computed once from the smaller screen side so it is the same in
			// portrait and landscape; each card takes 87% of it and is 100dp tall.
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

			viewHolder.title = (TextView) convertView
					.findViewById(R.id.textview_title);

			viewHolder.subtitle = (TextView) convertView
					.findViewById(R.id.textview_subtitle);

			viewHolder.rightText = (TextView) convertView
					.findViewById(R.id.textview_right_text);

			TextView rightBottomText = (TextView) convertView
					.findViewById(R.id.textview_right_bottom_text);
			rightBottomText.setText(R.string.report_work_execute_num);

			viewHolder.leftLayout = (LinearLayout) convertView
					.findViewById(R.id.left_ll);
			viewHolder.rightLayout = (LinearLayout) convertView
					.findViewById(R.id.right_ll);
			// The right-hand block is hidden for every card of this adapter.
			viewHolder.rightLayout.setVisibility(View.GONE);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = ((LocationViewHolder) convertView.getTag());
		}

		// With no records the count is still Integer.MAX_VALUE, so an unbound layout is returned
		// instead of dividing by zero below.
		if (records.size() == 0) {
			return convertView;
		}

		final WorkExecute record = records.get(position % records.size());

		viewHolder.title.setText(getOrganizationName(record));
		viewHolder.subtitle.setText(getDepartmentPath(record));
		viewHolder.rightText.setText(getWorkCountText(record));

		// The listener is rebound on each bind so the captured record matches the card now shown;
		// clicks are only logged and forwarded when a listener is set.
		viewHolder.leftLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				if (listener != null) {
					UserTrackLogger.recordTitleClick("ryxq");
					listener.onRecordClick(record);
				}
			}
		});

		return convertView;
	}

	void setOnItemClickListener(RecordClickListener listener) {
		this.listener = listener;
	}

	public interface RecordClickListener {
		void onRecordClick(WorkExecute record);
	}

	/**
	 * 获得部门名称
	 */
	private String getOrganizationName(WorkExecute record) {
		// An unknown employee code yields an empty name.
		Organization person = organizationDao.getByCode(record.getEmployeeCode());
		if (person == null) {
			return "";
		}

		return person.getName();
	}

	/**
	 * 获得部门路径
	 */
	private String getDepartmentPath(WorkExecute record) {
		Organization person = organizationDao.getByCode(record.getEmployeeCode());
		if (person == null) {
			return "";
		}

		// Walks up the parent chain from the employee's parent until a lookup returns null,
		// collecting names nearest-first; the loop below reverses them, so parents A, then B, then
		// root C give "部门：C/B/A".
		Organization packNode = organizationDao.getByCode(person
				.getParentCode());
		List<String> nodes = new ArrayList<String>();
		while (packNode != null) {

			nodes.add(packNode.getName());

			OrganizationDao dao = new OrganizationDao(context);
			packNode = dao.getByCode(packNode.getParentCode());
		}
		StringBuilder pathBuilder = new StringBuilder("部门：");
		for (int i = nodes.size() - 1; i >= 0; i--) {
			// A slash goes before every name except the first one appended.
			if (i != nodes.size() - 1) {
				pathBuilder.append("/");
			}

			pathBuilder.append((nodes.get(i)));
		}
		return pathBuilder.toString().toString();
	}

	private String getWorkCountText(WorkExecute record) {
		if (record != null) {
			return String.valueOf((record.getTotalNum()));
		}

		return "0";
	}

	class LocationViewHolder {
		TextView title, subtitle, rightText;
		LinearLayout leftLayout, rightLayout;
	}
}
