/*
 * Personal center screen that shows the user's name, level, points, rank, remaining daily tasks,
 * profile completeness and industry, with rows that open related screens. onCreate binds the
 * views, then loadUserInfo seeds the shared userLevelInfo from local storage with today's
 * completed task count, and requestPersonalData asks the server for fresh figures. The HTTP
 * callbacks post to messageHandler. On success, handleResponse merges the returned fields into
 * userLevelInfo, saves it and redraws through refreshUserData. onResume reloads the level info
 * through IntegralHelper and redraws, so returning to the screen shows the stored data.
 */
package com.talnodex.userdefined.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.ExperienceStationActivity;
import com.talnodex.activity.HonorCredentialsActivity;
import com.talnodex.activity.IntegralMallActivity;
import com.talnodex.activity.InviteFriend;
import com.talnodex.activity.MyIntegralActivity;
import com.talnodex.activity.MyLevelActivity;
import com.talnodex.activity.MyRankActivity;
import com.talnodex.activity.PersonInfoActivity;
import com.talnodex.activity.TodayTaskRewardActivity;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.Modules;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.entity.IntegralItem;
import com.talnodex.entity.LevelInfo;
import com.talnodex.level.LevelConfig;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.user.UserInfo;
import com.talnodex.user.register.ExperienceStartPage;
import com.talnodex.userdefined.integral.IntegralHelper;
import com.talnodex.userdefined.myachievement.AchievementActivity;
import com.talnodex.userdefined.upgrade.UpgradeService;
import com.talnodex.util.ModuleUtils;
import com.talnodex.util.AvatarLoader;
import com.talnodex.util.UserSession;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.widget.RoundedImageView;

import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@NickName("grzx")
public class PersonalCenterActivity extends UserTrackActivity implements View.OnClickListener {

	private RelativeLayout personLayout;
	private RelativeLayout integralMallLayout;
	private RelativeLayout settingLayout;
	private RelativeLayout integralTaskLayout;
	private RelativeLayout honorLayout;
	private RelativeLayout experienceStationLayout;
	private RelativeLayout inviteFriendLayout;
	
	private TextView buyOfficialVersionView;//立即购买module
	private TextView monthRankView;
	private TextView goBackView;
	private TextView uncompleteTaskView;
	private TextView achievementView;
	private RoundedImageView userLogo;
	private TextView personName;
	private TextView personLevel;
	private TextView personIntegral;
	private TextView rankView;
	private TextView levelHead;
	private TextView editProfileView;
	private LevelInfo userLevelInfo;
	
