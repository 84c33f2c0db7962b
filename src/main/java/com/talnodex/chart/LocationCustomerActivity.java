/*
 * Shows customer counts and livestock totals on a screen with a customer marker map, and lets the
 * user narrow the customers through a filter popup whose choices persist in SharedPreferences.
 * initData starts a background query of every customer. Its result, and every later filtered
 * result, reaches dataHandler as message 564, which hands the list to CustomerMarkerHelper and
 * recomputes the counters. mapHandler sets mapReady when message 100 arrives, and the filter popup
 * refuses to apply until then. The filter checkbox fields are bound only when showLimitPopup
 * inflates the popup, so the checkbox helpers need that call first.
 */
package com.talnodex.chart;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talnodex.activity.FamerAnalysisActivity;
import com.talnodex.activity.FranchiserAnalysisActivity;
import com.talnodex.exreport.dao.Organization;
import com.talnodex.exreport.view.OrganizationPopup;
import com.talnodex.exreport.view.OrganizationPopup.OrganizationSelectListener;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.exreport.widget.DialogHelper.DialogButtonListener;
import com.talnodex.sales.R;
import com.talnodex.sync.SyncTimeStore;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.NetworkUtil2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocationCustomerActivity extends BaseActivity implements OnClickListener, OrganizationSelectListener {
	private LayoutInflater inflater;
	/**
	 * Only ASCII letters are pattern letters in SimpleDateFormat, so the Chinese prefix is copied
	 * as literal text, followed by month-day and 24-hour time.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("更新时间：MM-dd HH:mm");
	private PopupWindow popupWindow;
	/**
	 * Set on the main thread by mapHandler and read by the confirm button; while it is false,
	 * filtering is blocked.
	 */
	private boolean mapReady = false;
	/**
	 * Created in initData and given dataHandler; it receives each customer list through
	 * setCustomers and is told to redraw on confirm through drawMarkers.
	 */
	private CustomerMarkerHelper customerAdapter;
	/**
	 * Bound anew every time showLimitPopup inflates the popup, so these point at the latest popup
	 * and stay null until it first opens; scale and normal are bound and listened to, but no
	 * filter logic here reads them.
	 */
	private CheckBox dealersCheckBox, cooperateCheckBox, potentialCheckBox, stopCheckBox, franchiseCheckBox, unfranchiseCheckBox,
			scaleCheckBox, normalCheckBox, famersCheckBox, usingCheckBox, famersPotentialCheckBox, famersStopCheckBox;
	private Button refreshButton, dealersButton, farmersButton, cancelButton, confirmButton;
	private LinearLayout organizationLayout;
	private TextView organizationNameTextView, dealersCountTextView, famersCountTextView, sowCountTextView, pigCountTextView,
			updateTimeTextView, limitTextView;
	private ImageView topLeftButton;
	/**
	 * Created on the main thread as a field initializer, so messages are handled there; code 100
	 * is the only one it acts on.
	 */
	private Handler mapHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				mapReady = true;
				// mapReady is set before createIng runs.
				createIng();
				break;
			default:
				break;
			}
		}
	};

	private void showDialog(String title, String content, String positiveName, DialogButtonListener positiveListener,
			String negativeName, DialogButtonListener negativeListener) {
		DialogHelper.getInstance(this).showMessage(title, content, positiveName, positiveListener, negativeName, negativeListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a network the dialog just closes on confirm, and neither the progress nor
		// message 100 is issued, so mapReady stays false and the filter popup keeps refusing to
		// apply.
		if (!NetworkUtil2.isConnected(context)) {
			showDialog("提示", "网络未连接，请检查网络设置后重试", "确定", new DialogButtonListener() {

				@Override
				public void onDialogBottonButtonClick() {

				}
			}, null, null);
		} else {
			createProgress("请稍后", "正在加载客户数据");
			// Sent rather than called directly, so mapReady and createIng run after onCreate
			// returns, on a later pass of the main message queue.
			mapHandler.sendEmptyMessage(100);
		}
	}

	@Override
	public void initView() {
		// Kept for showLimitPopup, which inflates a fresh popup layout with it each time.
		inflater = getLayoutInflater();
		bindViews();
		limitTextView.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
		dealersButton.setOnClickListener(this);
		farmersButton.setOnClickListener(this);
		organizationLayout.setOnClickListener(this);
		topLeftButton.setOnClickListener(this);
	}

	/**
	 * Binds the fixed screen views; the filter checkboxes live in the popup layout and are bound
	 * in showLimitPopup instead.
	 */
	private void bindViews() {
		topLeftButton = (ImageView) findViewById(R.id.top_left_imgBtn);
		updateTimeTextView = (TextView) findViewById(R.id.textview_update_time);
		limitTextView = (TextView) findViewById(R.id.limit_textview);
		refreshButton = (Button) findViewById(R.id.top_right_refresh_btn);
		dealersButton = (Button) findViewById(R.id.top_right_dealers_btn);
		farmersButton = (Button) findViewById(R.id.top_right_farmers_btn);
		organizationLayout = (LinearLayout) findViewById(R.id.organization_layout);
		organizationNameTextView = (TextView) findViewById(R.id.organization_name_textview);
		dealersCountTextView = (TextView) findViewById(R.id.textview_dealers);
		famersCountTextView = (TextView) findViewById(R.id.textview_famers);
		sowCountTextView = (TextView) findViewById(R.id.textview_sow_num);
		pigCountTextView = (TextView) findViewById(R.id.textview_pig_num);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_left_imgBtn:// 返回
			finish();
			break;
		case R.id.limit_textview:// 筛选
			showLimitPopup();
			break;
		case R.id.top_right_refresh_btn:// 刷新
			// Same guard as onCreate; on success createIng is called directly, so mapReady is not
			// touched here.
			if (!NetworkUtil2.isConnected(context)) {
				showDialog("提示", getResources().getString(R.string.report_service_no_internetconnect), "确定", new DialogButtonListener() {

					@Override
					public void onDialogBottonButtonClick() {

					}
				}, null, null);
			} else {
				createProgress("请稍后", "正在加载客户数据");
				createIng();
			}
			break;
		case R.id.top_right_dealers_btn:// 经销商分析
			startActivity(new Intent(this, FranchiserAnalysisActivity.class));
			break;
		case R.id.top_right_farmers_btn:// 养殖户分析
			startActivity(new Intent(this, FamerAnalysisActivity.class));
			break;
		case R.id.organization_layout:// 组织结构信息
			// The popup reports choices back through onOrganizationSelected, since this activity
			// registers as its listener.
			final OrganizationPopup pop = new OrganizationPopup(this, true);
			pop.setOrganizationSelectListener(this);
			View parent = findViewById(R.id.parentview);
			// Anchored to the parentview container at the bottom-right corner with no offset.
			pop.showAtLocation(parent, Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Writes true for all ten filter keys, so the next visit starts with every customer type
		// and status selected; this touches only preferences, not the checkboxes.
		resetFilterStates(true);// 重置筛选条件
		super.onDestroy();
	}

	/**
	 * True when none of the five dealer sub-options (three cooperation statuses and two business
	 * modes) is checked; needs showLimitPopup to have bound the checkboxes.
	 */
	public boolean noDealerStatusChecked() {
		return !cooperateCheckBox.isChecked() && !potentialCheckBox.isChecked() && !stopCheckBox.isChecked()
				&& !franchiseCheckBox.isChecked() && !unfranchiseCheckBox.isChecked();
	}

	/**
	 * Farmer counterpart, over the three farmer statuses.
	 */
	public boolean noFamerStatusChecked() {
		return !usingCheckBox.isChecked() && !famersPotentialCheckBox.isChecked() && !famersStopCheckBox.isChecked();
	}

	/**
	 * 设置所有经销商状态
	 */
	private void setDealerStatusChecked(boolean isChecked) {
		cooperateCheckBox.setChecked(isChecked);
		potentialCheckBox.setChecked(isChecked);
		stopCheckBox.setChecked(isChecked);
		franchiseCheckBox.setChecked(isChecked);
		unfranchiseCheckBox.setChecked(isChecked);
	}

	/**
	 * 设置所有养殖户状态
	 */
	private void setFamerStatusChecked(boolean isChecked) {
		usingCheckBox.setChecked(isChecked);
		famersPotentialCheckBox.setChecked(isChecked);
		famersStopCheckBox.setChecked(isChecked);
	}

	/**
	 * Keeps the farmers parent box consistent: checking any status checks the parent, and
	 * unchecking the last checked status unchecks it, which in turn clears all statuses through
	 * the popup listener.
	 */
	private void syncFamersCheckBox(boolean isChecked) {
		if (isChecked) {
			if (!famersCheckBox.isChecked()) {
				famersCheckBox.setChecked(true);
			}
		} else {
			if (noFamerStatusChecked()) {
				famersCheckBox.setChecked(false);
			}
		}
	}

	/**
	 * Dealer counterpart; e.g. with everything off, checking cooperate calls this with true and
	 * dealers becomes checked, and its listener then sees cooperate already checked, so it leaves
	 * the other four untouched.
	 */
	private void syncDealersCheckBox(boolean isChecked) {
		if (isChecked) {
			if (!dealersCheckBox.isChecked()) {
				dealersCheckBox.setChecked(true);
			}
		} else {
			if (noDealerStatusChecked()) {
				dealersCheckBox.setChecked(false);
			}
		}
	}

	private void showLimitPopup() {
		// One listener serves every checkbox and dispatches on view id; setChecked calls made
		// inside it re-enter it, which is how changes pass between parent and child boxes.
		OnCheckedChangeListener onCheckedChangeListener = new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				switch (buttonView.getId()) {
				case R.id.checkbox_dealers:
					// Unchecking the parent clears all children; checking it selects all children
					// only when none is selected, so a partial selection made through a child
					// survives.
					if (!isChecked) {
						setDealerStatusChecked(isChecked);
					} else {
						if (noDealerStatusChecked()) {
							setDealerStatusChecked(isChecked);
						}
					}
					break;
				case R.id.checkbox_cooperate:
				case R.id.checkbox_potential:
				case R.id.checkbox_stop:
				case R.id.checkbox_franchise:
				case R.id.checkbox_unfranchise:
					syncDealersCheckBox(isChecked);
					break;
				case R.id.checkbox_famers:
					if (!isChecked) {
						setFamerStatusChecked(isChecked);
					} else {
						if (noFamerStatusChecked()) {
							setFamerStatusChecked(isChecked);
						}
					}
					break;
				case R.id.checkbox_using:
				case R.id.checkbox_potential_famers:
				case R.id.checkbox_stop_famers:
					syncFamersCheckBox(isChecked);
					break;
				// The scale and normal boxes have no linked boxes to update.
				case R.id.checkbox_scale:
				case R.id.checkbox_normal:
					break;
				}
			}
		};
		View view = inflater.inflate(R.layout.popup_customer_limit, null);
		famersCheckBox = (CheckBox) view.findViewById(R.id.checkbox_famers);
		famersCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
		dealersCheckBox = (CheckBox) view.findViewById(R.id.checkbox_dealers);
		dealersCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
		cooperateCheckBox = (CheckBox) view.findViewById(R.id.checkbox_cooperate);
		cooperateCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
		potentialCheckBox = (CheckBox) view.findViewById(R.id.checkbox_potential);
		potentialCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
		stopCheckBox = (CheckBox) view.findViewById(R.id.checkbox_stop);
		stopCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
		franchiseCheckBox = (CheckBox) view.findViewById(R.id.checkbox_franchise);
		franchiseCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
		unfranchiseCheckBox = (CheckBox) view.findViewById(R.id.checkbox_unfranchise);
		unfranchiseCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
		scaleCheckBox = (CheckBox) view.findViewById(R.id.checkbox_scale);
		scaleCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
		normalCheckBox = (CheckBox) view.findViewById(R.id.checkbox_normal);
		normalCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
		usingCheckBox = (CheckBox) view.findViewById(R.id.checkbox_using);
		usingCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
		famersPotentialCheckBox = (CheckBox) view.findViewById(R.id.checkbox_potential_famers);
		famersPotentialCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
		famersStopCheckBox = (CheckBox) view.findViewById(R.id.checkbox_stop_famers);
		famersStopCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

		// Runs after the listeners are attached, so each restored setChecked fires the listener
		// and may cascade to other boxes; later restores then overwrite, so the final state
		// depends on this key order.
		restoreFilterState();
		cancelButton = (Button) view.findViewById(R.id.btn_cancel);
		confirmButton = (Button) view.findViewById(R.id.btn_determin);

		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		confirmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Applying before message 100 has arrived is refused with a wait notice.
				if (!mapReady) {
					showDialog("温馨提示", "正在加载地图,请稍候", "确定", new DialogButtonListener() {

						@Override
						public void onDialogBottonButtonClick() {

						}
					}, null, null);
					return;
				}
				// Dealers need at least one cooperation status and at least one business mode,
				// because both lists feed an IN clause below.
				if (dealersCheckBox.isChecked()) {
					if ((!cooperateCheckBox.isChecked() && !potentialCheckBox.isChecked() && !stopCheckBox.isChecked())) {
						showDialog("温馨提示", "请选择合作状态", "确定", new DialogButtonListener() {

							@Override
							public void onDialogBottonButtonClick() {

							}
						}, null, null);
						return;
					} else if (!franchiseCheckBox.isChecked() && !unfranchiseCheckBox.isChecked()) {
						showDialog("温馨提示", "请选择经营模式", "确定", new DialogButtonListener() {

							@Override
							public void onDialogBottonButtonClick() {

							}
						}, null, null);
						return;
					}
				}
				// At least one customer type must be on; otherwise there is nothing to query.
				if ((!dealersCheckBox.isChecked() && !famersCheckBox.isChecked())) {
					showDialog("温馨提示", "请选择筛选条件", "确定", new DialogButtonListener() {

						@Override
						public void onDialogBottonButtonClick() {

						}
					}, null, null);
					return;
				} else {
					// drawMarkers runs before the new list is queried and posted; setCustomers
					// receives that list only when dataHandler handles message 564.
					customerAdapter.drawMarkers();
					// Stored only after validation passes, so a cancelled or rejected popup leaves
					// the saved filter unchanged.
					saveFilterState();

					List<CustomerInfo> customerInfos = new ArrayList<CustomerInfo>();
					// With every option checked, the full table is read instead of building
					// conditions.
					if (isAllFilterChecked()) {// 全选
						customerInfos = new CustomerDao(getApplicationContext()).queryAllCustomers();
					} else {
						if (dealersCheckBox.isChecked()) {
							String dealerStatus = "", businessStatus = "";
							if (cooperateCheckBox.isChecked()) {
								dealerStatus += "'aah_workplan_createdis_customer_status_qz'";
							}
							if (potentialCheckBox.isChecked()) {
								dealerStatus += ",'aah_workplan_createdis_customer_status_hzz'";
							}
							if (stopCheckBox.isChecked()) {
								dealerStatus += ",'aah_workplan_createdis_customer_status_tzhz'";
							}
							// Only the first option is written without a leading comma, so when it
							// is off the list begins with one; e.g. potential and stop only gives
							// ",'aah_workplan_createdis_customer_status_hzz','aah_workplan_createdis_customer_status_tzhz'",
							// and this trim drops the first comma.
							if (dealerStatus.startsWith(",")) {
								dealerStatus = dealerStatus.substring(1);
							}

							if (franchiseCheckBox.isChecked()) {
								businessStatus += "'aah_cooperation_type_1'";
							}
							if (unfranchiseCheckBox.isChecked()) {
								businessStatus += ",'aah_cooperation_type_2'";
							}
							if (businessStatus.startsWith(",")) {
								businessStatus = businessStatus.substring(1);
							}

							// Dealer rows are type 'dis', matched on both customerStatus and
							// isUniqueSale; the same text is built again inline for the query
							// itself.
							String dealerSql = "select * from v30_md_customer where type='dis' and  customerStatus in(" + dealerStatus
									+ ") and isUniqueSale in (" + businessStatus + ")";
							System.out.println(dealerSql);
							customerInfos.addAll(new CustomerDao(getApplicationContext())
									.queryCustomersBySql("select * from v30_md_customer where type='dis' and  customerStatus in("
											+ dealerStatus + ") and isUniqueSale in (" + businessStatus + ")"));
						}
						if (famersCheckBox.isChecked()) {
							String sqlCondition = "";
							if (famersPotentialCheckBox.isChecked()) {
								sqlCondition += "'aah_workplan_createfarmer_customerstatus_qz'";
							}
							if (famersStopCheckBox.isChecked()) {
								sqlCondition += ",'aah_workplan_createfarmer_customerstatus_ty'";
							}
							if (usingCheckBox.isChecked()) {
								sqlCondition += ",'aah_workplan_createfarmer_customerstatus_cy'";
							}
							// Same leading-comma trim; here potential is the option written
							// without a comma.
							if (sqlCondition.startsWith(",")) {
								sqlCondition = sqlCondition.substring(1);
							}

							// Farmer rows are type 'cus', matched on customerStatus only; dealer
							// and farmer results are appended to the one list.
							List<CustomerInfo> customers = new CustomerDao(getApplicationContext())
									.queryCustomersBySql("select * from v30_md_customer where type='cus' and  customerStatus in("
											+ sqlCondition + ")");
							customerInfos.addAll(customers);

						}
					}
					// The summary is computed from the checkboxes before the popup is dismissed.
					limitTextView.setText(buildFilterSummary());
					// Posted on the same 564 code as the initial load, so the filtered list
					// replaces the map data and the counters the same way.
					Message msg = dataHandler.obtainMessage();
					msg.what = 564;
					msg.obj = customerInfos;
					dataHandler.sendMessage(msg);
					popupWindow.dismiss();
				}
			}
		});
		popupWindow = new PopupWindow(view, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// With a background drawable, outside-touchable and focusable all set, a touch outside the
		// popup or the back key dismisses it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.showAsDropDown(limitTextView, 0, 5);
	}

	/**
	 * Reads ten flags; any key never saved reads as true, so a first run shows everything
	 * selected.
	 */
	public void restoreFilterState() {
		dealersCheckBox.setChecked(loadFilterFlag("dealers"));
		famersCheckBox.setChecked(loadFilterFlag("famers"));
		cooperateCheckBox.setChecked(loadFilterFlag("dealersCooperate"));
		franchiseCheckBox.setChecked(loadFilterFlag("dealersFranchise"));
		potentialCheckBox.setChecked(loadFilterFlag("dealersPotential"));
		famersPotentialCheckBox.setChecked(loadFilterFlag("famersPotential"));
		stopCheckBox.setChecked(loadFilterFlag("dealersStop"));
		famersStopCheckBox.setChecked(loadFilterFlag("famersStop"));
		unfranchiseCheckBox.setChecked(loadFilterFlag("dealersUnfranchise"));
		usingCheckBox.setChecked(loadFilterFlag("famersUsing"));
	}

	/**
	 * Mirrors restoreFilterState key for key; scale and normal are not saved.
	 */
	private void saveFilterState() {
		saveFilterFlag("dealers", dealersCheckBox.isChecked());
		saveFilterFlag("dealersCooperate", cooperateCheckBox.isChecked());
		saveFilterFlag("dealersFranchise", franchiseCheckBox.isChecked());
		saveFilterFlag("dealersPotential", potentialCheckBox.isChecked());
		saveFilterFlag("dealersStop", stopCheckBox.isChecked());
		saveFilterFlag("dealersUnfranchise", unfranchiseCheckBox.isChecked());
		saveFilterFlag("famers", famersCheckBox.isChecked());
		saveFilterFlag("famersPotential", famersPotentialCheckBox.isChecked());
		saveFilterFlag("famersUsing", usingCheckBox.isChecked());
		saveFilterFlag("famersStop", famersStopCheckBox.isChecked());
	}

	private void resetFilterStates(boolean isChecked) {
		saveFilterFlag("dealers", isChecked);
		saveFilterFlag("dealersCooperate", isChecked);
		saveFilterFlag("dealersFranchise", isChecked);
		saveFilterFlag("dealersPotential", isChecked);
		saveFilterFlag("dealersStop", isChecked);
		saveFilterFlag("dealersUnfranchise", isChecked);
		saveFilterFlag("famers", isChecked);
		saveFilterFlag("famersPotential", isChecked);
		saveFilterFlag("famersUsing", isChecked);
		saveFilterFlag("famersStop", isChecked);
	}

	public void saveFilterFlag(String key, boolean value) {
		SharedPreferences sp = getSharedPreferences("report_info", MODE_PRIVATE);
		// commit writes synchronously on the calling thread, once per key.
		sp.edit().putBoolean(key, value).commit();
	}

	public boolean loadFilterFlag(String key) {
		SharedPreferences sp = getSharedPreferences("report_info", MODE_PRIVATE);
		return sp.getBoolean(key, true);
	}

	/**
	 * @return 是否全选筛选条件
	 */
	public boolean isAllFilterChecked() {
		return cooperateCheckBox.isChecked() && dealersCheckBox.isChecked() && famersCheckBox.isChecked()
				&& franchiseCheckBox.isChecked() && potentialCheckBox.isChecked() && famersPotentialCheckBox.isChecked()
				&& stopCheckBox.isChecked() && famersStopCheckBox.isChecked() && unfranchiseCheckBox.isChecked()
				&& usingCheckBox.isChecked();
	}

	/**
	 * Builds the label shown on the filter text: a fixed text when everything is on, otherwise a
	 * dealer line and a farmer line, joined by a newline only when both types are on; e.g. dealers
	 * with only cooperate and franchise gives "经销商 合作中 专营 ".
	 */
	public String buildFilterSummary() {
		String content = "";
		if (!isAllFilterChecked()) {
			if (dealersCheckBox.isChecked()) {
				content += "经销商 ";
				if (cooperateCheckBox.isChecked()) {
					content += "合作中 ";
				}
				if (potentialCheckBox.isChecked()) {
					content += "潜在 ";
				}
				if (stopCheckBox.isChecked()) {
					content += "停止合作 ";
				}
				if (franchiseCheckBox.isChecked()) {
					content += "专营 ";
				}
				if (unfranchiseCheckBox.isChecked()) {
					content += "非专营 ";
				}
			}
			if (famersCheckBox.isChecked()) {
				if (dealersCheckBox.isChecked()) {
					content += "\n";
				}
				content += "养殖户";
				if (usingCheckBox.isChecked()) {
					content += "使用中 ";
				}
				if (famersPotentialCheckBox.isChecked()) {
					content += "潜在 ";
				}
				if (famersStopCheckBox.isChecked()) {
					content += "已流失 ";
				}
			}
		} else {
			content = "不限客户，不限状态，不限规模 ";
		}
		return content;
	}

	@Override
	public void initData() {
		// Must be created before loadCustomerData posts message 564, since the handler calls
		// setCustomers on it.
		customerAdapter = new CustomerMarkerHelper(context, dataHandler);
		loadCustomerData();
	}

	private void loadCustomerData() {
		// The full table is read off the main thread, and the result is handed to dataHandler,
		// which updates the views on the main thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<CustomerInfo> customerInfos = new CustomerDao(getApplicationContext()).queryAllCustomers();

				Message msg = dataHandler.obtainMessage();
				msg.what = 564;
				msg.obj = customerInfos;
				dataHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Handled on the main thread. Message 564 carries a List<CustomerInfo> in obj. Messages 291
	 * and 292 only close the progress dialog and are not sent anywhere in this class; the handler
	 * is also passed to CustomerMarkerHelper in initData.
	 */
	Handler dataHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 564:
				List<CustomerInfo> customerInfos = (List<CustomerInfo>) msg.obj;// 客户
				customerAdapter.setCustomers(customerInfos);

				// The customer counts come from the posted list, while the animal totals come from
				// a set that also pulls in every customer bound to each dealer.
				int dealersCount = 0, famersCount = 0, sowCount = 0, pigCount = 0;
				String disCode = null;
				Set<CustomerInfo> customers = new HashSet<CustomerInfo>();
				CustomerDao customerDao;
				for (CustomerInfo customerInfo : customerInfos) {
					// getType must be non-null here; any type other than "dis" counts as a farmer.
					if (customerInfo.getType().equals("dis")) {
						dealersCount++;
						disCode = customerInfo.getCode();
						customerDao = new CustomerDao(getApplicationContext());
						// Each dealer costs one query for the customers whose disCode matches its
						// code; the code is escaped and quoted, and a null code becomes the text
						// "null".
						List<CustomerInfo> customerInfos2 = customerDao
								.queryCustomersBySql("select * from v30_md_customer where disCode="
										+ DatabaseUtils.sqlEscapeString(String.valueOf(disCode)));
						for (CustomerInfo customerInfo2 : customerInfos2) {
							customers.add(customerInfo2);
							System.out.println("绑定的名称" + customerInfo2.getName() + "肥猪" + customerInfo2.getFatAmount() + "母猪"
									+ customerInfo2.getSowAmount() + "\t" + customerInfo.getCode());
						}
					} else {
						// Duplicates between bound customers and listed farmers collapse only as
						// far as CustomerInfo equals and hashCode treat them as equal.
						customers.add(customerInfo);
						famersCount++;
					}
				}

				// E.g. a dealer bound to farmers with 10 and 5 sows, plus a listed farmer with 3
				// sows, gives dealersCount 1, famersCount 1 and sowCount 18 if all three are
				// distinct; bound customers add to the totals but not to famersCount.
				for (CustomerInfo customerInfo : customers) {
					System.out.println("所有名称" + customerInfo.getName() + "肥猪" + customerInfo.getFatAmount() + "母猪"
							+ customerInfo.getSowAmount() + "\t" + customerInfo.getCode());
					sowCount += customerInfo.getSowAmount();
					pigCount += customerInfo.getFatAmount();
				}

				famersCountTextView.setText("养殖户" + famersCount + "人");
				dealersCountTextView.setText("经销商" + dealersCount + "人");
				sowCountTextView.setText("母猪" + sowCount + "头");
				pigCountTextView.setText("肥猪" + pigCount + "头");
				SyncTimeStore syncTimeStore = new SyncTimeStore(getApplicationContext());
				// Stored as milliseconds text; a non-numeric value would throw
				// NumberFormatException from Long.valueOf, and an empty or missing one leaves the
				// old label in place.
				String updateTime = syncTimeStore.getSyncTime("v30_md_customer");
				if (!TextUtils.isEmpty(updateTime)) {
					updateTimeTextView.setText(df.format(Long.valueOf(updateTime)));
				}
				break;
			case 291:
				dissmissProgress();
				break;
			case 292:
				dissmissProgress();

				break;
			default:
				break;
			}
		}
	};

	@Override
	public int getLayout() {
		return R.layout.location_dealers_famers;
	}

	@Override
	public void onOrganizationSelected(Organization org) {
		// Only the displayed name changes; no customer data is reloaded for the new organization.
		organizationNameTextView.setText(org.getName());
	}

	@Override
	public void onGroupSelected(ArrayList<Organization> groups) {

	}
}
