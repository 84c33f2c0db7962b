/*
 * Shows the user's achievements in two grids, read from a local table through AchievementHelper: a
 * first group with module ids below 2000 and a second with ids of 2000 and above, both limited to
 * showflag '1'. onCreate fills the fields, registers this activity as the helper's listener,
 * builds the views and starts loading with the progress bar shown. When the helper reports that
 * data has loaded, the main-thread handler runs message 1, which binds the first group and hides
 * the progress bar, then message 2, which binds the second group. Each adapter pads an odd-sized
 * list with an invisible placeholder whose module id is -1. Tapping a real first-grid item opens
 * the helper's detail dialog.
 */
package com.talnodex.userdefined.myachievement;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnodex.activity.UserTrackActivity;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.storage.DbHelper;
import com.talnodex.widget.AchievementGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the helper listener so that onTaskFinished and onDataLoaded only post messages to the
 * handler, and the handler does all grid binding.
 */
@NickName("wdcj")
public class AchievementActivity extends UserTrackActivity implements AchievementHelper.AchievementHelperListener {
    /**
     * Application context, used for inflating item layouts and loading icons, so no view holds a
     * reference to the activity through it.
     */
    private Context context;
    private TextView backButton;
    private DbHelper helper;
    private DisplayMetrics displayMetrics;
    /**
     * Package-private so that AchievementRequestCallback can log under the same tag.
     */
    String tag = "AchievementActivity";
    /**
     * Indexed by first-grid position on click, so entry i is recorded for the item shown at
     * position i of the first query's result.
     */
    private String[] tabCodes = {"sxtb","qlm","zlz","hqdj"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initFields must come before initViews and loadData, because loading uses the DbHelper
        // and the adapters convert dp sizes with displayMetrics.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_achievement);
        initFields();
        // The listener is registered before loadData so that callbacks raised by loading reach
        // this activity.
        AchievementHelper.setListener(this);
        AchievementHelper.attach(this);
        // Views are looked up before loadData because setProgressVisible dereferences
        // firstProgressBar.
        initViews();
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initFields() {
        context = getApplicationContext();
        displayMetrics = new DisplayMetrics();
        // Fills the metrics that the dp-to-pixel conversions in the span builders and the adapter
        // field initialisers rely on.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Shared database helper, passed into every achievement query.
        helper = DbHelper.getInstance(this);
        setUp();
    }

    private void initViews() {
        firstGridView = (AchievementGridView) findViewById(R.id.firstGridView);
        secondGridView = (AchievementGridView) findViewById(R.id.secondGridView);
        firstProgressBar = (ProgressBar) findViewById(R.id.firstprogressBar);

        backButton = (TextView) findViewById(R.id.go_back);
        backButton.setOnClickListener(new BackClickListener());
        // Only the first grid gets an item click listener, so second-group items open no dialog.
        firstGridView.setOnItemClickListener(new ItemClickListener());

    }

    private void loadData() {
        // The progress bar shown here stays up until the handler processes message 1.
        setProgressVisible(true);
        AchievementHelper.loadAchievements(context, helper);
    }

    /*
     * firstGridView 点 击事件
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            try {
                // Skips positions beyond the list and the padding placeholder, whose module id is
                // -1; firstList is the list the first adapter holds, padding included.
                if(position < firstList.size() && firstList.get(position).getModuleId() != -1){
                    AchievementItem item = firstList.get(position);
                    // Reuses the already rendered value-and-unit text of the tapped cell as the
                    // dialog's count line.
                    String countsInfo = ((TextView)view.findViewById(R.id.bottomText)).getText().toString();
                    UserTrackLogger.recordTitleClick(tabCodes[position]);
                    // Passes 0 as the credit, so the dialog hides its credit line for items opened
                    // from this grid.
                    AchievementHelper.showAchievementDialog(AchievementActivity.this, item.getModuleId(), item.getTitle(),0, countsInfo);
                }
            } catch (Exception e) {
                // Any exception while opening the dialog is printed and the tap is dropped.
                e.printStackTrace();
            }
        }
    }

    private void loadFirstGroup(){
        queryAchievements(1);
    }

    private void loadSecondGroup(){
        queryAchievements(2);
    }

    private void showFirstGrid(List<AchievementItem> data){
        // An empty result is only logged; the adapter is still set, and with zero items no
        // placeholder is added.
        if(data.size() == 0){
            Logger.error(tag, "setFirstGridViewData data size=0");
        }

        AchievementAdapter adapter = new AchievementAdapter(data);
        firstGridView.setAdapter(adapter);
    }

    private void showSecondGrid(List<AchievementItem> data){
        if(data.size() == 0){
            Logger.error(tag, "setSecondGridViewData data size=0");
        }
        // Building the adapter also stores the list in secondList and may pad it.
        PerformanceAdapter adapter = new PerformanceAdapter(data);
        secondGridView.setAdapter(adapter);
    }





    /**
     * 将传入的文字转换为dpi尺寸
     * */
    private Spannable buildTitleSpan(String sourceString, String titleColor, String contentColor, int titleSize, int contentSize){
        // Splits the text at its first newline: the part before it gets the title colour and size,
        // and the part after it gets the content colour and size, with both sizes converted from
        // dp to pixels. For "Top\n3 wins" the newline index is 3, so the title spans [0,3) and the
        // content spans [4,10), and the newline itself stays unstyled. Text without a newline is
        // returned unstyled and only logged. Color.parseColor throws IllegalArgumentException for
        // a colour string it cannot parse.
        SpannableStringBuilder ssb = new SpannableStringBuilder(sourceString);
        ForegroundColorSpan titleFcs = new ForegroundColorSpan(Color.parseColor(titleColor));
        ForegroundColorSpan contentFcs = new ForegroundColorSpan(Color.parseColor(contentColor));

        AbsoluteSizeSpan titleAss = new AbsoluteSizeSpan((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, titleSize, displayMetrics));
        AbsoluteSizeSpan contentAss = new AbsoluteSizeSpan((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, contentSize, displayMetrics));

        int indexFlag = sourceString.indexOf("\n");
        int len = sourceString.length();
        if(indexFlag == -1){
            Log.e(tag, "sourceString不包含换行符");
        }else{
            ssb.setSpan(titleFcs,0,indexFlag, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(titleAss, 0, indexFlag, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(contentFcs,indexFlag + 1, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(contentAss, indexFlag + 1, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return ssb;
    }

    /**
     * Concatenates value and unit and styles each part separately. The size spans use the dip
     * flag, so the sizes are given in dp here rather than converted by hand as in buildTitleSpan.
     * For value "12" and unit "次", the value spans [0,2) and the unit spans [2,3).
     */
    private Spannable buildValueSpan(String value, String unit, int valueSize, int unitSize, String valueColor, String unitColor){
        SpannableStringBuilder ssb = new SpannableStringBuilder(value + unit);
        ForegroundColorSpan valueFcs = new ForegroundColorSpan(Color.parseColor(valueColor));
        ForegroundColorSpan unitFcs = new ForegroundColorSpan(Color.parseColor(unitColor));
        AbsoluteSizeSpan valueAss = new AbsoluteSizeSpan(valueSize , true);
        AbsoluteSizeSpan unitAss = new AbsoluteSizeSpan(unitSize , true);

        int valueLen = value.length();
        int unitLen = unit.length();
        ssb.setSpan(valueAss, 0, valueLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(valueFcs,0, valueLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb.setSpan(unitAss, valueLen, valueLen + unitLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(unitFcs,valueLen, valueLen + unitLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ssb;
    }

    /**
     * Group 1 selects module ids below 2000 and group 2 selects ids of 2000 and above, so each id
     * falls into exactly one group; only these two ids are passed by the callers.
     */
    private void queryAchievements(int groupId){
        StringBuilder sql = new StringBuilder();
        switch (groupId){
            case 1:
                sql.append("select module_id,module_title,module_description,counts,doublecounts,unit,module_icon,update_time,expand1,expand2,expand3,showflag from v40_achievement_info where module_id < 2000 and showflag='1'");
                break;
            case 2:
                sql.append("select module_id,module_title,module_description,counts,doublecounts,unit,module_icon,update_time,expand1,expand2,expand3,showflag from v40_achievement_info where module_id >= 2000 and showflag='1'");

                break;

        }
        List<AchievementItem> data = new ArrayList<AchievementItem>();
        try {
            // The same groupId then chooses which grid receives the result. On an exception the
            // error is logged and that grid keeps its previous adapter.
            data = AchievementHelper.queryAchievements(helper,sql.toString());

            switch (groupId){
                case 1:
                    showFirstGrid(data);
                    break;
                case 2:
                    showSecondGrid(data);
                    break;
            }

        } catch (Exception e) {
            Logger.error(tag, "queryAchievementFromLocalDB error");
            e.printStackTrace();
        }

        return;
    }

    /**
     * 响应请求
     */
    void handleResponse(String responseString) {
        if (TextUtils.isEmpty(responseString)) {
            Logger.error(tag, "handleAchievementData responseString is null");
        }
    }

    private void setUp() {
    }
    @Override
    protected void onDestroy() {
        // Removing pending messages and nulling the handler means that later helper callbacks,
        // which check for null, post nothing to a destroyed activity.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        super.onDestroy();
    }

    @Override
    public void onTaskFinished(int taskId, String filePath, int type) {
        // Only task MODULE_LEVEL triggers a reload, and it reloads only the first group (message 1).
        // Other task ids are ignored.
        switch (taskId) {
            case AchievementHelper.MODULE_LEVEL:
                if(handler != null) {
                    // Carries no data, so the handler's check for the success flag finds no such
                    // key and the message only reloads the first group.
                    handler.sendEmptyMessage(1);
                }
                break;
        }
    }

    @Override
    public void onDataLoaded(boolean isSuccessGet) {
        // Message 1 carries the success flag and is queued before message 2, so the first group
        // binds and the progress bar hides before the second group binds.
        if(handler != null) {
            Message message = handler.obtainMessage();
            message.what = 1;

            Bundle data = new Bundle();
            data.putBoolean("isSuccessGetServerData", isSuccessGet);
            message.setData(data);
            handler.sendMessage(message);

            handler.sendEmptyMessage(2);
        }
    }

    /**
     * back 点击后事件
     */
    private class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Records the back click under "fh", then closes the screen.
            if (v == backButton) {
                UserTrackLogger.recordTitleClick("fh");
                AchievementActivity.this.finish();
            }
        }
    }

    /**
     * Set by the adapter constructors to their padded lists and read by the click listener; both
     * stay null until their grid is first bound.
     */
    private List<AchievementItem> firstList = null;
    private List<AchievementItem> secondList = null;
    private AchievementGridView firstGridView;
    private AchievementGridView secondGridView;
    private ProgressBar firstProgressBar;
    /**
     * Changes visibility only when the state differs; hiding uses GONE, so the bar releases its
     * layout space.
     */
    private void setProgressVisible(boolean visible){
        if(visible){
            if(firstProgressBar.getVisibility() != View.VISIBLE){
                firstProgressBar.setVisibility(View.VISIBLE);
            }
        }else{
            if(firstProgressBar.getVisibility() == View.VISIBLE){
                firstProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds the second grid: the title is plain text with a 15dp icon, and the value span uses a
     * 30dp number and a 12dp unit, both in #333333.
     */
    private class PerformanceAdapter extends BaseAdapter{
        int count = 0;
        String textColor = "#333333";
        int titleSize = 30;
        int valueSize = 12;
        /**
         * Computed when the adapter is built, so displayMetrics must already be filled.
         */
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
        List<AchievementItem> items;

        public PerformanceAdapter(List<AchievementItem> items){
            this.items = items;
            secondList = items;
            // The count is cached here, so getCount does not follow later changes to the list.
            count = items.size();
            // Padding example: 5 items get a sixth placeholder that copies item 5's fields but has
            // module id -1, so the count becomes 6. The placeholder is added to the passed list
            // itself, so secondList holds it too. An empty list is even, so get(count - 1) is
            // never reached.
            if(count%2 !=0) {
                //如果数量为奇数，在最后添加一个空的占位item,以格式化界面
                AchievementItem item = new AchievementItem();
                AchievementItem src = items.get(count - 1);
                item.setModuleId(-1);
                item.setTitle(src.getTitle());
                item.setDescription(src.getDescription());
                item.setUnit(src.getUnit());
                item.setCounts(src.getCounts());
                items.add(item);
                count = count + 1;
            }
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if(v == null){
                // Inflated with no parent; the grid's layout params apply once the view is
                // returned.
                v = LayoutInflater.from(context).inflate(R.layout.performence_item, null);
            }

            AchievementItem item = items.get(position);
            bindView(v, item);
            return v;
        }

        private void bindView(View view, AchievementItem item){
            TextView titleTv = (TextView) view.findViewById(R.id.topText);
            TextView valueTv = (TextView) view.findViewById(R.id.bottomText);
            /*
             *设置icon的大小
             */
            Drawable d = AchievementHelper.getIcon(context,item.getModuleId(), false);
            // setCompoundDrawables uses the drawable's bounds as they are, so the bounds must be
            // set first or the icon would have no size.
            d.setBounds(0, 0, iconSize, iconSize);
            titleTv.setCompoundDrawables(d, null, null, null);
            titleTv.setCompoundDrawablePadding( (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics));

            String titleInfo = item.getTitle();
            String valueInfo = String.valueOf(item.getCounts());
            String unitInfo = item.getUnit();

            titleTv.setText(titleInfo);
            // The adapter's titleSize (30) is the number size here and valueSize (12) is the unit
            // size.
            valueTv.setText(buildValueSpan(valueInfo, unitInfo, titleSize, valueSize, textColor, textColor));
            /**
             * 判断位占位item,是的话将其设置为透明
             */
            if(item.getModuleId() == -1){
                // INVISIBLE rather than GONE, so the placeholder cell still takes up space and the
                // layout stays aligned.
                titleTv.setVisibility(View.INVISIBLE);
                valueTv.setVisibility(View.INVISIBLE);
            }

        }

    }

    /**
     * Binds the first grid: the cell shows a 50dp icon next to a two-line title (title at 16dp
     * black over the description at 12dp grey) and a value span (count at 30dp, unit at 12dp, both
     * black).
     */
    private class AchievementAdapter extends BaseAdapter{
        int count = 0;
        String titleColor = "#000000";
        String contentColor = "#808080";
        int titleSize = 16;
        int contentSize = 12;
        int valueSize = 30;
        int unitSize = 12;
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);
        List<AchievementItem> items;

        public AchievementAdapter(List<AchievementItem> items){
            this.items = items;
            // Publishes the padded list to the click listener, which relies on the same indices as
            // the grid.
            firstList = items;
            count  = items.size();
            // Uses the same odd-count padding as PerformanceAdapter, so the placeholder is added
            // to the list stored in firstList as well.
            if(count%2 !=0){
                //如果数量为奇数，在最后添加一个空的占位item,以格式化界面
                AchievementItem item = new AchievementItem();
                AchievementItem src = items.get(count - 1);
                item.setModuleId(-1);
                item.setTitle( src.getTitle());
                item.setDescription(src.getDescription());
                item.setUnit(src.getUnit());
                item.setCounts(src.getCounts());
                items.add(item);
                count = count + 1;
            }
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if(v == null){
                v = LayoutInflater.from(context).inflate(R.layout.achievement_item, null);
            }
            AchievementItem item = items.get(position);
            bindView(v, item);

            return v;
        }

        private void bindView(View view, AchievementItem item){
            TextView titleTv = (TextView) view.findViewById(R.id.topText);
            TextView valueTv = (TextView)view.findViewById(R.id.bottomText);
            /**
             * 设置icon的大小
             */
            Drawable d = AchievementHelper.getIcon(context,item.getModuleId(), false);
            d.setBounds(0, 0, iconSize, iconSize);
            titleTv.setCompoundDrawables(d, null, null, null);
            titleTv.setCompoundDrawablePadding( (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics));

            String titleInfo = item.getTitle();
            // The local names are swapped against their sources: unitInfo holds the description
            // and contentInfo holds the unit.
            String unitInfo = item.getDescription();
            String valueInfo = String.valueOf(item.getCounts());
            String contentInfo = item.getUnit();

            // A title "A" and a description "B" become "A\nB", which buildTitleSpan splits at
            // index 1.
            titleTv.setText(buildTitleSpan(titleInfo + "\n" + unitInfo,titleColor, contentColor,titleSize,contentSize));
            valueTv.setText(buildValueSpan(valueInfo, contentInfo, valueSize, unitSize, titleColor, titleColor));
            /**
             * 判断位占位item,是的话将其设置为透明
             */
            if(item.getModuleId() == -1){
                titleTv.setVisibility(View.INVISIBLE);
                valueTv.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Created during activity construction on the main thread with the no-argument constructor, so
     * it is bound to the main looper and its cases can touch views.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    /*
                     * 加载第一组成就
                     */
                    loadFirstGroup();

                    // The progress bar is hidden only after the first group has been bound.
                    setProgressVisible(false);
                    Bundle data = msg.getData();
                    if(data != null && data.containsKey("isSuccessGetServerData")){
                        data.getBoolean("isSuccessGetServerData");
                    }
                    break;
                case 2:
                    /*
                     * 加载第二组成就
                     */
                    loadSecondGroup();

                    break;
            }
        }
    };

}
