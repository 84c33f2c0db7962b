/*
 * Lists agencies, with pull-to-refresh, search, and links to a map view, a detail screen and an
 * add form. initView wires the views and ends by creating the AgencyLoader and adapter. initData
 * then starts the first load with refreshAgencies, so initView must run before initData. The
 * loader posts results straight to the handler: codes 1048592 and 1048593 carry a list in obj, and
 * the next three codes show a prompt. The agencies field and the adapter hold the same list, which
 * lets a tapped position be looked up in agencies. Returning from the add form with the "reflush"
 * extra set reloads the list.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.AgencyAdapter;
import com.talnodex.convertible.DynamicDetailActivity;
import com.talnodex.convertible.DynamicIncreasedActivity;
import com.talnodex.dao.Agency;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.AgencyLoader;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.widget.GuideHelper;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;

import java.util.List;

public class AgencyListActivity extends BaseActivity implements PtrFrameLayout.OnRefreshListener {

    private ImageView addButton, mapButton;
    private EditText searchEdit;
    private PtrClassicDefaultFrameLayout refreshLayout;
    private ListView listView;
    private List<Agency> agencies;
    private AgencyLoader presenter = null;
    private AgencyAdapter adapter = null;

    /**
     * Handles loader messages on the looper of the constructing thread. The progress dialog and
     * refresh animation are cleared before the switch, so every result, including an unknown code,
     * ends the waiting state.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dissmissProgress();
            refreshLayout.refreshComplete();
            switch (msg.what) {
                case 1048592:
                    // Both list codes store the list before showing it, because item clicks read
                    // positions from agencies rather than from the adapter.
                    agencies = (List<Agency>) msg.obj;
                    showAgencies(agencies);
                    break;
                case 1048593:
                    agencies = (List<Agency>) msg.obj;
                    showAgencies(agencies);
                    break;
                case 1048594:
                    // Codes 1048594 to 1048596 differ only in which prompt string is shown.
                    showTipDialog(getResources().getString(R.string.prompt),
                            getResources().getString(R.string.net_timeout_tips),
                            "确定", null);
                    break;
                case 1048595:
                    showTipDialog(getResources().getString(R.string.prompt),
                            getResources().getString(R.string.net_error_tips),
                            "确定", null);
                    break;
                case 1048596:
                    showTipDialog(getResources().getString(R.string.prompt),
                            getResources().getString(R.string.network_unavailable),
                            "确定", null);
                    break;
                default:
                    break;
            }
        }

    };

    private void showAgencies(List<Agency> agencies) {
        adapter.setAgencies(agencies);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new GuideHelper().showGuide(this, "guide29", 29, 0);
        // The handler closes this dialog when the first result arrives.
        createProgress("请稍候", "正在获取数据…");
        createIng();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1048609 is the request code passed by openAddActivity, so only results from the add form
        // are checked here. A missing Intent or a false "reflush" leaves the list unchanged.
        if (1048609 == requestCode) {
            if (data != null) {
                if (data.getBooleanExtra("reflush", false)) {//reflush == true 需要刷新数据
                    createProgress("请稍候", "正在刷新数据…");
                    // This is the same reload as a pull-to-refresh, with a progress dialog in
                    // place of the pull animation.
                    presenter.loadCustomers();
                    return;
                }
            }
        }
    }

    @Override
    public void initData() {
        // presenter is created at the end of initView, so this needs initView to have run;
        // otherwise it throws NullPointerException.
        presenter.refreshAgencies();
    }

    @Override
    public void initView() {
        leftImgBtn = (ImageView) findViewById(R.id.top_left_imgBtn);
        leftImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);

                doBack();
            }
        });
        mapButton = (ImageView) findViewById(R.id.top_right_1);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);

                openCoordinate();
            }
        });
        addButton = (ImageView) findViewById(R.id.top_right_0);
        // The header add button stays hidden but keeps its listener; agency_add_btn below opens
        // the same form.
        addButton.setVisibility(View.INVISIBLE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);

                openAddActivity();
            }
        });
        searchEdit = (EditText) findViewById(R.id.agency_search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs a search on every keystroke with the trimmed text. Unlike the search icon,
                // this path opens no progress dialog.
                presenter.searchAgencies(searchEdit.getText().toString().trim());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        refreshLayout = (PtrClassicDefaultFrameLayout) findViewById(R.id.agency_ptr);
        listView = (ListView) findViewById(R.id.agency_listview);
        refreshLayout.setPullRefreshEnable(true);
        refreshLayout.setOnRefreshListener(this);
        // Shows the current time, formatted as month, day, hour and minute, as the last refresh
        // time. onRefresh updates it on each pull.
        refreshLayout.setRefreshTime(NetworkUtil2.formatTime(String.valueOf(System.currentTimeMillis()),"MM月dd日 HH:mm"));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);

                Intent intent = new Intent(AgencyListActivity.this, DynamicDetailActivity.class);
                // Relies on agencies being the list last handed to the adapter, so that position
                // selects the same agency as the tapped row.
                intent.putExtra("code", agencies.get(position).getCode());
                intent.putExtra("moduleId", "11");
                intent.putExtra("titleName", "经销商详情");
                startActivity(intent);
            }

        });
        findViewById(R.id.agency_add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);

                openAddActivity();
            }
        });
        findViewById(R.id.agency_search_img).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);

                createProgress("请稍候", "正在获取数据…");
                presenter.searchAgencies(searchEdit.getText().toString().trim());
            }
        });
        // Creates the loader and adapter only after listView is found, since the adapter is
        // attached to it.
        initPresenter();
    }

    private void openCoordinate() {
        Intent intent = new Intent();
        intent.setClass(AgencyListActivity.this, CustomerCoordinateActivity.class);
        intent.putExtra("type", "agency");
        startActivity(intent);
    }

    private void openAddActivity() {
        Intent intent = new Intent();
        intent.setClass(AgencyListActivity.this, DynamicIncreasedActivity.class);
        intent.putExtra("moduleid", "11");
        intent.putExtra("modulesid", "6");
        intent.putExtra("titleName", "新增经销商");
        intent.putExtra("btnName", "提交");
        // Started for a result with request code 1048609, which onActivityResult checks for.
        startActivityForResult(intent, 1048609);
    }

    private void initPresenter() {
        // The loader receives the handler itself, so its messages land directly in handleMessage.
        presenter = new AgencyLoader(context, handler);
        adapter = new AgencyAdapter(context);
        listView.setAdapter(adapter);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_agency;
    }

    @Override
    public void onRefresh(PtrFrameLayout frame) {
        // Pull-to-refresh and the reload after adding call loadCustomers, while the first load
        // calls refreshAgencies.
        refreshLayout.setRefreshTime(NetworkUtil2.formatTime(String.valueOf(System.currentTimeMillis()),"MM月dd日 HH:mm"));
        presenter.loadCustomers();
    }

    /**
     * The dialog's button callback does nothing beyond the click itself.
     */
    public void showTipDialog(String title, String tipString, String buttonText, String str2) {
        DialogHelper.getInstance(this).showPromptDialog(title, tipString, buttonText, new DialogHelper.DialogButtonListener() {
            @Override
            public void onDialogBottonButtonClick() {
            }
        });
    }
}
