/*
 * Runs the attendance screen: the user picks check-in or check-out, confirms a location on a map,
 * may attach a photo, and submits a record stamped with server time. Location fixes from the
 * tracker flow through onLocationSuccess into a map marker, a reverse-geocode request and a POI
 * search, and picking a POI moves the marker and fills selectedLocation. A server-time request
 * enables the submit button once it answers, and elapsed-realtime arithmetic keeps that time
 * current afterwards. Submission prefers the picked POI, then the last fix, then empty
 * coordinates. After submitting, a background thread stores a reminder entry with a photo or map
 * screenshot thumbnail.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.roam.utils.ConnectionManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.DataCenter.DataCenter;
import com.talnodex.DataCenter.DataModel.AttendOutRemindData;
import com.talnodex.DataCenter.DataModel.AttendRemindData;
import com.talnodex.adapter.AttendanceAdapter;
import com.talnodex.adapter.PoiSearchAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.camera.CameraActivity;
import com.talnodex.camera.ImagePagerActivity;
import com.talnodex.config.PreferenceUtil;
import com.talnodex.dao.Attendance;
import com.talnodex.dao.PointInfo;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.handler.AttendanceManager;
import com.talnodex.handler.BaseHandler;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.map.MapController;
import com.talnodex.map.MapLocation;
import com.talnodex.map.MapReadyListener;
import com.talnodex.location.Location;
import com.talnodex.location.LocationCallback;
import com.talnodex.location.LocationTracker;
import com.talnodex.plugin.PluginActivity;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.ImageOptionsUtil;
import com.talnodex.util.UserSession;
import com.talnodex.util.ToastUtil;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.DateUtil;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.KeyboardUtil;
import com.talnodex.widget.TimeView;
import com.talnodex.widget.dialogfragment.CustomDialogFragment;
import com.talnodex.widget.dialogfragment.helper.CustomDialogHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

/**
 * 考勤
 */
@NickName(value="kq")
public class AttendanceManageActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, MapReadyListener, BaseHandler.HandlerListener, LocationCallback{
	
	/**
	 * Current action: -1 before any choice, 0 for check-in, 1 for check-out. It picks the button
	 * text and colour, the submit branch and the reminder type.
	 */
	private int attendType = -1;
	private ImageLoader imageLoader;
	private LocationTracker locManager;
	private MapController mapManager;//地图控制器
	//地图类型图标
	private Drawable baiduIcon;
	private Drawable gaodeIcon;
	private TextView mapChangeText;//地图切换文字
	private TimeView timeView;
	private TextView topLeftText;
    private TextView topRightText;

    private ListView poiListView;
    private RelativeLayout poiLayout;
    private RelativeLayout attendLayout;

	private LinearLayout progressLayout;
	private TextView dateText;
	private TextView durationText;
	private TextView tipsText;//顶部考勤提示文字

	private TextView emptyText;
	
    private TextView topTitleText;

    private ListView attendListView;
    private AttendanceAdapter attendAdapter;

    private AttendanceManager attendManager;
    /**
     * 位置游标
     */
    private Location selectedLocation;

    /**
     * Besides showing the photo, its tag holds the attached photo's file path, and an empty or
     * null tag means no photo. The click handler and submitAttendance both read the tag rather
     * than imagePath.
     */
    private ImageView photoView;

    private  ProgressBar poiProgress;
    private TextView poiTipText;
	private ArrayList<PointInfo> poiList = new ArrayList<PointInfo>();
	private PoiSearchAdapter poiAdapter;

    /**
     * Target path handed to the camera screen. It is saved across recreation so the preview can be
     * restored if the file exists.
     */
    private String imagePath;
    private Button attendButton;

    private Button checkInButton;
    private Button checkOutButton;

