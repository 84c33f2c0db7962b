/*
 * Shows one work task for the current user to fill in and report. It loads the saved detail
 * through WorkTaskManagerHandler, fills a text box, a photo grid, a grid of report recipients and
 * a location line from it, and writes edits back into the same WorkTaskDl. Leaving by the back key
 * or the left title button saves the draft with updateDetail, while the right title button saves
 * and then submits with submitDetail. The photo and person grids each keep an add tile as the last
 * list entry, and most list code counts on that position. Camera, member picker and location
 * results come back through onActivityResult, and holding the voice button runs a speech
 * recognizer whose text is inserted at the cursor, guarded by a popup, a progress dialog and a
 * timer that turns a missing result into a failure alert.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.CreateChatActivity;
import com.easemob.chatuidemo.widget.ExpandGridView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.PhotoPickAdapter;
import com.talnodex.adapter.TaskPersonAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.camera.CameraActivity;
import com.talnodex.dao.PicInfo;
import com.talnodex.dao.PointInfo;
import com.talnodex.dao.TaskPerson;
import com.talnodex.dao.WorkTaskDl;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.handler.BaseHandler;
import com.talnodex.handler.WorkTaskManagerHandler;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.ResultFormatter;
import com.talnodex.util.ToastUtil;
import com.talnodex.util.UserSession;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.ixnofen.soslocation.CoordinateConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 工作上报详情
 */
