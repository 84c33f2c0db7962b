/*
 * Runs a feedback form with a content field of at most 250 characters and a live counter, a phone
 * field, up to three photos, and voice dictation into the content. imagePaths holds the chosen
 * file paths followed by a placeholder string, the add-button drawable id. The grid draws that
 * placeholder as an add tile that opens the photo dialog. Camera and gallery results are inserted
 * before the placeholder, and the placeholder is dropped once three photos are present. Submitting
 * checks content, then phone, builds a JSON string and hands it with the files to OfflineUploader.
 * It then shows the success toast and finishes without waiting. OfflineUploader reports back
 * through onRequestSaved, which stores an operation record.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.widget.ExpandGridView;
import com.talnodex.camera.CameraActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.http.RequestParams;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.remote.OfflineUploader;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.ResultFormatter;
import com.talnodex.util.UserSession;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.widget.BottomDialog;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：用户反馈
 *
 * @ClassName: UserFeedbackActivity
 */
@NickName("yhfk")
public class UserFeedbackActivity extends BaseActivity implements
        TextWatcher, View.OnClickListener, OfflineUploader.UploadListener,
        BottomDialog.DialogClickListener {
    /**
     * Photo limit. addImage removes the placeholder once the list reaches this many paths, so no
     * add tile is shown after that.
     */
    private static int MAX_IMAGES = 3;
    /**
     * Character cap, enforced both while typing in afterTextChanged and again on submit in
     * isValidContent.
     */
    private static int MAX_CONTENT_LENGTH = 250;
    /**
     * Key that the feedback JSON is sent under in RequestParams.
     */
    public static String feedbackRequestKey = "emplFeedbackReqStr";
    /**
     * Popup with a volume image, shown while the voice button is held.
     */
    private PopupWindow pw_msc;
    private ImageView tv_msc_volume;
    private BottomDialog photoDialog;
    private TextView backButton;
    private TextView contentCountView;
    private EditText contentEdit;
    private EditText phoneEdit;
    private List<String> imagePaths;
    private ExpandGridView imageGrid;
    private PhotoAdapter photoAdapter;
    private Button submitButton;
    private SpeechRecognizer mIat;
    /**
     * Drawable resource id. Its decimal string form is the placeholder entry that marks the add
     * tile in imagePaths.
     */
    private int DefaultId = R.drawable.work_approval_add_selector;
    /**
     * Last content that fit within the cap. It is restored whenever an edit pushes the text past
     * the cap.
     */
    private String frontString;

    /**
     * View holder stored in each grid cell's tag, so recycled cells skip findViewById.
     */
    public static class ImageHolder {
        ImageView imageview;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        // 点击事件绑定
        initButtonListener();
        // 初始化语音输入
        initVoiceInput(getString(R.string.about_us_user_feedback_hint));
        imagePaths = new ArrayList<String>();
        // The list starts with only the placeholder, so the grid first shows a single add tile.
        imagePaths.add(DefaultId + "");
        photoAdapter = new PhotoAdapter(this.getLayoutInflater(), imagePaths);
        imageGrid.setAdapter(photoAdapter);
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                // Only the last cell opens the dialog, and only while it is still the placeholder.
                // Taps on photos do nothing, and with three photos the last cell is a photo, so
                // nothing opens.
                if (position == (imagePaths.size() - 1)
                        && (DefaultId + "").equals(imagePaths.get(position))) {
                    showPhotoDialog();
                }
            }
        });
    }

    private void initButtonListener() {
        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    /**
     * 功能：各按钮处理
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_top_left:
                UserTrackLogger.recordTitleClick("fh");
                finish();
                break;
            case R.id.user_feedback_commit:
                UserTrackLogger.recordTitleClick("tj");
                submitFeedback();
                break;
            default:
                break;
        }
    }

    /**
     * 功能：提交反馈
     */
    private void submitFeedback() {
        // The && short-circuits, so the phone is checked only after the content passes and at most
        // one error toast appears.
        if (isValidContent(contentEdit.getText().toString())
                && isValidPhone(phoneEdit.getText().toString())) {
            String requestObj = buildRequestJson();
            // Passes the activity's own imagePaths list, so removing the placeholder inside
            // sendFeedback changes that list; finish follows right after.
            sendFeedback(AppConfig.getFeedbackUrl(), requestObj, imagePaths);
            // The success toast and finish come right after handing off to OfflineUploader, not
            // after any server reply.
            Toast.makeText(
                    this,
                    this.getString(R.string.user_feedback_upload_success),
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * 功能：调用非实时发送请求的框架发送意见反馈
     */
    private void sendFeedback(String url, String obj, List<String> fileNames) {
        OfflineUploader uploader = new OfflineUploader(this);
        uploader.setUploadListener(this);
        RequestParams params = new RequestParams(feedbackRequestKey, obj);
        // remove(Object) drops the placeholder string if present. With three photos there is no
        // placeholder and nothing is removed.
        fileNames.remove(DefaultId + "");
        // Both branches upload under the "common" function type; files are attached and flagged
        // only when at least one path remains.
        if (fileNames.size() != 0) {
            params.setFiles(fileNames);
            params.setHasFiles(true);
            uploader.upload(url, "common", params);
        } else {
            uploader.upload(url, "common", params);
        }
    }

    /**
     * 功能：创建请求json
     *
     * @return 请求json
     */
    private String buildRequestJson() {
        JsonObject2 jsonObject = new JsonObject2();
        JsonObject2 jsonObjectTmp;
        try {
            // deviceId and account are both filled from UserSession.getAccount.
            jsonObject.put("deviceId",
                    UserSession.getAccount(this));
            jsonObject.put("account",
                    UserSession.getAccount(this));
            jsonObjectTmp = new JsonObject2();
            jsonObject.put("obj", jsonObjectTmp);
            jsonObjectTmp.put("telphone", phoneEdit.getText().toString());
            jsonObjectTmp.put("description", contentEdit.getText().toString());
        } catch (JsonException e) {
            Logger.error("test", "userfeedback json exception");
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * 功能：验证电话号码
     *
     * @param phoneString 电话号码字符串
     * @return 是否为合法的电话号码
     */
    private boolean isValidPhone(String phoneString) {
        // Emptiness is judged on the trimmed text, but DensityUtil.isPhoneNumber receives the
        // untrimmed string, so surrounding spaces reach the pattern check.
        if (TextUtils.isEmpty(phoneString.trim())) {
            Toast.makeText(this,
                    this.getString(R.string.user_feedback_please_input_telephone),
                    Toast.LENGTH_SHORT).show();
            return false;
        } else if (!DensityUtil.isPhoneNumber(phoneString)) {
            Toast.makeText(this,
                    this.getString(R.string.user_feedback_wrong_telephone),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * 功能：验证反馈内容
     *
     * @param contentString 反馈内容字符串
     * @return 是否为合法的反馈内容
     */
    private boolean isValidContent(String contentString) {
        // Blank-only content is rejected. The length test uses the untrimmed length against the
        // 250 cap.
        if (TextUtils.isEmpty(contentString.trim())) {
            Toast.makeText(this,
                    this.getString(R.string.user_feedback_please_input_info),
                    Toast.LENGTH_SHORT).show();
            return false;
        } else if (contentString.length() > MAX_CONTENT_LENGTH) {
            Toast.makeText(this,
                    this.getString(R.string.user_feedback_content_is_overrang),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void initView() {
        backButton = (TextView) findViewById(R.id.tv_top_left);
        contentCountView = (TextView) findViewById(R.id.tv_content_number);
        contentEdit = (EditText) findViewById(R.id.feedback_content);
        // The activity is its own TextWatcher; only afterTextChanged does any work.
        contentEdit.addTextChangedListener(this);
        phoneEdit = (EditText) findViewById(R.id.ev_telphone);
        submitButton = (Button) findViewById(R.id.user_feedback_commit);
        imageGrid = (ExpandGridView) findViewById(R.id.listview_user_feedback_img);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Example: the text holds 249 characters and a paste makes it 260. The else branch
        // restores the 249-character frontString, moves the cursor to its end and shows a toast.
        // setText fires afterTextChanged again, and that pass takes the first branch and updates
        // the counter.
        int length = contentEdit.getText().toString().length();
        if (length <= MAX_CONTENT_LENGTH) {
            contentCountView.setText(String.valueOf(length));
            frontString = contentEdit.getText().toString();
        } else {
            // 首次输入即超长时，恢复为空内容
            if (frontString == null) {
                frontString = "";
            }
            contentEdit.setText(frontString);
            contentEdit.setSelection(frontString.length());
            Toast.makeText(this,
                    UserFeedbackActivity.this
                            .getString(R.string.user_feedback_content_is_overrang),
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Called by OfflineUploader once the request has been saved; reqId and the request body go
     * into the local operation record.
     */
    @Override
    public void onRequestSaved(int reqId, String reqUrl, String obj) {
        recordOperation(getString(R.string.about_us_user_feedback), reqId, obj);
    }

    /**
     * 功能：记录操作记录到本地
     *
     * @param info operator description
     */
    private void recordOperation(String info, int reqId, String obj) {
        // Record fields: creation time in epoch milliseconds as a string, status "-1", type "2",
        // and function type "common", the same value passed to upload. The record is handed to
        // operatorHandler.
        MyOperatorRecord record = new MyOperatorRecord();
        record.setContent(info);
        record.setCreatetime((System.currentTimeMillis()) + "");
        record.setStatus("-1");
        record.setRequestData(obj);
        record.setRecordsId(String.valueOf(reqId));
        record.setType("2");
        record.setFunctionType("common");
        operatorHandler.addRecord(record);
    }

    /*
     * 语音接口
     */

    /**
     * 初始化语音输入
     *
     * @param hintContent 提示
     */
    private void initVoiceInput(String hintContent) {
        // Registers the speech SDK with the app_id string resource. This must happen before
        // startVoiceInput creates a recognizer.
        SpeechUtility.createUtility(this, "appid" + "="
                + getString(R.string.app_id));
        contentEdit.setHint(hintContent);
        View lv_pop_msc = getLayoutInflater().inflate(R.layout.layout_msc, null,
                false);
        tv_msc_volume = (ImageView) lv_pop_msc.findViewById(R.id.tv_msc_volume);
        pw_msc = new PopupWindow(lv_pop_msc);
        pw_msc.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        pw_msc.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        ImageView btn_xunfei = (ImageView) findViewById(R.id.xunfei_btn);
        // Press starts dictation and release stops it. Returning false leaves the touch
        // unconsumed, so the view's own touch handling still runs.
        btn_xunfei.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent eventm) {
                if (eventm.getAction() == MotionEvent.ACTION_DOWN) {// 按下时监听
                    startVoiceInput(v);
                } else if (eventm.getAction() == MotionEvent.ACTION_UP) {// 松开时监听
                    UserTrackLogger.recordTitleClick("yy");
                    stopVoiceInput();
                }
                return false;
            }
        });
    }

    /**
     * 停止语音输入
     */
    private void stopVoiceInput() {
        // Both parts are null-checked, so release or end of speech can call this before any
        // recognizer exists.
        if (pw_msc != null && pw_msc.isShowing()) {
            pw_msc.dismiss();
        }
        if (mIat != null) {
            mIat.stopListening();
        }
    }

    /**
     * 开始语音输入
     *
     * @param v
     */
    private void startVoiceInput(View v) {
        // The popup is centered in the window that holds the pressed view. The recognizer is
        // created once and reused, while the parameters are set again on every press.
        if (pw_msc != null && !pw_msc.isShowing()) {
            pw_msc.showAtLocation(v, Gravity.CENTER, 0, 0);
        }
        if (mIat == null) {
            mIat = SpeechRecognizer.createRecognizer(this, mInitListener);
        }
        // 设置听写参数
        setRecognizerParams();
        // 开始听写
        mIat.startListening(mRecognizerListener);
    }

    /**
     * 设置听写参数
     */
    public void setRecognizerParams() {
        // 设置语言
        mIat.setParameter("language", "zh_cn");
        // 设置语言区域
        mIat.setParameter("accent", "mandarin");
        // 设置录音超时时间
        mIat.setParameter("speech_timeout", "120000");

    }

    /**
     * 听写监听器
     */
    private RecognizerListener mRecognizerListener = new RecognizerListener() {

        @Override
        public void onBeginOfSpeech() {
        }

        // Logs the SDK's plain description and shows a single-button dialog; the popup is
        // dismissed by release or end of speech, not here.
        @Override
        public void onError(SpeechError arg0) {
            Logger.warn("Q", arg0.getPlainDescription(true));
            showNotRecognizedDialog();
        }

        @Override
        public void onEndOfSpeech() {
            // 停止录音
            stopVoiceInput();
        }

        @Override
        public void onEvent(int arg0, int arg1, int arg2, String arg3) {
            System.out.println("eventType = " + arg0);
            System.out.println("arg1 = " + arg1);
            System.out.println("arg2 = " + arg2);
            System.out.println("msg = " + arg3);
        }

        // Each formatted result is inserted at the cursor rather than appended. Listening is
        // stopped after every result, whatever isLast says.
        @Override
        public void onResult(com.iflytek.cloud.RecognizerResult results,
                             boolean isLast) {
            String text = ResultFormatter.format(results.getResultString());
            contentEdit.getText().insert(contentEdit.getSelectionStart(), text);
            if (mIat != null) {
                mIat.stopListening();
            }
        }

        @Override
        public void onVolumeChanged(int volume) {
            // Maps volume to four images: 0 or less gives level 1, 1 to 10 level 2, 11 to 20 level
            // 3, above 20 level 4. For example, 15 shows msc_volume_3.
            if (volume <= 0) {
                tv_msc_volume.setImageResource(R.drawable.msc_volume_1);
            } else if (volume > 0 && volume <= 10) {
                tv_msc_volume.setImageResource(R.drawable.msc_volume_2);
            } else if (volume > 10 && volume <= 20) {
                tv_msc_volume.setImageResource(R.drawable.msc_volume_3);
            } else if (volume > 20) {
                tv_msc_volume.setImageResource(R.drawable.msc_volume_4);
            }
        }

    };

    /**
     * 功能：显示无法识别语音对话框
     */
    private void showNotRecognizedDialog() {
        String titleText;
        String content;
        String cancelText;
        titleText = getString(R.string.xunfei_not_recognize);
        content = getString(R.string.xunfei_not_recognize_please_input);
        cancelText = getString(R.string.friendly_ok);
        DialogHelper.getInstance(this).showSingleButtonDialog(titleText, content, cancelText,
                new DialogHelper.DialogButtonListener() {

                    @Override
                    public void onDialogBottonButtonClick() {
                        // 对话框消失后不需要操作
                    }
                });
    }

    /**
     * 初始化监听器。
     */
    private InitListener mInitListener = new InitListener() {

        @Override
        public void onInit(int code) {

        }
    };

    /*
     * 照片接口
     */

    /**
     * 功能：显示图片选择对话框
     */
    private void showPhotoDialog() {
        // The dialog is built once with the three option ids and reused on later taps.
        if (photoDialog == null) {
            photoDialog = new BottomDialog(this, R.layout.dialog_im_work_sendmessage, photoOptionIds, R.style.FullDialogStyle);
            photoDialog.setDialogClickListener(this);
            WindowManager.LayoutParams wl = photoDialog.getWindow()
                    .getAttributes();
            // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the dialog is only as tall as its
            // content.
            wl.height = -2;
            wl.alpha = 1.0f; // 设置窗口透明度
            wl.dimAmount = 0.5f;
            photoDialog.getWindow().setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
            photoDialog.getWindow().setAttributes(wl);
            photoDialog.setAnimationStyle(R.style.DialogAnimation);
        }
        if (!photoDialog.isShowing()) {
            photoDialog.show();
        }

    }

    /*
     * 图片选择对话框选项
     */
    int[] photoOptionIds = {R.id.btn_take_photo, R.id.btn_pick_photo,
            R.id.btn_cancel};

    /**
     * 图片选择对话框监听
     */
    @Override
    public void onDialogClickListener(View v) {
        // Request codes 100 (camera) and 101 (gallery) must match the cases in onActivityResult.
        switch (v.getId()) {
            case R.id.btn_take_photo:
                UserTrackLogger.recordTitleClick("pz");
                startActivityForResult(
                        new Intent(UserFeedbackActivity.this,
                                CameraActivity.class), 100);
                break;
            case R.id.btn_pick_photo:
                UserTrackLogger.recordTitleClick("cxcxz");
                Intent intent = new Intent(UserFeedbackActivity.this,
                        CustomGalleryActivity.class);
                intent.putExtra("is_from_userfeedback", true);
                startActivityForResult(intent, 101);
                break;
            case R.id.btn_cancel:
                UserTrackLogger.recordTitleClick("qx");
                break;
        }
        // The dialog is dismissed after any option, including cancel.
        if (photoDialog.isShowing()) {
            photoDialog.dismiss();
        }
    }

    /**
     * 功能：照片公共数据处理适配器
     */
    class PhotoAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<String> items;

        public PhotoAdapter(LayoutInflater _inflater, List<String> items) {
            inflater = _inflater;
            this.items = items;
        }

        @Override
        public int getCount() {
            return null == items ? 0 : items.size();
        }

        @Override
        public Object getItem(int index) {
            return items.get(index);
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.custom_data_view, null);
                holder = new ImageHolder();
                holder.imageview = (ImageView) convertView
                        .findViewById(R.id.apply_photo);
                convertView.setTag(holder);
            } else {
                holder = (ImageHolder) convertView.getTag();
            }
            // The last cell is drawn from its resource id only while the list still has the
            // placeholder; every other cell is decoded from its file path.
            if (items.size() - 1 == position && items.contains(DefaultId + "")) {

                holder.imageview.setImageResource(Integer.parseInt(items
                        .get(position)));
            } else {
                // The file is decoded at full size. decodeFile returns null for an unreadable
                // file, which leaves the cell without an image.
                Bitmap bmp = BitmapFactory.decodeFile(items.get(position));
                holder.imageview.setImageBitmap(bmp);
            }

            return convertView;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a null Intent is skipped; resultCode is not checked.
        switch (requestCode) {
            case 100:
                if (data != null) {
                    String file = data.getExtras().getString("imgfilepath");
                    addImage(file);
                }
                break; // 拍照
            case 101:
                if (data != null) {
                    // Gallery results arrive as a String array under "all_path". Each path goes
                    // through addImage, which ignores paths once three are held.
                    String[] files = data.getStringArrayExtra("all_path");
                    for (String fileName : files) {
                        addImage(fileName);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * 功能：添加图片路径到图片数组中
     *
     * @param imagePath 图片路径
     */
    private void addImage(String imagePath) {
        // Trace: [P] becomes [a,P], then [a,b,P]. Adding c gives [a,b,c,P], whose size of 4 drops
        // P to leave [a,b,c]. Any later call returns here because the last entry is no longer the
        // placeholder.
        if (!(DefaultId + "").equals(imagePaths.get(imagePaths.size() - 1))) {
            return;
        }
        imagePaths.add(imagePaths.size() - 1, imagePath);
        if (imagePaths.size() == (MAX_IMAGES + 1)) {
            imagePaths.remove(imagePaths.size() - 1);
        }
        photoAdapter.notifyDataSetChanged();
    }

    @Override
    public int getLayout() {
        return R.layout.activity_user_feedback;
    }

    @Override
    public void initData() {
    }


    /**
     * Dismisses the popup, cancels and destroys the recognizer, and clears the reference before
     * the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (pw_msc != null && pw_msc.isShowing()) {
            pw_msc.dismiss();
        }
        if (mIat != null) {
            mIat.cancel();
            mIat.destroy();
            mIat = null;
        }
        super.onDestroy();
        if (frontString != null) {
            frontString = null;
        }
    }
}
