/*
 * Offers the review-status filter as a plain multi-select list built on FilterItemFragment, with
 * the search bar hidden and the text-watcher and search-cancel hooks left empty. Tapping a row
 * toggles that item and its icon in place. The "all" row toggles every item, and its tag ("0" or
 * "1") records which way the next tap goes.
 */
package com.talnodex.filter.filteritem;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.filter.filterentity.ItemModle;
import com.talnodex.sales.R;

public class FilterStatusFragment extends FilterItemFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchLayout.setVisibility(View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        // The list has a header row at position 0, so item index = position - 1.
        ItemModle item = adapter.getItemAt(position - 1);
        item.setChecked(!item.isChecked());
        if (item.isChecked()) {
            ((ImageView) view.findViewById(R.id.iv_check)).setImageResource(R.drawable.checkbox_select);
        } else {
            ((ImageView) view.findViewById(R.id.iv_check)).setImageResource(R.drawable.checkbox_normal);
        }
    }

    @Override
    public void onSearchCancel() {

    }

    @Override
    public void initTitles() {
        leftText.setText("");
        rightText.setText("确定");
        titleText.setText("审核状态");
    }

    @Override
    public void onSelectAll() {
        // A tag of "0" means the next tap checks every item; "1" means it clears them. The tag
        // flips on each tap.
        if (allLayout.getTag().toString().equals("0")) {
            allCheck.setImageResource(R.drawable.checkbox_select);
            allLayout.setTag("1");
            for (ItemModle item : adapter.getItems()) {
                item.setChecked(true);
            }
            adapter.notifyDataSetChanged();
        } else {
            allCheck.setImageResource(R.drawable.checkbox_normal);
            allLayout.setTag("0");
            for (ItemModle item : adapter.getItems()) {
                item.setChecked(false);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void resetSelection() {
        super.resetSelection();
        for (ItemModle item : adapter.getItems()) {
            item.setChecked(false);
        }
        adapter.notifyDataSetChanged();
    }



}
