/*
 * Lists one customer's visit plans and work tasks, and turns a tap on a plan into a visit or task
 * flow built from chained activity results. Plan data comes from a CustomerPlanDao, whose results
 * reach onResult2 and are drawn by messageHandler; loadPlans and several result branches also post
 * to it directly. A tap stores the plan in currentPlan and launches a location picker (request
 * 102), sometimes preceded by a place chooser (request 39). The 102 result either records a visit
 * and opens the visit screen (785) or saves a location report and opens the task screen (20).
 * Changes to the visit state are copied into the customer, the adapter and the optional callback.
 */
package com.talnodex.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talnodex.activity.CustomerDetailActivity;
import com.talnodex.activity.CustomerVisitIngActivity;
import com.talnodex.activity.InitiativeLocationActivity;
import com.talnodex.activity.SelectUsedActivity;
import com.talnodex.activity.WorkTaskExecuteActivity;
import com.talnodex.adapter.CustomerPlanAdapter;
import com.talnodex.dao.CustomerModle;
import com.talnodex.dao.CustomerPlan;
import com.talnodex.dao.PointInfo;
import com.talnodex.entity.VisitEntity;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.BaseHandler;
import com.talnodex.handler.CustomerPlanDao;
import com.talnodex.handler.VisitDataManager;
import com.talnodex.handler.VisitHandler;
import com.talnodex.handler.WorkTaskManagerHandler;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;

import java.util.List;

