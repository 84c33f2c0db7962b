/*
 * Drives the screen where a user fills in and sends an approval request. It builds a leave,
 * going-out or business-trip form when the launching intent carries an ApplyObject of type 0, 1 or
 * 2, and a general form otherwise. The chosen init path sets applyType, which later steers default
 * times, picker defaults, watchers, the approver cache key and the submitted fields, so it must be
 * set before those steps run. Photos and approvers each live in a list whose last entry is an
 * add-button placeholder, and approvers are also mirrored in the comma-separated memberIds string.
 * submit validates the inputs, builds an ApplyBean and passes it with the photo paths to
 * ApplyDataCleaner, finishing the activity on success.
 */
package com.talnodex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.activity.CreateChatActivity;
import com.easemob.chatuidemo.widget.ExpandGridView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.talnodex.adapter.PhotoPickAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.camera.CameraActivity;
import com.talnodex.dao.PicInfo;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.ApplyDataCleaner;
import com.talnodex.handler.HttpCallback;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.messages.ApplyBean;
import com.talnodex.messages.ApplyObject;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.ResultFormatter;
import com.talnodex.util.UserSession;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.storage.PreferenceHelper;
import com.talnodex.widget.BottomDialog;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Implements BottomDialog.DialogClickListener so the camera/gallery sheet built in showPhotoDialog
 * reports its button clicks back to onDialogClickListener.
 */
public class ApplyDetailActivity extends UserTrackActivity implements BottomDialog.DialogClickListener {

    // 输入长度限制
    private static int MAX_REASON_LENGTH = 300;
    /**
     * Both limits are character counts checked after every edit; the 50 applies to contentView in
     * the general form or to businessAddressView in the trip form, whichever field updateWatchers
     * attaches contentWatcher to.
     */
    private static int MAX_CONTENT_LENGTH = 50 ;

    // 添加照片的占位图资源
    private int placeholderPhotoId;


    // 界面输入
    private EditText reasonView, //申请理由
                    contentView, // 申请主题
                    businessAddressView;   // 出差地址

    /**
     * Bound only by the leave, out and trip init paths (applyTypeView only by initLeave); in the
     * general form they stay null, and fillDefaultTimes and submit test for null before reading
     * them.
     */
    private TextView applyTypeView, // 请假类型
            startDateView, // 开始日期
            startDateSubView,
            endDateSubView,
            endDateView, //结束日期
            periodView; // 时长



    // 超出长度时回退用的上一次输入
    private String lastReason;
    /**
     * Hold the last text that was within MAX_REASON_LENGTH and MAX_CONTENT_LENGTH; the watchers
     * write these back when an edit pushes a field past its limit.
     */
    private String lastContent;

    // 数据成员
    private ApplyObject applyObject; // 当前申请对象
    /**
     * Same object as this; anonymous listeners and the inner adapter use it as the Context for
     * intents, dialogs, preferences and image loading.
     */
    private ApplyDetailActivity activity; // 跳转时需要使用的activity上下文
    /**
     * userId actually holds the device id from UserSession and prefixes the approver cache key;
     * employeeCode is the current user's code, which filterMembers uses to drop the user from the
     * approvers and submit checks first.
     */
    private String userId, employeeCode; // 当前用户信息

    /**
     * Set by each init path and reported by getUserTrackPageName.
     */
    private String pageName;

    /**
     * Field initializers run in textual order, so buildDayLabels runs here, before years is
     * reached, and fills years as a side effect.
     */
    private String[] dayLabels = buildDayLabels(); // 带年月日星期的日标签
    /**
     * 24 hour labels starting at the current hour of day and wrapping past midnight, so index 0 is
     * now and index 1 is one hour later.
     */
    private String[] hourLabels = buildHourLabels(); // 带小时单位的时标签
    /**
     * Parallel to dayLabels: years[i] is the four-digit year of dayLabels[i]. This declaration has
     * no initializer, so the array already filled by buildDayLabels during the dayLabels
     * initializer is kept; giving it one would overwrite that array with the new value.
     */
    private String[] years; // 每个日标签对应的年份

    // 默认初始化就能保证不为空
    private String startYear = "" ;
    /**
     * Prefixed to the month-day text when submit parses the start and end times; fillDefaultTimes
     * sets both, and the date picker listeners overwrite them with years[day].
     */
    private String endYear = "";

    /**
     * Request kind sent to the server: 1 leave, 2 business trip, 3 going out, 4 general. These
     * differ from the ApplyObject types 0, 1, 2 and 4 that the init methods set, and the default 1
     * only lasts until an init path replaces it.
     */
    private String applyType = "1" ; // 默认为请假

    /**
     * Numeric leave type returned by ApplyTypeActivity (1 to 9 in the mapping in
     * onActivityResult); submit sends it only when applyType is 1.
     */
    private int leaveType = 1; // 假期类型默认为事假

    // 时长选择: 0-31天, 0-23小时
    private String [] dayOptions = new String[] {
                "0天","1天","2天","3天","4天","5天","6天","7天","8天","9天","10天",
                "11天","12天","13天","14天","15天","16天","17天","18天","19天","20天",
                "21天","22天","23天","24天","25天","26天","27天","28天","29天","30天","31天",
    };

    /**
     * Labels for the duration dialog, where the index equals the number shown; dayOptions above
     * holds 32 entries for 0 to 31 days and this array 24 entries for 0 to 23 hours.
     */
    private String[] hourOptions = new String[] {
            "0小时","1小时","2小时","3小时","4小时","5小时","6小时","7小时","8小时","9小时","10小时",
            "11小时","12小时","13小时","14小时","15小时","16小时","17小时","18小时","19小时","20小时",
            "21小时","22小时","23小时"
    };

    //录音
    // 默认隐藏
    private PopupWindow voicePopup ;

    //语音听写对象
    private SpeechRecognizer speechRecognizer;

    // 底部弹出菜单
    private BottomDialog photoDialog;

    // 记录照片数组
    private List<PicInfo> pictures;
    /**
     * Adapter over pictures; every change to the list in this class is followed by
     * notifyDataSetChanged.
     */
    private PhotoPickAdapter photoAdapter;
    /**
     * Paths picked from the gallery; onDeleteClick consults this list so removing such a photo
     * never deletes the user's file, while other paths that are plain files are deleted.
     */
    private List<String> galleryPaths = new ArrayList<String>(); // 相册选择的照片路径

    /**
     * Returns the name set by the chosen init path, or null if asked before onCreate has run.
     */
    @Override
    public String getUserTrackPageName() {
        return pageName;
    }

    // 流程选择列表
    private String memberIds ;
    /**
     * Approvers shown in the grid, followed by one trailing entry whose headUrl is the add-button
     * drawable id; the adapter and the grid click handler treat the last position as that button.
     */
    private List<IMFriend> persons; // <- 与流程选择列表关联
    /**
     * Holds the same list instance as persons through setPersons, so changes to persons show after
     * notifyDataSetChanged.
     */
    private PersonsAdapter personsAdapter; // 流程选择列表提供者

    /**
     * Routes sheet clicks by view id to the camera or the gallery, logging each button including
     * cancel; the sheet is dismissed afterwards whichever button was hit.
     */
    @Override
    public void onDialogClickListener(View view) {
        int id = view.getId();
        if (id == R.id.btn_take_photo) {
            openCamera();
            UserTrackLogger.trackClick("pz");
        } else if (id == R.id.btn_pick_photo) {
            openGallery();
            UserTrackLogger.trackClick("cxcxz");
        } else if (id == R.id.btn_cancel) {
            UserTrackLogger.trackClick("qx");
        }
        if (photoDialog.isShowing()) {
            photoDialog.dismiss();
        }
    }

