/*
 * A live search screen: each edit to the search box schedules message 2177 for 200 ms later,
 * replacing any pending one, and when it fires WorkSearcher searches the box's current text.
 * Results come back through onResult2 as a Message, which is forwarded to the handler, and message
 * 2176 loads the list in msg.obj into the adapter. Tapping a result returns its result string to
 * the caller with code 2178 and closes the screen.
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
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.WorkSearchAdapter;
import com.talnodex.handler.BaseHandler;
import com.talnodex.handler.WorkSearcher;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.widget.ClearEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * 工作搜索
 *
 */
public class WorkSearchActivity extends BaseActivity implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, BaseHandler.HandlerListener {
    private TextView cancelText;
    private ClearEditText searchEdit;
    private ListView resultList;
    private WorkSearchAdapter adapter;

    private WorkSearcher searchPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    @Override
    public void initData() {
        // This activity is registered as the searcher's listener, so results arrive through
        // onResult2.
        searchPresenter = new WorkSearcher(context);
        searchPresenter.setHandlerListener(this);
        adapter = new WorkSearchAdapter(context);
        resultList.setAdapter(adapter);
    }

    @Override
    public void initView() {
        cancelText = (TextView) findViewById(R.id.tv_cancel);
        searchEdit = (ClearEditText) findViewById(R.id.cet_search);
        resultList = (ListView) findViewById(R.id.listview);

        cancelText.setOnClickListener(this);
        searchEdit.addTextChangedListener(this);
        resultList.setOnItemClickListener(this);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_work_search;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Clearing the box cancels any pending search and empties the list at once, without
        // waiting for a result.
        if (s.length() == 0) {
            handler.removeMessages(2177);
            adapter.setModels(new ArrayList());
            adapter.notifyDataSetChanged();
        } else {
            // 延迟搜索，输入过程中只保留最后一次请求
            if (handler.hasMessages(2177)) {
                handler.removeMessages(2177);
            }
            // For example, typing "a" then "b" within 200 ms leaves one pending message, so only
            // "ab" is searched.
            handler.sendEmptyMessageDelayed(2177, 200);
        }
    }

    @Override
    public void afterTextChanged(Editable e) {

    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        Intent intent = new Intent();
        // Returns only the chosen model's result string, under the "result" key.
        intent.putExtra("result", adapter.getModel(position).getResult());
        setResult(2178, intent);
        finish();
    }

    @Override
    public <T> void onResult2(T result) {
        // Whatever the searcher delivers must be a Message, or this cast throws. Posting it moves
        // the adapter update onto this handler.
        handler.sendMessage((Message) result);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2176:
                    adapter.setModels((List) msg.obj);
                    adapter.notifyDataSetChanged();
                    break;
                case 2177:
                    // Reads the text at the moment the delay ends, so the search always uses the
                    // latest input.
                    searchPresenter.searchAll(searchEdit.getText().toString());
                    break;
            }
        }
    };
}