	private RelativeLayout changeExperienceLayout;
	private TextView industryName;
	/**
	 * Set to 1 by refreshUserData when the upgrade preference is not "true", and added to the
	 * number of unfinished tasks shown.
	 */
	int extraTaskCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_center);
		initViews();
		initExtras();
		loadUserInfo();
		requestPersonalData();
	}

	private void initExtras() {

	}

	@Override
	protected void onResume() {
		super.onResume();
		if(AppConfig.isEnterpriseVersion()){
			buyOfficialVersionView.setVisibility(View.GONE);
		}
		AvatarLoader.loadAvatar(this, userLogo);


		userLevelInfo= IntegralHelper.loadOrInitIntegral(this);

        refreshUserData();
        refreshIndustry();
        if (AppConfig.isExperienceMode()) {
            IntegralHelper.recordContinuousUse(this);
            IntegralHelper.refreshIntegralReward(this);
        }
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
        buyOfficialVersionView=(TextView) findViewById(R.id.info_buy_official_version);
        if(AppConfig.isTrialVersion()){
        	buyOfficialVersionView.setText(getResources().getString(R.string.setting_official_version_buy_online));
        }else{
        	buyOfficialVersionView.setText(getResources().getString(R.string.setting_official_version_buy_online));
        }
        buyOfficialVersionView.setOnClickListener(this);
		userLogo = (RoundedImageView) findViewById(R.id.user_logo);
		personLayout=(RelativeLayout)findViewById(R.id.person_Layout);
		personLayout.setOnClickListener(this);
        goBackView = (TextView) findViewById(R.id.go_back);
        goBackView.setOnClickListener(this);
        achievementView = (TextView) findViewById(R.id.achievement);
        achievementView.setOnClickListener(this);
        personName = (TextView) findViewById(R.id.person_name);
		levelHead=(TextView) findViewById(R.id.person_level_head);
        editProfileView = (TextView) findViewById(R.id.person_name_edit);
        personLevel = (TextView) findViewById(R.id.person_level);
        personLevel.setOnClickListener(this);
        personIntegral = (TextView) findViewById(R.id.person_integral);
        personIntegral.setOnClickListener(this);
        rankView = (TextView) findViewById(R.id.rank);
        rankView.setOnClickListener(this);
        //个人积分任务
        integralTaskLayout=(RelativeLayout)findViewById(R.id.integralTaskLayout);
        integralTaskLayout.setOnClickListener(this);
        integralMallLayout=(RelativeLayout)findViewById(R.id.integralMallLayout);
        integralMallLayout.setOnClickListener(this);
        settingLayout=(RelativeLayout)findViewById(R.id.settingLayout);
        settingLayout.setOnClickListener(this);
        honorLayout=(RelativeLayout)findViewById(R.id.honorLayout);
        honorLayout.setOnClickListener(this);
        uncompleteTaskView = (TextView) findViewById(R.id.un_complete_task_text);
        monthRankView = (TextView) findViewById(R.id.monthRank);
        changeExperienceLayout = (RelativeLayout)findViewById(R.id.changeExperience);
        changeExperienceLayout.setOnClickListener(this);
        industryName = (TextView)findViewById(R.id.hangye_name);
        experienceStationLayout = (RelativeLayout)findViewById(R.id.experienceStationLayout);
        experienceStationLayout.setOnClickListener(this);
        inviteFriendLayout = (RelativeLayout)findViewById(R.id.invitefriendLayout);
        inviteFriendLayout.setOnClickListener(this);

        // Looks for a module with id "204". If the list has no such entry, or is empty, both the
        // change-experience row and its companion view are hidden.
        ModuleUtils.init(this);
        List<Modules> modulesList = ModuleUtils.getModules();
        boolean isOpen = false;
		for(Modules data : modulesList){
				if("204".equals(data.getId())){//模块体验站
					isOpen = true;
					break;
				}
			}
        if(!isOpen){
        	changeExperienceLayout.setVisibility(View.GONE);
        	findViewById(R.id.changeExperienceView).setVisibility(View.GONE);
        }
	}

    /**
     * Shows the stored user's name when a record exists for this device id. The completed-task
     * count is the number of today's task records (date formatted as yyyy-MM-dd), or 0 when the
     * query returns null, and is saved before any server data arrives.
     */
    private void loadUserInfo() {
        UserInfo userInfo = new UserInfo.UserInfoBuilder(this)
                .load(UserSession.getDeviceId(this));
        if (userInfo != null) {
            personName.setText(userInfo.getEmpName());
        }

        userLevelInfo=IntegralHelper.loadOrInitIntegral(this);
        IntegralItem.TaskRecordDao taskRecordDao = new IntegralItem.TaskRecordDao(this);
        List<IntegralItem> integralList = taskRecordDao.queryByDate(NetworkUtil2.formatDate(new Date().getTime(), "yyyy-MM-dd"));
        userLevelInfo.setCompletedTaskCount(integralList==null?0:integralList.size());
        LevelInfo.IntegralInfoDao integralInfoDao = new LevelInfo.IntegralInfoDao(this);
        integralInfoDao.save(userLevelInfo);

    }

    /**
     * The industry string is split on ":" and the second part is shown. For example, "01:Food"
     * shows "Food". An empty string, an empty second part, or a value with no second part shows
     * the default; the last case throws ArrayIndexOutOfBoundsException, which the catch turns into
     * the default.
     */
    private void refreshIndustry() {
    	try{
    		if(AppConfig.isEnterpriseVersion()){//使用企业版的用户不需要购买官方版
    			buyOfficialVersionView.setVisibility(View.GONE);
    		}
    		String industry = UserSession.getIndustry();
    		if(TextUtils.isEmpty(industry)){
    			industryName.setText("快消");
    		}else{
    			String[] industryArray = industry.split(":");
    			if(TextUtils.isEmpty(industryArray[1])){
    				industryName.setText("快消");
    			}else{
    				industryName.setText(industryArray[1]);
    			}
    		}
    	}catch(Exception e){
    		industryName.setText("快消");
    		e.printStackTrace();
    	}
	}

	/**
	 * Redraws from userLevelInfo and the stored UserInfo. Remaining tasks are 5 minus completed
	 * plus extraTaskCount. For example, 3 completed with an extra task of 1 gives "还有3个任务未完成".
	 * Experience mode always shows month rank 1.
	 */
	private void refreshUserData() {
        if (!"true".equals(UserSession.getString(
                UpgradeService.NOT_REQUIRED_UPGRADE_VERSION, "false"))) {
            extraTaskCount = 1;
        }
        if (userLevelInfo != null) {
            personLevel.setText("等级" + userLevelInfo.getLevel());
            levelHead.setText("LV"+userLevelInfo.getLevel());
            personIntegral.setText("积分" + userLevelInfo.getIntegral());

            // The rank line shows the name LevelConfig gives for the current level, not a numeric
            // rank.
            rankView.setText(LevelConfig.getLevel(userLevelInfo.getLevel()).getName());

            uncompleteTaskView.setText("还有"
                    + (5 - userLevelInfo.getCompletedTaskCount() + extraTaskCount)
                    + "个任务未完成");
            
            if(AppConfig.isExperienceMode()){
            	monthRankView.setText("本月第"+1+"名");
            }else{
            	monthRankView.setText("本月第"+userLevelInfo.getMonthRank()+"名");
            }

        }
        UserInfo userInfo = new UserInfo.UserInfoBuilder(this)
                .load(UserSession.getDeviceId(this));
        if(userInfo!=null){
			personName.setText(userInfo.getEmpName());
		}

		//完善资料 计算完整度 7项资料
        if (userInfo != null) {
            // Counts how many of seven profile fields are non-empty. Adding whole 1.0 steps keeps
            // the equality check with 7 exact. With 5 of 7 filled, 5/7*100 is about 71.43, which
            // the int cast truncates to "完善资料71%". With all 7 filled, the label becomes "编辑资料".
            double infoPercent = 0;
            if(!TextUtils.isEmpty(userInfo.getHeaderUrl())){
                infoPercent += 1.0 ;
            }
            if(!TextUtils.isEmpty(userInfo.getEmpName())){
                infoPercent += 1.0 ;
            }
            if(!TextUtils.isEmpty(userInfo.getTelphone())){
                infoPercent += 1.0 ;
            }
            if(!TextUtils.isEmpty(userInfo.getEmail())){
                infoPercent += 1.0 ;
            }
            if(!TextUtils.isEmpty(userInfo.getDptCode())){
                infoPercent += 1.0 ;
            }
            if(!TextUtils.isEmpty(userInfo.getDuty())){
                infoPercent += 1.0 ;
            }
            if(!TextUtils.isEmpty(userInfo.getConsigneeAddress())){
                infoPercent += 1.0 ;
            }
            int completeProgress = 7;
            if(infoPercent == completeProgress){
                editProfileView.setText("编辑资料");
            }else{
                editProfileView.setText("完善资料"+(int)(infoPercent/completeProgress*100)+"%");
            }
        }
	}


    /**
     * Sends the device id to the personal center URL. Both callbacks only post a message, so
     * parsing and view updates happen in messageHandler rather than in the HTTP callback.
     */
    private void requestPersonalData() {
    	JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("deviceId", UserSession.getDeviceId(this));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpClient httpClient = SOSApplication.getAppDataHolder();
		RequestParams requestParams= new RequestParams("deviceId", UserSession.getDeviceId(this));
		httpClient.request(PersonalCenterActivity.this, AppConfig.getPersonalCenterUrl(),
				requestParams,
				new ResponseHandler2() {
					@Override
					public boolean isDemo() {
						return false;
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseBody, Throwable error) {
						// Every failure is reported as NETWORK_ERROR, whatever the status code.
						Logger.info("PersonalCenterActivity", "网络请求返回值:"
								+ statusCode);
						Message msg = messageHandler.obtainMessage();
						msg.obj = responseBody;
						msg.what = NETWORK_ERROR;
						messageHandler.sendMessage(msg);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseBody) {
						Logger.info("PersonalCenterActivity", "网络请求返回值:"
								+ responseBody);
						Message msg = messageHandler.obtainMessage();
						msg.obj = responseBody;
						msg.what = CONNECT_SUCCESS;
						messageHandler.sendMessage(msg);
					}
				});
    }

	/**
	 * Each code is a base value from 1 to 4 plus the same offset, so the four what values stay
	 * distinct. messageHandler switches on them.
	 */
	private final int CONNECT_SUCCESS=1+417792;//连接成功
	private final int CONNECT_TIME_OUT=2+417792;//连接超时
	private final int NETWORK_ERROR=3+417792;//网络故障
	private final int NO_NETWORK=4+417792;//没有网络
	
	
	/**
	 * Only CONNECT_SUCCESS carries a payload, the response body, which is parsed. The error codes
	 * show a toast, and unknown codes are ignored.
	 */
	private Handler messageHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//请求成功
			case CONNECT_SUCCESS:
				String info=(String)msg.obj;
				handleResponse(info);
				break;
			case CONNECT_TIME_OUT:
				showToast(getResources().getString(R.string.log_in_time_out));
				break;
			case NETWORK_ERROR:
				showToast(getResources().getString(R.string.log_in_net_error));
				break;
			case NO_NETWORK:
				showToast(getResources().getString(R.string.log_in_no_net));
				break;
			default:
				break;
			}
		}
	};

    /**
     * Starts from the locally stored level info and overwrites only fields present in "data", and
     * only when "result" is "0". A missing "data" object or a bad field throws JSONException,
     * which is caught, keeping the fields already applied. The info is then saved and redrawn in
     * every case.
     */
    private void handleResponse(String content) {
        Logger.info("PersonalCenterActivity", content);
        userLevelInfo =IntegralHelper.loadOrInitIntegral(this);
        String result, desc;
		JSONObject objContent;
		try {
			objContent = new JSONObject(content);
			result="";
			desc="";
			if(objContent.has("result")) {
				result = objContent.get("result").toString();
			}
			if(objContent.has("desc")) {
				desc = objContent.get("desc").toString();
			}
			if ("0".equals(result)&&objContent.getJSONObject("data")!= null) {
				JSONObject data=objContent.getJSONObject("data");
				if(data.has("integral")){
					//用户总积分
					int ownedScore=data.getInt("integral");
					userLevelInfo.setIntegral(ownedScore);
				}
				if(data.has("integralLevel")){
					//等级
					int level = data.getInt("integralLevel");
					userLevelInfo.setLevel(level);

					// Uses the points set just above, because "integral" is handled before
					// "integralLevel". For example, if the next level needs 500 and the user has
					// 420, 80 is stored; with 520, the result is -20, which is clamped to 0.
					int upgradePoint=LevelConfig.getIntegralForLevel(userLevelInfo.getLevel()+1)-userLevelInfo.getIntegral();
					userLevelInfo.setUpgradeIntegral(upgradePoint<0?0:upgradePoint);
				}
				if(data.has("conDay")){
					//连续天数
					int continueDays=data.getInt("conDay");
					userLevelInfo.setContinuousDays(continueDays);
				}
				if(data.has("useDay")){
					//总使用天数
					int totalDays=data.getInt("useDay");
					userLevelInfo.setTotalUseDays(totalDays);
				}
				if(data.has("overTaskNum")){
					//任务完成度
					int completedTaskNums=data.getInt("overTaskNum");
					userLevelInfo.setCompletedTaskCount(completedTaskNums);
				}
				if(data.has("rankNum")){
					//排名
					int rank=data.getInt("rankNum");
					// The rank is stored as a string because LevelInfo.setRank takes text.
					userLevelInfo.setRank(rank+"");
				}
			}
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LevelInfo.IntegralInfoDao integralInfoDao = new LevelInfo.IntegralInfoDao(this);
        integralInfoDao.save(userLevelInfo);
        refreshUserData();
	}


	@Override
	@Instrumented
	public void onClick(View view) {
		VdsAgent.onClick(this,view);
        int id = view.getId();
        if (id == R.id.go_back) {
            UserTrackLogger.trackClick("fh");
            finish();

        } else if (id == R.id.person_level) {
            UserTrackLogger.trackClick("dj");
            Intent levelIntent = new Intent(PersonalCenterActivity.this,
                    MyLevelActivity.class);
            startActivity(levelIntent);

        } else if (id == R.id.rank) {
            UserTrackLogger.trackClick("jx");
            Intent rankIntent = new Intent(PersonalCenterActivity.this,
                    MyRankActivity.class);
            startActivity(rankIntent);

        } else if (id == R.id.person_integral) {
            UserTrackLogger.trackClick("jf");
            Intent integralIntent = new Intent(PersonalCenterActivity.this,
                    MyIntegralActivity.class);
            startActivity(integralIntent);

        } else if (id == R.id.person_info) {
            UserTrackLogger.trackClick("bjzl");
            Intent infoIntent = new Intent(PersonalCenterActivity.this,
                    PersonInfoActivity.class);
            startActivity(infoIntent);

        } else if (id == R.id.integralTaskLayout) {
            UserTrackLogger.trackClick("jfrw");
            Intent taskIntent = new Intent(PersonalCenterActivity.this,
                    TodayTaskRewardActivity.class);
            startActivity(taskIntent);

        } else if (id == R.id.achievement) {
            UserTrackLogger.trackClick("wdcj");
            Intent achievementIntent = new Intent(PersonalCenterActivity.this,
                    AchievementActivity.class);
            startActivity(achievementIntent);

        } else if (id == R.id.honorLayout) {
            UserTrackLogger.trackClick("ryzs");
            Intent honorIntent = new Intent(PersonalCenterActivity.this,
                    HonorCredentialsActivity.class);
            startActivity(honorIntent);

        } else if (id == R.id.integralMallLayout) {
            UserTrackLogger.trackClick("jfsc");
            Intent integralMallIntent = new Intent(PersonalCenterActivity.this,
                    IntegralMallActivity.class);
            startActivity(integralMallIntent);

        } else if (id == R.id.settingLayout) {
            UserTrackLogger.trackClick("sz");
            Intent settingIntent = new Intent(PersonalCenterActivity.this,
                    SelfInfoActivity.class);
            startActivity(settingIntent);

        } else if (id == R.id.person_Layout) {
            UserTrackLogger.trackClick("bjzl");
            Intent profileEditIntent = new Intent(PersonalCenterActivity.this,
                    PersonInfoActivity.class);
            startActivity(profileEditIntent);

        } else if (id == R.id.changeExperience) {// 转换行业到体验站
            UserTrackLogger.trackClick("qhtyb");
            Intent stationIntent = new Intent(this, ExperienceStartPage.class);
            startActivity(stationIntent);

        } else if (id == R.id.info_buy_official_version) {// 购买官方版
            UserTrackLogger.trackClick("zxgm");
            Intent officicalIntent = new Intent(this, PurchaseActivity.class);
            startActivity(officicalIntent);

        } else if (id == R.id.experienceStationLayout) {// 体验站
            UserTrackLogger.trackClick("hqtyz");
            Intent experienceStationIntent = new Intent(this,
                    ExperienceStationActivity.class);
            startActivity(experienceStationIntent);

        } else if (id == R.id.invitefriendLayout) {
            UserTrackLogger.trackClick("yqpyty");
            Intent friendIntent = new Intent(this, InviteFriend.class);
            startActivity(friendIntent);

        }
    }


    /**
     * Shows a short toast through VdsAgent.showToast.
     */
    private void showToast(String message){
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		if(!(toast instanceof Toast)) {
			toast.show();
		}else {
			VdsAgent.showToast((Toast)toast);
		}
	}



}
