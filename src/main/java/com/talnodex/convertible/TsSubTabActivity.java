/*
 * Hosts a row of sub-module tabs inside a parent TsTabActivity, building one tab per entry that
 * ModuleUtils returns for the "modulesid" and "parentid" intent extras. onCreate loads the tab
 * list, addTabs turns each entry into an embedded activity, and updateTabColors highlights the
 * selected tab while recording its id in currentTabId. Each tab switch shows a one-time guide
 * dialog for some module ids and pushes the tab text to the parent's top bar. Data requests,
 * result delivery and reloads are forwarded to the activity running in the current tab, which the
 * code casts to BizActivity.
 */
package com.talnodex.convertible;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.config.ModuleClassManager;
import com.talnodex.customwidget.WidgetItem;
import com.talnodex.log.Logger;
import com.talnodex.sales.R;
import com.talnodex.util.ModuleUtils;
import com.talnodex.util.storage.PreferenceHelper;
import com.talnodex.widget.GuideDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Entries in tabItems are maps read through the keys "type", "id" and "text", and their order
 * matches the order of the tab widget's children.
 */
public class TsSubTabActivity extends TabActivity implements TabHost.OnTabChangeListener {
    public String currentTabId = "";
    private TabHost tabHost;
    private TabWidget tabWidget;
    private ArrayList<HashMap<String, String>> tabItems;
    private String modulesId = "";
    private String parentId = "";
    /**
     * Set by addTabs when no tab remains, or when the count of tabs added from ModuleClassManager
     * equals the final number of entries.
     */
    public boolean noTabs = false;
    private GuideDialog guideDialog;

    /**
     * Returns null unless this activity is embedded in a TsTabActivity, so callers must check
     * before using the button.
     */
    public Button getParentButton() {
        if (getParent() == null || !(getParent() instanceof TsTabActivity)) {
            return null;
        }
        return ((TsTabActivity) getParent()).submitButton;
    }

    public ArrayList<HashMap<String, String>> getTabItems() {
        return tabItems;
    }

