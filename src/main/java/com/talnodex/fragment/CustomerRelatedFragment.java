/*
 * Shows the related-records counts for one customer as four badges (visit plans, contacts, orders,
 * sales) and opens the matching list screen when a row is tapped. After the activity is created,
 * initData reads the customer from the fragment arguments, builds a CustomerHandler once and asks
 * it to sync contacts. Results come back through onResult2 as Message objects and are handed to
 * the inner Handler, which updates the badges. Each list screen is started for a result, and
 * onActivityResult refreshes the matching badge from the returned "count" extra.
 */
package com.talnodex.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.ContactListActivity;
import com.talnodex.activity.CustomerDetailVisitPlanListActivity;
import com.talnodex.activity.OrderManageActivity;
import com.talnodex.activity.SalesListActivity;
import com.talnodex.dao.CustomerModle;
import com.talnodex.dao.CustomerRelated;
import com.talnodex.handler.BaseHandler;
import com.talnodex.handler.CustomerHandler;
import com.talnodex.sales.R;
import com.talnodex.util.json.JsonArray;

public class CustomerRelatedFragment extends BaseFragment implements View.OnClickListener, BaseHandler.HandlerListener {
    /**
     * Application context taken in onCreateView, so the presenter built from it does not hold the
     * hosting activity.
     */
    private Context context;
    /**
     * Built lazily in initData and kept for the fragment's life; it reports back to this fragment
     * through the HandlerListener callback.
     */
    private CustomerHandler presenter;
    /**
     * Read from the "customer" argument in initData; its code is sent to the presenter and to
     * every list screen this fragment opens.
     */
    private CustomerModle customer;
    // layout
    private LinearLayout doVisitLayout;
    private TextView doVisitSum;
    private LinearLayout contactsLayout;
    private TextView contactsSum;
    private LinearLayout proLayout;
    private TextView proSum;
    private LinearLayout newsLayout;
    private LinearLayout orderLayout;
    private TextView orderSum;
    private TextView newsText;
    /**
     * Processes the presenter's messages on the Looper of the thread that built the fragment, so
     * badge views are touched only from there.
     */
    private Handler handler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                // A CustomerRelated summary refreshes all four badges; for example, a visit-plan
                // sum of 3 shows "3", and a sum of 0 hides that badge.
                case 258:
                    CustomerRelated related = (CustomerRelated) msg.obj;
                    int count = related.getVpSum();
                    if (count == 0) {
                        doVisitSum.setVisibility(View.GONE);
                    } else {
                        doVisitSum.setVisibility(View.VISIBLE);
                        doVisitSum.setText(String.valueOf(count));
                    }
                    count = related.getContactsSum();
                    if (count == 0) {
                        contactsSum.setVisibility(View.GONE);
                    } else {
                        contactsSum.setVisibility(View.VISIBLE);
                        contactsSum.setText(String.valueOf(count));
                    }
                    count = related.getOrderSum();
                    if (count == 0) {
                        orderSum.setVisibility(View.GONE);
                    } else {
                        orderSum.setVisibility(View.VISIBLE);
                        orderSum.setText(String.valueOf(count));
                    }
                    count = related.getProSum();
                    if (count == 0) {
                        proSum.setVisibility(View.GONE);
                    } else {
                        proSum.setVisibility(View.VISIBLE);
                        proSum.setText(String.valueOf(count));
                    }
                    break;
                // A JsonArray result refreshes only the contacts badge, using the number of array
                // entries as the count.
                case 6291479:
                    JsonArray array = (JsonArray) msg.obj;
                    count = array.getCount();
                    if (count == 0) {
                        contactsSum.setVisibility(View.GONE);
                    } else {
                        contactsSum.setVisibility(View.VISIBLE);
                        contactsSum.setText(String.valueOf(count));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout params come from the container the
        // fragment manager adds it to, not from this call.
        View view = inflater.inflate(R.layout.customer_detail_related_layout, null);
        context = activity.getApplicationContext();
        // Views must be bound here, before onActivityCreated, because initData's results and
        // onActivityResult write to these badge fields.
        initViews(view);
        return view;
    }

