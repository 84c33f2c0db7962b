/*
 * Advanced search screen. It edits an IMWorkSearchCondition through a sift fragment overlay.
 * Fields are filled by picker activities (request codes 1 to 3), a work-type dialog and two date
 * dialogs (dialog ids 0 to 2), and each change is pushed to the open overlay through
 * refreshSiftFragment. Confirming checks the date range, runs the search on IMWorkFragment in
 * search mode, and saves the condition to UserSession, so the next visit restores it and its
 * summary. The overlay opens on start, and the back key closes it before leaving the screen.
 */
package com.talnodex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.BaseActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.dao.IMWorkSearchCondition;
import com.talnodex.dao.Modules;
import com.talnodex.exreport.widget.RadioListAdapter;
import com.talnodex.handler.ModuleManager;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.ToastUtil;
import com.talnodex.util.UserSession;
import com.talnodex.widget.DatePickerDialog2;
import com.talnodex.widget.popMenu.IMWorkSiftFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 企信工作台的高级搜索界面
 */
@NickName("gjsx")
public class IMWorkSearchActivity extends BaseActivity implements View.OnClickListener, IMWorkSiftFragment.OnSiftActionListener {

    /**
     * Taken from the layout and switched to mode 1, so it serves as the search result list.
     */
    private IMWorkFragment contentFragment;

    private TextView backButton;
    private RelativeLayout siftLayout;
    private TextView siftResultView;
    private IMWorkSiftFragment siftFragment;
    /**
     * Each show or dismiss begins a fresh transaction and stores it here.
     */
    private FragmentTransaction transaction;
    private IMWorkSearchCondition condition;
    private View maskView;

