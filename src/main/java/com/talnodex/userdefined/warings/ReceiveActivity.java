/*
 * Shows the organization as an indented, expandable list for picking or viewing people, with the
 * title and row display chosen by `jumpType`. `onCreate` reads the extras and starts
 * `DepartmentLoader` on a new thread. `handler` then fills `departments` (all entries) and
 * `visibleDepartments` (rows on screen, in display order). Clicking a group row collapses it in
 * place, or expands it by inserting its direct children from `departments` right below it. In mode
 * 2, checkbox state is written to both lists, and the top-right button returns the codes of every
 * checked entry in `departments`.
 */
package com.talnodex.userdefined.warings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.application.PageTracker;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.PreferenceHelper;

import java.util.ArrayList;

/**
 * 组织结构人员列表
 * jumpType 取值 0-5，决定标题以及人员条目的显示方式；
 * jumpType 为 2 时可勾选抄送人，点击右上角返回所选人员编码
 */
@NickName("jgrylb")
public class ReceiveActivity extends Activity implements View.OnClickListener {
    /**
     * Only 0–5 are handled: any other value leaves the layout's default title and `codes` null,
     * and `getView` then sets neither the grey text nor the checkbox visibility for person rows.
     */
    private int jumpType = 0;
    /**
     * Overwritten by the "greyRate" extra, which has the same default of 70; it is only forwarded
     * to the loader.
     */
    private Double greyRate = 70D;
    /**
     * Codes from the "CODES" extra. Every mode passes them to the loader, and mode 2 also uses
     * them to pre-check matching entries once data arrives.
     */
    private ArrayList<String> codes;
    /**
     * Codes from the "CODE" extra (mode 2 only); a person row whose code is listed here and is not
     * checked gets an unchecked, disabled checkbox.
     */
    private ArrayList<String> code;
    /**
     * Read from the "greyTime" extra (default 0) and only forwarded to the loader.
     */
    private int greyTime;

    private TextView topRightText;
    private TextView topLeftText;
    private ListView listView;

    private DepartmentAdapter adapter;

