/*
 * Shows one customer's detail screen: the customer passed in the arguments, a detail view built
 * from JSON, a collapsible contact list, the marked map location, the assigned employees and the
 * remarks. initData reads the customer and sets up CustomerHandler. Its results come back through
 * onResult2 as Messages, and handler uses them to fill the detail view, replace the contacts or
 * apply a picked location. Child screens report back through onActivityResult by request code.
 * Location and remarks edits are recorded in flags the host reads through getters, and a new
 * location text is also passed to listener.
 */
package com.talnodex.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.ContactDetailActivity;
import com.talnodex.activity.CustomerDetailActivity;
import com.talnodex.activity.CustomerRemarksActivity;
import com.talnodex.activity.InitiativeLocationActivity;
import com.talnodex.activity.SelectUsedActivity;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.CusContacts;
import com.talnodex.dao.CustomerModle;
import com.talnodex.dao.PointInfo;
import com.talnodex.handler.BaseHandler;
import com.talnodex.handler.CusContactsHandler;
import com.talnodex.handler.CustomerHandler;
import com.talnodex.handler.CustomerService;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.CardScanHelper;
import com.talnodex.util.CardTextUtil;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.widget.SolidColorDrawable;

@NickName(value = "jbxx")
@SuppressLint("ResourceAsColor")
public class CustomerDataFragment extends BaseFragment implements View.OnClickListener, BaseHandler.HandlerListener {

    /** The loading view. */
    private ImageView loadingView;

    /** The scroll layout. */
    private ScrollView scrollLayout;

    /** The info layout. */
    private LinearLayout infoLayout;

    /**
     * Row holding the location text; it is clickable only while the customer has no marked point,
     * and it is disabled once a point is saved.
     */
    private LinearLayout locAddressLayout;
    private TextView addressView;

    /**
     * Header row that toggles the contact list between showing only its first item and showing all
     * items; the expanded state is kept as the tag of expandListView.
     */
    private LinearLayout contactTopLayout;
    private TextView expandListView;
    private LinearLayout contactListLayout;
    private LinearLayout addContactLayout;

    private LinearLayout customerDescLayout;
    private TextView customerDescView;

    private TextView employeeNameView;

    /** 当前客户. */
    private CustomerModle customer;

    /** 客户业务处理类. */
    private CustomerHandler dataLoader;

    /** 客户信息业务. */
    private CustomerService dataCache;

    /** The context. */
    private Context context;

    private CusContactsHandler contactStore;

    /**
     * Told of the new location description after a point is saved, so the host can update its own
     * display.
     */
    private CustomerDetailActivity.CustomerChangeCallback listener;

    /**
     * Set after a location result returns and read by the host through isLocationChanged; neither
     * flag is ever reset in this class.
     */
    private boolean locationChanged = false; // 标记点坐标是否发生更改
    private boolean remarksChanged = false; // 标记备注是否发生更改
    /**
     * Holds the edited remarks only when remarksChanged was set; otherwise it keeps its empty
     * default.
     */
    private String changedRemarks = "";

    public void setListener(CustomerDetailActivity.CustomerChangeCallback listener) {
        this.listener = listener;
    }

    public boolean isLocationChanged() {
        return locationChanged;
    }

    public boolean isRemarksChanged() {
        return remarksChanged;
    }


    public String getChangedRemarks() {
        return changedRemarks;
    }

    /**
     * Applies a picked point: shows it as plain text, drops the underline and icon, and disables
     * the row so it cannot be picked again. It sets isLabel to "1", which refreshCustomerInfo
     * treats as already marked, and saves the point. For example, longitude 116.4 and latitude
     * 39.9 are sent as "116.4,39.9". A null point is ignored.
     */
    public void showLocation(PointInfo pointInfo) {
        if(pointInfo == null)
            return;
        // 标记点变更
        addressView.getPaint().setUnderlineText(false);
        addressView.setText(pointInfo.getPoiName() + "(" + pointInfo.getAddress() + ")");
        addressView.setTextColor(getResources().getColor(R.color.tabbar_text_select));
        addressView.setCompoundDrawables(null, null, null, null);
        locAddressLayout.setEnabled(false);
        customer.setIsLabel("1");
        customer.setLocDesc(pointInfo.getPoiName() + "(" + pointInfo.getAddress() + ")");
        // 提交标记点变更
        String loc = pointInfo.getLongitude() + "," + pointInfo.getLatitude();
        dataLoader.saveLocation(customer.getCode(), loc, customer.getLocDesc());
        if (listener != null) {
            listener.onTextChanged(customer.getLocDesc());
        }
    }

