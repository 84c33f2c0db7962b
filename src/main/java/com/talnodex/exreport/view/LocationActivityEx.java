/*
 * Drives a map screen that shows staff positions as markers with a swipeable card gallery, and can
 * switch to drawing one person's trajectory for a chosen day. Loaders for the organization tree,
 * locations and trajectories are each given the handler, and their results arrive as messages at
 * MessageHandler. That handler rebuilds markers, cards, per-status counts, title and update-time
 * text, and moves displayMode between location and trajectory mode. Selecting a card or marker can
 * start a reverse geocode whose answer comes back as message 10003 or 10012. OrgLoadTask builds a
 * status-filtered contact list for a picker, and the picker's choice returns through
 * onActivityResult; locationInfos is shared with that task under the activity's lock.
 */
package com.talnodex.exreport.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.easemob.chatuidemo.activity.IMFriendSelectActivity;
import com.easemob.chatuidemo.video.util.AsyncTask;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.ContactInfoActivity;
import com.talnodex.activity.GrayChatActivity;
import com.talnodex.application.SOSApplication;
import com.talnodex.exreport.dao.LocationInfo;
import com.talnodex.exreport.dao.Organization;
import com.talnodex.exreport.dao.OrganizationResult;
import com.talnodex.exreport.dao.OrganizationUtil;
import com.talnodex.exreport.dao.TrajectoryInfo;
import com.talnodex.exreport.data.LocationFetcher;
import com.talnodex.exreport.db.OrganizationDao;
import com.talnodex.exreport.loader.LocationLoader;
import com.talnodex.exreport.loader.OrganizationTreeLoader;
import com.talnodex.exreport.loader.TrajectoryLoader;
import com.talnodex.exreport.util.Constants;
import com.talnodex.exreport.widget.CenteredRadioImageButton;
import com.talnodex.exreport.widget.DatePickerDialog2;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.exreport.widget.SegmentedRadioGroup;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.map.BaiduMapRenderer;
import com.talnodex.mapevent.TalnodexMapView;
import com.talnodex.report.GPSCollectChartActivity;
import com.talnodex.report.util.DeviceUtil;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.userdefined.warings.WaringPointDao;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.MenuBuilder;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.PreferenceHelper;
import com.talnodex.widget.GuideHelper;
import com.ixnofen.soslocation.CoordinateConverter;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 地图定位主界面
 */