    private ArrayList<Department> departments;// 全集
    /**
     * Stays null until `handler` gets data, which is why `getCount` checks for null.
     */
    private ArrayList<Department> visibleDepartments;// 当前显示
    /**
     * The current user's code; in mode 2 the entry with this code is removed from both lists.
     */
    private String employeeCode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.warning_receive);

        topRightText = (TextView) findViewById(R.id.top_right_text);
        // Hidden by default and shown only for mode 2, the only mode in which `onClick` acts on
        // it.
        topRightText.setVisibility(View.INVISIBLE);
        topLeftText = (TextView) findViewById(R.id.top_left_text);
        topLeftText.setText("返回");
        topRightText.setOnClickListener(this);
        topLeftText.setOnClickListener(this);

        Intent intent = this.getIntent();
        jumpType = intent.getIntExtra("jumpType", 0);
        greyRate = intent.getDoubleExtra("greyRate", 70);
        greyTime = intent.getIntExtra("greyTime", 0);

        TextView textView = (TextView) findViewById(R.id.top_activity_name);
        if (jumpType == 0 || jumpType == 1) {
            textView.setText("接收人");
            if (!TextUtils.isEmpty(new EmployeeDao(this).getCustomerCode())) {
            }
            codes = intent.getStringArrayListExtra("CODES");
        } else if (jumpType == 2) { //抄送人
            textView.setText("抄送人");
            topRightText.setVisibility(View.VISIBLE);
            codes = intent.getStringArrayListExtra("CODES");
            code = intent.getStringArrayListExtra("CODE");
        } else if (jumpType == 3) { //未读人员
            textView.setText("未读人员");
            codes = intent.getStringArrayListExtra("CODES");
        } else if (jumpType == 4) { //未回复人员
            textView.setText("未回复人员");
            codes = intent.getStringArrayListExtra("CODES");
        } else if (jumpType == 5) {
            textView.setText("接收人");
            codes = intent.getStringArrayListExtra("CODES");
        }

        listView = (ListView) findViewById(R.id.lv_receive);

        adapter = new DepartmentAdapter();
        listView.setAdapter(adapter);

        employeeCode = PreferenceHelper.getInstance(getApplicationContext()).getString("employeeCode");
        // Only the empty string triggers the DAO lookup by the session account.
        if ("".equals(employeeCode)) {
            employeeCode = new EmployeeDao(getApplicationContext()).getEmployeeCode(UserSession.getAccount(getApplicationContext()));
        }
        // 设置list item点击回调
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                UserTrackLogger.recordListItemClick("lb", position);

                // A non-null return means the row was collapsed and is now marked expanded, so its
                // children must be inserted here; collapsing is done entirely inside the adapter.
                Department toBeExpanded = adapter.toggleExpand(position);
                if (toBeExpanded != null) { // 展开
                    // Children get their parent's level + 1; e.g. a level-1 group yields level-2
                    // rows, indented 10 + 20·2 = 50 by `getView`.
                    int nextLevel = toBeExpanded.getLevel();
                    ArrayList<Department> departmentsToBeInsert = new ArrayList<>();
                    // Two passes put person rows (type "1") before sub-group rows. This keeps the
                    // full-set order within each kind.
                    for (int i = 0; i < departments.size(); i++) {
                        Department child = departments.get(i);
                        if (toBeExpanded.getCode().equals(child.getParentCode()) && "1".equals(child.getType())) {// 直接向下展开一级
                            child.setLevel(nextLevel + 1);
                            departmentsToBeInsert.add(child);
                        }
                    }
                    for (int i = 0; i < departments.size(); i++) {
                        Department child = departments.get(i);
                        if (toBeExpanded.getCode().equals(child.getParentCode()) && !"1".equals(child.getType())) {// 直接向下展开一级
                            child.setLevel(nextLevel + 1);
                            // Sub-groups are reset to collapsed so they show the right arrow and a
                            // later click expands them, even if they were open before their parent
                            // was collapsed.
                            child.setExpanded(0);
                            departmentsToBeInsert.add(child);
                        }
                    }
                    // Inserts right after the clicked row; `insertChildren` also refreshes the
                    // list.
                    adapter.insertChildren(position, departmentsToBeInsert);
                }
            }
        });
        // The progress dialog stays up until `handler` dismisses it on either outcome.
        showLoadingDialog();
        // `handler` was created on the main thread as a field, so its `handleMessage` runs on the
        // UI thread and may touch the lists and adapter.
        new Thread(new DepartmentLoader(handler, ReceiveActivity.this, employeeCode, jumpType, greyRate,
                greyTime, codes)).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageTracker.onPageResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTracker.onPagePause(this);
    }

    class DepartmentAdapter extends BaseAdapter {
        private LayoutInflater inflater = getLayoutInflater();

        public class ViewHolder {
            public ImageView arrow;
            public TextView name;
            public CheckBox checkBox;
            public TextView greyText;
        }

        @Override
        public int getCount() {
            return visibleDepartments == null ? 0 : visibleDepartments.size();
        }

        /**
         * Collapse: clears the flag, drops the following rows that are deeper than this one,
         * refreshes, and returns null. Expand: sets the flag and returns the row so the caller
         * inserts children. Example: levels [0,1,2,1,0], collapsing position 0 removes the three
         * deeper rows and leaves [0,0].
         */
        public Department toggleExpand(int position) {
            Department childrenToBeInOrExclude = null;
            if (visibleDepartments.get(position).getExpanded() == 1) {// 是展开状态折叠
                visibleDepartments.get(position).setExpanded(0);
                int level = visibleDepartments.get(position).getLevel();
                // Removes at the index right after the collapsed row, so each removal brings up
                // the next entry to test. Only the run of deeper rows directly below the collapsed
                // one is dropped.
                while (position + 1 < visibleDepartments.size()
                        && level < visibleDepartments.get(position + 1).getLevel()) {// 以下的所有的层级的孩子全部剔除
                    visibleDepartments.remove(position + 1);
                }
                notifyDataSetChanged();
            } else {// 是折叠状态展开
                // No refresh here; the caller's `insertChildren` notifies the list even when the
                // child list is empty.
                visibleDepartments.get(position).setExpanded(1);
                childrenToBeInOrExclude = visibleDepartments.get(position);
            }
            return childrenToBeInOrExclude;
        }

        public void insertChildren(int index, ArrayList<Department> children) {
            // Inserting at index + 1 places the children directly under their parent, ahead of the
            // parent's later siblings.
            visibleDepartments.addAll(index + 1, children);
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position) {
            // Nothing uses these; the click listener and `getView` read `visibleDepartments` by
            // position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled through the holder stored as the view's tag.
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.customer_department_lv_item, null);
                viewHolder.arrow = (ImageView) convertView.findViewById(R.id.iv_navi);
                viewHolder.name = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.cb);
                viewHolder.greyText = (TextView) convertView.findViewById(R.id.tv_grey);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final Department department = visibleDepartments.get(position);


            // 默认
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.checkBox.setEnabled(true);
            viewHolder.greyText.setVisibility(View.VISIBLE);

            // Person rows keep the arrow INVISIBLE rather than GONE, so it still takes space and
            // the name lines up with group rows at the same level.
            if (department == null || "1".equals(department.getType())) {
                viewHolder.arrow.setImageBitmap(null);
                viewHolder.arrow.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.arrow.setVisibility(View.VISIBLE);
                // 这里必须考量，展开状态，折叠状态的问题
                if (department.getExpanded() == 1) {
                    viewHolder.arrow.setImageResource(R.drawable.customer_expand_down);
                } else {
                    viewHolder.arrow.setImageResource(R.drawable.customer_expand_right);
                }
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.arrow
                    .getLayoutParams();
            // Indent grows with depth, in pixels: level 0 → 10, level 1 → 30, level 3 → 70.
            params.leftMargin = 10 + 20 * department.getLevel();
            viewHolder.arrow.setLayoutParams(params);
            viewHolder.arrow.requestLayout();

            // Type "1" marks a person row; every other type is a group row, shown with a count and
            // no checkbox or grey text.
            if ("1".equals(department.getType())) {
                viewHolder.name.setText(department.getName());
                if (jumpType == 0) {
                    viewHolder.greyText.setVisibility(View.VISIBLE);
                    viewHolder.greyText.setText(department.getGreyText());
                    viewHolder.checkBox.setVisibility(View.INVISIBLE);
                } else if (jumpType == 1) {
                    viewHolder.greyText.setVisibility(View.INVISIBLE);
                    viewHolder.checkBox.setVisibility(View.INVISIBLE);
                } else if (jumpType == 2) {
                    viewHolder.greyText.setVisibility(View.INVISIBLE);
                    // A checked entry always shows as checked, even if its code is in `code`; only
                    // unchecked entries listed in `code` are locked.
                    if (department.getChecked() == 1) {
                        viewHolder.checkBox.setChecked(true);
                    } else if (code != null && code.contains(department.getCode())) {
                        viewHolder.checkBox.setChecked(false);
                        viewHolder.checkBox.setEnabled(false);
                    } else {
                        viewHolder.checkBox.setChecked(false);
                    }
                    // Re-set on every bind so the listener captures this row's entry. It writes
                    // the flag to the first matching code in both lists. Re-expanding a group
                    // inserts entries from `departments`, so that copy is what shows after a
                    // collapse and expand.
                    viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            boolean flag = ((CheckBox) v).isChecked();
                            for (int i = 0; i < departments.size(); i++) {
                                if (department.getCode().equals(departments.get(i).getCode())) {
                                    if (flag) {
                                        departments.get(i).setChecked(1);
                                    } else {
                                        departments.get(i).setChecked(0);
                                    }
                                    break;
                                }
                            }
                            for (int i = 0; i < visibleDepartments.size(); i++) {
                                if (department.getCode().equals(visibleDepartments.get(i).getCode())) {
                                    if (flag) {
                                        visibleDepartments.get(i).setChecked(1);
                                    } else {
                                        visibleDepartments.get(i).setChecked(0);
                                    }
                                    break;
                                }
                            }
                        }
                    });
                } else if (jumpType == 3) {
                    viewHolder.greyText.setVisibility(View.INVISIBLE);
                    viewHolder.checkBox.setVisibility(View.INVISIBLE);
                } else if (jumpType == 4) {
                    viewHolder.greyText.setVisibility(View.INVISIBLE);
                    viewHolder.checkBox.setVisibility(View.INVISIBLE);
                } else if (jumpType == 5) {
                    viewHolder.greyText.setVisibility(View.VISIBLE);
                    // Mode 5 shows each person's visit total in the grey text.
                    viewHolder.greyText.setText("拜访总数：" + department.getVisitCount());
                    viewHolder.checkBox.setVisibility(View.INVISIBLE);
                }
            } else {
                viewHolder.greyText.setVisibility(View.INVISIBLE);
                viewHolder.checkBox.setVisibility(View.INVISIBLE);
                // Group rows read "name(count)"; in mode 2 the count of the user's own group is
                // lowered by one in `handler`.
                viewHolder.name.setText(department.getName() + "(" + department.getCount() + ")");
            }
            return convertView;
        }

    }

    /**
     * 组织结构数据异步请求回调
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissed before checking `what`, so the dialog closes on either outcome.
            dismissDialog();
            if (msg.what == 0) {
                // A `what` of 0 must carry a `WaringDepartments` in `obj`; its two lists replace
                // the adapter's data.
                WaringDepartments result = (WaringDepartments) msg.obj;
                departments = result.getDepartments();
                visibleDepartments = result.getSelectedDepartments();

                // 抄送人：标记已选人员，并去掉自己
                if (jumpType == 2) {
                    // Pre-checks every entry whose code appears in `codes`, using a nested scan
                    // over both lists.
                    for (int i = 0; i < departments.size(); i++) {
                        for (int j = 0; j < codes.size(); j++) {
                            if (departments.get(i).getCode().equals(codes.get(j))) {
                                departments.get(i).setChecked(1);
                            }
                        }
                    }
                    String pCode = null;
                    // Only the first entry with the user's code is removed; its parent code is
                    // kept so that group's count can be corrected.
                    for (int i = 0; i < departments.size(); i++) {
                        if (employeeCode.equals(departments.get(i).getCode())) {
                            pCode = departments.get(i).getParentCode();
                            departments.remove(i);
                            break;
                        }
                    }

                    // Repeats the pre-check and the removal on the visible list, because the two
                    // lists are updated separately.
                    for (int i = 0; i < visibleDepartments.size(); i++) {
                        for (int j = 0; j < codes.size(); j++) {
                            if (visibleDepartments.get(i).getCode().equals(codes.get(j))) {
                                visibleDepartments.get(i).setChecked(1);
                            }
                        }
                    }
                    for (int i = 0; i < visibleDepartments.size(); i++) {
                        if (employeeCode.equals(visibleDepartments.get(i).getCode())) {
                            visibleDepartments.remove(i);
                            break;
                        }
                    }

                    // Lowers the parent group's count in both lists to match the removed entry,
                    // e.g. a group shown as "(5)" becomes "(4)". If the user was not found,
                    // nothing changes.
                    if (!TextUtils.isEmpty(pCode)) {
                        for (int i = 0; i < departments.size(); i++) {
                            if (pCode.equals(departments.get(i).getCode())) {
                                departments.get(i).setCount(departments.get(i).getCount() - 1);
                                break;
                            }
                        }
                        for (int i = 0; i < visibleDepartments.size(); i++) {
                            if (pCode.equals(visibleDepartments.get(i).getCode())) {
                                visibleDepartments.get(i).setCount(visibleDepartments.get(i).getCount() - 1);
                                break;
                            }
                        }
                    }
                }
                // The adapter reads the two fields directly, so this refresh is all it needs to
                // show the new lists.
                adapter.notifyDataSetChanged();
                dismissDialog();
            }
            // A `what` of 1 means loading failed and shows an error message.
            if (msg.what == 1) {
                dismissDialog();
                showMessageDialog("获取组织结构失败");
            }
        }
    };

    private void showMessageDialog(String msg) {
        // The button callback has an empty body.
        DialogHelper.getInstance(this).showMessage("提示", msg, "确定",
                new DialogHelper.DialogButtonListener() {
                    @Override
                    public void onDialogBottonButtonClick() {
                    }
                });
    }

    /**
     * 显示加载进度框
     */
    private void showLoadingDialog() {
        DialogHelper.getInstance(this)
                .showProgress("提示", "正在获取数据,请稍等");
    }

    /**
     * 消除加载进度框
     */
    private void dismissDialog() {
        DialogHelper.getInstance(this).dismiss();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.top_left_text:
                finish();
                break;
            // Collects from `departments`, the full set, so checked people inside collapsed groups
            // are still returned. If data never arrived, an empty list is returned.
            case R.id.top_right_text:
                if (jumpType == 2) {
                    ArrayList<String> list = new ArrayList<>();
                    if (departments != null) {
                        for (int i = 0; i < departments.size(); i++) {
                            if (departments.get(i).getChecked() == 1) {
                                list.add(departments.get(i).getCode());
                            }
                        }
                    }
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("CODES", list);
                    // Result code 12 with the codes under "CODES"; the top-left button finishes
                    // without setting a result.
                    setResult(12, intent);
                    finish();
                }
                break;
        }
    }

}
