/*
 * Shows a paged list of customers with name, level, last-visit date and visit count, above a
 * visit-time label. onCreateView registers this fragment as the load-more listener and calls
 * initAdapter, which starts an empty list with load-more enabled. When the list asks for more,
 * onLoadMore delegates to the host CustomVisitPieActivity's reloadData, and each page comes back
 * through appendCustomers, which appends it and ends the load-more state. disablePullLoad turns
 * load-more off, and setVisitTimeText sets the label.
 */
package com.talnodex.report.module.customer;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.CustomVisitPieActivity;
import com.talnodex.dao.Customer;
import com.talnodex.sales.R;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;

import java.util.ArrayList;

/**
 * Class: 客户拜访列表，支持上拉加载更多
 */
@Instrumented
@Deprecated
public class CustomerVisitFormFragment extends Fragment implements LoadMoreListView.OnLoadMoreListener {

    private ClassicLoadMoreListView listView;
    private ArrayList<Customer> customers;
    private CustomerVisitAdapter adapter;
    private TextView visitTimeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.customervisit_form, container, false);
        visitTimeView = (TextView) view.findViewById(R.id.tv_visittimetype);
        listView = (ClassicLoadMoreListView) view.findViewById(R.id.lv_customersum);
        // This fragment receives the list's load-more callbacks, which are routed to the host
        // activity.
        listView.setOnMoreRefreshListener(this);
        initAdapter();
        return view;
    }

    /**
     * Calling this again replaces the list and adapter, dropping customers already loaded.
     */
    public void initAdapter() {
        customers = new ArrayList<>();
        adapter = new CustomerVisitAdapter();
        listView.setAdapter(adapter);
        listView.setPullLoadEnable(true);
    }

    public void appendCustomers(ArrayList<Customer> customers) {
        // The view must already exist: initAdapter and stopLoadMore both use listView, which is
        // assigned in onCreateView.
        if(adapter == null) {
            initAdapter();
        }
        // Pages are appended as given, with no check for duplicates; a null argument throws.
        this.customers.addAll(customers);
        adapter.notifyDataSetChanged();
        // Closes the load-more request that onLoadMore started, now that the page has arrived.
        listView.stopLoadMore();
    }

    public void disablePullLoad() {
        listView.setPullLoadEnable(false);
    }

    public void setVisitTimeText(String visitTimeText) {
        visitTimeView.setText(visitTimeText);
    }

    /**
     * Pull-to-refresh is not acted on here.
     */
    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        // The host must be a CustomVisitPieActivity; the fragment keeps no paging state and relies
        // on the host to load the next page and pass it back.
        CustomVisitPieActivity activity = (CustomVisitPieActivity) getActivity();
        activity.reloadData();
    }

    /**
     * Nothing happens when loading finishes.
     */
    @Override
    public void onLoadFinished() {

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        VdsAgent.onFragmentPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        VdsAgent.onFragmentResume(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
    }


    private class CustomerVisitAdapter extends BaseAdapter {
        @Override
        public Object getItem(int i) {
            return getCustomer(i);
        }

        @Override
        public int getCount() {
            return customers.size();
        }

        public Customer getCustomer(int position) {
            return customers.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            final VisitItemHolder holder;

            // New rows cache their child views in a holder kept as the tag; recycled rows read it
            // back.
            if(null == convertView) {
                holder = new VisitItemHolder();
                view = View.inflate(getActivity(),
                        R.layout.locationsum_form_item, null);
                holder.nameView = (TextView) view.findViewById(R.id.tv_location_name);
                holder.pointsLayout = (LinearLayout) view.findViewById(R.id.ll_sift_form_points);
                holder.grayPoint = (TextView) view.findViewById(R.id.tv_location_graypoint);
                holder.bluePoint = (TextView) view.findViewById(R.id.tv_location_bluepoint);
                holder.redPoint = (TextView) view.findViewById(R.id.tv_location_redpoint);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (VisitItemHolder) convertView.getTag();
            }

            Customer customer = customers.get(position);
            if(customer != null) {
                holder.nameView.setText(customer.getName());
                // A new listener is set on each bind, and it reads the name label's text at click
                // time, so a recycled row shows its current customer's name.
                holder.nameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View view) {
                        VdsAgent.onClick(this, view);
                        Toast toast = Toast.makeText(getActivity(), holder.nameView.getText().toString(),
                                Toast.LENGTH_SHORT);
                        if (!(toast instanceof Toast)) {
                            toast.show();
                        } else {
                            VdsAgent.showToast(toast);
                        }
                    }
                });
                // Odd positions use report_form_bg_0 and even ones report_form_bg_1.
                if(position % 2 == 1) {
                    holder.pointsLayout.setBackgroundColor(getActivity().getResources().getColor(
                            R.color.report_form_bg_0));
                } else {
                    holder.pointsLayout.setBackgroundColor(getActivity().getResources().getColor(
                            R.color.report_form_bg_1));
                }

                // The three point labels show the level, the last-visit date and the visit count
                // as text.
                holder.grayPoint.setText(customer.getLevel());
                holder.bluePoint.setText(customer.getLastVisitDate());
                holder.redPoint.setText(String.valueOf(customer.getVisitNum()));
            }

            return view;
        }

    }


    /**
     * Holds one customer row's name label, its background strip and its three value labels.
     */
    static class VisitItemHolder {
        TextView nameView;
        LinearLayout pointsLayout;
        TextView grayPoint;
        TextView bluePoint;
        TextView redPoint;
    }
}