    public TabHost getHostView() {
        return tabHost;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ts_sub_tab);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            modulesId = bundle.getString("modulesid");
            parentId = bundle.getString("parentid");
        } else {
            finish();
        }
        tabItems = ModuleUtils.getSubModuleTabs(modulesId, parentId);
        tabHost = getTabHost();
        tabHost.setOnTabChangedListener(this);
        tabWidget = tabHost.getTabWidget();
        // Build.VERSION.SDK is the API level as a string, and dividers are removed from level 14
        // upward.
        int version = Integer.parseInt(Build.VERSION.SDK);
        if (version >= 14) {
            tabWidget.setDividerDrawable(null);
        }
        addTabs();
        updateTabColors();
        // Hides the separator line under the last tab.
        if (tabWidget.getChildCount() > 0) {
            tabWidget.getChildAt(tabWidget.getChildCount() - 1).findViewById(R.id.tabhost_widget_sub_line).setVisibility(View.GONE);
        }
        // Selecting the first tab here lets the listener registered above fire for it, which sets
        // the parent's title and currentTabId.
        tabHost.setCurrentTab(0);
    }

    /**
     * Walks tabItems by index, and entries whose activity class cannot be resolved are removed so
     * that the list indices keep lining up with the tabs actually added.
     */
    private void addTabs() {
        int moduleAdd = 0;
        for (int i = 0; i < tabItems.size(); i++) {
            HashMap<String, String> map = tabItems.get(i);
            // "cus_module" entries get a BizActivity or LocationBizActivity and receive the ids
            // and title as extras, while every other type is resolved through ModuleClassManager
            // and receives only "tabid".
            if (map.get("type").equals("cus_module")) {
                Intent intent;
                String moduleId = map.get("id");
                // These module ids open the location-aware activity
                if ("44".equals(moduleId) || "340".equals(moduleId) || "341".equals(moduleId) || "64".equals(moduleId) || "65".equals(moduleId)) {
                    intent = new Intent(this, LocationBizActivity.class);
                } else {
                    intent = new Intent(this, BizActivity.class);
                }
                intent.putExtra("parentid", parentId);
                intent.putExtra("moduleid", map.get("id"));
                intent.putExtra("modulesid", modulesId);
                intent.putExtra("titleName", map.get("text"));
                TabHost.TabSpec tabSpec = tabHost.newTabSpec(map.get("id")).setIndicator(createTabIndicator(map.get("text"))).setContent(intent);
                tabHost.addTab(tabSpec);
            } else {
                Class activityClass = ModuleClassManager.getActivityClass(map.get("id"));
                if (activityClass != null) {
                    Intent intent2 = new Intent();
                    intent2.setClass(this, activityClass);
                    intent2.putExtra("tabid", map.get("id"));
                    tabHost.addTab(tabHost.newTabSpec(map.get("id")).setIndicator(createTabIndicator(map.get("text"))).setContent(intent2));
                    moduleAdd++;
                } else {
                    // The i-- means the entry that slides into slot i is examined next and not
                    // skipped.
                    tabItems.remove(i);
                    i--;
                }
            }
        }
        if (tabItems.size() == 0) {
            noTabs = true;
        }
        // For example, with three entries where two are "cus_module" and one resolves through
        // ModuleClassManager, moduleAdd is 1 against a size of 3, so noTabs stays false.
        if (moduleAdd == tabItems.size()) {
            noTabs = true;
        }
    }

    private View createTabIndicator(String str) {
        View view = LayoutInflater.from(this).inflate(R.layout.tabhost_tabbtn_sub, null);
        ((TextView) view.findViewById(R.id.tabhost_widget_sub)).setText(str);
        return view;
    }

    /**
     * Matches widget child i to tabItems entry i, which holds only because addTabs removed every
     * entry that got no tab.
     */
    private void updateTabColors() {
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            TextView textView = (TextView) tabWidget.getChildAt(i).findViewById(R.id.tabhost_widget_sub);
            if (tabHost.getCurrentTab() == i) {
                currentTabId = tabItems.get(i).get("id");
                textView.setTextColor(getResources().getColor(R.color.tabbar_text_select));
            } else {
                textView.setTextColor(getResources().getColor(R.color.tabbar_text_nor));
            }
        }
    }

    /**
     * The methods from here down act on whatever activity runs in the selected tab at call time.
     */
    public void setResultListener(CarameCallBack.LoadCallback listener) {
        getCurrentBizActivity().requestQueryData(listener);
    }

    public WidgetItem[] getCustomWidgets() {
        return getCurrentBizActivity().getControls();
    }

    public String getBizTitle() {
        return getCurrentBizActivity().getWarningText();
    }

    // Above API 23 the activity context is taken from the tab's content view
    private BizActivity getCurrentBizActivity() {
        return Build.VERSION.SDK_INT > 23 ? (BizActivity) tabHost.getCurrentView().findViewById(android.R.id.content).getContext() : (BizActivity) tabHost.getCurrentView().getContext();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The tabId argument is unused, and the entry is looked up by the current index instead.
     */
    @Override
    public void onTabChanged(String tabId) {
        int tabIndex = tabHost.getCurrentTab();
        HashMap<String, String> tabItem = tabItems.get(tabIndex);
        int i = -1;
        for (Map.Entry<String, String> entry : tabItem.entrySet()) {
            Logger.debug("TsSubTabActivity","key:" + entry.getKey() + "   values:" + entry.getValue());
        }
        // Module ids 47, 46 and 48 map to guide types 0, 10 and 12, and any other id leaves i at
        // -1 so no guide is shown.
        if ("47".equals(tabItem.get("id"))) {
            i = 0;
        } else if ("46".equals(tabItem.get("id"))) {
            i = 10;
        } else if ("48".equals(tabItem.get("id"))) {
            i = 12;
        }
        if (i > -1) {
            showGuide(i);
        }

        // Custom-module tabs update the parent's title and submit state through
        // updateTitleAndSubmit, and other tabs only change the top bar text, both through a cast
        // of getParent to TsTabActivity.
        if (tabItem.get("type").equals("cus_module")) {
            ((TsTabActivity) getParent()).updateTitleAndSubmit(tabItem.get("text"), false);
        } else {
            ((TsTabActivity) getParent()).updateTopBar(tabItem.get("text"));
        }
        updateTabColors();
    }

    /**
     * Each guide type has its own preference flag, so type 10 reads and writes "guide10". A type
     * other than 0, 10 or 12 would leave the key empty.
     */
    private void showGuide(int type) {
        String key = "";
        switch (type) {
            case 0:
                key = "guide00";
                break;
            case 10:
                key = "guide10";
                break;
            case 12:
                key = "guide12";
                break;
        }
        // The guide is skipped only when its own flag and the "switchGuide" flag are both true, so
        // clearing "switchGuide" lets guides show again.
        if (PreferenceHelper.getInstance(this).getBoolean(key) && PreferenceHelper.getInstance(this).getBoolean("switchGuide")) {
            return;
        }
        // The dialog is created lazily with the type it is first given. dismissGuide clears the
        // field, so the next call builds a new dialog for its own type.
        if (this.guideDialog == null) {
            this.guideDialog = new GuideDialog(this, new GuideDialog.GuideClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    TsSubTabActivity.this.dismissGuide();
                }
            }, type, 0);
        }
        if (!this.guideDialog.isShowing()) {
            this.guideDialog.show();
            // The flag is written when the dialog is shown, not when it is closed, so a guide
            // counts as seen once it has appeared.
            PreferenceHelper.getInstance(this).putBoolean(key, true);
        }
    }

    private void dismissGuide() {
        if (this.guideDialog != null && this.guideDialog.isShowing()) {
            this.guideDialog.cancel();
        }
        this.guideDialog = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the tab's handleActivityResult for every request code except 3 and 102,
        // and only when the current tab is a BizActivity.
        if (!(requestCode == 3 || requestCode == 102 || !(getCurrentBizActivity() instanceof BizActivity))) {
            ((BizActivity) getCurrentBizActivity()).handleActivityResult(requestCode, resultCode, data);
        }
        // Request code 102 goes to the tab's own onActivityResult, but only when the current tab
        // is a LocationBizActivity.
        if (requestCode == 102 && (getCurrentBizActivity() instanceof LocationBizActivity)) {
            ((LocationBizActivity) getCurrentBizActivity()).onActivityResult(requestCode, resultCode, data);
        }
    }

    public void reloadCurrentBiz() {
        getCurrentBizActivity().reload();
    }

    public void notifyCurrentBiz() {
        getCurrentBizActivity().showUploadProgress();
    }
}
