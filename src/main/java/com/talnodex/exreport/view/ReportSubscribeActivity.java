/*
 * Lets the user choose which reports are subscribed, using a draggable grid of subscribed items
 * and a grid of available ones, both read from FirstPageHelper. Tapping an available item logs a
 * tracking code and subscribes it, either at once or after a dictionary choice in a radio dialog.
 * Tapping a subscribed item logs a code and unsubscribes it. Each change ends in refreshAdapters,
 * which makes both grids reload and updates the empty-state views. Plugin install and uninstall
 * events arrive through EventBus between onCreate and onDestroy and change subscriptions the same
 * way, and leaving through the back text flushes LocalDataHelper and finishes with result 102.
 */
package com.talnodex.exreport.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.config.GuideDialog;
import com.talnodex.customer.dao.DictInfo;
import com.talnodex.exreport.widget.RadioListAdapter;
import com.talnodex.exreport.widget.draggridview.DragGridAdapter;
import com.talnodex.exreport.widget.draggridview.DragGridView;
import com.talnodex.exreport.widget.draggridview.DragGridViewScrollView;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.plugin.PluginEvent;
import com.talnodex.plugin.PluginInfo;
import com.talnodex.plugin.PluginManager;
import com.talnodex.report.firstpage.FirstPageHelper;
import com.talnodex.report.firstpage.ReportItem;
import com.talnodex.sales.R;
import com.talnodex.user.UserInfo;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.LocalDataHelper;
import com.talnodex.util.UserSession;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@NickName("dy")
public class ReportSubscribeActivity extends BaseActivity implements View.OnClickListener {

    private TextView topLeftText;
    private TextView titleText;
    private TextView topRightText;
    private DragGridView subscribedGridView; // 已订阅
    private GridView availableGridView; // 可以订阅
    private DragGridViewScrollView subscribedScrollView;

    private TextView addTitleText;

    private TextView addPluginText;

    private ImageView pluginMarketImage;

    /**
     * True only when the logged-in user's getIsOwner() is the string "1". A missing user or a null
     * value gives false.
     */
    private boolean isOwner;

