/*
 * Builds a data-entry form from a module's column definitions, lays it out in rows and submits the
 * entries as an XML document. onCreate leads through initData, which reads the module ids from the
 * launch intent. initControlInfo loads the columns, computeRowBreaks splits them into row
 * segments, and loadControllers fills the shared widgets array that later steps read. Before
 * submitting, requestQueryData lets an ExtraFunc gather extra values and call back addElements,
 * which either submits them with the form or only closes the progress dialog. Camera, product list
 * and event results come back through onActivityResult to the widget that asked for them.
 */
package com.talnodex.convertible;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.talnodex.activity.ProductListActivity;
import com.talnodex.camera.CameraActivity;
import com.talnodex.convertible.extras.ExtraFunc;
import com.talnodex.convertible.extras.ExtraFuncFactory;
import com.talnodex.convertible.extras.ExtraFuncFactoryImpl;
import com.talnodex.convertible.extras.ElementCallback;
import com.talnodex.customwidget.WidgetFactory;
import com.talnodex.customwidget.WidgetItem;
import com.talnodex.customwidget.cascade.EditableControl;
import com.talnodex.customwidget.extras.CameraWidget;
import com.talnodex.customwidget.extras.EventWidget;
import com.talnodex.customwidget.extras.ExpandCtrl;
import com.talnodex.customwidget.extras.InfoCtrl;
import com.talnodex.customwidget.extras.ListController;
import com.talnodex.customwidget.extras.OrderConsigneeInfoManager;
import com.talnodex.customwidget.lines.LabelControl;
import com.talnodex.log.Logger;
import com.talnodex.sales.R;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.ModuleUtils;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.storage.PreferenceHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 业务自定义模块界面显示类
 *
 *
 */

public class BizActivity extends CarameCallBack implements ElementCallback{

	/**
	 * Kept across recreation through onSaveInstanceState, so after a restart initData reads the
	 * module ids from the same intent.
	 */
	private Intent launchIntent;
	private boolean hasInventoryField = false; // 是否含有库存或订单列表控件

