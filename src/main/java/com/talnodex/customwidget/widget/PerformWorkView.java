/*
 * Builds a paged grid of customer work shortcuts for the given activity, shows it with a dot
 * indicator, and routes taps to visits, module forms, plugins, the plugin market, photos or a
 * contact popup. setCustomerCode loads the customer, and inflateView inflates the layout and calls
 * reloadItems. reloadItems flattens the module list into items and slices it into pages of eight,
 * each with its own PerformWorkAdapter. currentPage, kept by PageChangeListener, picks which page
 * adapter resolves a click position. The instance subscribes to EventBus on creation and on window
 * attach, unsubscribes on detach, and rebuilds the grid when a matching plugin event arrives.
 */
package com.talnodex.customwidget.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.easemob.chatuidemo.adapter.ExpressionPagerAdapter;
import com.easemob.chatuidemo.widget.ExpandGridView;
import com.talnodex.activity.CustomerVisitIngActivity;
import com.talnodex.activity.InitiativeLocationActivity;
import com.talnodex.activity.SelectUsedActivity;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.application.SOSApplication;
import com.talnodex.convertible.CustomerCodeDynamicActivity;
import com.talnodex.convertible.DynamicIncreasedActivity;
import com.talnodex.dao.CustomerModle;
import com.talnodex.dao.PointInfo;
import com.talnodex.dao.PromotionModle;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.CustomerListManager;
import com.talnodex.handler.VisitDataManager;
import com.talnodex.handler.VisitModuleStore;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.plugin.PluginEvent;
import com.talnodex.plugin.PluginInfo;
import com.talnodex.plugin.PluginManager;
import com.talnodex.plugin.context.CustomerContext;
import com.talnodex.sales.R;
import com.talnodex.userdefined.photomessage.PhotoMessageActivity;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.ImageOptionsUtil;
import com.talnodex.util.ModuleUtils;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.storage.PreferenceHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the click listener of every page grid; positions passed to onItemClick are relative to
 * the page, so they are resolved through the adapter of currentPage.
 */
public class PerformWorkView implements AdapterView.OnItemClickListener{

	private Activity activity;
	private ViewPager pager;
	private LinearLayout cardLayout,pointLayout,cancelLayout;
	/**
	 * One adapter per page, rebuilt by buildPages; each holds a subList view of items, so changing
	 * a map in items shows on its page after notifyDataSetChanged.
	 */
	private PerformWorkAdapter[] pageAdapters;
	/**
	 * Index of the selected page; it picks the indicator dot to disable and the adapter that
	 * resolves clicks, so it is reset to 0 whenever the pages are rebuilt.
	 */
	private int currentPage = 0;
	/**
	 * Flattened, ordered entries of the whole grid; buildItemList clears and refills this same
	 * list rather than replacing it, so subList views taken before a rebuild no longer apply.
	 */
	private List<HashMap<String, String>> items;
	private String customerCode;
	private CustomerListManager customerDao;
	private PopupWindow popupWindow;
	private CustomerModle customer;
	/**
	 * Module list from ModuleUtils; buildItemList removes entries from it as it moves them into
	 * items, so after a build it holds only the modules not placed in a fixed slot.
	 */
	private List<HashMap<String, String>> menuItems;
	private WorkViewListener listener;
	private VisitModuleStore settings;
	
	public PerformWorkView(Activity activity){
		this.activity = activity;
		items = new ArrayList<HashMap<String,String>>();
		customerDao = new CustomerListManager(SOSApplication.getInstance().getApplicationContext());
		settings = new VisitModuleStore(SOSApplication.getInstance().getApplicationContext());
		registerEventBus();
	}
	
	/**
	 * Guards against registering twice or unregistering when not registered; both the constructor
	 * and the attach listener register.
	 */
	private boolean registered = false;
	private void registerEventBus() {
		registered = true;
		EventBus.getDefault().register(this);
	}

