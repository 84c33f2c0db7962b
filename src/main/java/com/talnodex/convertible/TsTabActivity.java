/*
 * Hosts a tab bar whose tabs are the modules listed for the "btntag" extra, with each tab running
 * its own child activity, and drives the title bar and the submit for the current tab. onCreate
 * loads the module list. buildTabs adds one tab per usable module and removes the rest, so a list
 * index equals a tab index, and onTabChanged reconfigures the title and right button. A submit
 * goes from showSubmitConfirm to upload, which validates and gets a dom4j Document through a
 * callback from the tab, then to UploadTask on a worker thread, and finally to afterUploadRunnable
 * back on mainHandler. As the OfflineUploader listener, onRequestSaved stores an operator record
 * for the saved request.
 */
package com.talnodex.convertible;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.config.AppConfig;
import com.talnodex.config.ModuleClassManager;
import com.talnodex.customwidget.WidgetItem;
import com.talnodex.customwidget.extras.CameraWidget;
import com.talnodex.customwidget.extras.ExpandCtrl;
import com.talnodex.customwidget.extras.InfoCtrl;
import com.talnodex.dao.IMMessageInfo;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.http.RequestParams;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.handler.DynamicDataHandler;
import com.talnodex.handler.OperatorRecordDao;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.remote.OfflineUploader;
import com.talnodex.sales.R;
import com.talnodex.userdefined.order.OrderManagerActivity;
import com.talnodex.userdefined.promotion.apply.PromotionsActivity;
import com.talnodex.userdefined.promotion.execute.SalesExecutiveActivity;
import com.talnodex.util.CardTextUtil;
import com.talnodex.util.FileDirectoryHelper;
import com.talnodex.util.ModuleUtils;
import com.talnodex.util.UserSession;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.storage.PreferenceHelper;
import com.logger.core.FileLogger;
import com.ixnofen.sosconfig.SosConfig;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.io.XMLWriter;

@SuppressLint("NewApi")
public class TsTabActivity extends TabActivity implements TabHost.OnTabChangeListener, OfflineUploader.UploadListener {
    private TabHost tabHost;
    /**
     * Module maps for the tabs, read by the keys "id", "type", "text" and "hassubmod". After
     * buildTabs, entry i describes tab i, and every lookup by tabHost.getCurrentTab() in this
     * class relies on that.
     */
    private ArrayList<HashMap<String, String>> tabList;
    /**
     * Code from the "btntag" extra. It selects the module list, is passed to child tabs as
     * "modulesid", and decides what the success dialog's button does in afterUploadRunnable.
     */
    private String btnTag;

    private TabWidget tabWidget;
    private TextView titleView;
    private TextView backButton;
    public Button submitButton;
    private RelativeLayout titleLayout;
    /**
     * Created in onCreate on the main thread, so runnables posted to it from the upload thread or
     * from document callbacks run on the UI thread.
     */
    private Handler mainHandler = null;
    /**
     * Text of the failure dialog. The document callbacks overwrite it with the tab's own title or
     * warning text before showUploadFail reads it.
     */
    private String uploadFailMsg = "数据上传失败";
    private String emptyPlaceholder = "";

    public OperatorRecordDao operatorRecordManager = null;
    public DynamicDataHandler dataUploader = null;