@NickName(value = "rydw")
@SuppressLint("NewApi")
public class LocationActivityEx extends BaseActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, com.amap.api.services.geocoder.b_2.a_2, OnGetGeoCoderResultListener,
        LocationPagerAdapter.LocationClickListener, OrganizationPopupWindow.OrganizationSelectListener
{
    /** 地图 */
    private TalnodexMapView mapView = null;

    /** 屏幕的高度 */
    private int screenHeight = 0;

    /** 屏幕的宽度 */
    private int screenWidth = 0;

    /** 对话框的宽度 */
    private int dialogWidth = 0;

    /** 对话框的高度 */
    private int dialogHeight = 0;

    /** 定位信息列表 */
    private List<LocationInfo> locationInfos = new ArrayList<LocationInfo>();

    /** 逆地理编码器 */
    com.amap.api.services.geocoder.b_2 amapGeocoder = null;

    // 百度逆地址解析对象
    GeoCoder baiduGeoCoder = null;

    /** 选中的叶子节点的数据 */
    private ArrayList<Organization> organizations;

    /** 滑动项适配器 */
    private LocationPagerAdapter pagerAdapter;

    /** 动画 */
    private AnimationSet animationSet;

    /** 地图标注中选中项的序号 */
    private int selectedIndex = 0;

    /** 组织机构数据 */
    private OrganizationResult locationResult;

    /** 定位加载任务 */
    private LocationLoader locationLoader;

    /** 刷新任务 */
    private OrganizationTreeLoader refreshLoader;

    /** 轨迹加载任务 */
    private TrajectoryLoader trajectoryLoader;

    /** 组织机构映射 */
    private Map<String, Organization> organizationMap;

    /** 联系人映射 */
    private Map<String, IMFriend> friendMap;

    /** 线程传递信息用 */
    private MessageHandler handler;

    /** 取消对话框 */
    private final DialogHelper.DialogCancelListener cancelListener = new DialogHelper.DialogCancelListener()
    {
        // Runs when the progress dialog is cancelled. Every loader kept in a field is stopped.
        // While firstLoad is still true, which means no location sync message has arrived yet,
        // doBack is also called.
        @Override
        public void onCancel()
        {
            releaseTasks();

            if (firstLoad)
            {
                doBack();
            }
        }
    };

    /** 状态筛选器 */
    private String statusFilter = Constants.REPORT_LOCATION_ALL;

    /** 地图上的按钮 */
    private FrameLayout overlayContainer;

    /**
     * startTime is stamped once in initView, and endTime when the organization tree fails to load.
     * MessageHandler compares their difference with 15000 ms to choose between retrying and
     * showing a notice.
     */
    private long startTime, endTime;

    /** 雇员编号 */
    private String employeeCode = null;

    /** 组织树刷新标志 */
    private boolean refreshing = false;

    /**
     * Day used for trajectory queries, as text in trajectoryDateFormat. It is set to today in
     * initView, by the back button, and by loadOrganizations when empty, and the calendar message
     * replaces it. updateTimeText drops its first five characters when building the label.
     */
    private String lastTrajectoryTime;

    /** 当前显示模式 */
    private int displayMode = Constants.REPORT_STATUS_LOCATION;

    /** 首次加载 */
    private boolean firstLoad = true;

    /**
     * While true, the back button does not finish at once. It posts a check 1500 ms later that
     * finishes only if the flag has been cleared by then.
     */
    private boolean exiting = false;

    /**
     * Person whose trajectory was last requested. Refresh and the calendar message reload the
     * trajectory for it, and after a location load the card for its code is preselected.
     */
    private Organization selectedOrganization;

    private TextView leftButtonView;

    private TextView refreshButtonView;

    private TextView titleView;

    private SimpleDateFormat updateTimeFormat;

    /**
     * Formatted latest update time. updateTimeText writes it from a millisecond value, and the
     * calendar message writes it directly from its third comma-separated field.
     */
    private String updateTimeText;

    /**
     * Pattern comes from a string resource; it formats both today's date and the calendar's
     * millisecond value into lastTrajectoryTime.
     */
    private SimpleDateFormat trajectoryDateFormat;

    private TextView updateTimeView;

    /**
     * Status filter bar. Its red, blue and grey children also show the counts set by
     * updateStatusCounts, and the bar is hidden in trajectory mode.
     */
    private SegmentedRadioGroup segmentGroup;

    /**
     * Owns the location markers for the current filter, the selected marker, and the overlay items
     * that back the gallery cards.
     */
    private LocationOverlayManager markerManager;

    /**
     * Card strip under the map. Positions can exceed the number of cards, so the code maps a
     * position to a card with position modulo the data size.
     */
    private Gallery gallery;

    /**
     * Draws a single person's trajectory; clearMapOverlays clears it together with the markers.
     */
    private TrajectoryOverlay trajectoryOverlay;

    private ImageView zoomInButton;

    private ImageView zoomOutButton;

    private ImageView animationView;

    private Button organizationMenuButton;

    /** 时间过滤对话框 */
    private DatePickerDialog2 filterDialog;

    /**
     * Right-hand title button whose tag holds the mode from setMenuMode. onClick opens the popup
     * menu for tag 0 and the date picker otherwise.
     */
    private TextView calendarButtonView;

    /**
     * 更新时间字符串
     * 
     * @param $last
     *            最近更新时间
     */
    private void updateTimeText(String $last)
    {
        // $last is a millisecond timestamp in text form, parsed with Long.valueOf. In location
        // mode an empty or null value leaves the label as it was. In trajectory mode the label
        // names the day from lastTrajectoryTime without its first five characters, followed by the
        // update time, or by a no-trajectory note when $last is empty or null.
        if (displayMode == Constants.REPORT_STATUS_LOCATION)
        {
            if (!TextUtils.isEmpty($last))
            {
                updateTimeText = updateTimeFormat.format(Long.valueOf($last));
                updateTimeView.setText("最近更新: " + updateTimeText);
            }
        } else
        {
            if (!TextUtils.isEmpty($last))
            {
                updateTimeText = updateTimeFormat.format(Long.valueOf($last));
                updateTimeView.setText(lastTrajectoryTime.substring(5) + "轨迹  " + "最近更新: " + updateTimeText);
            } else
            {
                updateTimeView.setText(lastTrajectoryTime.substring(5) + " 无轨迹");
            }

        }

    }

    /**
     * 计算各组人数
     * 
     * @param $result
     */
    private void countLocations(ArrayList<LocationInfo> $result)
    {
        // Every location whose status is neither blue nor grey counts as red. With a null list all
        // three counts stay zero and locationInfos is kept. Otherwise the list replaces
        // locationInfos under the activity lock, the same lock OrgLoadTask takes when it copies
        // the list.
        int red=0,blue=0,grey=0;
        if ($result!=null){
            synchronized (this)
            {
                locationInfos.clear();
                locationInfos=$result;
            }
            // 计算各组人数
            for (int i = 0; i < $result.size(); i++)
            {
                if (Constants.REPORT_LOCATION_BLUE.equals($result.get(i).getStatus()))
                {
                    blue++;
                } else if (Constants.REPORT_LOCATION_GREY.equals($result.get(i).getStatus()))
                {
                    grey++;
                } else
                {
                    red++;
                }
            }

            // 统计没有返回结果的灰点
            int number = $result.size();
            // People counted by WaringPointDao for today but missing from the result are added to
            // grey. Example: 10 results with 3 blue, 2 grey and 5 red, and a count of 14, give
            // grey = 2 + (14 - 10) = 6. A count of 10 or less adds nothing.
            WaringPointDao dao = new WaringPointDao(this);
            int queryTotalNumber = dao.countTodayPoints();
            if (queryTotalNumber > $result.size())
            {
                grey += queryTotalNumber - number;
            }
        }

        // Also runs for a null list, which sets all three buttons to 0.
        updateStatusCounts(red, blue, grey);
    }

    /**
     * 设置菜单模式
     * 
     * @param $mode
     *            0: 定位；1：轨迹
     */
    private void setMenuMode(int $mode)
    {
        // In location mode the calendar button is hidden and the refresh button keeps a 6 dp right
        // margin. In any other mode the calendar button shows and that margin grows to 36 dp.
        // DensityUtil turns both dp values into pixels for this screen.
        if ($mode == Constants.REPORT_STATUS_LOCATION)
        {
            calendarButtonView.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) refreshButtonView.getLayoutParams();
            params.setMargins(0, 0, DensityUtil.dip2px(this, 6.0f), 0);
            refreshButtonView.setLayoutParams(params);
        } else
        {
            calendarButtonView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) refreshButtonView.getLayoutParams();
            params.setMargins(0, 0, DensityUtil.dip2px(this, 36.0f), 0);
            refreshButtonView.setLayoutParams(params);
        }

        // onClick reads this tag to choose between the popup menu and the date picker.
        calendarButtonView.setTag($mode);
    }

    /**
     * Posts $event.b().a() to the handler as message 10003, which MessageHandler casts to String
     * and passes to markerManager.updateAddress. Nothing is posted while handler is null.
     */
    @Override
    public void a(com.amap.api.services.geocoder.d $event, int $arg1)
    {
        if (handler != null)
        {
            Message message = new Message();
            message.what = 10003;
            message.obj = $event.b().a();
            handler.sendMessage(message);
        }
    }

    @Override
    public void a(com.amap.api.services.geocoder.a_2 $result, int $motion)
    {
    }

    /**
     * Only reverseGeoCode is ever requested from baiduGeoCoder, so this forward-geocode callback
     * has nothing to handle.
     */
    @Override
    public void onGetGeoCodeResult(GeoCodeResult $geocodeResult)
    {
    }

    /**
     * 反向地址解析
     */
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult $result)
    {
        // Answers requests made by reverseGeocodeLocation. Success posts the address text as
        // message 10003. A null result or any error posts 10012 with no object, so MessageHandler
        // hands null to updateAddress. Posting the result means the marker is updated on the main
        // thread, where the handler was created.
        if (null != $result && $result.error == SearchResult.ERRORNO.NO_ERROR)
        {
            if (handler != null)
            {
                Message message = new Message();
                message.what = 10003;
                message.obj = $result.getAddress();
                handler.sendMessage(message);
            }
        } else
        {
            if (handler != null)
            {
                handler.sendEmptyMessage(10012);
            }

        }
    }

    /**
     * 停止任务
     */
    private void releaseTasks()
    {
        // Stops each loader kept in a field and nulls the field, so a second call skips it.
        // Loaders that were started without being stored are not reached: the one in
        // onOrganizationsConfirmed, the retry on a tree error, and a location loader started while
        // refreshing.
        if (locationLoader != null)
        {
            locationLoader.stop();
            locationLoader = null;
        }

        if (refreshLoader != null)
        {
            refreshLoader.stop();
            refreshLoader = null;
        }

        if (trajectoryLoader != null)
        {
            trajectoryLoader.stop();
            trajectoryLoader = null;
        }
    }

    /**
     * 查询该位置信息对应人员的轨迹
     * 
     * @param $item
     *            位置信息
     */
    private void openOrganizationDetail(LocationInfo $item)
    {
        // Looks up the location's person code in OrganizationDao. With no matching organization
        // nothing happens and no progress is shown. Otherwise the trajectory for that person is
        // loaded through onTrajectoryClick.
        OrganizationDao dao = new OrganizationDao(context);
        Organization organization = dao.findByCode($item.getCode());
        if (organization != null)
        {
            onTrajectoryClick(organization);
        }
    }

    /**
     * requestWindowFeature must run before any content is set, so it comes before super.onCreate.
     * The handler is created first as well, because initView hands it to the map view and both
     * overlay managers.
     */
    @Override
    public void onCreate(Bundle $savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        handler = new MessageHandler(this);

        super.onCreate($savedInstanceState);

        // The progress dialog stays until a result message dismisses it or the user cancels, which
        // runs cancelListener.
        createProgress("温馨提示", "正在刷新数据");

        // updateStatusCounts does nothing while segmentGroup is still null, so the counts from the
        // intent show only if initView has already run.
        initStatusCounts();
    }

    /**
     * 从启动参数读取各组人数
     */
    private void initStatusCounts()
    {
        // Missing extras default to 0; for example, an intent carrying only red = 5 shows 5, 0 and
        // 0.
        Intent data = getIntent();
        if (data != null)
        {
            int red = data.getIntExtra("red", 0);
            int blue = data.getIntExtra("blue", 0);
            int grey = data.getIntExtra("grey", 0);
            updateStatusCounts(red, blue, grey);
        }
    }

    /**
     * 更新灰点，蓝点，红点数量
     * 
     * @param red
     * @param blue
     * @param grey
     */
    private void updateStatusCounts(int red, int blue, int grey)
    {
        // Buttons are matched by id, so their order in the layout does not matter. Every child
        // must be a CenteredRadioImageButton because each one is cast, and the all button gets no
        // number.
        if (segmentGroup != null)
        {
            for (int i = 0; i < segmentGroup.getChildCount(); i++)
            {
                CenteredRadioImageButton button = (CenteredRadioImageButton) segmentGroup.getChildAt(i);
                if (button.getId() == R.id.button_red)
                {
                    button.setText(red + "");
                } else if (button.getId() == R.id.button_blue)
                {
                    button.setText(blue + "");
                } else if (button.getId() == R.id.button_grey)
                {
                    button.setText(grey + "");
                }
            }

            segmentGroup.invalidate();
        }
    }

    /**
     * Shows the shared DialogHelper progress dialog with cancelListener and makes it cancelable,
     * so cancelling it stops the stored loaders.
     */
    @Override
    public void createProgress(String $title, String $description)
    {

        DialogHelper.getInstance(this).showProgress($title, $description, cancelListener);

        DialogHelper.getInstance(this).setCancelable(true);

        return;

    }

    /** Closes the progress that createProgress showed through DialogHelper. */
    @Override
    public void dissmissProgress()
    {
        DialogHelper.getInstance(this).dismissProgress();
    }

    /**
     * The map view is paused before the base class pauses, and onResume likewise resumes it before
     * super.onResume. The null check covers calls made before the view has been found.
     */
    @Override
    protected void onPause()
    {
        if (mapView != null)
        {
            mapView.pauseMap();
        }

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        if (mapView != null)
        {
            mapView.resumeMap();
        }

        super.onResume();
    }

    /**
     * Overlays are cleared before the map is destroyed, because clearMapOverlays still calls into
     * mapView. Removing all callbacks and messages drops pending results and the delayed finish
     * posted by the back button.
     */
    @Override
    protected void onDestroy()
    {
        // 清除所有叠加信息
        if (mapView != null)
        {
            clearMapOverlays();

            mapView.destroyMap();
        }

        animationView.clearAnimation();

        if (baiduGeoCoder != null)
        {
            baiduGeoCoder.destroy();
        }

        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * 创建组织机构和员工的映射,方便轨迹查询
     */
    private void buildOrganizationMap()
    {
        // Maps person code to Organization, for the first group of locationResult only. A null
        // result or a null group list leaves organizationMap as it was. When two entries share a
        // code, the first is kept and the later one is only logged.
        if (locationResult != null)
        {
            ArrayList<ArrayList<Organization>> tempList = locationResult.getGroups();
            if (tempList == null)
            {
                return;
            }
            List<Organization> tempOrgs = tempList.get(0);

            if (tempOrgs != null)
            {
                if (organizationMap == null)
                {
                    organizationMap = new HashMap<String, Organization>();
                } else
                {
                    organizationMap.clear();
                }
                for (Organization tempOrganization : tempOrgs)
                {
                    // 映射中已经有该code的项目则输出错误日志
                    if (organizationMap.containsKey(tempOrganization.getCode()))
                    {
                        Logger.info("LocationActivityEx", "code重复的员工:" + tempOrganization.toString());
                    } else
                    {
                        // 加入到映射中
                        organizationMap.put(tempOrganization.getCode(), tempOrganization);
                    }
                }
            }
        }
    }

    /**
     * 创建联系人映射
     */
    private void buildFriendMap()
    {
        // Built once and then reused, so contacts that SOSApplication gains later are not seen
        // here. Friends without a user code are skipped, and when two friends share a code the
        // later one in iteration order wins.
        if (friendMap == null)
        {
            friendMap = new HashMap<String, IMFriend>();
            for (IMFriend friend : SOSApplication.getInstance().getAllFriends().values())
            {
                String userCode = friend.getUserCode();
                if (userCode != null)
                {
                    friendMap.put(userCode, friend);
                }
            }
        }
    }

    /**
     * 打开人员选择列表
     */
    private void loadOrganizations()
    {
        // Defaults the trajectory day to today, then runs OrgLoadTask. That task shows progress,
        // builds the filtered contact list and opens the picker, whose choice comes back in
        // onActivityResult under request code 2.
        if (lastTrajectoryTime == null || "".equals(lastTrajectoryTime))
        {
            lastTrajectoryTime = trajectoryDateFormat.format(new Date());
        }
        new OrgLoadTask(this).execute();
    }

    /**
     * 清除地图覆盖物
     */
    private void clearMapOverlays()
    {
        // Clears the trajectory, the markers, the selected marker and the map itself. Any
        // exception is printed and not rethrown, but the steps after the failing one are skipped.
        try
        {
            trajectoryOverlay.clearOverlays();
            markerManager.clearAll();
            markerManager.selectedMarker = null;
            mapView.clearMap();
        } catch (Exception $e)
        {
            $e.printStackTrace();
        }
    }

    /**
     * 显示错误对话框
     * 
     * @param $content
     *            内容
     */
    private void showErrorDialog(String $content)
    {
        DialogHelper.getInstance(this).showMessageDialog("提示", $content, "确定", new DialogHelper.DialogButtonListener()
        {
            @Override
            public void onDialogBottonButtonClick()
            {
            }
        });
    }

    /**
     * Switches back to location mode for one person: zoom, title, menu mode and filter bar are
     * reset, and organizations becomes a one-item list. The loader is kept in locationLoader, so
     * cancelling the progress stops it.
     */
    @Override
    public void onStaffClick(Organization $item)
    {
        displayMode = Constants.REPORT_STATUS_LOCATION;
        mapView.setZoom(20.0F);

        titleView.setText(getResources().getString(R.string.report_real_location));
        setMenuMode(displayMode);

        segmentGroup.setVisibility(View.VISIBLE);

        ArrayList<Organization> organizations = new ArrayList<Organization>();
        organizations.add($item);

        this.organizations = organizations;

        createProgress("温馨提示", "正在刷新数据");

        locationLoader = new LocationLoader(this, handler, organizations, false);

        locationLoader.start();
    }

    /**
     * Remembers the person so that refresh and the calendar can reload the trajectory, then loads
     * it for lastTrajectoryTime. The screen switches to trajectory mode only when a trajectory
     * message carrying data arrives; a null trajectory leaves the current mode.
     */
    @Override
    public void onTrajectoryClick(Organization $item)
    {
        createProgress("温馨提示", "正在刷新数据");

        selectedOrganization = $item;

        trajectoryLoader = new TrajectoryLoader(this, handler, $item.getCode(), $item.getName(), lastTrajectoryTime,
                true);

        trajectoryLoader.start();
    }

    /**
     * Applies the same reset as onStaffClick, but for a list of people. The loader here is not
     * stored in locationLoader, so cancelling the progress does not stop it. The back button and
     * the picker result also use this method to return from trajectory mode with the current
     * organizations.
     */
    @Override
    public void onOrganizationsConfirmed(ArrayList<Organization> $organizations)
    {
        displayMode = Constants.REPORT_STATUS_LOCATION;
        mapView.setZoom(20.0F);

        displayMode = Constants.REPORT_STATUS_LOCATION;
        titleView.setText(getResources().getString(R.string.report_real_location));
        setMenuMode(displayMode);

        segmentGroup.setVisibility(View.VISIBLE);

        organizations = $organizations;

        createProgress("温馨提示", "正在刷新数据");

        new LocationLoader(this, handler, $organizations, false).start();
    }

    /**
     * Each status button sets statusFilter and rebuilds the markers for it, after the previous
     * selection is dropped. With several items the gallery jumps to the largest multiple of the
     * item count not above 1073741823, which maps back to card 0. Example: with 4 items,
     * 1073741823 % 4 = 3, so the position is 1073741820, and 1073741820 % 4 = 0.
     */
    @Override
    @Instrumented
    public void onCheckedChanged(RadioGroup $group, int $checkedId)
    {
        VdsAgent.onCheckedChanged(this, $group, $checkedId);
        if ($group == segmentGroup)
        {
            markerManager.selectedMarker = null;
            mapView.setZoom(20.0F);

            if ($checkedId == R.id.button_all)
            {
                UserTrackLogger.logEvent("qb");
                statusFilter = Constants.REPORT_LOCATION_ALL;
            } else if ($checkedId == R.id.button_red)
            {
                UserTrackLogger.logEvent("rd");
                statusFilter = Constants.REPORT_LOCATION_RED;
            } else if ($checkedId == R.id.button_blue)
            {
                UserTrackLogger.logEvent("ld");
                statusFilter = Constants.REPORT_LOCATION_BLUE;
            } else if ($checkedId == R.id.button_grey)
            {
                UserTrackLogger.logEvent("hd");
                statusFilter = Constants.REPORT_LOCATION_GREY;
            }

            markerManager.refreshOverlays(statusFilter);

            // When no item matches the filter, the cards are hidden and the adapter keeps its
            // previous data.
            if (markerManager.getOverlayItems().size() != 0)
            {
                gallery.setVisibility(View.VISIBLE);
                pagerAdapter.setData(markerManager.getOverlayItems());
                if (markerManager.getOverlayItems().size() == 1)
                {
                    gallery.setSelection(0);
                    markerManager.selectItem(0);
                } else
                {
                    gallery.setSelection(1073741823 - 1073741823 % markerManager.getOverlayItems().size());
                    markerManager.selectItem(0);
                }
            } else
            {
                gallery.setVisibility(View.GONE);
            }

        }
    }

    /**
     * 弹出菜单
     * 
     * @param $anchorView
     */
    private void showMenu(View $anchorView)
    {
        // Popup anchored below the menu button. Its two entries start GPSCollectChartActivity and
        // GrayChatActivity, and each entry dismisses the popup after starting its screen.
        final View contentView = getLayoutInflater().inflate(R.layout.location_menu, null);
        final PopupWindow popupWindow = new PopupWindow(contentView, RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        popupWindow.setFocusable(true);

        // A background drawable together with outside touch lets a tap outside the popup close it.
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(true);

        contentView.findViewById(R.id.location_summary_ll).setOnClickListener(new View.OnClickListener()
        {
            @Override
            @Instrumented
            public void onClick(View v)
            {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent(LocationActivityEx.this, GPSCollectChartActivity.class);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });

        contentView.findViewById(R.id.grey_point_rank_ll).setOnClickListener(new View.OnClickListener()
        {
            @Override
            @Instrumented
            public void onClick(View v)
            {
                VdsAgent.onClick(this, v);

                Intent intent = new Intent(LocationActivityEx.this, GrayChatActivity.class);
                startActivity(intent);
                popupWindow.dismiss();

            }
        });

        if (popupWindow instanceof PopupWindow)
        {
            VdsAgent.showAsDropDown(popupWindow, $anchorView);
        } else
        {
            popupWindow.showAsDropDown($anchorView);
        }
    }

    @Override
    @Instrumented
    public void onClick(View $v)
    {
        VdsAgent.onClick(this, $v);

        switch ($v.getId())
        {
            // Both zoom buttons are passed along; message 103 also sets their enabled states.
            case R.id.btn_zoom_out:
                mapView.zoomOut(zoomInButton, zoomOutButton);
                break;
            case R.id.btn_zoom_in:
                mapView.zoomIn(zoomInButton, zoomOutButton);
                break;
            case R.id.top_left_imgBtn:
                UserTrackLogger.logEvent("fh");
                // In location mode, back leaves the screen. In trajectory mode it resets the day
                // and the date picker to today and reloads locations for the current
                // organizations, which returns the screen to location mode.
                if (displayMode == Constants.REPORT_STATUS_LOCATION)
                {
                    // When exiting is set, finishing is deferred by 1500 ms and then happens only
                    // if exiting was cleared in the meantime.
                    if (exiting)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (!exiting)
                                {
                                    finish();
                                }

                            }
                        }, 1500);
                    } else
                    {
                        finish();
                    }
                } else
                {
                    Date currentDate = new Date();
                    lastTrajectoryTime = trajectoryDateFormat.format(currentDate);
                    DatePickerDialog2.setSelectedDate(Calendar.getInstance());
                    onOrganizationsConfirmed(organizations);
                }

                break;
            case R.id.top_right_btn_refesh:
                UserTrackLogger.logEvent("sx");
                // Without a network only an error dialog shows. In location mode the organization
                // tree is reloaded with the loader's last flag set to true. In trajectory mode the
                // cards are hidden and the selected person's trajectory is reloaded for
                // lastTrajectoryTime.
                if (DeviceUtil.isNetworkAvailable())
                {
                    createProgress("温馨提示", "正在刷新数据");
                    if (displayMode == Constants.REPORT_STATUS_LOCATION)
                    {
                        mapView.setZoom(20.0F);
                        refreshLoader = new OrganizationTreeLoader(this, handler, employeeCode, true);
                        refreshLoader.start();
                    }
                    if (displayMode == Constants.REPORT_STATUS_TRAJECTORY)
                    // 轨迹刷新
                    {
                        gallery.setVisibility(View.GONE);
                        if (organizations != null && organizations.size() > 0 && selectedOrganization != null)
                        {
                            trajectoryLoader = new TrajectoryLoader(this, handler, selectedOrganization.getCode(),
                                    selectedOrganization.getName(), lastTrajectoryTime, true);
                            trajectoryLoader.start();
                        }
                    }

                } else
                {
                    showErrorDialog(getResources().getString(R.string.report_service_no_internetconnect));
                }
                break;
            case R.id.imageview_organization_menu:
                UserTrackLogger.logEvent("ry");
                loadOrganizations();
                break;
            case R.id.btn_menu_or_calendar:
                // Tag 0 opens the popup menu. Any other tag builds a date picker with the handler
                // and the square size that message 100 computed, and closing that picker clears
                // the map.
                if (((Integer) $v.getTag()).equals(0))
                {
                    showMenu($v);

                } else
                {
                    filterDialog = new DatePickerDialog2(this, handler, dialogWidth, dialogHeight);

                    filterDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            mapView.clearMap();
                        }
                    });

                    filterDialog.show();
                }

                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int $keyCode, KeyEvent $event)
    {
        boolean result = false;
        // Back is routed through the title's back button, so the key and the button share one
        // path, including the return from trajectory mode. The key is then reported as handled.
        if ($keyCode == KeyEvent.KEYCODE_BACK)
        {
            leftButtonView.performClick();
            result = true;
        } else
        {
            result = super.onKeyDown($keyCode, $event);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int $requestCode, int $resultCode, Intent data)
    {
        // REQ_ORGANIZATION_CODE results keep their data under a different extra for each result
        // code. MLOCATION holds a list of people to locate, LOCATION holds one person to locate,
        // and TRAJECTORY holds one person whose trajectory is shown.
        super.onActivityResult($requestCode, $resultCode, data);
        switch ($requestCode)
        {
            case Constants.REQ_ORGANIZATION_CODE:
                switch ($resultCode)
                {
                    case Constants.RES_ORGANIZATION_MLOCATION_CODE:
                        ArrayList<Organization> organizations = data
                                .getParcelableArrayListExtra("MLOCATION");
                        onOrganizationsConfirmed(organizations);
                        break;
                    case Constants.RES_ORGANIZATION_LOCATION_CODE:
                        Organization org = data.getParcelableExtra("LOCATION");
                        onStaffClick(org);
                        break;
                    case Constants.RES_ORGANIZATION_TRAJECTORY_CODE:
                        onTrajectoryClick((Organization) data.getParcelableExtra("TRAJECTORY"));
                        break;
                    default:
                        break;
                }
                break;

            // 联系人列表选人返回(只选了一个人，取第一个)
            case 2:
                // Request code 2 is the picker that OrgLoadTask starts. Only a result with exactly
                // one id is used. The id is resolved to a friend and then to a user code, and a
                // missing link at any step ends without a message.
                if ($resultCode == RESULT_OK)
                {
                    ArrayList<String> idList = data
                            .getStringArrayListExtra("idList");
                    if (idList != null && idList.size() == 1)
                    {
                        String id = idList.get(0);
                        IMFriend friend = SOSApplication.getInstance().getAllFriends().get(id);
                        if (friend != null)
                        {
                            String userCode = friend.getUserCode();
                            if (userCode != null)
                            {
                                if (displayMode == Constants.REPORT_STATUS_LOCATION)
                                {
                                    // 显示选中人员
                                    segmentGroup.check(R.id.button_all);
                                    // Checking the all button just above leaves the markers built
                                    // for every status, so the index is searched over everyone. A
                                    // result of -1 means this code has no location, and only a
                                    // toast is shown.
                                    int idx = markerManager.indexOfCodeOrNegative(userCode);
                                    if (idx == -1)
                                    {
                                        Toast toast = Toast.makeText(this, "没有对应的定位信息,请刷新", Toast.LENGTH_SHORT);
                                        if (!(toast instanceof Toast))
                                        {
                                            toast.show();
                                        } else
                                        {
                                            VdsAgent.showToast(toast);
                                        }
                                    } else
                                    {
                                        gallery.setSelection(idx);
                                        markerManager.selectItem(idx);
                                    }
                                } else
                                {
                                    // 显示对应员工的轨迹
                                    selectedOrganization = organizationMap.get(userCode);
                                    // OrgLoadTask filled organizationMap before the picker opened.
                                    // On a match, the day resets to today and locations for the
                                    // current organizations are loaded, which returns the screen
                                    // to location mode. selectedOrganization stays set, so that
                                    // person's card is preselected when the locations arrive.
                                    if (selectedOrganization != null)
                                    {
                                        Date currentDate = new Date();
                                        lastTrajectoryTime = trajectoryDateFormat.format(currentDate);
                                        DatePickerDialog2.setSelectedDate(Calendar.getInstance());

                                        onOrganizationsConfirmed(organizations);

                                    }
                                }
                            }
                        }
                    }
                }
                break;
        }

    }

    @Override
    public void initData()
    {
    }

    /**
     * 初始化动画
     */
    private void initAnimation()
    {
        // A vertical bounce that moves from 10 px below to 20 px above the start over 250 ms. It
        // repeats 4 times in reverse, giving 5 passes and 1250 ms in all. Message 107 cancels the
        // set.
        animationSet = new AnimationSet(true);
        TranslateAnimation translate = new TranslateAnimation(0, 0, 10, -20);
        translate.setDuration(250);
        translate.setRepeatCount(4);
        translate.setRepeatMode(Animation.REVERSE);
        animationSet.addAnimation(translate);
    }

    @Override
    public void initView()
    {
        // Creates amapGeocoder and the Baidu GeoCoder, with this activity registered as the Baidu
        // result listener.
        amapGeocoder = new com.amap.api.services.geocoder.b_2(this);
        amapGeocoder.a(this);
        // 百度地图逆地址解析初始化
        baiduGeoCoder = GeoCoder.newInstance();
        baiduGeoCoder.setOnGetGeoCodeResultListener(this);

        zoomOutButton = (ImageView) findViewById(R.id.btn_zoom_out);
        zoomOutButton.setOnClickListener(this);

        zoomInButton = (ImageView) findViewById(R.id.btn_zoom_in);
        zoomInButton.setOnClickListener(this);

        // 显示引导页
        new GuideHelper().showGuide(this, "guide23", 23, 0);

        animationView = (ImageView) findViewById(R.id.imageview_animation);

        overlayContainer = (FrameLayout) findViewById(R.id.llcontainter);

        initAnimation();

        // Every OrganizationTreeLoader started on this screen is given this employee code.
        employeeCode = PreferenceHelper.getInstance(getApplicationContext()).getString("employeeCode");

        // Reference point for the 15 s retry window applied to organization tree errors in
        // MessageHandler.
        startTime = System.currentTimeMillis();

        mapView = (TalnodexMapView) findViewById(R.id.bmapView);
        mapView.setZoomHandler(handler);
        mapView.setZoom(20.0F);

        updateTimeFormat = new SimpleDateFormat(getString(R.string.report_location_update_date_format));
        trajectoryDateFormat = new SimpleDateFormat(
                getString(R.string.report_trajectory_request_date_format));

        gallery = (Gallery) findViewById(R.id.view_pager);

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            @Instrumented
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                VdsAgent.onItemSelected(this, parent, view, position, id);
                // Maps the gallery position to a card with modulo, requests an address if that
                // card's location has none yet, and selects the matching marker. Example: 3 cards
                // and position 7 give card 1.
                if (pagerAdapter.getData().size() == 0)
                {
                    gallery.setVisibility(View.GONE);
                } else
                {
                    int index = position % pagerAdapter.getData().size();
                    LocationInfo info = pagerAdapter.getData().get(index).getInfo();
                    // 标注地址和经纬度
                    if (null != info)
                    {
                        requestAddress(info);
                    }
                    markerManager.selectItem(position % pagerAdapter.getData().size());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        Date currentDate = new Date();

        lastTrajectoryTime = trajectoryDateFormat.format(currentDate);
        // 标题
        titleView = (TextView) findViewById(R.id.top_activity_name);

        // 右侧刷新按钮
        refreshButtonView = (TextView) findViewById(R.id.top_right_btn_refesh);
        refreshButtonView.setOnClickListener(this);

        // 右侧日期选择按钮
        calendarButtonView = (TextView) findViewById(R.id.btn_menu_or_calendar);
        calendarButtonView.setOnClickListener(this);

        // 右侧menu菜单
        setMenuMode(Constants.REPORT_STATUS_LOCATION);

        // 返回按钮
        leftButtonView = (TextView) findViewById(R.id.top_left_imgBtn);
        leftButtonView.setOnClickListener(this);

        // 组织机构通讯录按钮
        organizationMenuButton = (Button) findViewById(R.id.imageview_organization_menu);
        organizationMenuButton.setOnClickListener(this);

        // Both overlay managers draw on mapView and are given the handler.
        markerManager = new LocationOverlayManager(this, mapView, handler);

        trajectoryOverlay = new TrajectoryOverlay(this, mapView, handler);

        titleView.setText(getString(R.string.report_real_location));

        updateTimeView = (TextView) findViewById(R.id.tv_update_time);

        segmentGroup = (SegmentedRadioGroup) findViewById(R.id.segment_img);
        segmentGroup.setOnCheckedChangeListener(this);

        // DatePickerDialog2 keeps its selected date at class level, since setSelectedDate is also
        // called statically here, so that state is reset when the screen is built.
        DatePickerDialog2.reset();

    }

    @Override
    public int getLayout()
    {
        return R.layout.activity_report_locationex;
    }

    @Override
    public void onTrackClick(LocationInfo $item)
    {
        // The card's track button loads that person's trajectory through the OrganizationDao
        // lookup.
        openOrganizationDetail($item);
    }

    /**
     * 打开员工的联系人详情界面
     */
    @Override
    public void onDetailClick(LocationInfo $item)
    {
        // Resolves the card's person code to a contact through friendMap, which is built on first
        // use. An unknown code shows a toast, and a contact without a login id does nothing. The
        // login id is passed to ContactInfoActivity as im_contact_id.
        buildFriendMap();
        String userCode = $item.getCode();
        if (userCode != null)
        {
            IMFriend friend = friendMap.get(userCode);
            if (friend == null)
            {
                Toast toast=Toast.makeText(this, "未获取到该人员详情", Toast.LENGTH_SHORT);
                if(!(toast instanceof Toast)){
                    toast.show();
                }else{
                    VdsAgent.showToast(toast);
                }
            } else
            {
                String id = friend.getLoginId();
                if (id != null)
                {
                    Intent intent = new Intent(this, ContactInfoActivity.class);
                    intent.putExtra("im_contact_id", id);
                    Logger.info("LocationActivityEx", "id:" + id);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * 逆地址解析(百度地图)
     * 
     * @param $record
     *            定位数据
     */
    private void reverseGeocodeLocation(LocationInfo $record)
    {
        // Coordinate text is read as longitude,latitude. Text that does not split into exactly two
        // parts is ignored, and non-numeric parts throw NumberFormatException. The pair goes
        // through CoordinateConverter.convert, latitude first, and then
        // BaiduMapRenderer.gcjEncrypt. The first converted value is used as latitude and the
        // second as longitude for the request, whose answer arrives in onGetReverseGeoCodeResult.
        String[] locations = $record.getCoordinate().split(",");
        if (locations.length == 2)
        {
            double lon = Double.valueOf(locations[0]);
            double lat = Double.valueOf(locations[1]);

            double[] position = CoordinateConverter.convert(lat, lon);

            double[] mapLonlat = BaiduMapRenderer.gcjEncrypt(position[0], position[1]);
            Point point = new Point(0, 0);
            point.set((int) (mapLonlat[1] * 100000), (int) (mapLonlat[0] * 100000));
            baiduGeoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(mapLonlat[0], mapLonlat[1])));

        }

    }

    /**
     * 逆地址解析定位(经纬度需要转为百度坐标系)
     */
    public void requestAddress(LocationInfo $record)
    {
        // Only locations that have no address yet are geocoded, so a card that already has an
        // address sends no request. This method is called from the gallery listener and from
        // message 101.
        if ($record != null)
        {
            String tempAddress = $record.getAddress();

            if (TextUtils.isEmpty(tempAddress))
            {
                // 标识该条定位数据还没有得到过地址描述
                $record.setAddressState(0);

                reverseGeocodeLocation($record);

            }
        }
    }

    /**
     * 线程传递消息用
     * 
     */
    static class MessageHandler extends Handler
    {
        /**
         * Holds the activity weakly, so queued messages do not keep a finished screen in memory.
         * Every message is dropped once the activity is gone or finishing.
         */
        private WeakReference<LocationActivityEx> activityRef;

        public MessageHandler(LocationActivityEx $activity)
        {
            activityRef = new WeakReference<LocationActivityEx>($activity);
        }

        @Override
        public void handleMessage(Message $msg)
        {
            System.out.println("LocationActivityEx = " + $msg);

            LocationActivityEx activity = activityRef.get();
            if (activity == null || activity.isFinishing())
            {
                return;
            }

            switch ($msg.what)
            {
                // On failure only a toast shows. On success, control falls through to the next
                // case, which treats obj as the OrganizationResult.
                case Constants.REPORT_ORGANIZATION_SYNC_MSG:
                    if ($msg.arg1 != Constants.SYNCHRONIZED_SUCCESS)
                    {
                        Toast toast=Toast.makeText(activity, "网络信号差，请稍后再试", Toast.LENGTH_SHORT);
                        if(!(toast instanceof Toast)){
                            toast.show();
                        }else{
                            VdsAgent.showToast(toast);
                        }

                        break;
                    }
                case Constants.REPORT_ORGANIZATION_MSG:

                    // Keeps the tree and uses its first group as the current organizations. The
                    // location loader's last flag is the inverse of refreshing, and the loader is
                    // stored for cancellation only when not refreshing. An empty group list starts
                    // nothing.
                    activity.locationResult = (OrganizationResult) $msg.obj;
                    // 第一层的子结点覆盖物加到地图上
                    if (activity.locationResult.getGroups().size() != 0)
                    {
                        activity.organizations = activity.locationResult.getGroups().get(0);
                        LocationLoader locationLoader = new LocationLoader(activity,
                                activity.handler, activity.locationResult.getGroups().get(0),
                                activity.refreshing ? false : true);

                        locationLoader.start();
                        if (!activity.refreshing)
                        {
                            activity.locationLoader = locationLoader;
                        }
                    }
                    break;
                case Constants.REPORT_ORGANIZATION_ERR_MSG:
                    // An error within 15000 ms of startTime retries the tree load; a later one
                    // shows a notice. Example: a failure 9000 ms after initView retries, and a
                    // failure after 16000 ms gives up. The progress dialog is dismissed in both
                    // cases.
                    activity.endTime = System.currentTimeMillis();
                    activity.dissmissProgress();
                    if (activity.endTime - activity.startTime > 15000L)
                    {
                        DialogHelper.getInstance(activity).showNoticeDialog("提示", "尚未获得定位数据，请稍候重试。", "确定",
                                new DialogHelper.DialogButtonListener()
                                {
                                    @Override
                                    public void onDialogBottonButtonClick()
                                    {
                                    }
                                });
                    } else
                    {
                        new OrganizationTreeLoader(activity, activity.handler, activity.employeeCode, false).start();
                    }
                    break;
                case Constants.REPORT_LOCATION_MSG:
                    activity.dissmissProgress();

                    // A null or empty list clears the map, resets the counts and returns before
                    // the update time is refreshed.
                    ArrayList<LocationInfo> locations = (ArrayList<LocationInfo>) $msg.obj;

                    // 计算各组人数
                    if (locations == null || locations.size() == 0)
                    {
                        activity.clearMapOverlays();
                        activity.countLocations(locations);
                        Toast toast=Toast.makeText(activity, "没有对应的定位信息,请刷新", Toast.LENGTH_SHORT);
                        if(!(toast instanceof Toast)){
                            toast.show();
                        }else{
                            VdsAgent.showToast(toast);
                        }
                        return;
                    }

                    if (locations.size() != 0)
                    {
                        activity.clearMapOverlays();

                        // Markers are rebuilt for the current filter, and a new adapter wraps the
                        // same overlay list. Checking the all button can then rebuild the markers
                        // for every status through onCheckedChanged. The card for
                        // selectedOrganization's code is preselected when a person is selected,
                        // and the first card otherwise.
                        activity.markerManager.setLocations(locations,
                                activity.statusFilter);
                                
                        activity.pagerAdapter = new LocationPagerAdapter(activity,
                                activity.getLayoutInflater(), activity.markerManager.getOverlayItems());

                        activity.pagerAdapter.setClickListener(activity);

                        activity.gallery.setAdapter(activity.pagerAdapter);

                        activity.gallery.setVisibility(View.VISIBLE);
                        // 选中全部
                        activity.segmentGroup.check(R.id.button_all);
                        // 选中特定的人
                        if (activity.selectedOrganization != null)
                        {
                            int idx = activity.markerManager
                                    .indexOfCode(activity.selectedOrganization.getCode());
                            activity.gallery.setSelection(idx);
                        } else
                        {
                            activity.gallery.setSelection(0);
                        }
                        // 计算各组人数
                        activity.countLocations(locations);
                    } else
                    {
                        activity.gallery.setVisibility(View.GONE);
                    }
                    // 更新最近一次定位时间
                    String time = new LocationFetcher(activity).getLastUpdateTime();

                    activity.updateTimeText(time);
                    break;
                case Constants.REPORT_LOCATION_SYNC_MSG:
                    // From now on, cancelling the progress no longer calls doBack. Unlike the
                    // organization sync case, a failed sync here still goes on to show whatever
                    // list the message carries.
                    activity.firstLoad = false;
                    activity.dissmissProgress();
                    if ($msg.arg1 != Constants.SYNCHRONIZED_SUCCESS)
                    {
                        Toast toast=Toast.makeText(activity, "网络信号差，请稍后再试", Toast.LENGTH_SHORT);
                        if(!(toast instanceof Toast)){
                            toast.show();
                        }else{
                            VdsAgent.showToast(toast);
                        }
                    }
                    locations = (ArrayList<LocationInfo>) $msg.obj;

                    if (locations == null || locations.size() == 0)
                    {
                        activity.clearMapOverlays();
                        activity.countLocations(locations);
                        Toast toast=Toast.makeText(activity, "没有对应的定位信息,请刷新", Toast.LENGTH_SHORT);
                        if(!(toast instanceof Toast)){
                            toast.show();
                        }else{
                            VdsAgent.showToast(toast);
                        }
                        return;
                    }

                    if (locations.size() != 0)
                    {
                        activity.clearMapOverlays();

                        activity.markerManager.setLocations(locations,
                                activity.statusFilter);
                        activity.pagerAdapter = new LocationPagerAdapter(activity,
                                activity.getLayoutInflater(), activity.markerManager.getOverlayItems());

                        activity.pagerAdapter.setClickListener(activity);

                        activity.gallery.setAdapter(activity.pagerAdapter);

                        // 选中全部
                        activity.segmentGroup.check(R.id.button_all);

                        activity.gallery.setVisibility(View.VISIBLE);
                        // 选中特定的人
                        if (activity.selectedOrganization != null)
                        {
                            int idx = activity.markerManager
                                    .indexOfCode(activity.selectedOrganization.getCode());
                            activity.gallery.setSelection(idx);
                        } else
                        {
                            activity.gallery.setSelection(0);
                        }
                        // 计算各组人数
                        activity.countLocations(locations);
                    } else
                    {
                        activity.gallery.setVisibility(View.GONE);
                    }

                    // 更新最近一次定位时间
                    time = new LocationFetcher(activity).getLastUpdateTime();
                    activity.updateTimeText(time);

                    break;
                case Constants.REPORT_TRAJECTORY_MSG:
                    activity.dissmissProgress();

                    // A null trajectory leaves the mode unchanged, shows the cards again and
                    // refreshes the label without a time, which in location mode leaves the label
                    // as it was. Otherwise the screen switches to trajectory mode: the calendar
                    // button shows, the filter bar and cards are hidden, the title changes, and
                    // the path is drawn over a cleared map.
                    TrajectoryInfo info = (TrajectoryInfo) $msg.obj;

                    if (info == null)
                    {
                        Toast toast=Toast.makeText(activity, "没有对应的轨迹信息,请刷新", Toast.LENGTH_SHORT);
                        if(!(toast instanceof Toast)){
                            toast.show();
                        }else{
                            VdsAgent.showToast(toast);
                        }

                        activity.gallery.setVisibility(View.VISIBLE);
                        activity.updateTimeText((String) null);
                        return;
                    }

                    activity.mapView.setZoom(20.0F);
                    activity.displayMode = Constants.REPORT_STATUS_TRAJECTORY;
                    activity.setMenuMode(activity.displayMode);
                    activity.segmentGroup.setVisibility(View.INVISIBLE);
                    activity.titleView.setText(activity.getResources().getString(
                                    R.string.report_trajectory_quary));

                    activity.clearMapOverlays();
                    activity.gallery.setVisibility(View.GONE);
                    activity.trajectoryOverlay.drawTrajectory(info);
                    activity.updateTimeText(info.getLastTime());

                    break;
                case Constants.REPORT_TRAJECTORY_SYNC_MSG:
                    activity.dissmissProgress();

                    // Performs the same switch as the case above, with two differences. A failed
                    // sync returns right after its toast without looking at the data, and a null
                    // trajectory does not bring the cards back.
                    info = (TrajectoryInfo) $msg.obj;

                    if ($msg.arg1 != Constants.SYNCHRONIZED_SUCCESS)
                    {
                        Toast toast=Toast.makeText(activity, "网络信号差，请稍后再试", Toast.LENGTH_SHORT);
                        if(!(toast instanceof Toast)){
                            toast.show();
                        }else{
                            VdsAgent.showToast(toast);
                        }
                        return;
                    }

                    if (info == null)
                    {
                        Toast toast=Toast.makeText(activity, "没有对应的轨迹信息", Toast.LENGTH_SHORT);
                        if(!(toast instanceof Toast)){
                            toast.show();
                        }else{
                            VdsAgent.showToast(toast);
                        }

                        activity.updateTimeText((String) null);
                        return;
                    }

                    activity.clearMapOverlays();

                    activity.mapView.setZoom(20.0F);

                    activity.displayMode = Constants.REPORT_STATUS_TRAJECTORY;
                    activity.setMenuMode(activity.displayMode);
                    activity.segmentGroup.setVisibility(View.INVISIBLE);
                    activity.gallery.setVisibility(View.GONE);
                    activity.titleView.setText(activity.getResources().getString(
                            R.string.report_trajectory_quary));

                    activity.trajectoryOverlay.drawTrajectory(info);

                    activity.updateTimeText(info.getLastTime());

                    break;

                case Constants.REPORT_CALENDAR_MSG:
                    // obj is comma-separated text. Its second field is a millisecond time that
                    // becomes the trajectory day, and its third field is stored as the update
                    // text. The trajectory reloads only in trajectory mode with a selected person;
                    // otherwise only the fields change.
                    String last = (String) $msg.obj;
                    if (last != null && !"".equals(last))
                    {
                        String[] parts = last.split(",");
                        activity.lastTrajectoryTime = activity.trajectoryDateFormat.format(Long
                                .valueOf(parts[1]));
                        activity.updateTimeText = parts[2];
                    }

                    if (DeviceUtil.isNetworkAvailable())
                    {
                        if (activity.displayMode == Constants.REPORT_STATUS_TRAJECTORY && activity.selectedOrganization != null)
                        {
                            activity.trajectoryLoader = new TrajectoryLoader(activity, activity.handler,
                                    activity.selectedOrganization.getCode(), activity.selectedOrganization.getName(),
                                    activity.lastTrajectoryTime, true);
                            activity.trajectoryLoader.start();
                        }
                    } else
                    {
                        activity.showErrorDialog(activity.getResources().getString(
                                R.string.report_service_no_internetconnect));
                    }
                    break;
                case Constants.REPORT_LOCATION_MAP_SUCESS:
                    activity.dissmissProgress();
                    break;
                case Constants.REPORT_TRAJECTORY_MAP_SUCESS:
                    activity.dissmissProgress();
                    break;
                case 100:
                    // The setup runs only while screenHeight is still 0. The first message 100
                    // therefore starts the initial tree load, calls createIng and measures the
                    // screen, and later ones do nothing.
                    if (activity.screenHeight == 0)
                    {
                        new OrganizationTreeLoader(activity, activity.handler, activity.employeeCode,
                                false).start();
                        activity.createIng();
                        activity.mapView.setZoom(20.0F);

                        DisplayMetrics dm = activity.getResources().getDisplayMetrics();

                        Rect frame = new Rect();
                        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

                        // The status bar height is the top of the visible window frame. Example: a
                        // 1080 x 1920 screen with a 63 px top gives screenHeight 1857 and a 1050 x
                        // 1050 dialog, with both sides taken from the width.
                        int statusBarHeight = frame.top;

                        activity.screenHeight = dm.heightPixels - statusBarHeight;
                        activity.screenWidth = dm.widthPixels;

                        activity.dialogHeight = dm.widthPixels - 30;
                        activity.dialogWidth = dm.widthPixels - 30;
                    }
                    break;
                case 101:
                    // Requests an address for the selected marker's location when it lacks one,
                    // then blanks the address at once. The geocoder's answer comes back later
                    // through this handler as message 10003 or 10012 and replaces the blank.
                    LocationInfo locationInfo = activity.markerManager.getSelectedLocation();
                    // 反地址编码定位
                    if (locationInfo != null)
                    {
                        activity.requestAddress(locationInfo);
                    }
                    activity.markerManager.updateAddress("");
                    break;
                case 102:
                    if (activity.markerManager != null)
                    {
                        // arg1 is the index of the tapped item in the overlay list; that person's
                        // trajectory is then opened through OrganizationDao.
                        activity.selectedIndex = $msg.arg1;
                        activity.openOrganizationDetail(activity.markerManager.getOverlayItems()
                                .get(activity.selectedIndex).getInfo());
                    }
                    break;

                case 10003:
                case 10012:
                    // 10003 carries the address text and 10012 carries no object, so updateAddress
                    // receives null after a failed lookup.
                    String address = (String) $msg.obj;
                    activity.markerManager.updateAddress(address);
                    break;
                case 103:
                    Bundle data = $msg.getData();
                    // Enabled states for the zoom buttons arrive as booleans under the keys zoomIn
                    // and zoomOut.
                    activity.zoomInButton.setEnabled(data.getBoolean("zoomIn"));
                    activity.zoomOutButton.setEnabled(data.getBoolean("zoomOut"));
                    break;
                case 104:
                    // Only a nonzero arg2 has any effect. arg1 is added to a multiple of the card
                    // count, so the gallery lands on card arg1. Example: with 4 cards and arg1 = 2
                    // the position is 1073741820 + 2, and 1073741822 % 4 = 2.
                    if ($msg.arg2 != 0)
                    {
                        activity.gallery.setVisibility(View.VISIBLE);
                        if (activity == null || activity.pagerAdapter == null
                                || activity.pagerAdapter.getData() == null)
                        {
                            activity.gallery.setVisibility(View.GONE);
                        } else
                        {

                            if (activity.pagerAdapter.getData().size() == 0)
                            {
                                activity.gallery.setVisibility(View.GONE);
                            } else if (activity.pagerAdapter.getData().size() == 1)
                            {
                                activity.gallery.setSelection(0);
                            } else
                            {
                                activity.gallery.setSelection(1073741823
                                        - 1073741823 % activity.pagerAdapter.getData().size() + $msg.arg1);
                            }
                        }
                    }
                    break;
                case 107:
                    // Stops the bounce and hides the container of map buttons.
                    activity.animationSet.cancel();
                    activity.overlayContainer.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 加载组织机构---准备调用查询联系人接口进行过滤
     * 
     */
    class OrgLoadTask extends AsyncTask
    {
        /**
         * The weak reference is read in onPostExecute. onPreExecute shows progress, doInBackground
         * returns the filtered contacts, and onPostExecute opens the single-choice picker.
         */
        private WeakReference<LocationActivityEx> activityRef;

        public OrgLoadTask(LocationActivityEx $activity)
        {
            activityRef = new WeakReference<LocationActivityEx>($activity);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            createProgress("温馨提示", "正在处理");
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            // organizationMap is built from locationResult only when it is still null. If that
            // leaves it null or empty, it falls back to a single entry for the current user's
            // superior, keyed by the superior code.
            if (organizationMap == null)
            {
                buildOrganizationMap();
            }

            if (organizationMap == null || organizationMap.size() <= 0)
            {
                // 没有organizationMap的处理
                organizationMap = new HashMap<String, Organization>();
                String userCode = UserSession.getUserCode(SOSApplication.getInstance());
                String superiorCode = MenuBuilder.findSuperiorCode(userCode, SOSApplication.getInstance()
                        .getOrganizations());
                Organization organization = MenuBuilder.findOrganization(superiorCode, SOSApplication
                        .getInstance().getOrganizations());
                organizationMap.put(superiorCode, organization);
            }
            // Contacts are filtered against the status-filtered map, and that temporary map is
            // cleared once the list is built.
            Map<String, Organization> filteredOrgMap = filterOrganizations(organizationMap);

            ArrayList<IMFriend> filteredFriendList = OrganizationUtil.filterFriendsByMap(
                    SOSApplication.getInstance().getAllFriends().values(), filteredOrgMap);
            filteredOrgMap.clear();
            return filteredFriendList;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);

            // Progress is dismissed and the picker opened only if the activity still exists.
            // Request code 2 brings the choice back to onActivityResult.
            LocationActivityEx activity = activityRef.get();
            if (activity != null)
            {
                DialogHelper.getInstance(activity).dismissProgress();

                Intent intent = new Intent(activity, IMFriendSelectActivity.class);
                intent.putParcelableArrayListExtra("friend_list",
                        (ArrayList<IMFriend>) result);
                intent.putExtra("multi_select_enabled", false);
                intent.putExtra("title", "选择人员");

                LocationActivityEx.this.startActivityForResult(intent, 2);
            }

        }

        private Map<String, Organization> filterOrganizations(Map<String, Organization> orgMap)
        {
            // 对联系人进行过滤，当statusFilter为-1时表示要获取所有点的联系人；当status为2时为要获取灰点的联系人，都先全部加入；
            Map<String, Organization> filteredMap = new HashMap<String, Organization>();
            // ALL returns a copy of every entry. GREY starts from every entry and removes codes
            // whose location is red or blue, so people with no location stay in. RED or BLUE start
            // empty and add codes whose location has exactly that status, taking the value from
            // orgMap, which is null for a code that orgMap lacks. Example: with A red, B blue and
            // C without a location, GREY gives {C} and RED gives {A}.
            if (Constants.REPORT_LOCATION_ALL.equals(statusFilter) || Constants.REPORT_LOCATION_GREY.equals(statusFilter))
            {
                for (Map.Entry<String, Organization> entry : orgMap.entrySet())
                {
                    filteredMap.put(entry.getKey(), entry.getValue());
                }
                if (Constants.REPORT_LOCATION_ALL.equals(statusFilter))
                    return filteredMap;
            }

            List<LocationInfo> infos;
            synchronized (LocationActivityEx.this)
            {
                // Copies locationInfos under the same lock that countLocations takes when it
                // replaces the list, so the loop below reads a stable snapshot.
                infos = locationInfos != null ? new ArrayList<LocationInfo>(locationInfos) : null;
            }
            if (infos != null && infos.size() > 0)
            {
                int listSize = infos.size();
                for (int i = 0; i < listSize; i++)
                {
                    LocationInfo locationInfo = infos.get(i);
                    if (Constants.REPORT_LOCATION_GREY.equals(statusFilter))
                    {
                        // 此种情况针对灰点，前面已经统一加上了，所以把其它颜色的点删去
                        if (Constants.REPORT_LOCATION_RED.equals(locationInfo.getStatus()) || Constants.REPORT_LOCATION_BLUE.equals(locationInfo.getStatus()))
                            filteredMap.remove(locationInfo.getCode());
                    } else if (statusFilter.equals(locationInfo.getStatus()))
                    {
                        filteredMap.put(locationInfo.getCode(), orgMap.get(locationInfo.getCode()));
                    }
                }
            }

            return filteredMap;
        }

    }

}
