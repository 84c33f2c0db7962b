/*
 * Builds a data-entry form from module element definitions, validates it, serializes it to XML,
 * uploads it and then returns a result to the activity that started it. On creation, initData
 * reads the intent extras, initCtrlInfo fetches names and elements, initControllerIndexes splits
 * them into groups, and loadControllers creates one widget per element in the shared widgets
 * array; each step reads what the previous one set, so the order must hold. Submission runs from
 * the submit button through a confirm dialog and submitData's validation to requestData and a
 * SubmitTask worker thread, whose record id comes back to the UI thread through resultHandler.
 * Camera, photo-removal, product-list and event-widget results return through onActivityResult,
 * keyed by request codes 1, 2, 3 and 1048610.
 */
package com.talnodex.convertible;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.ProductListActivity;
import com.talnodex.camera.CameraActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.convertible.extras.ElementCallback;
import com.talnodex.convertible.extras.ExtraFunc;
import com.talnodex.convertible.extras.ExtraFuncFactoryImpl;
import com.talnodex.customwidget.WidgetFactory;
import com.talnodex.customwidget.WidgetItem;
import com.talnodex.customwidget.extras.CameraWidget;
import com.talnodex.customwidget.extras.EventWidget;
import com.talnodex.customwidget.extras.ExpandCtrl;
import com.talnodex.customwidget.extras.InfoCtrl;
import com.talnodex.customwidget.extras.ListController;
import com.talnodex.customwidget.extras.OrderConsigneeInfoManager;
import com.talnodex.customwidget.lines.LabelControl;
import com.talnodex.customwidget.cascade.EditableControl;
import com.talnodex.dao.IMMessageInfo;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.DynamicDataHandler;
import com.talnodex.handler.OperatorRecordDao;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.http.RequestParams;
import com.talnodex.remote.OfflineUploader;
import com.talnodex.sales.R;
import com.talnodex.util.CardTextUtil;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.FileDirectoryHelper;
import com.talnodex.util.ModuleUtils;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.PreferenceHelper;
import com.talnodex.widget.GuideHelper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.XMLWriter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the ElementCallback for extra element functions and as the listener OfflineUploader
 * reports saved requests to; ids, names, elements, widgets, groupStarts and the layout fields it
 * works on are declared in CarameCallBack.
 */
