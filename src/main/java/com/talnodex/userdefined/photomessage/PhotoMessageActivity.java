/*
 * Screen for recording photos of a point: the user picks a point, takes one photo per configured
 * category row, types a description per row and submits. The point comes from the autocomplete
 * suggestions, from the picker dialog opened by the field's right-hand area, or from the launching
 * intent's "code" and "name" extras. photoConfigs, photoLayouts, photoInfoTexts and photoInfoEdits
 * are parallel and indexed by row. listRow and listColumn remember which slot launched the camera
 * or the preview, so onActivityResult can apply the result there. On submit, one header row and
 * one detail row per photographed category are written through PhotoMessageStore, a success
 * message is posted to PhotoMessageHandler, and PhotoUploadTask is started.
 */
package com.talnodex.userdefined.photomessage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.camera.CameraActivity;
import com.talnodex.camera.ImagePagerActivity;
import com.talnodex.customwidget.widget.AutoCompleteAdapter;
import com.talnodex.dao.config.ConfigConstant;
import com.talnodex.dao.config.PhotoConfig;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.DateUtil;
import com.talnodex.util.NetworkUtil2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
@NickName("pz_54")
public class PhotoMessageActivity extends BaseActivity implements DialogHelper.OnItemSelectListener{
    /**
     * Resolved once, when the class loads.
     */
    private static final String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Ends with a slash so a file name can be appended directly.
     */
    public static final String cameraDir = sdcardPath + "/DCIM/Camera/";
    protected AutoCompleteTextView pointNameInput;
    protected String pendingText = "";
    /**
     * searchResults holds the rows behind the current autocomplete items, in the same order, so a
     * clicked position maps back to its row. pointList holds the rows behind the picker dialog.
     */
    private ArrayList<Map<String, Object>> searchResults, pointList;
    /**
     * Submit needs a non-empty pointCode and input text exactly equal to pointName, so editing the
     * text after choosing a point makes the choice invalid.
     */
    private String pointName, pointCode;

    /**
     * With maxPhotos at 1, each category row holds one photo, and its add button is turned into
     * the preview once taken.
     */
    private int selectedIndex,maxPhotos= 1;
    private LinearLayout photoContainer;
    private List<LinearLayout> photoLayouts = new ArrayList<LinearLayout>();
    private TextView[] photoInfoTexts;
    private EditText[] photoInfoEdits;
    private ArrayList<PhotoConfig> photoConfigs;
    private TextView rightButton;
    private InputMethodManager inputMethodManager;

    // save position
    private int listRow, listColumn;

    @Override
    public int getLayout() {
        return R.layout.activity_photo_msg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("PhotoMessage", "PhotoMessageActivity onCreate");

        // On recreation the saved slot is restored and no progress dialog is shown; otherwise the
        // dialog stays up until initData dismisses it.
        if (savedInstanceState != null) {
            Logger.info("PhotoMessage", "PhotoMessageActivity create from savedInstanceState");
            listRow = savedInstanceState.getInt("PHOTO_LIST_ROW", 0);
            listColumn = savedInstanceState.getInt("PHOTO_LIST_COLUMN", 0);
        } else {
            createProgress("请稍候…", "正在获取配置信息…");
        }
        createIng();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.info("PhotoMessage", "to save instanceState");
        // Keys must match the ones read in onCreate.
        outState.putInt("PHOTO_LIST_ROW", listRow);
        outState.putInt("PHOTO_LIST_COLUMN", listColumn);
    }

    @Override
    protected void onDestroy() {
        Logger.info("PhotoMessage", "PhotoMessageActivity onDestroy");
        super.onDestroy();
    }

    @Override
    public void initView() {
        ScrollView rootView = (ScrollView) findViewById(R.id.sl_parent);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard when the user drags the page vertically.
        rootView.setOnTouchListener(new KeyboardHideTouchListener());
        /** 定义顶部标题栏的控件 */
        TextView backButton = (TextView) findViewById(R.id.top_left_text); //标题栏左侧返回button
        backButton.setText("工作");
        (((ImageView) findViewById(R.id.photo_message_top_line))).setVisibility(View.INVISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Instrumented
            @Override
            public void onClick(View v) {
                UserTrackLogger.recordTitleClick("fh");
                doBack();
            }
        });