    /**
     * Today's date, captured once in initCondition and used as the opening date of both date
     * pickers.
     */
    private int year;
    private int month;
    private int day;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_work_search);

        // Views must be bound first, because initCondition writes the summary view and toggleSift
        // shows the mask.
        initViews();
        initListeners();
        initCondition();
    }

    private void initCondition() {
        Calendar calendar = Calendar.getInstance();

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        // A condition saved by an earlier confirm is restored with its summary text. Otherwise a
        // blank condition is used and the summary keeps its layout text.
        condition = UserSession.getSearchCondition();
        if (condition == null) {
            condition = new IMWorkSearchCondition();
        } else {
            siftResultView.setText(condition.getShowString());
        }

        // No overlay exists yet at this point, so this call always opens it.
        toggleSift();
    }

    private void initViews() {
        backButton = (TextView) findViewById(R.id.top_left_imgBtn);
        siftResultView = (TextView) findViewById(R.id.tv_sift_result);
        siftLayout = (RelativeLayout) findViewById(R.id.rl_open_sift);
        maskView = findViewById(R.id.sift_zhezhao);

        contentFragment = (IMWorkFragment) getSupportFragmentManager().findFragmentById(R.id.search_content);
        contentFragment.setMode(1); // 搜索模式
    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        siftLayout.setOnClickListener(this);
        siftResultView.setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.top_left_imgBtn:
                UserTrackLogger.recordTitleClick("fh");
                finish();
                break;
            case R.id.rl_open_sift:
                toggleSift();
                break;
            case R.id.tv_sift_result:
                // Tapping the summary reruns the search with the current condition and closes the
                // overlay. Unlike onConfirm, it does not check dates or save the condition.
                contentFragment.searchWork(condition);
                dismissSift();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // Each picker returns a name at index 0 and a code or id at index 1.
                    String[] customers = data.getStringArrayExtra("result");
                    condition.setCustomerName(customers[0]);
                    condition.setCustomerCode(customers[1]);
                    break;
                case 2:
                    String[] departments = data.getStringArrayExtra("result");
                    // The employee is cleared because the employee picker is scoped by the
                    // department code.
                    condition.setDepartment(departments[0]);
                    condition.setDepartmentCode(departments[1]);
                    // 清空用户
                    condition.setEmployee(null);
                    condition.setEmployeeId(null);
                    break;
                case 3:
                    String[] employees = data.getStringArrayExtra("result");
                    condition.setEmployee(employees[0]);
                    condition.setEmployeeId(employees[1]);
                    break;
                default:
                    break;
            }
            // The open overlay is refreshed only when a picker returned RESULT_OK.
            refreshSiftFragment();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While the overlay is open, back only closes it.
            if (dismissSift())
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean dismissSift() {
        // Returns whether an overlay was removed. The commit allows state loss, so removal still
        // runs after the activity state has been saved.
        if (siftFragment != null) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(siftFragment).commitAllowingStateLoss();
            maskView.setVisibility(View.GONE);
            siftFragment = null;
            return true;
        }
        return false;
    }

    private void toggleSift() {
        // Only a visible overlay is closed here. Otherwise a new fragment is built with the
        // current condition and replaces whatever sits in the pop container, behind a visible
        // mask.
        if (siftFragment != null && siftFragment.isVisible()) {
            dismissSift();
        } else {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.short_menu_pop_in, R.anim.short_menu_pop_out);
            siftFragment = new IMWorkSiftFragment();
            siftFragment.setCondition(condition);// 设置条件
            siftFragment.setOnSiftActionListener(this);// 设置监听
            transaction.replace(R.id.popFragment, siftFragment).commitAllowingStateLoss();
            maskView.setVisibility(View.VISIBLE);
        }
    }

    private Dialog createWorkTypeDialog() {
        // Row 0 is the "unrestricted" choice, so list position n maps to modules.get(n - 1). For
        // example, position 3 selects modules.get(2).
        List<String> mList = new ArrayList<>();
        mList.add("不限");
        // 工作类型
        final List<Modules> modules = new ModuleManager(this).getModules();
        for (Modules module : modules) {
            mList.add(module.getText());
        }

        final Dialog dlg = new Dialog(this, R.style.DialogNoTitle);
        LayoutInflater dlgInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View vDialog = dlgInflater.inflate(R.layout.radio_dialog, null);

        TextView tvTitle = (TextView) vDialog.findViewById(R.id.tvTitle);
        tvTitle.setText("工作类型");

        ListView lvCustomer = (ListView) vDialog.findViewById(R.id.lvData);
        // Starts with -1, the value given for the preselected row.
        RadioListAdapter mAdapter = new RadioListAdapter(mList, -1, dlgInflater);
        lvCustomer.setAdapter(mAdapter);
        lvCustomer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                if (position == 0) { // 选不限
                    // Clears both the type name and its id, so no work-type filter is applied.
                    condition.setWorkType(null);
                    condition.setWorkTypeId(null);
                } else {
                    condition.setWorkType(modules.get(position - 1).getText());
                    condition.setWorkTypeId(modules.get(position - 1).getId());
                }
                dlg.dismiss();
                refreshSiftFragment();
            }
        });
        dlg.setContentView(vDialog);
        return dlg;
    }

    @Override
    public void onSelectCustomer() {
        Intent intent = new Intent(this, IMConditionActivity.class);
        intent.putExtra("title", "选择客户");
        intent.putExtra("search_what", "customer");
        startActivityForResult(intent, 1);
        UserTrackLogger.recordTitleClick("xzkh");
    }

    @Override
    public void onSelectWorkType() {
        // Activity.showDialog creates each id's dialog once through onCreateDialog and reuses it,
        // so the work-type list is built on first use.
        showDialog(0);
        UserTrackLogger.recordTitleClick("gzlx");
    }

    @Override
    public void onSelectDepartment() {
        Intent intent = new Intent(this, IMConditionActivity.class);
        intent.putExtra("title", "选择部门");
        intent.putExtra("search_what", "department");
        startActivityForResult(intent, 2);
        UserTrackLogger.recordTitleClick("xzbm");
    }

    @Override
    public void onSelectEmployee() {
        Intent intent = new Intent(this, ContactActivity.class);
        intent.putExtra("start_mode", 2);
        // When a department is chosen, the employee picker is limited to it.
        if (condition.getDepartmentCode() != null) {
            intent.putExtra("department_code", condition.getDepartmentCode());
        }
        startActivityForResult(intent, 3);
        UserTrackLogger.recordTitleClick("xzyg");
    }

    @Override
    public void onSelectStartTime() {
        showDialog(1);
        UserTrackLogger.recordTitleClick("sjfw");
    }

    @Override
    public void onSelectEndTime() {
        showDialog(2);
        UserTrackLogger.recordTitleClick("sjfw");
    }

    @Override
    public void onReset() {
        // Reset swaps in a fresh condition object and hands it to the overlay. The copy saved in
        // UserSession stays unchanged until the next confirm.
        condition = new IMWorkSearchCondition();
        refreshSiftFragment();
        UserTrackLogger.recordTitleClick("cz");
    }

    @Override
    public void onConfirm() {
        // 如果开始时间晚于结束时间, 不进行搜索
        if (!isTimeRangeValid()) {
            ToastUtil.show(this, "开始时间不能晚于结束时间");
        } else {
            contentFragment.searchWork(condition);
            // 最后刷新条件
            siftResultView.setText(condition.getShowString());
            // 存储对象
            UserSession.saveSearchCondition(condition);
            dismissSift();
            UserTrackLogger.recordTitleClick("qd");
        }
    }

    /** 时间选择范围是否有效 */
    private boolean isTimeRangeValid() {
        // Dates are compared at day level in yyyy-MM-dd form, so a start and end on the same day
        // pass. If parsing throws, the method returns false and the search is blocked.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        final String st = condition.getStartTime();
        final String et = condition.getEndTime();
        try {
            Date startDate = format.parse(st);
            Date endDate = format.parse(et);

            if (startDate.getTime() <= endDate.getTime()) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    // 开始时间选择监听
    private DatePickerDialog2.OnDateSetListener startTimeListener = new DatePickerDialog2.OnDateSetListener() {
        @Override
        public void onDateSet(long time, String description) {
            condition.setStartTime(description);
            refreshSiftFragment();
        }

        @Override
        public void onCancel() { }
    };

    // 结束时间选择监听
    private DatePickerDialog2.OnDateSetListener endTimeListener = new DatePickerDialog2.OnDateSetListener() {
        @Override
        public void onDateSet(long time, String description) {
            condition.setEndTime(description);
            refreshSiftFragment();
        }

        @Override
        public void onCancel() { }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0: // 工作类型
                return createWorkTypeDialog();
            case 1: // 开始时间
                // Both pickers open on the date captured in initCondition, not on a previously
                // chosen date.
                return new DatePickerDialog2(this, 3, "开始时间",
                                             year, month, day, startTimeListener).build();
            case 2: // 结束时间
                return new DatePickerDialog2(this, 3, "结束时间",
                                             year, month, day, endTimeListener).build();
        }
        // Any other id gets no dialog.
        return null;
    }

    private void refreshSiftFragment() {
        // Does nothing while the overlay is closed; the next toggleSift passes in the current
        // condition.
        if (siftFragment != null) {
            siftFragment.refreshCondition(condition);
        }
    }
}
