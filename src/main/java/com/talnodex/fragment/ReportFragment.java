/*
 * Drives the report home screen. It shows one card per report item in the report store, rebuilds
 * or rebinds those cards from a loader, and lets the user reorder, remove or open them. Loading
 * runs on background threads, which post message codes to a weak-referencing handler; the handler
 * applies the results on the main thread only while the fragment is not detached. A full rebuild
 * (message 0) always chains into a network sync that caches the home-page data and syncs plugin
 * reports. That sync then rebinds the cards (message 5) or shows the login-failed bar (message 4).
 * Pull-to-refresh, the retry text, plugin install events and returns from chart screens enter this
 * flow at different points.
 */
package com.talnodex.fragment;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnodex.activity.QuickOperationActivity;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.config.GuideDialog;
import com.talnodex.config.PreferenceUtil;
import com.talnodex.exreport.view.ReportSubscribeActivity;
import com.talnodex.exreport.view.workexecute.WorkTrackMapActivity;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.plugin.PluginActivity;
import com.talnodex.plugin.PluginEvent;
import com.talnodex.plugin.PluginInfo;
import com.talnodex.plugin.PluginManager;
import com.talnodex.report.CustomLevelPieActivity;
import com.talnodex.report.CustomNewLevelPieActivity;
import com.talnodex.activity.CustomVisitPieActivity;
import com.talnodex.report.GPSCollectChartActivity;
import com.talnodex.report.NewCustomerRankChartActivity;
import com.talnodex.report.PluginLoadThread;
import com.talnodex.report.VisitCollectChartActivity;
import com.talnodex.report.VisitRankChartActivity;
import com.talnodex.report.WorkExecuteChartActivity;
import com.talnodex.report.firstpage.CustomerStatsProvider;
import com.talnodex.report.firstpage.CustomerVisitedData;
import com.talnodex.report.firstpage.FirstPageHelper;
import com.talnodex.report.firstpage.FirstPageReportListView;
import com.talnodex.report.firstpage.GenericReportCard;
import com.talnodex.report.firstpage.LocationCardView;
import com.talnodex.report.firstpage.LocationReportCard;
import com.talnodex.report.firstpage.NewCustomerData;
import com.talnodex.report.firstpage.NewCustomerRankData;
import com.talnodex.report.firstpage.PluginCardData;
import com.talnodex.report.firstpage.RankReportCard;
import com.talnodex.report.firstpage.ReportBuilder;
import com.talnodex.report.firstpage.ReportCard;
import com.talnodex.report.firstpage.ReportCardAdapter;
import com.talnodex.report.firstpage.ReportDataLoader;
import com.talnodex.report.firstpage.ReportItem;
import com.talnodex.report.firstpage.TotalCustomerData;
import com.talnodex.report.firstpage.VisitRankData;
import com.talnodex.report.firstpage.WorkAnalysisReportCard;
import com.talnodex.report.firstpage.WorkAnalysisView;
import com.talnodex.report.firstpage.WorkTrajectoryView;
import com.talnodex.report.sync.SyncResultListener;
import com.talnodex.sales.R;
import com.talnodex.userdefined.setting.PersonalCenterActivity;
import com.talnodex.util.CancellableTask;
import com.talnodex.util.GestureHelper;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.NumberUtil;
import com.talnodex.util.SyncTypeUtil;
import com.talnodex.util.UserSession;
import com.talnodex.util.cache.DiskCache;
import com.talnodex.util.cache.NetClient;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;
import com.melnykov.fab.FloatingActionButton;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * 报表页
 */