    /**
     * Passed to the drag grid through setOuterHandler. what 0 stops and what 1 restarts the outer
     * scroll view intercepting touches; other values are ignored.
     */
    private Handler outerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (subscribedScrollView != null) {
                        subscribedScrollView.setInterceptTouchEvent(false);
                    }
                    break;
                case 1:
                    if (subscribedScrollView != null) {
                        subscribedScrollView.setInterceptTouchEvent(true);
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserInfo loginUserInfo = new UserInfo.UserInfoBuilder(ReportSubscribeActivity.this).getUserInfo(
                UserSession.getLoginId());
        if (loginUserInfo != null && loginUserInfo.getIsOwner() != null
                && loginUserInfo.getIsOwner().equals("1")) {
            isOwner = true;
        } else {
            isOwner = false;
        }
        // initData is empty here. Registering with EventBus lets onEventMainThread receive
        // PluginEvent until onDestroy unregisters.
        initData();
        EventBus.getDefault().register(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void initData() {
    }

    @Override
    public void initView() {
        topLeftText = (TextView) findViewById(R.id.top_left_text);
        topLeftText.setText("报表");
        topLeftText.setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.top_activity_name);
        titleText.setText("订阅");

        topRightText = (TextView) findViewById(R.id.top_right_text);
        topRightText.setVisibility(View.GONE);

        subscribedGridView = (DragGridView) findViewById(R.id.report_subscribed_gridview);
        subscribedGridView.setDragResponseMS(500);
        // The subscribed grid's remove listener and the available grid's toggle listener are the
        // UI paths that change subscriptions, and each ends in refreshAdapters.
        DragGridAdapter subscribedAdapter = new DragGridAdapter(this,
                new SubscribedRemoveClickListener());
        subscribedGridView
                .setAdapter(subscribedAdapter);
        availableGridView = (GridView) findViewById(R.id.report_can_be_subscribed_gridview);
        AvailableReportAdapter availableAdapter = new AvailableReportAdapter(this);
        availableGridView
                .setAdapter(availableAdapter);
        subscribedScrollView = (DragGridViewScrollView) findViewById(R.id.report_subscribed_top_scrview);
        subscribedGridView.setOuterHandler(outerHandler);

        addTitleText = (TextView) findViewById(R.id.add_report_item_title);

        // The text has 9 characters. Span 0-3 styles the first three characters at 15dip in
        // #666666, and span 3-9 styles the six-character bracketed hint at 12dip in #999999.
        // Changing the text means changing these offsets.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder("已添加（点击删除）");
        AbsoluteSizeSpan sizeSpan2 = new AbsoluteSizeSpan((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 15, DensityUtil.getDisplayMetrics(this)));
        AbsoluteSizeSpan sizeSpan3 = new AbsoluteSizeSpan((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 12, DensityUtil.getDisplayMetrics(this)));

        ForegroundColorSpan colorSpan3 = new ForegroundColorSpan(Color.parseColor("#666666"));
        ForegroundColorSpan colorSpan4 = new ForegroundColorSpan(Color.parseColor("#999999"));

        spannableStringBuilder.setSpan(sizeSpan2, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(colorSpan3, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(sizeSpan3, 3, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(colorSpan4, 3, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        addTitleText.setText(spannableStringBuilder);

        addPluginText = (TextView) findViewById(R.id.tv_report_add_plugin);
        pluginMarketImage = (ImageView) findViewById(R.id.iv_report_plugin_market);
        addPluginText.setOnClickListener(this);
        pluginMarketImage.setOnClickListener(this);
        // Must run after both adapters are set, because it reads their counts.
        refreshEmptyViews();
    }

    /**
     * Set on the first focus gain, so the guide dialog is requested at most once per activity
     * instance.
     */
    private boolean guideShown = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            if (!guideShown) {
                // The guide is anchored to the divider view that heads the add section.
                GuideDialog.show(
                        this,
                        findViewById(R.id.canaddfirstdivider),
                        0, "可以添加新报表", "guide_dialog_from_report_subscribe");
                guideShown = true;
            }
        }
    }

    @Override
    public int getLayout() {
        return R.layout.report_subscribe;
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // The add-plugin text logs "tj" and opens the market with 1. The market image opens it
        // with 0 and logs nothing. The back text logs "fh" and goes through doBack.
        switch (view.getId()) {
            case R.id.tv_report_add_plugin:
                UserTrackLogger.track("tj");
                PluginManager.openMarket(this, 1);
                break;
            case R.id.iv_report_plugin_market:
                PluginManager.openMarket(this, 0);
                break;
            case R.id.top_left_text:
                UserTrackLogger.track("fh");
                doBack();
                break;
        }
    }

    /**
     * Flushes LocalDataHelper first, then sets result 102 before finish so the caller receives it.
     */
    @Override
    public void doBack() {
        LocalDataHelper.flush();
        setResult(102);
        finish();
    }

    /**
     * The empty-state image shows whenever nothing is subscribed. The available section and its
     * divider hide when there is nothing to add, and become visible again only when they are
     * currently GONE.
     */
    private void refreshEmptyViews() {
        BaseAdapter subscribedAdapter = (BaseAdapter) subscribedGridView.getAdapter();
        BaseAdapter availableAdapter = (BaseAdapter) availableGridView.getAdapter();

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.report_can_be_subscribed_layout);
        View emptyView = findViewById(R.id.report_subscribed_top_imgview);
        View divider = findViewById(R.id.divider);
        if (subscribedAdapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        if (availableAdapter.getCount() == 0) {
            divider.setVisibility(View.GONE);
            layout.setVisibility(View.GONE);
        } else if (layout.getVisibility() == View.GONE) {
            divider.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * AvailableReportAdapter overrides notifyDataSetChanged to reload its items, so this call is
     * what pulls fresh data after a subscription change. The empty views are then updated from the
     * new counts.
     */
    private void refreshAdapters() {
        BaseAdapter availableAdapter = null;
        BaseAdapter subscribedAdapter = null;
        subscribedAdapter = (BaseAdapter) subscribedGridView.getAdapter();
        availableAdapter = (BaseAdapter) availableGridView.getAdapter();
        subscribedAdapter.notifyDataSetChanged();
        availableAdapter.notifyDataSetChanged();
        refreshEmptyViews();
    }

    /**
     * Lists the dict texts in dictList order, so a tapped position indexes dictList directly.
     * Choosing an entry subscribes key with that dict's code, refreshes both grids and closes the
     * dialog; closing without a choice changes nothing.
     */
    private void showRadioDialog(String title, final String key, final List<DictInfo> dictList,
            int selectedIndex) {
        final Dialog dialog = new Dialog(this, R.style.DialogNoTitle);
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = mInflater.inflate(R.layout.radio_dialog, null);
        TextView tvTitle = (TextView) contentView.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        ListView lvData = (ListView) contentView.findViewById(R.id.lvData);
        List<String> rawData = new ArrayList<String>();
        for (DictInfo dict : dictList) {
            rawData.add(dict.getText());
        }
        // selectedIndex is passed on unchanged; the only caller here passes -1.
        final RadioListAdapter adapter = new RadioListAdapter(rawData, selectedIndex, mInflater);
        lvData.setAdapter(adapter);
        lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                adapter.setSelectedIndex(position);
                DictInfo selectedDict = dictList.get(position);
                FirstPageHelper.getInstance(context).subscribe(key, selectedDict.getCode());
                refreshAdapters();
                dialog.dismiss();
            }
        });
        dialog.setContentView(contentView);
        VdsAgent.showDialog(dialog);
    }

    /**
     * Shows FirstPageHelper's available items. Each cell's TextView carries its ReportItem as a
     * tag, which ReportToggleClickListener reads back.
     */
    class AvailableReportAdapter extends BaseAdapter {

        private Context context = null;
        private ArrayList<ReportItem> items = null;
        private ReportToggleClickListener clickListener = null;

        public AvailableReportAdapter(Context context) {
            clickListener = new ReportToggleClickListener();
            items = FirstPageHelper.getInstance(context).getAvailableItems();
            this.context = context;
        }

        @Override
        public void notifyDataSetChanged() {
            // Fetches the items again from FirstPageHelper before notifying, so the grid reflects
            // subscriptions changed since the last fetch.
            items = FirstPageHelper.getInstance(context).getAvailableItems();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids do not stay stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView. The listener and tag are set on every call, so a recycled cell
            // never keeps its previous item.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.avaliable_subscription_item, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.text);
            ReportItem reportItem = items.get(position);
            // Plugin items show their own name; other types show the title ReportItem.getTitle
            // gives for the type.
            if (ReportItem.TYPE_PLUIGIN.equals(reportItem.getType())) {
                textView.setText(reportItem.getName());
            } else {
                textView.setText(ReportItem.getTitle(reportItem.getType()));
            }
            textView.setOnClickListener(clickListener);
            textView.setTag(reportItem);
            return convertView;
        }
    }

    /**
     * Subscribes the available item that was tapped, using the ReportItem stored in the view's
     * tag.
     */
    class ReportToggleClickListener implements View.OnClickListener {

        @Override
        @Instrumented
        public void onClick(View view) {
            VdsAgent.onClick(this, view);
            final ReportItem item = (ReportItem) view.getTag();
            String reportType = item.getType();
            // Each known type maps to a fixed tracking code, and plugins map to "api_" plus the
            // plugin id. An unmatched type logs the empty string.
            String code = "";
            if (ReportItem.TYPE_LOCATION.equals(reportType)) {
                code = "assdw";
            } else if (ReportItem.TYPE_CUSTOMER_VISIT.equals(reportType)) {
                code = "axscf";
            } else if (ReportItem.TYPE_NEW_CUSTOMER.equals(reportType)) {
                code = "axzkh";
            } else if (ReportItem.TYPE_TOTAL_CUSTOMER.equals(reportType)) {
                code = "akhzl";
            } else if (ReportItem.TYPE_WORK_ANALYSIS.equals(reportType)) {
                code = "agzzx";
            } else if (ReportItem.TYPE_PLUIGIN.equals(reportType)) {
                code = "api_" + item.getPluginId();
            } else if (ReportItem.TYPE_WORK_TRAJECTORY.equals(reportType)) {
                code = "agzzxgj";
            } else if (ReportItem.TYPE_CUSTOMER_VISITED_ANALYSIS.equals(reportType)) {
                code = "akhbbffx";
            } else if (ReportItem.TYPE_VISIT_RANK.equals(reportType)) {
                code = "axscfphb";
            } else if (ReportItem.TYPE_NEW_CUSTOMER_RANK.equals(reportType)) {
                code = "axzkhphb";
            }
            UserTrackLogger.track(code);
            // Seven types subscribe at once with a null code, and plugins subscribe through
            // subscribePlugin with their id and name; both refresh right away. Every other type,
            // including TYPE_NEW_CUSTOMER and TYPE_TOTAL_CUSTOMER, needs a dictionary choice
            // first.
            if(reportType.equals(ReportItem.TYPE_LOCATION)
                    || reportType.equals(ReportItem.TYPE_CUSTOMER_VISIT)
                    || reportType.equals(ReportItem.TYPE_WORK_ANALYSIS)
                    || reportType.equals(ReportItem.TYPE_WORK_TRAJECTORY)
                    || reportType.equals(ReportItem.TYPE_CUSTOMER_VISITED_ANALYSIS)
                    || reportType.equals(ReportItem.TYPE_VISIT_RANK)
                    || reportType.equals(ReportItem.TYPE_NEW_CUSTOMER_RANK)){
                FirstPageHelper.getInstance(ReportSubscribeActivity.this.context).subscribe(
                        item.getType(), null);
                refreshAdapters();
            }else if (reportType.equals(ReportItem.TYPE_PLUIGIN)) {
                FirstPageHelper.getInstance(ReportSubscribeActivity.this.context).subscribePlugin(
                        ReportItem.TYPE_PLUIGIN, item.getPluginId(), item.getName());
                refreshAdapters();
            } else {
                String title = ReportItem.getTitle(item.getType());
                // Dicts are loaded before either list is read. TYPE_NEW_CUSTOMER uses the
                // new-customer dicts and every other type here uses the customer dicts. Nothing is
                // subscribed or refreshed until the user picks an entry.
                FirstPageHelper.getInstance(ReportSubscribeActivity.this.context).loadDicts();
                List<DictInfo> dictList = null;
                if (reportType.equals(ReportItem.TYPE_NEW_CUSTOMER)) {
                    dictList = FirstPageHelper.getInstance(ReportSubscribeActivity.this.context).getNewCustomerDicts();
                } else {
                    dictList = FirstPageHelper.getInstance(ReportSubscribeActivity.this.context).getCustomerDicts();
                }
                showRadioDialog(title, item.getType(), dictList, -1);
            }

        }
    }

    /**
     * Unsubscribes the tapped subscribed item and then refreshes both grids. First it logs a
     * "d"-prefixed code per type: plugins get "dpi_" plus the id, and unmatched types get the
     * empty string.
     */
    class SubscribedRemoveClickListener implements View.OnClickListener {
        @Override
        @Instrumented
        public void onClick(View view) {
            VdsAgent.onClick(this, view);
            ReportItem reportItem = (ReportItem) view.getTag();
            String code = "";
            if (ReportItem.TYPE_LOCATION.equals(reportItem.getType())) {
                code = "dssdw";
            } else if (ReportItem.TYPE_CUSTOMER_VISIT.equals(reportItem.getType())) {
                code = "dxscf";
            } else if (ReportItem.TYPE_NEW_CUSTOMER.equals(reportItem.getType())) {
                code = "dxzkh";
            } else if (ReportItem.TYPE_TOTAL_CUSTOMER.equals(reportItem.getType())) {
                code = "dkhzl";
            } else if (ReportItem.TYPE_WORK_ANALYSIS.equals(reportItem.getType())) {
                code = "dgzzx";
            } else if (ReportItem.TYPE_PLUIGIN.equals(reportItem.getType())) {
                code = "dpi_" + reportItem.getPluginId();
            } else if (ReportItem.TYPE_WORK_TRAJECTORY.equals(reportItem.getType())) {
                code = "dgzzxgj";
            } else if (ReportItem.TYPE_CUSTOMER_VISITED_ANALYSIS.equals(reportItem.getType())) {
                code = "dkhbbffx";
            } else if (ReportItem.TYPE_VISIT_RANK.equals(reportItem.getType())) {
                code = "dxscfphb";
            } else if (ReportItem.TYPE_NEW_CUSTOMER_RANK.equals(reportItem.getType())) {
                code = "dxzkhphb";
            }
            UserTrackLogger.track(code);
            FirstPageHelper.getInstance(ReportSubscribeActivity.this.context).unsubscribe(reportItem);
            refreshAdapters();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so plugin events stop reaching this activity
        // once it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread for each posted PluginEvent. Only plugins of type 1
     * are handled, and event names other than install and uninstall are ignored.
     */
    public void onEventMainThread(PluginEvent event) {
        if (event != null) {
            PluginInfo plugin = event.getPlugin();
            if (plugin.getType() == 1) {
                // Install subscribes the plugin under its id, converted to a string, and its name,
                // then refreshes.
                if ("install".equals(event.getName())) {
                    // 添加一项
                    FirstPageHelper.getInstance(ReportSubscribeActivity.this).subscribePlugin(
                            ReportItem.TYPE_PLUIGIN, String.valueOf(plugin.getId()),
                            plugin.getName());
                    refreshAdapters();
                } else if ("uninstall".equals(event.getName())) {
                    // 删除一项
                    String newKey = String.valueOf(plugin.getId());
                    // Uninstall looks up the subscribed map by the plugin id string and
                    // unsubscribes only when an entry is found. The grids are refreshed either
                    // way.
                    HashMap<String, ReportItem> hashmap = FirstPageHelper.getInstance(
                            this).getSubscribedMap();
                    if (hashmap.containsKey(newKey)) {
                        ReportItem reportItem = hashmap.get(newKey);
                        FirstPageHelper.getInstance(context)
                                .unsubscribe(reportItem);
                    }
                    refreshAdapters();
                }
            }

        }
    }
}