    /**
     * Request code 100; onActivityResult passes the returned imgfilepath and poiInfo extras to
     * addPhoto.
     */
    private void openCamera() {
        Intent intent = new Intent(this, CameraActivity.class);
        startActivityForResult(intent, 100);
    }

    /**
     * Request code 101; the result carries an all_path string array handled in onActivityResult.
     */
    private void openGallery() {
        Intent intent = new Intent(this, CustomGalleryActivity.class);
        startActivityForResult(intent, 101);
    }

    /**
     * Handed to BottomDialog so these three buttons report to onDialogClickListener.
     */
    int[] photoDialogButtonIds = {
            R.id.btn_take_photo, // 拍照
            R.id.btn_pick_photo, // 选择照片
            R.id.btn_cancel, // 取消
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        userId = UserSession.getDeviceId(activity);
        // An empty employee code here makes every later submit stop at its first check with a
        // toast.
        employeeCode = new ApplyDataCleaner(this).getCurrentEmpCode();

        // The drawable id doubles as a marker: its decimal string is stored as the path of the
        // add-photo entry in pictures and compared against paths in the click, delete, add and
        // submit code.
        placeholderPhotoId = R.drawable.work_approval_photo_selector;

        // A fresh ApplyObject; the one in the intent only chooses the form and is not kept.
        applyObject = new ApplyObject();

        // initFromIntent sets the layout and all views for types 0, 1 and 2 and returns true;
        // false means no usable ApplyObject, so the general form is built in this block.
        if (!initFromIntent()) {
            // Type 4 marks the general form, matching applyType 4 set below.
            applyObject.setType(4);

            setContentView(R.layout.apply_detail_general_layout);
            pageName = "xztysq";
            // Binds contentView, which is non-null only in this form; submit then requires a
            // non-empty subject.
            initCommonContent();
            this.initReasonInput(activity.getResources().getString(R.string.apply_common_hint));

            // Order matters below: applyType becomes 4 before initPersons so the cached approver
            // key is read for the general form rather than for the default 1.
            this.initPhotoGrid();

            // 通用审批类型
            applyType = "4";

            // 流程选择列表,主要用于提交数据给服务器的时候使用
            initPersons();
        }

        // 提交按钮
        View submitBtn = findViewById(R.id.top_right_btn_text);
        // The same submit button id exists in every layout; submit receives the view so it can
        // re-enable it on any validation failure.
        submitBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabled to block double submits; submit and the error callback turn it back on,
                // while success finishes the activity instead.
                v.setEnabled(false); // 提交期间不可点击
                UserTrackLogger.trackClick("tj");
                submit(applyType , v);
            }
        });

        // Runs after the init path so applyType and the date views are known; in the general form
        // the views are null and only the two years are set.
        fillDefaultTimes();

        // Watchers must exist before updateWatchers attaches them, and updateWatchers needs the
        // fields bound by the init path.
        initWatchers();
        updateWatchers(applyType);
    }

    /**
     * Attaches contentWatcher to the field that exists for the form, contentView for 4 or
     * businessAddressView for 2, and reasonWatcher in every form; leave and out forms have no
     * content field to guard.
     */
    private void updateWatchers(String applyType) {

        if (applyType.equals("4")) {

            contentView.addTextChangedListener(contentWatcher);
        } else if (applyType.equals("2")) {
            businessAddressView.addTextChangedListener(contentWatcher);
        }
        reasonView.addTextChangedListener(reasonWatcher);
    }

    // 申请理由长度输入框事件监听
    private TextWatcher reasonWatcher;
    // 申请主题输入框事件监听
    private TextWatcher contentWatcher;

    /**
     * Builds both watchers; each acts only in afterTextChanged, after the edit is already in the
     * field.
     */
    private void initWatchers() {
        reasonWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Accepts any text up to the limit and remembers it; an edit past it, such as a
                // paste taking 290 characters to 320, restores the last accepted text and moves
                // the cursor to its end.
                if (reasonView.getText().toString().length() <= MAX_REASON_LENGTH) {
                    lastReason = reasonView.getText().toString();
                } else {
                    // setText here fires this watcher again; the restored text is within the
                    // limit, so that nested call just records it.
                    reasonView.setText(lastReason);
                    reasonView.setSelection(lastReason.length());
                    Toast toast = Toast.makeText(ApplyDetailActivity.this, getString(R.string.apply_reason_cannot_over_300),
                            Toast.LENGTH_SHORT);
                    // makeText returns a Toast, so this test is true and VdsAgent.showToast is the
                    // branch that runs; the same pattern is used for every toast, dialog and popup
                    // in this class.
                    if (!(toast instanceof Toast)) {
                        toast.show();
                    } else {
                        VdsAgent.showToast((Toast) toast);
                    }
                }
            }
        };

        contentWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                EditText contentAreaView = null;

                // Chooses the field by the current applyType, the same rule updateWatchers used
                // when attaching this watcher, so one lastContent serves whichever field is
                // present.
                if (applyType.equals("4")) {
                    contentAreaView = contentView;
                } else if (applyType.equals("2")) {
                    contentAreaView = businessAddressView;
                }
                if (contentAreaView != null) {
                    if (contentAreaView.getText().toString().length() <= MAX_CONTENT_LENGTH) {
                        lastContent = contentAreaView.getText().toString();
                    } else {
                        // Same rollback as the reason watcher, with the 50-character limit and the
                        // subject-length message.
                        contentAreaView.setText(lastContent);
                        contentAreaView.setSelection(lastContent.length());
                        Toast toast = Toast.makeText(ApplyDetailActivity.this,
                                getString(R.string.apply_title_cannot_over_50), Toast.LENGTH_SHORT);
                        if (!(toast instanceof Toast)) {
                            toast.show();
                        } else {
                            VdsAgent.showToast((Toast) toast);
                        }
                    }
                }
            }
        };

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreates applyObject if it is missing when the screen comes back to the foreground.
        if (applyObject == null) {
            applyObject = new ApplyObject();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancel then destroy releases the recognizer created lazily in startVoiceInput; the null
        // test covers forms where voice input was never used.
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        super.onDestroy();
    }

    private boolean initFromIntent() {
        Intent intent = getIntent();
        // The ApplyObject sits in a nested bundle: extra obj, parcelable value.
        Bundle bundle = intent.getBundleExtra("obj");
        if (bundle != null) {
            ApplyObject p = (ApplyObject) bundle.getParcelable("value");
            if (p != null) {
                // Type 0 leave, 1 out, 2 trip; any other type, or a missing bundle or object,
                // returns false so onCreate builds the general form.
                switch (p.getType()) {
                    case 0:
                        return initLeave();
                    case 1:
                        return initOut();
                    case 2:
                        return initBusinessTrip();
                    default:
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Sets up the leave form: ApplyObject type 0, applyType 1, with a leave-type chooser, date
     * range, period, voice-capable reason, photos and approvers.
     */
    private boolean initLeave() {
        applyObject.setType(0);
        this.setContentView(R.layout.apply_detail_leave_layout);
        this.pageName = "xzqjsq";

        // This local shadows the contentView field and is the title-bar label, so the EditText
        // field stays null in the leave form.
        TextView contentView = (TextView) findViewById(R.id.top_activity_name);

        contentView.setText("请假");

        applyTypeView = (TextView) findViewById(R.id.apply_type);
        // Opens ApplyTypeActivity with request code 2; onActivityResult maps the returned type to
        // a title and to leaveType.
        applyTypeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, ApplyTypeActivity.class);
                startActivityForResult(intent, 2);
            }
        });
        // start-end area is necessary
        initDateRange();
        // leave-period-area is necessary
        initPeriod();

        // photo-area is necessary
        // speak-area is necessary
        // reason-area is necessary
        initReasonInput(activity.getResources().getString(R.string.apply_leave_hint));

        this.initPhotoGrid();

        // approval person is necessary
        applyType = "1";

        // applyType is already 1 here, so initPersons reads the approver cache slot for leave
        // requests.
        this.initPersons();

        return true;
    }

    // 初始化图片列表
    private void initPhotoGrid() {
        // The grid starts with only the add-photo entry; pictures keeps real photos first and at
        // most one placeholder at the end, which caps the list at six photos.
        ExpandGridView photoView = (ExpandGridView) findViewById(R.id.apply_photo_list);
        pictures = new ArrayList<PicInfo>();
        pictures.add(new PicInfo(String.valueOf(placeholderPhotoId)));
        photoAdapter = new PhotoPickAdapter(getLayoutInflater(), pictures,
                new PhotoPickAdapter.PhotoActionListener() {
                    @Override
                    public void onPhotoClick(int position) {
                        String path = pictures.get(position).getPath();
                        // A real path opens the full image in ImageActivity; an empty path or one
                        // containing the placeholder marker opens the camera/gallery sheet
                        // instead.
                        if ((path != null) && (!path.isEmpty()) && (!path.contains(String.valueOf(placeholderPhotoId)))) {
                            Intent intent = new Intent(ApplyDetailActivity.this.activity, ImageActivity.class);
                            intent.putExtra("img_url", path);
                            ApplyDetailActivity.this.startActivity(intent);
                        } else {
                            onAddPhotoClicked();
                        }
                    }

                    @Override
                    public void onDeleteClick(int position) {
                        String path = pictures.get(position).getPath();
                        File file = new File(path);
                        // Only plain files not picked from the gallery are deleted, so camera
                        // captures leave the disk and gallery originals stay.
                        if (file.isFile() && !galleryPaths.contains(path)) {
                            file.delete();
                        }
                        pictures.remove(position);
                        boolean hasPlaceholder = false;
                        String placeholderPath = String.valueOf(placeholderPhotoId);
                        for (PicInfo info : pictures) {
                            if (placeholderPath.equals(info.getPath())) {
                                hasPlaceholder = true;
                                break;
                            }
                        }
                        // Re-adds the placeholder at the end when it is absent and fewer than six
                        // entries remain; e.g. six photos with no placeholder, delete one, five
                        // remain, so the add entry returns as the sixth item.
                        if (!hasPlaceholder && pictures.size() < 6) {
                            PicInfo info = new PicInfo(placeholderPath);
                            pictures.add(info);
                        }
                        photoAdapter.notifyDataSetChanged();
                    }
                });
        photoView.setAdapter(photoAdapter);
        // A tap on the cell itself only reacts when it is the last cell and holds the placeholder
        // path.
        photoView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if ((position == pictures.size() - 1)
                        && String.valueOf(placeholderPhotoId).equals(pictures.get(position).getPath())) {
                    onAddPhotoClicked();
                }
            }
        });
    }

    /**
     * Starts the approver list with only the add entry, then, if approvers were cached for this
     * device id and applyType, rebuilds it from that cache through loadMembers.
     */
    private void initPersons() {

        persons = new ArrayList<IMFriend>();
        IMFriend person0 = new IMFriend();
        person0.setHeadUrl(String.valueOf(R.drawable.work_approval_add_selector));
        persons.add(person0);

        // 读取缓存的审批人
        memberIds = PreferenceHelper.getInstance(activity).getString(
                userId + "_" + applyType + "_cache_apply_persons");

        // submit writes this value under the same key, so the approvers of the last request of
        // this kind sent from this device are preselected.
        if (!TextUtils.isEmpty(memberIds)) {
            loadMembers(null);
        }

        ExpandGridView personsGridView = (ExpandGridView) findViewById(R.id.apply_persons);
        personsAdapter = new PersonsAdapter();
        personsAdapter.setPersons(persons);
        personsGridView.setAdapter(personsAdapter);
        personsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last cell is the add button: it opens CreateChatActivity with the current
                // ids so they can be edited, and the result returns as request code 3.
                if (position == persons.size() - 1) {
                    UserTrackLogger.trackClick("tjspr");

                    Intent intent = new Intent(activity, CreateChatActivity.class);
                    intent.putExtra("actions", "apply");
                    intent.putExtra("action", "createGroup");
                    intent.putExtra("mMembers", memberIds);
                    activity.startActivityForResult(intent, 3);
                } else {
                    // Any other cell removes that approver and rebuilds memberIds from the
                    // remaining entries that have a login id, trimming the final comma; e.g. a,b,c
                    // with b removed becomes a,c.
                    persons.remove(position);
                    memberIds = "";
                    for (int i = 0; i < persons.size(); i++) {
                        if (persons.get(i).getLoginId()!=null) {
                            memberIds += persons.get(i).getLoginId() + ",";
                        }
                    }
                    if (!TextUtils.isEmpty(memberIds)) {
                        memberIds = memberIds.substring(0, memberIds.length() - 1);
                    }
                    personsAdapter.setPersons(persons);
                    personsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Out form: ApplyObject type 1, applyType 3; the pickers and defaults use a one-hour gap
     * instead of a day for this type.
     */
    private boolean initOut() {
        applyObject.setType(1);
        setContentView(R.layout.apply_detail_out_layout);
        this.pageName = "xzwcsq";
        TextView contentView = (TextView) findViewById(R.id.top_activity_name);
        contentView.setText("外出");
        // start-end area is necessary
        this.initDateRange();
        // out-period-area is necessary
        this.initPeriod();
        // photo-area is necessary
        // speak-area is necessary
        // reason-area is necessary
        initReasonInput(activity.getResources().getString(R.string.apply_out_hint));
        this.initPhotoGrid();

        // approval person is necessary
        applyType = "3";
        this.initPersons();

        return true;
    }

    /**
     * Trip form: ApplyObject type 2, applyType 2, plus the address field that submit requires and
     * contentWatcher limits.
     */
    private boolean initBusinessTrip() {
        applyObject.setType(2);
        setContentView(R.layout.apply_detail_bussinesstravel_layout);
        this.pageName = "xzccsq";

        TextView contentView = (TextView) findViewById(R.id.top_activity_name);
        contentView.setText("出差");

        // Bound only here, so the null test on businessAddressView in submit is what makes the
        // address mandatory for trips alone.
        businessAddressView = (EditText) findViewById(R.id.apply_bussiness_address);
        // start-end area is necessary
        initDateRange();
        // trip-period-area is necessary
        initPeriod();
        // photo-area is necessary
        // speak-area is necessary
        // reason-area is necessary
        initReasonInput(activity.getResources().getString(R.string.apply_business_hint));
        this.initPhotoGrid();

        // approval person is necessary
        applyType = "2";
        this.initPersons();
        return true;
    }

    /**
     * Logs the back click and finishes without submitting anything.
     */
    public void onBack(View v) {
        UserTrackLogger.trackClick("fh");
        finish();
    }

    /**
     * 点击加号
     */
    public void onAddPhotoClicked() {
        // Shared entry for the placeholder cell and the photo click handler.
        showPhotoDialog();
    }

    /**
     * 展示拍照/选择照片弹框
     */
    private void showPhotoDialog() {
        // The sheet is built once and reused: anchored at the bottom, wrapping its content, fully
        // opaque and dimming the screen behind it by half.
        if (photoDialog == null) {
            photoDialog = new BottomDialog(this, R.layout.dialog_im_work_takepic, photoDialogButtonIds,
                    R.style.FullDialogStyle);
            photoDialog.setOnDialogClickListener(this);
            getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams lp = photoDialog.getWindow().getAttributes();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.alpha = 1.0f;
            lp.dimAmount = 0.5f;
            photoDialog.getWindow().setGravity(Gravity.BOTTOM);
            photoDialog.getWindow().setAttributes(lp);
            photoDialog.setAnimationStyle(R.style.DialogAnimation);
        }
        // Shown and logged only when not already visible, so repeated taps do not stack it.
        if (!photoDialog.isShowing()){
            UserTrackLogger.trackClick("tjzp");
            photoDialog.show();
        }
    }

    /**
     * Adds a photo just before the placeholder; if the last entry is not the placeholder (six
     * photos already) the photo is ignored. Reaching seven entries, six photos plus placeholder,
     * drops the placeholder, so the sixth photo closes the add slot.
     */
    public void addPhoto(String path, String postion) {
        final PicInfo picInfo = new PicInfo(path,postion);
        if (!String.valueOf(placeholderPhotoId).equals(pictures.get(pictures.size() - 1).getPath())) {
            return;
        }
        pictures.add(pictures.size() - 1, picInfo);
        if (pictures.size() == 7) {
            pictures.remove(pictures.size() - 1);
        }
        photoAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request codes: 1 and 100 add a camera photo, 2 leave type, 3 approvers, 101 gallery
        // photos; each branch does nothing when the result intent is null.
        switch (requestCode) {
            case 1: // 添加照片
            {
                if (intent != null) {
                    String imgfilepath = intent.getExtras().getString("imgfilepath");
                    Logger.warn("ApplyDetailActivity", "add photo: " + imgfilepath);
                    PicInfo picInfo = new PicInfo(imgfilepath);

                    // Inserts before the last entry and drops that entry at seven, like addPhoto
                    // but without its placeholder check.
                    pictures.add(pictures.size() - 1, picInfo);
                    if (pictures.size() == 7) {
                        pictures.remove(pictures.size() - 1);
                    }
                    photoAdapter.notifyDataSetChanged();
                }
            }
            break;
            case 2: // 请假类型
                if (intent != null) {
                    // A missing extra falls back to 1; a type outside 1 to 9 keeps the previous
                    // title.
                    leaveType = intent.getIntExtra("type", 1);
                    switch (intent.getIntExtra("type", 1)) {
                        case 1:
                            applyObject.setTitle("事假");
                            break;
                        case 2:
                            applyObject.setTitle("病假");
                            break;
                        case 3:
                            applyObject.setTitle("年假");
                            break;
                        case 4:
                            applyObject.setTitle("调休");
                            break;
                        case 5:
                            applyObject.setTitle("婚假");
                            break;
                        case 6:
                            applyObject.setTitle("产假");
                            break;
                        case 7:
                            applyObject.setTitle("陪产假");
                            break;
                        case 8:
                            applyObject.setTitle("路途假");
                            break;
                        case 9:
                            applyObject.setTitle("其它");
                            break;
                    }

                    applyTypeView.setText(applyObject.getTitle());
                }
                break;
            case 3: // 审批人
                if (intent != null) {
                    // loadMembers rebuilds persons from the returned members extra, and the
                    // adapter then redraws that same list.
                    loadMembers(intent);

                    personsAdapter.setPersons(persons);
                    personsAdapter.notifyDataSetChanged();
                }
                break;
            case 100: // 拍照
            {
                if (intent != null) {
                    Bundle b = intent.getExtras();
                    String imgfilepath = b.getString("imgfilepath");
                    String postion = b.getString("poiInfo");
                    addPhoto(imgfilepath,postion);
                }
            }
                break;
            case 101: // 选择
            {
                if (intent != null) {
                    // Each gallery path is recorded in galleryPaths before being added, so
                    // deleting it later keeps the file; addPhoto gets 0,0 as the location and
                    // drops paths beyond the six-photo cap.
                    String[] img = intent.getStringArrayExtra("all_path");
                    for (String str : img) {
                        galleryPaths.add(str);
                        addPhoto(str,"0,0");
                    }
                }
            }
            default:
                break;
        }

    }

    /**
     * Rebuilds persons from memberIds: clears it, re-adds the add entry, takes new ids from the
     * intent's members extra when an intent is given, filters them, then inserts each known friend
     * just before the add entry so the order follows memberIds.
     */
    private void loadMembers(Intent intent) {
        persons.clear();

        IMFriend person = new IMFriend();
        person.setHeadUrl(String.valueOf(R.drawable.work_approval_add_selector));
        persons.add(person);

        // 没有数据传过来则不进入
        if (intent != null) {
            memberIds = intent.getStringExtra("members");
        }

        // filterMembers also turns a null memberIds, as from a missing extra, into an empty
        // string, so the split below gets a string.
        filterMembers();

        // 然后进行读取本地缓存数据
        String[] ms = memberIds.split("\\,");

        // Ids absent from the friend map are skipped, as are all ids when the map is null;
        // splitting an empty string gives a single empty id.
        Map<String, IMFriend> friendMap = SOSApplication.getInstance().getAllFriends();

        for (String s : ms) {
            if (friendMap != null) {
                IMFriend per = friendMap.get(s);
                if (per != null) {
                    persons.add(persons.size() - 1, per);
                }
            }
        }
    }

    // 去掉无效成员和自己
    private void filterMembers() {
        // Keeps an id only if the friend exists, both its user code and employeeCode are
        // non-empty, and they differ; e.g. a,b,c where b is the current user becomes a,c, and an
        // empty employeeCode drops every id.
        String ids = "";
        if(!TextUtils.isEmpty(memberIds)) {
            String[] ms = memberIds.split("\\,");
            Map<String, IMFriend> friendMap = SOSApplication.getInstance().getAllFriends();
            for (String s : ms) {
                if (friendMap != null) {
                    IMFriend per = friendMap.get(s);
                    if (per != null) {
                        if (!TextUtils.isEmpty(per.getUserCode()) && !TextUtils.isEmpty(employeeCode)) {
                            if (!employeeCode.equals(per.getUserCode())) {
                                ids += s + ",";
                            }
                        }
                    }
                }
            }
        }
        // Trims the trailing comma; with no survivors memberIds becomes an empty string, which
        // submit rejects as no approvers.
        if(!TextUtils.isEmpty(ids)) {
            memberIds = ids.substring(0, ids.length() - 1);
        } else {
            memberIds = "";
        }
    }

    /**
     * Cached as the cell's tag so recycled cells skip findViewById.
     */
    public static class PersonViewHolder {
        ImageView avatarView;
        View dividerView;
        TextView nameView;
    }

    /**
     * Draws the approver grid from the list given to setPersons; the last position is drawn as the
     * add button.
     */
    class PersonsAdapter extends BaseAdapter {

        private List<IMFriend> persons;

        /**
         * Stores the list by reference; callers change persons directly and then call
         * notifyDataSetChanged.
         */
        public void setPersons(List<IMFriend> persons) {
            this.persons = persons;
        }

        @Override
        public int getCount() {
            // Zero cells until setPersons has been called.
            return persons == null ? 0 : persons.size();
        }

        @Override
        public Object getItem(int position) {
            return persons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PersonViewHolder holder = null;
            if (convertView == null) {
                holder = new PersonViewHolder();
                convertView = View.inflate(activity, R.layout.apply_persons_item, null);
                holder.avatarView = (ImageView) convertView.findViewById(R.id.persons_header);
                holder.dividerView = convertView.findViewById(R.id.apply_line);
                holder.nameView = (TextView) convertView.findViewById(R.id.persons_name);
                convertView.setTag(holder);
            } else {
                holder = (PersonViewHolder) convertView.getTag();
            }

            IMFriend friend = persons.get(position);
            // The add entry's headUrl is a drawable id, so it is prefixed with drawable:\\ and
            // passed through ImageUrlHelper.wrapUrl for the image loader; name and divider are
            // hidden for this cell.
            if (persons.size() - 1 == position) {
                // 最后一项为添加按钮
                if (friend != null) {
                    SOSApplication.getGlobalImageLoader().displayImage(
                            ImageUrlHelper.wrapUrl("drawable:\\" + friend.getHeadUrl()), holder.avatarView, buildDisplayOptions());
                }
                holder.nameView.setVisibility(View.GONE);
                holder.dividerView.setVisibility(View.GONE);
            } else {
                holder.nameView.setVisibility(View.VISIBLE);
                // Other cells show the name, the divider and an avatar loaded at 48dp, with a
                // fallback icon from IMHelper.getChatHeadIcon for the friend's login id.
                if (friend != null) {
                    holder.nameView.setText(friend.getName());
                    holder.dividerView.setVisibility(View.VISIBLE);
                    SOSApplication.getGlobalImageLoader().displayImage(
                            ImageUrlHelper.wrapUrl(friend.getHeadUrl()),
                            holder.avatarView,
                            ImageOptionsUtil.getHeadOptions(DensityUtil.dip2px(activity, 48f),
                            IMHelper.getChatHeadIcon(friend.getLoginId())));
                }
            }

            return convertView;
        }

        /**
         * Options for the add button: the add drawable on loading, empty URI and failure, memory
         * and disk caching, RGB_565 and corners rounded with radius 10.
         */
        private DisplayImageOptions buildDisplayOptions() {
            return new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.work_approval_add_selector).showImageForEmptyUri(R.drawable.work_approval_add_selector)
                    .showImageOnFail(R.drawable.work_approval_add_selector).cacheInMemory(true).cacheOnDisc(true)
                    .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).displayer(new RoundedBitmapDisplayer(10)).build();
        }
    }

    /*
     * ****************************************************** Beginning of time
     * select
     * ******************************************************
     */

    private String[] buildDayLabels() {
        // 366 consecutive days starting six months before now, covering about half a year back and
        // half a year ahead; index 183 lands about today.
        String[] dayLabels = new String[366];
        // 每个日期对应的年份
        years = new String[366];
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // 从六个月前开始
        calendar.add(Calendar.MONTH, -6);
        for (int i = 0; i < dayLabels.length; i++) {

            // Pattern yyyy年M月d日 EEEE: the single space separates the date from the weekday, and
            // the date listeners split on it.
            dayLabels[i] = (String) DateFormat.format("yyyy年M月d日 EEEE", calendar);
            years[i] = (String) DateFormat.format("yyyy", calendar);

            // Calendar.add carries into month and year, so labels continue across year ends and
            // years[i] changes there.
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        return dayLabels;
    }

    /**
     * Builds the 24 hour labels used by the time picker, one per hour of the day.
     */
    private String[] buildHourLabels() {
        String[] hourLabels = new String[24];
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Moving back a month keeps the hour of day, so label 0 is still the current hour.
        calendar.add(Calendar.MONTH, -1);
        for (int i = 0; i < hourLabels.length; i++) {
            // Each label is that hour formatted with H时 through NetworkUtil2.formatTime, e.g.
            // starting at hour 22: 22时, 23时, 0时, 1时 and onward.
            hourLabels[i] = NetworkUtil2.formatTime(calendar.getTime().getTime(), "H时");
            calendar.add(Calendar.HOUR_OF_DAY, 1);
        }
        return hourLabels;
    }

    // 显示提交进度框
    private void showUploadProgress() {
        // Shown by submit just before the upload starts; both callbacks hide it again.
        DialogHelper.getInstance(this).showProgress(getResources().getString(R.string.log_in_show_progress_tips), getResources()
                .getString(R.string.apply_upload_message_tips));
    }

    // 隐藏提交进度框
    public void hideUploadProgress() {
        DialogHelper.getInstance(this).dismissProgress();
    }

    // UI
    private void showDateTimePicker(final DateTimeSelectListener dateTimeSelectListener, boolean isStartDate) {

        // Builds a dialog with a day picker over dayLabels and an hour picker over hourLabels, and
        // on OK hands the two chosen indexes to the given listener.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
        dialog.setTitle(R.string.select_begin_time);
        final View dialogView = getLayoutInflater().inflate(R.layout.apply_date_picker_dialog_layout, null);
        dialog.setView(dialogView);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                // Looked up again from dialogView, so these are the same widgets configured
                // further down.
                NumberPicker dayPicker = (NumberPicker) dialogView.findViewById(R.id.picker_data);
                NumberPicker hourPicker = (NumberPicker) dialogView.findViewById(R.id.picker_ampm);
                int dayIndex = dayPicker.getValue();
                int hourIndex = hourPicker.getValue();

                dateTimeSelectListener.onDayHourSelected(dayIndex, hourIndex);

            }
        });

        // 日期
        final NumberPicker dayPicker = (NumberPicker) dialogView.findViewById(R.id.picker_data);
        dayPicker.setDisplayedValues(dayLabels); // 最终显示日期标签
        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(dayLabels.length - 1);
        // No wrapping, so scrolling past the last day does not jump back to the first.
        dayPicker.setWrapSelectorWheel(false);
        // Start opens on index 183 (about today); end opens on 184, one day later, or on 183 for
        // out requests, matching the offsets in fillDefaultTimes.
        if (isStartDate) {
            dayPicker.setValue(183);
        } else {
            if (applyType.equals("3")) {
                dayPicker.setValue(183);
            } else {
                dayPicker.setValue(184);
            }
        }

        dayPicker.invalidate();
        // Blocking descendant focus keeps the picker's text field from taking focus and raising
        // the keyboard.
        dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // 小时
        final NumberPicker endHourPicker = (NumberPicker) dialogView.findViewById(R.id.picker_ampm);

        endHourPicker.setDisplayedValues(hourLabels);
        endHourPicker.setMinValue(0);
        endHourPicker.setMaxValue(hourLabels.length - 1);

        // Hour index 0 is the current hour; an out request's end opens on index 1, one hour later,
        // matching its one-hour default.
        if(applyType.equals("3")&&!isStartDate){
            endHourPicker.setValue(1);
        }else {
            endHourPicker.setValue(0);
        }
        endHourPicker.invalidate();
        endHourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        final AlertDialog dia = dialog.create();
        if (!(dia instanceof AlertDialog)) {
            dia.show();
        } else {
            VdsAgent.showDialog((AlertDialog)dia);
        }

    }

    /**
     * Wires both date rows to the shared picker dialog, passing the listener that writes to the
     * start or the end views.
     */
    private void initDateRange() {
        LinearLayout startPickerLayout = (LinearLayout) findViewById(R.id.apply_pick_data_start);
        LinearLayout endPickerLayout = (LinearLayout) findViewById(R.id.apply_pick_data_end);

        startDateView = (TextView) findViewById(R.id.apply_start_date);
        endDateView = (TextView) findViewById(R.id.apply_end_date);
        startDateSubView = (TextView) findViewById(R.id.apply_start_date_sub);
        endDateSubView = (TextView) findViewById(R.id.apply_end_date_sub);

        startPickerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateTimePicker(startDateListener, true);
            }
        });
        endPickerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateTimePicker(endDateListener, false);
            }
        });
    }

    /**
     * Splits the chosen label at its space: part 0 minus its first five characters (four-digit
     * year and 年) gives the month-day text; weekday, a space and the hour label go to the sub
     * view, the shape submit splits on; the year goes to startYear for parsing.
     */
    DateTimeSelectListener startDateListener = new DateTimeSelectListener() {
        @Override
        public void onDayHourSelected(final int day, final int hour) {
            final String[] dms = dayLabels[day].split(" ");

            startYear = years[day];

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startDateView.setText(dms[0].substring(5, dms[0].length()));
                    startDateSubView.setText(dms[1] + " " + hourLabels[hour]);
                }
            });
        }
    };

    /**
     * Mirror of startDateListener for the end views and endYear.
     */
    DateTimeSelectListener endDateListener = new DateTimeSelectListener() {
        @Override
        public void onDayHourSelected(final int day, final int hour) {
            final String[] dms = dayLabels[day].split(" ");
            endYear = years[day];
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    endDateView.setText(dms[0].substring(5, dms[0].length()));
                    endDateSubView.setText(dms[1] + " " +hourLabels[hour]);
                }
            });

        }
    };

    /**
     * Receives indexes into dayLabels and hourLabels.
     */
    interface DateTimeSelectListener {
        void onDayHourSelected(int day, int hour);
    }

    /**
     * The period dialog always opens at 0 days and 0 hours rather than the value shown; OK writes
     * formatPeriod of the two labels, e.g. day 2 and hour 3 give 2天 3小时.
     */
    private void initPeriod() {
        periodView = (TextView) findViewById(R.id.apply_pick_period);
        periodView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final View dialogView = getLayoutInflater().inflate(R.layout.apply_leave_period, null);
                final NumberPicker dayPicker = (NumberPicker) dialogView.findViewById(R.id.apply_value_day);
                final NumberPicker hourPicker = (NumberPicker) dialogView.findViewById(R.id.apply_value_hour);
                dayPicker.setDisplayedValues(dayOptions);
                dayPicker.setMinValue(0);
                dayPicker.setMaxValue(dayOptions.length - 1);
                dayPicker.setValue(0);
                dayPicker.invalidate();
                dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                hourPicker.setDisplayedValues(hourOptions);
                hourPicker.setMinValue(0);
                hourPicker.setMaxValue(hourOptions.length - 1);
                hourPicker.setValue(0);
                hourPicker.invalidate();
                hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                String dialogTitle = "";

                // Title follows applyType; only the leave, out and trip forms call initPeriod, so
                // the empty default title is not reached from them.
                if (applyType.equals("3")) {
                    dialogTitle = getResources().getString(R.string.change_out_day_num);
                } else if (applyType.equals("1")) {
                    dialogTitle = getResources().getString(R.string.change_leave_day_num);
                } else if (applyType.equals("2")) {
                    dialogTitle = getResources().getString(R.string.change_business_day_num);
                }

                final AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
                AlertDialog dialog = builder.setTitle(dialogTitle)
                        .setView(dialogView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                                int dayIndex = dayPicker.getValue();
                                int hourIndex = hourPicker.getValue();

                                // 更新显示的时长
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reads the pickers again inside the runnable; dayIndex
                                        // and hourIndex above hold the same values.
                                        periodView.setText(formatPeriod(dayOptions[dayPicker.getValue()] + " " + hourOptions[hourPicker.getValue()]));
                                    }
                                });

                            }
                        })
                        .create();
                if (!(dialog instanceof AlertDialog)) {
                    dialog.show();
                } else {
                    VdsAgent.showDialog((AlertDialog)dialog);
                }
            }
        });
    }

    // 格式化时间间隔
    private String formatPeriod(String period) {
        // Drops zero parts of the day-hour label, one rule per call: 0天 0小时 becomes empty, which
        // submit rejects as a missing duration; a leading 0天 loses its first two characters; a
        // trailing 0小时 loses its last three. 10天 2小时 is left as is since it does not start with
        // 0天.
        if (!TextUtils.isEmpty(period)) {
            if ("0天 0小时".equals(period)) {
                period = "";
            } else if (period.startsWith("0天")) {
                period = period.substring(2, period.length());
            } else if (period.endsWith(" 0小时")) {
                period = period.substring(0, period.length() - 3);
            }
        }
        return period;
    }

    // 填充默认的开始/结束时间和时长
    private void fillDefaultTimes() {
        // M月d日,EEEE HH时
        String currentTime = NetworkUtil2.formatTimeString(String.valueOf(System.currentTimeMillis()),
                "M月d日,EEEE HH时");

        // M月d日,EEEE HH时
        String nextTime;
        // Start is now; end is one day later (86400000 ms) or, for out requests, one hour later
        // (3600000 ms). The pattern's comma splits each string into the month-day text and the
        // weekday-hour text, the same two parts the picker listeners write.
        if(!applyType.equals("3")) {
            nextTime = NetworkUtil2.formatTimeString(String.valueOf(System.currentTimeMillis()
             + 86400000L), "M月d日,EEEE HH时"); // 一天
        }else{
            nextTime = NetworkUtil2.formatTimeString(String.valueOf(System.currentTimeMillis()
                    + 3600000L), "M月d日,EEEE HH时"); // 一小时
        }


        String[] startTimes = currentTime.split("\\,");
        String[] endTimes = nextTime.split("\\,");

        // Only forms with a date range have these views; the general form skips the text and keeps
        // only the year defaults set below.
        if (startDateView != null && startDateSubView != null && endDateView != null && endDateSubView != null && periodView != null) {
            startDateView.setText(startTimes[0]);
            startDateSubView.setText(startTimes[1]);
            endDateView.setText(endTimes[0]);
            endDateSubView.setText(endTimes[1]);
            //默认1天, 外出默认1小时
            if(!applyType.equals("3")) {
                // 1天 and 1小时 mirror the one-day and one-hour gap between the default start and
                // end.
                periodView.setText("1天");
            }else{
                periodView.setText("1小时");
            }
        }

        // 当前年份
        startYear = NetworkUtil2.formatTimeString(String.valueOf(System.currentTimeMillis()), "yyyy");
        // 结束时间的年份
        endYear = NetworkUtil2.formatTimeString(String.valueOf(System.currentTimeMillis()
                + (applyType.equals("3") ? 3600000L : 86400000L)), "yyyy");
    }

    /*
     * ****************************************************** End of time select
     * ******************************************************
     */

    /*
     * ****************************************************** Beginning of apply
     * common views
     * ******************************************************
     */
    private ImageView voiceVolumeView;

    /**
     * Registers the speech SDK with the app id from resources, binds reasonView with the
     * form-specific hint, and prepares the volume popup and the hold-to-talk button.
     */
    private void initReasonInput(String hint) {

        String appId = "appid=" + getResources().getString(R.string.app_id);
        // Must happen before startVoiceInput creates a SpeechRecognizer.
        SpeechUtility.createUtility(this, appId);

        reasonView = (EditText) findViewById(R.id.apply_pick_reason);
        reasonView.setHint(hint);

        View voiceLayout = this.getLayoutInflater().inflate(R.layout.layout_msc, null, false);
        voiceVolumeView = (ImageView) voiceLayout.findViewById(R.id.tv_msc_volume);
        voicePopup = new PopupWindow(voiceLayout);
        voicePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        voicePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        ImageView inputBtn = (ImageView) findViewById(R.id.xunfei_btn);
        inputBtn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Press starts listening and release stops it; returning false leaves the event to
                // the button's normal handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    UserTrackLogger.trackClick("yy");
                    startVoiceInput(v);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopVoiceInput();
                }
                return false;
            }
        });
    }

    /**
     * Only the general form calls this, so contentView stays null in the other forms.
     */
    private void initCommonContent() {
        contentView = (EditText) findViewById(R.id.apply_common_content);
    }

    // 开始语音
    private void startVoiceInput(View view) {

        // The volume popup is shown centred over the pressed button only when not already visible.
        if (voicePopup != null && !voicePopup.isShowing()) {
            PopupWindow window = voicePopup;
            if (!(window instanceof PopupWindow)) {
                window.showAtLocation(view, Gravity.CENTER, 0, 0);
            } else {
                VdsAgent.showAtLocation((PopupWindow) window, view, Gravity.CENTER, 0, 0);
            }
        }

        // Created on first use and reused afterwards; configured again before every start.
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createRecognizer(this, initListener);
        }
        this.configureRecognizer();
        speechRecognizer.startListening(recognizerListener);

    }

    private void stopVoiceInput() {
        if (voicePopup != null && voicePopup.isShowing()) {
            voicePopup.dismiss();
        }
        if (speechRecognizer != null) {
            speechRecognizer.stopListening();
        }
    }

    /**
     * Feeds recognized text into reasonView, stops on the first result or end of speech, and
     * drives the volume image.
     */
    private RecognizerListener recognizerListener = new RecognizerListener() {
        @Override
        public void onBeginOfSpeech() {
            System.out.println("开始说话");
        }

        @Override
        public void onError(SpeechError arg0) {
            Logger.warn("Q",arg0.getPlainDescription(true));
            showRecognizeFailed();
        }

        @Override
        public void onEndOfSpeech() {
            System.out.println("结束说话");
            // End of speech closes the popup and stops listening, the same as releasing the
            // button.
            stopVoiceInput();
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            // The raw result string becomes text through ResultFormatter.parseResult and is
            // inserted at the cursor; reasonWatcher then applies the 300-character limit to it as
            // to typed text.
            String word = results.getResultString();

            String result = ResultFormatter.parseResult(word);

            reasonView.getText().insert(reasonView.getSelectionStart(), result);

            // Listening stops after the first result, so each press yields one inserted phrase.
            if (speechRecognizer != null) {
                speechRecognizer.stopListening();
            }
        }

        @Override
        public void onEvent(int arg0, int arg1, int arg2, String arg3) {
            System.out.println("eventType = " + arg0);
            System.out.println("arg1 = " + arg1);
            System.out.println("arg2 = " + arg2);
            System.out.println("msg = " + arg3);
        }

        @Override
        public void onVolumeChanged(int volume) {// 音量变化反馈

            Logger.debug("error", "当前正在说话，音量大小：" + volume);

            // 0 or less, 1 to 10, 11 to 20 and above 20 map to four volume images.
            if(volume <= 0){
                voiceVolumeView.setImageResource(R.drawable.msc_volume_1);
            } else if(volume > 0 && volume <= 10){
                voiceVolumeView.setImageResource(R.drawable.msc_volume_2);
            } else if(volume > 10 && volume <= 20){
                voiceVolumeView.setImageResource(R.drawable.msc_volume_3);
            } else if(volume > 20){
                voiceVolumeView.setImageResource(R.drawable.msc_volume_4);
            }
        }
    };

    /**
     * Informs the user that speech could not be recognized; the confirm button only closes the
     * alert.
     */
    private void showRecognizeFailed() {
        DialogHelper.getInstance(this).showAlert("无法识别", "无法识别您的语音，建议手动输入", "确认", new DialogHelper.DialogButtonListener() {

            @Override
            public void onDialogBottonButtonClick() {
            }
        });

    }

    /**
     * Mandarin Chinese dictation with speech_timeout passed as the string 120000; speechRecognizer
     * must already exist, which startVoiceInput ensures.
     */
    public void configureRecognizer() {
        speechRecognizer.setParameter("language", "zh_cn");

        speechRecognizer.setParameter("accent", "mandarin");

        speechRecognizer.setParameter("speech_timeout", "120000");
    }

    /**
     * Only logs the init result code; nothing waits on it before listening starts.
     */
    private InitListener initListener = new InitListener() {

        @Override
        public void onInit(int arg0) {
            Logger.info("ApplyDetailActivity", "SpeechRecognizer init() code = " + arg0);

        }
    };

    /*
     * ****************************************************** End of apply common
     * views******************************************************
     */

    private void submit(String applyType , View v) {
        // 校验输入, 整理数据, 提交到服务器

        if (TextUtils.isEmpty(employeeCode)) {
            // Checks run in this order, each showing a toast, re-enabling the button and
            // returning: own employee code, general subject, trip address, approvers, then for
            // non-general forms the duration and the time range.
            Toast toast = Toast.makeText(this, getResources().getString(R.string.apply_no_my_self_data),
                    Toast.LENGTH_LONG);
            if (!(toast instanceof Toast)) {
                toast.show();
            } else {
                VdsAgent.showToast((Toast) toast);
            }
            v.setEnabled(true);
            return;
        }
        // contentView is bound only in the general form, so this check applies there alone.
        if (contentView != null) {
            if (TextUtils.isEmpty(contentView.getText().toString())) {
                Toast toast = Toast.makeText(this, getResources().getString(R.string.apply_content_tips), Toast.LENGTH_LONG);
                if (!(toast instanceof Toast)) {
                    toast.show();
                } else {
                    VdsAgent.showToast((Toast) toast);
                }
                v.setEnabled(true);
                return;
            }
        }

        if(businessAddressView != null){
            if (TextUtils.isEmpty(businessAddressView.getText().toString())) {
                Toast toast = Toast.makeText(this, getResources().getString(R.string.apply_business_address_tips), Toast.LENGTH_LONG);
                if (!(toast instanceof Toast)) {
                    toast.show();
                } else {
                    VdsAgent.showToast((Toast) toast);
                }
                v.setEnabled(true);
                return;
            }
        }


        // memberIds is empty when no approver survived filtering or removal in the grid.
        if (TextUtils.isEmpty(memberIds)) {
            Toast toast = Toast.makeText(this, getResources().getString(R.string.apply_donot_member_persons), Toast.LENGTH_LONG);
            if (!(toast instanceof Toast)) {
                toast.show();
            } else {
                VdsAgent.showToast((Toast) toast);
            }
            v.setEnabled(true);
            return;
        }

        // Uses the field this.applyType, which holds the same value onCreate passed in; approvers
        // are cached before the time checks, so they are kept even if a later check fails.
        PreferenceHelper.getInstance(activity).putString(
                userId + "_" + this.applyType + "_cache_apply_persons", memberIds);


        String empCode = "";

        empCode = this.employeeCode;

        ApplyDataCleaner cleaner = new ApplyDataCleaner(activity);

        ApplyBean bean = new ApplyBean();

        String flowempCodesstr = "";
        JsonArray jsonArray = new JsonArray();
        if(!TextUtils.isEmpty(memberIds)) {
            String[] ms = memberIds.split("\\,");

            Map<String, IMFriend> friendMap = SOSApplication.getInstance().getAllFriends();
            // Each id found in the friend map adds a JSON entry with its user code, name and state
            // 0; every id appends a code to flowempCodesstr, empty when not found, so ids a,b with
            // only a known as E1 give E1,, and E1, after trimming.
            for (String s : ms) {
                if (friendMap != null) {
                    IMFriend per = friendMap.get(s);
                    String flowEmpCode = "";
                    if (per != null) {
                        flowEmpCode = per.getUserCode();
                        JsonObject2 jsonObject = new JsonObject2();
                        try {
                            jsonObject.put("code", flowEmpCode);
                            jsonObject.put("name", per.getName());
                            jsonObject.put("state", 0);
                        } catch (JsonException e) {
                            Logger.error("ApplyDetailActivity", "create flowEmpInfo exception : " + Log.getStackTraceString(e));
                        }
                        jsonArray.put(jsonObject);
                    }
                    flowempCodesstr += flowEmpCode + ",";
                }
            }
        }
        bean.setFlowEmpInfo(jsonArray.toString());
        // Employee name comes from DensityUtil.getEmployeeName.
        bean.setEmployeeName(DensityUtil.getEmployeeName());
        // 去掉末尾的逗号
        if (!TextUtils.isEmpty(flowempCodesstr)) {
            flowempCodesstr = flowempCodesstr.substring(0, flowempCodesstr.length() - 1);
        }

        // 开始/结束时间 = 年份 + 日期 + 小时
        long start_time = 0;
        long end_time = 0;
        // Each time is year + month-day text + the hour label after the space in the sub view,
        // parsed with yyyyMM月dd日HH时; in the general form these views are null and both times stay
        // 0.
        if (startDateView != null && startDateSubView != null && endDateView != null && endDateSubView != null) {
            String startDate = startDateView.getText().toString();
            String startSubDate = startDateSubView.getText().toString();
            String endDate = endDateView.getText().toString();
            String endSubDate = endDateSubView.getText().toString();

            String startDetailDate = "";
            String endDetailDate = "";

            if (!TextUtils.isEmpty(startSubDate)) {
                String[] tem = startSubDate.split(" ");
                startDetailDate = tem[1];
            }
            if (!TextUtils.isEmpty(endSubDate)) {
                String[] tem2 = endSubDate.split(" ");
                endDetailDate = tem2[1];
            }

            start_time = NetworkUtil2.parseTime(startYear + startDate + startDetailDate, "yyyyMM月dd日HH时");
            end_time = NetworkUtil2.parseTime(endYear + endDate + endDetailDate, "yyyyMM月dd日HH时");
        }

        String period = ""; // 时长
        if (periodView != null) {
            period = periodView.getText().toString();
        }

        // General requests skip both duration checks and send times of 0.
        if(!this.applyType.equals("4")){ // 非通用审批需要校验时长
            if(TextUtils.isEmpty(period)){
                Toast toast = Toast.makeText(this, getResources().getString(R.string.apply_time_is_null_tips), Toast.LENGTH_LONG);
                if (!(toast instanceof Toast)) {
                    toast.show();
                } else {
                    VdsAgent.showToast((Toast) toast);
                }
                v.setEnabled(true);
                return;
            }

            // 开始时间加上时长不能晚于结束时间
            if(NetworkUtil2.addDuration(start_time, parseDuration(period, "天"), parseDuration(period, "小时")) > end_time){
                Toast toast = Toast.makeText(this, getResources().getString(R.string.apply_time_is_wrong_tips), Toast.LENGTH_LONG);
                if (!(toast instanceof Toast)) {
                    toast.show();
                } else {
                    VdsAgent.showToast((Toast) toast);
                }
                v.setEnabled(true);
                return;
            }
        }

        String reason = "";
        if (reasonView != null) {
            reason = reasonView.getText().toString();
        }

        String addr = "";
        if(businessAddressView != null){
            addr = businessAddressView.getText().toString();
        }

        bean.setEntCode(UserSession.getEntCode());
        bean.setEmployee_code(empCode);
        bean.setDeviceId(UserSession.getDeviceId(activity));
        // Request code is the enterprise code, an underscore and the current time in milliseconds.
        bean.setCode(UserSession.getEntCode() + "_" + String.valueOf(System.currentTimeMillis()));
        bean.setType(applyType);
        bean.setFlow(flowempCodesstr);
        bean.setStart_time(String.valueOf(start_time));
        bean.setEnd_time(String.valueOf(end_time));

        // Leave and trip send the period through cleaner.parseHours as out_day_num; out requests
        // send it as out_hour_num; general and out requests send an empty day number.
        if("1".equals(applyType) || "2".equals(applyType)){
            bean.setOut_day_num(cleaner.parseHours(period));
        }else{
            bean.setOut_day_num("");
        }

        if("3".equals(applyType)){
            bean.setOut_hour_num(cleaner.parseHours(period));
        }

        bean.setReason(reason);
        bean.setOut_address(addr);


        // General requests reuse out_address to carry the subject text, replacing the empty
        // address.
        if ("4".equals(applyType)) { // 通用审批提交主题内容
            if(contentView != null){
                bean.setOut_address(contentView.getText().toString());
            }
        }

        // 只有请假才有假期类型
        if("1".equals(applyType)){
            bean.setLeave_type(String.valueOf(leaveType));
        }else{
            bean.setLeave_type("");
        }

        bean.setCreateon(String.valueOf(System.currentTimeMillis()));

        List<String> photoUrls = new ArrayList<String>();

        // 是否含有添加按钮占位图
        boolean flag = false;
        String temLastesUrl = String.valueOf(placeholderPhotoId);

        // flag records whether the add placeholder is present; when it is, the last entry is left
        // out, relying on addPhoto and the delete handler keeping the placeholder at the end.
        for (PicInfo info : pictures) {

            if (temLastesUrl.equals(info.getPath())) {
                flag = true;
            }
        }

        // 排除末尾的占位图
        int count = flag == true ? pictures.size() - 1 : pictures.size();
        for (int i = 0; i < count; i++) {
            photoUrls.add(pictures.get(i).getPath());
        }

        showUploadProgress(); // 显示正在上传界面
        // Uploads the bean with the photo paths; the callback below ends the progress dialog
        // either way.
        cleaner.submit(bean, photoUrls, new HttpCallback<String>() {
            @Override
            protected void handleError(int failType, String failMessage) {
                Logger.info("ApplyDetailActivity", "提交失败，错误 failType=：" + failType + ", failMessage=" + failMessage);
                hideUploadProgress();
                // Re-enables submit, looked up by id, so the user can retry after a failure.
                activity.findViewById(R.id.top_right_btn_text).setEnabled(true);

                // A failType of 0 or below shows the no-connection message; positive values show
                // the generic failure.
                Toast toast = Toast.makeText(activity, activity.getResources().getString(
                                failType <= 0 ? R.string.unconnect_internet : R.string.alert_dialog_msg_fail),
                        Toast.LENGTH_LONG);
                if (!(toast instanceof Toast)) {
                    toast.show();
                } else {
                    VdsAgent.showToast((Toast) toast);
                }
            }

            @Override
            protected void handleSuccess(String response) {
                // On success the button stays disabled because the activity finishes right after
                // the toast.
                Logger.info("ApplyDetailActivity", "提交成功，服务器返回：" + response);
                hideUploadProgress();
                Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.alert_dialog_msg_success),
                        Toast.LENGTH_LONG);
                if (!(toast instanceof Toast)) {
                    toast.show();
                } else {
                    VdsAgent.showToast((Toast) toast);
                }

                // 提交成功,返回前一个界面
                finish();
            }
        });
    }

    // 取出时长中某个单位前的数值
    private int parseDuration(final String period, final String suffix) {

        // Scans back from the first occurrence of suffix over digits; e.g. 2天 3小时 with 小时: the
        // suffix starts at index 4 and the digit at index 3 is taken, giving 3. No digit right
        // before the suffix, or no suffix at all, gives 0.
        if (period.contains(suffix)) {
            int pos = period.indexOf(suffix);
            int start = pos;
            while (start > 0 && Character.isDigit(period.charAt(start - 1))) {
                start--;
            }
            if (start == pos) {
                return 0;
            }
            return Integer.valueOf(period.substring(start, pos));

        }

        return 0;

    }

}