	/**
	 * Gets local ExtraFunc results from addElements; the message kind and data go unused, and it
	 * only closes the progress dialog.
	 */
	protected Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			List<Map> addElements = (List<Map>) msg.obj;
			onMessageResult(msg.what,addElements);
		}
	};

	private void onMessageResult(int what, List<Map> addElems){
		dismissProgress();
	}

	public void initControlInfo()
	{
		Logger.debug("BizActivity", "initCtrlInfo begin");
		// A null parentId loads a top-level module; a non-empty one loads that parent's child
		// columns and adds a spacer above them; an empty string leaves columns and
		// columnDefinitions as they were.
		if (parentId == null) {
			columns = ModuleUtils.getColumns(modulesId, moduleId);
			columnDefinitions = ModuleUtils.getColumnDefinitions(modulesId, moduleId);
		} else if (!parentId.equals("")) {
			columns = ModuleUtils.getChildColumns(modulesId, parentId, moduleId);
			columnDefinitions = ModuleUtils.getChildColumnDefinitions(modulesId,
					parentId, moduleId);
			addSpacer();
		}
		Logger.debug("BizActivity", "initCtrlInfo end");

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Logger.debug("BizActivity","onCreate begin");
		// launchIntent must be set before initViews, where initData reads its extras.
		if(savedInstanceState != null) {
			launchIntent = (Intent)savedInstanceState.getParcelable("intent");
		} else {
			launchIntent = getIntent();
		}
		super.onCreate(savedInstanceState);
		initViews();
		Logger.debug("BizActivity","onCreate end");
	}

	public void initViews() {
		context = getApplicationContext();
		setContentView(R.layout.activity_biz);
		ScrollView scrollViewController = (ScrollView) findViewById(R.id.sl_parent);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		scrollViewController.setOnTouchListener(new TouchDismissListener());

		showProgress("请稍候…", "正在获取数据…");
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Any preference value saved under modulesId_childId that differs from the shown text
		// replaces that text. After such a change, or when the modulesId_empty flag is "0", each
		// later non-editable widget in the array is reset. The condition groups as (flag present
		// and "0") or isEmptyData, so widgets before the first change are reset only by the flag.
		if(widgets != null){
			WidgetItem[] widgetItems=this.widgets;
			boolean isEmptyData=false;
			for (WidgetItem widget:widgetItems) {
				if(widget instanceof EditableControl)
				{
					String child_id = ((EditableControl) widget).getChildId() ;

				    String value = PreferenceHelper.getInstance(getApplicationContext()).getString(modulesId + "_" + child_id);
					if(value != null){
						if(((EditableControl)widget).getValueView().getText()!=null && !value.equals(((EditableControl)widget).getValueView().getText())){  //子项改变了
							((EditableControl)widget).getValueView().setText(value);//改变子项的值
							isEmptyData = true;
						}
					}

				}else if(widget != null){

					String isEmpty = PreferenceHelper.getInstance(getApplicationContext()).getString(modulesId + "_empty");

					if(isEmpty != null && "0".equals(isEmpty) || isEmptyData){  //去表单没有数据
						widget.reset();
					}
				}
			}

			isStopped = false;
		}
	}

	public void showUploadProgress()
	{
		showProgress("请稍候…", "正在上传…");
	}

	@Override
	protected void onStop() {
		super.onStop();
		isStopped=true;
	}

	/**
	 * 加载界面控件
	 *
	 */
	public void loadControllers() {

		Logger.debug("BizActivity", "loadControllers begin");
		// Widgets are created afresh here; an index whose definition yields no widget is stored as
		// null.
		widgets = new WidgetItem[(columns.size())];
		LinearLayout rowParent;
		// Each segment runs from rowBreaks[i] up to the next break or columns.size() and becomes
		// one row. InfoCtrl and ListController sit alone in their segment and go straight into
		// containerLayout, so their row stays empty and is not added.
		for (int i = 0; i < rowBreaks.size(); i++) {
			int end = 0;
			if (i + 1 == rowBreaks.size()) {
				end = columns.size();

			} else {
				end = rowBreaks.get(i + 1).intValue();

			}
			rowParent = createRowLayout();
			for (int j = rowBreaks.get(i).intValue(); j < end; j++) {
				WidgetItem widget = WidgetFactory.createWidget(columnDefinitions
					.get(j));
				// Inventory and order lists become the auto-code target; the inventory code is
				// matched ignoring case, the order code exactly.
				if (widget != null) {
					if (widget instanceof ListController &&
						(widget.metadataColumnCode.equalsIgnoreCase("v30_md_inventory") ||
							widget.metadataColumnCode.equals("v30_bd_order"))) {
						setAutoCodeController((ListController) widget);
						hasInventoryField = true;
					}
					if (widget instanceof InfoCtrl || widget instanceof ListController) {
						widget.addToLayout(this, containerLayout);
					} else {
						widget.addToLayout(this, rowParent);
						if (!(widget instanceof LabelControl)) {
							// A divider follows each non-label widget except the last of its row;
							// none follows customer contact fields in the special module.
							if (j + 1 < end) {
								//item 之间的分割线
								if (!isCustomerContactField(widget))
									rowParent.addView(widget.createDivider(this));
							}
						}
					}
				}
				widgets[j] = widget;
			}
			if (rowParent.getChildCount() > 0)
				containerLayout.addView(rowParent);
		}

		if(!isSpecialModule()){
			addSpacer();
		}
		// With an inventory or order list and an editable first field, the customer code saved
		// under the current id plus "_v30_md_customer_code" pre-fills the auto code.
		if (hasInventoryField && widgets.length > 0
			&& widgets[0] instanceof EditableControl) {
			// 读取当前客户编号
			String id = PreferenceHelper.getInstance(context).getString("id");
			String child_id = id + "_v30_md_customer_code";
			String value = PreferenceHelper.getInstance(context).getString(child_id);
			setAutoCode(value);
		}

		Logger.debug("BizActivity", "loadControllers end");
	}

	/**
	 * 是否为需要特殊处理的模块
	 */
	public boolean isSpecialModule() {
		return (modulesId.equals("32") && moduleId.equals("44"));
	}

	/**
	 * 用于判断是否为需要进行特殊处理的智能表单项
	 */
	public boolean isCustomerContactField(WidgetItem widget) {
		if (isSpecialModule()) {
			if (null != widget.metadataColumnCode && widget.metadataColumnCode.startsWith("v30_md_customer.contact_")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 创建(item)row布局
	 */
	private LinearLayout createRowLayout() {
		LinearLayout rowLayout = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rowLayout.setLayoutParams(params);
		rowLayout.setOrientation(LinearLayout.VERTICAL);
		rowLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.dynamic_item_layout));
		return rowLayout;
	}

	public void addSpacer(){
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		TextView spacer = new TextView(this);
		spacer.setText("  ");
		spacer.setTextSize(NetworkUtil2.scale(context, 20.0F));
		layout.addView(spacer);
		containerLayout.addView(layout);
	}

	/**
	 * 提前查询数据
	 *
	 */
	public void requestQueryData(LoadCallback loadCallback){
		setLoadCallback(loadCallback);
		ExtraFuncFactory extraFactory = new ExtraFuncFactoryImpl();
		ExtraFunc extraFunc = null;

		//获取context
		Activity activity = this.getParent();
		//如果父activity还有父activity，则使用它
		if(null != activity.getParent()) {
			activity = activity.getParent();
		}

		if ("29".equals(modulesId)) {
			List<String> needValue = new ArrayList<String>();

			WidgetItem[] widgetItems = this.widgets;
			String[] visitArray = null;
			// Takes the table part of the first plain widget's column code that contains a dot;
			// for example "v30_bd_visit.remark" asks for "v30_bd_visit.v30_bd_visit_code". If no
			// code has a dot, visitArray ends with one part and nothing is requested.
			for (WidgetItem widget : widgetItems) {
				if (widget == null || widget instanceof InfoCtrl
					|| widget instanceof ExpandCtrl) {
					continue;
				}
				visitArray = widget.metadataColumnCode.split("\\.");
				if (visitArray.length > 1) {
					break;
				}
			}
			if (null != visitArray && visitArray.length > 1) {
				needValue.add(visitArray[0] + ".v30_bd_visit_code");
			}
			extraFunc = extraFactory.createFunc(modulesId, moduleId, needValue, activity);
		}
		else {
			extraFunc = extraFactory.createFunc(modulesId, moduleId, activity);
		}
		// 没有额外数据时直接提交
		if (null != extraFunc) {
			extraFunc.addExtraElement(this);
		} else {
			submitXmlDocument(null);
		}
	}

	@Override
	public void submitXmlDocument(List<Map> data){
		int i = 0;
		// Each widget's element is copied into the module element. A widget that returns null
		// makes doc null, so the submitter receives null and warningText keeps the label of the
		// last such widget.
		Document doc = DocumentHelper.createDocument();
		Element module = doc.addElement("module");
		module.addAttribute("id", moduleId);
		module.addAttribute("parentModulesId", modulesId);
		module.addAttribute("type", "cus_module");
		module.addAttribute("actionType", "add");
		module.addAttribute("name", titleName);
		WidgetItem[] widgetItems = this.widgets;
		for (WidgetItem widget : widgetItems) {
			if (null != widget) {
				Element element = widget.toElement();
				if (null != element) {
					module.add(element.createCopy());
				} else {
					warningText = widget.getLabel();
					doc = null;
				}
			}
		}

		// Each map becomes one item element with its entries as attributes; for example {code=A1,
		// qty=2} gives an item with code="A1" and qty="2".
		if (data != null) {
			for (i = 0; i < data.size(); i++) {
				Element item = module.addElement("item");
				Map<?, ?> map = data.get(i);
				for (Iterator<?> iterator = map.entrySet().iterator(); iterator
					.hasNext();) {
					Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
					item.addAttribute(entry.getKey().toString(), entry
						.getValue().toString());
				}
			}
		}
		getSubmitter().submit(doc);
	}


	public String getWarningText() {
		return warningText;
	}

	@Override
	public void openCamera(CameraWidget controller) {
		try {
			currentCameraWidget = controller;
			Intent intent = new Intent();

			intent.setClass(this, CameraActivity.class);
			// A child form starts the camera from its parent activity, so the result is delivered
			// to the parent.
			if(parentId!=null && !parentId.equals(""))
				getParent().startActivityForResult(intent,
					1);
			else
				startActivityForResult(intent,
					1);
		} catch (Exception e) {
			VdsAgent.showToast(Toast.makeText(context,
				R.string.toast_carmer, Toast.LENGTH_SHORT));
		}
	}

	@Override
	public void openProductList(WidgetItem item) {
		currentListWidget = item;
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), ProductListActivity.class);
		startActivityForResult(intent,
			3);

	}

	@Override
	public void showOptions(CameraWidget controller, String[] selectedPaths, int requestCode) {
		currentCameraWidget = controller;
		Activity activity = this;
		if (parentId != null && !parentId.equals("")) {
			activity = getParent();
		}
		
		showOptionsDialog(activity, requestCode, selectedPaths, true);
	}

	/**
	 * Request 1 adds one photo with its location text; request 2 removes the returned paths from
	 * the current camera widget. Only a non-null intent is required; resultCode is not checked.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
		String filepath = null;
		String filePathes[] = null;
		String poiInfo = null;
		switch (requestCode) {
			case 2: // 多图片添加
				if (null != intent) {
					Bundle data = intent.getExtras();
					filePathes = data.getStringArray("path");
					currentCameraWidget.removePhotos(filePathes);
				}
				break;
			case 1: // 单图片添加
				if (null != intent) {
					Bundle data = intent.getExtras();
					filepath = data.getString("imgfilepath");
					poiInfo = data.getString("poiInfo");
					Logger.debug("BizActivity", "onCameraResult add imgfilepath = " + filepath);
					currentCameraWidget.addPhoto(filepath,poiInfo);
				}
				break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		handleActivityResult(requestCode, resultCode, intent);
		// Event results go to each EventWidget whose source column code matches the returned
		// extra; product list results go to whichever list widget opened the list.
		if (requestCode == 1048610 && intent != null) {
			for (WidgetItem widget : widgets) {
				if (widget instanceof EventWidget && widget.sourceMetadataColumnCode.equals(intent.getStringExtra("source_metadata_column_code_value")))
					((EventWidget) widget).onResult(intent);
			}
		} else if (requestCode == 3 && intent != null) {
			if (currentListWidget instanceof ListController) {
				((ListController) currentListWidget).onResult(intent);
			} else if (currentListWidget instanceof OrderConsigneeInfoManager) {
				((OrderConsigneeInfoManager) currentListWidget).onResult(intent);
			}
		}
	}

	@Override
	public void onValueSelected(String id) {
		WidgetItem[] widgets = this.widgets;
		for (WidgetItem widget : widgets) {
			// Only the first ListController in the form gets the selected id.
			if (null != widget && widget instanceof ListController) {
				((ListController) widget).setCode(id);
				break;
			}
		}
	}

	@Override
	public void addElements(List<Map> data,boolean isLocal, int msgType, String msg) {
		// Remote results are submitted with the form; local ones only pass through messageHandler,
		// which closes the progress dialog.
		if(isLocal == false){
			submitXmlDocument(data);
		}else{
			Message message = new Message();
			message.what = msgType;
			message.obj = data;
			messageHandler.sendMessage(message);
		}
	}

	@Override
	public void onDataReady() {
	}

	public WidgetItem[] getControls(){
		return this.widgets;
	}


	public void handleBack() {
		confirmExit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				handleBack();
				break;
			case KeyEvent.KEYCODE_HOME:
				break;

			default:
				break;
		}

		// Returns false for every key, so no key is reported as handled here.
		return false;
	}

	public void computeRowBreaks(){
		// Every InfoCtrl or ListController gets a segment of its own. With five columns and an
		// InfoCtrl at index 2, the breaks are 0, 2, 3, giving segments 0-1, 2 and 3-4. Two
		// adjacent ones add a duplicate break and so an empty segment, which loadControllers skips
		// because its row has no children.
		rowBreaks = new ArrayList<Integer>();
		rowBreaks.add(0);
		widgets = new WidgetItem[columns.size()];
		for (int i = 0; i < columns.size(); i++) {
			// Widgets made here only decide the breaks and are then dropped; loadControllers
			// rebuilds the array.
			WidgetItem widget = WidgetFactory.createWidget(columnDefinitions.get(i));
			if (widget!=null) {
				if (widget instanceof InfoCtrl || widget instanceof ListController
					) {
					if(i!=0) {
						rowBreaks.add(i);
					}
					if(i+1<=columns.size()) {
						rowBreaks.add(i + 1);
					}
				}
			}
		}
	}



	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("intent", getIntent());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void initData()
	{
		containerLayout = (LinearLayout) findViewById(R.id.llbiz);
		containerLayout.setPadding(0, DensityUtil.dip2px(context, 6.0F),
			0, DensityUtil.dip2px(context, 6.0F));
		Bundle mDate = launchIntent.getExtras();
		// Without extras no form is built, but the progress dialog is still closed.
		if (mDate != null) {
			moduleId = mDate.getString("moduleid");
			modulesId = mDate.getString("modulesid");
			parentId = mDate.getString("parentid");
			titleName = mDate.getString("titleName");

			initControlInfo();
			computeRowBreaks();
			loadControllers();
		}
		dismissProgress();
	}

	/**
	 * After a submit the form starts again empty.
	 */
	public void reload() {
		// Clears every widget; null slots left by loadControllers are skipped.
		if (widgets != null) {
			for (WidgetItem widget : widgets) {
				if (widget != null) {
					widget.reset();
				}
			}
		}
	}

	/**
	 * The result for the caller: its list is to be reloaded.
	 */
	public void setResultData() {
		Intent data = new Intent();
		// Answers 1048609 with the "reflush" flag for the calling list.
		data.putExtra("reflush", true);
		setResult(1048609, data);
	}
}
