/*
 * Full-screen popup for choosing an organization group from a tree-style list, and optionally one
 * staff member of that group. The constructor sizes the window to the screen minus the status bar
 * and starts an OrganizationTreeLoader. The loader reports back through the handler, which calls
 * initViews to build both lists and the buttons. groups and staffGroups are parallel lists: row i
 * of the group list pairs with staffGroups[i], and the static selectedIndex picks which pair the
 * staff list and OK button use. OK reports the selected group's staff list and organization, while
 * tapping a staff name reports that person only; either action dismisses the popup.
 */
package com.talnodex.exreport.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.exreport.dao.Organization;
import com.talnodex.exreport.dao.OrganizationResult;
import com.talnodex.exreport.loader.OrganizationTreeLoader;
import com.talnodex.exreport.util.Constants;
import com.talnodex.sales.R;
import com.talnodex.util.storage.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class OrganizationPopup extends PopupWindow {

	/**
	 * Static, so the selection is shared by every popup and kept between openings. initViews sets
	 * it back to 0 when it is not a valid index into both groups and staffGroups of the data.
	 */
	private static int selectedIndex = 0;

	private Context context;
	private View contentView;
	/**
	 * Per-group staff lists, indexed in parallel with groups. GroupAdapter reads
	 * staffGroups.get(position) for each row's count, so this list must be at least as long as
	 * groups.
	 */
	private ArrayList<ArrayList<Organization>> staffGroups;
	private ArrayList<Organization> groups;
	private ListView groupListView;
	private ListView staffListView;

	private GroupAdapter groupAdapter;
	private StaffAdapter staffAdapter;
	private LayoutInflater inflater;

	private TextView backButton;

	private int height;
	private int width;
	private boolean hideStaff;

	/**
	 * Latest loader result, replaced by each successful message.
	 */
	OrganizationResult currentData;

	private OrganizationSelectListener organizationListener;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.REPORT_ORGANIZATION_MSG:
				currentData = (OrganizationResult) msg.obj;
				initViews(currentData);
				break;
			case Constants.REPORT_ORGANIZATION_SYNC_MSG:
				if (msg.arg1 == Constants.SYNCHRONIZED_SUCCESS) {
					currentData = (OrganizationResult) msg.obj;
					initViews(currentData);
				} else {
					Toast toast = Toast.makeText(OrganizationPopup.this.context, "网络信号差，请稍后再试", Toast.LENGTH_SHORT);
					if (!(toast instanceof Toast)) {
						toast.show();
					} else {
						VdsAgent.showToast(toast);
					}
				}
				break;
			default:
				break;
			}
		}

	};
	private Button okButton;

	public interface OrganizationSelectListener {
		public void onGroupSelected(ArrayList<Organization> data);

		public void onOrganizationSelected(Organization organization);
	}

	public void setOrganizationSelectListener(OrganizationSelectListener l) {
		organizationListener = l;
	}

	@SuppressLint("NewApi")
	public OrganizationPopup(Activity context, boolean hideStaff) {
		super(context);
		this.context = context;
		this.hideStaff = hideStaff;
		inflater = (LayoutInflater) context.getSystemService("layout_inflater");
		DisplayMetrics outMetrics = new DisplayMetrics();
		outMetrics = context.getResources().getDisplayMetrics();
		Rect outRect = new Rect();
		context.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
		int statusBarHeight = outRect.top;

		// Usable height excludes the status bar, taken from the top of the visible frame. For
		// example, heightPixels 1920 with a top of 72 gives 1848.
		this.height = outMetrics.heightPixels - statusBarHeight;
		this.width = outMetrics.widthPixels;
		this.contentView = inflater.inflate(R.layout.exreport_location_popupview, null);
		this.setContentView(contentView);
		this.setWidth(width);
		this.setHeight(height);

		this.setFocusable(true);
		this.setAnimationStyle(R.style.Report_Organization_Anim);
		// The background is a transparent drawable.
		this.setBackgroundDrawable(new ColorDrawable(0));
		String empCode = PreferenceHelper.getInstance(context).getString("employeeCode");
		// The lists, adapters and okButton exist only after the loader's message reaches
		// initViews. Until then okButton is null, so updateOkButton must not run before initViews.
		new OrganizationTreeLoader(context, handler, empCode, false).start();
	}

	private void initViews(OrganizationResult data) {

		staffGroups = data.getGroups();
		groups = data.getOrganizations();
		// Keeps the remembered selection only if it is valid for the new data. For example, a
		// selection of 5 with 3 groups is reset to 0.
		if (selectedIndex >= staffGroups.size() || selectedIndex >= groups.size()) {
			selectedIndex = 0;
		}
		groupListView = (ListView) this.contentView.findViewById(R.id.treeview_group);
		groupListView.setCacheColorHint(0);
		groupAdapter = new GroupAdapter(context, groups);
		groupListView.setAdapter(groupAdapter);
		groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Instrumented
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				VdsAgent.onItemClick(this, parent, view, position, id);
				// The selection is updated first, then the OK state is recomputed and both
				// adapters refresh. This moves the highlight and shows the new group's staff.
				selectedIndex = position;
				updateOkButton();
				groupAdapter.notifyDataSetChanged();
				staffAdapter.notifyDataSetChanged();
			}
		});

		staffListView = (ListView) this.contentView.findViewById(R.id.listview_staff);
		staffAdapter = new StaffAdapter(context);
		staffListView.setAdapter(staffAdapter);

		// Hiding the staff list leaves group selection and OK working; only single-person picks
		// become unreachable.
		if (hideStaff) {
			staffListView.setVisibility(View.GONE);
		} else {
			staffListView.setVisibility(View.VISIBLE);
		}

		// Scrolls the group list so the remembered selection is visible when the popup reopens.
		groupListView.setSelection(selectedIndex);

		okButton = (Button) this.contentView.findViewById(R.id.btn_organization_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Instrumented
			@Override
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				if (organizationListener != null) {
					// The group's staff list is reported before its organization. OK is enabled
					// only when that group has staff.
					organizationListener.onGroupSelected(staffGroups.get(selectedIndex));
					organizationListener.onOrganizationSelected(groups.get(selectedIndex));
				}
				dismiss();
			}
		});

		backButton = (TextView) this.contentView.findViewById(R.id.top_left_imgBtn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Instrumented
			@Override
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				dismiss();
			}
		});

		updateOkButton();
	}

	private void updateOkButton() {
		// OK is enabled only when the selected group has at least one staff member. An empty
		// group, or an index past staffGroups, disables it.
		if (selectedIndex < staffGroups.size() && staffGroups.get(selectedIndex).size() > 0) {
			okButton.setEnabled(true);
		} else {
			okButton.setEnabled(false);
		}
	}

	class GroupAdapter extends BaseAdapter {

		Context context;
		LayoutInflater inflater;
		List<Organization> groups;
		GroupViewHolder holder;

		public GroupAdapter(Context context, List<Organization> groups) {
			this.context = context;
			this.groups = groups;

			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return groups == null ? 0 : groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new GroupViewHolder();
				convertView = inflater.inflate(R.layout.report_location_group_item, null);
				holder.container = (RelativeLayout) convertView.findViewById(R.id.report_linearlayout_group);
				holder.icon = (ImageView) convertView.findViewById(R.id.tree_view_item_icon);
				holder.title = (TextView) convertView.findViewById(R.id.tree_view_item_title);

				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder) convertView.getTag();
			}

			// Each row shows the group name with its staff count, for example "Sales(5)". The
			// selected row gets white text and the highlight background.
			holder.title.setText(groups.get(position).getName() + "(" + staffGroups.get(position).size() + ")");
			if (selectedIndex == position) {
				holder.title.setTextColor(context.getResources().getColor(R.color.white));
				holder.container.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.organizaton_list_bg));
			} else {
				holder.title.setTextColor(context.getResources().getColor(R.color.black));
				holder.container.setBackgroundDrawable(null);
			}

			// Indent and color the icon by the organization's depth in the tree
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();
			if (groups.get(position).getLevel() == 0) {
				holder.icon.setImageResource(R.drawable.red);
				params.leftMargin = 30;
				holder.title.setTextSize(17);
			}
			if (groups.get(position).getLevel() == 1) {
				holder.icon.setImageResource(R.drawable.yellow);
				params.leftMargin = 60;
				holder.title.setTextSize(16);
			}
			if (groups.get(position).getLevel() == 2) {
				holder.icon.setImageResource(R.drawable.green);
				params.leftMargin = 90;
				holder.title.setTextSize(15);
			}
			if (groups.get(position).getLevel() == 3) {
				holder.icon.setImageResource(R.drawable.blue);
				params.leftMargin = 120;
				holder.title.setTextSize(15);
			}
			if (groups.get(position).getLevel() == 4) {
				holder.icon.setImageResource(R.drawable.gray);
				params.leftMargin = 150;
				holder.title.setTextSize(15);
			}

			return convertView;
		}

		class GroupViewHolder {
			ImageView icon;
			TextView title;
			RelativeLayout container;
		}
	}

	public class StaffAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;

		public StaffAdapter(Context context2) {
			this.context = context2;
			inflater = LayoutInflater.from(context);
		}

		// Two staff members are shown per row
		@Override
		public int getCount() {
			// Each row holds two people, so the count rounds up. For example, 5 staff give 3 rows.
			int count = selectedIndex < staffGroups.size() ? staffGroups.get(selectedIndex).size() : 0;
			return count % 2 == 0 ? (count / 2) : (count / 2 + 1);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			StaffViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.exreport_location_staff_item, null);
				holder = new StaffViewHolder();
				holder.nameLeft = (TextView) convertView.findViewById(R.id.staff_name_0);
				holder.trajectoryLeft = (ImageView) convertView.findViewById(R.id.imageview_staff_trojectory_0);
				holder.nameRight = (TextView) convertView.findViewById(R.id.staff_name_1);
				holder.trajectoryRight = (ImageView) convertView.findViewById(R.id.imageview_staff_trojectory_1);
				convertView.setTag(holder);
			} else {
				holder = (StaffViewHolder) convertView.getTag();
			}
			// A recycled row may come from an odd last row whose right cell was hidden, so the
			// visibilities are reset before binding.
			holder.nameRight.setVisibility(View.VISIBLE);
			holder.trajectoryRight.setVisibility(View.GONE);
			holder.trajectoryLeft.setVisibility(View.GONE);
			// The left cell of row n shows person 2n and the right cell shows person 2n+1.
			holder.nameLeft.setText(staffGroups.get(selectedIndex).get(position * 2).getName());
			holder.nameLeft.setOnClickListener(new View.OnClickListener() {

				@Instrumented
				@Override
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					if (organizationListener != null) {
						// The selected group is read at click time, so the tap reports from
						// whatever group is current then.
						organizationListener.onOrganizationSelected(staffGroups.get(selectedIndex).get(position * 2));
					}
					dismiss();
				}
			});
			// With an odd staff count, the last row has only a left person. For example, with 5
			// staff the row at position 2 shows index 4 and hides its right cell.
			if (staffGroups.get(selectedIndex).size() % 2 == 1 && position == staffGroups.get(selectedIndex).size() / 2) {
				holder.nameRight.setVisibility(View.INVISIBLE);
				holder.trajectoryRight.setVisibility(View.INVISIBLE);
			} else {
				holder.nameRight.setText(staffGroups.get(selectedIndex).get(position * 2 + 1).getName());
				holder.nameRight.setOnClickListener(new View.OnClickListener() {

					@Instrumented
					@Override
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						if (organizationListener != null) {
							organizationListener.onOrganizationSelected(
									staffGroups.get(selectedIndex).get(position * 2 + 1));
						}
						dismiss();
					}
				});
			}

			return convertView;
		}

		public class StaffViewHolder {
			public TextView nameLeft;
			public ImageView trajectoryLeft;
			public TextView nameRight;
			public ImageView trajectoryRight;
		}

	}
}
