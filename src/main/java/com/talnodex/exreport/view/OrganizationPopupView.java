/*
 * Full-screen organization picker shown as a popup: the constructor sizes the window to the screen
 * minus the status bar, then starts an OrganizationSynchronizer that reports back through the
 * handler. A successful result is passed to init, which fills the organization tree on the left
 * and a two-per-row staff list on the right. es and mOrganizations_d are parallel lists, so
 * es.get(i) holds the staff of organization i. Tapping a staff name or the OK button reports the
 * choice to OnRequestListener and dismisses. index_select_default is static, so the chosen
 * organization is shared by all instances and kept between popups.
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

import com.talnodex.exreport.dao.Organization;
import com.talnodex.exreport.dao.OrganizationInfo;
import com.talnodex.exreport.thread.OrganizationSynchronizer;
import com.talnodex.exreport.util.Constants;
import com.talnodex.sales.R;
import com.talnodex.util.db.SharedPreferenceTools;

import java.util.ArrayList;
import java.util.List;

/**
 * 组织选择窗体
 */
public class OrganizationPopupView extends PopupWindow {
	/**
	 * Static, so the last chosen row survives into the next popup; it is clamped to 0 whenever new
	 * data has fewer organizations.
	 */
	private static int index_select_default = 0;// 默认选中的组织
	private View mView;// Popupwindow关联View
	private ListView mTreeView_group;// 树形组织
	private ListView mListView_staff;// 员工
	private TreeViewAdapter mTreeViewAdapter;// 树形组织适配器
	private LocationStaffListAdapter mLocationStaffListAdapter;// 员工列表适配器
	private Context mContext;// 上下文
	OrganizationInfo mOrganizationInfo;// 组织员工数据
	private int mWidth, mHeight;// 窗体宽、高
	private boolean mNotDisplayPeople;// 是否显示人员
	private LayoutInflater mInflater;// 布局加载器

	/**
	 * Indexed like mOrganizations_d; the tree row titles and the staff list both rely on that
	 * alignment.
	 */
	private ArrayList<ArrayList<Organization>> es; // 各组织下的员工数据
	private ArrayList<Organization> mOrganizations_d; // 所有组织

	private TextView mButton_back;// 返回按钮
	private Button mButton_ok;// 确定按钮

	public interface OnRequestListener {
		public void requestLocation(ArrayList<Organization> organizations);

		public void requestLocation(Organization organization);
	}

	private OnRequestListener mOnRequestListener;

	/**
	 * Created without a Looper argument, so it is bound to the thread that builds the popup, which
	 * must have a Looper.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.REPORT_ORGANIZATION_MSG:
				mOrganizationInfo = (OrganizationInfo) msg.obj;
				init(mOrganizationInfo);
				break;
			case Constants.REPORT_ORGANIZATION_SYNC_MSG:
				switch (msg.arg1) {
				case Constants.SYNCHRONIZED_SUCCESS:
					mOrganizationInfo = (OrganizationInfo) msg.obj;
					init(mOrganizationInfo);
					break;
				default:
					// Any arg1 other than success shows the network toast and leaves the current
					// data in place.
					Toast.makeText(mContext, "网络信号差，请稍后再试", Toast.LENGTH_SHORT)
							.show();
					break;
				}
				break;
			default:break;
			}
		}
	};

	/**
	 * 设置按钮状态
	 */
	private void setButtonEnable() {
		// OK is enabled only when the selected organization exists and has at least one staff
		// member.
		if (index_select_default < es.size() && es.get(index_select_default).size() > 0) {
			mButton_ok.setEnabled(true);
		} else {
			mButton_ok.setEnabled(false);
		}
	}

	/**
	 * 组织选择窗体
	 * 注意：构造函数必须有个Activity参数
	 */
	@SuppressLint("NewApi")
	public OrganizationPopupView(Activity context, boolean notDisplayPeople) {
		super(context);
		this.mContext = context;
		this.mNotDisplayPeople = notDisplayPeople;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 获取屏幕分辨率
		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getResources().getDisplayMetrics();
		// 获取statusbar高度
		Rect frame = new Rect();
		context.getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		// Example: a 1920 px tall screen with a 72 px status bar gives a 1848 px window.
		mHeight = dm.heightPixels - statusBarHeight;
		mWidth = dm.widthPixels;

		mView = this.mInflater.inflate(R.layout.exreport_location_popupview,
				null);
		setContentView(mView);
		setWidth(mWidth);
		setHeight(mHeight);
		setFocusable(true);
		setAnimationStyle(R.style.Report_Organization_Anim);

		// A fully transparent background, so only the inflated layout is visible.
		ColorDrawable dw = new ColorDrawable(0);
		setBackgroundDrawable(dw);

		// The synchronizer answers through handler, which calls init; until then the tree and
		// staff list are empty.
		String myCode = SharedPreferenceTools.getInstance(context).getCache("employeeCode");
		new OrganizationSynchronizer(context, handler, myCode, false)
				.synchronize();
	}