@SuppressLint("NewApi")
public class DynamicIncreasedActivity extends CarameCallBack implements
        ElementCallback, OfflineUploader.UploadListener {
    private ScrollView scrollView;
    public TextView backButton, titleView, submitButton;
    public DynamicDataHandler requestSender;
    /**
     * Written by SubmitTask on its worker thread and read later by setResultData to pull out the
     * constrained column value; if serialization throws, it keeps its earlier value.
     */
    public String xmlData = ""; // 提交数据
    /**
     * Set by addElements and returned to the launching activity by setResultData.
     */
    public String submitCode = "";
    /**
     * Comes from the intent extras with "" as the default; a non-empty value sends setResultData
     * down the constrained-result path with result code 1048610.
     */
    public String sourceMetadataCode = "";
    /**
     * Echoed back by setResultData; onActivityResult in this class compares the extra of the same
     * name against EventWidget conditions.
     */
    public String constraintCondition = ""; // 约束条件
    /**
     * Set by loadControllers when it meets a ListController with autoCodeType 1 or 2; it gates the
     * preference-based auto code assignment.
     */
    private boolean hasAutoCodeField = false; // 是否有自动编号字段


    // 添加元素消息事件
    private Handler listHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            List<Map> listValues = (List<Map>) msg.obj;
            // handleResult ignores both the key and the list, so an async delivery only closes the
            // progress dialog.
            handleResult(msg.what, listValues);
        }
    };

    // 数据提交返回
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The same constant sendResultId uses when it posts the uploaded record id.
                case 589825:
                    onSubmitResult(msg);
                    break;

                default:
                    break;
            }
            // Subclass hook that runs after every message, including codes the switch does not
            // handle.
            onMessageHandled(msg);
        }
    };

    private void handleResult(final int key, final List<Map> listValues) {
        dismissProgress();
    }

    public void onMessageHandled(Message msg) {

    }

    /**
     * When parentId is null, the lookup uses modulesId and moduleId only; when it is non-empty,
     * the lookup is nested under it; an empty parentId leaves names and elements untouched.
     */
    public void initCtrlInfo() {
        Logger.debug("CustomActivity", "initCtrlInfo begin");
        if (parentId == null) {
            names = ModuleUtils.getNames(modulesId, moduleId);
            elements = ModuleUtils.getElements(modulesId, moduleId);
        }else if(!parentId.equals("")){
            names = ModuleUtils.getNames(modulesId, parentId,
                    moduleId);
            elements = ModuleUtils.getElements(modulesId, parentId,
                    moduleId);
        }
        Logger.debug("CustomActivity", "initCtrlInfo end");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("CustomActivity", "onCreate begin");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(getLayoutId());
        context = getApplicationContext();
        showProgress("请稍候…", "正在同步数据...");
        // 数据存储
        operatorRecordDao = new OperatorRecordDao(this);
        // 初始化控件
        initViews();
        // 初始化加载数据
        initData();
        Logger.debug("CustomActivity", "onCreate end");
    }

    /**
     * Override point for subclasses; initViews looks up fixed view ids, so a replacement layout
     * must provide the same ids.
     */
    public int getLayoutId() {
        return R.layout.activity_customer;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stopped flag is cleared only once widgets have been built.
        if (widgets != null) {
            stopped = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    // 显示提交数据提示窗口
    public void showSubmitDialog() {
        // When this activity is embedded in another, the parent activity hosts the dialog.
        DialogHelper
                .with(getParent() == null ? this : getParent())
                .showConfirmDialog(getString(R.string.friendly_tips_title),
                        getString(R.string.submit_tips_msg),
                        getString(R.string.friendly_ok),
                        new DialogHelper.DialogButtonListener() {
                            @Override
                            public void onDialogBottonButtonClick() {
                                // Only the confirm button starts submission; cancel does nothing.
                                submitData();
                            }
                        },
                        getString(R.string.friendly_cancle),
                        new DialogHelper.DialogButtonListener() {
                            @Override
                            public void onDialogBottonButtonClick() {

                            }
                        });
    }

    // 提交数据
    private void submitData() {
        // Disabled to block repeated taps; it is re-enabled only on a validation error or a
        // document parse failure.
        submitButton.setEnabled(false);
        WidgetItem control = null;
        // Validation and customer-name propagation run only while the button is visible and reads
        // 提交 or 完成; otherwise the flow goes straight to upload.
        if (submitButton.getVisibility() == View.VISIBLE) {
            if ("提交".equals(submitButton.getText())
                    || "完成".equals(submitButton.getText())) {
                // Stops at the first widget that returns a non-null error, shows it and abandons
                // the submit; null slots are skipped.
                for (int i = 0; i < widgets.length; i++) {
                    control = widgets[i];
                    if (control != null) {
                        String error;
                        if (control instanceof InfoCtrl) {
                            error = ((InfoCtrl) control).getErrorMessage(this);
                        } else {
                            error = control.getErrorMessage(this);
                        }
                        if (error != null) {
                            DialogHelper.with(this).showAlertDialog(
                                    getString(R.string.alert_dialog_tip), error);
                            submitButton.setEnabled(true);
                            return;
                        }
                    }
                }
                // 取客户名称字段的值，传给各拍照控件
                String ctrlConstraintCodeValue = "";

                // If several widgets map to v30_md_customer.name, the last one wins; with no
                // match, the value stays "".
                for (int i = 0; i < widgets.length; i++) {
                    WidgetItem widgetItem = widgets[i];
                    if (widgetItem != null
                            && widgetItem.sourceMetadataColumnCode != null
                            && widgetItem.sourceMetadataColumnCode
                            .equals("v30_md_customer.name")) {
                        ctrlConstraintCodeValue = widgetItem.getElement().attributeValue(
                                "value");
                    }
                }

                // Pushes the name into top-level CameraWidgets and into those nested one level
                // deep inside InfoCtrl and ExpandCtrl controls.
                for (int index = 0; index < widgets.length; index++) {
                    WidgetItem controlValue = widgets[index];
                    if (controlValue != null) {
                        if (controlValue instanceof CameraWidget) {
                            ((CameraWidget) controlValue)
                                    .setCustomerName(ctrlConstraintCodeValue);
                        }
                        if (controlValue instanceof InfoCtrl) {
                            List<WidgetItem> list = java.util.Arrays.asList(((InfoCtrl) controlValue).controls);
                            for (int j = 0; j < list.size(); j++) {
                                if (list.get(j) != null) {
                                    if (list.get(j) instanceof CameraWidget) {
                                        ((CameraWidget) list.get(j))
                                                .setCustomerName(ctrlConstraintCodeValue);
                                    }
                                }
                            }
                        }
                        if (controlValue instanceof ExpandCtrl) {
                            List<WidgetItem> list = java.util.Arrays.asList(((ExpandCtrl) controlValue).controls);
                            for (int j = 0; j < list.size(); j++) {
                                if (list.get(j) != null) {
                                    if (list.get(j) instanceof CameraWidget) {
                                        ((CameraWidget) list.get(j))
                                                .setCustomerName(ctrlConstraintCodeValue);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        showUploadProgress();
        FileDirectoryHelper fHelper = new FileDirectoryHelper();
        // The storage directory is created before the form data is requested.
        String sdcardPath = Environment.getExternalStorageDirectory() + "/talnodex/modfiles/";
        fHelper.createDir(sdcardPath);

        requestData(new LoadCallback() {
            @Override
            public void onLoaded(Document document) {

                // A null document from the loader falls back to parsing the XML string from
                // getDocument; a parse failure ends the submit and lets the user retry.
                if (document == null) {
                    try {
                        document = DocumentHelper.parseText(getDocument());
                    } catch (Exception e) {
                        Logger.error("DynamicIncreasedActivity", "document parse fail: " + e.getCause());
                        dismissProgress();
                        submitButton.setEnabled(true);
                        return;
                    }
                }
                // Subclass hook, called after the document is in hand and before the upload
                // starts.
                onUploadFinished();
                // Serialization and the blocking upload run off the main thread; the result comes
                // back through sendResultId.
                new Thread(new SubmitTask(document), "CustomActivity").start();
            }
        });
    }

    public void initViews() {
        scrollView = (ScrollView) findViewById(R.id.sl_parent);
        parentLayout = (LinearLayout) findViewById(R.id.customer_parent);
        // Adds 6dp of top and bottom padding around the form.
        parentLayout.setPadding(0, DensityUtil.dip2px(context, 6.0f), 0,
                DensityUtil.dip2px(context, 6.0f));
        submitButton = (TextView) findViewById(R.id.top_right_text);
        backButton = (TextView) findViewById(R.id.top_left_text);
        backButton.setText("返回");
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // 设置焦点以及隐藏键盘
        scrollView.setOnTouchListener(new TouchDismissListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View arg0) {
                VdsAgent.onClick(this, arg0);
                // Logs the tap before closing the screen without submitting.
                UserTrackLogger.recordTitleClick("fh");
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.top_activity_name);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Logs the tap; submission itself waits for the confirm dialog.
                UserTrackLogger.recordTitleClick("wc");
                showSubmitDialog();

            }
        });
    }

    // 加载控件
    public void loadControllers() {
        Logger.debug("CustomActivity", "loadControllers begin");
        WidgetItem controller;
        widgets = new WidgetItem[names.size()];
        LinearLayout wrapper = null;
        for (int groupIndex = 0; groupIndex < groupStarts.size(); groupIndex++) {
            int start = groupStarts.get(groupIndex);
            // A group ends where the next one starts, and the last group ends at names.size();
            // with groupStarts [0,2,3] and 5 names, the groups are [0,2), [2,3) and [3,5).
            int end = (groupIndex + 1 == groupStarts.size()) ? names.size()
                    : groupStarts.get(groupIndex + 1);
            wrapper = createItemLayout();
            // 循环加入子控件
            for (int i = start; i < end; i++) {
                controller = WidgetFactory.createWidget(elements.get(i));
                if (controller != null) {
                    // 自动编号字段
                    if (controller instanceof ListController) {
                        if (((ListController) controller).autoCodeType == 1
                                || ((ListController) controller).autoCodeType == 2) {
                            setAutoCodeController((ListController) controller);
                            hasAutoCodeField = true;
                        }
                    }
                    // InfoCtrl and ListController attach straight to parentLayout;
                    // initControllerIndexes gives each of them a group of its own, so that group's
                    // wrapper stays empty.
                    if (controller instanceof InfoCtrl
                            || controller instanceof ListController) {
                        controller.addToLayout(this, parentLayout);
                    } else {
                        controller.addToLayout(this, wrapper);
                        // 最后一项不加分隔线
                        if (!(controller instanceof LabelControl) && i + 1 < end) {
                            wrapper.addView(controller.createDivider(this));
                        }
                    }
                }
                widgets[i] = controller;
            }
            // 添加子控件
            if (wrapper.getChildCount() > 0) {
                parentLayout.addView(wrapper);
            }
        }
        // 为编号赋值
        if (hasAutoCodeField && widgets.length > 0
                && widgets[0] instanceof EditableControl) {
            PreferenceHelper preferenceHelper = PreferenceHelper
                    .getInstance(context);
            String uuid = PreferenceHelper.getInstance(context).getString(
                    "id");
            setAutoCode(preferenceHelper
                    .getString(uuid + "_v30_md_customer_code"));
        }
        Logger.debug("CustomActivity", "loadControllers end");
    }

    /**
     * Builds a vertical, full-width, wrap-height container with the item background that holds one
     * group of ordinary widgets.
     */
    private LinearLayout createItemLayout() {
        LinearLayout wrapper = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        wrapper.setLayoutParams(layoutParams);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        Drawable drawable = getResources().getDrawable(R.drawable.dynamic_item_layout);
        wrapper.setBackgroundDrawable(drawable);
        return wrapper;
    }

    // 加载表单数据
    public void requestData(LoadCallback callback) {
        loadData(callback);
        ExtraFunc extra = new ExtraFuncFactoryImpl().createFunc(modulesId,
                moduleId, this);
        if (extra != null) {
            extra.addExtraElement(this);
        } else {
            submitXmlDocument(null);
        }
    }

    // 获取xml
    public String getDocument() {
        return document;
    }

    @Override
    public void openCamera(CameraWidget controllerCallBack) {
        // Remembers which widget asked, so the photo returned under request code 1 reaches the
        // right CameraWidget.
        try {
            this.cameraWidget = controllerCallBack;
            Intent intent = new Intent();
            intent.setClass(this, CameraActivity.class);
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            // If the camera activity cannot be started, a short toast is shown through the
            // VdsAgent wrapper instead.
            Toast toast =Toast.makeText(context, R.string.toast_carmer, Toast.LENGTH_SHORT);
            if(toast instanceof Toast){
                VdsAgent.showToast((Toast)toast);
            }else{
                toast.show();
            }
            e.printStackTrace();
        }
    }

    @Override
    public void showOptions(CameraWidget controllerCallBack,
                           String[] strings, int chooseType) {
        // Stores the widget as the target for later photo results before showing the options
        // dialog.
        this.cameraWidget = controllerCallBack;
        showOptionsDialog(this, chooseType, strings, true);
    }

    /**
     * 为自动编号赋值
     */
    @Override
    public void onValueSelected(String value) {
        // Only the first ListController in the form receives the code; later ones are left alone.
        for (WidgetItem item : widgets) {
            if (item != null && item instanceof ListController) {
                ((ListController) item).setCode(value);
                break;
            }
        }
    }

    /**
     * Ignores resultCode. Request 1 adds a photo path and its poiInfo to cameraWidget, and request
     * 2 removes the returned paths from it; both depend on cameraWidget having been set by
     * openCamera or showOptions.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (data != null) {
                    Bundle extras = data.getExtras();
                    String imgfilepath = extras.getString("imgfilepath");
                    String position = extras.getString("poiInfo");
                    Logger.debug("CustomActivity",
                            "onCameraResult add imgfilepath = " + imgfilepath);
                    cameraWidget.addPhoto(imgfilepath, position);
                }
                break;
            case 2:
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        bundle.getIntArray("index");
                        String[] paths = bundle.getStringArray("path");
                        if (paths != null && cameraWidget != null) {
                            cameraWidget.removePhotos(paths);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void openProductList(WidgetItem item) {
        // pendingItem remembers the requesting widget so onActivityResult can route request 3 back
        // to it.
        this.pendingItem = item;
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ProductListActivity.class);
        startActivityForResult(intent, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera requests 1 and 2 are handled first; the codes below are handled here.
        handleActivityResult(requestCode, resultCode, data);
        if (requestCode == 1048610 && data != null) {
            // An EventWidget receives the data only when its column code and its non-empty
            // constraint condition both match the returned extras, which are the ones
            // setResultData writes.
            for (WidgetItem widget : widgets) {
                String sColumnCodeValue = data
                        .getStringExtra("source_metadata_column_code_value");
                String constraintCondition = data
                        .getStringExtra("constraintCondition");
                if (widget instanceof EventWidget
                        && widget.sourceMetadataColumnCode.equals(sColumnCodeValue)
                        && ((EventWidget) widget).constraintCondition
                        .equals(constraintCondition)
                        && !TextUtils.isEmpty(constraintCondition)) {
                    ((EventWidget) widget).onResult(data);
                }
            }
        } else if (requestCode == 3 && data != null) {
            // Product-list results go to pendingItem only when it is a ListController or an
            // OrderConsigneeInfoManager.
            if (pendingItem instanceof ListController) {
                ((ListController) pendingItem).onResult(data);
            } else if (pendingItem instanceof OrderConsigneeInfoManager) {
                ((OrderConsigneeInfoManager) pendingItem).onResult(data);
            }
        }
    }

    /**
     * Only closes the progress dialog; showSuccessDialog reuses it for that.
     */
    public void onLoadFailed() {
        dismissProgress();
    }

    /**
     * 展示成功提示框
     */
    public void showSuccessDialog() {
        onLoadFailed();
        // 显示对话框
        DialogHelper
                .with(this)
                .showMessageDialog(null, getString(R.string.alert_dialog_msg_success),
                        getString(R.string.alert_dialog_btn_positive),
                        new DialogHelper.DialogButtonListener() {
                            @Override
                            public void onDialogBottonButtonClick() {
                                // The result must be set before finish so the launching activity
                                // receives it.
                                setResultData();
                                finish();
                            }
                        });
    }

    /***********************************************************************
     * <p/>
     * 设置返回数据
     * <p/>
     * 当返回数据没有指定约束字段时，通知父列表刷新数据
     * <p/>
     * 当返回数据指定约束字段时，将其约束的字段值显示到列表
     *
     ***********************************************************************/
    public void setResultData() {
        Intent intent = new Intent();
        // With a constraint column, it returns that column's value from xmlData plus the submit
        // code, the column and the condition under code 1048610; without one, it returns only a
        // refresh flag under 1048609.
        if (!"".equals(sourceMetadataCode)) {
            intent.putExtra(
                    "source_metadata_column_code",
                    requestSender
                            .getColumnValue(xmlData, sourceMetadataCode)); // 更新显示的列的值
            intent.putExtra("submitCode", submitCode);
            intent.putExtra("source_metadata_column_code_value",
                    sourceMetadataCode); // 约束字段
            intent.putExtra("constraintCondition", constraintCondition);
            setResult(1048610, intent);
        } else {
            intent.putExtra("reflush", true);
            setResult(1048609, intent);
        }
    }

    /**
     * 元素解析完毕
     *
     * @param listValues 解析结果
     * @param async      true表示异步展示，false表示同步展示 what message what
     */
    @Override
    public void addElements(List<Map> listValues, boolean async, int what,
                            String submitCode) {
        // Stored before dispatch so setResultData can return it.
        this.submitCode = submitCode;
        // Synchronous results go straight to submitXmlDocument; async ones travel through
        // listHandler, which only dismisses progress.
        if (!async) {
            submitXmlDocument(listValues);
        } else {
            // 需要发送消息到handler展示
            Message msg = new Message();
            msg.what = what;
            msg.obj = listValues;
            listHandler.sendMessage(msg);
        }
    }

    public void onBackPressedAction() {
        // Every back press goes through confirmExit.
        confirmExit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The superclass method is never called, and false is returned for every key, including
        // back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressedAction();
        }
        return false;
    }

    public void showUploadProgress() {
        showProgress("信息上传", "正在上传...");
    }

    public void initControllerIndexes() {
        // Builds the group boundaries; each InfoCtrl or ListController gets its own group. For 5
        // names with an InfoCtrl at index 2, groupStarts becomes [0,2,3], and with one at index 0
        // it becomes [0,0,1], giving an empty first group.
        groupStarts = new ArrayList<Integer>(); // 第一个就是分组的起始位置
        groupStarts.add(0);
        widgets = new WidgetItem[names.size()];
        for (int index = 0; index < names.size(); index++) {
            // Widgets are created here only to test their type; the instances are discarded, and
            // loadControllers creates new ones and reallocates widgets.
            WidgetItem controller = WidgetFactory.createWidget(elements.get(index));
            if (controller != null
                    && (controller instanceof InfoCtrl
                    || controller instanceof ListController)) {
                groupStarts.add(index);
                if (index + 1 <= names.size()) {
                    groupStarts.add(index + 1);
                }
            }
        }
    }


    /**
     * Subclass hook that runs after the ids and titles are read and before the data handler and
     * widgets are created.
     */
    public void onPrepareData() {

    }

    @Override
    public void initData() {
        // 获取activity 传入参数
        Bundle extras = getIntent().getExtras();
        // Without extras, no ids are read and no widgets are built; only the progress dialog is
        // dismissed.
        if (extras != null) {
            moduleId = extras.getString("moduleid");
            modulesId = extras.getString("modulesid");

            parentId = extras.getString("parentid");
            sourceMetadataCode = extras.getString("source_metadata_column_code",
                    "");
            constraintCondition = extras.getString("constraintCondition", "");
            titleName = extras.getString("titleName"); // 标题名称
            titleView.setText(titleName);
            submitButton.setText(extras.getString("btnName"));
            onPrepareData();
            requestSender = new DynamicDataHandler(context, resultHandler);
            // 弹出引导提示
            if ("10".equals(moduleId)) {
                GuideHelper helper = new GuideHelper();
                helper.showGuide(this, "guide30", 30, 0);
            }

            // Must run in this order: element lists, then group boundaries, then widget creation.
            initCtrlInfo();
            initControllerIndexes();
            loadControllers();
        }

        dismissProgress();
    }

    /**
     * Ignores the message contents and always shows the success dialog.
     */
    public void onSubmitResult(Message what) {
        showSuccessDialog();
    }

    @Override
    public void onRequestSaved(int requestId, String functionType,
                               String requestData) {
        // Called by OfflineUploader when a request is saved; the int id is widened to long for the
        // record.
        recordOperation(requestId, functionType, requestData);
    }

    /**
     * Stores a MyOperatorRecord with the module name, the creation time in epoch milliseconds,
     * status "-1", type "2" and the raw request, then builds an IMMessageInfo from the request's
     * filtered params.tsclientdata.
     */
    private void recordOperation(long value, String functionType,
                                 String requestData) {
        String title = com.talnodex.config.ModuleUtils.getModuleName(context, functionType);
        MyOperatorRecord operatorRecord = new MyOperatorRecord();
        operatorRecord.setContent(title);
        operatorRecord.setCreatetime(String.valueOf(new Date().getTime()));
        operatorRecord.setStatus("-1");
        operatorRecord.setRecordsId(String.valueOf(value));
        operatorRecord.setType("2");
        operatorRecord.setRequestData(requestData);
        operatorRecord.setFunctionType(functionType);
        // 存储数据库
        operatorRecordDao.save(operatorRecord);
        // 创建聊天内容
        IMMessageInfo imMessage = new IMMessageInfo();
        imMessage.setDataType("xml");
        imMessage.setFunctionType(functionType);
        try {
            // Expects requestData to be JSON with a params object that holds tsclientdata; if
            // parsing fails, the message content is set to "".
            JSONObject jsonSend = new JSONObject(requestData);
            jsonSend = jsonSend.getJSONObject("params");
            String strCtrlData = jsonSend.get("tsclientdata").toString();
            String xml = CardTextUtil.filterContent(context, strCtrlData); // 过滤内容
            JSONObject json = new JSONObject();
            json.put("tsclientdata", xml);
            imMessage.setReqContent(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            imMessage.setReqContent("");
        }
    }

    public void onUploadFinished() {

    }

    /**
     * Called from the SubmitTask worker thread; it posts the id as a string so the UI work happens
     * on resultHandler's main looper.
     */
    public void sendResultId(long id) {
        Message msg = new Message();
        msg.what = 589825;
        msg.obj = String.valueOf(id);
        resultHandler.sendMessage(msg);
    }

    /**
     * Worker that turns the dom4j document into the xmlData string, wraps it with the device id in
     * RequestParams and uploads it synchronously to AppConfig's upload URL.
     */
    class SubmitTask implements Runnable {
        private Document document;

        public SubmitTask(Document document) {
            this.document = document;
        }

        @Override
        public void run() {
            StringWriter out = new StringWriter();
            // Overwritten by the upload's return value before it is sent.
            long recordId = -1;
            RequestParams requestParams = new RequestParams();

            try {
                XMLWriter writer = new XMLWriter(out);
                // If writing fails, the error is logged and xmlData keeps its previous value; the
                // upload still goes ahead.
                writer.write(document);
                writer.flush();
                writer.close();
                xmlData = out.toString();
                out.close();
            } catch (IOException e) {
                Logger.error("DynamicIncreasedActivity", "doc write to string fail:"
                        + document + " cause: " + e.getCause());
            }
            try {
                // A failure to add the parameters is logged and does not stop the upload.
                requestParams.put("deviceId",
                        UserSession.getDeviceId(DynamicIncreasedActivity.this));
                requestParams.put("tsclientdata", xmlData);
            } catch (Exception e) { // json 转换异常
                Logger.error("DynamicIncreasedActivity", "tsclientdata to json fail:"
                        + xmlData + e.getCause());
            }
            // 同步上传
            OfflineUploader uploader = new OfflineUploader(
                    getApplicationContext());
            // Registers this activity so onRequestSaved can record the saved request.
            uploader.setUploadListener(DynamicIncreasedActivity.this);
            String url = AppConfig.getUploadUrl();
            // Blocks this worker thread until the uploader returns a record id.
            recordId = uploader.uploadSynchronous(url, modulesId, requestParams);
            // Sends the id to the UI thread, which shows the success dialog.
            sendResultId(recordId);
        }
    }

    @Override
    public void onDataReady() {
    }

}