@NickName("bfjh")
public class CustomerPlanFragment extends BaseFragment implements CustomerPlanAdapter.OnPlanItemClickListener ,BaseHandler.HandlerListener,
		PtrFrameLayout.OnRefreshListener{
	private Context context;
	private PtrClassicDefaultFrameLayout refreshLayout;
	private ClassicLoadMoreListView listView;
	private ImageView emptyImage;
	private CustomerPlanDao planPresenter;
	private CustomerPlanAdapter adapter;
	/**
	 * Optional listener in the host activity; it may be null, and every call through it checks for
	 * that.
	 */
	private CustomerDetailActivity.CustomerChangeCallback callback;
	private CustomerModle customer;
	/**
	 * Plan last tapped in onClick; the 102 and 20 result branches and startWorkTask all read it,
	 * so they depend on an earlier tap.
	 */
	private CustomerPlan currentPlan;
	private VisitHandler visitSaver;
	private WorkTaskManagerHandler taskSaver;

	public void setCallback(CustomerDetailActivity.CustomerChangeCallback callback) {
		this.callback = callback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle c) {
		View v = inflater.inflate(R.layout.customer_detail_plan_layout, null);
		initViews(v);
		return v;
	}

	private void initViews(View v) {
		refreshLayout = (PtrClassicDefaultFrameLayout) v.findViewById(R.id.listview_ptr);
		listView = (ClassicLoadMoreListView) v.findViewById(R.id.listview);
		emptyImage = (ImageView) v.findViewById(R.id.iv_base_null);
		refreshLayout.setOnRefreshListener(this);
		// Plans arrive as a single list, so load-more paging is turned off and only
		// pull-to-refresh reloads.
		listView.setPullLoadEnable(false);
		// The adapter already exists here because onCreate, which builds it, runs before
		// onCreateView.
		listView.setAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initCustomer, which uses the presenter and the adapter created here.
		initPresenters();
		initCustomer();
	}

	/**
	 * Adds the plan dates and redraws at once from the presenter's list, without waiting for a
	 * callback; null or empty input does nothing. A null presenter is created on demand.
	 */
	public void loadPlans(List<String> plans) {
		if (plans != null && plans.size() > 0) {
			if (planPresenter == null) {
				planPresenter = new CustomerPlanDao(context, this);
			}
			planPresenter.addPlanDates(plans);
			Message msg = new Message();
			msg.obj = planPresenter.getPlans();
			msg.what = 277;
			messageHandler.sendMessage(msg);
		}
	}

	/**
	 * Reads the "customer" argument, binds the presenter to its code and starts the first load; a
	 * missing argument fails here.
	 */
	private void initCustomer() {
		customer = getArguments().getParcelable("customer");
		planPresenter.setCustomerCode(customer.getCode());
		visitSaver = new VisitHandler(context);
		taskSaver = new WorkTaskManagerHandler(context);
		// The adapter draws rows according to the customer's visit state, and onActivityResult
		// updates it each time that state changes.
		adapter.setVisitState(customer.getVisitState());
		adapter.setEditable(true);
		refreshPlans();
	}

	public void refreshPlans() {
		planPresenter.refreshPlans();
	}

	private void initPresenters() {
		context = activity.getApplicationContext();
		planPresenter = new CustomerPlanDao(context, this);
		adapter = new CustomerPlanAdapter(context);
		adapter.setOnPlanItemClickListener(this);
	}

	@Override
	public void onRefresh(PtrFrameLayout p) {
		planPresenter.refreshPlans();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void onResult2(T message) {
		messageHandler.sendMessage((Message) message);
	}

	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
				// Draws the given plans even when the list is empty, and hides the empty image.
				case 277:
					emptyImage.setVisibility(View.GONE);
					refreshLayout.refreshComplete();
					adapter.setItems((List<CustomerPlan>) msg.obj);
					adapter.notifyDataSetChanged();
					break;
				// An empty result shows the fall image and keeps whatever rows the adapter already
				// had.
				case 278:
					refreshLayout.refreshComplete();
					List<CustomerPlan> plans = (List<CustomerPlan>) msg.obj;
					if (plans.size() > 0) {
						emptyImage.setVisibility(View.GONE);
						adapter.setItems(plans);
						adapter.notifyDataSetChanged();
					} else {
						emptyImage.setVisibility(View.VISIBLE);
						emptyImage.setImageResource(R.drawable.customer_detail_plan_fall);
					}
					break;
				// Clears the rows and shows the no-plan image.
				case 279:
					refreshLayout.refreshComplete();
					adapter.getItems().clear();
					adapter.notifyDataSetChanged();
					emptyImage.setVisibility(View.VISIBLE);
					emptyImage.setImageResource(R.drawable.customer_detail_noplan);
					break;
				// Posted by onActivityResult when a landmark location was chosen. It stores the
				// point's name and address in the customer (name A and address B give "A(B)") and
				// passes the point to the callback.
				case 6291480:
					PointInfo p = (PointInfo) msg.obj;
					customer.setIsLabel("1");//1：地标
					customer.setLocDesc(p.getPoiName() + "(" + p.getAddress() + ")");
					notifyPointSelected(p);
				default:
					break;
			}
		}
	};
	/**
	 * Photo path and description from the last location result; startVisitActivity forwards them,
	 * so a reopened visit receives the last stored values.
	 */
	private String visitImagePath = "";

	private String visitImageDesc = "";

	public void notifyPointSelected(PointInfo p) {
		if (callback != null) {
			callback.onPointChanged(p);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request 39, a true result flag leads to the location picker with locCustomer set,
		// which returns through request 102.
		if (39 == requestCode && data != null) {
			if (data.getBooleanExtra("", false)) {
				Intent intent = new Intent();
				intent.putExtra("locCustomer", true);
				intent.setClass(activity, InitiativeLocationActivity.class);
				startActivityForResult(intent, 102);
			}
		} else if (102 == requestCode && data != null) {
			PointInfo p = data.getParcelableExtra("pointInfo");
			visitImagePath = data.getStringExtra("intent_key_visit_img");
			visitImageDesc = data.getStringExtra("intent_key_visit_img_desc");
			// A missing image path is replaced with an empty string before it is saved and
			// forwarded.
			if (visitImagePath == null){
				visitImagePath = "";
			}
			// Type "0" is a customer visit and any other type is a task; currentPlan comes from
			// the last onClick.
			if (currentPlan.getType().equals("0")) {
				//客户
				if (data.getBooleanExtra("locCustomer", false)) {
					//地标
					Message msg = new Message();
					msg.what = 6291480;
					msg.obj = p;
					messageHandler.sendMessage(msg);
				}
				// Marks the visit as started in the customer and the adapter, so a later tap on
				// today's plan reopens this visit instead of starting another.
				customer.setVisitState(1);
				adapter.setVisitState(1);
				adapter.notifyDataSetChanged();
				// A visit is temporary with no plan date unless the customer is in today's plan;
				// in that case isTemp is "0" and planDate is today's value as text.
				String isTemp = "1";
				String planDate = null;
				if (VisitDataManager.isCustomerInPlan(Long.valueOf(NetworkUtil2.getToday()),customer.getCode())){
					isTemp = "0";
					planDate = "" + NetworkUtil2.getToday();
				}
				visitSaver.submitVisit(p, customer.getCode(), customer.getName(), "" + NetworkUtil2.getToday(),
						planDate, null, isTemp, true, null, visitImagePath,visitImageDesc);
				startVisitActivity(p, isTemp, "" + NetworkUtil2.getToday(), planDate,
						customer.getCode(), customer.getName());
				if (callback != null) {
					callback.onVisitStateChanged(1);
				}
			} else {
				//任务
				taskSaver.saveLocationReport(currentPlan.getTaskCode(), p,visitImagePath,visitImageDesc);
				planPresenter.updateTaskStatus("", currentPlan.getId());
				Message msg = new Message();
				msg.obj = planPresenter.getPlans();
				msg.what = 277;
				messageHandler.sendMessage(msg);
				startWorkTask();
			}
		}else if (785 == requestCode && data != null){
			// Only a completed visit resets the state to 0, which lets the next tap on today's
			// plan start a new visit.
			if (data.getBooleanExtra("isComplete", false)){
				adapter.setVisitState(0);
				customer.setVisitState(0);
				adapter.notifyDataSetChanged();
				if (callback != null) {
					callback.onVisitStateChanged(0);
				}
			}
		}else if (requestCode == 20 && data != null){
			// Returning from the task screen with data updates the task status again and redraws
			// the plans.
			planPresenter.updateTaskStatus("", currentPlan.getId());
			Message msg = new Message();
			msg.obj = planPresenter.getPlans();
			msg.what = 277;
			messageHandler.sendMessage(msg);
		}
	}

	/**
	 * Opens the task screen for currentPlan under request 20, passing this customer as the related
	 * customer.
	 */
	public void startWorkTask() {
		Intent intent = new Intent();
		intent.putExtra("code", currentPlan.getTaskCode());
		intent.putExtra("title", currentPlan.getTaskTitle());
		intent.putExtra("createEmpCode", currentPlan.getCreateEmployeeCode());
		intent.putExtra("refCustomerCode", customer.getCode());
		intent.setClass(activity, WorkTaskExecuteActivity.class);
		startActivityForResult(intent, 20);
	}

	@Override
	public void onClick(final CustomerPlan plan) {
		currentPlan = plan;
		// Type "0" plans are customer visits, and their planDate is compared to today's value with
		// ==.
		if (plan.getType().equals("0")) {
			//客户
			if (plan.getPlanDate() == NetworkUtil2.getToday()) {
				//点击的是当天计划
				UserTrackLogger.recordTitleClick("");
				if (!TextUtils.isEmpty(customer.getVisitIngCode()) && !customer.getCode().equals
						(customer.getVisitIngCode())) {
					// Another customer's visit is still open: the dialog's first button opens that
					// visit's screen so it can be ended, and the second button does nothing.
					DialogHelper.getInstance(activity).showDialog(customer.getVisitIngName(),
							"此客户正在拜访中，请先结束拜访", "", new DialogHelper.DialogButtonListener() {
								@Override
								public void onDialogBottonButtonClick() {
									//进入当前拜访待结束界面
									VisitEntity entity = VisitDataManager.queryActiveVisitByCustomer
											(null, customer.getVisitIngCode(), false);
									startVisitActivity(null, entity.getIsTemp(), entity.getVisitDate(),
											entity.getPlanDate(), customer
													.getVisitIngCode(), customer
													.getVisitIngName());
								}
							}, "", new DialogHelper.DialogButtonListener() {
								@Override
								public void onDialogBottonButtonClick() {
									//不过去拜访
								}
							});
				} else if (customer.getVisitState() == 1) {
					//之前已开始拜访
					//进入之前保存的拜访结束界面
					VisitEntity entity = VisitDataManager.queryActiveVisitByCustomer(null, customer
							.getCode(), false);
					// A visit for this customer has already started, so the stored active visit is
					// reopened rather than a new one begun.
					startVisitActivity(null, entity.getIsTemp(), entity.getVisitDate(),
							entity.getPlanDate(), customer
									.getCode(), customer
									.getName());
				} else {
					// A customer without a landmark (empty or "0") first goes through
					// SelectUsedActivity under request 39; a landmarked customer goes straight to
					// the photo location picker under request 102.
					if (TextUtils.isEmpty(customer.getIsLabel()) || "0".equals(customer.getIsLabel
							())){
						Intent intent = new Intent();
						intent.setClass(activity, SelectUsedActivity.class);
						startActivityForResult(intent, 39);
					}else {
						Intent intent = new Intent();
						intent.putExtra("is_to_take_photo", true);
						intent.putExtra("titleName", "");
						intent.setClass(activity, InitiativeLocationActivity.class);
						startActivityForResult(intent, 102);
					}
				}
			} else {
				UserTrackLogger.recordTitleClick("");
				//点击的是某天计划
				planPresenter.cancelPlan(plan.getId());
				planPresenter.updateVisitPlanCustomers(plan);
				adapter.setCurrentPlan(plan);
			}
		} else {
			//任务
			if (plan.getTaskStatus().equals("0")){
				//未执行
				startWorkTask();
			}else if (plan.getTaskStatus().equals("1")){
				//执行中
				Intent intent = new Intent ();
				// A task in status "1" first goes through the photo location picker, and its 102
				// result saves the report and then opens the task screen; any status other than
				// "0" or "1" does nothing.
				intent.putExtra("titleName", "");
				intent.putExtra("is_to_take_photo", true);
				intent.setClass(activity, InitiativeLocationActivity.class);
				startActivityForResult(intent, 102);
			}
		}
	}

	private void startVisitActivity(PointInfo pointInfo, String isTemp, String visitDate,
									String planDate, String customerCode, String
											customerName) {
		Intent intent = new Intent();
		intent.putExtra("customerCode", customerCode);
		intent.putExtra("customerName", customerName);
		intent.putExtra("visitDate", visitDate);
		intent.putExtra("planDate", planDate);
		intent.putExtra("isTemp", isTemp);
		intent.putExtra("intent_key_visit_img", visitImagePath);
		intent.putExtra("intent_key_visit_img_desc", visitImageDesc);
		intent.setClass(activity, CustomerVisitIngActivity.class);
		// pointInfo is added only when it is given; reopening an existing visit passes null.
		if (pointInfo != null) {
			intent.putExtra("pointInfo", pointInfo);
		}
		// Request 785 lets onActivityResult reset the visit state once this screen reports
		// completion.
		startActivityForResult(intent, 785);
	}
}