	/**
	 * 组织窗体初始化
	 */
	private void init(OrganizationInfo data) {
		// Called once per successful message; each call builds new adapters and listeners on the
		// same views.
		es = data.getmOrganization_e();
		mOrganizations_d = data.getmOrganization_d();
		if (index_select_default >= es.size()) {
			index_select_default = 0;
		}

		mTreeView_group = (ListView) mView.findViewById(R.id.treeview_group);
		mTreeView_group.setCacheColorHint(0);
		
		mTreeViewAdapter = new TreeViewAdapter(this.mContext, mOrganizations_d);
		mTreeView_group.setAdapter(mTreeViewAdapter);

		mTreeView_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The clicked row becomes the shared selection, then both lists redraw: the tree
				// to move the highlight and the staff list to show that organization's people.
				index_select_default = position;
				setButtonEnable();
				mTreeViewAdapter.notifyDataSetChanged();
				mLocationStaffListAdapter.notifyDataSetChanged();
			}
		});

		mListView_staff = (ListView) mView.findViewById(R.id.listview_staff);

		mLocationStaffListAdapter = new LocationStaffListAdapter(this.mContext);
		mListView_staff.setAdapter(mLocationStaffListAdapter);

		if (mNotDisplayPeople) {
			// 不显示人员
			mListView_staff.setVisibility(View.GONE);
		} else {
			mListView_staff.setVisibility(View.VISIBLE);
		}
		// 设置左侧默认选中的组织
		mTreeView_group.setSelection(index_select_default);

		mButton_ok = (Button) mView.findViewById(R.id.btn_organization_ok);
		mButton_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnRequestListener != null) {
					// Sends the staff list and then the organization at the same index, relying on
					// es and mOrganizations_d being aligned.
					mOnRequestListener.requestLocation(es
							.get(index_select_default));
					mOnRequestListener.requestLocation(mOrganizations_d
							.get(index_select_default));
				}
				dismiss();
			}
		});

		mButton_back = (TextView) mView.findViewById(R.id.top_left_imgBtn);
		mButton_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Run after mButton_ok is found, since setButtonEnable dereferences it.
		setButtonEnable();

	}

	/**
	 * 重绘组织数据（组织有更新时调用）
	 */
	public void notifyDataSetChanged(OrganizationInfo data) {
		// Expects init to have run first, because it uses the adapters that init creates.
		this.es = data.getmOrganization_e();
		mOrganizations_d = data.getmOrganization_d();
		if (index_select_default >= es.size()) {
			index_select_default = 0;
		}
		mTreeViewAdapter.setData(mOrganizations_d);
		mLocationStaffListAdapter.notifyDataSetChanged();
		mTreeViewAdapter.notifyDataSetChanged();
	}

	public OnRequestListener getListener() {
		return mOnRequestListener;
	}

	public void setListener(OnRequestListener listener) {
		this.mOnRequestListener = listener;
	}

	/**
	 * 员工列表适配器，每行显示两名员工
	 */
	public class LocationStaffListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context context;

		public LocationStaffListAdapter(Context context) {
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Returns zero rows when the selection is out of range instead of indexing past es.
			if (index_select_default >= es.size()) {
				return 0;
			}
			int size = es.get(index_select_default).size();
			// Rows hold two people each, so the count rounds up: five staff give 5 / 2 + 1 = 3
			// rows.
			return size % 2 == 0 ? size / 2 : size / 2 + 1;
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = this.mInflater.inflate(
						R.layout.exreport_location_staff_item, null);
				holder = new ViewHolder();
				holder.textView_name_0 = (TextView) convertView
						.findViewById(R.id.staff_name_0);
				holder.imageview_trojectory_0 = (ImageView) convertView
						.findViewById(R.id.imageview_staff_trojectory_0);
				holder.textView_name_1 = (TextView) convertView
						.findViewById(R.id.staff_name_1);
				holder.imageview_trojectory_1 = (ImageView) convertView
						.findViewById(R.id.imageview_staff_trojectory_1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Resets the reused row first: the second name becomes visible again and both
			// trajectory icons are hidden.
			holder.textView_name_1.setVisibility(View.VISIBLE);
			holder.imageview_trojectory_1.setVisibility(View.GONE);
			holder.imageview_trojectory_0.setVisibility(View.GONE);

			final int index = position;
			// Row n shows people 2n and 2n+1 of the selected organization.
			holder.textView_name_0.setText(es.get(index_select_default)
					.get(position * 2).getName());
			holder.textView_name_0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnRequestListener != null) {
						mOnRequestListener.requestLocation(es
								.get(index_select_default).get(index * 2));
					}
					dismiss();
				}
			});

			if (es.get(index_select_default).size() % 2 == 1) {
				// With an odd count the last row holds one person, e.g. five staff make row 2 the
				// single one, so its second slot is made invisible without a listener.
				if (position == es.get(index_select_default).size() / 2) {
					holder.textView_name_1.setVisibility(View.INVISIBLE);
					holder.imageview_trojectory_1
							.setVisibility(View.INVISIBLE);
				} else {
					holder.textView_name_1.setText(es
							.get(index_select_default).get(position * 2 + 1)
							.getName());
					holder.textView_name_1
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (mOnRequestListener != null) {
										mOnRequestListener.requestLocation(es
												.get(index_select_default)
												.get(index * 2 + 1));
									}
									dismiss();
								}
							});
				}
			} else {
				holder.textView_name_1.setText(es.get(index_select_default)
						.get(position * 2 + 1).getName());
				holder.textView_name_1
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (mOnRequestListener != null) {
									mOnRequestListener.requestLocation(es
											.get(index_select_default).get(
													index * 2 + 1));
								}
								dismiss();
							}
						});
			}
			return convertView;
		}

		public class ViewHolder {
			public TextView textView_name_0;
			public ImageView imageview_trojectory_0;

			public TextView textView_name_1;
			public ImageView imageview_trojectory_1;
		}
	}

	/**
	 * Draws the organization list as an indented tree, with the selected row highlighted and the
	 * staff count in each title.
	 */
	class TreeViewAdapter extends BaseAdapter {
		Context context;
		List<Organization> elements;
		LayoutInflater inflater;
		/**
		 * A single holder field is reused for every row instead of a local variable per call.
		 */
		ViewHolder holder;

		public TreeViewAdapter(Context context, List<Organization> element) {
			super();
			this.context = context;
			this.elements = element;
			inflater = LayoutInflater.from(this.context);
		}

		public void setData(List<Organization> element) {
			this.elements = element;
		}

		@Override
		public int getCount() {
			return elements == null ? 0 : elements.size();
		}

		@Override
		public Object getItem(int position) {
			return elements.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.report_location_group_item, null);
				holder.mLinearLayout = (RelativeLayout) convertView
						.findViewById(R.id.report_linearlayout_group);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.tree_view_item_icon);
				holder.title = (TextView) convertView
						.findViewById(R.id.tree_view_item_title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// es.get(position) must exist for each organization row, or this throws.
			holder.title.setText(elements.get(position).getName() + "("
					+ es.get(position).size() + ")");

			if (index_select_default == position) {
				holder.title.setTextColor(context.getResources().getColor(
						R.color.white));
				holder.mLinearLayout.setBackgroundDrawable(context
						.getResources().getDrawable(
								R.drawable.organizaton_list_bg));
			} else {
				holder.title.setTextColor(context.getResources().getColor(
						R.color.black));
				holder.mLinearLayout.setBackgroundDrawable(null);
			}

			// The icon's own layout params are edited in place, so the margin takes effect without
			// calling setLayoutParams.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.icon
					.getLayoutParams();

			// 添加颜色，间隔
			if (elements.get(position).getLevel() == 0) {
				holder.icon.setImageResource(R.drawable.red);
				lp.leftMargin = 30;
				holder.title.setTextSize(17);
			}
			if (elements.get(position).getLevel() == 1) {
				holder.icon.setImageResource(R.drawable.yellow);
				lp.leftMargin = 60;
				holder.title.setTextSize(16);
			}
			if (elements.get(position).getLevel() == 2) {
				holder.icon.setImageResource(R.drawable.green);
				lp.leftMargin = 90;
				holder.title.setTextSize(15);
			}
			if (elements.get(position).getLevel() == 3) {
				holder.icon.setImageResource(R.drawable.blue);
				lp.leftMargin = 120;
				holder.title.setTextSize(15);
			}
			if (elements.get(position).getLevel() == 4) {
				holder.icon.setImageResource(R.drawable.gray);
				lp.leftMargin = 150;
				holder.title.setTextSize(15);
			}

			return convertView;
		}

		class ViewHolder {
			RelativeLayout mLinearLayout;
			ImageView icon;
			TextView title;
		}
	}
}