@NickName(value = "bblb")
public class ReportFragment extends BaseMainFragment implements View.OnClickListener, SyncResultListener,
		ReportCard.CardActionListener, PtrFrameLayout.OnRefreshListener
{

	private ImageView subscribeIcon,personalCenterIcon;
	private PtrClassicDefaultFrameLayout refreshLayout; // 下拉刷新的控件
	private FirstPageReportListView reportListView; // ListView控件
	private View emptyView;

	/**
	 * Loader of the cached report figures. Its loadData is only called from worker threads, and
	 * its getters are read on the main thread when cards are bound.
	 */
	private ReportDataLoader reportDataLoader;
	/**
	 * Ordered list of the subscribed report items. Cards and list rows are created in its order,
	 * and remove and swap edits go straight to it.
	 */
	private FirstPageHelper reportDataStore;
	private TextView titleView;
	private FloatingActionButton fab;

	/* Shake Detect */
	private GestureHelper shakeDetector;
	private SensorManager sensorManager;

	private RelativeLayout loginFailedLayout;
	private RelativeLayout loadingLayout;
	private TextView loginTipsView;

	/**
	 * Created on the main thread in onCreate, so every message it receives is handled there;
	 * background threads use it to hand results back.
	 */
	private FragmentHandler fragmentHandler;
	/**
	 * The sync task most recently started. Pull-to-refresh and startReload cancel it, if it is not
	 * already cancelled, before starting a replacement.
	 */
	private CancellableTask syncTask;

	/**
	 * Built in the same order as the store's items, so a removal at index i of the store also
	 * removes index i here.
	 */
	private ArrayList<ReportCard> reportCards = new ArrayList<ReportCard>();

	/**
	 * Null until the first full rebuild; notifyAdapterChanged does nothing while it is null.
	 */
	private ReportCardAdapter cardAdapter = null;
	private boolean firstShow = true;
	/**
	 * Set when a card reports entering edit mode. While it is true, a card tap or a press below
	 * the last row only leaves edit mode.
	 */
	private boolean editMode = false;

	/**
	 * Set when the view is destroyed or the fragment detaches. refreshCards and the handler skip
	 * their work while it is true, so nothing touches released views.
	 */
	private boolean detached = false;
	/**
	 * Keeps the subscribe guide dialog to one scheduling per fragment instance, even though the
	 * pre-draw listener fires on every frame.
	 */
	private boolean guideShown = false;

	/**
	 * Retaining the instance keeps the store, the loader and the card list across activity
	 * re-creation. The handler must exist before any load posts to it. EventBus registration here
	 * is matched by unregistration in onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);

		fragmentHandler = new FragmentHandler(this);

		Context applicationContext = activity.getApplicationContext();
		reportDataStore = FirstPageHelper.create(applicationContext);
		reportDataLoader = new ReportDataLoader(reportDataStore);

		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.firstpage_report_fragment_layout, null);

		personalCenterIcon = (ImageView) view.findViewById(R.id.personalCenter);
		subscribeIcon = (ImageView) view.findViewById(R.id.imageview_subscribe);

		// 下拉刷新事件
		refreshLayout = (PtrClassicDefaultFrameLayout) view.findViewById(R.id.report_ptr);
		reportListView = (FirstPageReportListView) view.findViewById(R.id.report_lsv);
		reportListView.addHeaderView(new View(activity));
		emptyView = view.findViewById(R.id.no_report_data);
		loginFailedLayout = (RelativeLayout) view.findViewById(R.id.rl_logining_faild);
		loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_im_loading);
		loginTipsView = (TextView) view.findViewById(R.id.tv_im_logintips);

		titleView = (TextView) view.findViewById(R.id.titlename);
		updateTitleDrawable();

		fab = (FloatingActionButton) view.findViewById(R.id.fab);
		fab.attachToListView(reportListView);
		fab.setOnClickListener(this);

		// Shakes count only while the floating button is visible. After openQuickOperation hides
		// it, further shakes are ignored until onFragmentVisible shows the button again.
		shakeDetector = new GestureHelper(getActivity()) {
			@Override
			public boolean isActive() {
				return fab.isVisible();
			}

			@Override
			public void onShake() {
                UserTrackLogger.recordTitleClick("yyy");
				openQuickOperation();
			}
		};
		// The guide is scheduled unless the app is in experience mode without the named guide flag
		// set.
		if(!AppConfig.isExperienceMode() || GuideDialog.isFlagSet("guide_dialog_from_is_exp")){
			view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					// The dialog is posted 200 ms after the first pre-draw, when the subscribe
					// icon it points at is already in a measured hierarchy. Returning true lets
					// the frame draw normally.
					if (!guideShown) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								GuideDialog.show(activity, subscribeIcon, 1, "可以添加和删除报表", "guide_dialog_from_report");
							}
						}, 200);

						guideShown = true;
					}
					return true;
				}
			});
		}

		return view;
	}

	/**
	 * Hides the floating button two seconds after quick operations open. onFragmentVisible cancels
	 * this pending hide if the fragment is shown again first.
	 */
	private void openQuickOperation() {
		startActivity(new Intent(getActivity(), QuickOperationActivity.class));
		fab.postDelayed(hideFabTask, 2000);
	}

	/**
	 * Runs once the views exist, so listeners can be bound and the first load started. detached is
	 * cleared because this retained instance can get a new view.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		detached = false;
		super.onActivityCreated(savedInstanceState);

		bindClickListeners();

		loadReports();

		// Marks the named trace guide as shown whenever the activity is created.
		PreferenceUtil.setGuideShown(activity, "guide_trace_from_report1");

	}

	@Override
	public void onResume() {
		// Refreshes the title icon, because the title click may have set the preference flag
		// before the user left.
		detached = false;
		updateTitleDrawable();
		super.onResume();
	}

	/**
	 * Shows the button at once and listens to the accelerometer at the normal rate.
	 * onFragmentInvisible is the matching unregister, so shakes are handled only while the
	 * fragment is visible.
	 */
	@Override
	public void onFragmentVisible() {
		super.onFragmentVisible();
		fab.removeCallbacks(hideFabTask);
		fab.show(false);

		sensorManager = (SensorManager) getActivity().getSystemService(Service.SENSOR_SERVICE);
		sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

	}

	@Override
	public void onFragmentInvisible() {
		exitEditMode();
		sensorManager.unregisterListener(shakeDetector);

	}

	@Override
	public void onPause() {
		super.onPause();
		// Edit mode is ended on pause as well as on becoming invisible, so editing controls are
		// not left open when the user returns.
		exitEditMode();
	}

	/**
	 * Chart and subscribe screens are started with request 101. Result 102 triggers a full rebuild
	 * through message 0, which also starts a network reload. Any other result only reloads cached
	 * data and rebinds the existing cards through message 5. If the user has unsubscribed every
	 * report, the empty view is shown instead.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 101) {
			if (hasReports()) {
				if (resultCode == 102) {
					reloadAfterResult = true;
					loadDataAndNotify(0);
				} else {
					loadDataAndNotify(5);
				}
			} else{
				showEmptyState();
			}
				
		}
	}

	/**
	 * Set before a rebuild requested by onActivityResult and cleared when message 0 is handled.
	 */
	private boolean reloadAfterResult = false;

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Pending messages are dropped so that a load finishing after the view is gone cannot post UI
	 * work. The detached flag also covers messages sent after this point.
	 */
	@Override
	public void onDestroyView() {
		detached = true;
		fragmentHandler.removeCallbacksAndMessages(null);

		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		detached = true;
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	private void bindClickListeners() {
		personalCenterIcon.setOnClickListener(this);
		subscribeIcon.setOnClickListener(this);

		refreshLayout.setOnRefreshListener(this);
		loginFailedLayout.setOnClickListener(this);
		loadingLayout.setOnClickListener(this);
		loginTipsView.setOnClickListener(this);

		// ListView列表触发
		reportListView.setOnTouchListener(new View.OnTouchListener() {

			// In edit mode, a press below the last visible row leaves edit mode. The rows' heights
			// are summed, plus one divider between each pair. For 3 rows of 200 px with 2 px
			// dividers the rows end at 604, so a press at y 700 exits and one at y 500 does not.
			// Returning false lets the list process the event as usual.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (editMode) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						int count = reportListView.getChildCount();
						if (count > 0) {
							float y = event.getY(); // touch y
							int dividerHeight = reportListView.getDividerHeight();
							int headerHeight = 0;
							for (int i = 0; i < count; i++) {
								View childView = reportListView.getChildAt(i);
								headerHeight += childView.getHeight();
							}
							int dividerTotalHeight = (count - 1) * dividerHeight;
							if (y > (headerHeight + dividerTotalHeight)) {
								exitEditMode();
							}
						}
					}
				}
				return false;
			}
		});
	}

	/**
	 * With subscribed reports, shows the loading bar and starts a full rebuild. With none, shows
	 * the empty view and starts no load.
	 */
	private void loadReports() {
		if (hasReports()) {
			showLoadingState();
			loadDataAndNotify(0);
		}else {
			showEmptyState();
		}
	}

	/**
	 * The login-failed container doubles as the loading bar. It gets the neutral background, the
	 * spinner is shown and the retry text is hidden. Pull-to-refresh stays disabled until
	 * showContent enables it, so a pull cannot start while this bar is up.
	 */
	private void showLoadingState() {
		emptyView.setVisibility(View.GONE);
		loginFailedLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.new_bg_color));
		loadingLayout.setVisibility(View.VISIBLE);

		loginTipsView.setVisibility(View.GONE);
		loginFailedLayout.setVisibility(View.VISIBLE);
		refreshLayout.setVisibility(View.VISIBLE);
		refreshLayout.setPullRefreshEnable(false);
	}

	private void showContent() {
		emptyView.setVisibility(View.GONE);
		loginFailedLayout.setVisibility(View.GONE);
		refreshLayout.setVisibility(View.VISIBLE);
		refreshLayout.setPullRefreshEnable(true);
	}

	/**
	 * False when the store is missing or holds no items. Callers use it to choose between loading
	 * and the empty view.
	 */
	private boolean hasReports() {
		return reportDataStore != null && reportDataStore.getReportItems().size() > 0;
	}

	private void showEmptyState() {
		emptyView.setVisibility(View.VISIBLE);
		refreshLayout.setVisibility(View.GONE);
		loginFailedLayout.setVisibility(View.GONE);
	}

	/**
	 * Reuses the same container with a red background and the retry text visible. Tapping that
	 * text calls startReload through onClick.
	 */
	private void showLoginFailed() {
		loginFailedLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.im_faild_red));
		emptyView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		loginTipsView.setVisibility(View.VISIBLE);
		loginFailedLayout.setVisibility(View.VISIBLE);
		refreshLayout.setVisibility(View.VISIBLE);
	}

	/*
	 * 加载报表卡片 Start
	 */

	private void refreshCards() {
		// Full rebuild: discards all cards, creates one per store item, binds fresh data and
		// installs a new adapter. It is skipped after the view is destroyed, since it would
		// otherwise set an adapter on a released list.
		if (!detached) {
			List<ReportItem> reportItems = reportDataStore.getReportItems();
			createCardItems(reportItems);
			bindCardData(reportItems);

			cardAdapter = new ReportCardAdapter(activity.getApplicationContext(), reportCards);
			reportListView.setAdapter(cardAdapter);
		}
	}

	/**
	 * Lighter path used after a data reload. It keeps the existing cards and adapter, binds new
	 * data into them and notifies the adapter.
	 */
	private void refreshAllCards() {
		List<ReportItem> reportItems = reportDataStore.getReportItems();
		bindCardData(reportItems);
		notifyAdapterChanged();
	}

	/**
	 * Binds data to each card according to its item's type. The cast in each branch must match the
	 * class createCardItems chose for that type, or a ClassCastException is thrown. Location and
	 * work cards get a newly created view on every bind; generic and rank cards get a new data
	 * object. A type with no branch here is left as it was.
	 */
	private void bindCardData(List<ReportItem> reportItems) {
		for (int i = 0; i < reportCards.size(); i++) {
			ReportCard card = reportCards.get(i);
			card.setListener(this);
			ReportItem reportItem = card.getReportItem();

			String type = reportItem.getType();
			if (type.equals(ReportItem.TYPE_LOCATION)) {
				LocationReportCard locationCard = (LocationReportCard) card;

				LocationCardView locationView = new LocationCardView(activity.getApplicationContext());
				locationCard.setCardView(locationView);

				locationView.setTodayVisits(reportDataLoader.getTodayLocationVisits());
				locationView.setTodayCollections(reportDataLoader.getTodayCollections());
				locationView.setAverageCollections(reportDataLoader.getAverageDailyCollections());
				locationView.setShowDetail(false);
				locationView.refresh();
			} else if (type.equals(ReportItem.TYPE_CUSTOMER_VISIT)) {
				GenericReportCard genericCard = (GenericReportCard) card;

				ReportBuilder builder = new ReportBuilder();
				genericCard.setData(builder);

				builder.setAverageVisits(reportDataLoader.getAverageVisits());
				builder.setTodayVisits(reportDataLoader.getTodayVisits());
			} else if (type.equals(ReportItem.TYPE_NEW_CUSTOMER)) {
				GenericReportCard genericCard = (GenericReportCard) card;
				NewCustomerData data = new NewCustomerData();

				String nodeCode = reportItem.getCode();

				CustomerStatsProvider customerStats = reportDataLoader.getCustomerStats();
				// When no statistics object is available, the card gets only the item's detail and
				// its increase is left unset.
				if (customerStats != null) {
					data.setIncrease(customerStats.getIncrease(nodeCode));
				}
				data.setDetail(reportItem.getDetail());

				genericCard.setData(data);
			} else if (type.equals(ReportItem.TYPE_TOTAL_CUSTOMER)) {
				GenericReportCard genericCard = (GenericReportCard) card;

				TotalCustomerData data = new TotalCustomerData();

				String nodeCode = reportItem.getCode();

				CustomerStatsProvider customerStats = reportDataLoader.getCustomerStats();
				if (customerStats != null) {
					data.setIncrease(customerStats.getIncrease(nodeCode));
					data.setTotal(customerStats.getTotal(nodeCode));
				}
				data.setDetail(reportItem.getDetail());

				genericCard.setData(data);
			} else if (type.equals(ReportItem.TYPE_WORK_ANALYSIS)) {
				WorkAnalysisReportCard workCard = (WorkAnalysisReportCard) card;

				WorkAnalysisView cardView = new WorkAnalysisView(activity.getApplicationContext());
				cardView.setWorkExecuteData(reportDataLoader.getWorkExecuteData());
				cardView.setWorkExecuteStats(reportDataLoader.getWorkExecuteStats());
				cardView.setWorkExecuteDetail(reportDataLoader.getWorkExecuteDetail());
				workCard.setCardView(cardView);
			} else if (type.equals(ReportItem.TYPE_PLUIGIN)) {
				GenericReportCard genericCard = (GenericReportCard) card;
				// Plugin report data is looked up by the item's code, which holds the plugin id as
				// a string (see onEventMainThread).
				PluginCardData data = new PluginCardData(reportDataLoader.getPluginReport(reportItem.getCode()));
				genericCard.setData(data);
			} else if (type.equals(ReportItem.TYPE_WORK_TRAJECTORY)) {
				WorkAnalysisReportCard workCard = (WorkAnalysisReportCard) card;

				WorkTrajectoryView cardView = new WorkTrajectoryView(activity.getApplicationContext());
				cardView.setWorkExecuteData(reportDataLoader.getWorkExecuteData());
				cardView.setWorkExecuteStats(reportDataLoader.getWorkExecuteStats());
				cardView.setWorkExecuteDetail(reportDataLoader.getWorkExecuteDetail());
				workCard.setCardView(cardView);
			}else if(type.equals(ReportItem.TYPE_CUSTOMER_VISITED_ANALYSIS)){
				GenericReportCard cardView = (GenericReportCard) card;
				CustomerVisitedData data = new CustomerVisitedData();
				data.setData(reportDataLoader.getCustomerVisitedData());
				cardView.setData(data);
			}else if(type.equals(ReportItem.TYPE_VISIT_RANK)){
				RankReportCard cardView = (RankReportCard) card;
				VisitRankData data = new VisitRankData();
				data.setData(reportDataLoader.getVisitRankData());
				cardView.setData(data);
			}else if(type.equals(ReportItem.TYPE_NEW_CUSTOMER_RANK)){
				RankReportCard cardView = (RankReportCard) card;
				NewCustomerRankData data = new NewCustomerRankData();
				data.setData(reportDataLoader.getNewCustomerRankData());
				cardView.setData(data);
			}

		}

	}

	/**
	 * Clears and refills reportCards in store order. Both work types share WorkAnalysisReportCard
	 * and both rank types share RankReportCard. Every other type, including unknown ones, becomes
	 * a GenericReportCard tagged with its type string.
	 */
	private void createCardItems(List<ReportItem> reportItems) {
		reportCards.clear();
		for (int i = 0; i < reportItems.size(); i++) {
			ReportItem reportItem = reportItems.get(i);
			String type = reportItem.getType();
			ReportCard card = null;

			if (type.equals(ReportItem.TYPE_LOCATION)) {
				card = new LocationReportCard();
			} else if (type.equals(ReportItem.TYPE_WORK_ANALYSIS)) {
				card = new WorkAnalysisReportCard();
			} else if (type.equals(ReportItem.TYPE_WORK_TRAJECTORY)) {
				card = new WorkAnalysisReportCard();
			} else if (type.equals(ReportItem.TYPE_VISIT_RANK) || type.equals(ReportItem.TYPE_NEW_CUSTOMER_RANK)) {
				card = new RankReportCard();
			} else {
				card = new GenericReportCard(type);
			}

			card.setReportItem(reportItem);
			reportCards.add(card);
		}
	}

	/**
	 * 加载报表卡片 End
	 */

	@Override
	public void onClick(View view) {
        // The subscribe screen is started with request 101, so onActivityResult reloads the cards
        // when it returns. The remove and move buttons share onCardAction with onCardButtonClick.
        switch (view.getId()) {

            case R.id.personalCenter:
                UserTrackLogger.recordTitleClick("grzx");
                startActivity(new Intent(getActivity(), PersonalCenterActivity.class));
                break;
            case R.id.imageview_subscribe:
                UserTrackLogger.recordTitleClick("dy");
                Intent intent = new Intent(activity, ReportSubscribeActivity.class);
                startActivityForResult(intent, 101);
                break;
            case R.id.card_remove:
            case R.id.card_move_up:
            case R.id.card_move_down:
                onCardAction(view);
                break;
            case R.id.tv_im_logintips:
                startReload();
                break;
            case R.id.fab:
                UserTrackLogger.recordTitleClick("kjj");
                openQuickOperation();
                break;
            default:
                break;
        }

	}

	/**
	 * Hides the floating button without animation. openQuickOperation posts it and
	 * onFragmentVisible removes it.
	 */
	private Runnable hideFabTask = new Runnable() {

		@Override
		public void run() {
			fab.hide(false);
		}
	};

	/**
	 * 下拉刷新 触发方法
	 */
	@Override
	public void onRefresh(PtrFrameLayout frame) {
        // An unfinished sync is cancelled before a fresh SyncTask starts on a new thread. runSync
        // skips the result callback for any task whose cancelled flag is set.
        UserTrackLogger.recordShare("lb");

		if (null != syncTask && !syncTask.getCancelled()) {
			syncTask.cancel(true);
		}
		syncTask = new SyncTask();
		new Thread(syncTask).start();
	}

	/**
	 * A tap during edit mode only leaves edit mode. Otherwise the card's item type code selects
	 * the screen. Most screens are started with request 101, so onActivityResult refreshes the
	 * cards on return. Code 5 instead opens a plugin by the numeric id parsed from the item code
	 * and gets no result. Codes 6 to 9 clear their badge before opening.
	 */
	private void openReportChart(ReportCard card) {
		if (editMode) {
			exitEditMode();
		} else {

			Intent intent = null;
			switch (card.getItemType()) {
			case 0:
                UserTrackLogger.recordTitleClick("ssdw");
				intent = new Intent(activity, GPSCollectChartActivity.class);
				startActivityForResult(intent, 101);
				break;
			case 1:
                UserTrackLogger.recordTitleClick("xscf");
				intent = new Intent(activity, VisitCollectChartActivity.class);
				startActivityForResult(intent, 101);
				break;
			case 2:
                UserTrackLogger.recordTitleClick("xzkh");
                intent = new Intent(activity, CustomNewLevelPieActivity.class);
				intent.putExtra("level", card.getReportItem().getCode());
                startActivityForResult(intent, 101);
				break;

			case 3:
                UserTrackLogger.recordTitleClick("khzl");
				intent = new Intent(activity, CustomLevelPieActivity.class);
				intent.putExtra("level", card.getReportItem().getCode());
				startActivityForResult(intent, 101);
				break;
			case 4:
                UserTrackLogger.recordTitleClick("gzzx");
				intent = new Intent(activity, WorkExecuteChartActivity.class);
				startActivityForResult(intent, 101);
				break;
			case 5:
				String nodeCode = card.getReportItem().getCode();
                UserTrackLogger.recordTitleClick("pi_"+ nodeCode);
				PluginManager.openPlugin(activity, (int) NumberUtil.parseLong(nodeCode));
				break;
            case 6:
                //工作轨迹
                UserTrackLogger.recordTitleClick("gzzxgj");
                UserSession.setWorkTrackBadge(false);
                intent = new Intent(activity, WorkTrackMapActivity.class);
                startActivityForResult(intent, 101);
                break;
			case 7:
                UserTrackLogger.recordTitleClick("khbbffx");
                UserSession.setCustomerVisitedBadge(false);
                intent = new Intent(activity, CustomVisitPieActivity.class);
                startActivityForResult(intent, 101);
                break;
            case 8:
                UserTrackLogger.recordTitleClick("xscfphb");
                UserSession.setVisitRankBadge(false);
                intent = new Intent(activity, VisitRankChartActivity.class);
                startActivityForResult(intent, 101);
                break;
            case 9:
                UserTrackLogger.recordTitleClick("xzkhphb");
                UserSession.setNewCustomerRankBadge(false);
                intent = new Intent(activity, NewCustomerRankChartActivity.class);
                startActivityForResult(intent, 101);
                break;
			default:
				break;
			}
		}

	}

	/**
	 * The button's tag is its row view, and that view's tag is the row position as an Integer.
	 * Removal updates the store, leaves edit mode, drops the card at the same index and shows the
	 * empty view if it was the last card. Moving up needs position 1 or more; moving down needs a
	 * row below, so with 4 rows position 3 stays put. A move swaps the items in the store and asks
	 * the list view to move the row.
	 */
	private void onCardAction(View view) {
		View itemView = (View) view.getTag();
		int position = (Integer) itemView.getTag();
		switch (view.getId()) {
		case R.id.card_remove:
			reportDataStore.removeItemAt(position);
			exitEditMode();

			reportCards.remove(position);

			notifyAdapterChanged();

			if (!hasReports()) {
				showEmptyState();
			}
			break;

		case R.id.card_move_up:
			if (position >= 1) {
				reportDataStore.swapItems(position - 1, position);
				reportListView.moveItem(position, position - 1);
			}
			break;

		case R.id.card_move_down:
			if (position < reportCards.size() - 1) {
				reportDataStore.swapItems(position, position + 1);
				reportListView.moveItem(position, position + 1);
			}
			break;
		}
	}

	/**
	 * Returns true only when edit mode was on: each card still editing is told to exit, then the
	 * flag is cleared. Otherwise it changes nothing and returns false.
	 */
	private boolean exitEditMode() {
		boolean finished = false;
		if (editMode) {
			for (ReportCard card : reportCards) {
				if (card.isEditing()) {
					card.exitEdit();
				}
			}
            editMode = false;
            finished = true;
		}
		return finished;
	}

	private void notifyAdapterChanged() {
		if (cardAdapter != null) {
			cardAdapter.notifyDataSetChanged();
		}
	}

	private void stopRefreshing() {
		refreshLayout.refreshComplete();
	}

	/**
	 * Shows the loading bar, cancels an unfinished sync and runs a ReloadTask, which performs the
	 * same network sync as pull-to-refresh. It is started by message 0 after every full rebuild
	 * and by the retry text.
	 */
	private void startReload() {
		showLoadingState();

		if (null != syncTask && !syncTask.getCancelled()) {
			syncTask.cancel(true);
		}

		syncTask = new ReloadTask();
		new Thread(syncTask).start();
	}

	/**
	 * Called on the sync worker thread. Only a successful "report" sync reloads cached data and
	 * rebinds the cards through message 5. A failure, or any other type, posts message 4, which
	 * shows the login-failed bar on the main thread.
	 */
	@Override
	public void SyncResult(boolean success, String syncType) {
		if (syncType.equals("report") && success) {
			loadDataAndNotify(5);

		} else {
			fragmentHandler.sendEmptyMessage(4);
		}

	}

	/**
	 * Runs the loader off the main thread, then posts msgId to fragmentHandler. Message 0 rebuilds all
	 * cards and starts a network reload, 5 rebinds data into the existing cards, and 4 shows the
	 * login-failed bar.
	 */
	private void loadDataAndNotify(final int msgId) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Each call starts its own thread at background priority. The message is sent only
				// after loadData returns, so the handler binds the loader's new values.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				reportDataLoader.loadData();
				fragmentHandler.sendEmptyMessage(msgId);
			}
		}).start();
	}

	/**
	 * Collects the server service names needed by the subscribed items. The set removes
	 * duplicates, so subscribing to both the new and total customer reports requests their two
	 * shared services once. Plugin items add nothing, so a store holding only plugin items yields
	 * an empty set.
	 */
	private HashSet<String> getRequiredServiceNames() {
		HashSet<String> serviceNameList = new HashSet<String>();

		List<ReportItem> reportItems = reportDataStore.getReportItems();
		for (ReportItem reportItem : reportItems) {
			if (ReportItem.TYPE_LOCATION.equals(reportItem.getType())) {
				serviceNameList.add("v40ReportLocation");
				serviceNameList.add("locationToday");
			} else if (ReportItem.TYPE_CUSTOMER_VISIT.equals(reportItem.getType())) {
				serviceNameList.add("visitAverageV40");
				serviceNameList.add("visitMonth");
			} else if (ReportItem.TYPE_NEW_CUSTOMER.equals(reportItem.getType()) || ReportItem.TYPE_TOTAL_CUSTOMER.equals(reportItem.getType())) {
				serviceNameList.add("V40CustRptMonthIncrseaseService");
				serviceNameList.add("v40CustRptService");
			} else if (ReportItem.TYPE_WORK_ANALYSIS.equals(reportItem.getType()) || ReportItem.TYPE_WORK_TRAJECTORY.equals(reportItem.getType())) {
				serviceNameList.add("workExecuteTodayV433");
			}else if(ReportItem.TYPE_CUSTOMER_VISITED_ANALYSIS.equals(reportItem.getType())){
				serviceNameList.add("v43CustomerVisitReport");
			}else if(ReportItem.TYPE_NEW_CUSTOMER_RANK.equals(reportItem.getType())){
				serviceNameList.add("v43CustomerAddRankReport");
			}else if(ReportItem.TYPE_VISIT_RANK.equals(reportItem.getType())){
				serviceNameList.add("visitRank");
			}
		}
		return serviceNameList;
	}

	// 加载报表首页
	private String fetchReportHomeData() throws SyncTypeUtil.JsonException {
		// Returns null when no service is needed, which makes runSync skip the network call.
		// Otherwise it builds the request object with lastUpdateTime nested as its own serialized
		// string. The whole object becomes the downlinkReqStr parameter of the report home URL.
		String url = null;
		HashSet<String> serviceNames = getRequiredServiceNames();
		if (serviceNames.size() > 0) {
			SyncTypeUtil.JsonObject jsonObject = new SyncTypeUtil.JsonObject();
			jsonObject.put("type", "initial");
			jsonObject.put("deviceId", UserSession.getDeviceId());
			jsonObject.put("entCode", UserSession.getEntCode());
			jsonObject.put("dateType", "month");
			jsonObject.put("onlyHomePage", 1);

			SyncTypeUtil.JsonObject lastUpdateTime = new SyncTypeUtil.JsonObject();
			for (String serviceName : serviceNames) {
				lastUpdateTime.put(serviceName, "");
			}

			jsonObject.put("lastUpdateTime", lastUpdateTime.toString());

			RequestParams params = new RequestParams("downlinkReqStr", jsonObject.toString());
			url = HttpClient.buildUrl(true, AppConfig.getReportHomeUrl(), params);
		}
		return url;
	}

	// 增加插件报表
	private void syncPluginReports() {
		// Syncs only plugins of type 1 that have a subscribed plugin item whose code equals the
		// plugin id as a string; a plugin matched by two items is added twice. Each match gets a
		// PluginLoadThread sharing one latch sized to the match count. This worker thread then
		// blocks until the latch reaches zero; an interrupt ends the wait early and is only
		// logged.
		List<PluginInfo> mInfoList = PluginManager.getInstance().getPluginsByType(1);
		if(mInfoList != null && mInfoList.size()>0){
			int plugcount = mInfoList.size();

			List<ReportItem> reportItems = reportDataStore.getReportItems();
			int itemcount = reportItems.size();
			List<PluginInfo> syncList = new ArrayList<PluginInfo>();
			for(int i = 0;i<plugcount;i++){
				PluginInfo info = mInfoList.get(i);
				for(int j = 0;j<itemcount;j++){
					ReportItem item = reportItems.get(j);
					Logger.debug("ReportFragment",item.getType()+"---"+ item.getCode() + "----" + info.getId());
					if(item.getType().equals(ReportItem.TYPE_PLUIGIN) && item.getCode().equals(""+ info.getId())){
						syncList.add(info);
					}
				}
			}

			int nread =syncList.size();
			if(nread>0){
				CountDownLatch latch = new CountDownLatch(nread);
				for(int i = 0;i<nread;i++){
					PluginInfo pluginInfo = syncList.get(i);
					PluginLoadThread pluginSynThread = new PluginLoadThread(pluginInfo, latch);
					pluginSynThread.start();
				}
				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

    /**
     * Shared by SyncTask and ReloadTask on a worker thread. A failure in the home-page fetch is
     * logged, and plugin sync still runs. The task's own monitor is held while the cache is
     * written and while plugins sync. The result is a failure only when plugin sync threw and no
     * response was cached. For example, an empty response with plugins synced still reports
     * success, which rebinds the cards from the existing cache.
     */
    private void runSync(CancellableTask task) {
		boolean emptyName = true;
		try {
			String url = fetchReportHomeData();
			Logger.debug("ReportFragment", "ReportHomeUrl>>" + url );

			if (!TextUtils.isEmpty(url)) {
				String response = NetClient.getString(this, url);
				Logger.debug("ReportFragment", "ReportHome  Url>>" + response );
				if (!TextUtils.isEmpty(response)) {
					JSONObject jsonObject = new JSONObject(response);
					synchronized (task) {
						DiskCache.saveJsonEntries(jsonObject);
						emptyName = false;

					}
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		//处理插件
		boolean pluginSynFinished = true;
		try {
			synchronized (task) {
				syncPluginReports();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			pluginSynFinished = false;
		}

		if (!pluginSynFinished && emptyName) {
			if (!task.cancelled) {
				SyncResult(false, "report");
			}
		} else  {
			if (!task.cancelled) {
				SyncResult(true, "report");
			}
		}

	}

	/**
	 * SyncTask and ReloadTask run identical code. Pull-to-refresh uses SyncTask and startReload
	 * uses ReloadTask; both are stored in syncTask so they can be cancelled.
	 */
	private class SyncTask extends CancellableTask {
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			runSync(this);
		}
	}

	private class ReloadTask extends CancellableTask {
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			runSync(this);
		}
	}

	/**
	 * Lets a card ask to leave edit mode; the return value tells it whether edit mode was actually
	 * on.
	 */
	@Override
	public boolean onExitEdit() {
		return exitEditMode();
	}

	@Override
	public void onCardClick(ReportCard card) {
		openReportChart(card);
	}

	/**
	 * The dragged view's tag holds its row position, which is handed to the list to start the
	 * drag.
	 */
	@Override
	public void onCardDragStart(View view) {
		int position = (Integer) view.getTag();
		reportListView.startDrag(position);
	}

	@Override
	public void onCardButtonClick(View view) {
		onCardAction(view);
	}

	/**
	 * Cards call this when one enters editing. exitEditMode later walks all cards and ends editing
	 * on those still editing.
	 */
	@Override
	public void onEditModeStart(ReportCard card) {
		editMode = true;
	}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep the fragment alive.
	 * Messages that arrive after the fragment is collected or detached are dropped. Codes 1 and 3
	 * reload the data and then post 2 or 5. Code 2 rebinds and stops refreshing without changing
	 * which panel is visible.
	 */
	static class FragmentHandler extends Handler {
		private WeakReference<ReportFragment> fragmentRef;

		public FragmentHandler(ReportFragment fragment) {
			fragmentRef = new WeakReference<ReportFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			ReportFragment fragment = fragmentRef.get();

			if (fragment != null && !fragment.detached) {
				switch (msg.what) {
				// After the rebuild, showContent replaces the loading bar set by loadReports.
				// startReload then shows it again until the sync reports back as 5 on success or 4
				// on failure.
				case 0:
					fragment.refreshCards();
					fragment.showContent();
					fragment.stopRefreshing();
					fragment.startReload();
					if (fragment.reloadAfterResult) {
						fragment.reloadAfterResult = false;
					}
					break;
				case 1:
					fragment.loadDataAndNotify(2);
					break;
				case 2:
					fragment.refreshAllCards();

					fragment.stopRefreshing();
					break;

				case 3:
					fragment.loadDataAndNotify(5);
					break;
				case 4:
					fragment.showLoginFailed();
					fragment.refreshLayout.resetStatus();
					break;
				// Rebinds the cards from freshly loaded data, resets the pull header and shows the
				// content with pull-to-refresh enabled again.
				case 5:
					fragment.refreshAllCards();
					fragment.refreshLayout.resetStatus();

					fragment.stopRefreshing();
					fragment.showContent();

					break;

				default:
					break;
				}
			}
		}
	}


	/**
	 * EventBus calls this on the main thread for plugin events, and only type 1 plugins change the
	 * report list. Install adds a plugin item coded by the plugin id. Uninstall removes the item
	 * found under that id in the item map, if there is one. Both then run a full rebuild through
	 * message 0, which also starts a network sync.
	 */
	public void onEventMainThread(PluginEvent event) {
		if (event != null) {
			PluginInfo pluginInfo = event.getPluginInfo();
			if (pluginInfo.getType() == 1) {
				if ("install".equals(event.getAction())) {
					FirstPageHelper.getInstance(activity).addItem(ReportItem.TYPE_PLUIGIN,
                            String.valueOf(pluginInfo.getId()), pluginInfo.getName());
                    loadDataAndNotify(0);
				} else if ("uninstall".equals(event.getAction())) {
					String nodeCode = String.valueOf(pluginInfo.getId());
					HashMap<String, ReportItem> reportMap = FirstPageHelper
							.getInstance(activity).getReportItemMap();
					if (reportMap.containsKey(nodeCode)) {
						ReportItem reportItem = reportMap.get(nodeCode);
						FirstPageHelper.getInstance(activity).removeItem(reportItem);
					}
					loadDataAndNotify(0);
				}
			}
		}
	}

	/**
	 * The preference flag picks the icon: once it is set, a 17 dp wide icon replaces the 35 dp
	 * one, both 21 dp tall. setCompoundDrawables draws with the drawable's own bounds, so
	 * setBounds must run first or the icon would have zero size.
	 */
	private void updateTitleDrawable() {
		titleView.setCompoundDrawablePadding(NetworkUtil2.dpToPx(getActivity(),
				5.0F));

		if (PreferenceUtil.getBoolean("experience_station_report")) {
			Drawable drawableRight = getResources().getDrawable(R.drawable.question_explanation);
			drawableRight.setBounds(0, 0, NetworkUtil2.dpToPx(getActivity(), 17.0F), NetworkUtil2.dpToPx(getActivity(),
					21.0F));
			titleView.setCompoundDrawables(null, null, drawableRight, null);
		} else {
			Drawable drawableRight = getResources().getDrawable(R.drawable.question_explanationnew);
			drawableRight.setBounds(0, 0, NetworkUtil2.dpToPx(getActivity(), 35.0F), NetworkUtil2.dpToPx(getActivity(),
					21.0F));
			titleView.setCompoundDrawables(null, null, drawableRight, null);
		}

		// The click opens the page in PluginActivity in URL mode and then sets the flag, so the
		// next call, on resume, switches to the narrower icon. Each call replaces the previous
		// listener.
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                UserTrackLogger.recordTitleClick("yd");
				Intent intent = new Intent(getActivity(), PluginActivity.class);
				intent.putExtra("mode", "url");
				intent.putExtra("url", "https://plugin.example/experience/admin.html?mod=bb");
                intent.putExtra(UserTrackActivity.INTENT_USER_TRACK_PAGE_ID, "yd");
				startActivity(intent);
				if (!PreferenceUtil.getBoolean("experience_station_report")) {
					PreferenceUtil.putBoolean("experience_station_report", true);
				}
			}
		});
	}

	/**
	 * Shows the subscribe guide dialog at once, with the same arguments as the delayed call in
	 * onCreateView.
	 */
	@Override
	public void onFragmentReady() {

		GuideDialog.show(activity, subscribeIcon, 1, "可以添加和删除报表", "guide_dialog_from_report");
	}
}