@NickName("zxrw")
public class WorkTaskExecuteActivity extends BaseActivity implements View.OnClickListener,
        BaseHandler.HandlerListener {

    /**
     * Intent extra "code"; it is the key passed to getDetail and becomes the code of a new
     * WorkTaskDl when nothing is stored.
     */
    private String code; // 工作编号
    /**
     * Compared with the current user code in initData to choose the default recipient when no
     * report employees are stored.
     */
    private String createEmpCode; // 工作创建人code
    private String title; // 工作标题
    /**
     * Read from the intent and only passed on to submitDetail together with the task.
     */
    private String refCustomerCode;


    private TextView topLeftText;
    private TextView topRightText;
    private TextView titleText; // 标题

    private EditText contentEdit; // 内容
    private Button voiceButton;

    private ExpandGridView photoGrid; // 图片列表
    private PhotoPickAdapter photoAdapter;
    private List<PicInfo> picList;
    /**
     * Its string form is the path of the add-photo tile; containsPhoto, the click handlers and
     * saveTaskData recognise the tile by that text.
     */
    private int addPhotoResId;

    private ExpandGridView personGrid; // iconlist

    private RelativeLayout locationLayout; // 位置信息外层容器
    private TextView poiNameText; // 位置信息
    private TextView addressText; // 详细地址

    /**
     * Chosen recipients followed by one add tile whose login id stays null, so loops that collect
     * login ids skip it.
     */
    private List<TaskPerson> personList;
    private TaskPersonAdapter personAdapter;
    /**
     * Comma-separated login ids with the current user removed by filterMemberCodes; rebuilt
     * whenever a person is removed or the picker returns.
     */
    private String memberCodes; // 本任务所属人员

    /**
     * Kept apart from pointInfo so a photo-based location can be shown and saved even when there
     * is no coordinate fix.
     */
    private String locationImg = ""; // 打卡照片
    private String locationImgDesc = ""; // 打卡描述
    /**
     * A latitude or longitude of 0 means no fix; handler message 3 tests for exactly that.
     */
    private PointInfo pointInfo; // 定位信息

    private WorkTaskManagerHandler taskManager;
    /**
     * Loaded in initData and replaced there by a fresh object when nothing is stored, so later
     * code uses it without null checks.
     */
    private WorkTaskDl workTask;


    // 语音输入
    private SpeechRecognizer speechRecognizer;

    private PopupWindow popupWindow; // 正在录音提示
    private ImageView volumeImage;
    /**
     * Created lazily by scheduleVoiceTimeout and set back to null when cancelled, because a
     * cancelled java.util.Timer cannot take new tasks.
     */
    private Timer timer; // 处理长时间未返回对话框自动消失的功能

    @Override
    public int getLayout() {
        return R.layout.activity_work_task_execute_layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After the base setup, the speech utility is registered with the app id so
        // startVoiceInput can later create a recognizer, and only then is the task loaded.
        super.onCreate(savedInstanceState);

        // 设置你申请的应用appid
        SpeechUtility.createUtility(WorkTaskExecuteActivity.this,
                "appid=" + getString(R.string.app_id));
        initData();
    }

    // 处理回退
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent) 监控 /拦截/屏蔽返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like the left title button: the draft is saved locally and the screen
        // closes; returning false skips super.onKeyDown, so only finishWithResult closes the
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveTaskData();
            // 进行数据保存
            taskManager.updateDetail(workTask);
            finishWithResult();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initData() {
        // Reads the intent extras, loads the stored detail for this code and user, and back-fills
        // content, photos, recipients and location; it writes into views and lists created in
        // initView, so those must exist first.
        pointInfo = new PointInfo();
        taskManager = new WorkTaskManagerHandler(context);

        Intent intent = getIntent();
        code = intent.getStringExtra("code");
        resultRequested = intent.getBooleanExtra("result", false);
        title = intent.getStringExtra("title");
        createEmpCode = intent.getStringExtra("createEmpCode");
        refCustomerCode = intent.getStringExtra("refCustomerCode");


        // 查询工作详情
        workTask = taskManager.getDetail(code, UserSession.getUserCode());
        titleText.setText(title);

        if (workTask != null) {
            locationImg = workTask.getLocationImg();
            locationImgDesc = workTask.getLocationImgDesc();
        }

        // 显示该工作所有信息
        if (workTask != null) {
            // 数据回填内容
            if (workTask.getContent() != null && !workTask.getContent().isEmpty()) {
                contentEdit.setText(workTask.getContent());
                contentEdit.setSelection(workTask.getContent().length());
            }

            // 数据回填图片
            String photos = workTask.getPhoto();
            // Stored photos are one string joined by ';' as written by saveTaskData; empty pieces
            // from doubled or trailing separators are skipped.
            if (photos != null && photos.length() > 0) {
                String[] photoArray = photos.split(";");

                for (String photo : photoArray) {
                    if (photo == null || photo.isEmpty())
                        continue;
                    // Each photo goes just before the add tile. When the list reaches ten entries
                    // the last one is removed, so it never exceeds nine: with eight photos and the
                    // tile, a ninth photo makes ten and the tile is dropped.
                    picList.add(picList.size() - 1, new PicInfo(photo));

                    // 最多加入9张图片
                    if (picList.size() == 10) {
                        picList.remove(picList.size() - 1);
                    }
                }
                photoAdapter.notifyDataSetChanged();
            }
        }

        // 数据回填员工
        if (workTask != null && workTask.getReport_employee_info() != null && workTask.getReport_employee_info().length() > 0) {
            String userCodes = taskManager.joinReportEmployeeCodes(workTask.getReport_employee_info());
            memberCodes = taskManager.joinLoginIds(userCodes);
        } else {
            if (createEmpCode.equals(UserSession.getUserCode())) {
                memberCodes = taskManager.joinLoginIds(taskManager.getCurrentUserCode());
            } else {
                memberCodes = taskManager.joinLoginIds(createEmpCode);
            }
        }

        // A null intent keeps memberCodes as set above; loadMembers still filters out the current
        // user and resolves the rest against the friend list.
        loadMembers(null);
        personAdapter.setPersons(personList);
        personAdapter.notifyDataSetChanged();


        if (workTask != null) {
            if (TextUtils.isEmpty(locationImg)) {
                locationImg = workTask.getLocationImg();
            }
            if (TextUtils.isEmpty(locationImgDesc)) {
                locationImgDesc = workTask.getLocationImgDesc();
            }
            // 设置位置标题
            if (workTask.getLocDesc() != null && !TextUtils.isEmpty(workTask.getLocDesc())) {
                pointInfo.setAddress(workTask.getLocDesc());// locDesc
                addressText.setText(workTask.getLocDesc());

            } else {
                addressText.setVisibility(View.GONE);
            }

            if (workTask.getPoiName() != null && !TextUtils.isEmpty(workTask.getPoiName())) {
                pointInfo.setPoiName(workTask.getPoiName());// poiName
                poiNameText.setText(workTask.getPoiName());
            } else {
                // Without a POI name the line falls back to the location photo: photo and
                // description give '拍照定位 | ' plus the description, a photo alone gives '拍照定位', a
                // description alone gives the description, and neither gives '定位失败'.
                if (!TextUtils.isEmpty(locationImg)) { // 如果没有定位有照片
                    String title;
                    if (!TextUtils.isEmpty(locationImgDesc)) {
                        title = "拍照定位 | " + locationImgDesc;
                    } else {
                        title = "拍照定位";
                    }
                    poiNameText.setText(title);
                } else if (!TextUtils.isEmpty(locationImgDesc)) {
                    poiNameText.setText(locationImgDesc);
                } else {
                    poiNameText.setText("定位失败");
                }
            }

            // 回填位置信息
            if (!TextUtils.isEmpty(workTask.getLatitude())) {
                pointInfo.setLatitude(Double.parseDouble(workTask.getLatitude()));// latitude
            } else {
                pointInfo.setLatitude(0);
            }
            if (!TextUtils.isEmpty(workTask.getLongitude())) {
                pointInfo.setLongitude(Double.parseDouble(workTask.getLongitude()));// longitude
            } else {
                pointInfo.setLongitude(0);
            }
            pointInfo.setLocationType(workTask.getLocationType());// locationType
            // Distance follows the same rule with parseFloat, 0 when the stored string is empty.
            if (!TextUtils.isEmpty(workTask.getDistance())) {
                pointInfo.setDistance(Float.parseFloat(workTask.getDistance()));// distance
            } else {
                pointInfo.setDistance(0);
            }
        }

        // With no stored detail a blank task keyed by code and the current user is made, so saving
        // and submitting always have an object to fill.
        if (workTask == null) {
            workTask = new WorkTaskDl();
            workTask.setCode(code);
            workTask.setEmpCode(UserSession.getUserCode());
        }
    }

    @Override
    public void initView() {
        // Finds the views, builds both grids with their add tiles and prepares the recording
        // popup; listeners are bound last, after every view they touch exists.
        topLeftText = (TextView) findViewById(R.id.top_left_text);
        topRightText = (TextView) findViewById(R.id.top_right_text);
        topRightText.setText("完成");
        titleText = (TextView) findViewById(R.id.top_activity_name);
        contentEdit = (EditText) findViewById(R.id.et_content);
        voiceButton = (Button) findViewById(R.id.xunfei_btn);

        initPhotoGrid();
        initPersonGrid();
        locationLayout = (RelativeLayout) findViewById(R.id.rl_location);
        poiNameText = (TextView) findViewById(R.id.location_poiName);
        addressText = (TextView) findViewById(R.id.location_address);

        // 讯飞语音搜索
        View view = LayoutInflater.from(this).inflate(R.layout.layout_msc, null, false);
        volumeImage = (ImageView) view.findViewById(R.id.tv_msc_volume);
        popupWindow = new PopupWindow(view);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        bindListeners();
    }


    private void initPhotoGrid() {
        addPhotoResId = R.drawable.work_approval_photo_selector;
        photoGrid = (ExpandGridView) findViewById(R.id.task_photo_list);
        // The photo list starts with only the add tile, so a task without photos shows one tile.
        picList = new ArrayList<PicInfo>();
        picList.add(new PicInfo(String.valueOf(addPhotoResId)));
        photoAdapter = new PhotoPickAdapter(getLayoutInflater(), picList, new PhotoPickAdapter.PhotoActionListener() {

            @Override
            public void onPhotoClick(int position) {
                // A path that is empty or contains the add tile's id text counts as the tile and
                // opens the camera; any other path opens the full image view.
                String imgPath = picList.get(position).getPath();
                if (imgPath == null || imgPath.isEmpty()
                        || imgPath.contains(String.valueOf(addPhotoResId))) {
                    openCamera();
                } else {
                    Intent intent = new Intent(getApplicationContext(), ImageActivity.class);
                    intent.putExtra("img_url", imgPath);
                    startActivity(intent);
                }
            }

            @Override
            public void onDeleteClick(int position) {
                UserTrackLogger.recordTitleClick("sczp");

                // 删除本地图片
                File file = new File(picList.get(position).getPath());
                if (file.isFile()) {
                    file.delete();
                }

                picList.remove(position);
                // With nine photos the add tile was dropped; a deletion brings it back at the end.
                if (!containsPhoto(picList, String.valueOf(addPhotoResId))) {
                    picList.add(new PicInfo(String.valueOf(addPhotoResId)));
                }
                photoAdapter.notifyDataSetChanged();
            }
        });
        photoGrid.setAdapter(photoAdapter);
        // Grid item clicks react only on the last position and only when it holds the add tile;
        // when nine photos fill the grid the last item is a photo and nothing happens.
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                if (position == picList.size() - 1) {
                    if (String.valueOf(addPhotoResId).equals(picList.get(position).getPath())) {
                        openCamera();
                    }
                }
            }
        });
    }

    public void openCamera() {
        UserTrackLogger.recordTitleClick("tjzp");
        // Request code 1 is matched in onActivityResult, which adds the returned file path to the
        // photo list.
        Intent cameraIntent = new Intent(this, CameraActivity.class);
        startActivityForResult(cameraIntent, 1);
    }


    private void initPersonGrid() {
        // The person grid starts with only the add tile; initData and loadMembers put recipients
        // in front of it.
        personList = new ArrayList<TaskPerson>();
        TaskPerson imgPerson = new TaskPerson();
        imgPerson.setHeadUrl(String.valueOf(R.drawable.work_approval_add_selector));
        personList.add(imgPerson);

        personGrid = (ExpandGridView) findViewById(R.id.task_persons);
        personAdapter = new TaskPersonAdapter(getApplicationContext());
        personAdapter.setPersons(personList);
        personGrid.setAdapter(personAdapter);

        personGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // The last position is always the add tile, which opens the picker with request
                // code 2 and the current memberCodes so it can show who is already chosen; any
                // other position removes that person at once.
                if (position == personList.size() - 1) {// 加号，添加人员
                    UserTrackLogger.recordTitleClick("yhtj");
                    Intent createGroupIntent = new Intent(getApplicationContext(),
                            CreateChatActivity.class);
                    createGroupIntent.putExtra("actions", "apply");
                    createGroupIntent.putExtra("actionName", "汇报人");
                    createGroupIntent.putExtra("action", "createGroup");
                    createGroupIntent.putExtra("mMembers", memberCodes);
                    startActivityForResult(createGroupIntent, 2);
                } else {
                    UserTrackLogger.recordTitleClick("yhsc");
                    personList.remove(position);

                    // memberCodes is rebuilt from the remaining login ids, skipping the tile's
                    // null id. Example: persons a, b and the tile, tap a: the loop gives 'b,' and
                    // the trailing comma is cut to 'b'; removing the last person leaves an empty
                    // string.
                    memberCodes = "";
                    for (int i = 0; i < personList.size(); i++) {
                        if (null != personList.get(i).getLoginId()) {
                            memberCodes += personList.get(i).getLoginId() + ",";
                        }
                    }
                    if (!TextUtils.isEmpty(memberCodes)) {
                        memberCodes = memberCodes.substring(0, memberCodes.length() - 1);
                    }

                    personAdapter.setPersons(personList);
                    personAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void loadMembers(Intent data) {
        // Rebuilds personList from memberCodes, taking the picker's 'members' extra first when an
        // intent is given. Each code is looked up in the application's friend map and only known
        // friends appear, inserted before the add tile so it stays last; with no friend map nobody
        // is shown.
        personList.clear();
        TaskPerson imgPerson = new TaskPerson();
        imgPerson.setHeadUrl(String.valueOf(R.drawable.work_approval_add_selector));
        personList.add(imgPerson);

        if (data != null) {
            memberCodes = data.getStringExtra("members");
        }
        filterMemberCodes(); // 过滤掉员工自己
        // After filtering memberCodes is never null; an empty string splits into one empty code
        // that matches no friend.
        String[] members = memberCodes.split("\\,");
        Map<String, IMFriend> allFriends = SOSApplication.getInstance().getAllFriends();
        for (String friend : members) {
            if (allFriends == null) {
                continue;
            }
            IMFriend f = allFriends.get(friend);
            if (f != null) {
                TaskPerson person = new TaskPerson();
                person.setLoginId(f.getLoginId());
                person.setHeadUrl(f.getHeadUrl());
                person.setName(f.getName());
                person.setStatu("0");
                personList.add(personList.size() - 1, person);
            }
        }
    }

    /**
     * 过滤掉memberCodes中包含员工自己的信息
     */
    private void filterMemberCodes() {
        // Keeps only codes that map to a friend with a non-empty user code different from the
        // current user's, so unknown codes are dropped too. Example: 'a,b,c' where b is the
        // current user and c is not a friend becomes 'a'; with no friend map or no session code
        // the result is empty.
        String tempCodes = "";
        if (!TextUtils.isEmpty(memberCodes)) {
            String[] members = memberCodes.split("\\,");
            Map<String, IMFriend> allFriends = SOSApplication.getInstance().getAllFriends();
            for (String friend : members) {
                if (allFriends == null) {
                    continue;
                }
                IMFriend f = allFriends.get(friend);
                if (f != null && !TextUtils.isEmpty(f.getUserCode())
                        && !TextUtils.isEmpty(UserSession.getUserCode())) {
                    if (!UserSession.getUserCode().equals(f.getUserCode())) {
                        tempCodes += friend + ",";
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(tempCodes)) {
            memberCodes = tempCodes.substring(0, tempCodes.length() - 1);
        } else {
            memberCodes = "";
        }
    }

    private void bindListeners() {
        // Title buttons and the location row go to onClick, while the voice button records for as
        // long as it is held; onTouch returns false so the button keeps its normal touch handling.
        topLeftText.setOnClickListener(this);
        topRightText.setOnClickListener(this);
        locationLayout.setOnClickListener(this);

        voiceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    UserTrackLogger.recordTitleClick("yy");
                    startVoiceInput();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    System.out.println(speechRecognizer.isListening());
                    // On release while the recognizer is still listening, the progress dialog and
                    // its timeout start before listening stops, so the final result or the timeout
                    // closes them; a release after recognition already ended only hides the popup.
                    if (speechRecognizer != null && speechRecognizer.isListening()) {
                        showVoiceLoading();
                    }
                    stopVoiceInput();
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        // Returning to the screen hides any recording popup left open and stops the recognizer, so
        // a press interrupted by another screen does not keep recording.
        super.onResume();
        stopVoiceInput();
    }

    @Override
    protected void onDestroy() {
        // Any dialog this screen opened is closed, its voice timeout cancelled and its recognizer
        // released before the screen is destroyed.
        dismissVoiceDialog();
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }

        super.onDestroy();
    }

    /**
     * 进行保存数据, 包含内容，执行人，图片，定位数据，
     */
    private void saveTaskData() {
        // Copies editor text, photo paths and recipients into workTask in memory only; callers
        // persist it afterwards with updateDetail or submitDetail.
        if (workTask != null) {
            workTask.setContent(contentEdit.getText().toString());

            String photos = "";
            // The trailing add tile is cut off with subList and picList then refers to that view
            // without the tile. The rest is joined with ';': photos a.jpg, b.jpg and the tile give
            // 'a.jpg;b.jpg'; with no photos the value is empty.
            if (containsPhoto(picList, String.valueOf(addPhotoResId))) {
                picList = picList.subList(0, (picList.size() - 1));
            }
            for (PicInfo pi : picList) {
                String path = pi.getPath();
                if (path != null && !path.isEmpty()) {
                    photos = photos + path + ";";
                }
            }
            if (photos.length() > 0) {
                photos = photos.substring(0, photos.length() - 1);
            }
            workTask.setPhoto(photos);

            // Recipients are stored by passing memberCodes through joinUserCodes and
            // buildReportEmployees; initData reads this value back through joinReportEmployeeCodes
            // and joinLoginIds.
            String report_employee_info = taskManager.joinUserCodes(memberCodes);
            workTask.setReport_employee_info(taskManager.buildReportEmployees(report_employee_info));
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.top_left_text:
                // Same save path as the back key: the draft is updated locally, then
                // finishWithResult closes the screen.
                UserTrackLogger.recordTitleClick("fh");
                saveTaskData();
                // 进行数据保存
                taskManager.updateDetail(workTask);
                finishWithResult();
                break;
            case R.id.top_right_text:
                UserTrackLogger.recordTitleClick("wc");
                // Submission is refused only when the text is empty and the photo list holds
                // nothing but the add tile; a photo alone or text alone is enough.
                if (TextUtils.isEmpty(contentEdit.getText().toString())
                        && picList.size() == 1 && containsPhoto(picList, String.valueOf(addPhotoResId))) {
                    ToastUtil.show(context, "请填写内容");
                    return;
                }
                // 保存上报内容
                saveTaskData();
                // 提交工作上报
                taskManager.submitDetail(workTask, refCustomerCode);
                // The success dialog appears right after submitDetail returns; its button sets the
                // result and closes the screen.
                showSubmitDialog("提示", "提交成功", "确定");
                break;
            case R.id.rl_location:
                UserTrackLogger.recordTitleClick("dw");
                // The location screen gets a converted copy of pointInfo: convert's index 0 is
                // used as latitude and index 1 as longitude, other fields are copied unchanged,
                // and the location photo, its description and a flag allowing a photo are added.
                Intent intent = new Intent();
                intent.putExtra("titleName", "工作定位");
                double[] google = CoordinateConverter.convert(pointInfo.getLatitude(),
                        pointInfo.getLongitude());
                PointInfo pointInfo_google = new PointInfo();
                pointInfo_google.setLatitude(google[0]);
                pointInfo_google.setLongitude(google[1]);
                pointInfo_google.setLocationType(this.pointInfo.getLocationType());
                pointInfo_google.setDistance(this.pointInfo.getDistance());
                pointInfo_google.setAddress(this.pointInfo.getAddress());
                pointInfo_google.setPoiName(this.pointInfo.getPoiName());
                intent.putExtra("pointInfo", pointInfo_google);
                intent.putExtra("intent_key_visit_img",
                        locationImg);
                intent.putExtra("intent_key_visit_img_desc",
                        locationImgDesc);
                intent.putExtra("is_to_take_photo", true);
                // Results arriving under request code 102 are read back in onActivityResult with
                // the same photo extra keys.
                skip2Location(WorkTaskExecuteActivity.this, intent);
                
                break;
            default:
                break;
        }
    }

    /**
     * 显示提交成功的dialog
     */
    public void showSubmitDialog(String title, String message, String buttonText) {
        // Unlike finishWithResult, the button always sets result code 20 with change=true and the
        // task code, whether or not the caller passed result=true.
        DialogHelper.getInstance(this).showAlertDialog(title, message, buttonText,
                new DialogHelper.DialogButtonListener() {
                    @Override
                    public void onDialogBottonButtonClick() {
                        Intent intent = new Intent();
                        intent.putExtra("change", true);
                        intent.putExtra("code", workTask.getCode());
                        setResult(20, intent);

                        finish();
                    }
                });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:// 拍照返回
                // Only the 'imgfilepath' extra is used; the photo goes before the add tile and the
                // tile is dropped when the list reaches ten entries, as in initData.
                if (data != null) {
                    Bundle extras = data.getExtras();
                    String file = extras.getString("imgfilepath");
                    Logger.info("WorkTaskExecuteActivity", "add photo: " + file + ", " + extras.getString("poiInfo"));
                    picList.add(picList.size() - 1, new PicInfo(file));
                    // 最多加9张
                    if (picList.size() == 10) {
                        picList.remove(picList.size() - 1);
                    }
                    photoAdapter.notifyDataSetChanged();
                }
                break;
            case 2:
                // The picker's 'members' extra replaces memberCodes and the grid is rebuilt from
                // it; a result with no data keeps the current recipients.
                if (data != null) {
                    loadMembers(data);
                    personAdapter.setPersons(personList);
                    personAdapter.notifyDataSetChanged();
                }
                break;
           // 从定位页面获取位置信息
            case 102:
            	// A returned location replaces pointInfo and both photo fields, even with empty
            	// values; message 3 then redraws the location line and copies it into workTask.
            	if (data != null) {
            		pointInfo = (PointInfo) data.getParcelableExtra("pointInfo");
            		locationImg = data.getStringExtra("intent_key_visit_img");
            		locationImgDesc = data.getStringExtra("intent_key_visit_img_desc");
            		handler.sendEmptyMessage(3);
            	}
            	break;
            default:
                break;
        }
    }


    @Override
    public <T> void onResult2(T result) {
        // HandlerListener callback: the result is taken to be a Message and handed to the handler,
        // so its what value picks the case, and only 3 is handled.
        handler.sendMessage((Message) result);
    }

    /**
     * Created during construction on the main thread, so it runs its messages on that thread's
     * looper where the views live.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:// 重新定位返回
                	// A fix needs both coordinates non-zero. With one, each text line shows only
                	// when non-empty and the full location goes into workTask; without one, only
                	// the photo title is shown and workTask's location fields are cleared,
                	// distance set to '0', while the photo fields are kept.
                	if (pointInfo != null && pointInfo.getLongitude() != 0
                            && pointInfo.getLatitude() != 0) {
                    	if (pointInfo.getPoiName().isEmpty()) {
                            poiNameText.setVisibility(View.GONE);
                        } else {
                            poiNameText.setVisibility(View.VISIBLE);
                        }
                        if (pointInfo.getAddress().isEmpty()) {
                            addressText.setVisibility(View.GONE);
                        } else {
                            addressText.setVisibility(View.VISIBLE);
                        }
                        poiNameText.setText(pointInfo.getPoiName());
                        addressText.setText(pointInfo.getAddress());

                        // 保存工作定位信息
                        workTask.setLocDesc(pointInfo.getAddress());// locDesc
                        workTask.setPoiName(pointInfo.getPoiName());// poiName
                        workTask.setLongitude("" + pointInfo.getLongitude());// longitude
                        workTask.setLatitude("" + pointInfo.getLatitude());// latitude
                        workTask.setLocationType(pointInfo.getLocationType());// locationType
                        workTask.setDistance("" + pointInfo.getDistance());// distance
                        workTask.setLocationImg(locationImg);
                        workTask.setLocationImgDesc(locationImgDesc);
                        break;
                    } else {
                        // 保存工作图片数据
                        String title;
                        // Title rules match initData, except that with neither photo nor
                        // description the line is hidden instead of showing a failure text.
                        if (!TextUtils.isEmpty(locationImg)) {
                            if (!TextUtils.isEmpty(locationImgDesc)) {
                                title = "拍照定位" + " | " + locationImgDesc;
                            } else {
                                title = "拍照定位";
                            }
                            poiNameText.setVisibility(View.VISIBLE);
                            poiNameText.setText(title);
                            addressText.setVisibility(View.GONE);
                        } else {
                            if (!TextUtils.isEmpty(locationImgDesc)) {
                                poiNameText.setVisibility(View.VISIBLE);
                                poiNameText.setText(locationImgDesc);
                            } else {
                                poiNameText.setVisibility(View.GONE);
                            }
                            addressText.setVisibility(View.GONE);
                        }

                        // 保存工作定位信息
                        workTask.setLocDesc("");// locDesc
                        workTask.setPoiName("");// poiName
                        workTask.setLongitude("");// longitude
                        workTask.setLatitude("");// latitude
                        workTask.setLocationType("");// locationType
                        workTask.setDistance("0");// distance
                        workTask.setLocationImg(locationImg);
                        workTask.setLocationImgDesc(locationImgDesc);
                    }
                    break;
            }
        }

    };

    /**
     * 检查该图片list是否包含某张图片
     */
    private boolean containsPhoto(List<PicInfo> list, String photo) {
        // Exact path match; an empty or null search path returns false without scanning, and an
        // empty list returns false.
        if (!TextUtils.isEmpty(photo)) {
            for (PicInfo pic : list) {
                if (photo.equals(pic.getPath())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void finishWithResult() {
        // Result code 20 with change=true and the task code is set only when the caller passed
        // result=true in the intent; otherwise the screen just closes.
        if (resultRequested) {
            Intent data = new Intent();
            data.putExtra("change", true);
            data.putExtra("code", workTask.getCode());
            setResult(20, data);
        }
        finish();
    }

    /**
     * 讯飞语音识别
     */
    private InitListener initListener = new InitListener() {

        @Override
        public void onInit(int code) {
            // Only logs the init code; startVoiceInput calls startListening right after creating
            // the recognizer without waiting for this callback.
            Logger.debug("WorkTaskExecuteActivity", "SpeechRecognizer init() code = " + code);
        }
    };
    private RecognizerListener recognizerListener = new RecognizerListener() {

        @Override
        public void onVolumeChanged(int volume) {
            Logger.verbose("error", "当前正在说话，音量大小：" + volume);
            // Four volume bands pick the popup image: 0 or less, 1 to 10, 11 to 20 and above 20; a
            // volume of 15 shows msc_volume_3.
            if (volume <= 0) {
                volumeImage.setImageResource(R.drawable.msc_volume_1);
            } else if (volume > 0 && volume <= 10) {
                volumeImage.setImageResource(R.drawable.msc_volume_2);
            } else if (volume > 10 && volume <= 20) {
                volumeImage.setImageResource(R.drawable.msc_volume_3);
            } else if (volume > 20) {
                volumeImage.setImageResource(R.drawable.msc_volume_4);
            }
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            // Each result callback, final or not, is formatted and inserted at the cursor, then
            // the dialog and its timeout are closed and listening stops.
            String voiceResult = results.getResultString();
            voiceResult = ResultFormatter.format(voiceResult);
            contentEdit.getText().insert(contentEdit.getSelectionStart(), voiceResult);
            dismissVoiceDialog();
            if (null != speechRecognizer) {
                speechRecognizer.stopListening();
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, String msg) {
            System.out.println("eventType = " + eventType);
            System.out.println("arg1 = " + arg1);
            System.out.println("arg2 = " + arg2);
            System.out.println("msg = " + msg);
        }

        @Override
        public void onError(SpeechError error) {
            System.out.println(error.getPlainDescription(true));
            // The progress dialog and its timeout are cleared before the failure alert, so the
            // timeout cannot raise a second alert later.
            dismissVoiceDialog();
            showRecognizeFailed();
        }

        @Override
        public void onEndOfSpeech() {
            System.out.println("结束说话");
            // When the recognizer reports the end of speech the popup goes away and the progress
            // dialog with its timeout waits for the result.
            stopVoiceInput();
            showVoiceLoading();
        }

        @Override
        public void onBeginOfSpeech() {
            System.out.println("开始说话");
        }
    };
    /**
     * Return code of the latest startListening call.
     */
    int listenResult = 0;
    /**
     * Set from the intent's 'result' extra in initData and read by finishWithResult.
     */
    private boolean resultRequested = false;

    private void startVoiceInput() {
        // The recording popup is shown centred on the decor view through VdsAgent.showAtLocation,
        // and only when it is not already showing.
        if (null != popupWindow && !popupWindow.isShowing()) {
            PopupWindow popupWindow = this.popupWindow;
            View rootView = getWindow().getDecorView();
            if (!(popupWindow instanceof PopupWindow)) {
                popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
            } else {
                VdsAgent.showAtLocation((PopupWindow) popupWindow, rootView, Gravity.CENTER, 0, 0);
            }
        }
        // The recognizer is made once and reused; its parameters are set again before every start.
        if (null == speechRecognizer) {
            // 使用SpeechRecognizer对象，可根据回调消息自定义界面；
            speechRecognizer = SpeechRecognizer.createRecognizer(WorkTaskExecuteActivity.this,
                    initListener);
        }
        configureRecognizer();
        listenResult = speechRecognizer.startListening(recognizerListener);
    }

    private void stopVoiceInput() {
        // Called on release, at end of speech and in onResume; each step is skipped when there is
        // nothing to stop, so repeated calls do nothing extra.
        if (null != popupWindow && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (null != speechRecognizer) {
            speechRecognizer.stopListening();
        }
    }

    /**
     * 启动语音搜索服务后进行相关配置
     */
    @SuppressLint("SdCardPath")
    public void configureRecognizer() {
        // 设置语音听写语种为中文普通话
        speechRecognizer.setParameter("language", "zh_cn");
        // 设置口音
        speechRecognizer.setParameter("accent", "mandarin");
        // 设置超时时间
        speechRecognizer.setParameter("speech_timeout", "120000");
    }

    private void showVoiceLoading() {
        // Used once speech has ended while the result is pending; the scheduled timeout turns a
        // missing result into the failure alert.
        DialogHelper.getInstance(this).showProgressDialog(getString(R.string.workdaily_msc_loading),
                getString(R.string.common_please_later));
        scheduleVoiceTimeout();
    }

    private void dismissVoiceDialog() {
        // Closes whatever dialog DialogHelper currently shows and cancels the timeout; the timer
        // is nulled so scheduleVoiceTimeout makes a new one.
        DialogHelper.getInstance(WorkTaskExecuteActivity.this).dismissDialog();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void showRecognizeFailed() {
        // The alert's button only closes it; the user then types the text by hand.
        DialogHelper.getInstance(this).showAlertDialog("无法识别", "无法识别您的语音，建议手动输入", "确认",
                new DialogHelper.DialogButtonListener() {
                    @Override
                    public void onDialogBottonButtonClick() {
                    }
                });
    }

    private void scheduleVoiceTimeout() {
        // Each call adds one task to the current timer; if dismissVoiceDialog has not run within
        // 20000 ms, the dialog closes and the failure alert appears.
        if (null == timer) {
            timer = new Timer();
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the timer thread, so the dialog calls are passed to the UI
                // thread that owns the dialogs and the timer field.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissVoiceDialog();
                        showRecognizeFailed();
                    }
                });
            }
        }, 20000);
    }
}