	/**
	 * Latest raw fix from the tracker, later filled with name and address by reverse geocoding. It
	 * is the fallback when no POI has been picked, and refreshTask clears it every cycle.
	 */
	private Location lastLocation;
	private View bgMask;
	private ImageView locIcon;
    private FrameLayout locBg;
	private TranslateAnimation locAnimation;
	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Reached through onResult2 when the attendance manager reports back: the progress
                // dialog started by createProgress is closed and today's list is rebuilt.
                case 111:
                    dissmissProgress();
                    refreshAttendList();
                    break;
                // Map coordinates are degrees times 100000, truncated to int. For example, a
                // longitude of 116.40731 becomes 11640731. The first pick adds an overlay, and
                // later picks swap the old marker for the new one.
                case POI_CHOOSED:
                    PointInfo poiInfo = (PointInfo) msg.obj;
                    if (poiInfo == null) {
                        break;
                    }
                    //put new location to map
                    MapLocation newLoc = new MapLocation((int)(poiInfo.getLongitude()*100000.0),
                            (int)(poiInfo.getLatitude()*100000.0));
                    newLoc.setRank(R.drawable.map_loc_ing);
                    if(selectedLocation == null){
                        selectedLocation = new Location();
                        mapManager.addOverlay(newLoc);
                    }else{
                        MapLocation oldLoc = new MapLocation(selectedLocation.getPointX(), selectedLocation.getPointY());
                        oldLoc.setRank(R.drawable.map_loc_ing);
                        mapManager.changeOverlay(oldLoc, newLoc);
                    }
                    mapManager.moveToLocation(newLoc);
                    selectedLocation.setLocationType(poiInfo.getLocationType());
                    selectedLocation.setLatitude(poiInfo.getLatitude());
                    selectedLocation.setLongitude(poiInfo.getLongitude());
                    selectedLocation.setPoiName(poiInfo.getPoiName());
                    selectedLocation.setAddress(poiInfo.getAddress());
                    // Point X/Y must use the same scaling as newLoc, or the next pick's
                    // changeOverlay would look for a marker at the wrong spot.
                    selectedLocation.setPointX((int) (poiInfo.getLongitude()*100000.0));
                    selectedLocation.setPointY((int) (poiInfo.getLatitude()*100000.0));
                    break;
                // The server time has arrived: the clock shows it, and only now is submitting
                // allowed, since currentServerTime is meaningless before this.
                case 110:
                    timeView.setTimeMillis(serverTime);
                    timeView.setVisibility(View.VISIBLE);
                    attendButton.setEnabled(true);
                    break;
                default:
                    break;
            }
        }
	};

	private long localElapsedBase;//收到服务器时间时，本地开机以来的毫秒数
	private long serverTime;//服务器时间
	//服务器时间回调
    private ResponseHandler2 serverTimeCallback = new ResponseHandler2() {

        @Override
        public void onSuccess(int arg0, Header[] arg1, String content) {
            try {
				JsonObject2 jsonObject = new JsonObject2(content);
				// The response body must be JSON with a long under "data". The elapsed-realtime
				// base is captured at the same moment so later readings can be offset from it. On
				// a JsonException only a toast appears and the button stays disabled.
				serverTime = jsonObject.getLong("data");
				localElapsedBase = SystemClock.elapsedRealtime();//从开机到现在的毫秒数
				Logger.info("AttendanceManage", "server time is "+serverTime
						+ ";\t local time is "+System.currentTimeMillis()
						+ ";\t elapsedRealtime is "+SystemClock.elapsedRealtime());
				uiHandler.sendEmptyMessage(110);
			} catch (JsonException e) {
				ToastUtil.show(AttendanceManageActivity.this, getString(R.string.server_time_error));
				e.printStackTrace();
			}
        }

        @Override
        public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
            // Any failure re-sends the same request at once, with no limit, until the activity is
            // finishing.
            if (!isFinishing()) {
                attendManager.sendRequest(AttendanceManageActivity.this, serverTimeCallback);
            }
        }

    };
    /** 刷新定位信息task  (60秒) */
    private final Runnable refreshTask = new Runnable() {
        public void run() {
            // Each cycle starts a new fix, shows the spinner in place of the POI list, and drops
            // both the picked POI and the old fix, so a pick lasts only until the next cycle.
            locManager.requestLocation();//请求定位
            updatePoiState(View.VISIBLE, View.GONE, View.VISIBLE, "", View.GONE, false);
            selectedLocation =null;
            lastLocation = null;
            final long start = SystemClock.uptimeMillis();//系统启动到现在所经过的时间
            long next = start + 60000L;//延时60s
            // Re-posts itself on the uptime clock 60000 ms later, making a self-repeating timer.
            // onDestroy removes it.
            uiHandler.postAtTime(refreshTask, next);
        }
    };


    /**
     *
     * @param state	1 进度条
     * @param list	2 地址列表
     * @param position	3 刷新图标
     * @param message	4 提示文字
     * @param isPositionVisiable	5 提示文字可见性
     * @param isMessageEnabled	6 提示文字是否可点击
     */
    private void updatePoiState(int state, int list, int position,
			String message, int isPositionVisiable, boolean isMessageEnabled) {
    	// The parameters map to views in order: progress panel visibility, POI list visibility,
    	// spinner visibility, tip text, tip visibility, and whether tapping the tip retries.
    	progressLayout.setVisibility(state);
    	poiListView.setVisibility(list);
    	poiProgress.setVisibility(position);
    	poiTipText.setText(message);
    	poiTipText.setVisibility(isPositionVisiable);
    	poiTipText.setClickable(isMessageEnabled);
    }
	private void startLocAnimation() {
		locIcon.startAnimation(locAnimation);
	}
	
    private void showLocation(Location loc) {
        // Stops the bouncing location icon and replaces every overlay with a single marker for the
        // fix, then centres the map on it.
        clearLocAnimation();
    	MapLocation mapLoc = new MapLocation(loc.getPointX(),
        loc.getPointY(), loc.getPoiName(), loc.getAddress());
        mapManager.clearOverlay();
        mapManager.addOverlay(mapLoc);
        mapManager.moveToLocation(mapLoc);
    }
	
	
	private void clearLocAnimation(){
		if (locAnimation!=null) {
			locAnimation.cancel();
			locAnimation = null;
		}
        locBg.setVisibility(View.GONE);
	}
	
	/**
	 * True while a panel slide runs. showPanel and hidePanel ignore calls while it is set, so the
	 * two slides never overlap.
	 */
	private boolean isAnimating = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//图片加载器
		imageLoader = SOSApplication.getInstance().getImageLoader();
		// mapManager must already be non-null here; it is only built by initMaps, which initView
		// calls.
		mapManager.create(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapManager.saveState(outState);
		// The keys written here must match those read in onRestoreInstanceState. selectedLocation
		// is stored as a Parcelable.
		outState.putInt("PARAM_ATTENDANCE_TYPE", attendType);
		outState.putString("PARAM_IMAGE_PATH", imagePath);
		outState.putParcelable("PARAM_SELECTED_LOCATION", selectedLocation);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		attendType = savedInstanceState.getInt("PARAM_ATTENDANCE_TYPE",-1);
		// Replaying the button click re-opens the panel, but it also resets the photo tag to
		// empty. That is why the photo path has to be restored after this step and not before.
		if(attendType==0){checkInButton.performClick();}
		if(attendType==1){checkOutButton.performClick();}
		
		imagePath = savedInstanceState.getString("PARAM_IMAGE_PATH");
		// The photo is restored only when the saved path names a file that still exists; otherwise
		// the placeholder set by the replayed click stays.
		if(!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()){
			photoView.setTag(imagePath);
			DisplayImageOptions options = ImageOptionsUtil.getDisplayOptions(0);
    		imageLoader.displayImage("file:///"+imagePath, photoView, options);
		}
		selectedLocation = (Location) savedInstanceState.getParcelable("PARAM_SELECTED_LOCATION");
	}
	
	@Override
	public void initData() {
		// Triggered from onMapReady: build today's list, start the 60-second location cycle, ask
		// for server time, then build the bounce animation that startLocAnimation needs right
		// after.
		refreshAttendList();//初始化考勤信息
		refreshTask.run();//定位信息
		attendManager.sendRequest(this, serverTimeCallback);
		initLocAnimation();
	}
    
    private void setupAttendList() {
    	// Creates the manager and adapter lazily, once each, and registers this activity to
    	// receive the manager's results via onResult2.
    	if(attendManager == null){
    		attendManager = new AttendanceManager(context);
    		attendManager.setHandlerListener(this);
    	}
    	if(attendAdapter == null){
    		attendAdapter = new AttendanceAdapter(context);
    	}
    	attendListView.setAdapter(attendAdapter);
    }

    /**
     * Empty-state text shows only when today has no records. The header shows work hours and tips
     * on work days, and fixed rest-day text otherwise.
     */
    private void refreshAttendList(){
        setupAttendList();
    	List<Attendance> attendList = attendManager.getTodayAttendances();
    	if(attendList.size()>0){
			emptyText.setVisibility(View.GONE);
		}else{
			emptyText.setVisibility(View.VISIBLE);
		}
    	attendAdapter.setAttendances(attendList);
    	attendAdapter.notifyDataSetChanged();
    	if(attendManager.isWorkDay(new Date())){
    		durationText.setText(attendManager.getWorkTimeText());//考勤时间
    		tipsText.setText(attendManager.getTipMessage());//考勤提示
    	}else{
    		durationText.setText("休息");
    		tipsText.setText("今天休息，不需要签到哦");
    	}

    }
    
    private void initLocAnimation(){
		// Moves the icon up 30 px over 500 ms and back, repeating for as long as the animation
		// runs.
		locAnimation = new TranslateAnimation(0,0,0,-30);
		locAnimation.setDuration(500);
		locAnimation.setRepeatCount(Integer.MAX_VALUE);
		locAnimation.setRepeatMode(Animation.REVERSE);
    }
    
    private void initMaps(){
    	// A pending-reset flag forces the stored map type to one fixed identifier once, then is
    	// cleared. Old tracker and map controller are torn down before new ones are built for the
    	// current type.
    	if(UserSession.isMapTypeResetPending()){
			UserSession.setMapTypeResetPending(false);
			UserSession.setMapType("com.talnodex.sales.gaode");
		}
    	if(locManager != null)
    		locManager.destroy();
    	if(mapManager != null)
    		mapManager.release();
    	locManager = new LocationTracker(context, this);
    	locManager.setMapType(UserSession.getMapType());
    	mapManager = new MapController(context, this);
    	mapManager.switchRenderer(this, UserSession.getMapType());
    }
    
    /**
     * 控件的初始化
     */
    @Override
    public void initView() {
        // Maps must be built first, because the map view is added to the layout a few lines below.
        initMaps();
        topLeftText = (TextView) findViewById(R.id.top_left_text);
        topLeftText.setOnClickListener(this);
        topLeftText.setText("返回");
        topTitleText = (TextView) findViewById(R.id.top_activity_name);//title
        topTitleText.setText("考勤");
        topRightText = (TextView) findViewById(R.id.top_right_text);// 右侧的  考勤提醒
        bgMask = findViewById(R.id.view_bg);//view  layout之上  有一个mask
        bgMask.setOnClickListener(this);
       
        topRightText.setText("");
        topRightText.setOnClickListener(this);
        
        LinearLayout mapLayout = (LinearLayout) findViewById(R.id.ll_mapview);
        mapLayout.addView(mapManager.getView());
        
    	locBg = (FrameLayout) findViewById(R.id.map_loc_bg);
    	locIcon = (ImageView) findViewById(R.id.map_loc_ing);
    	dateText = (TextView) findViewById(R.id.tv_attend_data);
        dateText.setText(NetworkUtil2.formatTime(new Date().getTime(), "MM-dd"));//当前的  月份.日
        durationText = (TextView) findViewById(R.id.tv_attend_dur_time);//顶部显示考勤时间（例 9:00-18:30）
        tipsText = (TextView) findViewById(R.id.tv_attend_tips);//顶部提示

        attendLayout =  (RelativeLayout) findViewById(R.id.rl_attend_layout);// 上半部分
        emptyText = (TextView) findViewById(R.id.tv_attendance_null);
        attendListView = (ListView) findViewById(R.id.att_listview);//考勤时间listview

        poiLayout =  (RelativeLayout) findViewById(R.id.rl_poi_layout);//  地址选择面板

        photoView = (ImageView) findViewById(R.id.iv_photo);//拍照
        photoView.setOnClickListener(this);

        attendButton = (Button) findViewById(R.id.attendance_btn);
        attendButton.setOnClickListener(this);

        progressLayout = (LinearLayout) findViewById(R.id.ll_progress);
        poiProgress = (ProgressBar) findViewById(R.id.poi_progress);
        poiTipText = (TextView) findViewById(R.id.poi_list_tip);
        poiTipText.setOnClickListener(this);
        poiListView = (ListView) findViewById(R.id.listview);
        poiListView.setOnItemClickListener(this);//地标列表控件事件监听
		checkInButton = (Button) findViewById(R.id.btn_check_in);
		checkInButton.setOnClickListener(this);
		checkOutButton = (Button) findViewById(R.id.btn_check_out);
		checkOutButton.setOnClickListener(this);
		timeView = (TimeView) findViewById(R.id.time_view);

        // Disabled until server time arrives (message 110), so no record is stamped with an unset
        // clock.
        attendButton.setEnabled(false);//签到按钮先禁用
		mapChangeText = (TextView) findViewById(R.id.map_change_text);
		mapChangeText.setOnClickListener(this);
		baiduIcon = ContextCompat.getDrawable(this, R.drawable.map_type_baidu_s);
		gaodeIcon   = ContextCompat.getDrawable(this, R.drawable.map_type_gd_s);
		baiduIcon.setBounds(0, 0, baiduIcon.getMinimumWidth(), baiduIcon.getMinimumHeight());
		gaodeIcon.setBounds(0, 0, gaodeIcon.getMinimumWidth(), gaodeIcon.getMinimumHeight());
		updateMapIcon();//修改地图图标
    }
	private void updateMapIcon(){
		// Only the two known identifiers change the icon; any other stored value leaves the
		// previous drawable in place.
		if(UserSession.getMapType().equals("com.talnodex.sales.baidu")){
			mapChangeText.setCompoundDrawables(null, baiduIcon, null, null);
		}else if(UserSession.getMapType().equals("com.talnodex.sales.gaode")){
			mapChangeText.setCompoundDrawables(null, gaodeIcon, null, null);
		}
	}

    private void setupTitleQuestion(){
    	topTitleText.setCompoundDrawablePadding(NetworkUtil2.dip2px(this, 5.0F));
    	topTitleText.setOnClickListener(this);
    	// The stored flag picks between two icons with different widths, 17 dp or 35 dp. The click
    	// handler sets the flag, so after the first visit later resumes show the other icon.
    	if(PreferenceUtil.getBoolean("experience_station_attendance")) {
			Drawable d = getResources().getDrawable(R.drawable.question_explanation);
			d.setBounds(0, 0, NetworkUtil2.dip2px(this, 17.0F), NetworkUtil2.dip2px(this, 21.0F));
			topTitleText.setCompoundDrawables(null, null, d, null);
		} else {
    		Drawable d = getResources().getDrawable(R.drawable.question_explanationnew);
			d.setBounds(0, 0, NetworkUtil2.dip2px(this, 35.0F), NetworkUtil2.dip2px(this, 21.0F));
			topTitleText.setCompoundDrawables(null, null, d, null);
    	}
    	topTitleText.setOnClickListener(new View.OnClickListener() {
    		@Override
    		@Instrumented
    		public void onClick(View v) {
    			VdsAgent.onClick(this, v);
    			UserTrackLogger.recordTitleClick("yd");
    			Intent intent = new Intent(AttendanceManageActivity.this, PluginActivity.class);
    			intent.putExtra("mode", "url");
    			intent.putExtra("url", "https://plugin.vendor.example/experience/admin.html?mod=kq");
    			intent.putExtra(UserTrackActivity.INTENT_USER_TRACK_PAGE_ID,"yd");
    			startActivity(intent);
    			// The flag is written only once, the first time the page is opened.
    			if(!PreferenceUtil.getBoolean("experience_station_attendance")) 
    				PreferenceUtil.putBoolean("experience_station_attendance", true);
    		}
    	});
    }
    
    @Override
    public int getLayout() {
        return R.layout.activity_attendance_layout;
    }

    @SuppressLint("NewApi")
	@Override
	@Instrumented
    public void onClick(final View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
			case R.id.top_left_text:
				UserTrackLogger.recordTitleClick("fh");
				this.finish();
				break;
			case R.id.top_right_text:
				UserTrackLogger.recordTitleClick("kqtx");
				Intent intent = new Intent();
				intent.setClass(AttendanceManageActivity.this, RemindAttendanceActivity.class);
				this.startActivity(intent);
				break;
            case R.id.iv_photo:
                UserTrackLogger.recordTitleClick("pz");
                // With no photo attached a tap opens the camera; with one attached it opens the
                // viewer, whose result (code 2) can remove it.
                String imagepath = (String) photoView.getTag();
                if (TextUtils.isEmpty(imagepath)) {
					openCamera();// 拍照
				} else {
					showImages(0, new String[] { "file:///" + imagepath });
				}
                break;

            case R.id.map_change_text://地图图标click
                UserTrackLogger.recordTitleClick("qhdt");
                Intent intentMap = new Intent();
                intentMap.setClass(this, MapListActivity.class);
                // Request code 99 is answered in onActivityResult with the chosen map type.
                startActivityForResult(intentMap,99);
                break;
            case R.id.attendance_btn:
                // Check-in submits at once. Check-out may first ask for confirmation.
                if (attendType == 0) {
					/* 签到 */
					UserTrackLogger.recordTitleClick("ljqd");
					createProgress("温馨提示", "正在签到");
					submitAttendance();

				} else {
					/* 签退 */
					UserTrackLogger.recordTitleClick("ljqt");
					// Confirmation is asked when there is no check-out yet today, it is a work
					// day, and calcLateMinutes for type 1 is negative, which the prompt text
					// treats as before leaving time. On a rest day with no check-out this falls
					// through to a direct submit.
					if (attendManager.findAttendanceByType(NetworkUtil2.getToday(),
							1) == null
							&& attendManager.isWorkDay(new Date())
							&& attendManager.calcLateMinutes(
									new Date().getTime(), 1) < 0) {

						/* 未到签退时间 */
						DialogHelper
								.getInstance(AttendanceManageActivity.this)
								.showConfirmDialog(null, "还未到签退时间，确定签退？", "确定",
										new DialogHelper.DialogButtonListener() {
											@Override
											public void onDialogBottonButtonClick() {
												createProgress("温馨提示", "正在签退");
												submitAttendance();
											}
										}, "取消",
										new DialogHelper.DialogButtonListener() {
											@Override
											public void onDialogBottonButtonClick() {
												//nothing
											}
										});

					} else {

						// A check-out already exists for today, so the user confirms overwriting
						// it before a new record is saved.
						if (attendManager.findAttendanceByType(
								NetworkUtil2.getToday(),1) != null) {
							DialogHelper
									.getInstance(AttendanceManageActivity.this)
									.showConfirmDialog(null, "已经签退了，是否覆盖？", "确定",
											new DialogHelper.DialogButtonListener() {
												@Override
												public void onDialogBottonButtonClick() {
													createProgress("温馨提示", "正在签退");
													submitAttendance();
												}
											}, "取消",
											new DialogHelper.DialogButtonListener() {
												@Override
												public void onDialogBottonButtonClick() {
													//nothing
												}
											});

						} else {
							createProgress("温馨提示", "正在签退");
							submitAttendance();
						}
					}

				}
                break;
            case R.id.btn_check_in:

				// Without a network the panel never opens and only the no-network dialog appears.
				if(ConnectionManager.getInstance(AttendanceManageActivity.this).isNetworkAvailable()) {
					UserTrackLogger.recordTitleClick("qd");
					photoView.setTag("");
					photoView.setImageResource(R.drawable.attendance_photo);
					attendButton.setText("立即签到");
					attendButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_red_bg_new));
					attendType = 0;
					showPanel();
				} else {
					showNoNetworkDialog();
				}
                break;
            case R.id.btn_check_out:

				if(ConnectionManager.getInstance(AttendanceManageActivity.this).isNetworkAvailable()) {
					UserTrackLogger.recordTitleClick("qt");
					photoView.setTag("");
					photoView.setImageResource(R.drawable.attendance_photo);
					attendButton.setText("立即签退");
					attendButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_blue_bg_new));
					attendType = 1;

					// If a stored check-out time, parsed as epoch millis, is later than now, the
					// panel is not opened. check_time must be a numeric string or parseLong
					// throws.
					Attendance oldAttendance = attendManager == null ? null : attendManager.findAttendanceByType(NetworkUtil2.getToday(), 1);
					if (oldAttendance != null && Long.parseLong(oldAttendance.getCheck_time()) > new Date().getTime()){//已有签退时间晚于当前时间
						Toast toast = Toast.makeText(context, "已经签退了", Toast.LENGTH_SHORT);
						if(!(toast instanceof Toast))
							toast.show();
						else VdsAgent.showToast(toast);
						return;
					}
					showPanel();
				} else {
					showNoNetworkDialog();
				}
                break;
            case R.id.poi_list_tip://重新定位
            	poiProgress.setVisibility(View.VISIBLE);
            	poiTipText.setVisibility(View.GONE);
            	// Retry search: the list is emptied behind a fresh adapter, and the search runs
            	// again only when a fix exists. Otherwise the spinner stays until the next refresh
            	// cycle.
            	poiList.clear();
            	poiAdapter = new PoiSearchAdapter(this, poiList);
       			poiListView.setAdapter(poiAdapter);
       			if (lastLocation!=null) {
       				locManager.searchPoi(lastLocation);
				}
            	break;
            case R.id.view_bg://点击遮罩
				hidePanel();//隐藏地图相关
				break;
			default:
				break;
        }
    }

	private CustomDialogFragment noNetDialog;
	private void showNoNetworkDialog(){
		// The dialog is built once and reused. Its confirm button only dismisses it.
		if(noNetDialog == null) {
			noNetDialog = CustomDialogHelper.show(getSupportFragmentManager(), new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					if(noNetDialog != null)
						noNetDialog.dismiss();
				}
			}, R.layout.dialog_attend_no_network, R.id.btn_confirm);
		} else {
			// Showing a fragment that is already added would fail, so a repeat call while it is
			// visible does nothing.
			if(!noNetDialog.isAdded()) {
				CustomDialogFragment fragment = noNetDialog;
				FragmentManager fragmentManager = getSupportFragmentManager();
				if(!(fragment instanceof DialogFragment))
					fragment.show(fragmentManager, "CustomDialogFragment");
				else VdsAgent.showDialogFragment((DialogFragment) fragment, fragmentManager, "CustomDialogFragment");
			}
		}
	}

	private void submitAttendance() {

		// The photo path is read from the tag now, before hidePanel and the background thread run.
		final String photoPath = (String) photoView.getTag();
		Logger.info("AttendanceManage", "server time is "+serverTime
				+ ";\t local time is "+System.currentTimeMillis()
				+ ";\t elapsedRealtime is "+SystemClock.elapsedRealtime());

		if (attendManager != null) {

			// Location priority is the picked POI, then the last fix, then empty strings with 0.0,
			// 0.0 coordinates. Every branch stamps the record with currentServerTime.
			if (selectedLocation == null) {

				if (lastLocation != null) {

					attendManager.saveAttendance(
                            lastLocation.getLocationType(),//location type
                            lastLocation.getLatitude(),//lat
							lastLocation.getLongitude(),//lng
							attendType//签到  签退
							, lastLocation.getAddress(),//address
                            lastLocation.getPoiName(),//地点名称
							photoPath,//照片
                            currentServerTime()//当前服务时间
                    );
				} else {

					attendManager.saveAttendance("", 0.0, 0.0, attendType, "", "",
							photoPath, currentServerTime());
				}

			} else {
				attendManager.saveAttendance(selectedLocation.getLocationType(),//location type
						selectedLocation.getLatitude(),//lat
						selectedLocation.getLongitude(),//lng
						attendType//签到  签退
                        , selectedLocation.getAddress(),//address
						selectedLocation.getPoiName(),//地点名称
						photoPath, currentServerTime());//照片
			}

			// The panel is hidden right after saving; the result comes back later as message 111,
			// which closes the progress dialog.
			hidePanel();

			// Snapshots of both locations, because refreshTask may null the fields on the main
			// thread while the background thread runs.
			final Location pickedLoc = selectedLocation;
			final Location fixLoc = lastLocation;
			new Thread() {
                @Override
                public void run() {
                    boolean isCheckIn = attendType==0;
                    String address;
                    if(pickedLoc == null) {
                        if(fixLoc != null) {
                            address = fixLoc.getAddress();
                        } else {
                            address = "";
                        }
                    } else {
                        address = pickedLoc.getAddress();
                    }
                    // The screenshot and the reminder save run off the main thread. The address
                    // prefers the picked POI, then the fix, then an empty string.
                    saveRemind(photoPath, captureScreenshot(), address, isCheckIn);
                }
            }.start();

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 面板显示时拦截后退键，隐藏面板
		if (keyCode == KeyEvent.KEYCODE_BACK && poiLayout.getVisibility()==View.VISIBLE) {
			// Back closes the open panel instead of leaving the screen. Returning false means the
			// key is not reported as consumed.
			hidePanel();
			return false;
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}
	public void showImages(int index, String[] imgList) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("image_urls", imgList);
		intent.putExtra("image_index", index);
		// Request code 2. The viewer answers with an "index" array, and a non-empty array means
		// the photo was removed.
		startActivityForResult(intent, 2);
	}
	// 拍照
	private void openCamera() {
		Intent intent = new Intent();
		// Each camera launch computes a fresh path under the user's storage folder.
		imagePath =  DensityUtil.buildFilePath(UserSession.getStorageDir(this),"attendance/camera");
		intent.putExtra("imgfilepath", imagePath);
		intent.setClass(this, CameraActivity.class);
		startActivityForResult(intent,1);
	}

	/**
	 * Returns an empty string when there is no map controller or the path could not be built. Once
	 * the path is built it is returned even if takeScreenshot throws.
	 */
	private String captureScreenshot(){//对map界面进行截取
		String screenshotPath = "";
		try {
			if(mapManager != null) {
				screenshotPath = DensityUtil.buildFilePath(UserSession.getStorageDir(context), "attendance/screenshot");
				mapManager.takeScreenshot(screenshotPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return screenshotPath;
	}

	private void saveRemind(String photoPath, String screenshotPath, String address, boolean isCheckin) {
		// The date is the current day's millis from DateUtil, while both attend time and time are
		// taken from the device clock, not the server clock.
		long date = DateUtil.getDateMillis(Calendar.getInstance());//当前日期
		long cTime = System.currentTimeMillis();
		if(isCheckin) {
			AttendRemindData attendRemindData = new AttendRemindData();
			attendRemindData.setAlarmConsumed(true);
			attendRemindData.setAttendTime(cTime);
			attendRemindData.setTime(cTime);
			attendRemindData.setDate(date);
			attendRemindData.setHasAttended(true);
			attendRemindData.setAddress(address);
			attendRemindData.setIsRead(1);
			attendRemindData.setIsShow(1);
			attendRemindData.setDesc("[考勤]签到提醒");
			// The thumbnail is the user's photo when present, flagged "1" in expand1; otherwise it
			// is the map screenshot, flagged "0". The check-out branch below follows the same
			// rule.
			if(!TextUtils.isEmpty(photoPath)) {
				attendRemindData.setThumbnailPath(photoPath);
				attendRemindData.setExpand1("1");
			} else {
				attendRemindData.setThumbnailPath(screenshotPath);
				attendRemindData.setExpand1("0");
			}
			String jsonStr = attendRemindData.toJson(attendRemindData);
			attendRemindData.putJsonData(jsonStr);
			DataCenter.addData(attendRemindData);
		} else {
			AttendOutRemindData attendRemindData = new AttendOutRemindData();
			attendRemindData.setAlarmConsumed(true);
			attendRemindData.setAttendTime(cTime);
			attendRemindData.setTime(cTime);
			attendRemindData.setDate(date);
			attendRemindData.setHasAttended(true);
			attendRemindData.setAddress(address);
			attendRemindData.setIsRead(1);
			attendRemindData.setIsShow(1);
			attendRemindData.setDesc("考勤信息");
			if(!TextUtils.isEmpty(photoPath)) {
				attendRemindData.setThumbnailPath(photoPath);
				attendRemindData.setExpand1("1");
			} else {
				attendRemindData.setThumbnailPath(screenshotPath);
				attendRemindData.setExpand1("0");
			}
			String jsonStr = attendRemindData.toJson(attendRemindData);
			attendRemindData.putJsonData(jsonStr);
			DataCenter.addData(attendRemindData);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			// The camera returns the saved path under "imgfilepath". It is shown through the
			// global loader and stored as the tag, and any failure only shows a toast.
			if (data != null) {
				try {
					Bundle bundle = data.getExtras();
					String imgfilepath = bundle.getString("imgfilepath");
					Logger.debug("AttendanceManage", "onCameraResult add imgfilepath = "+imgfilepath);
					DisplayImageOptions options = ImageOptionsUtil.getDisplayOptions(0);
					SOSApplication
							.getGlobalImageLoader().displayImage(ImageDownloader.Scheme.FILE.wrap(imgfilepath), photoView,
								options);
					photoView.setTag(imgfilepath);
				} catch (Exception e) {
					e.printStackTrace();
					Toast toast = Toast.makeText(AttendanceManageActivity.this, "图片获取失败", Toast.LENGTH_SHORT);
					if(!(toast instanceof Toast))
						toast.show();
					else VdsAgent.showToast(toast);
				}
			}
			break;
		case 2:
			if (data != null) {
				Bundle bundle = data.getExtras();
				int[] index = bundle.getIntArray("index");
				String[] imgs = bundle.getStringArray("path");
				Logger.debug("AttendanceManage", "onCameraResult delete imgfilepath = "+imgs);
				// The viewer's deleted-index array is non-empty, so the single photo is dropped
				// and the placeholder comes back.
				if (index != null && index.length > 0) {
					photoView.setTag("");
					photoView.setImageResource(R.drawable.attendance_photo);
				}
			}
			break;
		case 99:
			if (data != null) {
				String identifier = data.getStringExtra("selectMapType");
				// The maps are rebuilt only when the chosen type differs from the stored one. An
				// unknown identifier is ignored.
				if("com.talnodex.sales.baidu".equals(identifier)){//百度
					if (!UserSession.getMapType().equals(
							"com.talnodex.sales.baidu")) {
						UserSession.setMapType(identifier);
						reinitMap();
					}
				}else if("com.talnodex.sales.gaode".equals(identifier)){//高德
					if (!UserSession.getMapType().equals(
							"com.talnodex.sales.gaode")) {
						UserSession.setMapType(identifier);
						reinitMap();
					}
				}
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void reinitMap() {
		// initMaps releases the old controller and tracker before this method swaps the new map
		// view into the container.
		initMaps();
        LinearLayout layout = (LinearLayout) findViewById(R.id.ll_mapview);//地图容器
        layout.removeAllViews();
        layout.addView(mapManager.getView());
        poiProgress.setVisibility(View.VISIBLE);
       	poiTipText.setVisibility(View.GONE);
       	poiList.clear();
       	if(poiAdapter == null)
       		poiAdapter = new PoiSearchAdapter(AttendanceManageActivity.this, poiList);
       	poiListView.setAdapter(poiAdapter);
        // Passing null creates the map without saved state. The old POI list has already been
        // cleared, and the spinner waits for new results.
        mapManager.create((Bundle) null);
        updateMapIcon();
	}
	
	private void showPanel() {
		// Slides the POI panel up from its own height to 0 over 300 ms and shows the mask at once.
		// The attendance card is hidden only after the slide ends.
		if(!isAnimating){
			TranslateAnimation  translateAnimation = new TranslateAnimation(
					Animation.ABSOLUTE,0f,
					Animation.ABSOLUTE,0f,
					Animation.ABSOLUTE,poiLayout.getHeight(),//动态获取高度
					Animation.ABSOLUTE,0f);
			translateAnimation.setDuration(300);
			poiLayout.startAnimation(translateAnimation);
			poiLayout.setVisibility(View.VISIBLE);
			bgMask.setVisibility(View.VISIBLE);
			translateAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					isAnimating = true;
				}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					attendLayout.setVisibility(View.GONE);
					isAnimating = false;
				}
			});
		}
	}
	private void hidePanel() {
		// Reverse of showPanel: the card reappears when the slide starts, and the panel is hidden
		// only when the slide ends.
		if(!isAnimating){
			TranslateAnimation  translateAnimation = new TranslateAnimation(
					Animation.ABSOLUTE,0f,
					Animation.ABSOLUTE,0f,
					Animation.ABSOLUTE,0f,
					Animation.ABSOLUTE,poiLayout.getHeight());
			translateAnimation.setDuration(300);
			poiLayout.startAnimation(translateAnimation);
			bgMask.setVisibility(View.GONE);
			translateAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					isAnimating = true;
					attendLayout.setVisibility(View.VISIBLE);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					poiLayout.setVisibility(View.GONE);
					isAnimating = false;
				}
			});
		}
	}


    /**
     * Message code for a POI pick. It shares the handler with the plain codes 110 and 111.
     */
    private final int POI_CHOOSED = 10001;//选中地址

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position,
    		long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);
		//地址item点击
		selectPoi(position);
		
    }
    
    private void selectPoi(int position) {
		UserTrackLogger.recordListItemClick("dzlb", position);
		if(poiAdapter != null){
			poiAdapter.setSelectedPosition(position);
			poiAdapter.notifyDataSetChanged();
		}
		
		Message msg = new Message();
    	msg.what = POI_CHOOSED;
    	// Reads from the current poiList field, so the position must be valid for the list the
    	// adapter shows. The map update happens later, through the handler.
    	msg.obj = poiList.get(position);
    	uiHandler.sendMessage(msg);
	}
	
	@Override
	public void onMapReady() {
		// Map readiness starts all data loading; startLocAnimation relies on initData having just
		// built locAnimation.
		initData();
		startLocAnimation();
	}

	/**
	 * 定位成功
	 * @param loc
	 */
	@Override
	public void onLocationSuccess(Location loc) {
		// Each fix replaces the marker, then asks for an address (onReverseGeoResult) and nearby
		// POIs (onPoiListReceived).
		lastLocation = loc;
		showLocation(lastLocation);
		locManager.reverseGeocode(lastLocation);
		locManager.searchPoi(lastLocation);
	}

	/**
	 * 定位失败
	 */
	@Override
	public void onLocationTimeout() {
		// Reacts only when the timeout comes with no network: it stops locating and offers a
		// retry. With a network, a timeout leaves the UI as it is.
		if(!NetworkUtil2.isNetworkAvailable(context)) {//无网络
			locManager.stopLocation();
			DialogHelper.getInstance(AttendanceManageActivity.this)
					.showAlertDialog("定位失败", "当前网络不可用.请检查网络", "取消", new DialogHelper.DialogButtonListener() {
						@Override
						public void onDialogBottonButtonClick() {
						}
					}, "重试", new DialogHelper.DialogButtonListener() {
						@Override
						public void onDialogBottonButtonClick() {
							locManager.requestLocation();
						}
					});
		}
	}

	/**
	 * 获取具体地址信息
	 * @param loc
	 */
	@Override
	public void onReverseGeoResult(Location loc) {
		// The address is copied only if a fix is still held, since a refresh cycle may have
		// cleared it since the request.
		if(lastLocation!=null){
			lastLocation.setPoiName(loc.getPoiName());
			lastLocation.setAddress(loc.getAddress());
		}
	}

	@Override
	public void onGeoError(String errMsg) {
	}

	/**
	 * 获取地标
	 * @param newPois
	 */
	@Override
	public void onPoiListReceived(List<PointInfo> newPois) {
		// The list given must be an ArrayList, or this cast throws. It replaces the field that
		// selectPoi reads from.
		poiList = (ArrayList<PointInfo>) newPois;
		
		if(poiList.size()>0){
			updatePoiState(View.GONE, View.VISIBLE, View.GONE, "", View.GONE, false);
			if(poiAdapter == null){
				poiAdapter = new PoiSearchAdapter(context, poiList);
				poiListView.setAdapter(poiAdapter);
			}else{
				poiAdapter.setPois(poiList);
			}
			// A non-empty result always auto-selects one entry, the previous pick if it is found
			// and otherwise index 0, and this moves the map marker through POI_CHOOSED.
			int selectIndex = findSelectedIndex(poiList);
			selectPoi(selectIndex);
			poiListView.setSelection(selectIndex);
		}else{
			// An empty result shows a tip that cannot be tapped, so no retry is offered from here.
			updatePoiState(View.VISIBLE, View.GONE, View.GONE, "没有找到位置", View.VISIBLE, false);
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onNetworkError(String msg) {
		if(!TextUtils.isEmpty(msg)){
			// The tip is clickable in both branches, and tapping it runs the poi_list_tip retry in
			// onClick.
			updatePoiState(View.VISIBLE, View.GONE, View.GONE, msg+",点击重试", View.VISIBLE, true);
		}else{
			updatePoiState(View.VISIBLE, View.GONE, View.GONE, "点击重试", View.VISIBLE, true);
		}
		
	}
    private int findSelectedIndex(ArrayList<PointInfo> list) {
    	// A match is searched only while a pick survives. For example, after a map switch the old
    	// pick can be found again in the new list, while after a refresh cycle it is null and 0 is
    	// used.
    	if(selectedLocation != null){
    		for (int i=0;i<list.size();i++) {
				if(matchesLocation(list.get(i), selectedLocation))
					return i;
			}
    	}
    	return 0;
	}
    /**
     * Coordinates are compared with exact double equality, and a null name or address on the POI
     * never matches.
     */
    private boolean matchesLocation(PointInfo poiInfo,Location location){
    	//比较经纬度、名称和地址
    	return poiInfo.getLatitude()==location.getLatitude()
    			&& poiInfo.getLongitude()==location.getLongitude()
    			&& poiInfo.getPoiName()!=null && poiInfo.getPoiName().equals(location.getPoiName())
    			&& poiInfo.getAddress()!=null && poiInfo.getAddress().equals(location.getAddress());
		
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mapManager != null)
			mapManager.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the title icon follows the flag set during the last visit.
		setupTitleQuestion();
		if(mapManager != null)
			mapManager.onResume();
		updateTimeView();
		// Posting to a view delays hiding the keyboard until the view has been laid out.
		progressLayout.post(new Runnable() {
			
			@Override
			public void run() {
				KeyboardUtil.hideSoftInput(AttendanceManageActivity.this);
			}
		});
		
		
	}

	private void updateTimeView() {
        timeView.setTimeMillis(currentServerTime());
	}

	private long currentServerTime() {
        // Server time plus elapsed realtime since it arrived. For example, with serverTime =
        // 1000000, a base of 5000 and a current elapsed realtime of 65000, the result is 1060000.
        // Before any response both fields are 0, so the result is just the elapsed realtime.
        return serverTime + (SystemClock.elapsedRealtime() - localElapsedBase);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the 60-second cycle, which would otherwise keep re-posting itself, then frees the
		// map and location services.
		if(uiHandler != null)
			uiHandler.removeCallbacks(refreshTask);
		if(mapManager != null)
			mapManager.release();
		if(locManager != null)
			locManager.destroy();
	}

    @Override
    public <T> void onResult2(T messageObj) {
        // The object is expected to be a Message from the attendance manager, and it is handed to
        // the main-thread handler as it is.
        Message msg = (Message) messageObj;
        uiHandler.sendMessage(msg);
    }
}
