/*
 * Shows customer levels from the fragment arguments as a fixed multi-select list with a select-all
 * header and no search box. Check state lives only on the adapter's ItemModle rows, which the base
 * class reads when building the selected codes and names.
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

public class FilterCustomerLevelItemFragment extends FilterItemFragment {

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Search is hidden, which is why the text watcher methods do nothing.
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
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        VdsAgent.onItemClick(this, adapterView, view, i, l);
        // Position 0 is the select-all header added by FilterItemFragment.initHeader, so list
        // position i maps to adapter index i - 1.
        ItemModle item = adapter.getItemAt(i - 1);

        // The flag is toggled and the clicked row's image updated directly, without notifying the
        // adapter.
        item.setChecked(item.isChecked() ? false : true);

        if(item.isChecked()) {
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_check);
            imageView.setImageResource(R.drawable.checkbox_select);
        }else {
            ImageView imageView =(ImageView) view.findViewById(R.id.iv_check);
            imageView.setImageResource(R.drawable.checkbox_normal);
        }
    }

    @Override
    public void onSearchCancel() {

    }

    @Override
    public void initTitles() {
        leftText.setText("");
        rightText.setText("确定");
        titleText.setText("客户等级");
    }

    @Override
    public void onSelectAll() {
        // The header's tag holds the select-all state as "0" or "1" and must already be set before
        // the first tap, since getTag() is dereferenced here; "0" checks every row and stores "1",
        // anything else unchecks every row and stores "0".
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
        // Unchecks every row after the base class resets the host header text.
        for (ItemModle item : adapter.getItems()) {
            item.setChecked(false);
        }

        adapter.notifyDataSetChanged();
    }
}