    /**
     * Shows or hides the tab bar on message 0 or 1 and saves the matching "key_tab_enable"
     * preference; any other what value is ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler tabVisibilityHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                tabWidget.setVisibility(View.GONE);
                PreferenceHelper.getInstance(TsTabActivity.this).putBoolean("key_tab_enable", false);
            } else if (msg.what == 1) {
                tabWidget.setVisibility(View.VISIBLE);
                PreferenceHelper.getInstance(TsTabActivity.this).putBoolean("key_tab_enable", true);
            }
        }
    };

    public int tabIndex = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ts_tab);

        // Used by onRequestSaved to store operator records.
        operatorRecordManager = new OperatorRecordDao(this);
        dataUploader = new DynamicDataHandler(getApplicationContext(), null);
        setProgressBarVisibility(true);
        mainHandler = new Handler();

        Bundle b = getIntent().getExtras();
        if (b != null) {
            btnTag = b.getString("btntag");
        } else {
            finish();
        }

        titleView = (TextView) findViewById(R.id.top_activity_name);
        backButton = (TextView) findViewById(R.id.top_left_imgBtn);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
            	UserTrackLogger.recordTitleClick("fh");
                finish();
            }
        });
        submitButton = (Button) findViewById(R.id.top_right_btn);
        submitButton.setOnClickListener(new SubmitClickListener());
        titleLayout = (RelativeLayout) findViewById(R.id.lltitle);

        ModuleUtils.init(getApplicationContext());
        tabList = ModuleUtils.getModulesByCode(btnTag);
        tabHost = getTabHost();
        tabHost.setOnTabChangedListener(this);
        tabWidget = tabHost.getTabWidget();
        // A null module list counts as zero modules here and in buildTabs. If any module has id
        // "35", one broadcast with action broadcast_update_tab_ui and update 0 is sent; the break
        // keeps later matches from sending it again.
        int size = (tabList == null) ? 0 : tabList.size();
        for (int i = 0; i < size; i++) {
            HashMap<String, String> module = tabList.get(i);
            if (module.get("id").equals("35")) {
                Intent s = new Intent();
                s.putExtra("update", 0);
                s.setAction("broadcast_update_tab_ui");
                sendBroadcast(s);
                break;
            }
        }

        // Build.VERSION.SDK is the API level as a string; on level 14 (ICE_CREAM_SANDWICH) and
        // later the divider between tab indicators is removed.
        int version = Integer.parseInt(Build.VERSION.SDK);
        if (version >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            tabWidget.setDividerDrawable(null);
        }
        // The tabs must exist before tab 0 is selected and the labels are colored, because
        // refreshTabColors walks the widget's current children.
        buildTabs();
        tabHost.setCurrentTab(0);
        refreshTabColors();

        // Hides the separator line inside the last indicator. With no tabs the index is -1,
        // getChildAt returns null and the check skips it.
        View lastView = tabWidget.getChildAt(tabWidget.getChildCount() - 1);
        if (lastView != null) {
            View v = lastView.findViewById(R.id.tabhost_widget_line);
            v.setVisibility(View.GONE);
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 102 is passed on, and only when the current tab runs a
        // TsSubTabActivity or LocationBizActivity; other codes and tab types end at the super
        // call.
        if (requestCode == 102) {
            if (getCurrentTabActivity() instanceof TsSubTabActivity) {
                ((TsSubTabActivity) getCurrentTabActivity()).onActivityResult(requestCode, resultCode, data);
            } else if (getCurrentTabActivity() instanceof LocationBizActivity) {
                ((LocationBizActivity) getCurrentTabActivity()).onActivityResult(requestCode, resultCode, data);
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Adds one tab per module and picks the child activity by type. A cus_module with hassubmod
     * "1" gets TsSubTabActivity; other cus_module entries get LocationBizActivity for ids 44, 340,
     * 341, 64 and 65, and BizActivity otherwise; all other types use the class ModuleClassManager
     * maps to the id. A module that gets no tab is removed from tabList, and i is stepped back so
     * the next entry is not skipped. For example, with cus_module entries [51, 12] that have no
     * submodules, index 0 is removed, i becomes -1, the loop raises it to 0, and 12 is handled
     * next.
     */
    private void buildTabs() {
        if (tabList != null) {
            for (int i = 0; i < tabList.size(); i++) {
                HashMap<String, String> module = tabList.get(i);
                if (module.get("type").equals("cus_module")) {
                    if (module.get("hassubmod").equals("1")) {
                        Intent i_tab = new Intent(this, TsSubTabActivity.class);
                        i_tab.putExtra("parentid", module.get("id"));
                        // A sub-tab entry gets the parent module id and the btntag code; the tab
                        // tag is the module id.
                        i_tab.putExtra("modulesid", btnTag);
                        TabHost.TabSpec spec = tabHost.newTabSpec(module.get("id"))
                                .setIndicator(createTabIndicator(module.get("text")))
                                .setContent(i_tab);
                        tabHost.addTab(spec);
                    } else {
                        // Ids 51 and 52 are dropped instead of getting a tab, and continue skips
                        // the intent building below.
                        if (module.get("id").equals("51") || module.get("id").equals("52")) {
                            tabList.remove(i);
                            i--;
                            continue;
                        }

                        String moduleId = module.get("id");
                        Intent i_biz;
                        if ("44".equals(moduleId)
                            || "340".equals(moduleId)
                            || "341".equals(moduleId)
                            || "64".equals(moduleId)
                            || "65".equals(moduleId)) {
                            i_biz = new Intent(this, LocationBizActivity.class);
                        } else {
                            i_biz = new Intent(this, BizActivity.class);
                        }
                        i_biz.putExtra("moduleid", module.get("id"));
                        i_biz.putExtra("modulesid", btnTag);
                        i_biz.putExtra("titleName", module.get("text"));
                        // The "vcf" extra of this activity's own intent is passed through
                        // unchanged.
                        i_biz.putExtra("vcf", getIntent().getStringExtra("vcf"));
                        TabHost.TabSpec spec = tabHost.newTabSpec(module.get("id"))
                                .setIndicator(createTabIndicator(module.get("text")))
                                .setContent(i_biz);
                        tabHost.addTab(spec);
                    }
                } else {
                    Class<?> activityClass = ModuleClassManager.getActivityClass(module.get("id"));
                    // Modules with no mapped class are removed, and so is id 33 even when it is
                    // mapped. No continue is needed here because nothing follows in the loop body.
                    if (activityClass != null && !module.get("id").equals("33")) {
                        Intent tabIntent = new Intent();
                        tabIntent.setClass(this, activityClass);
                        tabIntent.putExtra("tabid", module.get("id"));
                        TabHost.TabSpec spec = tabHost.newTabSpec(module.get("id"))
                                .setIndicator(createTabIndicator(module.get("text")))
                                .setContent(tabIntent);
                        tabHost.addTab(spec);
                    } else {
                        tabList.remove(i);
                        i--;
                    }
                }

            }
            // With no tabs added, the host has no current view, so updateTopBar takes its first
            // branch: it hides the button and sets the title.
            if (tabList.size() == 0) {
                updateTopBar("无标题");
            }
            // A single tab needs no tab bar, so the bar is hidden; afterUploadRunnable also closes
            // the screen after a submit in this case.
            if (tabList.size() == 1) {
                tabWidget.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inflates the indicator layout without a parent. Its tabhost_widget text view is looked up
     * later by refreshTabColors, and its tabhost_widget_line view by onCreate.
     */
    private View createTabIndicator(String title) {
        View view = LayoutInflater.from(this).inflate(
                R.layout.tabhost_tabbtn, null);
        TextView tv = (TextView) view.findViewById(R.id.tabhost_widget);
        tv.setText(title);
        return view;
    }

    /**
     * Colors the selected tab's label with the select color and every other label with the normal
     * color; it runs after the first selection and on each tab change.
     */
    private void refreshTabColors() {
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            View v = tabWidget.getChildAt(i);
            TextView tv = (TextView) v.findViewById(R.id.tabhost_widget);
            if (tabHost.getCurrentTab() == i) {
                tv.setTextColor(getResources().getColor(R.color.tabbar_text_select));
            } else {
                tv.setTextColor(getResources().getColor(R.color.tabbar_text_nor));
            }
        }
    }

    /**
     * Reloads the current tab after a successful upload. Sub-tab modules reload their current biz,
     * and any other tab is cast to BizActivity and reloaded. The submit button, which upload
     * disabled, is enabled again here.
     */
    private void refreshCurrentTab() {
        Context activity = getCurrentTabActivity();
        int index = tabHost.getCurrentTab();
        HashMap<String, String> module = tabList.get(index);
        if (module.get("hassubmod").equals("1")) {
            ((TsSubTabActivity) activity).reloadCurrentBiz();
        } else {
            ((BizActivity) activity).reload();
        }
        submitButton.setEnabled(true);
    }

    public void showSubmitConfirm() {
        // When this activity is embedded in a parent activity, the dialog uses the parent as its
        // context; otherwise it uses this activity.
        Context context = (getParent() == null) ? this : getParent();
        DialogHelper.getInstance(context).showDialog(
                getString(R.string.friendly_tips_title),
                getString(R.string.submit_tips_msg),
                getString(R.string.friendly_ok),
                new DialogHelper.DialogButtonListener() {

                    @Override
                    public void onDialogBottonButtonClick() {
                        upload();
                    }
                },
                getString(R.string.friendly_cancle),
                new DialogHelper.DialogButtonListener() {
                    @Override
                    public void onDialogBottonButtonClick() {
                        onSubmitCancel();
                    }
                });
    }

    private Context getCurrentTabActivity() {
        // The current tab's view holds the child activity's window, and callers cast the context
        // of its content view to that tab's activity type.
        return tabHost.getCurrentView().findViewById(android.R.id.content).getContext();
    }


    /**
     * The submit button is disabled at once to block repeated taps. In this method it is
     * re-enabled when validation stops the submit; otherwise refreshCurrentTab enables it again
     * as the success dialog shows.
     */
    public void upload() {
        submitButton.setEnabled(false);

        int tabindex = tabHost.getCurrentTab();
        // Validation and the customer-name step run only while the button is visible and labelled
        // "提交"; otherwise the method goes straight to requesting the document.
        if (submitButton.getVisibility() == View.VISIBLE && "提交".equals(submitButton.getText())) {
            WidgetItem[] widgets = null;
            // Sub-tab modules supply their custom widgets; plain modules supply controls only when
            // the tab runs a BizActivity.
            if (tabList.get(tabindex).get("hassubmod").equals("1")) {
                widgets = ((TsSubTabActivity) getCurrentTabActivity()).getCustomWidgets();
            } else {
                if (getCurrentTabActivity() instanceof BizActivity) {
                    widgets = ((BizActivity) getCurrentTabActivity()).getControls();
                }
            }
            // With no widget array there is nothing to check, so the button is re-enabled and
            // nothing is sent.
            if (widgets == null) {
                submitButton.setEnabled(true);
                return;
            }
            // Stops at the first widget whose getErrorMessage returns text, shows that text and
            // re-enables the button; null entries are skipped.
            for (WidgetItem ctrl : widgets) {
                if (ctrl != null) {
                    String message = ctrl.getErrorMessage(this);
                    if (message != null) {
                        DialogHelper.getInstance(this).showMessage("温馨提示", message);
                        submitButton.setEnabled(true);
                        return;
                    }
                }
            }

            // The customer name is the value attribute of the widget whose source column is
            // v30_md_customer.name. If several widgets match, the last one wins; if none match,
            // the name stays empty.
            String customerName = "";
            for (WidgetItem widget : widgets) {
                if (widget != null && widget.sourceMetadataColumnCode != null && widget.sourceMetadataColumnCode.equals("v30_md_customer.name")) {
                    customerName = widget.toElement().attributeValue("value");
                }
            }

            // Passes the name to every camera widget at the top level and to camera widgets one
            // level down inside InfoCtrl and ExpandCtrl children; deeper nesting is not visited.
            for (WidgetItem widget : widgets) {
                if (widget != null) {
                    if (widget instanceof CameraWidget) {
                        ((CameraWidget) widget).setCustomerName(customerName);
                    }
                    if (widget instanceof InfoCtrl) {
                        for (WidgetItem wid : ((InfoCtrl) widget).controls) {
                            if (wid != null && wid instanceof CameraWidget) {
                                ((CameraWidget) wid).setCustomerName(customerName);
                            }
                        }
                    }
                    if (widget instanceof ExpandCtrl) {
                        for (WidgetItem wid : ((ExpandCtrl) widget).controls) {
                            if (wid != null && wid instanceof CameraWidget) {
                                ((CameraWidget) wid).setCustomerName(customerName);
                            }
                        }
                    }
                }
            }
        }
        FileDirectoryHelper fHelper = new FileDirectoryHelper();
        // Makes sure the modfiles folder exists under external storage before the tab builds its
        // document.
        fHelper.createDir(Environment.getExternalStorageDirectory() + "/talnodex/modfiles/");
        // Both branches hand a callback to the current tab. A non-null document starts an
        // UploadTask on a new thread, because uploadSynchronous blocks.
        if (tabList.get(tabindex).get("hassubmod").equals("1")) {
            TsSubTabActivity activity = (TsSubTabActivity) getCurrentTabActivity();
            activity.notifyCurrentBiz();
            activity.setResultListener(new CarameCallBack.LoadCallback() {

                @Override
                public void onLoaded(final Document doc) {
                    // A null document sets uploadFailMsg, shows it and starts no upload.
                    if (doc == null) {
                        uploadFailMsg = ((TsSubTabActivity) getCurrentTabActivity()).getBizTitle();
                        showUploadFail();
                        return;
                    }
                    Thread thread = new Thread(new UploadTask(doc, ""), "TsTabActivity");
                    thread.start();
                }
            });
        } else {
            BizActivity activity = (BizActivity) getCurrentTabActivity();
            activity.setResultData();
            String contactJson = "";
            // Only LocationBizActivity tabs contribute contact JSON; other tabs send an empty
            // string, which is copied into a final local for the callback.
            if (activity instanceof LocationBizActivity) {
                contactJson = ((LocationBizActivity) activity).getContactsJson();
            }
            final String contactJson2 = contactJson;
            activity.requestQueryData(new CarameCallBack.LoadCallback() {

                @Override
                public void onLoaded(final Document doc) {
                    if (doc == null) {
                        // Here the failure text is the tab's warning text.
                        uploadFailMsg = ((BizActivity) getCurrentTabActivity()).getWarningText();
                        showUploadFail();
                        return;
                    }
                    Thread thread = new Thread(new UploadTask(doc, contactJson2), "TsTabActivity");
                    thread.start();
                }
            });
        }
    }

    /**
     * Runs on its own thread. It turns the document into an XML string and uploads it
     * synchronously with deviceId, tsclientdata and contactJsonArrayStr, then posts the success
     * step.
     */
    class UploadTask implements Runnable {
        private Document document;
        /**
         * Empty for sub-tab modules and for tabs that are not LocationBizActivity.
         */
        private String contactJson = null;
        private String functionId;

        public UploadTask(Document doc, String conJson) {
            this.document = doc;
            this.contactJson = conJson;
            this.functionId = getCurrentFunctionId();
        }

        @Override
        public void run() {
            StringWriter writer = new StringWriter();
            String tsclientdata = "";
            // If writing fails, tsclientdata stays empty and the upload below still runs with it.
            try {
                XMLWriter xmlWriter = new XMLWriter(writer);
                xmlWriter.write(document);
                xmlWriter.flush();
                xmlWriter.close();
                tsclientdata = writer.toString();
                writer.close();
            } catch (IOException e) {
                FileLogger.log("TsTabActivity",
                        "doc write to string fail:" + document + " cause: " + e.getCause(), SosConfig.LOG_LEVEL);
            }

            RequestParams params = new RequestParams();
            // A failure while filling params is only logged; the upload still runs with whatever
            // params were already set.
            try {
                params.put("deviceId", UserSession.getDeviceId(TsTabActivity.this));
                params.put("tsclientdata", tsclientdata);
                params.put("contactJsonArrayStr", contactJson);
            } catch (Exception e) {
                FileLogger.log("TsTabActivity",
                        "tsclientdata to json fail:" + tsclientdata + e.getCause(), SosConfig.LOG_LEVEL);
            }

            // Each task creates its own uploader, with this activity as the listener that receives
            // onRequestSaved.
            OfflineUploader offlineUploder = new OfflineUploader(getApplicationContext());
            offlineUploder.setUploadListener(TsTabActivity.this);
            // The function id was read from the current tab when the task was created, before the
            // worker thread started.
            offlineUploder.uploadSynchronous(AppConfig.getUploadUrl(), functionId,
                    params);
            // The success step is posted once the synchronous upload has finished.
            mainHandler.post(afterUploadRunnable);
        }
    }

    /**
     * Runs on the main thread after each upload: it reloads the tab, then shows the success
     * dialog. The dialog's button goes back to tab 0 for btntag 29 or 30. It closes the screen for
     * 32, 63 or 28, or when only one tab is left. Otherwise it leaves the screen as it is.
     */
    final Runnable afterUploadRunnable = new Runnable() {
        @Override
        public void run() {
            refreshCurrentTab();
            DialogHelper.getInstance(TsTabActivity.this).showDialog(null,
                    getString(R.string.alert_dialog_msg_success),
                    getString(R.string.alert_dialog_btn_positive),
                    new DialogHelper.DialogButtonListener() {

                        @Override
                        public void onDialogBottonButtonClick() {
                            if ("29".equals(btnTag) || "30".equals(btnTag)) {
                                tabHost.setCurrentTab(0);
                            } else if (btnTag.equals("32") || btnTag.equals("63") || btnTag.equals("28")
                                    || tabList.size() == 1) {
                                finish();
                            }
                        }
                    });
        }
    };

    /**
     * Cancel in the confirm dialog does nothing; the button was never disabled, so it stays
     * enabled.
     */
    public void onSubmitCancel() {
    }

    /**
     * Posts to mainHandler so the dialog and the button change happen on the UI thread, whichever
     * thread runs the document callback; it re-enables the button that upload disabled.
     */
    private void showUploadFail() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DialogHelper.getInstance(TsTabActivity.this).showMessage("温馨提示", uploadFailMsg);
                submitButton.setEnabled(true);
            }
        });
    }

    /**
     * Tracks the tap with code "wc", then asks for confirmation before upload runs.
     */
    public class SubmitClickListener implements View.OnClickListener {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
        	UserTrackLogger.recordTitleClick("wc");
            showSubmitConfirm();
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tabHost.measure(widthSpec, heightSpec);
        int index = tabHost.getCurrentTab();
        HashMap<String, String> tabData = tabList.get(index);

        // A cus_module tab gets submit mode unless it is a sub-tab activity whose noTabs flag is
        // set. For example, a cus_module with hassubmod 1 and noTabs true falls through to
        // updateTopBar, as does every tab that is not a cus_module.
        boolean subNoTabs = false;
        if (tabData.get("hassubmod").equals("1")) {
            subNoTabs = ((TsSubTabActivity) getCurrentTabActivity()).noTabs;
        }
        if (tabData.get("type").equals("cus_module") && !subNoTabs) {
            updateTitleAndSubmit(tabData.get("text"), true);
        } else {
            updateTopBar(tabData.get("text"));
        }

        refreshTabColors();
    }

    /**
     * Switches the right button back to submit mode. The listener is installed again because
     * updateTopBar may have replaced it with a refresh or add handler. isVisible only decides
     * whether the title changes.
     */
    public void updateTitleAndSubmit(String title, boolean isVisible) {
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setText("提交");
        submitButton.setEnabled(true);
        if (isVisible) {
            titleView.setText(title);
        }
        submitButton.setOnClickListener(new SubmitClickListener());
    }

    /**
     * Configures the right button for tabs without submit, based on the current tab's activity
     * type. Each branch that shows the button installs its own click listener, which stays until
     * the next tab change.
     */
    public void updateTopBar(String title) {
        if (tabHost.getCurrentView() == null) {
            submitButton.setVisibility(View.GONE);
            submitButton.setEnabled(false);
            titleView.setText(title);
        } else if (getCurrentTabActivity() instanceof OrderManagerActivity) {
            submitButton.setVisibility(View.VISIBLE);
            submitButton.setEnabled(true);
            submitButton.setText("刷新");
            titleView.setText("订单列表");
            submitButton.setOnClickListener(new View.OnClickListener() {

                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                	UserTrackLogger.recordTitleClick("sx");
                    ((OrderManagerActivity) getCurrentTabActivity()).loadData();
                }
            });
        } else if (getCurrentTabActivity() instanceof PromotionsActivity) {
            titleView.setText("促销申请管理");
            // hasModule("51", "31") calls ModuleUtils.findModule("31", "51"). Without a match the
            // add button is only hidden.
            if (!hasModule("51", "31")) {
                submitButton.setVisibility(View.GONE);
            } else {
                submitButton.setVisibility(View.VISIBLE);
                submitButton.setEnabled(true);
                submitButton.setText("新增");
                submitButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                    	UserTrackLogger.recordTitleClick("xz");
                        ((PromotionsActivity) getCurrentTabActivity()).openApplyPage();
                    }
                });
            }
        } else if (getCurrentTabActivity() instanceof SalesExecutiveActivity) {
            submitButton.setVisibility(View.VISIBLE);
            submitButton.setEnabled(true);
            submitButton.setText("刷新");
            titleView.setText("促销执行列表");
            submitButton.setOnClickListener(new View.OnClickListener() {

                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                	UserTrackLogger.recordTitleClick("sx");
                    ((SalesExecutiveActivity) getCurrentTabActivity()).refreshData();
                }
            });
        } else {
            // Any other tab shows just the given title, with the button hidden and disabled.
            submitButton.setVisibility(View.GONE);
            submitButton.setEnabled(false);
            titleView.setText(title);
        }
    }

    private boolean hasModule(String functionId, String moduleId) {
        return ModuleUtils.findModule(moduleId, functionId) != null;
    }

    /**
     * Returns the id sent as the upload's function id. For sub-tab modules it is the id of the
     * sub-tab selected inside TsSubTabActivity; otherwise it is the outer module's id. For
     * example, an outer tab with hassubmod 1 and inner tab 2 selected gives the "id" of
     * getTabItems().get(2).
     */
    private String getCurrentFunctionId() {
        // 获取FunctionID
        String functionId;
        int index = tabHost.getCurrentTab();
        HashMap<String, String> tabData = tabList.get(index);
        if (tabData.get("hassubmod").equals("1")) {
            int subIndex = ((TsSubTabActivity) getCurrentTabActivity()).getHostView().getCurrentTab();
            functionId = (String) ((HashMap) ((TsSubTabActivity) getCurrentTabActivity()).getTabItems().get(subIndex)).get("id");
        } else {
            functionId = tabData.get("id");
        }
        Logger.debug("testUpload", "to upload data of functionType: " + functionId);
        return functionId;
    }

    @Override
    public void onRequestSaved(int status, String resultMsg, String requestData) {
        // Stores one operator record per saved request, with status "-1", type "2", the status
        // code as records id, the creation time in epoch milliseconds, the module name looked up
        // by function type, and the raw request data.
        MyOperatorRecord operatorRecord = new MyOperatorRecord();
        // resultMsg is the function id that UploadTask read before its thread started.
        String functionType = resultMsg;
        // 拿到操作记录名称，根据不同模块的不同
        String operatorContent = com.talnodex.config.ModuleUtils
                .getModuleName(getApplicationContext(), functionType);
        operatorRecord.setContent(operatorContent);
        operatorRecord.setCreatetime(String.valueOf((new Date()).getTime()));
        operatorRecord.setStatus("-1");
        operatorRecord.setFunctionType(functionType);
        operatorRecord.setRecordsId(String.valueOf(status));
        operatorRecord.setType("2");
        operatorRecord.setRequestData(requestData);
        operatorRecordManager.insert(operatorRecord);
        // Builds an IM message whose request content is requestData's params.tsclientdata field
        // run through CardTextUtil.convert; if the JSON cannot be parsed, the content is empty.
        IMMessageInfo info = new IMMessageInfo();
        info.setDataType("xml");
        info.setFunctionType(this.btnTag);
        String clientData;
        try {
            clientData = new JsonObject2(requestData).getJsonObject("params").get("tsclientdata").toString();
            String reqStr = CardTextUtil.convert(getApplicationContext(), clientData);
            JsonObject2 tmpJson = new JsonObject2();
            tmpJson.put("tsclientdata", reqStr);
            info.setReqContent(tmpJson.toString());
        } catch (JsonException e) {
            e.printStackTrace();
            info.setReqContent("");
        }
    }
}
