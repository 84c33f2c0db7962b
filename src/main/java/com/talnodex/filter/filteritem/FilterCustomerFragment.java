/*
 * Lets the user pick customers for a filter from a paged, searchable list loaded through
 * CustomerListManager. Results arrive through onResult2 as Message objects and are sent to a
 * Handler that converts customers into ItemModle rows, replacing the list for one pair of message
 * codes and appending for the other. Picked entries are kept in selectedItems apart from the
 * adapter rows, so picks survive reloads and searches, and each freshly converted row is marked
 * checked when its code is in that list. searchMode decides whether load-more pages through all
 * customers or through the current search.
 */
package com.talnodex.filter.filteritem;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.dao.CustomerModle;
import com.talnodex.filter.filterentity.ItemModle;
import com.talnodex.handler.BaseHandler;
import com.talnodex.handler.CustomerListManager;
import com.talnodex.sales.R;
import com.talnodex.widget.ptrListview.LoadMoreListView;

import java.util.ArrayList;
import java.util.List;

public class FilterCustomerFragment extends FilterItemFragment implements BaseHandler.HandlerListener, LoadMoreListView.OnLoadMoreListener {

    private CustomerListManager presenter;

    /**
     * Created in loadData, so clicks, conversion and reset all depend on loadData having run
     * first.
     */
    private List<ItemModle> selectedItems;

    // 0:默认模式，查询所有客户
    // 1:搜索模式，查询用户输入文字的相关客户
    private int searchMode = 0;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void loadData() {
        // Replaces the base class's argument-based loading: rows come only from the presenter's
        // asynchronous results.
        selectedItems = new ArrayList<>();
        presenter = new CustomerListManager(activity.getApplicationContext());
        presenter.setHandlerListener(this);
        presenter.loadCustomersAsync(null, 2);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every text change switches to search mode and restarts search paging before searching
        // for the new text.
        searchMode = 1;
        presenter.resetSearchPage();
        presenter.searchCustomers(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        VdsAgent.onItemClick(this, adapterView, view, i, l);
        // No header offset is needed here because initTitles removes the header view, so click
        // position i is the adapter index.
        ItemModle item = adapter.getItemAt(i);

        item.setChecked(item.isChecked() ? false : true);

        // The clicked row's image is updated directly instead of through notifyDataSetChanged.
        if(item.isChecked()) {
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_check);
            imageView.setImageResource(R.drawable.checkbox_select);
            selectedItems.add(item);
        }else {
            ImageView imageView =(ImageView) view.findViewById(R.id.iv_check);
            imageView.setImageResource(R.drawable.checkbox_normal);
            // Walks backwards so removing by index does not skip the next element, and matches by
            // code because rows rebuilt by convertToItems are different objects from those stored
            // here.
            for (int k = selectedItems.size() - 1; k >= 0; k--) {
                if (selectedItems.get(k).getCode().equals(item.getCode())) {
                    selectedItems.remove(k);
                }
            }
        }
    }

    @Override
    public void onSearchCancel() {
        // setText notifies the TextWatcher, which sets searchMode to 1, so searchMode is set back
        // to 0 only after the text is cleared and the full list is reloaded.
        searchEdit.setText("");
        presenter.loadCustomersAsync(null, 2);
        searchMode = 0;
    }

    @Override
    public void initTitles() {
        leftText.setText("");
        rightText.setText("确定");
        titleText.setText("客户");
        // Turns on load-more, which bindListeners turned off, and removes the select-all header,
        // whose handler onSelectAll does nothing here.
        listView.setPullLoadEnable(true);
        listView.setOnMoreRefreshListener(this);
        listView.removeHeaderView(headerView);
    }

    @Override
    public void onSelectAll() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        // Mode 0 asks for the next page of all customers, otherwise the next page of the current
        // search.
        if(0 == searchMode) {
            presenter.loadNextPage(null, 2);
        } else {
            presenter.loadMoreSearch();
        }
    }

    @Override
    public void onLoadComplete() {

    }

    /**
     * Builds new rows and marks one checked when its code matches any selected entry; for example,
     * with selected codes A and C and a page of A, B, C, rows A and C come back checked and B
     * unchecked.
     */
    private List<ItemModle> convertToItems(List<CustomerModle> customers) {
        List<ItemModle> items = new ArrayList<>();
        for(CustomerModle customerModle : customers) {
            ItemModle item = new ItemModle();
            item.setChecked(false);
            for(ItemModle temp : selectedItems) {
                if(temp.getCode().equals(customerModle.getCode())) {
                    item.setChecked(true);
                    break;
                }
            }

            item.setCode(customerModle.getCode());
            item.setName(customerModle.getName());
            items.add(item);
        }

        return items;
    }

    private Handler messageHandler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The first pair of codes carries a fresh first page that replaces the rows; the
            // second pair carries a further page that is appended.
            switch (msg.what) {
                case 65552:
                case 65556:
                    List<ItemModle> items = convertToItems((List<CustomerModle>) msg.obj);
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                    // A page of 50 or more rows keeps load-more on; 49 rows turns it off.
                    if (items.size() >= 50) {
                        listView.setHasMore(true);
                    } else {
                        listView.setHasMore(false);
                    }
                    break;
                case 65553:
                case 65557:
                    List<ItemModle> moreItems = convertToItems((List<CustomerModle>) msg.obj);
                    adapter.addItems(moreItems);
                    adapter.notifyDataSetChanged();
                    if (moreItems.size() >= 50) {
                        listView.setHasMore(true);
                    } else {
                        listView.setHasMore(false);
                    }
                    break;
            }
        }
    };

    @Override
    public <T> void onResult2(T msg) {
        // The message is resent through messageHandler so the list is updated by that handler
        // rather than on the calling thread.
        messageHandler.sendMessage((Message) msg);
    }

    @Override
    public String getSelectedCodes() {
        String items = "";
        for(ItemModle item : selectedItems) {
            if(item.isChecked()) {
                items += item.getCode() + ",";
            }
        }

        if(!items.isEmpty()) {
            items = items.substring(0, items.lastIndexOf(","));
        }

        return items;
    }

    @Override
    public String getSelectedNames() {
        String items = "";
        for(ItemModle item : selectedItems) {
            if(item.isChecked()) {
                items += item.getName() + ",";
            }
        }

        if(!items.isEmpty()) {
            items = items.substring(0, items.lastIndexOf(","));
        }

        return items;
    }

    @Override
    public void resetSelection() {
        super.resetSelection();
        selectedItems.clear();
        for (ItemModle item : adapter.getItems()) {
            item.setChecked(false);
        }

        adapter.notifyDataSetChanged();
    }
}
