/*
 * Builds the settings list tab: row clicks open other activities or start a manual sync, onResume
 * refreshes the avatar, upgrade badge and user level, and becoming visible refreshes the industry
 * name and which version-dependent rows show. A manual sync runs two jobs side by side: a local
 * data sync whose outcome arrives through SyncResult, and a server check chosen by login type
 * whose outcome arrives through syncResultHandler or a DeviceValidator listener. Each job writes
 * its own SyncState field, and updateSyncState combines the two into one uiHandler message that
 * toasts or sends the user to login. An UpgradeStateReceiver, registered in onCreateView and
 * removed in onDestroy, flips the upgrade badge on upgrade broadcasts.
 */
package com.talnodex.userdefined.setting;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.config.AppConfig;
import com.talnodex.level.LevelConfig;
import com.talnodex.http.RequestHandle;
import com.talnodex.entity.LevelInfo;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.fragment.BaseMainFragment;
import com.talnodex.handler.ConfigHandler;
import com.talnodex.sales.R;
import com.talnodex.service.AutoUploadOfflineService;
import com.talnodex.statistics.StatisticsUploader;
import com.talnodex.sync.DataSyncManager;
import com.talnodex.sync.SyncCallback;
import com.talnodex.user.LoginUtil;
import com.talnodex.user.LogoutUtil;
import com.talnodex.user.UserInfo;
import com.talnodex.user.register.ExperienceStartPage;
import com.talnodex.userdefined.about.AboutActivity;
import com.talnodex.userdefined.devicevalidity.DeviceValidator;
import com.talnodex.userdefined.integral.IntegralHelper;
import com.talnodex.userdefined.upgrade.UpgradeService;
import com.talnodex.util.AvatarLoader;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreFragment extends BaseMainFragment implements View.OnClickListener,SyncCallback {
    View rootView;
    LayoutInflater layoutInflater;
    private ImageView upgradeBadge;
	private ImageView photoView;
	private TextView manualSyncView;
	private TextView systemStateView;
	private TextView officialVersionView;
	private TextView industryNameView;
	private RelativeLayout experienceLayout;
    private UpgradeStateReceiver upgradeReceiver;
	/**
	 * Only one of loginSyncTask and serverSyncTask is set by a sync: login type 3 uses the former
	 * and type 2 the latter, and cancelSyncTasks picks by the same rule.
	 */
	private DeviceValidator loginSyncTask;
	private RequestHandle serverSyncTask;
	private DataSyncManager dataSyncTask;
	/**
	 * Handle for the running data sync; cancelDataSyncFuture cancels and nulls it, so repeated
	 * cancels do nothing.
	 */
	private RequestHandle dataSyncFuture;

	/**
	 * Outcomes of the local data sync and of the server check. Both start as SYNCING in
	 * startManualSync, and once either is SYNC_CANCELED, SyncResult and syncResultHandler ignore
	 * further results.
	 */
	private SyncState localSyncState;
	private SyncState serverSyncState;

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the fragment, so
	 * messages sent from sync callbacks are handled there.
	 */
	private Handler uiHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Every message, including cancel and logout, first dismisses the loading dialog shown
			// for the manual sync.
			DialogHelper.with(activity).dismissDialog();
			switch (msg.what) {
			case 4631:
				// 同步完成
				Toast.makeText(activity, getString(R.string.left_menu_sync_done),
						Toast.LENGTH_SHORT).show();
				break;
			case 4632:
				// 同步失败
				Toast.makeText(activity, getString(R.string.left_menu_sync_net),
						Toast.LENGTH_SHORT).show();
				break;
			case 4641:
				//取消
                Toast.makeText(activity, getString(R.string.left_menu_sync_cancel), Toast.LENGTH_SHORT).show();
                // States are marked canceled before the work is cancelled, so results that still
                // arrive are dropped by SyncResult and syncResultHandler.
                localSyncState = SyncState.SYNC_CANCELED;
                cancelDataSyncFuture();
                serverSyncState = SyncState.SYNC_CANCELED;
                cancelSyncTasks();
                break;
            case 4642:
                Logger.debug("MoreFragment", "============请求数据被踢出===========");
                Context ctx = activity.getApplicationContext();
                // Launches login with the "logged in on another device" text, taken from the
                // application context's resources.
                LogoutUtil.startLoginActivity(ctx, ctx.getResources().getText(R.string.log_in_another_device).toString());
                break;
			}
		}
	};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        layoutInflater = inflater;
        // recordContinuousUse is also called from refreshUserInfo on every resume.
        if (AppConfig.isIntegralEnabled()) {
            IntegralHelper.recordContinuousUse(activity);
        }
        rootView = createContentView(inflater);
        // registerUpgradeReceiver removes any earlier receiver first, so a second onCreateView
        // does not leave two receivers registered.
        registerUpgradeReceiver();
        return rootView;
    };

	@Override
	public void onDestroy() {
        unregisterUpgradeReceiver();
		super.onDestroy();
	}

    public void checkUpgradeState() {
        Logger.debug("Test", "more init");
        // Reads the stored upgrade state once; later changes arrive through UpgradeStateReceiver.
        int updateState = UpgradeService.getUpgradeState(activity.getApplicationContext());
        updateUpgradeBadge(updateState);
    }

    private void updateUpgradeBadge(int updateState) {
        switch(updateState) {
        case UpgradeService.STATE_TO_INSTALL_UPDATE:
            // In STATE_TO_INSTALL_UPDATE, the badge shows only if the downloaded APK file exists.
            // STATE_HASNEWVERSION always shows it, and every other state hides it.
            String filename =UpgradeService.mApkDir+ AppConfig.apkFileName;
            if (new File(filename).exists()) {
                upgradeBadge.setVisibility(View.VISIBLE);
            }else {
                upgradeBadge.setVisibility(View.GONE);
            }
            break;
        case UpgradeService.STATE_HASNEWVERSION:
            upgradeBadge.setVisibility(View.VISIBLE);
            break;
        default:
            upgradeBadge.setVisibility(View.GONE);
            break;      
        }
    }

    private void registerUpgradeReceiver() {
        unregisterUpgradeReceiver();
        upgradeReceiver = new UpgradeStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UpgradeService.ACTION_UPGRADE);
        activity.registerReceiver(upgradeReceiver, filter);
    }

    private void unregisterUpgradeReceiver() {
        if (upgradeReceiver != null) {
            // Nulling the field makes later calls skip unregistering, which would throw
            // IllegalArgumentException for a receiver that is no longer registered.
            activity.unregisterReceiver(upgradeReceiver);
            upgradeReceiver = null;
        }
    }

	@Override
	public  void onResume() {
		super.onResume();
        Logger.debug("Test", "more onresume");
		checkUpgradeState();
		AvatarLoader.loadAvatar(getActivity(), photoView, 10);
		refreshUserInfo();
	}

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The visibility hint can arrive before onCreateView, when the views used by
        // refreshIndustryName are still null; a set rootView shows they exist.
        if (isVisibleToUser && rootView != null) {
            refreshIndustryName();
        }
    }

	public View createContentView(LayoutInflater inflater) {
		View listSettingLayout = inflater.inflate(R.layout.setting_list_activity, null);
		RelativeLayout selfInfoLayout = (RelativeLayout) listSettingLayout
		        .findViewById(R.id.info_self_person_rl);
		// 头像
		photoView = (ImageView) listSettingLayout
				.findViewById(R.id.info_photo_image);
		// 购买正式版
		officialVersionView = (TextView) listSettingLayout
				.findViewById(R.id.info_buy_official_version);
		if (AppConfig.isOfficialVersion()) {
			officialVersionView.setText(getResources().getString(R.string.setting_official_version));
		}else {
			officialVersionView.setText(getResources().getString(R.string.setting_buy_official_version));
		}

		// 手动同步
		manualSyncView =(TextView) listSettingLayout
				.findViewById(R.id.setting_manual_sync);
		// 系统状态
		systemStateView = (TextView) listSettingLayout
				.findViewById(R.id.setting_system_state);
		// 检查更新
        upgradeBadge = (ImageView) listSettingLayout.findViewById(R.id.iv_update_new);
		TextView update =(TextView) listSettingLayout.findViewById(R.id.setting_about_us);

		selfInfoLayout.setOnClickListener(this);
		officialVersionView.setOnClickListener(this);
		manualSyncView.setOnClickListener(this);
		systemStateView.setOnClickListener(this);
		// 关于更新
		listSettingLayout.findViewById(R.id.about_us_update).setOnClickListener(this);
		// 设置事件
		((TextView) listSettingLayout.findViewById(R.id.setting)).setOnClickListener(this);
		initExperienceView(listSettingLayout);
		return listSettingLayout;
	}

	private void initExperienceView(View contentView){
		experienceLayout = (RelativeLayout) contentView.findViewById(R.id.changeExperience);
		experienceLayout.setOnClickListener(this);
		industryNameView = (TextView) contentView.findViewById(R.id.hangye_name);
	}

	private void refreshIndustryName(){
		try {
	           // Rows are only hidden here, never shown again: official builds hide the experience
	           // switch, others hide manual sync.
	           if (AppConfig.isBuyOfficialHidden()) {
	            officialVersionView.setVisibility(View.GONE);
	        }
	        if (AppConfig.isOfficialVersion()) {
	            experienceLayout.setVisibility(View.GONE);
	        }else {
	            manualSyncView.setVisibility(View.GONE);
	        }
			String indusryInfo = UserSession.getIndustryInfo();
			if (TextUtils.isEmpty(indusryInfo)) {
				industryNameView.setText("快消");//默认为快消
			} else {
				// The name is the piece after the first colon: "a:b" gives "b". With no colon, or
				// nothing after it as in "a:", split yields one element, split[1] throws, and the
				// catch falls back to the default.
				String[] split = indusryInfo.split(":");
				String name = split[1];
				if (TextUtils.isEmpty(name)) {
					industryNameView.setText("快消");
				} else {
					industryNameView.setText(name);
				}
			}
		} catch (Exception e) {
			industryNameView.setText("快消");
			e.printStackTrace();
		}
	}

	private  void refreshUserInfo(){
		if (AppConfig.isIntegralEnabled()) {
			IntegralHelper.recordContinuousUse(activity);
			IntegralHelper.refreshIntegralReward(getActivity());
		}
        String empCode = UserSession.getUserId(activity);
		// If build returns null, the name, level and points rows keep their previous text.
		UserInfo userInfo = new UserInfo.UserInfoBuilder(activity).build(empCode);
		if (userInfo != null) {
			Logger.debug("Test", "user info: " + userInfo);
			((TextView) rootView.findViewById(R.id.info_user_name_tv)).setText(userInfo.getEmpName());
			TextView  infoUserTitle = (TextView) rootView.findViewById(R.id.info_user_title);
			TextView  infoUserTitleName = (TextView) rootView.findViewById(R.id.info_user_title1);
			TextView  infoAccountTV = (TextView) rootView.findViewById(R.id.info_account_tv);
			LevelInfo cLevelInfo=IntegralHelper.loadOrInitIntegral(activity);
			if (cLevelInfo != null) {
			    // Level 3 shows "Lv3"; the title comes from LevelConfig for that level and the
			    // points row from the integral count.
			    infoUserTitle.setText("Lv"+cLevelInfo.getLevel());
			    infoUserTitleName.setText(LevelConfig.getByLevel(cLevelInfo.getLevel()).getName());
			    infoAccountTV.setText("积分  "+ cLevelInfo.getIntegral());
            }
		}
	}

	@Instrumented
	@Override
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.info_self_person_rl:
		    startActivity(new Intent(getActivity(), PersonalCenterActivity.class));
		    break;
		case R.id.top_left_Btn:
			activity.finish();
			break;
		case R.id.changeExperience:
			startActivity(new Intent(activity, ExperienceStartPage.class));
			break;
		case R.id.info_buy_official_version:
			startActivity(new Intent(activity, PurchaseActivity.class));
			break;
		case R.id.setting_manual_sync:
			final Dialog dialog = DialogHelper.with(activity).showLoadingDialog(getString(R.string.left_menu_sync),
					getString(R.string.left_menu_sync_loading));
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
					// Back posts the cancel message and closes the dialog; every other key returns
					// true and is swallowed, so the dialog stays up until a sync message arrives
					// or Back is pressed.
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						uiHandler.sendEmptyMessage(4641);
						dialog.dismiss();
						return false;
					}
					return true;
				}
			});
			startManualSync();
			break;
		case R.id.setting_system_state:
			startActivity(new Intent(activity, SystemStateActivity.class));
			break;
		case R.id.about_us_update:
			startActivity(new Intent(activity, AboutActivity.class));
			break;
		case R.id.setting:
			this.startActivity(new Intent(this.activity, SelfInfoActivity.class));
			break;
		}
	}

	private void startManualSync(){
		// Without a network the sync never starts: the failure message is posted at once, which
		// also dismisses the dialog just shown.
		if (!NetworkUtil2.isNetworkAvailable(activity)) {
			uiHandler.sendEmptyMessage(4632);
			StatisticsUploader.reportSync(activity,"2");
		}else {
			// Both states are set before either job starts, so an early callback is compared
			// against SYNCING rather than a state left from a previous run.
			localSyncState = SyncState.SYNCING;
			serverSyncState = SyncState.SYNCING;
			dataSyncTask = new DataSyncManager(activity, this);
			// The manager was given this fragment as its SyncCallback, so its outcome arrives in
			// SyncResult.
			dataSyncFuture = dataSyncTask.syncBase(null);
			startSyncTasks();
			startAutoUpload();
		}
	}

	private void startAutoUpload() {
		Logger.debug("MoreFragment", "to startAutoUpload");
		Intent intent = new Intent(activity, AutoUploadOfflineService.class);
		activity.startService(intent);
	}

	/**
	 * An empty reply counts as success. A "result" of 7, as a number or the string "7", gives
	 * SYNC_NEED_LOGOUT. Any other JSON object is saved as the user's info, its config data applied
	 * when saving returns a user, and counted as success. Text that is not a JSON object gives
	 * SYNC_FAIL.
	 */
	private SyncState parseSyncResult(String serverReturnValue) {
    	SyncState syncResult;
    	if(!TextUtils.isEmpty(serverReturnValue)){
    		try {
    			JSONObject obj = new JSONObject(serverReturnValue);
    			if(obj.has("result") && "7".equals(obj.get("result").toString())) {
    				syncResult = SyncState.SYNC_NEED_LOGOUT;
    			} else {
    				UserInfo userInfo = UserInfo.saveUserInfo(activity, UserSession.getAccount(), obj);
    		    	if(userInfo != null) {
    					new ConfigHandler(activity.getApplicationContext())
    						.applyConfigData(userInfo.getConfData());
    				}
    		    	syncResult = SyncState.SYNC_SUCCESS;
    			}
    		} catch (JSONException e) {
    			Logger.debug("MoreFragment",
    					"解析json时出现异常" + Log.getStackTraceString(e));
    			syncResult = SyncState.SYNC_FAIL;
    		}
    	} else {
    		syncResult = SyncState.SYNC_SUCCESS;
    	}

    	return syncResult;
	}

	private void cancelSyncTasks() {
		// Mirrors startSyncTasks: only login types 2 and 3 have a task to cancel, and other types
		// leave both fields untouched.
		int loginType = UserSession.getLoginType();
		if(2 == loginType) {
			if(serverSyncTask != null) {
				serverSyncTask.cancel(true);
				serverSyncTask = null;
			}
		} else if(3 == loginType ) {
			if(loginSyncTask !=null) {
				loginSyncTask.cancel();
				loginSyncTask = null;
			}
		}
	}

	private Handler syncResultHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// After a cancel, late server replies are dropped without touching either state.
			if(serverSyncState != SyncState.SYNC_CANCELED && localSyncState != SyncState.SYNC_CANCELED) {
				switch(msg.what) {
				// Code 417793 carries the server reply text in obj; any other code counts as a
				// failed check.
				case 417793:
					String result = (String) msg.obj;
					serverSyncState = parseSyncResult(result);
					break;
				default:
					serverSyncState = SyncState.SYNC_FAIL;
				}
				updateSyncState();
			}
		}

	};

	/**
	 * For login types other than 2 and 3 no server check starts, so serverSyncState stays SYNCING
	 * and updateSyncState posts nothing unless the local sync fails or the user cancels.
	 */
	private void startSyncTasks(){
		int loginType = UserSession.getLoginType();
		if(2 == loginType) {
			serverSyncTask = LoginUtil.validateV40Login(
					activity.getApplicationContext(), syncResultHandler);
		} else if(3 == loginType ) {
			loginSyncTask  = LoginUtil.loginV30(
					activity.getApplicationContext(), new DeviceValidator.ValidityListener() {

				// Listener results map onto SyncState without parsing: success becomes
				// SYNC_SUCCESS, and both error paths become SYNC_FAIL.
				@Override
				public void onSuccess(String desc) {
					serverSyncState = SyncState.SYNC_SUCCESS;
					updateSyncState();
				}

				@Override
				public void onError(String errMsg) {
					serverSyncState = SyncState.SYNC_FAIL;
					updateSyncState();
				}

				@Override
				public void onFailure(int path, String errReason, Throwable arg) {
					serverSyncState = SyncState.SYNC_FAIL;
					updateSyncState();
				}
			});
		}
	}

	private void updateSyncState(){
		// Local SUCCESS with server SYNCING matches no branch and waits; when the server then
		// reports SUCCESS, the first branch fires. A failure wins over a logout request: local
		// FAIL with server SYNC_NEED_LOGOUT posts 4632, not 4642.
		if(localSyncState == SyncState.SYNC_SUCCESS && serverSyncState == SyncState.SYNC_SUCCESS) {
			uiHandler.sendEmptyMessage(4631);
		} else if (localSyncState == SyncState.SYNC_FAIL || serverSyncState == SyncState.SYNC_FAIL) {
			// Each failure stops the other job: a server failure cancels the data sync, and a
			// local failure cancels the server check.
			if (serverSyncState == SyncState.SYNC_FAIL) {
				cancelDataSyncFuture();
			}
			if (localSyncState == SyncState.SYNC_FAIL) {
				cancelSyncTasks();
			}
			uiHandler.sendEmptyMessage(4632);
		} else if (serverSyncState == SyncState.SYNC_NEED_LOGOUT){
			cancelDataSyncFuture();
			uiHandler.sendEmptyMessage(4642);
		}
	}

	private void cancelDataSyncFuture(){
		if(dataSyncFuture != null) {
			dataSyncFuture.cancel(true);
			dataSyncFuture = null;
		}
	}

	@Override
	public void SyncResult(boolean result, String errText) {
		// Once canceled, a late result from the data sync is dropped.
		if (localSyncState == SyncState.SYNC_CANCELED) {
			return;
		}
		if (result) {
			localSyncState = SyncState.SYNC_SUCCESS;
			updateSyncState();
		}else {
			localSyncState = SyncState.SYNC_FAIL;
			updateSyncState();
		}
	}

    private class UpgradeStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            String field = (String) intent.getCharSequenceExtra(UpgradeService.ACTION_UPGRADE_STATE_KEY);
            // The badge follows only ACTION_UPGRADE broadcasts with a non-empty state:
            // ACTION_TO_INSTALL_UPDATE shows it and any other value hides it. Unlike
            // updateUpgradeBadge, this does not check that the APK file exists.
            if (action.equals(UpgradeService.ACTION_UPGRADE) && !TextUtils.isEmpty(field)) {
            	if (field.equals(UpgradeService.ACTION_TO_INSTALL_UPDATE)) {
            		upgradeBadge.setVisibility(View.VISIBLE);
                }else {
                	upgradeBadge.setVisibility(View.GONE);
				}
            }
        }
    }
}
