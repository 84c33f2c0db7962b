/*
 * Drives the visit screen: a 42-day month calendar that can collapse to one week row, and below it
 * a list of the selected day's visits and work tasks, either the user's own or subordinates'
 * narrowed by chosen filter codes. Picking, swiping or refreshing a day runs showMonth and
 * selectDay, which read day cells from local storage through loadPlans and reload the list through
 * refreshVisitList. List loads run off the main thread, build listItems as a fresh list, and post
 * message 7 so MessageHandler redraws the calendar, the summary header and the adapter on the main
 * thread. A load first shows local data and, when no sync has succeeded in the last ten seconds,
 * requests a sync and shows the data again when it returns. Menu actions and list taps start other
 * screens, and onActivityResult routes each request code back into visit submission, task
 * execution or a refresh.
 */
package com.talnodex.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.talnodex.activity.CustomerDetailActivity;
import com.talnodex.activity.CustomerVisitIngActivity;
import com.talnodex.activity.IMWorkNewCardDetialActivity;
import com.talnodex.activity.InitiativeLocationActivity;
import com.talnodex.activity.PlanAddPlanActivity;
import com.talnodex.activity.PlanEditPlanActivity;
import com.talnodex.activity.PlanRouteActivity;
import com.talnodex.activity.QuickOperationActivity;
import com.talnodex.activity.SelectUsedActivity;
import com.talnodex.activity.TempCustomerActivity;
import com.talnodex.activity.WorkTaskExecuteActivity;
import com.talnodex.activity.WorkTaskItemActivity;
import com.talnodex.activity.WorkTaskNewActivity;
import com.talnodex.adapter.VisitPlanAdapter2;
import com.talnodex.application.SOSApplication;
import com.talnodex.base.handler.AliveCheckable;
import com.talnodex.base.handler.WeakHandler;
import com.talnodex.config.AppConfig;
import com.talnodex.config.GuideDialog;
import com.talnodex.config.PreferenceUtil;
import com.talnodex.dao.CustomerModle;
import com.talnodex.dao.Organization;
import com.talnodex.dao.PointInfo;
import com.talnodex.dao.SubWorkTaskModle;
import com.talnodex.dao.WorkTaskModle;
import com.talnodex.entity.VisitEntity;
import com.talnodex.entity.VisitPlanEntity;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.filterorg.FilterOrgFragmentListActivity;
import com.talnodex.handler.BaseHandler;
import com.talnodex.handler.CustomerHandler;
import com.talnodex.handler.CustomerListManager;
import com.talnodex.handler.OrgDao;
import com.talnodex.handler.VisitDataManager;
import com.talnodex.handler.VisitHandler;
import com.talnodex.handler.VisitModuleStore;
import com.talnodex.handler.VisitPlanHandler;
import com.talnodex.handler.WorkTaskManagerHandler;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.messages.TipEventType;
import com.talnodex.http.RequestHandle;
import com.talnodex.sales.R;
import com.talnodex.sync.DataSyncManager2;
import com.talnodex.sync.SyncListener;
import com.talnodex.user.UserInfo;
import com.talnodex.userdefined.setting.PersonalCenterActivity;
import com.talnodex.util.CalendarUtil;
import com.talnodex.util.CollectionUtils;
import com.talnodex.util.DateUtil;
import com.talnodex.util.GestureHelper;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;
import com.talnodex.widget.visitlistview.CalendarMonth;
import com.talnodex.widget.visitlistview.CalendarState;
import com.talnodex.widget.visitlistview.CalendarView;
import com.talnodex.widget.visitlistview.DragListView;
import com.talnodex.widget.visitlistview.DragRelativeLayout;
import com.talnodex.widget.visitlistview.MonthDirection;
import com.melnykov.fab.FloatingActionButton;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * 拜访页面：我的拜访与下属拜访
 */
