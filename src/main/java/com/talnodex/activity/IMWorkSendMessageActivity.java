/*
 * Screen for composing a work message made of text, up to maxPicCount photos and an optional place
 * name. Photos come back from the camera, the gallery or the image pager through onActivityResult
 * and land in picList. addPicPath, removePicPaths and refreshGrid keep one "add photo" placeholder
 * at the end of that list until it is full, and resize the grid to fit. sendMessage collects the
 * picked paths, returns them as the activity result, publishes through IMWorkHandler and closes
 * the screen.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.BaseActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.PhotoGridAdapter;
import com.talnodex.camera.CameraActivity;
import com.talnodex.camera.ImagePagerActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.dynamic.DynamicType;
import com.talnodex.dao.PicInfo;
import com.talnodex.dao.PointInfo;
import com.talnodex.handler.IMWorkHandler;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.integral.IntegralHelper;
import com.talnodex.util.DeviceInfo;
import com.talnodex.util.UserSession;
import com.talnodex.util.ToastUtil;
import com.talnodex.util.DensityUtil;
import com.talnodex.widget.BottomDialog;

import java.util.ArrayList;
import java.util.List;

@NickName("fbxx")
public class IMWorkSendMessageActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, BottomDialog.DialogClickListener {
	/**
	 * Upper bound on picList entries, placeholder included; once the list reaches this size
	 * refreshGrid marks every entry as picked, so at most this many photos can be held.
	 */
	public static int maxPicCount = 9;
	private IMWorkHandler publisher;
	private PhotoGridAdapter adapter;
	// picture state 0: "add photo" placeholder, 1: picked photo
	private List<PicInfo> picList;
	private BottomDialog takePicDialog;
	private TextView topRightText;
	private TextView topLeftText;
	private TextView titleText;
	private LinearLayout rootLayout;
	private GridView gridPhoto;
	private EditText msgEdit;
	private RelativeLayout locationBtn;
	private TextView locationText;
	private int selectedIndex;

	/**
	 * Height of one grid row in dp; refreshGrid converts it to pixels and multiplies it by the row
	 * count.
	 */
	private final int itemHeight = 80;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_im_work_sendmessage);
		initViews();
		// Must run after initViews, because it attaches the adapter to gridPhoto, which initViews
		// looks up.
		initAdapter();
		int startMode = getIntent()
				.getIntExtra("intent_start_mode", 0);
		// The caller may ask for the camera (1) or the gallery (2) at once; any other value,
		// including a missing extra, just shows the empty form.
		switch (startMode) {
		case 1:
			openCamera();
			break;
		case 2:
			openGallery();
			break;
		default:
			break;
		}

	}

	private void initTopBar() {
		topRightText = (TextView) findViewById(R.id.top_right_text);
		topLeftText = (TextView) findViewById(R.id.top_left_text);
		titleText = (TextView) findViewById(R.id.top_activity_name);
		topLeftText.setOnClickListener(this);
		topRightText.setOnClickListener(this);
		topRightText.setText("发送");
		titleText.setText("发布消息");
		topLeftText.setText("取消");
	}

	private void initViews() {
		initTopBar();
		gridPhoto = (GridView) findViewById(R.id.grid_photo);
		locationBtn = (RelativeLayout) findViewById(R.id.btn_location);
		locationText = (TextView) findViewById(R.id.tv_location);
		locationBtn.setOnClickListener(this);
		gridPhoto.setOnItemClickListener(this);
		gridPhoto.setSelector(new ColorDrawable(Color.TRANSPARENT));
		rootLayout = (LinearLayout) findViewById(R.id.ll_im_work_sendmessage);
		msgEdit = (EditText) findViewById(R.id.et_msg);
	}

	private void initAdapter() {
		picList = new ArrayList<PicInfo>();
		// The list starts with a single placeholder entry, so the grid first shows only the add
		// tile.
		PicInfo pi = new PicInfo("");
		pi.setState(0);
		picList.add(pi);
		adapter = new PhotoGridAdapter(this, picList);
		gridPhoto.setAdapter(adapter);
		publisher = new IMWorkHandler(this);
	}

	public void addPicPath(String path) {
		// Only fills the trailing placeholder; if the last entry is already a photo the list is
		// full and the path is dropped. For this reason a gallery result with more paths than free
		// slots keeps only the first ones.
		if (picList.get(picList.size() - 1).getState() != 0) {
			return;
		}
		picList.get(picList.size() - 1).setPath(path);
		picList.get(picList.size() - 1).setState(1);
		refreshGrid();
		adapter.notifyDataSetChanged();
	}

	public void removePicPaths(String[] paths) {
		if (paths == null || (paths != null && (paths.length == 0))) {
			return;
		}

		for (int i = picList.size() - 1; i >= 0; i--) {
			PicInfo t = picList.get(i);
			for (int j = 0; j < paths.length; j++) {
				if (paths[j].equals("file:///" + t.getPath())) {
					picList.remove(t);
				}
			}
		}
		// After removals the list may lack a placeholder, which refreshGrid adds back while below
		// the limit.
		refreshGrid();
		adapter.notifyDataSetChanged();
	}

	private void refreshGrid() {
		if (picList.size() >= maxPicCount) {
			for (int i = 0; i < picList.size(); i++) {
				picList.get(i).setState(1);
			}
		} else {
			// The flag stays true only when no placeholder was found, and in that case one is
			// appended at the end.
			boolean addIconExist = true;
			for (int i = 0; i < picList.size(); i++) {
				if (picList.get(i).getState() == 0) {
					addIconExist = false;
				}
			}
			if (addIconExist) {
				PicInfo pi = new PicInfo("");
				pi.setState(0);
				picList.add(pi);
			}
			// Four tiles per row, rounded up: 5 entries give 5 % 4 = 1, so 5 / 4 + 1 = 2 rows and
			// a height of 2 × dip2px(80). When the list is full this branch is skipped and the
			// height is left as it was.
			int line = picList.size() % 4 == 0 ? (picList.size() / 4)
					: (picList.size() / 4 + 1);
			updateGridHeight(line * DensityUtil.dip2px(this, itemHeight));

		}
	}

	private void updateGridHeight(int height) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height);
		// Side margins are raw pixels, not converted from dp.
		lp.setMargins(20, 0, 20, 0);
		gridPhoto.setLayoutParams(lp);
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);
		// The size check ignores positions beyond the list.
		if (picList != null && picList.size() > position) {
			selectedIndex = position;
			PicInfo picInfo = picList.get(position);
			if (picInfo.getState() == 0) {
				UserTrackLogger.recordTitleClick("tjzp");
				showTakePicDialog();
			} else if (picInfo.getState() == 1) {
				// Only picked entries go to the pager; because the placeholder is always last, a
				// photo's grid position equals its index in this array.
				List<String> paths = new ArrayList<String>();
				for (int i = 0; picList != null && i < picList.size(); i++) {
					if (picList.get(i).getState() == 1) {
						paths.add("file:///" + picList.get(i).getPath());
					}
				}
				String[] urls = new String[paths.size()];
				for (int i = 0; paths != null && i < paths.size(); i++) {
					urls[i] = paths.get(i);
				}
				openImagePager(position, urls);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes match the starters below: 100 camera, 101 gallery, 2 image pager (paths to
		// remove), 200 location picker.
		switch (requestCode) {
		case 100:
			if (data != null) {
				// The camera returns one path, while the gallery result is fed through addPicPath
				// one path at a time.
				String path = data.getExtras().getString("imgfilepath");
				addPicPath(path);
			}
			break;

		case 101:
			if (data != null) {
				String[] urls = data.getStringArrayExtra("all_path");
				for (String path : urls) {
					addPicPath(path);
				}
			}
			break;
		case 2:
			if (data != null) {
				String[] paths = data.getExtras().getStringArray("path");
				if (paths != null) {
					removePicPaths(paths);
				}
			}
			break;
		case 200:
			if (data != null) {
				PointInfo pointInfo = (PointInfo) data
						.getParcelableExtra("pointInfo");
				locationText.setText(pointInfo.getPoiName());
			}
			break;
		}
	}

	private void openImagePager(int position, String[] urls) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		// Request code 2 makes the pager's returned "path" array reach removePicPaths.
		startActivityForResult(intent, 2);
	}

	private void openCamera() {
		Intent intent = new Intent(this, CameraActivity.class);
		startActivityForResult(intent, 100);
	}

	private void openGallery() {
		Intent intent = new Intent(this, CustomGalleryActivity.class);
		startActivityForResult(intent, 101);
	}

	private void sendMessage() {
		List<String> paths = new ArrayList<String>();
		// Placeholders are skipped, so paths holds only picked photos.
		int picCount = picList.size();
		for (int i = 0; i < picCount; i++) {
			PicInfo picInfo = picList.get(i);
			if (picInfo.getState() == 1) {
				paths.add(picInfo.getPath());
			}
		}
		String text = msgEdit.getText().toString();
		// Sending is refused only when there is neither a photo nor any non-blank text.
		if (paths.size() == 0 && TextUtils.isEmpty(text.trim())) {
			ToastUtil.show(this, "不能发送空消息");
			return;
		}
		String userId = UserSession.getUserId();
		// The message id joins the device id and the current time in milliseconds, for example
		// "<device>_1700000000000".
		String id = DeviceInfo.getDeviceId(this) + "_"
				+ System.currentTimeMillis();
		Intent intent = new Intent();
		intent.putExtra("result_intent_text", text);
		intent.putExtra("result_intent_userId", userId);
		intent.putExtra("result_intent_id", id);
		// The cast holds because paths was created as an ArrayList above.
		intent.putStringArrayListExtra("result_intent_path",
				(ArrayList<String>) paths);
		// The result code is taken from PlanAddPlanActivity.REQUEST_CODE_ROUTE, so the caller has
		// to test for that value. The extras repeat the data passed to publishWork.
		setResult(PlanAddPlanActivity.REQUEST_CODE_ROUTE, intent);
		publisher.publishWork(text, userId, paths, id);
		if (AppConfig.isIntegralEnabled()) {
			IntegralHelper.recordAchievement(this, 10,
					DynamicType.PUBLISH_PERSONAL_DYNAMIC.getCode(),
					DynamicType.PUBLISH_PERSONAL_DYNAMIC.getName());

		}
		finish();

	}

	private void showTakePicDialog() {
		// The dialog is built on first use and reused afterwards. buttonIds is already set here,
		// because field initializers run before onCreate.
		if (takePicDialog == null) {
			takePicDialog = new BottomDialog(this,
					R.layout.dialog_im_work_takepic, buttonIds,
					R.style.FullDialogStyle);
			takePicDialog.setDialogClickListener(this);
			getWindowManager().getDefaultDisplay();
			WindowManager.LayoutParams lp = takePicDialog.getWindow().getAttributes();
			lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			lp.alpha = 1.0f; // 设置本身透明度
			lp.dimAmount = 0.5f; // 设置黑暗度
			takePicDialog.getWindow().setGravity(Gravity.BOTTOM);
			takePicDialog.getWindow().setAttributes(lp);
			takePicDialog.setAnimationStyle(R.style.DialogAnimation);
		}
		if (takePicDialog.isShowing() == false) {
			takePicDialog.show();
		}
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		int id = v.getId();
		// Both top texts were wired in initTopBar: the left one cancels and the right one sends.
		if (id == R.id.top_left_text) {
			finish();
			UserTrackLogger.recordTitleClick("fh");
		} else if (id == R.id.top_right_text) {
			sendMessage();
			UserTrackLogger.recordTitleClick("fs");
		} else if (id == R.id.btn_location) {
			// 发起定位
			Intent intent = new Intent(this, InitiativeLocationActivity.class);
			intent.putExtra("titleName", "位置");
			startActivityForResult(intent, 200);

		}
	}

	/**
	 * Button ids in the take-photo dialog layout whose clicks BottomDialog reports back to
	 * onDialogClickListener.
	 */
	int[] buttonIds = { R.id.btn_take_photo, R.id.btn_pick_photo,
			R.id.btn_cancel, };

	@Override
	public void onDialogClickListener(View view) {
		int id = view.getId();

		if (id == R.id.btn_take_photo) {
			openCamera();
			UserTrackLogger.recordTitleClick("pz");
		} else if (id == R.id.btn_pick_photo) {
			openGallery();
			UserTrackLogger.recordTitleClick("cxcxz");
		} else if (id == R.id.btn_cancel) {
			UserTrackLogger.recordTitleClick("qx");
		}
		// The dialog closes after any of its buttons, cancel included; camera and gallery return
		// later through onActivityResult.
		if (takePicDialog.isShowing()) {
			takePicDialog.dismiss();
		}

	}

}