    /**
     * Contact JSON objects kept in step with contactListLayout; the count of this array, not the
     * child count, decides which buttons updateContactVisibility shows.
     */
    public JsonArray contacts = new JsonArray();

    /**
     * Receives the Messages posted by onResult2 and onActivityResult and switches on msg.what, so
     * view updates run on the thread that owns this handler.
     */
    private Handler handler = new Handler() {
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                // customer info loaded
                case 6291476:
                    // A non-empty JSON string shows the details; a null or empty one hides the
                    // scroll view and shows the empty-state image instead of the loading view.
                    String jsStr = (String) msg.obj;
                    if (jsStr != null && !TextUtils.isEmpty(jsStr)) {
                        scrollLayout.setVisibility(View.VISIBLE);
                        loadingView.setVisibility(View.GONE);
                        customer.setRemarks(CardTextUtil.getRemarks(jsStr));
                        customerDescView.setText(customer.getRemarks());
                        View info = CardTextUtil.createDetailView(context, activity, jsStr);
                        // The first two children of infoLayout are kept and any detail view added
                        // by an earlier load is removed, so reloading does not stack duplicate
                        // detail views.
                        if (infoLayout.getChildCount() > 2) {
                            infoLayout.removeViews(2, infoLayout.getChildCount() - 2);
                        }
                        if (info != null) {
                            info.findViewById(R.id.detail_parent).setBackgroundDrawable(null);
                            infoLayout.addView(info);
                        }
                    } else {
                        scrollLayout.setVisibility(View.GONE);
                        loadingView.setVisibility(View.VISIBLE);
                        loadingView.setImageResource(R.drawable.today_plan_null_icon);
                    }
                    break;
                // contacts loaded
                case 6291479:
                    // Replaces the whole contact array with the loaded one and rebuilds the list,
                    // discarding any items added in this screen before the load.
                    contacts = (JsonArray) msg.obj;
                    refreshContacts();
                    break;
                // location picked
                case 6291480:
                    PointInfo pointInfo = (PointInfo) msg.obj;
                    // A point with latitude or longitude exactly 0.0 is treated as no position,
                    // and the location is left unchanged.
                    if (pointInfo == null || pointInfo.getLatitude() == 0.0 || pointInfo.getLongitude() == 0.0) {
                        break;
                    }
                    showLocation(pointInfo);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Instantiates a new customer data fragment.
     */
    public CustomerDataFragment() {

    }

    /**
     * Rebuilds the contact views from contacts, one item for each usable object, then reapplies
     * the collapse state. An exception stops the rebuild and is only printed, so the list may be
     * left partly filled.
     */
    private void refreshContacts() {
        try {
            contactListLayout.removeAllViews();
            for(int i=0; i<this.contacts.length(); i++) {
                JsonObject2 contact = this.contacts.getJsonObject(i);
                addContactItem(contact);
            }
            // 刷新收起和添加按钮的显示
            updateContactVisibility();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.customer_detail_info, null);
        bindViews(view);
        bindClickListeners();
        view.setBackgroundDrawable(new SolidColorDrawable());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The detail view stays hidden until a non-empty result arrives, so each resume while it
        // is still hidden requests the customer info and contacts again.
        if (scrollLayout.getVisibility() == View.GONE) {
            dataLoader.syncCustomerInfo();
            dataLoader.syncContacts();
        }
    }

    private void bindViews(View view) {
        loadingView = (ImageView) view.findViewById(R.id.iv_loading);
        scrollLayout = (ScrollView) view.findViewById(R.id.sv_layout);
        infoLayout = (LinearLayout) view.findViewById(R.id.ll_info_layout);
        locAddressLayout = (LinearLayout) view.findViewById(R.id.ll_loc_address);
        addressView = (TextView) view.findViewById(R.id.tv_address);
        contactTopLayout = (LinearLayout) view.findViewById(R.id.ll_contact_top);
        expandListView = (TextView) view.findViewById(R.id.tv_expand_list);
        contactListLayout = (LinearLayout) view.findViewById(R.id.ll_contact_list);
        addContactLayout = (LinearLayout) view.findViewById(R.id.ll_add_contact);
        customerDescLayout = (LinearLayout) view.findViewById(R.id.ll_customerdesc);
        customerDescView = (TextView) view.findViewById(R.id.tv_customer_desc);
        employeeNameView = (TextView) view.findViewById(R.id.tv_customer_employee_name);
        LinearLayout data = (LinearLayout) view.findViewById(R.id.ll_customer_data);
        data.setBackgroundDrawable(new SolidColorDrawable());
    }

    private void bindClickListeners() {
        contactTopLayout.setOnClickListener(this);
        addContactLayout.setOnClickListener(this);
        customerDescLayout.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
        refreshCustomerInfo();
    }

    private void initData() {
        // Requires a "customer" parcelable in the arguments; without it the calls on customer
        // below throw.
        customer = ((CustomerModle) getArguments().getParcelable("customer"));
        context = activity.getApplicationContext();

        dataLoader = new CustomerHandler(context);
        // Registering this fragment as listener sends loader results to onResult2.
        dataLoader.setHandlerListener(this);
        // 获取基础信息
        dataLoader.setCustomerCode(customer.getCode());
        dataCache = new CustomerService(context);
        contactStore = new CusContactsHandler(context);
    }

    private void refreshCustomerInfo() {
        // An empty isLabel or "0" means no marked point: the address is drawn underlined in red
        // and the row opens the location picker; any other value shows the saved description
        // without an icon.
        if (TextUtils.isEmpty(customer.getIsLabel()) || "0".equals(customer.getIsLabel())) {
            addressView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            addressView.getPaint().setAntiAlias(true);
            addressView.setTextColor(getResources().getColor(R.color.main_red));
            locAddressLayout.setOnClickListener(this);
        } else {
            addressView.setText(customer.getLocDesc());
            addressView.setCompoundDrawables(null, null, null, null);
        }
        // Both syncs are requested here and their results arrive later through handler; the
        // remarks and contacts drawn below are the customer's current values until then.
        dataLoader.syncCustomerInfo();
        dataLoader.syncContacts();
        customerDescView.setText(customer.getRemarks());
        // Joins the employee names with a newline between them and none at the end; for example
        // ["A", "B", "C"] becomes "A\nB\nC".
        String tmp = "";
        for (int i = 0; i < customer.getEmployeeList().size(); i++) {
            tmp+=customer.getEmployeeList().get(i);
            // 如果需要换行
            if(i+1<customer.getEmployeeList().size())
                tmp+="\n";
        }
        employeeNameView.setText(tmp);
        refreshContacts();
    }

    /**
     * With no contacts only the add row shows, and with one only the header shows. With more, both
     * show when the tag is "1" (expanded). Otherwise, including a null tag, every item after the
     * first and the add row are hidden.
     */
    private void updateContactVisibility() {
        if (contacts.length() == 0) {
            contactTopLayout.setVisibility(View.GONE);
            addContactLayout.setVisibility(View.VISIBLE);
        } else if (contacts.length() == 1) {
            contactTopLayout.setVisibility(View.VISIBLE);
            addContactLayout.setVisibility(View.GONE);
        } else {
            contactTopLayout.setVisibility(View.VISIBLE);
            addContactLayout.setVisibility(View.VISIBLE);
            String tag = (String) expandListView.getTag();
            if (tag != null && tag.equals("1")) {
                for (int i = 0; i < contactListLayout.getChildCount(); i++) {
                    contactListLayout.getChildAt(i).setVisibility(View.VISIBLE);
                }
            } else {
                for (int i = 0; i < contactListLayout.getChildCount(); i++) {
                    if (i > 0) {
                        contactListLayout.getChildAt(i).setVisibility(View.GONE);
                    }
                }
                addContactLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses an up arrow when expanded and a down arrow when collapsed; setBounds is needed because
     * setCompoundDrawables draws a drawable at its own bounds.
     */
    private void setExpandButton(TextView btn, boolean isExpand, String text) {
        Drawable arraw = null;
        if (isExpand) {
            arraw = getResources().getDrawable(R.drawable.public_icon_redup);
        } else {
            arraw = getResources().getDrawable(R.drawable.public_icon_reddown);
        }
        arraw.setBounds(0, 0, arraw.getMinimumWidth(), arraw.getMinimumHeight());
        btn.setCompoundDrawables(null, null, arraw, null);
        btn.setText(text);
    }

    /**
     * Null or empty objects add no view, so the child count can be lower than contacts.length().
     */
    private void addContactItem(JsonObject2 contact) {
        if (contact == null || contact.length() == 0)
            return;

        RelativeLayout item = (RelativeLayout) View.inflate(context, R.layout.customer_detail_contact_item, null);
        // Each item gets a fixed height of 60 dp, converted to pixels for the current screen.
        contactListLayout.addView(item, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, NetworkUtil2.dip2px(context, 60.0F)));
        TextView phone = (TextView) item.findViewById(R.id.item_phone);
        TextView name = (TextView) item.findViewById(R.id.item_name);
        TextView deptname = (TextView) item.findViewById(R.id.item_deptname);
        TextView duty = (TextView) item.findViewById(R.id.item_phone);
        try {
            name.setText(contact.getString("name"));
            deptname.setText("");
            duty.setText("");
            JsonArray phs = contact.getJsonArray("phone");
            if (phs != null && phs.length() > 0) {
                JsonObject2 objo = phs.getJsonObject(0);
                // Each phone entry maps a phone type to a number; only the first entry's first key
                // is read, and its value becomes the shown number.
                String phoneType = (String) objo.keys().next();
                duty.setText(objo.getString(phoneType));
            }
            JsonArray departs = contact.getJsonArray("dep");
            if (departs != null && departs.length() > 0) {
                JsonObject2 object2 = departs.getJsonObject(0);
                // the value of the first entry is used as the key of the department name
                String depKey = object2.getString((String) object2.keys().next());
                if (depKey != null) {
                    String nameStr = object2.getString(depKey);
                    if (nameStr == null || nameStr.isEmpty()) {
                        deptname.setVisibility(View.GONE);
                    } else {
                        deptname.setText(nameStr);
                        deptname.setVisibility(View.VISIBLE);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The item opens the contact detail screen with this contact's JSON. The phone text is
        // read only after the fields above are filled, so the dial listener gets the number that
        // was shown.
        item.setOnClickListener(new ContactDetailListener(contact.toString()));
        String phStr = phone.getText().toString();
        phone.setOnClickListener(new DialListener(phStr));
    }

    @Override
    public <T> void onResult2(T result) {
        // Every result from the loader must be a Message; it is queued to handler rather than
        // handled in this call.
        handler.sendMessage((Message) result);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CardScanHelper gets the first chance to handle the result, given the current contact
        // count; when it returns true, no other branch runs.
        if(CardScanHelper.handleActivityResult(this.activity, requestCode, resultCode, data, CardScanHelper.TYPE_CONTACT_ADD, this.contacts.length()))
            return;
        else if (requestCode == 200 && resultCode == 300) {
            if (data != null) {
                handleContactResult(data);
            }
        }  else if (requestCode == 23) {
            if (data != null) {
                // Picking a location takes two steps: the screen for request 23 returns "loc"
                // true, and this then opens the map picker under request 102.
                if (data.getBooleanExtra("loc", false)) {
                    Intent intent_map = new Intent();
                    intent_map.putExtra(UserTrackActivity.INTENT_USER_TRACK_PAGE_ID, "dwqr");
                    intent_map.putExtra("is_to_take_photo", false);
                    intent_map.setClass(activity, InitiativeLocationActivity.class);
                    startActivityForResult(intent_map, 102);
                }
            }
        } else if (102 == requestCode) {
            if (data != null) {
                PointInfo pointInfo = (PointInfo) data.getParcelableExtra("pointInfo");
                // The point goes through handler, the same path as loaded points, so the
                // zero-coordinate check applies to it as well.
                Message msg = new Message();
                msg.what = 6291480;
                msg.obj = pointInfo;
                handler.sendMessage(msg);
                // 标记点坐标发生更改
                locationChanged = true;
            }
        } else if (2137 == requestCode) {
            if (data != null) {
                String remarks = data.getStringExtra("remarks");
                // A change is flagged only when the old remarks were not null and differ from the
                // new ones; the new remarks are stored and shown in every case.
                if (customer.getRemarks() != null && !customer.getRemarks().equals(remarks)) {
                    changedRemarks = remarks;
                    remarksChanged = true;
                }
                customer.setRemarks(remarks);
                customerDescView.setText(remarks);
            }
        }
    }

    /**
     * Adds a returned contact: it draws the item, appends it to contacts, and saves it both as a
     * contact record and in the customer's cached contact JSON. It is uploaded only when not in
     * offline mode. An exception skips the remaining steps, but the visibility update still runs.
     */
    private void handleContactResult(Intent data) {
        @SuppressWarnings("unused")
        int pos = data.getIntExtra("pos", -1);
        @SuppressWarnings("unused")
        String name = data.getStringExtra("name");
        String jsonData = data.getStringExtra("result");
        if (jsonData != null && !jsonData.isEmpty()) {
            try {
                JsonObject2 jsonObject2 = new JsonObject2(jsonData);
                addContactItem(jsonObject2);
                contacts.put(jsonObject2);
                CusContacts contactBean = contactStore.fromContactJson(customer.getCode(), jsonObject2);
                contactStore.saveContact(contactBean);
                // 更新联系人到本地
                dataCache.updateContactJson(contacts.toString(), customer.getCode());
                if(!AppConfig.isOfflineMode())
                    dataCache.uploadContacts(customer.getCode(), contacts, jsonObject2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateContactVisibility();
        }
    }

    @Instrumented
    @Override
    public void onClick(View v) {
        // Passes the click to the GrowingIO agent before the click is handled.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.ll_loc_address:
                UserTrackLogger.logEvent("bzdz");
                Intent intent = new Intent();
                intent.setClass(activity, SelectUsedActivity.class);
                startActivityForResult(intent, 23);
                break;
            case R.id.ll_contact_top:
                // Any tag other than "0", including null, counts as expanded, so such a click
                // collapses the list to its first item.
                String tag = (String) expandListView.getTag();
                if (tag != null && tag.equals("0")) {
                    expandListView.setTag("1");
                    setExpandButton(expandListView, true, "收起更多");
                    for (int i = 0; i < contactListLayout.getChildCount(); i++) {
                        contactListLayout.getChildAt(i).setVisibility(View.VISIBLE);
                    }
                    addContactLayout.setVisibility(View.VISIBLE);
                } else {
                    expandListView.setTag("0");
                    setExpandButton(expandListView, false, "展示更多");
                    for (int i = 0; i < contactListLayout.getChildCount(); i++) {
                        if (i > 0) {
                            contactListLayout.getChildAt(i).setVisibility(View.GONE);
                        }
                    }
                    addContactLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.ll_add_contact:
                UserTrackLogger.logEvent("xzlxr");
                // The current contact count is passed to the card scan dialog, matching the count
                // passed when its result is handled in onActivityResult.
                CardScanHelper.showCardScanDialog(activity, CardScanHelper.TYPE_CONTACT_ADD, contacts.length());
                break;
            case R.id.ll_customerdesc:
                UserTrackLogger.logEvent("bz");
                openRemarksEditor();
                break;
            default:
                break;
        }
    }

    /**
     * The editor gets the whole customer and returns the new text as the "remarks" extra under
     * request 2137.
     */
    private void openRemarksEditor() {
        Intent intent = new Intent();
        intent.setClass(context, CustomerRemarksActivity.class);
        intent.putExtra("customer", customer);
        startActivityForResult(intent, 2137);
    }

    /**
     * Opens the dialer with the number already filled in; ACTION_DIAL does not place the call.
     */
    class DialListener implements View.OnClickListener {

        String phoneNumber;

        public DialListener(String phoneNumber) {
            super();
            this.phoneNumber = phoneNumber;
        }

        @Instrumented
        @Override
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
            // Started with FLAG_ACTIVITY_NEW_TASK, so the dialer opens in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Opens the contact detail screen, passing the contact's JSON string as the "result" extra.
     */
    class ContactDetailListener implements View.OnClickListener {

        String contactData;

        public ContactDetailListener(String contactData) {
            super();
            this.contactData = contactData;
        }

        @Instrumented
        @Override
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            Intent intent = new Intent(activity, ContactDetailActivity.class);
            intent.putExtra("result", contactData);
            startActivity(intent);
        }
    }

}