public class VisitFragment extends BaseMainFragment implements
		View.OnClickListener, VisitPlanAdapter2.VisitClickListener, VisitPlanAdapter2.WorkTaskClickListener,
		BaseHandler.HandlerListener, CalendarView.OnDayListener, DragListView.DragListener {

	private static final String TAG = "VisitFragment";

	/**
	 * The two values viewMode takes; the list loaders, menus and counters branch on these by
	 * equality.
	 */
	private static final int MODE_MY_VISIT = 1;
	private static final int MODE_SUB_VISIT = 0;

	/**
	 * 当前模式：我的拜访或下属拜访
	 */
	private static int viewMode = MODE_MY_VISIT;
	/**
	 * Static, so it outlives the fragment instance; initFields resets it to -1 on each creation.
	 * It is set together with selectedIndex by selectDay and loadPlans; -1 means no day picked
	 * yet, which lets loadPlans select today, while refreshMode, updateTabs and updateDayHeader
	 * index monthPlans with it directly.
	 */
	private static int selectedDayIndex = -1;

	/**
	 * Every day-start value in this class (today, grid cells, plan dates, menu choices, history
	 * range) is computed in this fixed zone, whatever the device's default zone is.
	 */
	private TimeZone timeZone = TimeZone.getTimeZone("GMT+8");

	private View rootView;
	private Context context;
	/** 月历相关 */
	private Calendar gridStartDate;
	/**
	 * Zero-based Calendar.MONTH of the month being shown, recorded by alignToWeekStart before it
	 * steps back; loadPlans marks cells from any other month as otherMonth.
	 */
	private int gridMonth;

	private DisplayMetrics displayMetrics;
	/**
	 * Millis of the picked day as parsed from its monthPlans entry; the operation menu, the
	 * new-task extras, the plan date of a submitted visit and refreshAdapter's day offset all read
	 * it.
	 */
	private long selectedDate;
	/**
	 * Plan code of the picked day, passed to the plan editor; updateDayHeader re-reads it from
	 * monthPlans on each list refresh.
	 */
	private String selectedPlanCode;

	private TextView summaryView;
	private ProgressBar loadingBar;
	private TextView noPlanView;
	private DragListView listView;

	private TextView personalCenterView;
	private TextView monthTitleView;
	private TextView filterTextView;
	private ImageView filterIconView;
	private TextView subTabView;
	private TextView selfTabView;
	private View subTabFlag;
	private View selfTabFlag;
	private RelativeLayout subFilterLayout;
	private FloatingActionButton fab;
	private ImageView topRightView;

	private VisitPlanHandler planDao;
	private VisitPlanAdapter2 visitAdapter;
	/**
	 * Holds the CalendarView children that showMonth alternates between, so one month can slide
	 * out while the other slides in; its top and bottom margins also do the month-to-week
	 * collapse.
	 */
	private ViewAnimator calendarFlipper;
	/**
	 * The child last filled by showMonth, i.e. the one shown or about to be shown.
	 */
	private CalendarView calendarView;
	private WorkTaskManagerHandler taskDao;
	private OrgDao orgDao;

	private CustomerListManager menuController;

	/**
	 * Sync request of the own-visit loader; a new load cancels one still running.
	 */
	private RequestHandle planSyncTask;
	/** The latest day load: an older one, replaced while it ran, starts no plan sync. */
	private AsyncTask<Void, Void, Void> planLoadTask;
	/**
	 * The two sync requests of the subordinate loader; loadDayAsync cancels unfinished ones before
	 * starting new ones, and onStop cancels planQueryTask.
	 */
	private RequestHandle planQueryTask;
    private RequestHandle repairQueryTask;

    /**
     * Posted by openQuickOperation two seconds after it starts the quick-operation screen;
     * onFragmentVisible removes it before showing the button again, so a delayed run left over
     * from the last visit does not hide it.
     */
    private Runnable hideFabTask = new Runnable() {
		@Override
		public void run() {
			fab.hide(false);
		}
	};

	/**
	 * Cell index 0..41 of the picked day in both currentDays and monthPlans; currentWeekIndex is
	 * this divided by 7.
	 */
	private int selectedIndex = -1;
	/**
	 * Codes returned by the filter screen (request 18); filterCodesText expands them to employee
	 * codes for subordinate queries, and an empty list shows the filter icon grey.
	 */
	private List<String> filterCodes = new ArrayList<String>();
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;

	/**
	 * Which flipper child showMonth filled; switchMonth displays it afterwards.
	 */
	private int flipperChildIndex;

	/**
	 * Months from the current month to the shown one, as set by loadMonthPlans; loadPlans flags a
	 * today cell only when it is 0.
	 */
	private int monthOffset = 0;
	/** 所有数据列表 */
	private List<Object> listItems = new ArrayList<Object>(); // 数据源
	/**
	 * Own visits and tasks of the picked day as last read by applyVisitData; buildVisitList sorts
	 * them in place and updateDayHeader counts them for the summary.
	 */
	private List<VisitEntity> visitEntities = new ArrayList<VisitEntity>(); // 数据源
	private List<WorkTaskModle> workTasks = new ArrayList<WorkTaskModle>();
    /**
     * The 42 raw cells of the shown grid, cleared and refilled in place by loadPlans; saved across
     * recreation, and indexed with selectedIndex or selectedDayIndex to get a day's millis and
     * plan code.
     */
    private ArrayList<VisitPlanEntity> monthPlans; // 需要返回的月历
    /**
     * Display copies of monthPlans made by showMonth, index-aligned with it; week-only moves reuse
     * this list without reloading.
     */
    private List<VisitPlanEntity> currentDays; // 当前显示的月历
    /**
     * Task stored when its start is tapped, so the location result (request 1004) knows which task
     * to report and open.
     */
    private WorkTaskModle currentTask; // 当前执行的任务
	private PopupWindow menuPopup = null;
	/**
	 * Makes the pre-draw listener post the guide only once, although onPreDraw is called before
	 * every draw.
	 */
	private boolean guideShown = false;
	
	private SensorManager sensorManager;
	/**
	 * Accelerometer listener registered only while the fragment is visible; it is given the
	 * button's visibility through isFabShown and opens the quick-operation screen from onFabSwipe.
	 */
	private GestureHelper fabGesture;
	
	/**
	 * Paging of the subordinate list: loadDayAsync resets it to page 0, and each loadMoreTasks
	 * asks for the next page of 10.
	 */
	private int pageSize = 10;
	private int pageIndex = 0;
	/**
	 * Cleared when a page comes back empty, after which onLoadMore does nothing until the next day
	 * load sets it again.
	 */
	private boolean hasMore = true;
	/**
	 * Keeps a second page fetch from starting while one is running.
	 */
	private boolean loadingMore = false;
	/**
	 * Window in ms: a load within 10 s of the last successful sync skips the network request.
	 */
	private static final int SYNC_THROTTLE = 10000;
	/**
	 * Starts at 0, so the first load of each fragment always syncs; only success callbacks update
	 * it.
	 */
	private long lastSyncTime=0L;
	
	/**
	 * Stays null until MessageHandler receives the organization; openFilter opens the filter
	 * screen only once it is set.
	 */
	private Organization filterOrg = null;  //机构选择器筛选的机构orggroup
	
	/**
	 * Number of subordinate sync callbacks returned since the last loadDayAsync; loadMorePlans
	 * reloads once it reaches 2.
	 */
	private int loadCount;
	
	/**
	 * Holds the code of the organization that orgDao returns for the user's employee code, sent
	 * with both subordinate sync requests.
	 */
	private String employeeCode="";

	/**
	 * 当前操作的拜访及其类型
	 */
	private int visitType = 1;
	/**
	 * Visit the user last acted on; the request-23 and request-1002 results read it, which is why
	 * onSaveInstanceState keeps it.
	 */
	private VisitEntity tempVisit = null;

	/**
	 * Set by the TipEventType event; outside exp mode onActivityCreated shows the guide only when
	 * it is already set.
	 */
	private boolean showGuide=false;
	/**
	 * Month the calendar shows; showMonth moves it with getRelativeMonth only when the whole month
	 * changes.
	 */
	private CalendarMonth targetMonth;
	/**
	 * Row 0..5 of the picked day; it chooses the row left visible when collapsed to a week and
	 * detects swipes past the first or last row.
	 */
	private int currentWeekIndex = 0;
	/**
	 * Pixel height of one calendar row; all collapse margins and animation durations are multiples
	 * of it.
	 */
	private int weekHeight;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.visit_fragment, container, false);
        return rootView;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.info(TAG, "onActivityCreated");
		// The init order matters: initFields creates the handler, context and metrics later steps
		// use, and initCurrentDate builds gridStartDate before any view loads a month.
		initFields();
		initCurrentDate();
		initViews();
		PreferenceUtil.markGuideShown(context, "guide_explain_from_main_page");
		
		// Outside exp mode the guide waits for the TipEventType event to have set showGuide; in
		// exp mode it shows once the exp-mode dialog key reports it was shown.
		if (!AppConfig.isExpMode()) {
			if (showGuide)
				showGuideOnPreDraw();
		} else {
			if (GuideDialog.hasShown("guide_dialog_from_is_exp")) {
				showGuideOnPreDraw();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.info(TAG, "onSaveInstanceState");

		// monthPlans and the picked date are saved for onCreate to restore; visitType and
		// tempVisit are saved because the results of screens started for a visit can arrive after
		// the fragment was recreated.
		outState.putParcelableArrayList("planlist", monthPlans);
		outState.putLong("mDate", selectedDate);
		outState.putInt("visitType", visitType);
		outState.putParcelable("tempVisitEntity", tempVisit);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
    	Logger.info(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Only a recreated fragment has saved state; the restored monthPlans list is then refilled
		// in place by the next loadPlans.
		if (savedInstanceState != null) {
			monthPlans = savedInstanceState.getParcelableArrayList("planlist");
			selectedDate = savedInstanceState.getLong("mDate");
			visitType = savedInstanceState.getInt("visitType");
			tempVisit = savedInstanceState
					.getParcelable("tempVisitEntity");
		}

		// Registers for onEventMainThread; onDestroy unregisters.
		EventBus.getDefault().register(this);

	}

	@Override
	protected String getNickName() {
		// Both branches return the same nickname, so the result does not depend on viewMode.
		switch (viewMode) {
		case MODE_MY_VISIT: // 自己 >> 我的拜访
			return "wdbf";
		default:
			return "wdbf";
		}
	}
	
	private void initFields() {
		// viewMode and selectedDayIndex are static and outlive the fragment, so they are reset
		// here; initUserInfo later sets the mode the user actually gets.
		viewMode = MODE_SUB_VISIT;
		selectedDayIndex = -1;
		// A null handler makes refreshVisitList and sendLoadMessage do nothing, so it is created
		// before any load can start.
		handler = new MessageHandler(this);
		displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		// This field holds the application context, and it is what the data handlers, sync manager
		// and visit handlers receive.
		context = activity.getApplicationContext();
	}

	private void initViews() {
		// initTopBar runs before initUserInfo, whose updateTabs and applySelfOnlyLayout touch the
		// top-bar views, and initListView runs before initCalendarViews, which hands listView to
		// the drag layout.
		initTopBar();
		initListView();
		initCalendarViews();
		initUserInfo();

        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
		fab.setOnClickListener(this);

		fabGesture = new GestureHelper(getActivity()) {
			@Override
			public boolean isFabShown() {
				return fab.isVisible();
			}

			@Override
			public void onFabSwipe() {
				openQuickOperation();
			}
		};
	}

	private void initCalendarViews() {
		// CalendarState flags are static fields that outlive this fragment and steer showMonth, so
		// they are reset on each creation.
		CalendarState.reset();
		weekHeight = NetworkUtil2.dpToPx(activity, 40.0F);
		calendarFlipper = (ViewAnimator) rootView
				.findViewById(R.id.calendarFlipper);
		// targetMonth starts as a new CalendarMonth, and showMonth moves it relative to itself
		// from then on.
		targetMonth = new CalendarMonth();

        // The summary bar gets this fragment as its drag listener, which is how onDragProgress and
        // onDragFinished are reached, and is given the list view.
        DragRelativeLayout mSumView=(DragRelativeLayout) rootView.findViewById(R.id.sumView);
		mSumView.setListener(this);
		mSumView.setDragListView(listView);

		slideLeftIn = AnimationUtils.loadAnimation(activity,
				R.anim.animation_left_in);
		slideLeftOut = AnimationUtils.loadAnimation(activity,
				R.anim.animation_left_out);
		slideRightIn = AnimationUtils.loadAnimation(activity,
				R.anim.animation_right_in);
		slideRightOut = AnimationUtils.loadAnimation(activity,
				R.anim.animation_right_out);
	}
	
	private void initListView() {
		summaryView = (TextView) rootView.findViewById(R.id.plansum);
		loadingBar = (ProgressBar) rootView
				.findViewById(R.id.loading_progressbar);
		noPlanView = (TextView) rootView.findViewById(R.id.noplan);
		listView = (DragListView) rootView.findViewById(R.id.listView);
		visitAdapter = new VisitPlanAdapter2(activity);
		listView.setAdapter(visitAdapter);
		listView.setListener(this);
		visitAdapter.setVisitListener(this);
		visitAdapter.setWorkTaskListener(this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (visitAdapter != null) {
					// In own mode, a visit with status "0" opens the IM card detail by visit code
					// and other visits open the customer detail; a task opens its detail with self
					// true whatever its local status.
					if (viewMode == MODE_MY_VISIT) {
						Object obj = visitAdapter.getItem(position);
						if (obj instanceof VisitEntity) {
							if(((VisitEntity) obj).getStatus().equals("0")){
								openCustomerDetailIM(((VisitEntity) obj).getVisitCode());
							}else{
								openCustomerDetail(((VisitEntity) obj)
										.getCustomerCode());
							}
						} else if (obj instanceof WorkTaskModle) {
							if (((WorkTaskModle) obj).getLocalStatus()
									.equals("2")) {
								openTaskDetail(((WorkTaskModle) obj).getCode(),
										true);
							} else {
								openTaskDetail(((WorkTaskModle) obj).getCode(),
										true);
							}
						}
                        UserTrackLogger.recordListItemClick("wdlb",position);
					} else if (viewMode == MODE_SUB_VISIT) {
						Object obj = visitAdapter.getItem(position);
						if (obj instanceof VisitEntity) {
							if(((VisitEntity) obj).getStatus().equals("0")){
								openCustomerDetailIM(((VisitEntity) obj).getVisitCode());
							}else{
								openCustomerDetail(((VisitEntity) obj)
										.getCustomerCode());
							}
						} else if (obj instanceof SubWorkTaskModle) {
							if (((SubWorkTaskModle) obj).getFlowState().equals(
									"2")) {
								openTaskDetail(((SubWorkTaskModle) obj)
										.getCode(), false);
							} else {
								openTaskDetail(((SubWorkTaskModle) obj)
										.getCode(), false);
							}
						}
                        UserTrackLogger.recordListItemClick("xslb",position);
					}
				}
			}
		});
	}

	/**
	 * 刷新当前月历
	 */
	private void refreshCurrentMonth() {
		// Redraws the shown month in place with no flip; animate false also makes selectDay skip
		// the list reload, which keeps message 7's handler from starting another load.
		showMonth(MonthDirection.CURRENT, false);
		calendarView.invalidate();
	}

	private void showMonth(MonthDirection direction) {
		showMonth(direction, true);
	}

	/**
	 * 显示月历
	 *
	 * @param direction 月份方向
	 * @param animate 是否切换到另一个子视图
	 */
	private void showMonth(MonthDirection direction, boolean animate) {
		CalendarView calendarView;
		// While the flipper has one child or none, a new CalendarView is added; once it has two,
		// an animated move fills the hidden child and a non-animated one refills the shown child.
		if (calendarFlipper.getChildCount() <= 1) {
			calendarView = new CalendarView(activity);
			flipperChildIndex = calendarFlipper.getChildCount();
			calendarView
					.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
			calendarFlipper.addView(calendarView);
		} else {
			int displayedChild = calendarFlipper.getDisplayedChild();
			if (!animate) {
				flipperChildIndex = displayedChild;
			} else {
				// Example: child 0 shown and animate true gives index 1, so the new month is
				// filled off screen and switchMonth then slides to it.
				flipperChildIndex = displayedChild == 0 ? 1 : 0;
			}
			calendarView = (CalendarView) calendarFlipper.getChildAt(flipperChildIndex);
			((CalendarView) calendarFlipper.getChildAt(flipperChildIndex)).swipeEnabled = true;
		}
		Calendar selectDay = null; // 不需要选中:null >> 移动月则需要释放
		List<VisitPlanEntity> tempDays;
		boolean needMoveMonth = false; // 根据当前的位置，以及需要执行的动画，决定是否需要移动月
		// Month mode always changes month; week mode changes it only for PRE on row 0, NEXT on row
		// 5, or a CURRENT refresh, and otherwise keeps the same 42 cells and moves the selection;
		// with neither flag set, as mid-drag, the cells stay as they are.
		if (CalendarState.isMonthMode) {
			// 完整月历 >> 上下月动画
			needMoveMonth = true;
		} else if (CalendarState.isWeekMode) {
			// 当前仅显示一周 >> 根据临近日期决定
			boolean nearTopEdge = currentWeekIndex == 0
					&& direction == MonthDirection.PRE;
			boolean nearBottomEdge = currentWeekIndex == 5
					&& direction == MonthDirection.NEXT;
			needMoveMonth = nearTopEdge || nearBottomEdge
					|| direction == MonthDirection.CURRENT;
			// 记录将要选中的日期
			if (direction == MonthDirection.PRE) {
				// The target day comes from the selected cell's getDayInPrevMonth or
				// getDayInNextMonth and is looked up again below by its date text.
				selectDay = currentDays.get(selectedIndex)
						.getDayInPrevMonth();
			}
			if (direction == MonthDirection.NEXT) {
				selectDay = currentDays.get(selectedIndex)
						.getDayInNextMonth();
			}
		} else {
			// 移动过程中
			needMoveMonth = false;
		}
		if (needMoveMonth) {
			// 需要移动月，需要更新月历
			targetMonth = targetMonth.getRelativeMonth(direction);
			// loadMonthPlans reloads monthPlans from storage for the new month; the week-only path
			// reuses currentDays as they are.
			tempDays = loadMonthPlans(targetMonth);
		} else {
			// 只需要移动周
			tempDays = currentDays;
		}
		// Display copies go to the calendar, while monthPlans keeps the raw entries at the same
		// indices.
		List<VisitPlanEntity> days = new ArrayList<VisitPlanEntity>(
				tempDays.size());
		for (int i = 0; i < tempDays.size(); i++) {
			days.add(tempDays.get(i).toDisplayEntity());
		}

		// Without a target day the previous index is kept, as in month mode or a CURRENT refresh.
		int finalIndex = selectedIndex;
		if (selectDay != null) {
			String selectDayFormatted = VisitPlanEntity
					.formatDate(selectDay);
			Log.d(TAG, "selectDayFormatted=" + selectDayFormatted);
			boolean found = false;
			if (null != days && days.size() > 0) {
				for (int i = 0; i < days.size(); i++) {
					VisitPlanEntity display = days.get(i);
					if (display.getDateText().equals(selectDayFormatted)) {
						finalIndex = i;
						found = true;
						break;
					}
				}
			}
			// A target missing from the 42 cells throws IllegalStateException rather than falling
			// back to the old index.
			if (!found) {
				throw new IllegalStateException(
						"月历中未发现需要选中的某天, day=" + selectDay);
			}
			// When the target lies in another row, the collapsed window moves to it. Example:
			// weekHeight 100 and finalWeek 2 give top margin -200 and bottom -300, leaving row 2
			// visible; the previously shown view gets top padding equal to the row difference
			// times weekHeight.
			int finalWeek = finalIndex / 7;
			if (finalWeek != currentWeekIndex) {
				int paddingTop = (finalWeek - currentWeekIndex) * weekHeight;
				setCalendarMargins(-1 * finalWeek * weekHeight, -1
						* (6 - finalWeek - 1) * weekHeight);
				VisitFragment.this.calendarView.setPaddingTop(paddingTop);
				VisitFragment.this.calendarView.invalidate();
			}
		}

		// The filled view becomes this.calendarView and its days become currentDays before
		// selectDay runs, because selectDay checks the index against currentDays. animate doubles
		// as selectDay's flag for reloading the list.
		calendarView.setListener(this);
		calendarView.setPaddingTop(0);
		calendarView.setDays(days);
		calendarView.selectDay(finalIndex);
		VisitFragment.this.calendarView = calendarView;
		currentDays = days;
		selectDay(finalIndex, false, animate);
	}
	
	/**
	 * Calendar months are zero-based, hence month - 1 for the CalendarMonth value. monthOffset
	 * compares month numbers only: showing May while today is in March gives 2.
	 */
	private List<VisitPlanEntity> loadMonthPlans(CalendarMonth dateOfMonth) {
		int year = dateOfMonth.getYear();
		int month = dateOfMonth.getMonth();
		updateMonthTitle(year, month);
		
		// 生成日历
		gridStartDate.set(Calendar.YEAR, year);
		gridStartDate.set(Calendar.MONTH, month - 1);
		alignToWeekStart(gridStartDate);
		
		monthOffset = month - (Calendar.getInstance(timeZone).get(Calendar.MONTH)+1);
		Log.d("VisitFragment", "createMonthDays ,targetMonth=" + dateOfMonth);
		
		return loadPlans(viewMode);
	}
	
	/**
	 * Both margins 0 is the full-month layout; the negative pairs from prepareMove or showMonth
	 * collapse the flipper to one row, and updateLockFlags reads the values back to set the mode
	 * flags.
	 */
	private void setCalendarMargins(int marginTop, int marginBottom) {
		ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) calendarFlipper
				.getLayoutParams();
		marginLayoutParams.topMargin = marginTop;
		marginLayoutParams.bottomMargin = marginBottom;
		calendarFlipper.setLayoutParams(marginLayoutParams);
	}
	
	private int getCalendarMargin(boolean top) {
		ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) calendarFlipper
				.getLayoutParams();
		return top ? marginLayoutParams.topMargin
				: marginLayoutParams.bottomMargin;
	}

	private int getCalendarTopMargin() {
		return getCalendarMargin(true);
	}

	private int getCalendarBottomMargin() {
		return getCalendarMargin(false);
	}

	/**
	 * showMonth runs first because it picks flipperChildIndex, which the displayed-child change
	 * then uses; NEXT and PRE each get their own in/out animation pair, and CURRENT switches with
	 * none.
	 */
	private void switchMonth(MonthDirection direction) {
		showMonth(direction); // decides selected day
		if (direction == MonthDirection.NEXT) {
			calendarFlipper.setInAnimation(slideRightIn);
			calendarFlipper.setOutAnimation(slideLeftOut);
		} else if (direction == MonthDirection.PRE) {
			calendarFlipper.setInAnimation(slideLeftIn);
			calendarFlipper.setOutAnimation(slideRightOut);
		} else {
			calendarFlipper.setInAnimation(null);
			calendarFlipper.setOutAnimation(null);
		}
		calendarFlipper.setDisplayedChild(flipperChildIndex);
	}

	/**
	 * 处理滑动切换月历
	 */
	@Override
	public void onSwipe(View view, boolean next, boolean canSwipe) {
		// A swipe the calendar reports as not allowed is ignored.
		if (canSwipe) {
			switchMonth(next ? MonthDirection.NEXT : MonthDirection.PRE);
		}

	}

	/**
	 * The day only feeds the log; the list reloads for selectedDate, which selectDay set just
	 * before.
	 */
	private void refreshDayDetail(VisitPlanEntity day) {
		// 加载当日拜访信息
		Log.d(TAG, "加载当天拜访信息，日期=" + day.getDateText());
		refreshVisitList(selectedDate);
	}
	
	private void selectDay(int index, boolean refreshMonth) {
		selectDay(index, refreshMonth, true);
	}

	/**
	 * The index must lie inside currentDays; the millis string comes from monthPlans at the same
	 * index, and if it does not parse the exception is printed and the rest of the selection is
	 * skipped.
	 */
	private void selectDay(int index, boolean refreshMonth,
			boolean refreshListAdapter) {
		if (currentDays != null && index < currentDays.size()) {
			String dateMillisString;
			try {
				dateMillisString = monthPlans.get(index).getDateMillis();
                long dateMillis = Long.parseLong(dateMillisString);
                setSelectedIndex(index);
				setSelectedDate(dateMillis);
                setSelectedPlanCode(monthPlans.get(index).getPlanCode());
                selectedIndex = index;
                // Row of the picked cell: index 15 gives row 2.
                currentWeekIndex = selectedIndex / 7;

				if (refreshMonth) {
					calendarView.selectDay(selectedIndex);
				}

				// 过去时间 设置为不可见
				topRightView.setVisibility(isPastDate(dateMillis) ? View.INVISIBLE
						: View.VISIBLE);

				if (refreshListAdapter) {
					VisitPlanEntity day = currentDays
							.get(selectedIndex);
					refreshDayDetail(day);
				}
				// 选中未来日期时显示引导
				if(dateMillis>System.currentTimeMillis()){
					GuideDialog.show(activity, topRightView,
							1, "在这里新增拜访计划，拜访\n线路和任务",
							"guide_dialog_from_visit_tomorrow");

				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 处理天点击
	 */
	@Override
	public void onDayClick(CalendarView view, int index,
			VisitPlanEntity day) {
		// refreshMonth is false, so the calendar is not told to reselect the tapped cell here; the
		// list still reloads for the new day.
		try {
			selectDay(index, false);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLoadMore() {
		Log.d(TAG, "onLoadMore");
		// Only the subordinate list pages. Removing a pending message 9 before posting it again
		// 500 ms later means a burst of calls fetches a single page.
		if (handler == null || viewMode != MODE_SUB_VISIT || visitAdapter == null
				|| !hasMore)
			return;
		showLoading("加载更多", true);
		handler.removeMessages(9);
		handler.sendEmptyMessageDelayed(9, 500L);
	}

    @Override
    public void onDragProgress(int progress) {
        Log.d(TAG,"onDrag="+progress);
        // A fresh WeekAnimator reads the margins as they stand at each call, so every progress
        // value is applied from there; positive progress drags toward the week view and hides the
        // button, anything else shows it.
        WeekAnimator weekAnimator = new WeekAnimator();
        weekAnimator.onMove(progress);
        if(progress>0){
            fab.hide(true);
        }else{
            fab.show(true);
        }
    }

    @Override
    public void onDragFinished(boolean isToWeek) {
        // Animates the rest of the way to the week or month layout, starting from the current
        // margins.
        WeekAnimator weekAnimator = new WeekAnimator();
        weekAnimator.animateToWeek(isToWeek);
    }

    @Override
	public void onClick(View view) {
		if (view == personalCenterView) {
			startActivity(new Intent(getActivity(), PersonalCenterActivity.class));
            UserTrackLogger.recordTitleClick("grzx");
		} else if (view == topRightView) {
			showOperateMenu(view);
		} else if (view == subTabView) {
			switchToSubMode();
		} else if (view == selfTabView) {
			// Switching to own visits also requests the last 30 days of own visit history.
			switchToSelfMode();
			openHistory();
		} else if (view == subFilterLayout) {
            UserTrackLogger.recordTitleClick("xs");
			openFilter();
		} else if(view == fab) {
            UserTrackLogger.recordTitleClick("kjj");
			openQuickOperation();
		}
	}
	
	private void openQuickOperation() {
		Intent i = new Intent(getActivity(), QuickOperationActivity.class);
		startActivity(i);
		// 延迟两秒隐藏
		fab.postDelayed(hideFabTask, 2000L);
	}
	
	@Override
	public <T> void onResult2(T result) {
		if (handler != null) {
			handler.sendMessage((Message) result);
		}
	}

	@Override
	public void onVisitAction(int position, int status) {
        UserTrackLogger.recordListItemClick("bflb",position);
		VisitEntity obj = (VisitEntity) visitAdapter.getItem(position);
		if (obj == null) {
			return;
		}
		// visitType takes the status the adapter passes; onActivityResult uses it (4 or 1) to
		// decide isTemp and repairPlanDate.
		setVisitType(status);
		setTempVisit(obj);

		// Status "1" is an ongoing visit, which resumes straight into the visit screen with no
		// location step.
		if (obj.getStatus().equals("1")) {
			// 拜访中
			VisitHandler.saveCustomerInfo(context, obj.getCustomerCode(),obj.getCustomer().getName());
			startVisitActivity(null, obj.getCustomerCode(), obj.getCustomer()
					.getName(), obj.getPlanDate(), "", obj.getIsTemp(), obj
					.getVisitDate(), "", "");
            UserTrackLogger.recordTitleClick("jxbf");
		} else {

			// 打开之前检查是否拜访中,有的话，提示结束拜访
            final VisitEntity entity = VisitDataManager.queryFirstActiveVisit("", true);
			if (entity != null && entity.getCustomer() != null) {
				DialogHelper.create(this.activity).showConfirm(
						entity.getCustomerName(), "此客户正在拜访中，请先结束拜访", "去结束",
						new DialogHelper.DialogButtonListener() {

							@Override
							public void onDialogBottonButtonClick() {
								startVisitActivity(null, entity
										.getCustomerCode(), entity
										.getCustomerName(), entity.getPlanDate(),
										"", entity.getIsTemp(),
										entity.getVisitDate(), "", "");
							}

						}, "取消", new DialogHelper.DialogButtonListener() {

							@Override
							public void onDialogBottonButtonClick() {

							}
						});
			} else {
				// A customer whose isLabel is empty or "0" goes through SelectUsedActivity
				// (request 23) first; others go straight to location (request 1002) with photo
				// taking on.
				if (TextUtils.isEmpty(obj.getCustomer().getIsLabel())||"0".equals(obj.getCustomer().getIsLabel())) {
					Intent intent2 = new Intent();
					intent2.setClass(this.activity, SelectUsedActivity.class);
					startActivityForResult(intent2, 23);

				} else {
					Intent intent1 = new Intent();
					intent1.putExtra("titleName", "客户拜访");
					intent1.putExtra("customerCode", obj.getCustomer().getCode());
					intent1.putExtra("is_to_take_photo",
							true);
					startLocationForVisit(activity, intent1);
				}
			}
		}

	}

	private void openCustomerDetail(String customerCode) {
		final Intent intent = new Intent();
		intent.setClass(activity, CustomerDetailActivity.class);
		intent.putExtra("code", customerCode);
		startActivityForResult(intent, 2449);
	}

	@Override
	public void onWorkTaskAction(int position, WorkTaskModle model, View view) {
		if (model != null) {
			switch (model.getLocalStatus()) {
			case "0": // start

				setCurrentTask(model);
				openLocationForTask();
                UserTrackLogger.recordTitleClick("ksrw");

				break;
			case "1": // resume

				openTaskForResume(model);
                UserTrackLogger.recordTitleClick("jxrw");
				break;
			case "2": // detail

				openTaskDetail(model.getCode(), true);
                UserTrackLogger.recordTitleClick("rwxq");
				break;

			default:
				break;
			}
		}
	}

	private void openLocationForTask() {
		final Intent intent = new Intent();
		intent.putExtra("titleName", "执行定位");
		intent.putExtra("is_to_take_photo",
				true);
		intent.setClass(activity, InitiativeLocationActivity.class);
		startActivityForResult(intent, 1004);
	}

	/**
	 * Rebuilds gridStartDate for monthOffset, which through alignToWeekStart also resets
	 * gridMonth.
	 */
	private void initCurrentDate() {
		gridStartDate = buildCalendar(monthOffset);
	}
	
	private void setSelectedIndex(int selectedIndex) {
		selectedDayIndex =  selectedIndex;
	}

	private Calendar buildCalendar(int monthOffset) {
		return alignToWeekStart(CalendarUtil.addMonths(Calendar.getInstance(timeZone), monthOffset));
	}
	
	
	/**
	 * Moves to the 1st, records its month, then steps back to a Sunday. Example: a 1st on
	 * Wednesday gives dis 2, back to Monday, then one more day to Sunday; a 1st on Monday starts
	 * on the Sunday before; a 1st on Sunday gives dis 6, so the grid starts on the Sunday a full
	 * week earlier.
	 */
	private Calendar alignToWeekStart(Calendar day) {
		day.set(Calendar.DAY_OF_MONTH, 1);
		gridMonth = day.get(Calendar.MONTH);
		// 向前移到月首天为周日
		int dis = day.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
		if (dis < 0) {
			dis = 6;
		}
		day.add(Calendar.DAY_OF_WEEK, -dis);
		day.add(Calendar.DAY_OF_MONTH, -1);
		return day;
	}
 
	/**
	 * 加载计划
	 */
	private ArrayList<VisitPlanEntity> loadPlans(int mode) {
		// Fills the 42-cell grid from gridStartDate, then merges plan rows (own or subordinate)
		// and, in own mode, task flags into the cells whose day-start millis match. monthPlans is
		// cleared and reused, so the returned list is the same object callers already hold.
		long startMillis = System.currentTimeMillis();
		if (planDao == null) {
			planDao = new VisitPlanHandler(activity,false);
		}
		if (null == monthPlans) {
			monthPlans = new ArrayList<VisitPlanEntity>();
		} else {
			monthPlans.clear();
		}
		Logger.info(TAG, "time ago:" + (System.currentTimeMillis() - startMillis));
		Cursor cursor = null;
		Cursor taskCursor = null;
		VisitPlanEntity day = null;
		String planDate;
		List<String> days = new ArrayList<String>();

		long todayTime = DateUtil.dayStartMillis(Calendar
				.getInstance(timeZone));
		long dateMills = 0L;
		String startDate = "";
		String endDate = "";
		// Six rows of seven days. Each cell's key is its day-start millis as a string, the same
		// form matched against the cursor's planDate and plan_time columns.
		for (int i = 0; i < 42; i++) {
			dateMills = DateUtil.dayStartMillis(gridStartDate);
			day = new VisitPlanEntity(gridStartDate.getTime());
			String targetStringDate = dateMills + "";
			day.setDateMillis(targetStringDate);
			day.setDayOfMonth(gridStartDate.get(Calendar.DAY_OF_MONTH));

			boolean otherMonth = gridStartDate.get(Calendar.MONTH) == gridMonth ? false
					: true;
			day.setOtherMonth(otherMonth);

			days.add(targetStringDate);

			// 网格的首天和末天作为查询范围
			if (i == 0) {
				// The first and last cells bound the query, so plans on the visible days of
				// neighbouring months are loaded too.
				startDate = targetStringDate;
			} else if (i == 41) {
				endDate = targetStringDate;
			}

			// Only when monthOffset is 0 is the today cell flagged, and it becomes the selection
			// only when nothing is selected yet; past and future cells both get false.
			if (todayTime == dateMills) {
				if (monthOffset == 0) {
					// 当前月
					day.setToday(true);

					if (selectedDayIndex == -1) {
						setSelectedIndex(i);
						selectedIndex = i;
					}

				} else {
					day.setToday(false);
				}
			} else if (todayTime > dateMills) {
				// 天小于今天
				day.setToday(false);
			} else {
				// ...大于...
				day.setToday(false);
			}
			monthPlans.add(day);
			gridStartDate.add(Calendar.DAY_OF_MONTH, 1);
		}

		// The loop left gridStartDate 42 days past the grid start; it is rebuilt for monthOffset
		// here.
		initCurrentDate();
		try {
			if (mode == MODE_MY_VISIT) {
				cursor = planDao.queryPlans(startDate, endDate);
			} else if (mode == MODE_SUB_VISIT) {
				cursor = planDao.querySubVisitPlans(startDate, endDate);
			}
			/*
			 * 将查询到的计划填入对应日期
			 */
			if (cursor != null) {
				int count = days.size();
				cursor.moveToFirst();
				// Each row is compared with all 42 keys; a row whose date matches no cell is
				// skipped, and subordinate rows are filled through filterCodes.
				while (!cursor.isAfterLast()) {
					planDate = cursor.getString(cursor
							.getColumnIndex("planDate"));
					for (int i = 0; i < count; i++) {
						if (planDate.equals(days.get(i))) {
							if (mode == MODE_MY_VISIT) {
								planDao.fillPlan(cursor,
										monthPlans.get(i));

							} else {
								planDao.fillSubPlan(cursor,
										monthPlans.get(i), filterCodes);
							}
						}
					}
					cursor.moveToNext();
				}
			}

			/*
			 * 当月任务填充日历
			 */
			if (mode == MODE_MY_VISIT) {

				taskCursor = planDao.queryTasks(startDate,
						endDate);

				if (taskCursor != null) {
					int count = days.size();
					taskCursor.moveToFirst();
					while (!taskCursor.isAfterLast()) {
						planDate = taskCursor.getString(taskCursor
								.getColumnIndex("plan_time"));
						for (int i = 0; i < count; i++) {
							if (planDate.equals(days.get(i))) {
								planDao.fillPlanFlag(taskCursor,
										monthPlans.get(i));
							}
						}
						taskCursor.moveToNext();
					}
				}
			}

		} catch (Exception e) {
			Logger.error(TAG, "查询计划出现异常: " + Log.getStackTraceString(e));
		} finally {
			// Closing is attempted a second time if the first attempt throws.
			try {
				if (cursor != null) {
					cursor.close();
				}
				if (taskCursor != null) {
					taskCursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (cursor != null) {
					cursor.close();
				}
				if (taskCursor != null) {
					taskCursor.close();
				}
			}
		}
		Logger.info(TAG, "tiem end:" + (System.currentTimeMillis() - startMillis));
		return monthPlans;
	}

	/**
	 * Compares day starts in the fixed zone, so any earlier time today still counts as today
	 * rather than past.
	 */
	private boolean isPastDate(long dateMillis) {
		final Calendar calendar = Calendar.getInstance(timeZone);
		final long current = DateUtil.dayStartMillis(calendar);
		calendar.setTimeInMillis(dateMillis);
		return DateUtil.dayStartMillis(calendar) < current;
	}

	private void setSelectedDate(Long dateMillis) {
		this.selectedDate = dateMillis;
	}

    private void setSelectedPlanCode(String code) {
        this.selectedPlanCode = code;
    }

	private void initTopBar() {
		personalCenterView = (TextView) rootView
				.findViewById(R.id.tv_top_left);
		subTabView = (TextView) rootView.findViewById(R.id.subVisitTitle);
		selfTabView = (TextView) rootView.findViewById(R.id.selfVisitTitle);

		topRightView = (ImageView) rootView.findViewById(R.id.iv_top_right);

		subTabFlag = rootView.findViewById(R.id.subVisitTitleFlag);
		selfTabFlag = rootView.findViewById(R.id.selfVisitTitleFlag);

		filterTextView = (TextView) rootView.findViewById(R.id.tv_filter_text);
		filterIconView = (ImageView) rootView
				.findViewById(R.id.iv_sub_filter_img);
		subFilterLayout = (RelativeLayout) rootView
				.findViewById(R.id.fl_sub_filter);

		personalCenterView.setOnClickListener(this);
		topRightView.setOnClickListener(this);
		subTabView.setOnClickListener(this);
		selfTabView.setOnClickListener(this);
		subFilterLayout.setOnClickListener(this);

		monthTitleView = (TextView) rootView.findViewById(R.id.monthtext);

	}
	
	private void updateMonthTitle(int year, int month) {
		if (monthTitleView != null) {
			String text = year + "年" + CalendarUtil.formatMonth(month) + "月";

			monthTitleView.setText(text);
		}

	}

	/**
	 * Until filterOrg arrives this only requests the employee list; MessageHandler stores the
	 * organization, and the filter screen (request 18) opens on a later tap.
	 */
	private void openFilter() {
		if(filterOrg!=null){
			applyFilterOrg();
			Intent intent = new Intent();
			intent.setClass(activity, FilterOrgFragmentListActivity.class);
			intent.putExtra("self", false);

			startActivityForResult(intent, 18);
		}else{
			menuController.loadEmployeesAsync(false);
		}
	}

	/**
	 * Reads the picked day from monthPlans at selectedIndex. Today shows the today menu, with temp
	 * visit only in own mode; a future day in own mode shows add or modify plan by hasPlan of the
	 * cell at selectedDayIndex; a future day in subordinate mode uses the today menu without temp
	 * visit; a past day shows no popup.
	 */
	private void showOperateMenu(View anchor) {
		View contentView = LayoutInflater.from(activity).inflate(
				R.layout.visit_operate_menu, null);

		long todayTime = DateUtil.dayStartMillis(Calendar
				.getInstance(timeZone));
		Calendar selDate = Calendar.getInstance(timeZone);
		long selectDayTime;

		String dateMillis = monthPlans.get(selectedIndex).getDateMillis();
		long seldisheDate = Long.parseLong(dateMillis);
		selDate.setTimeInMillis(seldisheDate);
		selectDayTime = DateUtil.dayStartMillis(selDate);

			RelativeLayout futureMenu = (RelativeLayout) contentView
					.findViewById(R.id.futuremenu);
			RelativeLayout todayMenu = (RelativeLayout) contentView
					.findViewById(R.id.todaymenu);

			TextView addPlan = (TextView) contentView
					.findViewById(R.id.addPlan);
			View addPlanDivider = contentView.findViewById(R.id.firstline);
			TextView modifyPlan = (TextView) contentView
					.findViewById(R.id.modifyPlan);
			View modifyPlanDivider = contentView.findViewById(R.id.secondline);
			TextView linePlan = (TextView) contentView
					.findViewById(R.id.routePlan);
			TextView tempVisit = (TextView) contentView
					.findViewById(R.id.tempVisit);
			TextView todayaddevent = (TextView) contentView
					.findViewById(R.id.todayaddevent);
			TextView futureaddevent = (TextView) contentView
					.findViewById(R.id.futureaddevent);

			// Each item gets its own listener instance; they all switch on the clicked view's id.
			addPlan.setOnClickListener(new OperateMenuClickListener());
			modifyPlan.setOnClickListener(new OperateMenuClickListener());
			linePlan.setOnClickListener(new OperateMenuClickListener());
			tempVisit.setOnClickListener(new OperateMenuClickListener());
			todayaddevent.setOnClickListener(new OperateMenuClickListener());
			futureaddevent.setOnClickListener(new OperateMenuClickListener());

			if (selectDayTime == todayTime) {

				if (viewMode == MODE_MY_VISIT) {
					todayMenu.setVisibility(View.VISIBLE);
					futureMenu.setVisibility(View.GONE);
					todayaddevent.setVisibility(View.VISIBLE);
					tempVisit.setVisibility(View.VISIBLE);
				} else if (viewMode == MODE_SUB_VISIT) {
					todayMenu.setVisibility(View.VISIBLE);
					futureMenu.setVisibility(View.GONE);
					todayaddevent.setVisibility(View.VISIBLE);
					tempVisit.setVisibility(View.GONE);
				}
				showPopup(anchor, contentView);
			} else if (selectDayTime > todayTime) {

				if (viewMode == MODE_MY_VISIT) {
					todayMenu.setVisibility(View.GONE);
					futureMenu.setVisibility(View.VISIBLE);

					if (!monthPlans.get(selectedDayIndex)
							.hasPlan()) {
						addPlan.setVisibility(View.VISIBLE);
						modifyPlan.setVisibility(View.GONE);
						modifyPlanDivider.setVisibility(View.GONE);
						linePlan.setVisibility(View.VISIBLE);
					} else {
						addPlan.setVisibility(View.GONE);
						addPlanDivider.setVisibility(View.GONE);
						modifyPlan.setVisibility(View.VISIBLE);
						linePlan.setVisibility(View.VISIBLE);
					}
				} else if (viewMode == MODE_SUB_VISIT) {
					todayMenu.setVisibility(View.VISIBLE);
					futureMenu.setVisibility(View.GONE);
					todayaddevent.setVisibility(View.VISIBLE);
					tempVisit.setVisibility(View.GONE);
				}
				showPopup(anchor, contentView);

			}
	}

	private void openTempVisit() {

		final Intent intent = new Intent();
		intent.setClass(activity, TempCustomerActivity.class);

		intent.putExtra("VisitSelfFragment", "VisitSelfFragment");
		startActivityForResult(intent, 1003);

	}

	/**
	 * 在锚点下方显示操作菜单
	 * 
	 * @param anchor
	 * @param contentView
	 */
	private void showPopup(View anchor, View contentView) {
		if (menuPopup == null) {
			menuPopup = new PopupWindow(activity);
		}

		// Width is 130 dp in pixels, and the drop-down is shifted left by three quarters of it.
		// Example: 390 px wide gives an x offset of -292.
		int dpWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 130.0F, displayMetrics);
		menuPopup = new PopupWindow(contentView, dpWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable and outside-touchable with a background set, so a touch outside or the back
		// key dismisses it.
		menuPopup.setFocusable(true);
		menuPopup.setBackgroundDrawable(new ColorDrawable());
		menuPopup.setOutsideTouchable(true);
		menuPopup.showAsDropDown(anchor, -dpWidth * 3 / 4, -5); // 菜单在下
	}

	private void dismissPopup() {
		if (menuPopup != null && menuPopup.isShowing()) {
			menuPopup.dismiss();
		}
	}

	/**
	 * Turns the picked day into its day-start millis string for the plan screens. The two toast
	 * returns leave the popup open; every other branch reaches dismissPopup.
	 */
	private class OperateMenuClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Calendar selDate = Calendar.getInstance(timeZone);
			selDate.setTimeInMillis(selectedDate);

			String planDate = DateUtil.dayStartMillis(selDate) + "";

			switch (view.getId()) {
			case R.id.addPlan: {

				// -1 means no day was ever selected.
				if (selectedDayIndex == -1) {

					Toast.makeText(activity, "请选择日期", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent();
				intent.setClass(activity, PlanAddPlanActivity.class);
				intent.putExtra(PlanAddPlanActivity.EXTRA_PLAN_DATE, planDate);
				intent.putExtra("titleName", "新增计划");
				intent.putExtra("showType", 1);
				startActivityForResult(intent, 1001);
                UserTrackLogger.recordTitleClick("xzjh");
			}
			break;

			case R.id.modifyPlan:
                {
                // Modify needs a non-empty list for the day and edits the plan whose code is in
                // selectedPlanCode.
                if (listItems.size() == 0) {
					Toast.makeText(activity, "所选日期没有计划,无法进行修改", Toast.LENGTH_SHORT).show();
					return;
                }
                Intent intent = new Intent();
                intent.setClass(activity, PlanEditPlanActivity.class);
                intent.putExtra("planDate", planDate);
                intent.putExtra("planCode", selectedPlanCode);
                startActivityForResult(intent, 1001);
                UserTrackLogger.recordTitleClick("xgjh");
            }
				break;

			case R.id.tempVisit:
				openTempVisit();
                UserTrackLogger.recordTitleClick("lsbf");
				break;

			case R.id.routePlan: {
				Intent intent = new Intent(activity, PlanRouteActivity.class);
				startActivityForResult(intent, 1001);
                UserTrackLogger.recordTitleClick("xlbf");
            }
				break;
			case R.id.todayaddevent:
			// Both add-event items open the new-task screen for selectedDate, with no result
			// expected.
			case R.id.futureaddevent: {
				Intent intent = new Intent();
				intent.setClass(activity, WorkTaskNewActivity.class);
				intent.putExtra("time", selectedDate + "");
				startActivity(intent);
                UserTrackLogger.recordTitleClick("xzrw");
				break;
			}

			default:
				break;

			}
			dismissPopup();

		}
	}

	/**
	 * Acts only on an actual change, restyling the tabs before refreshMode reloads month and list
	 * for the new mode.
	 */
	private void switchToSubMode() {
		if (viewMode == MODE_MY_VISIT) {
			viewMode = MODE_SUB_VISIT;
			updateTabs(viewMode);
			refreshMode(viewMode);
            UserTrackLogger.recordTitleClick("xsbf");
		}
	}

	private void switchToSelfMode() {
		if (viewMode == MODE_SUB_VISIT) {
			viewMode = MODE_MY_VISIT;
			updateTabs(viewMode);
			refreshMode(viewMode);
            UserTrackLogger.recordTitleClick("wdbf");

		}
	}

	/**
	 * Both modes take the same path; viewMode, already switched, decides what the reload queries.
	 * It indexes monthPlans with selectedDayIndex, so a day must have been selected.
	 */
	private void refreshMode(int mode) {
		switch (mode) {
		case MODE_SUB_VISIT:
		case MODE_MY_VISIT:
			refreshCurrentMonthView();
            refreshVisitList(Long.parseLong(monthPlans.get(selectedDayIndex).getDateMillis()));
			break;
		}
	}

	private void refreshCurrentMonthView() {
		switchMonth(MonthDirection.CURRENT);
	}

	/**
	 * The add button is hidden for a picked day before today and shown with no pick or a current
	 * or later pick.
	 */
	private void updateTabs(int mode) {
        if (selectedDayIndex == -1) {
            topRightView.setVisibility(View.VISIBLE);
		} else {
            if (Long.parseLong(monthPlans.get(selectedDayIndex).getDateMillis()) < DateUtil.dayStartMillis(Calendar.getInstance(timeZone))) {
				topRightView.setVisibility(View.INVISIBLE);
			} else {
				topRightView.setVisibility(View.VISIBLE);
			}
		}
		switch (mode) {
		case MODE_SUB_VISIT:
			showSubFilter();
			subTabFlag.setVisibility(View.VISIBLE);
			subTabView.setTextColor(Color.parseColor("#e15151"));
			selfTabFlag.setVisibility(View.INVISIBLE);
			selfTabView.setTextColor(Color.parseColor("#666666"));
			break;
		case MODE_MY_VISIT:
			hideSubFilter();
			subTabFlag.setVisibility(View.INVISIBLE);
			subTabView.setTextColor(Color.parseColor("#666666"));
			selfTabFlag.setVisibility(View.VISIBLE);
			selfTabView.setTextColor(Color.parseColor("#e15151"));
			break;

		default:
			break;
		}
	}

	private void hideSubFilter() {
		subFilterLayout.setVisibility(View.GONE);
	}

	private void showSubFilter() {
		subFilterLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 加载列表
	 * 
	 * @param dateMills
	 */
	private void refreshVisitList(Long dateMills) {

		// Emptied as a new list handed to the adapter with its notice, so the shown rows and a tap's row stay one list.
		listItems = new ArrayList<Object>();
		refreshAdapter();
		// The list shows empty and the header shows querying until a message 7 from the loader
		// arrives.
		showQueryingState();
		// Loaders start only when the handler exists, because their results come back through it.
		if (viewMode == MODE_MY_VISIT) {
			// 查询自己的拜访
			if(handler!=null) {
				loadVisitDataAsync(dateMills);
			}
		} else if (viewMode == MODE_SUB_VISIT) {
			if(handler!=null)
				loadDayAsync(dateMills);
		}
	}

	/**
	 * Cancels the previous sync first so its callbacks stop redrawing the list for an older load.
	 */
	private void loadVisitDataAsync(final long dateMills) {
		if (null != planSyncTask && !planSyncTask.isDone()) {
			planSyncTask.cancel(true);
		}
		final Calendar calendar = Calendar.getInstance(timeZone);
		calendar.setTimeInMillis(dateMills);
		// Replacing planLoadTask marks any older task as superseded; its onLoadFinished compares
		// itself with this field.
		planLoadTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// isLast() is true when a sync succeeded in the last 10 s; this first pass is then
				// final and hides the loading bar, otherwise the bar stays until a sync callback's
				// pass.
				applyVisitData(dateMills, calendar, isLast());
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				onLoadFinished(aVoid);
			}

			protected void onLoadFinished(Void aVoid) {
				// Read again after the load, so a sync that finished meanwhile still skips the
				// network request. A load replaced meanwhile starts none: its sync's end would
				// hide the loading bar and rebuild the list before the newer load's.
				final boolean isLast = isLast();
				if (isLast || planLoadTask != this)
					return;
				DataSyncManager2 syncManager = new DataSyncManager2(context);
				// Both outcomes show the local data again as final; only success records the sync
				// time, so after a failure the next load tries again.
				planSyncTask = syncManager.requestInitialSync(new String[]{"v30_visitplan_tb"}, new SyncListener() {

					@Override
					public void onSyncSuccess() {
						applyVisitData(dateMills, calendar, true);
						markSynced();
					}

					@Override
					public void onSyncFailure() {
						applyVisitData(dateMills, calendar, true);
					}
				});

			}

			private boolean isLast() {
				return !shouldRefresh();
			}
		};
		planLoadTask.execute();
	}

	/**
	 * Reads the day's own visits by day start and its tasks by the millis string, rebuilds
	 * listItems and posts message 7; it runs off the main thread in doInBackground, and views are
	 * touched only by the posted message.
	 */
	private void applyVisitData(long dateMills, Calendar calendar, boolean isLast) {
		
		visitEntities = VisitDataManager.getVisitsForDate(this.context,
				DateUtil.dayStartMillis(calendar));
		if (taskDao == null) {
			taskDao = new WorkTaskManagerHandler(this.context);
		}
		workTasks = taskDao.getTasksByDate(dateMills + "");

		buildVisitList(true, true);
		sendLoadMessage(dateMills,isLast);
	}
	
	/**
	 * 我的历史拜访计划 需要请求30天数据
	 */
	private void openHistory() {

		// Requests own visit history from the day start 30 days back to today's day start, passing
		// a null callback.
		final Calendar today = Calendar.getInstance(timeZone);
		final String to = "" + DateUtil.dayStartMillis(today);
		today.add(Calendar.DAY_OF_MONTH, -30);

		final String from = "" + DateUtil.dayStartMillis(today);

		VisitDataManager.requestSelfVisitHistory(this.context, "", "", from, to, null,
				"visithistory");

	}
	
	/**
	 * Group order: tasks in progress (localStatus "1"), visits status "1", tasks not started
	 * ("0"), visits "-1", tasks done ("2"), visits "0", then every task with flowStatus "2". A
	 * flowStatus "2" task appears only in that last group, and items with other statuses are left
	 * out. The only caller passes true for both flags.
	 */
	private void buildVisitList(boolean hasTask, boolean hasPlan) {
		try {
			// Built apart from the list the adapter shows (this may run on the loader's thread) and swapped in when done.
			List<Object> listItems = new ArrayList<Object>();
			List<WorkTaskModle> list = new ArrayList<WorkTaskModle>();
			List<VisitEntity> visitlist = new ArrayList<VisitEntity>();
			
			// A task with flowStatus and operatorStatus both "1" is marked done locally before
			// grouping. The sort works in place on workTasks; it is stable and equal statuses
			// compare as 0, so each group keeps the loaded order.
			if (hasTask && workTasks != null) {
				for (WorkTaskModle task : workTasks) {
					if (task.getFlowStatus().equals("1")
							&& task.getOperatorStatus().equals("1")) {
						task.setLocalStatus("2");
					}
				}
				Collections.sort(workTasks, new WorkTaskComparator());
				for (WorkTaskModle obj : workTasks) {
					list.add(obj);
				}
			}
			if (hasPlan && visitEntities != null) {
				Collections.sort(visitEntities, new VisitEntityComparator());
				for (VisitEntity obj : visitEntities) {
					visitlist.add(obj);
				}
			}
			for (WorkTaskModle obj : list) {
				if (obj.getLocalStatus().equals("1")
						&& !obj.getFlowStatus().equals("2")) {
					listItems.add(obj);
				}
			}
			for (VisitEntity obj : visitlist) {
				if (obj.getStatus().equals("1")) {
					listItems.add(obj);
				}
			}
			for (WorkTaskModle obj : list) {
				if (obj.getLocalStatus().equals("0")
						&& !obj.getFlowStatus().equals("2")) {
					listItems.add(obj);
				}
			}
			for (VisitEntity obj : visitlist) {
				if (obj.getStatus().equals("-1")) {
					listItems.add(obj);
				}
			}
			for (WorkTaskModle obj : list) {
				if (obj.getLocalStatus().equals("2")
						&& !obj.getFlowStatus().equals("2")) {
					listItems.add(obj);
				}
			}
			for (VisitEntity obj : visitlist) {
				if (obj.getStatus().equals("0")) {
					listItems.add(obj);
				}
			}
			for (WorkTaskModle obj : list) {
				if (obj.getFlowStatus().equals("2")) {
					listItems.add(obj);
				}
			}
			// If anything above throws, the old listItems stays.
			this.listItems = listItems;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示查询中
	 */
	private void showQueryingState() {
		summaryView.setText("查询中...");
		noPlanView.setVisibility(View.GONE);
		loadingBar.setVisibility(View.VISIBLE);
	}

	
	/**
	 * Runs on the main thread from message 7. d counts days from the target to today, positive in
	 * the past: yesterday 1, today 0, tomorrow -1; three days ago reads 3日前 and two days ahead
	 * 2日后.
	 */
	private void updateDayHeader(long dateLong,boolean isLast) {
		
		Calendar calendar = Calendar.getInstance(timeZone);
		Long todayLong = DateUtil.dayStartMillis(calendar);
		calendar.setTimeInMillis(dateLong);
		Long targetDayLong = DateUtil.dayStartMillis(calendar);

		int d = DateUtil.daysBetween(targetDayLong, todayLong);

		// Re-reads the plan code of the picked cell so the modify menu edits the plan currently
		// stored.
		if (monthPlans != null && monthPlans.size() != 0) {
            selectedPlanCode = monthPlans.get(selectedDayIndex).getPlanCode();
        } else {
            selectedPlanCode = null;
        }

		if (listItems == null) {
			listItems = new ArrayList<Object>();
		}
		if (listItems.size() == 0) {
			noPlanView.setVisibility(View.VISIBLE);
		} else {
			noPlanView.setVisibility(View.GONE);
		}

		int allCount = 0;
		int finishCount = 0;
		int unfinishCount = 0;
		// Own counts come from the loaded visits plus countTaskStatus, each as [all, finished,
		// unfinished]; subordinate counts are queried for the date and filter codes, with
		// unfinished derived as all minus finished.
		if (viewMode == MODE_MY_VISIT) {
			int[] visitStatus = VisitDataManager
					.countVisitStatuses(visitEntities);
			int[] taskStatus = countTaskStatus(workTasks);
			allCount = visitStatus[0] + taskStatus[0];
			finishCount = visitStatus[1] + taskStatus[1];
			unfinishCount = visitStatus[2] + taskStatus[2];
		} else if (viewMode == MODE_SUB_VISIT) {
			int[] subVisitStatus = VisitDataManager.countSubVisitStatus(
					dateLong, filterCodesText());
			int[] subTaskStatus = VisitDataManager.countSubWorkTaskStatus(
					dateLong, filterCodesText());
			allCount = subVisitStatus[0] + subTaskStatus[0];
			finishCount = subVisitStatus[1] + subTaskStatus[1];
			unfinishCount = allCount - finishCount;
		}

		String dayText;
		switch (d) {
		case 1:
			dayText = "昨日";
			break;
		case 0:
			dayText = "今日";
			break;
		case -1:
			dayText = "明日";
			break;
		default:
			dayText = d < 0 ? Math.abs(d) + "日后" : Math.abs(d) + "日前";
			break;
		}

		if (allCount == 0) {
			summaryView.setText(activity.getString(R.string.visit_date_no_plan,dayText));
		} else {
			Spannable spannable = buildSummarySpan(d, allCount,
					finishCount, unfinishCount, dayText);
			summaryView.setText(spannable);
		}
		
		refreshAdapter();

		// The loading bar hides only on a final pass, so a local pass before a sync leaves it
		// shown.
		if(isLast)
			loadingBar.setVisibility(View.GONE);
			
	}
	
	
	/**
	 * Today and past days show the finished count, plus the unfinished count in red when above 0;
	 * future days show only the plan count. Example: today with 5 planned and 3 done gives 今日:
	 * 计划5家    已完成: 3家     followed by red 未完成: 2家.
	 */
	private Spannable buildSummarySpan(int d, int allCount, int finishCount,
			int unfinishCount, String dayText) {
		StringBuilder textString = new StringBuilder();
		StringBuilder redString = new StringBuilder();

		textString.append(dayText).append(": ").append("计划").append(allCount)
				.append("家");
		if (d >= 0) {
			textString.append("    ").append("已完成: ").append(finishCount)
					.append("家").append("    ");
			if (unfinishCount > 0) {
				redString.append("未完成: ").append(unfinishCount).append("家");
			}
		}

		return buildSpannable(textString.toString(), redString.toString(), 13,
				13, "#333333", "#e15151");
	}

	/**
	 * Head and tail each get their own colour and a size in dip; an empty tail gets no spans.
	 * Example: head length 20 and tail length 6 style ranges 0..20 and 20..26.
	 */
	private Spannable buildSpannable(String head, String tail,
			int sizeOfHead, int sizeOfTail, String colorOfHead,
			String colorOfTail) {
		SpannableStringBuilder builder = new SpannableStringBuilder(head + tail);
		ForegroundColorSpan greySpan = new ForegroundColorSpan(
				Color.parseColor(colorOfHead));
		ForegroundColorSpan redSpan = new ForegroundColorSpan(
				Color.parseColor(colorOfTail));
		AbsoluteSizeSpan greySpanSize = new AbsoluteSizeSpan(sizeOfHead, true);
		AbsoluteSizeSpan redSpanSize = new AbsoluteSizeSpan(sizeOfTail, true);

		int headLength = head.length();
		int tailLength = tail.length();

		builder.setSpan(greySpanSize, 0, headLength,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(greySpan, 0, headLength,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		if (tailLength > 0) {
			builder.setSpan(redSpanSize, headLength, headLength + tailLength,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.setSpan(redSpan, headLength, headLength + tailLength,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}

	/**
	 * Finished means localStatus "2", which buildVisitList also assigns; an empty list gives all
	 * zeros. Example: 4 tasks with 1 done give [4, 1, 3].
	 */
	private int[] countTaskStatus(List<WorkTaskModle> workTasks) {
		int[] result = { 0, 0, 0 };
		if (workTasks.size() > 0) {
			result[0] = workTasks.size();
			int finishCount = 0;
			for (WorkTaskModle model : workTasks) {
				finishCount = model.getLocalStatus().equals("2") ? finishCount + 1
						: finishCount;
			}
			result[1] = finishCount;
			result[2] = result[0] - result[1];
		}
		return result;
	}

	/**
	 * Example: expanded codes A and B give "A,B"; no codes give an empty string.
	 */
	private String filterCodesText() {
		StringBuilder builder = new StringBuilder();
		for (String employeeCode : orgDao.expandToEmployeeCodes(filterCodes)) {
			builder.append(employeeCode).append(",");
		}
		if (builder.length() > 0) {
			builder.deleteCharAt(builder.length() - 1);
		}
		return builder.toString();
	}

	
	/**
	 * User type "1" gets subordinate visits only: the employee list is requested and the sub tab
	 * styled; every other user gets own visits with the sub tab hidden.
	 */
	private void initUserInfo() {
		menuController = new CustomerListManager(
				activity.getApplicationContext());
		menuController.setHandlerListener(this);

		UserInfo user = new UserInfo.UserInfoBuilder(activity)
				.build(UserSession.getLoginId(activity));
		orgDao = new OrgDao(context);

		String empCode = user.getEmpCode();
		employeeCode = orgDao.getOrgOfEmployee(empCode).getCode();
		/* 用户类型为"1"时只显示下属拜访 */
		if ("1".equals(UserSession.getUserType())) {
			menuController.loadEmployeesAsync(false);
			viewMode = MODE_SUB_VISIT;
			updateTabs(viewMode);
		} else {
			viewMode = MODE_MY_VISIT;
			applySelfOnlyLayout();
		}

	}
	
	/**
	 * Waits for a pre-draw, when topRightView has been laid out, then posts the guide 200 ms
	 * later; the listener stays registered and always returns true so drawing goes on.
	 */
	private void showGuideOnPreDraw() {
		rootView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						if (!guideShown) {
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									GuideDialog
											.show(activity,
													topRightView,
													1,
													"在这里新增临时拜访和任务",
													"guide_dialog_from_visit_today");
								}
							}, 200L);

							guideShown = true;
						}
						return true;
					}
				});
	}

	/**
	 * 只显示我的拜访时的标题样式
	 */
	private void applySelfOnlyLayout() {
		subTabView.setVisibility(View.GONE);
		subTabFlag.setVisibility(View.GONE);
		subTabFlag.setVisibility(View.GONE);
		selfTabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
		selfTabView.setTextColor(Color.BLACK);
	}

	private void applyFilterOrg() {
		FilterOrgFragmentListActivity.setRootOrg(filterOrg); 
	}
	
	/**
	 * Hands the current listItems to the adapter with a display type: 3 for subordinates; for own
	 * visits 2 for a future day, 4 for a past day and 1 for today, from the same day difference
	 * updateDayHeader uses.
	 */
	private void refreshAdapter() {
		long targetDayLong = selectedDate;
		Calendar calendar = Calendar.getInstance(timeZone);
		long todayLong = DateUtil.dayStartMillis(calendar);
		int d = DateUtil.daysBetween(targetDayLong, todayLong);
		switch (viewMode) {
		case MODE_SUB_VISIT:
			visitAdapter.setData(listItems, 3, -1);
			break;
		case MODE_MY_VISIT:
			if (d < 0) {
				visitAdapter.setData(listItems, 2, -1);
			} else if (d > 0) {
				visitAdapter.setData(listItems, 4, -1);
			} else {
				visitAdapter.setData(listItems, 1, -1);
			}
			break;
		default:
			break;
		}
		visitAdapter.notifyDataSetChanged();
	}
	
	private void resetLoadCount() {
		loadCount = 0;
	}
	
	 //两个同步请求都返回后重新加载下属拜访
	private void loadMorePlans(long date,String codeText) {
		// Called by both sync callbacks of loadDayAsync, success or failure; the second one
		// reloads page pageIndex with fresh data and posts it as final, and any later callback
		// reloads again.
		loadCount++;
		if (loadCount >= 2 && viewMode == MODE_SUB_VISIT) {
			listItems=VisitDataManager.getMixedDayList(date,
					codeText, "", true, pageSize, pageIndex);
			sendLoadMessage(date,true);
		}
	}
	
	
	//加载 下属 拜访
	private void loadDayAsync(final long date) {

		// Each day starts from page 0. Filter codes are worked out here, on the caller's thread,
		// before the worker starts.
		pageIndex = 0;
		hasMore = true;
        final Calendar tempCalendar = Calendar.getInstance(timeZone);
        tempCalendar.setTimeInMillis(date);

		final String codesText = filterCodesText();

		if (null != planQueryTask && !planQueryTask.isDone()) {
			planQueryTask.cancel(true);
		}
		if (null != repairQueryTask && !repairQueryTask.isDone()) {
			repairQueryTask.cancel(true);
		}

		resetLoadCount();

		new Thread() {
			@Override
			public void run() {
				// Here isLast is true when a sync is due, the reverse of the own-visit loader:
				// local data is then posted as non-final, and only if non-empty in subordinate
				// mode; with no sync due it is posted as final even when empty.
				final boolean isLast = shouldRefresh();
				listItems = VisitDataManager.getMixedDayList(date,
						codesText, "", true, pageSize, pageIndex);
				if ((!CollectionUtils.isEmpty(listItems) && viewMode == MODE_SUB_VISIT) || !isLast) {
					sendLoadMessage(date,!isLast);
				}
				if (isLast) {
					// The two requests run side by side; each callback counts into loadMorePlans
					// so the list reloads once both have returned, and a success records the sync
					// time.
					repairQueryTask = VisitDataManager.requestSubWorkTasks(
							VisitFragment.this.context,
							"", employeeCode,
                            DateUtil.dayStartMillis(tempCalendar),
							new SyncCallback() {
								@Override
								public void onSyncSuccess() {
									loadMorePlans(date,codesText);
									markSynced();
								}

								@Override
								public void onSyncFailed() {
									loadMorePlans(date,codesText);
								}
							});
					
					planQueryTask = VisitDataManager.requestVisitHistory(
							VisitFragment.this.context,
							"", employeeCode,
                            DateUtil.dayStartMillis(tempCalendar),
							new SyncCallback() {

								@Override
								public void onSyncSuccess() {
									loadMorePlans(date,codesText);
									markSynced();
								}

								@Override
								public void onSyncFailed() {
									loadMorePlans(date,codesText);
								}
							});
				}
			}
		}.start();
	}
	
	/**
	 * Drops a message 7 still pending so only the newest date and final flag reach the handler.
	 */
	private void sendLoadMessage(long date,boolean isLast) {
		if (handler != null) {
			handler.removeMessages(7);
	        Message msg = handler.obtainMessage();
			msg.what = 7;
			Bundle b = new Bundle();
			b.putLong("aimday", date);
			b.putBoolean("is_last", isLast);
			msg.setData(b);
			handler.sendMessage(msg);
		}
		
	}

	/**
	 * Example: last sync 12 s ago gives 12000 > 10000, so a sync is due; 5 s ago skips it.
	 */
	private boolean shouldRefresh() {
		return System.currentTimeMillis() - lastSyncTime > SYNC_THROTTLE;
	}
	
	private void markSynced() {
		lastSyncTime = System.currentTimeMillis();
	}
	
	/**
	 * Main-thread side of every loader: 7 refreshes month and header, 8 reloads the subordinate
	 * day, 9 fetches the next page, 10 shows the appended list, 11 hides the loading dialog, and
	 * 2097172 stores the organization for the filter.
	 */
	private class MessageHandler extends WeakHandler {
		public MessageHandler(AliveCheckable activity) {
			super(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages that arrive after the fragment is detached are ignored.
			if (VisitFragment.this.isDetached()) {
				return;
			}
			switch (msg.what) {
			  case 7: { // 刷新列表
				Bundle b = msg.getData();
				Long date = b.getLong("aimday");
				boolean isLast = b.getBoolean("is_last");
				// refreshCurrentMonth does not reload the list, so this redraw cannot start
				// another load.
				refreshCurrentMonth();
				updateDayHeader(date,isLast);
				}
				break;
				
			  case 8: {
				Bundle b = msg.getData();
				Long date = b.getLong("aimday");
				
				loadDayAsync(date);
				}
				break;
				
				case 9: 
					loadMoreTasks();
					break;
				case 10:
					if (visitAdapter != null) {
						visitAdapter
								.setData(listItems,
										3,
										0);
						visitAdapter.notifyDataSetChanged();
					}
					break;
				case 11://load finished
					hideLoading();
					break;
				case 2097172:
					// 选择下属结果
					filterOrg = (Organization) msg.obj;
					applyFilterOrg();
					break;
				default:
					break;
			}
		}
	}
	
	public interface SyncCallback {
			void onSyncSuccess();

			void onSyncFailed();
		}

	private void showLoading(String message, boolean cancelable) {
		DialogHelper.create(activity).show(
				"请稍候...", message);
		DialogHelper.create(activity).setCancelable(cancelable);
	}

	private void hideLoading() {
		DialogHelper.create(activity).dismiss();
	}
	
			
	/**
	 * The date is read from monthPlans at selectedDayIndex. Message 11 is always sent, so the
	 * loading dialog from onLoadMore closes even when no page came back.
	 */
	private void loadMoreTasks() {
		if (viewMode != MODE_SUB_VISIT || visitAdapter == null || loadingMore)
			return;
		loadingMore = true;
		pageIndex += 1;
		final String codeText = filterCodesText();
		new Thread() {
			@Override
			public void run() {
				List<Object> more = VisitDataManager.getMixedDayList(
						Long.parseLong(monthPlans.get(selectedDayIndex).getDateMillis()),
						codeText, "", true, pageSize,pageIndex
						);

				// The page is appended to a copy of listItems that then replaces it, and case 10
				// pushes the list to the adapter.
				if (more != null && more.size() > 0) {
					hasMore = true;
					List<Object> merged = new ArrayList<Object>(listItems);
					merged.addAll(more);
					listItems = merged;
					handler.sendEmptyMessage(10);
				} else {
					hasMore = false;
				}
				loadingMore = false;
				handler.sendEmptyMessage(11);
			}
		}.start();
	}
	
	/**
	 * Each time the fragment shows, the current month is rebuilt and the list reloaded through
	 * switchMonth, the pending hide is cancelled, and the accelerometer listener is registered;
	 * onFragmentInvisible unregisters it.
	 */
	@Override
	public void onFragmentVisible() {
		Logger.info(TAG, "onVisible");
		if (viewMode == MODE_MY_VISIT || viewMode == MODE_SUB_VISIT) {
			refreshCurrentMonthView();
		}

		fab.removeCallbacks(hideFabTask);
		fab.show(false);
		sensorManager = (SensorManager) getActivity().getSystemService(
				Context.SENSOR_SERVICE);
		sensorManager.registerListener(fabGesture,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onFragmentInvisible() {
		super.onFragmentInvisible();
		sensorManager.unregisterListener(fabGesture);
	}

	@Override
	public void onFragmentReady() {

		GuideDialog.show(activity, topRightView, 1, "在这里新增临时拜访和任务", "guide_dialog_from_visit_today");
	}

	// 处理activity 返回结果
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Logger.info(TAG, "onActivityResult");
		// Request 1001 comes from the plan add, edit and route screens and from task execution.
		if (requestCode == 1001) {
			// 刷新任务
			refreshMode(MODE_MY_VISIT);

		} else if (requestCode == 1002 && data != null) {
			// 拜访定位结果提交

			final PointInfo point = data
					.getParcelableExtra("pointInfo");
			// Request 1002 is the location screen started for a visit; customerLoc is set only on
			// the request-23 path.
			String customerCode = data.getStringExtra("customerCode");

			String filePath = data
					.getStringExtra("intent_key_visit_img");
			String imgName = data
					.getStringExtra("intent_key_visit_img_desc");
			if(TextUtils.isEmpty(filePath)){
				filePath = "";
			}

			final boolean isCustomer = data.getBooleanExtra("customerLoc",
					false);
			if (isCustomer) {

				// 更新客户位置
				String latlng;

				// A customer position is saved only when both coordinates are non-zero, stored as
				// "longitude,latitude" with the label "poi(address)".
				if (point.getLatitude() != 0 && point.getLongitude() != 0) {
					String loc = point.getPoiName() + "("
							+ point.getAddress() + ")";
					latlng = point.getLongitude() + "," + point.getLatitude();
					new CustomerHandler(context).saveLocation(customerCode,
							latlng, loc);
				}
			}


			// The first customer matching the code supplies the name.
			List<?> customers = VisitDataManager.getCustomersByCodes(this.context,customerCode);
			CustomerModle customer = (CustomerModle) customers.get(0);

			String isTemp = "0";
			VisitHandler vh = new VisitHandler(context);
			Long temp_Long = DateUtil.dayStartMillis(Calendar
					.getInstance(timeZone));
			String visitDate = "" + temp_Long;
			String planDate = "" + selectedDate;
			String repairPlanDate = "";
			// visitType 4 with status "-1" makes the picked date the repairPlanDate, and status
			// "0" makes the visit temporary; visitType 1 copies isTemp from the visit. visitDate
			// is always today's start and planDate the picked date.
			if (getVisitType() == 4) {

				if (getTempVisit() != null) {
					if (getTempVisit().getStatus().equals("-1")) {
						repairPlanDate = planDate;
						isTemp = "0";
                        UserTrackLogger.recordTitleClick("bbf");

					} else if (getTempVisit().getStatus().equals("0")) {
						isTemp = "1";
                        UserTrackLogger.recordTitleClick("lsbf");
					}

				}

			} else if (getVisitType() == 1) {
				if (getTempVisit() != null) {
					isTemp = getTempVisit().getIsTemp();
                    UserTrackLogger.recordTitleClick("ksbf");
				}

			}
			// The visit is recorded before the visit screen opens with the same point and dates.
			vh.submitVisit(point, customerCode, customer.getName(),
					visitDate, planDate, repairPlanDate, isTemp, true, null,filePath ,imgName);

			startVisitActivity(point, customerCode, customer.getName(),
					planDate, repairPlanDate, isTemp, visitDate, filePath, imgName);

		} else if (requestCode == 785) {
			// Only a completed visit reloads the list.
			if (data != null) {
				boolean isComplete = data.getBooleanExtra("isComplete", false);

				if (isComplete) {
					refreshVisitList(selectedDate);
				}

			}
		} else if (requestCode == 18 && data != null) {
			// The filter result replaces filterCodes; the icon turns grey for an empty selection
			// and red otherwise, and month and list reload with it.
			filterCodes = data.getStringArrayListExtra("result");
			if (filterCodes.size() == 0) {
				filterIconView.setImageResource(R.drawable.sub_visit_filter_gray);
				filterTextView.setTextColor(activity.getResources()
						.getColor(R.color.gray));
			} else {
				filterIconView.setImageResource(R.drawable.sub_visit_filter);
				filterTextView.setTextColor(activity.getResources()
						.getColor(R.color.main_red));
			}
			refreshMode(viewMode);

		} else if (requestCode == 23 && data != null) {
			// After SelectUsedActivity, loc true restarts location with customerLoc set, so the
			// 1002 result also saves the customer's position.
			if (data.getBooleanExtra("loc", false)) {
				Intent intent2 = new Intent();

				intent2.putExtra("customerLoc", true);
				intent2.putExtra("titleName", "客户拜访");
				intent2.putExtra("customerCode", tempVisit.getCustomerCode());
				intent2.putExtra("is_to_take_photo",
						true);
				startLocationForVisit(activity, intent2);
			}

		} else if (requestCode == 1003) {
			// 刷新
			refreshMode(MODE_MY_VISIT);

		} else if (requestCode == 1004 && data != null) {
			// 记录一次定位上报
			PointInfo point = data
					.getParcelableExtra("pointInfo");
			String filePath = data.getStringExtra("intent_key_visit_img");
			String imgName=data.getStringExtra("intent_key_visit_img_desc");
			// Without a stored task the location result is ignored.
			if (currentTask != null) {
				if(taskDao==null)
					taskDao=new WorkTaskManagerHandler(context);
				taskDao.saveLocationReport(currentTask.getCode(), point,
						filePath,imgName);
				openTaskForStart(currentTask);
			}
		}
	}
	
	private VisitEntity getTempVisit() {
		return tempVisit;
	}

	private void setTempVisit(VisitEntity tempVisit) {
		this.tempVisit = tempVisit;
	}

	private int getVisitType() {
		return visitType;
	}

	/**
	 * @param visitType
	 *            拜访类型
	 */
	private void setVisitType(int visitType) {
		this.visitType = visitType;
	}

	
	
	private void setCurrentTask(WorkTaskModle task) {
		currentTask = task;
	}
	
	/**
	 * 地理位置定位
	 *
	 * @param activity
	 *            Activity
	 * @param intent
	 *            跳转意图
	 */
	public void startLocationForVisit(Activity activity, Intent intent) {
		intent.setClass(activity, InitiativeLocationActivity.class);
		startActivityForResult(intent,
				1002);
	}

	/**
	 * 启动拜访页面
	 * 
	 * @param pointInfo 定位信息
	 * @param custCode 客户编码
	 * @param custName 客户名称
	 * @param planDate 计划日期
	 * @param repairPlanDate 补录日期
	 * @param isTemp 是否临时拜访
	 * @param visitDate 拜访日期
	 * @param imgPath 拜访图片
	 * @param imgName 拜访图片描述
	 */
	private void startVisitActivity(PointInfo pointInfo, String custCode,
			String custName, String planDate, String repairPlanDate,
			String isTemp, String visitDate, String imgPath,String imgName) {
		// With no point: if visit modules exist the visit screen opens (785) with the passed
		// visitDate, otherwise location is requested again (1002). With a point the visit screen
		// opens only when modules exist, and visitDate becomes today's start.
		VisitModuleStore store = new VisitModuleStore(
				SOSApplication.getAppContext());
		if (pointInfo == null) {
			// 客户
			if (store.getVisitModules() != null
					&& store.getVisitModules().size() != 0) {
				// 第三方
				Intent intent = fillVisitExtras(new Intent(), custCode,
						custName, isTemp, visitDate + "", planDate,
						repairPlanDate, imgPath, imgName);
				intent.setClass(activity, CustomerVisitIngActivity.class);
				startActivityForResult(intent, 785);
			} else {
				// 客户定位无第三方-再次定位
				final Intent intent = new Intent();
				intent.putExtra("titleName", "客户拜访");
				intent.putExtra("customerCode", custCode);
				intent.putExtra(
						"is_to_take_photo",
						true);
				startLocationForVisit(activity, intent);
			}
		} else {
			// 第三方
			if (store.getVisitModules() != null
					&& store.getVisitModules().size() > 0) {
				// 第三方
				Intent intent = new Intent();
				intent.putExtra("pointInfo", pointInfo);
				Intent intent2 = fillVisitExtras(intent, custCode, custName,
						isTemp, DateUtil.dayStartMillis(Calendar
								.getInstance(timeZone))
								+ "", planDate, repairPlanDate, imgPath,imgName);
				intent2.setClass(activity, CustomerVisitIngActivity.class);
				startActivityForResult(intent2, 785);
			}
		}
	}
	
	/**
	 * 填充拜访页面所需数据
	 * 
	 * @return 填充后的intent
	 */
	private Intent fillVisitExtras(Intent intent, String customerCode,
			String customerName, String isTemp, String visitDate,
			String planDate, String repairPlanDate, String filepath, String imgName) {
		intent.putExtra("customerCode", customerCode);
		intent.putExtra("customerName", customerName);
		intent.putExtra("visitDate", visitDate);
		intent.putExtra("isTemp", isTemp);
		intent.putExtra("planDate", planDate);
		intent.putExtra("repairPlanDate", repairPlanDate);
		intent.putExtra("intent_key_visit_img", filepath);
		intent.putExtra("intent_key_visit_img_desc", imgName);
		return intent;
	}
	
	/**
	 * 打开任务开始执行
	 * 
	 * @param model
	 *            WorkTaskModle
	 */
	private void openTaskForStart(WorkTaskModle model) {
		// Differs from openTaskForResume only in the result extra being true.
		Intent intent = new Intent();
		intent.putExtra("result", true);
		intent.putExtra("code", model.getCode());
		intent.putExtra("title", model.getTitle());
		intent.putExtra("createEmpCode", model.getEmployeeCode());
		intent.putExtra("refCustomerCode", model.getRefCustomerCode());
		intent.setClass(activity, WorkTaskExecuteActivity.class);
		startActivityForResult(intent, 1001);
	}

	private void openTaskForResume(WorkTaskModle model) {
		Intent intent = new Intent();
		intent.putExtra("result", false);
		intent.putExtra("code", model.getCode());
		intent.putExtra("title", model.getTitle());
		intent.putExtra("createEmpCode", model.getEmployeeCode());
		intent.putExtra("refCustomerCode", model.getRefCustomerCode());
		intent.setClass(activity, WorkTaskExecuteActivity.class);
		startActivityForResult(intent, 1001);
	}
	
	private void openTaskDetail(String workCode, boolean self) {
		Intent intent = new Intent();
		intent.putExtra("WorkTaskCode", workCode);
		if (!self) {
			// inoperable
			intent.putExtra("inoperable", true);
		}
		intent.setClass(activity, WorkTaskItemActivity.class);
		startActivity(intent);
	}

	/**
	 * 清理数据
	 */
	private void clearData() {
		// Pending messages are dropped first so no queued refresh reads the lists while they are
		// cleared.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		if (monthPlans != null) {
			monthPlans.clear();
		}
		if (workTasks != null) {
			workTasks.clear();
		}
		if (listItems != null) {
			listItems.clear();
		}
	}

	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (planQueryTask != null && !planQueryTask.isDone()) {
			planQueryTask.cancel(true);
		}

	}

	@Override
	public void onDestroy() {
		clearData();
		EventBus.getDefault().unregister(this);
		super.onDestroy();

	}
	
	/**
	 * Orders localStatus "1" before "0" before "2"; any pair with equal or unlisted statuses
	 * compares as 0.
	 */
	private class WorkTaskComparator implements Comparator<WorkTaskModle> {
		@Override
		public int compare(WorkTaskModle lhs, WorkTaskModle rhs) {
			int out = 0;
			switch (lhs.getLocalStatus()) {
			case "2":
				if (rhs.getLocalStatus().equals("2")) {
				} else {
					out = 1;
				}
				break;
			case "1":
				if (rhs.getLocalStatus().equals("1")) {

				} else {
					out = -1;
				}
				break;
			case "0":
				if (rhs.getLocalStatus().equals("1")) {
					out = 1;
				} else if (rhs.getLocalStatus().equals("2")) {
					out = -1;
				} else {
				}
				break;
			}
			return out;
		}

	}
	
	
	/**
	 * Orders status "1" before "-1" before "0"; any pair with equal or unlisted statuses compares
	 * as 0.
	 */
	private class VisitEntityComparator implements Comparator<VisitEntity> {
		@Override
		public int compare(VisitEntity lhs, VisitEntity rhs) {
			int out = 0;
			switch (lhs.getStatus()) {
			case "0":
				if (rhs.getStatus().equals("0")) {
				} else {
					out = 1;
				}
				break;
			case "1":
				if (rhs.getStatus().equals("1")) {
				} else {
					out = -1;
				}
				break;
			case "-1":
				if (rhs.getStatus().equals("1")) {
					out = 1;
				} else if (rhs.getStatus().equals("0")) {
					out = -1;
				} else {
				}
				break;
			}
			return out;
		}
	}

    /**
     * Clears IMWorkNewCardDetialActivity.sharedWorkEvent before starting that screen with the
     * visit code.
     */
    private void openCustomerDetailIM(String visitCode){
        Intent intent = new Intent(activity,IMWorkNewCardDetialActivity.class);
        intent.putExtra("intent_show_customer_detail",true);
        intent.putExtra("intent_visit_code",visitCode);
        IMWorkNewCardDetialActivity.sharedWorkEvent = null;
        startActivity(intent);
    }

	/**
	 * EventBus calls this on the main thread for a TipEventType post; it sets showGuide and shows
	 * the guide at once.
	 */
	public void onEventMainThread(TipEventType event) {
		showGuide = true;
		onFragmentReady();
	}

	/**
	 * 月历在整月与单周之间切换的拖动和动画
	 */
	private class WeekAnimator {

		/**
		 * Margins at the start of a move and at its target; moveTop and moveBottom add up to
		 * totalMove, and the two ratios share each step between top and bottom.
		 */
		private int marginTopFrom;
		private int marginBottomFrom;
		private int marginTopEnd;
		private int marginBottomEnd;
		private int moveTop;
		private int moveBottom;
		private int totalMove;
		private float topRatio;
		private float bottomRatio;
		private ValueAnimator moveAnimator;

		/**
		 * A zero step is ignored; a positive step heads toward the week layout and a negative one
		 * toward the month.
		 */
		public void onMove(int d) {
			if (d == 0) {
				return;
			}
			prepareMove(d > 0);
			moveBy(d);
		}

		/**
		 * d counts from marginTopFrom, not from the last step, matching the animator's
		 * 0-to-totalMove values. Example: week row 2, weekHeight 100, starting from the month
		 * layout: targets -200 and -300, ratios 0.4 and 0.6; d 100 gives margins -40 and -60.
		 * Values past the target are clamped to it.
		 */
		private void moveBy(int d) {
			if (d == 0) {
				return;
			}

			int moveT = (int) (d * topRatio);
			int moveB = (int) (d * bottomRatio);

			int newTopMargin = marginTopFrom - moveT;
			if (d > 0 && newTopMargin < marginTopEnd) {
				newTopMargin = marginTopEnd;
			} else if (d < 0 && newTopMargin > marginTopEnd) {
				newTopMargin = marginTopEnd;
			}

			int newBottomMargin = marginBottomFrom - moveB;
			if (d > 0 && newBottomMargin < marginBottomEnd) {
				newBottomMargin = marginBottomEnd;
			} else if (d < 0 && newBottomMargin > marginBottomEnd) {
				newBottomMargin = marginBottomEnd;
			}
			setCalendarMargins(newTopMargin, newBottomMargin);

			updateLockFlags();
		}

		/**
		 * Week targets leave only row currentWeekIndex visible; month targets are 0 and 0.
		 */
		private void prepareMove(boolean toWeek) {
			marginTopFrom = getCalendarTopMargin();
			marginBottomFrom = getCalendarBottomMargin();

			if (toWeek) {
				marginTopEnd = -1 * currentWeekIndex * weekHeight;
				marginBottomEnd = -1 * (6 - currentWeekIndex - 1) * weekHeight;
			} else {
				marginTopEnd = 0;
				marginBottomEnd = 0;
			}

			moveTop = marginTopFrom - marginTopEnd;
			moveBottom = marginBottomFrom - marginBottomEnd;
			totalMove = moveTop + moveBottom;
			topRatio = (float) moveTop / totalMove;
			bottomRatio = (float) moveBottom / totalMove;
			Log.d(TAG, "targetWeekIndex=" + currentWeekIndex + ", week_height="
					+ weekHeight + ", totalMove=" + totalMove
					+ ", marginTopFrom=" + marginTopFrom + ", marginTopEnd="
					+ marginTopEnd + ", marginBottomFrom=" + marginBottomFrom
					+ ", marginBottomEnd=" + marginBottomEnd + ", topRatio="
					+ topRatio + ", bottomRatio=" + bottomRatio);
		}

		/**
		 * Sets month mode at margins 0 and 0 and week mode at the target; in between, the flags
		 * keep their last values.
		 */
		private void updateLockFlags() {
			if (getCalendarTopMargin() == 0 && getCalendarBottomMargin() == 0) {
				CalendarState.isMonthMode = true;
				CalendarState.isWeekMode = false;
			} else if (getCalendarTopMargin() == marginTopEnd
					&& getCalendarBottomMargin() == marginBottomEnd) {
				CalendarState.isWeekMode = true;
				CalendarState.isMonthMode = false;
			}
		}

		/**
		 * Duration scales with distance: a five-row move (5 times weekHeight) takes 200 ms and a
		 * two-row move 80 ms. The end handler snaps to the target margins before setting the mode
		 * flags.
		 */
		private void animateToWeek(boolean toWeek) {
			prepareMove(toWeek);
			if (this.totalMove == 0) {
				Log.d(TAG, "不需要移动");
				return;
			}
			int duration = Math.abs(this.totalMove) * 200
					/ (weekHeight * 5);
			moveAnimator = ValueAnimator.ofInt(0, totalMove);
			moveAnimator.setDuration(duration);
			moveAnimator.setInterpolator(new LinearInterpolator());
			moveAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(
								ValueAnimator valueAnimator) {
							Integer delta = (Integer) valueAnimator
									.getAnimatedValue();
							moveBy(delta);
						}
					});
			moveAnimator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					// isMoving is true only while this animation runs.
					CalendarState.isMoving = true;
					Log.d(TAG, "onAnimationStart");
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					Log.d(TAG, "onAnimationEnd");
					setCalendarMargins(marginTopEnd, marginBottomEnd);
					CalendarState.isMoving = false;
					updateLockFlags();
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
			moveAnimator.start();
		}
	}
}