    /**
     * Binds the four badge TextViews and makes each row layout report clicks to onClick; the news
     * TextView is bound but never written.
     */
    private void initViews(View view) {
        doVisitLayout = (LinearLayout) view.findViewById(R.id.ll_do_visit);
        doVisitLayout.setOnClickListener(this);
        doVisitSum = (TextView) view.findViewById(R.id.tv_dovisit_sum);
        contactsLayout = (LinearLayout) view.findViewById(R.id.ll_contacts);
        contactsLayout.setOnClickListener(this);
        contactsSum = (TextView) view.findViewById(R.id.tv_contact_sum);
        orderLayout = (LinearLayout) view.findViewById(R.id.ll_order);
        orderLayout.setOnClickListener(this);
        orderSum = (TextView) view.findViewById(R.id.tv_order_sum);
        proLayout = (LinearLayout) view.findViewById(R.id.ll_pro);
        proLayout.setOnClickListener(this);
        proSum = (TextView) view.findViewById(R.id.tv_pro_sum);
        newsLayout = (LinearLayout) view.findViewById(R.id.ll_news);
        newsLayout.setOnClickListener(this);
        newsText = (TextView) view.findViewById(R.id.tv_news);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs initData only once the activity exists, because it relies on the arguments and on
        // the context set in onCreateView.
        initData();
    }

    @Override
    public void recordPage() {
        super.recordPage();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initData() {
        // Requires a "customer" parcelable in the arguments; without one, customer.getCode()
        // fails.
        Bundle args = getArguments();
        customer = (CustomerModle) args.getParcelable("customer");
        // The null check means a repeated initData keeps the first presenter and customer code but
        // still starts a new sync.
        if (presenter == null) {
            presenter = new CustomerHandler(context);
            presenter.setHandlerListener(this);
            presenter.setCustomerCode(customer.getCode());
        }
        // Triggers the contacts request, whose result comes back asynchronously through onResult2.
        presenter.syncContacts();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request codes 24, 25, 32 and 33 are the ones passed by the four open methods;
        // resultCode is not checked, so any returned Intent updates the badge.
        if (requestCode == 24 && data != null) {
            // A missing "count" extra defaults to 0, which hides the badge.
            int count = data.getIntExtra("count", 0);
            if (count == 0) {
                doVisitSum.setVisibility(View.GONE);
            } else {
                doVisitSum.setText(count + "");
                doVisitSum.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == 25 && data != null) {
            int count = data.getIntExtra("count", 0);
            if (count == 0) {
                contactsSum.setVisibility(View.GONE);
            } else {
                contactsSum.setText(count + "");
                contactsSum.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == 32 && data != null) {
            int count = data.getIntExtra("count", 0);
            if (count == 0) {
                orderSum.setVisibility(View.GONE);
            } else {
                orderSum.setText(count + "");
                orderSum.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == 33 && data != null) {
            int count = data.getIntExtra("count", 0);
            if (count == 0) {
                proSum.setVisibility(View.GONE);
            } else {
                proSum.setText(count + "");
                proSum.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public <T> void onResult2(T t) {
        // Assumes the presenter always delivers an android.os.Message; any other type throws
        // ClassCastException here.
        handler.sendMessage((Message) t);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // The analytics agent is notified before dispatching, so every click is recorded even for
        // ids that fall to default.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.ll_do_visit:
                openVisitPlans();
                break;
            case R.id.ll_contacts:
                openContacts();
                break;
            case R.id.ll_order:
                openOrders();
                break;
            case R.id.ll_pro:
                openSales();
                break;
            case R.id.ll_news:
                openNews();
                break;
            default:
                break;
        }
    }

    /**
     * Each open method passes only the customer code and starts the screen for a result, so its
     * returned count can update the badge on return.
     */
    private void openVisitPlans() {
        Intent intent = new Intent();
        intent.setClass(activity, CustomerDetailVisitPlanListActivity.class);
        intent.putExtra("customerCode", customer.getCode());
        // start activity
        startActivityForResult(intent, 24);
    }

    private void openContacts() {
        Intent intent = new Intent();
        intent.setClass(activity, ContactListActivity.class);
        intent.putExtra("customerCode", customer.getCode());
        // start activity
        startActivityForResult(intent, 25);
    }

    private void openOrders() {
        Intent intent = new Intent();
        intent.setClass(activity, OrderManageActivity.class);
        intent.putExtra("customerCode", customer.getCode());
        // start activity
        startActivityForResult(intent, 32);
    }

    private void openSales() {
        Intent intent = new Intent();
        intent.setClass(activity, SalesListActivity.class);

        intent.putExtra("customerCode", customer.getCode());
        // start activity
        startActivityForResult(intent, 33);
    }

    private void openNews() {
        // news entry has no target screen
    }

}