	/**
	 * Anonymous object whose finalize calls unregisterEventBus when the garbage collector reclaims
	 * it together with this view.
	 */
	@SuppressWarnings("unused")
	private final Object finalizeGuard = new Object() {
		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			PerformWorkView.this.unregisterEventBus();
		}
	};

	public void unregisterEventBus() {
		if(registered) {
			registered = false;
			EventBus.getDefault().unregister(this);
		}
	}
	
	/**
	 * EventBus delivers this on the main thread because of its method name; only events whose data
	 * type is 12 rebuild the grid, which also resets currentPage to 0. reloadItems uses the views
	 * found by inflateView.
	 */
	public void onEventMainThread(PluginEvent event) {
		if (event != null && event.getData().getType() == 12) {
			reloadItems();
		}
	}
	
	public void setCustomerCode(String customerCode){
		this.customerCode = customerCode;
		// Loads the customer record before the null check, then publishes its code and name to the
		// static CustomerContext; a null code clears both fields, and
		// CustomerContext.refresh(null) runs in either case. buildItemList may read customer, so
		// it must be set before inflateView.
		customer = customerDao.getCustomerByCode(customerCode);
        if(customerCode != null){
			CustomerContext.customerCode = customer.getCode();
			CustomerContext.customerName = customer.getName();
        }else{
            CustomerContext.customerCode = null;
            CustomerContext.customerName = null;
        }
        CustomerContext.refresh(null);
	}
	
	/**
	 * Shows the cancel bar only when the layout is already inflated; if this is called earlier,
	 * the bar keeps whatever visibility the layout gives it.
	 */
	public void setListener(WorkViewListener listener) {
		this.listener = listener;
		if(this.cancelLayout != null){
			cancelLayout.setVisibility(View.VISIBLE);
		}
	}
	
	public View inflateView(ViewGroup container){
		View view = View.inflate(activity, R.layout.perform_work_view_layout, container);
		// Re-subscribes when the view is attached again after a detach, so a view that leaves and
		// re-enters a window keeps receiving plugin events; registered prevents a second
		// subscription on the first attach, since the constructor already subscribed.
		view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				if (!registered) {
					registerEventBus();
				}
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				unregisterEventBus();
			}
		});
		cardLayout = (LinearLayout) view.findViewById(R.id.card_layout);
		pager = (ViewPager) view.findViewById(R.id.vPager);
		pointLayout = (LinearLayout) view.findViewById(R.id.point_layout);
		cancelLayout = (LinearLayout) view.findViewById(R.id.perform_view_cancel);
		// Tapping the cancel bar only forwards to the listener; without one set, the tap does
		// nothing.
		cancelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClose();
				}
			}
		});
		// Must run after the findViewById calls, since it fills pager and pointLayout.
		reloadItems();
		return view;
	}
	
	private void reloadItems() {
		// Reset before buildPages so the first dot is the one enabled and clicks resolve against
		// the first page adapter.
		currentPage = 0;
		List<View> pageViews = new ArrayList<View>();
		buildItemList();
		buildPages(pageViews);
		// A fresh pager adapter and page listener replace the old ones on every rebuild.
		pager.setAdapter(new ExpressionPagerAdapter(pageViews));
		pager.setOnPageChangeListener(new PageChangeListener());
	}
	
	private void buildItemList() {
		items.clear();

		// The order is fixed. The visit entry comes first when the first module has superId "29".
		// Next come the modules with ids 41, 52, 1003, 38 and 39, in that order wherever they
		// stood, then the contact entry, the remaining modules in their original order, the plugin
		// items, and the menu entry last. For modules [29-entry, A, 39, 41] the result is
		// [29-entry, 41, 39, contact, A, plugins, menu].
		menuItems = ModuleUtils.getModuleList(activity);

		HashMap<String, String> contactMenu = ModuleUtils.createModuleItem("-2", activity.getResources().getString(R.string.icon_contact_person), null, null, null, null);
        HashMap<String, String> menuItem = ModuleUtils.createModuleItem("-1", activity.getResources().getString(R.string.menu_title), null, null, null, null);
		
		// Only the first module is checked for superId "29". Its superName becomes the
		// finish-visit label when this customer has a visiting code and visit state 1, and the
		// start-visit label otherwise, and it is then moved from menuItems into items.
		if (menuItems.size() > 0) {
			if ("29".equals(menuItems.get(0).get("superId"))) {
				if (!TextUtils.isEmpty(customer.getVisitIngCode()) && customer.getVisitState() == 1) {// 正在拜访该客户，显示“完成拜访”
					menuItems.get(0).put("superName", "完成拜访");
				} else {
					menuItems.get(0).put("superName", "开始拜访");
				}
				items.add(0, menuItems.get(0));
				menuItems.remove(0);
			}
		}

		HashMap<String, String> persetToSee = null;
		HashMap<String, String> order = null;
		HashMap<String, String> signin = null;
		HashMap<String, String> leave = null;
		HashMap<String, String> promotion = null;
		for (int i = 0; i < menuItems.size(); i++) {
			HashMap<String, String> orderItem = menuItems.get(i);
			String itemId = orderItem.get("id");
			if ("41".equals(itemId)) {
				// Removing shifts the next entry into index i, so i is stepped back to examine it.
				// The later checks in this pass compare the same itemId against different ids and
				// cannot match again. If two modules share one of these ids, both are removed but
				// only the later one is kept.
				menuItems.remove(i);
				i--;
				order = orderItem;
			}
			if ("52".equals(itemId)) {
				menuItems.remove(i);
				i--;
				persetToSee = orderItem;
			}
			if ("1003".equals(itemId)) {
				menuItems.remove(i);
				i--;
				signin = orderItem;
			}
			if ("38".equals(itemId)) {// 巡店检查
				menuItems.remove(i);
				i--;
				leave = orderItem;
			}
			if ("39".equals(itemId)) {
				menuItems.remove(i);
				i--;
				promotion = orderItem;
			}
		}
		if (order != null) {
			items.add(order);
		}
		if (persetToSee != null) {
			items.add(persetToSee);
		}
		if (signin != null) {
			items.add(signin);
		}
		if (leave != null) {
			items.add(leave);
		}
		if (promotion != null) {
			items.add(promotion);
		}
		// The contact entry ("-2") is always present, whatever the module list holds.
		items.add(contactMenu);
		for (int i = 0; i < menuItems.size(); i++) {
			HashMap<String, String> orderItem = menuItems.get(i);
			items.add(orderItem);
		}
		items.addAll(ModuleUtils.getPluginItems());

		// The menu entry ("-1") always ends the list, so items is never empty and at least one
		// page is built.
		items.add(menuItem);
	}
	
	/**
	 * 更新拜访状态
	 */
	public void refreshVisitState() {
		// Reloads the customer and relabels the first entry with superId "29"; here the
		// finish-visit label depends on the customer's code equalling its visiting code, not on
		// visit state. The maps are shared with the page subLists, so notifying each page adapter
		// redraws the label.
		customer = customerDao.getCustomerByCode(customerCode);
		for (HashMap<String, String> map : items) {
			if (map.get("superId").equals("29")) {
				if (customer.getCode().equals(customer.getVisitIngCode())) {// 正在拜访该客户，显示“完成拜访”
					map.put("superName", "完成拜访");
				} else {
					map.put("superName", "开始拜访");
				}
				break;
			}
		}
		for (PerformWorkAdapter adapter : pageAdapters) {
			adapter.notifyDataSetChanged();
		}
	}
	
	private void buildPages(List<View> pageViews) {
		// Ceiling division into pages of eight: 19 items give 19/8 = 2 with remainder 3, so 3
		// pages, the last holding items 16 to 18.
		int total_page = items.size() / 8;
		if (items.size() % 8 > 0) {
			total_page = items.size() / 8 + 1;
		}
		pageAdapters = new PerformWorkAdapter[total_page];
		for (int i = 0; i < total_page; i++) { // 动态获取页数
			View layout = View.inflate(activity, R.layout.perform_work_item_layout, null);
			ExpandGridView gridview = (ExpandGridView) layout.findViewById(R.id.gridview);
			pageAdapters[i] = new PerformWorkAdapter();
			List<HashMap<String, String>> viewItems = null;
			// Full pages take eight items and the last page takes the rest. With 16 items, page 1
			// has (1+1)*8 = 16, which is not below 16, so it takes subList(8, 16), also eight
			// items.
			if ((i + 1) * 8 < items.size()) {
				viewItems = items.subList(i * 8, (i + 1) * 8);
			} else {
				viewItems = items.subList(i * 8, items.size());
			}
			pageAdapters[i].setItems(viewItems);
			gridview.setAdapter(pageAdapters[i]);
			// 设置OnItemClickListener
			gridview.setOnItemClickListener(this);
			pageViews.add(layout);
		}
		// Adds one dot per page, all disabled except currentPage. With a single page no dots are
		// added and the layout's visibility is left unchanged.
		pointLayout.removeAllViews();
		if (total_page > 1) {
			pointLayout.setVisibility(View.VISIBLE);
			for (int i = 0; i < total_page; i++) {
				View point = new View(activity);

				point.setBackgroundResource(R.drawable.expression_bottom_point_background);
				// Each dot is 5dp square with 7dp to its right, converted to pixels for the screen
				// density.
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(DensityUtil.dip2px(activity, 5), DensityUtil.dip2px(activity, 5));
				param.rightMargin = DensityUtil.dip2px(activity, 7);
				point.setLayoutParams(param);
				point.setEnabled(false);
				pointLayout.addView(point);
			}
			pointLayout.getChildAt(currentPage).setEnabled(true);
		}
	}
    
    /**
     * Grid adapter for one page; its items is a window into the outer items list, set by
     * buildPages.
     */
    public class PerformWorkAdapter extends BaseAdapter{
		
		private List<HashMap<String, String>> items;
		
		public void setItems(List<HashMap<String, String>> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			// Returns 0 until setItems runs, so an adapter without items shows an empty grid.
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the recycled cell and its IconHolder when given one. Plugin entries expect a
		 * numeric id and load the registered plugin's icon through the global image loader. When
		 * no plugin has that id, they fall back to the default plugin image and log a line. Other
		 * entries take a built-in icon and a label chosen from the map.
		 */
		@Override
		public View getView(int location, View convertView, ViewGroup parent) {
			IconHolder holder ;
			if(convertView == null){
				holder = new IconHolder();
				convertView = View.inflate(activity, R.layout.perform_work_icon_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon_img);
				holder.label = (TextView) convertView.findViewById(R.id.icon_desc);
				convertView.setTag(holder);
			}else{
				holder = (IconHolder) convertView.getTag();
			}
			
			HashMap<String, String> item = items.get(location);
			
			if ("plugin".equals(item.get("superId"))) {
				String itemName = item.get("superName");

				int pluginId = Integer.parseInt(item.get("id"));
                PluginInfo pluginInfo = PluginManager.getInstance().getPluginById(pluginId);
                if (pluginInfo != null) {
                    SOSApplication.getGlobalImageLoader().displayImage(pluginInfo.getIcon(), holder.icon, ImageOptionsUtil.createOptions(DensityUtil.dip2px(activity, 4), R.drawable.plugin_default_image));
                } else {
                    holder.icon.setImageResource(R.drawable.plugin_default_image);
                    Logger.log("PerformWorkView", "插件不存在，pluginId=" + pluginId);
                }
				holder.label.setText(itemName);
				
			} else {
				holder.icon.setImageResource(getItemIcon(item));
				holder.label.setText(getItemLabel(item));
			}
			
			return convertView;
		}
		
		/**
		 * Prefers lowerName, then name, then superName, skipping empty values, and returns an
		 * empty string if all are empty. An entry with id "38" always shows name, even when name
		 * is empty or absent.
		 */
		private String getItemLabel(HashMap<String, String> item){
			String label = "";
			
			if(!TextUtils.isEmpty(item.get("lowerName"))){
				label = item.get("lowerName");
			}else if(!TextUtils.isEmpty(item.get("name"))){
				label = item.get("name");
			}else if(!TextUtils.isEmpty(item.get("superName"))){
				label = item.get("superName");
			}
			if("38".equals(item.get("id"))){
				label = item.get("name");
			}
			
			return label;
		}
		
		/**
		 * Tests run in order and the first match wins, so an entry with superId "29" gets the
		 * visit icon whatever its id. Ids and superIds not listed get the default icon.
		 */
		private int getItemIcon(HashMap<String, String> item){
			int icon = 0;
			
			if("29".equals(item.get("superId"))){
				icon = R.drawable.im_client_session_visit_btn;
			}else if("41".equals(item.get("id"))){
				icon = R.drawable.im_client_session_order_btn;
			}else if("52".equals(item.get("id"))){
				icon = R.drawable.im_client_session_promotion_btn;
            }else if("51".equals(item.get("id"))){
                icon = R.drawable.im_client_session_promotion_apply_btn;
			}else if("1003".equals(item.get("id"))){
				icon = R.drawable.im_client_session_check_btn;
			}else if("38".equals(item.get("id"))){
				icon = R.drawable.im_client_session_inspection_btn;
			}else if("39".equals(item.get("id"))){
                icon = R.drawable.im_client_session_expense_btn;
			} else if("-2".equals(item.get("superId"))){
                icon = R.drawable.im_client_session_contact_btn;
            } else if ("-1".equals(item.get("superId"))){
                icon = R.drawable.im_client_session_add_btn;
            }else if ("54".equals(item.get("superId"))){
                icon = R.drawable.im_client_session_photo_btn;
			} else if("100001".equals(item.get("id"))){
				icon = R.drawable.demo_im_100001_btn;
			} else if("100002".equals(item.get("id"))){
				icon = R.drawable.demo_im_100002_btn;
			} else if("100003".equals(item.get("id"))){
				icon = R.drawable.demo_im_100003_btn;
			} else if("100004".equals(item.get("id"))){
				icon = R.drawable.demo_im_100004_btn;
			} else if("100005".equals(item.get("id"))){
				icon = R.drawable.demo_im_100005_btn;
			} else if("100006".equals(item.get("id"))){
				icon = R.drawable.demo_im_100006_btn;
			} else if("100007".equals(item.get("id"))){
				icon = R.drawable.demo_im_100007_btn;
			} else if("100008".equals(item.get("id"))){
				icon = R.drawable.demo_im_100008_btn;
			} else if("100009".equals(item.get("id"))){
				icon = R.drawable.demo_im_100009_btn;
			} else if("100014".equals(item.get("id"))){
				icon = R.drawable.demo_im_100014_btn;
			} else if("100015".equals(item.get("id"))){
				icon = R.drawable.demo_im_100015_btn;
			} else if("100016".equals(item.get("id"))){
				icon = R.drawable.demo_im_100016_btn;
			} else if("100017".equals(item.get("id"))){
				icon = R.drawable.demo_im_100017_btn;
			} else if("100018".equals(item.get("id"))){
				icon = R.drawable.demo_im_100018_btn;
			} else{
				icon = R.drawable.im_client_session_default_btn;
			}
			
			return icon;
		}
		
	}
    
	/**
	 * Holds the icon and label views of one cell so a recycled cell skips findViewById.
	 */
	static class IconHolder{
		ImageView icon;
        TextView label;
	}

	public class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			// Ignore it
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Ignore it
		}

		/**
		 * Enables the dot of the new page, disables the dot of the previous page, then records the
		 * new index for onItemClick. Dots are touched only while the indicator is visible, but
		 * currentPage is always updated.
		 */
		@Override
		public void onPageSelected(int index) {
			if(pointLayout.getVisibility() == View.VISIBLE){
				pointLayout.getChildAt(index).setEnabled(true);
				pointLayout.getChildAt(currentPage).setEnabled(false);
			}
			currentPage = index;
		}
	}

	/**
	 * Notifies the listener before dispatching, and the branch is chosen by superId. "plugin"
	 * opens the plugin, "29" handles the visit and "-2" opens the contact popup. Otherwise,
	 * superId "-1" opens the plugin market, "54" opens the photo screen, and every other entry
	 * except id "38" opens a module form.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HashMap<String, String> item = (HashMap<String, String>) pageAdapters[currentPage].getItem(position);
		if (listener != null) {
			listener.onClick();
		}
		if ("plugin".equals(item.get("superId"))) {
			// 插件加载入口
			int pluginId = Integer.parseInt(item.get("id"));
			UserTrackLogger.recordTitleClick("pi_" + pluginId);
			PluginManager.openPlugin(activity, pluginId);

		}
		else if ("29".equals(item.get("superId"))) {
            UserTrackLogger.recordTitleClick("ci_29");
			// Another customer is being visited when the visiting code is set and differs from
			// this one. The dialog's confirm button then opens the visit screen for that other
			// customer, and cancel does nothing.
			if (!TextUtils.isEmpty(customer.getVisitIngCode()) && !customerCode.equals(customer.getVisitIngCode())) {
				DialogHelper.create(activity).showConfirmDialog(customer.getVisitIngName(), "此客户正在拜访中，请先结束拜访", "去结束", new DialogHelper.DialogButtonListener() {

					@Override
					public void onDialogBottonButtonClick() {
						String isTemp = "1";
		    			String planDate = null;
		    			// isTemp defaults to "1" with no plan date; when the visiting customer is
		    			// in the plan for the current server time, isTemp becomes "0" and the plan
		    			// date is the server time as a string.
		    			if(VisitDataManager.isCustomerInPlan(NetworkUtil2.getServerTime(), customer.getVisitIngCode())){
		    				isTemp = "0";
		    				planDate = NetworkUtil2.getServerTime()+"";
		    			}
		    			startVisit(null, isTemp, NetworkUtil2.getServerTime()+"", planDate, customer.getVisitIngCode(), customer.getVisitIngName());
					}
				}, "取消", new DialogHelper.DialogButtonListener() {

					@Override
					public void onDialogBottonButtonClick() {/*nothing*/}
				});
			} else {
				// Visit state 1 means this customer's visit is running, so the visit screen opens
				// for it with the same plan check. Otherwise, starting a visit goes to
				// SelectUsedActivity (request 23) when isLabel is empty or "0", and to the
				// location screen (request 102) in all other cases. The result returns to the
				// activity's onActivityResult under that code.
				if (customer.getVisitState() == 1) {// 完成拜访
	            	String isTemp = "1";
	    			String planDate = null;
	    			if(VisitDataManager.isCustomerInPlan(NetworkUtil2.getServerTime(), customer.getCode())){
	    				isTemp = "0";
	    				planDate = NetworkUtil2.getServerTime()+"";
	    			}
	    			startVisit(null, isTemp, NetworkUtil2.getServerTime()+"", planDate, customer.getCode(), customer.getName());
				} else {// 开始拜访
					if(TextUtils.isEmpty(customer.getIsLabel()) || "0".equals(customer.getIsLabel())){
						Intent intent = new Intent();
						intent.setClass(activity, SelectUsedActivity.class);
						activity.startActivityForResult(intent,23);
					}else{
						Intent intent = new Intent();
						intent.putExtra(UserTrackActivity.INTENT_USER_TRACK_PAGE_ID, "khbfdw");
						intent.putExtra("titleName", "客户拜访");
						intent.setClass(activity, InitiativeLocationActivity.class);
						activity.startActivityForResult(intent,102);
					}
				}
			}
		}else if ("-2".equals(item.get("superId"))) {// 联系人
			showContactPopup();
		} else {
			if("38".equals(item.get("id"))){
				// 巡店检查条目点击时不做处理
			}else if("-1".equals(item.get("superId"))){
                UserTrackLogger.recordTitleClick("gd");
                PluginManager pluginManager = PluginManager.getInstance();
                pluginManager.openMarket(activity, 2);

            }else if("54".equals(item.get("superId"))){
                UserTrackLogger.recordTitleClick("ci_pz");
				Intent intent_photo = new Intent();
				intent_photo.setClass(activity, PhotoMessageActivity.class);
				intent_photo.putExtra("code", customer.getCode());
				intent_photo.putExtra("name", customer.getName());
				activity.startActivity(intent_photo);
			
			}else{
				cacheCustomerData();// 缓存当前客户的编号、名称及促销活动编号、开始时间、结束时间
				// An entry with lowerId opens the lower module, titled by lowerName with the
				// entry's id as parent; otherwise the entry's own id and name are used.
				if(TextUtils.isEmpty(item.get("lowerId"))){
					startDynamicActivity(item, item.get("name"), "完成");
				}else{
					startLowerDynamicActivity(item, item.get("lowerName"), "完成");
				}
			}
		}
	}

    /**
     * 缓存当前客户的一些信息，键以当前用户 id 为前缀
     * 1.cache customer name,code
     * 2.cache promotion code, start time, end time
     */
	private void cacheCustomerData() {
        // Keys are prefixed with the stored "id" preference, and nulls are written as empty
        // strings. When the customer has no promotion, all three promotion keys are set to empty
        // strings, so values left from an earlier customer are overwritten.
        customerDao.loadPromotion(customer);

        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(activity);
        // customerName, customerCode
        preferenceHelper.putString(preferenceHelper.getString("id") + "_v30_md_customer_name", customer.getName() != null ? customer.getName() : "");
        preferenceHelper.putString(preferenceHelper.getString("id") + "_v30_md_customer_code", customer.getCode() != null ? customer.getCode() : "");

        PromotionModle promotionModle = customer.getPromotionModle();

        String promotionCode = "";
        String starTime = "";
        String endTime = "";

        if (promotionModle != null) {
            promotionCode = promotionModle.getCode();
            starTime = promotionModle.getStartTime();
            endTime = promotionModle.getEndTime();
        }

        // promotionCode, starTime, endTime
        preferenceHelper.putString(preferenceHelper.getString("id") + "_v30_bd_promotion_code", promotionCode == null ? "" : promotionCode);
        preferenceHelper.putString(preferenceHelper.getString("id") + "_v30_bd_promotion_starttime", starTime == null ? "" : starTime);
        preferenceHelper.putString(preferenceHelper.getString("id") + "_v30_bd_promotion_endtime", endTime == null ? "" : endTime);
    }

    /**
     * Opens the customer-specific form and passes customerCode when it is non-empty; with no code
     * the general form opens. The click is tracked as "ci_" plus the module id.
     */
    private void startDynamicActivity(HashMap<String, String> item, String titleName, String btnName) {
		UserTrackLogger.recordTitleClick("ci_" + item.get("id"));
		Intent intent = new Intent();
		if(customerCode != null && !customerCode.isEmpty()){
			intent.setClass(activity, CustomerCodeDynamicActivity.class);
			intent.putExtra("customerCode",customerCode);
		}else{
			intent.setClass(activity, DynamicIncreasedActivity.class);
		}
		intent.putExtra("moduleid", item.get("id"));
		intent.putExtra("modulesid", item.get("superId"));
		intent.putExtra("titleName", titleName);
		intent.putExtra("btnName", btnName);
		activity.startActivity(intent);
	}
	
	/**
	 * Works like startDynamicActivity, but the lower module id becomes moduleid and the entry's
	 * own id is sent as parentid; tracking uses the lower id.
	 */
	private void startLowerDynamicActivity(HashMap<String, String> item, String titleName, String btnName) {
		UserTrackLogger.recordTitleClick("ci_" + item.get("lowerId"));
		Intent intent = new Intent();
		if(customerCode != null && !customerCode.isEmpty()){
			intent.setClass(activity, CustomerCodeDynamicActivity.class);
			intent.putExtra("customerCode",customerCode);
		}else{
			intent.setClass(activity, DynamicIncreasedActivity.class);
		}
		intent.putExtra("moduleid", item.get("lowerId"));
		intent.putExtra("modulesid", item.get("superId"));
		intent.putExtra("parentid", item.get("id"));
		intent.putExtra("titleName", titleName);
		intent.putExtra("btnName", btnName);
		activity.startActivity(intent);
	}
	
	private void showContactPopup(){
        UserTrackLogger.recordTitleClick("ci_lxr");
		// Dismissing the contact menu closes the popup and clears popupWindow, so a later dismiss
		// does nothing.
		ContactMenuPopup popup = new ContactMenuPopup(activity, new ContactMenuPopup.OnMenuDismissListener(){
			@Override
			public void onDismiss() {
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
				}
			}
		});
		View view = popup.createView(customerCode);
		// With a listener set, the pager, dots and cancel bar are hidden before the popup shows;
		// without one, the grid stays visible beneath it.
		if (listener != null) {
			pager.setVisibility(View.GONE);
			pointLayout.setVisibility(View.GONE);
			if(cancelLayout != null){
				cancelLayout.setVisibility(View.GONE);
			}
			showPopup(view);

		} else {
			showPopup(view);
		}
	}
	
	/**
	 * Wraps the given view in the popup layout, and tapping its clickable area closes the popup.
	 * The non-null background, together with outside-touchable and focusable, lets taps outside or
	 * the back key dismiss it. It is shown at the bottom, centred, in the window of cardLayout, so
	 * inflateView must have run.
	 */
	private void showPopup(View view){
		View contentView = View.inflate(activity, R.layout.customer_detail_perform_work, null);
		LinearLayout contentLayout = (LinearLayout) contentView.findViewById(R.id.ll_work);
		View clickView = contentView.findViewById(R.id.view);
		clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        });
		contentLayout.addView(view);
		popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.showAtLocation(cardLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	/**
	 * Callbacks to the host: onClose comes from the cancel bar, and onClick comes before every
	 * grid item is handled.
	 */
	public interface WorkViewListener{
		public void onClose();
		public void onClick();
	}
	
	/**
	 * Opens the visit screen for the given customer with request code 785. pointInfo is added only
	 * when non-null, and both callers here pass null.
	 */
	private void startVisit(PointInfo pointInfo, String isTemp, String visitDate,String planDate,String customerCode, String customerName) {
		Intent startIntent = new Intent();
		startIntent.putExtra("customerCode", customerCode);//当前正在拜访的客户编号
		startIntent.putExtra("customerName", customerName);//当前正在拜访的客户名称
		startIntent.putExtra("visitDate", visitDate);//开始拜访的时间
		startIntent.putExtra("planDate", planDate);//该日期是否在计划中
		startIntent.putExtra("isTemp", isTemp);
		startIntent.setClass(activity, CustomerVisitIngActivity.class);
		if (pointInfo != null) {
			startIntent.putExtra("pointInfo", pointInfo);
		}
		activity.startActivityForResult(startIntent,785);
	}

}