        topTitle = (TextView) findViewById(R.id.top_activity_name);
        topTitle.setText("拍照信息");
        rightButton = (TextView) findViewById(R.id.top_right_text);
        rightButton.setText("提交");

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Instrumented
            @Override
            public void onClick(View view) {
                UserTrackLogger.recordTitleClick("tj");
                // A valid point needs a code and unchanged text; then at least one photo; only
                // then is the confirmation shown.
                if ((TextUtils.isEmpty(pointCode) || !pointNameInput.getText().toString().equals(pointName))) {
                    Toast.makeText(PhotoMessageActivity.this, "客户不存在,请重新选择客户！", Toast.LENGTH_LONG).show();
                } else if(!hasPhotos()){
                    Toast.makeText(PhotoMessageActivity.this, "请拍摄一张照片", Toast.LENGTH_LONG).show();
                }else{
                    submitAlert();
                }

            }
        });


        photoContainer = (LinearLayout) findViewById(R.id.photo_carrying_layout);
        pointNameInput = (AutoCompleteTextView) findViewById(R.id.photo_message_point_name);
        //有几个字符开始提示
        pointNameInput.setThreshold(1);
        pointNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                  @Instrumented
                                                  @Override
                                                  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                      if (searchResults != null && searchResults.size() != 0) {
                                                          UserTrackLogger.recordListItemClick("lb",position);
                                                          String code = null, name = null;
                                                          // A row missing code or name leaves both null, which
                                                          // clears any earlier choice so submit is refused.
                                                          if (searchResults.get(position) != null && searchResults.get(position).get("code") != null && searchResults.get(position).get("name") != null) {
                                                              code = ((Map) searchResults.get(position)).get("code").toString();
                                                              name = ((Map) searchResults.get(position)).get("name").toString();

                                                          }
                                                          pointCode = code;
                                                          pointName = name;
                                                      }
                                                  }
                                              }
        );
        pointNameInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Skipped while a suggestion is being applied, so choosing an item does not
                // trigger a new search that would replace searchResults under the click handler.
                if (!pointNameInput.isPerformingCompletion()) {

                    // Runs a database search on every text change and rebuilds the adapter from
                    // the names in result order.
                    searchResults = new PointDao(context).searchPoints(text.toString());
                    String[] items = new String[searchResults.size()];
                    for (int i = 0; i < searchResults.size(); i++) {
                        items[i] = searchResults.get(i).get("name").toString();
                    }
                    if(items != null && items.length >= 0){
                        AutoCompleteAdapter<String> adapter = new AutoCompleteAdapter(PhotoMessageActivity.this,R.layout.autoedittext_item_layout,items);
                        pointNameInput.setAdapter(adapter);
                    }
                }
            }

            public void afterTextChanged(Editable s) {
            }

        });

        pointNameInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean flag =false;
                //x,y为上下左右点击的位置
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A release inside the right-hand strip counts as a tap on the icon. For
                    // example, width 300, total right padding 60 and right padding 10 make any x
                    // between 230 and 300 open the picker. Returning true consumes that tap; other
                    // touches fall through to normal editing.
                    if(event.getX() > pointNameInput.getWidth() - pointNameInput.getTotalPaddingRight() - pointNameInput.getPaddingRight() && event.getX() < pointNameInput.getWidth()) {
                        flag = true;
                    }
                    if(flag)
                    {
                        showPointPicker();
                    }
                }
                return flag;
            }
        });
    }


    private void showPointPicker() {
        String name = pointNameInput.getText().toString();
        // An empty result shows no dialog and leaves the current selection unchanged.
        pointList = new PointDao(context).queryPointsByName(null == name? "" : name);
        if (pointList.size() > 0) {
            // Uses the embedding parent activity as the dialog context when there is one.
            Activity parent = getParent() == null ? this : getParent();
            // The first item is preselected each time the dialog opens.
            selectedIndex = 0;
            List<String> list = new ArrayList<String>();
            for (int i = 0; i < pointList.size(); i++) {
                list.add(pointList.get(i).get("name").toString());
            }
            DialogHelper.getInstance(parent)
                    .showSingleChoice("请选择：", selectedIndex, list, this);
        }
    }

    @Override
    public void submitOk() {
        // Disabled so a second tap cannot save twice; PhotoMessageHandler or the incomplete-data
        // branch enables it again.
        setSubmitEnabled(false);
        submitReport();
    }

    @Override
    public void onSelect(int index) {
        selectedIndex = index;
        pointCode = pointList.get(index).get("code").toString();
        pointName = pointList.get(index).get("name").toString();
        if (pointList.size() > 0) {
            // Writing the chosen name into the field makes the text equal pointName, which the
            // submit check requires.
            pointNameInput.setText(pointList.get(selectedIndex).get("name").toString());
            pointCode = pointList.get(selectedIndex).get("code").toString();
            pointName = pointList.get(index).get("name").toString();
        }
    }
    private void setSubmitEnabled(boolean enabled) {
        rightButton.setEnabled(enabled);
    }

    /**
     * called when finish take photo and edit photo information
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from openCamera and 2 from openImagePreview.
        switch (requestCode) {
            case 1:
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    String imgPath = bundle.getString("imgfilepath");
                    String poiInfo = bundle.getString("poiInfo");
                    Logger.info("PhotoMessage", "add photo: " + imgPath);
                    // listRow was set by openCamera before the camera started.
                    addPhotoToLayout(listRow, imgPath, poiInfo);
                }
                break;

            case 2:
                if (data != null) {
                    // Any non-empty "index" array removes the photo at the saved row and column;
                    // the values inside the array are not read.
                    int[] deletedIndexes = data.getExtras().getIntArray("index");
                    if (deletedIndexes != null) {
                        if (deletedIndexes.length != 0) {
                            removePhotoAt(listRow, listColumn);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    private void addPhotoToLayout(int row, String imgPath,String poiInfo) {
        LinearLayout photosLayout = photoLayouts.get(row);
        PhotoConfig photoConfig = photoConfigs.get(row);
        // index is the photo count before adding, so it is also the slot the new photo takes.
        int index = photoConfig.getPathList().size();
        photoConfig.addPath(imgPath);
        photoConfig.setPoiInfo(poiInfo);
        // When this photo fills the row, the add button occupying that slot is rebound in place,
        // and its click listener now opens the preview instead of the camera. Example: maxPhotos
        // 1, index 0, child 0 is the add button. Otherwise a new view is inserted before the add
        // button.
        if (index == maxPhotos - 1) {
            bindPreview((ImageView) photosLayout.getChildAt(index), row, imgPath);
        } else {
            photosLayout.addView(bindPreview(createPhotoView(), row, imgPath), index);
        }
    }

    private void removePhotoAt(int row, int column) {
    	if(photoConfigs == null || photoConfigs.size() == 0){
    		return;
    	}
        // Size is read before removal: a row that was full had no add button, so removing from it
        // must add one back.
        int listSize = photoConfigs.get(row).getPathList().size();
        LinearLayout photosLayout = photoLayouts.get(row);
        // Removes the view only if that column exists, but removes the path regardless.
        if (photosLayout.getChildCount() > column) {
            photosLayout.removeViewAt(column);
        }
        photoConfigs.get(row).removePath(column);
        if (listSize == maxPhotos) {
            // add 'add photo' button
            photosLayout.addView(createAddButton(row));
        }
    }

    private ArrayList<PhotoConfig> loadPhotoConfigs() {
        return ConfigConstant.getPhotoConfig();
    }

    @Override
    public void initData() {
        // Configs are loaded only when none are held yet.
        if (photoConfigs == null || photoConfigs.size() == 0) {
            photoConfigs = loadPhotoConfigs();
        }
        if (photoConfigs != null && photoConfigs.size() > 0) {
            addPhotoLayouts();
        }
        // A launching intent with a code fixes the point: the field is filled, disabled, and loses
        // its right-hand icon, so neither typing nor the picker can change it.
        String code = getIntent().getStringExtra("code");
        if(null != code && !code.isEmpty()){
            pointCode = code;
            pointName = getIntent().getStringExtra("name");
            pointNameInput.setText(pointName);
            pointNameInput.setEnabled(false);
            pointNameInput.setCompoundDrawables(null, null, null, null);

        }
        // Closes the progress dialog opened in onCreate.
        dissmissProgress();
    }

    public void refreshData() {
        Logger.info("PhotoMessage", "to refreshData");
    }

    /**
     * main create photo view
     */
    private ImageView createPhotoView() {
        ImageView imageView = new ImageView(this);
        // Every preview and add button is a 70 dp square, cropped to fill.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                NetworkUtil2.dp2px(this, 70), 
                NetworkUtil2.dp2px(this, 70));
        params.leftMargin = NetworkUtil2.dp2px(this, 0);
        params.bottomMargin = NetworkUtil2.dp2px(this, 0);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    /**
     * bind photo preview function
     */
    private ImageView bindPreview(ImageView imageView, final int row, final String imgPath) {
        // Decodes a sampled bitmap rather than the full-size image.
        Bitmap bm = PictureSampler.decodeSampledBitmap(context, imgPath, 80);
        imageView.setImageBitmap(bm);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Instrumented
            @Override
            public void onClick(View v) {
                UserTrackLogger.recordTitleClick("ckzp");
                // The file URI prefix turns the local path into the URL form the pager receives.
                openImagePreview(v, row, new String[]{"file:///" + imgPath});
            }
        });
        return imageView;
    }

    /**
     * main create add photo button
     */
    private ImageView createAddButton(final int row) {
        ImageView addView = createPhotoView();
        addView.setImageResource(R.drawable.btn_background_photo);
        addView.setOnClickListener(new View.OnClickListener() {
            @Instrumented
            @Override
            public void onClick(View v) {
                UserTrackLogger.recordTitleClick("pz");
                openCamera(row);
            }
        });
        return addView;
    }

    /**
     * to add photo sort layout
     */
    private void addPhotoLayouts() {
        Logger.info("PhotoMessage", "to addPhotoLayout");
        photoInfoTexts = new TextView[photoConfigs.size()];
        photoInfoEdits = new EditText[photoConfigs.size()];
       // Each config row gets its own inflated item: previews for paths it already holds, an add
       // button while below maxPhotos, and its label and description field stored at the same
       // index.
       for (int i = 0, count = photoConfigs.size(); i < count; i++) {
            PhotoConfig photoConfig = photoConfigs.get(i);
            View photoItemLayout = LayoutInflater.from(this).inflate(R.layout.layout_item_photo, null);
            LinearLayout photosLayout = ((LinearLayout) photoItemLayout.findViewById(R.id.pic_list));

            // bind already photo list
            int size = photoConfig.getPathList().size();
            for (String path : photoConfig.getPathList()) {
                photosLayout.addView(bindPreview(createPhotoView(), i, path));
            }
            // decide show add button
            if (size < maxPhotos)
                photosLayout.addView(createAddButton(i));
            photoLayouts.add(photosLayout);

            // add photo information view
            photoInfoTexts[i] = (TextView) photoItemLayout.findViewById(R.id.tv_photo_info);
            photoInfoEdits[i]=(EditText)photoItemLayout.findViewById(R.id.edit_photo_info);
            // The row index is kept on the label as a string tag.
            photoInfoTexts[i].setTag("" + i);
            String typeName = photoConfigs.get(i).getTypeName();
            photoInfoTexts[i].setText(typeName);

            photoContainer.addView(photoItemLayout);
        }
    }

    /**
     * to open the big photo preview
     */
    private void openImagePreview(View v, int row, String[] urls) {
        listRow = row;
        // The clicked view's position in its row is both the pager's start index and the column
        // removed if the pager reports a deletion.
        listColumn = photoLayouts.get(row).indexOfChild(v);
        Intent intent = new Intent(this, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", listColumn);
        startActivityForResult(intent, 2);
    }

    /**
     * to open camera to take photo
     */
    private void openCamera(int row) {
        listRow = row;
        Intent intent = new Intent(this,CameraActivity.class);
        startActivityForResult(intent, 1);
    }

    @Override
    public void backAlert() {
        // Leaves at once when nothing would be lost; otherwise the base class shows its alert.
        if (canExitWithoutSaving()) {
            finish();
        } else {
            super.backAlert();
        }
    }

    /**
     * With no point code, leaving is always allowed. Otherwise, any description with text or any
     * taken photo blocks a silent exit.
     */
    private boolean canExitWithoutSaving() {
        boolean can = true;
        if (!TextUtils.isEmpty(pointCode)) {
            // If the rows were never built, leaving is allowed even with a point chosen.
            if (photoInfoEdits != null) {
                for(int i=0;i<photoInfoEdits.length;i++){
                    if(!photoInfoEdits[i].getText().toString().equals("")){
                        can=false;
                        break;
                    }
                }
                if (hasPhotos()) {
                    can = false;
                }
            }
        }
        return can;
    }

    /**
     * True as soon as any category row holds at least one path.
     */
    private boolean hasPhotos() {
        if (photoConfigs == null || photoConfigs.size() == 0) {
            return false;
        }
        int counts = photoConfigs.size();
        PhotoConfig photoConfig = null;
        for (int i = 0; i < counts; i++) {
            photoConfig = photoConfigs.get(i);
            if (photoConfig.getPathList().size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * save photomessage into database
     */
    private void submitReport() {
        // Checked again here because the point may have changed since the button was tapped.
        if ((TextUtils.isEmpty(pointCode) || !pointNameInput.getText().toString().equals(pointName))) {
            Toast.makeText(this, "客户不存在,请重新选择客户！", Toast.LENGTH_LONG).show();
        } else {
            if (photoConfigs != null && photoConfigs.size() > 0) {
                createProgress("请稍候…", "正在上传拍照信息…");
                ContentValues photoMessageValues = new ContentValues();
                photoMessageValues.put("name", pointNameInput.getText().toString().trim());
                photoMessageValues.put("code",pointCode);
                photoMessageValues.put("off_line_identification", "-1");

                photoMessageValues.put("renderTime", DateUtil.getNow().toString());
                PhotoMessageStore photoMessageStore = new PhotoMessageStore(this, context);
                // The returned id links each detail row below to this header through photo_msg_id.
                long photoMessageId = photoMessageStore.insert(photoMessageValues);
                int counts = photoConfigs.size();
                for (int i = 0; i < counts; i++) {
                    PhotoConfig photoConfig = photoConfigs.get(i);
                   // Rows without a photo are skipped, and only the first path of a row is stored.
                   // An empty description is saved as a single space.
                   if(photoConfig.getPathList().size() != 0){
                       ContentValues photoDetailValues = new ContentValues();
                       photoDetailValues.put("description","".equals(photoInfoEdits[i].getText().toString().trim())? " " : photoInfoEdits[i].getText().toString().trim());
                       String picPath = photoConfig.getPathList().get(0);
                       // The name is the text after the last slash; a path with no slash gives
                       // lastIndexOf -1, so the whole path is used.
                       String picName = picPath.substring(picPath.lastIndexOf("/") + 1, picPath.length());
                       photoDetailValues.put("picPath", picPath);
                       photoDetailValues.put("picName", picName);
                       photoDetailValues.put("category", photoConfig.getCategory());
                       photoDetailValues.put("poiInfo", photoConfig.getPoiInfo());
                       photoDetailValues.put("categoryName", photoConfig.getTypeName());
                       photoDetailValues.put("photo_msg_id", photoMessageId);
                       photoDetailValues.put("isflag", "0");
                       photoMessageStore.update(photoDetailValues);
                   }
                }
                // Posted right after the rows are written, so the success dialog follows the local
                // save; upload is started next.
                new PhotoMessageHandler(PhotoMessageActivity.this).sendEmptyMessage(4369);
                PhotoUploadTask task = new PhotoUploadTask(context,
                        photoMessageId, "拍照信息采集");
                task.uploadPhotos();
            } else {
                Toast.makeText(this, "数据不完整不能提交！", Toast.LENGTH_LONG).show();
                setSubmitEnabled(true);
            }
        }
    }

    /**
     * when success, show dialog
     * */
    private void showSuccessDialog() {
        String message = getString(R.string.alert_dialog_msg_success);
        // Paths are cleared before the dialog shows, so nothing of this report stays in the
        // configs.
        for (PhotoConfig photoConfig : photoConfigs) {
            photoConfig.clearPath();
        }
        DialogHelper.getInstance(this)
                .showMessage(null, message, getString(R.string.alert_dialog_btn_positive), new DialogHelper.DialogButtonListener() {
                    @Override
                    public void onDialogBottonButtonClick() {
                        finish();
                    }
                });
    }

    /**
     * Holds the activity through a weak reference so a pending message does not keep a finished
     * screen alive; messages arriving after it is collected are dropped. Every message enables
     * submit again and closes the progress dialog; only 4369 shows the success dialog.
     */
    private static class PhotoMessageHandler extends Handler {
        private WeakReference<PhotoMessageActivity> activityRef;
        public PhotoMessageHandler(PhotoMessageActivity activity) {
            activityRef = new WeakReference<PhotoMessageActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            PhotoMessageActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.setSubmitEnabled(true);
            activity.dissmissProgress();
            switch (msg.what) {
                case 4369:
                    activity.showSuccessDialog();
                    break;
                default:
                    break;
            }
        }
    }

    private class KeyboardHideTouchListener implements View.OnTouchListener {
        float lastY, lastX;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            float curX = event.getX();
            float curY = event.getY();
            float difY = 0.0f, difX = 0.0f;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastY = curY;
                    lastX = curX;
                    break;
                case MotionEvent.ACTION_MOVE:
                    difY = Math.abs(curY - lastY);
                    difX = Math.abs(curX - lastX);
                    lastY = curY;
                    lastX = curX;

                    // A mostly vertical move hides the keyboard. Example: moving from (100, 200)
                    // to (101, 210) gives difX 1 and difY 10, so the keyboard is hidden and focus
                    // cleared.
                    if (difX < 2.0f && difY > 2.0f) {
                        try {
                            if (inputMethodManager.isActive()) {
                                View currentView = PhotoMessageActivity.this.getCurrentFocus();
                                if (null != currentView) {
                                    inputMethodManager.hideSoftInputFromWindow(currentView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                    currentView.clearFocus();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
            // Returns false so the ScrollView still receives every event and scrolls normally.
            return false;
        }
    }
}
