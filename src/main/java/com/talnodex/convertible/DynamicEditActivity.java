/*
 * Edits one record from an XML form passed in the intent. onCreate runs initViews and then
 * onDataReady, which parses the xml extra into parallel lists, groups them and builds widgets
 * prefilled through loadOriginal. Tapping submit validates every widget, then submitXmlDocument
 * builds a module document from the widgets' elements and passes it to the inherited submitter.
 * Save replies come back through saveHandler, which shows an alert and, on success, returns result
 * code 1048608 to the caller. Camera and product-list results are routed back through
 * onActivityResult to the widget held in cameraWidget or pendingItem.
 */
package com.talnodex.convertible;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.ProductListActivity;
import com.talnodex.camera.CameraActivity;
import com.talnodex.convertible.extras.ElementCallback;
import com.talnodex.customwidget.WidgetFactory;
import com.talnodex.customwidget.WidgetItem;
import com.talnodex.customwidget.extras.CameraWidget;
import com.talnodex.customwidget.extras.InfoCtrl;
import com.talnodex.customwidget.extras.ListController;
import com.talnodex.customwidget.extras.OrderConsigneeInfoManager;
import com.talnodex.customwidget.lines.LabelControl;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.exreport.widget.DialogHelper.DialogButtonListener;
import com.talnodex.handler.DynamicDataHandler;
import com.talnodex.log.Logger;
import com.talnodex.sales.R;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.FileDirectoryHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DynamicEditActivity extends CarameCallBack implements ElementCallback {

	/**
	 * Built in initViews with saveHandler, so its save replies are delivered there.
	 */
	private DynamicDataHandler dataManager = null;

	private Button submitButton;

	private TextView titleView;

	private String title = "";
	private String id = "";

	public ImageView backButton;

	/**
	 * The loading dialog is dismissed for every message, including unknown codes. The failure code
	 * shows the inherited errorLabel, which submitXmlDocument sets to the label of the widget that
	 * produced no element.
	 */
	private Handler saveHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismissLoading();
			switch (msg.what) {
			case 1048598:
				showAlert(getString(R.string.alert_dialog_msg_success), true);

				break;
			case 1048601:
				showAlert(errorLabel, false);
				break;
			case 1048609:
				onSaveDone();
				break;
			}
		}

	};

	/**
	 * The dialog is attached to the parent activity when this screen is hosted inside one. On
	 * success the caller receives result code 1048608 with the extra "success" set to true, and
	 * the screen finishes. On failure the submit button is re-enabled, because the click handler
	 * disabled it.
	 */
	private void showAlert(String string, final boolean succeed) {

		DialogHelper.getInstance((getParent() == null) ? this : this.getParent()).show(getString(R.string.alert_dialog_tip), string, getString(R.string.alert_dialog_btn_positive), new DialogButtonListener() {

			@Override
			public void onDialogBottonButtonClick() {
				if (succeed) {
					Intent it = new Intent();
					it.putExtra("success", true);
					DynamicEditActivity.this.setResult(1048608, it);
					finish();
				} else {
					submitButton.setEnabled(true);
				}

			}
		});

	}

	private void dismissLoading() {
		dismissProgress();
	}

	private void onSaveDone() {
	}

	/**
	 * onDataReady is called directly here, rather than after a network load, because the form XML
	 * arrives in the intent.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		Logger.log("DynamicEditActivity", "onCreate begin");

		super.onCreate(bundle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_customer);

		showProgress("请稍候…", "正在同步数据...");

		initViews();
		onDataReady();
		Logger.log("DynamicEditActivity", "onCreate end");

	}

	private void initViews() {
		// The application context is used, so views created from context, such as the group
		// layouts, are not tied to this activity.
		context = this.getApplicationContext();

		dataManager = new DynamicDataHandler(context, saveHandler);

		customerParent = (LinearLayout) this.findViewById(R.id.customer_parent);
		customerParent.setPadding(0, DensityUtil.dp2px(context, 6), 0, DensityUtil.dp2px(context, 6));
		submitButton = (Button) this.findViewById(R.id.top_right_btn);
		submitButton.setText("提交");

		backButton = (ImageView) this.findViewById(R.id.top_left_imgBtn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				confirmExit();
			}
		});

		titleView = (TextView) this.findViewById(R.id.top_activity_name);

		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// The button is disabled to block repeated taps while validating and uploading.
				// Each exit path that ends a submit re-enables it.
				submitButton.setEnabled(false);

				// Validation stops at the first widget whose getErrorMessage returns non-null.
				// That message is shown, and nothing is submitted.
				for (WidgetItem dc : controllers) {
					String errorInfo = dc.getErrorMessage(DynamicEditActivity.this);
					if (errorInfo != null) {
						AlertDialog.Builder b = new AlertDialog.Builder(DynamicEditActivity.this);
						b.setIcon(android.R.drawable.ic_dialog_info);
						b.setMessage(errorInfo);
						AlertDialog ad = b.create();
						Dialog adsd = ad;
						// ad is always an AlertDialog, so the dialog is always shown through
						// VdsAgent.showDialog.
						if(!(ad instanceof AlertDialog)) adsd.show();else VdsAgent.showDialog((AlertDialog)adsd);
						submitButton.setEnabled(true);

						return;
					}
				}

				submit();

			}
		});
	}

	private void submit() {

		showUploadDialog();
		// The upload directory on external storage is created before any data is collected.
		new FileDirectoryHelper().createDir(Environment.getExternalStorageDirectory() + "/talnodex/modfiles/");

		this.submitWith(new LoadCallback() {

			@Override
			public void onLoaded(Document document) {
				// A null document makes saveHandler show the failure alert with errorLabel.
				// Otherwise the document is sent under parentModuleId.
				if (document == null) {
					saveHandler.sendEmptyMessage(1048601);
				} else {
					dataManager.submitDocument(document, parentModuleId);
				}
			}
		});

	}

	public void loadControllers() {

		Logger.log("DynamicEditActivity", "loadControllers begin");

		// This replaces the array that buildGroups allocated, so slots are filled only by the loop
		// below.
		controllers = new WidgetItem[ctrlInfos.size()];

		for (int i = 0; i < groupStarts.size(); ++i) {

			int iSigmentEnd = ((i + 1 == groupStarts.size()) ? ctrlInfos.size() : groupStarts.get(i + 1));
			LinearLayout _llPar = createGroupLayout();

			for (int j = groupStarts.get(i); j < iSigmentEnd; ++j) {
				WidgetItem controller = WidgetFactory.createWidget(ctrlElements.get(j));
				if (null != controller) {
					if (controller instanceof InfoCtrl) {
						// An InfoCtrl is placed on the page itself, outside the group card. Like
						// other widgets, it is then prefilled with loadOriginal.
						controller.addToLayout(this, customerParent);
						controller.loadOriginal();
					} else if (controller instanceof CameraWidget) {

						// camera widgets are kept read-only and get no view here
						((CameraWidget) controller).setEditable(false);

						// The widget is stored so submitXmlDocument still collects its photo
						// element. continue skips the later store and the divider logic.
						controllers[j] = controller;
						continue;
					}else {
						controller.addToLayout(this, _llPar);
						controller.loadOriginal();

						// A divider follows each widget except a LabelControl, the last entry of
						// the range, or a widget added to a still-empty group. For a range [2,5),
						// entries 2 and 3 get dividers and entry 4 does not.
						boolean addDivider = !(controller instanceof LabelControl)
								&& (j + 1 < iSigmentEnd)
								&& (_llPar.getChildCount() > 0);
						if (addDivider) {
							View divider = controller.createDivider(this);
							_llPar.addView(divider);
						}
					}
				}
				controllers[j] = controller;
			}

			// Ranges that added no view are dropped. Examples are empty ranges, or ranges holding
			// only InfoCtrl or CameraWidget entries.
			if (_llPar.getChildCount() > 0) {
				customerParent.addView(_llPar);
			}

		}

		Logger.log("DynamicEditActivity", "loadControllers end");
	}

	private LinearLayout createGroupLayout() {
		LinearLayout _llPar = new LinearLayout(context);
		LinearLayout.LayoutParams _llParl = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		_llPar.setLayoutParams(_llParl);
		_llPar.setOrientation(LinearLayout.VERTICAL);
		_llPar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_widget));
		return _llPar;
	}

	/**
	 * loadData receives the callback before the document is built, and the document is then built
	 * with no item list.
	 */
	public void submitWith(LoadCallback callback) {
		this.loadData(callback);
		submitXmlDocument(null);
	}

	@Override
	public void submitXmlDocument(List<Map> detailInfos) {
		// The root module element carries the ids, the fixed type and action, and the screen
		// title.
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("module");
		root.addAttribute("id", moduleId);
		root.addAttribute("parentModulesId", parentModuleId);
		root.addAttribute("type", "cus_module");
		root.addAttribute("actionType", "update");
		root.addAttribute("name", title);

		// Each map becomes one item element, and every entry becomes an attribute. The toString
		// calls need non-null keys and values.
		if (detailInfos != null) {
			for (int i = 0; i < detailInfos.size(); i++) {
				Element item = root.addElement("item");
				Map detailInfo = detailInfos.get(i);
				Iterator iter = detailInfo.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					item.addAttribute(entry.getKey().toString(), entry.getValue().toString());

				}
			}
		}

		for (WidgetItem controller : controllers) {
			if(controller == null){
				continue;
			}
			Element data;
			if(controller instanceof CameraWidget){
				data = ((CameraWidget)controller).toPhotoElement();
			}
			else{
				data = controller.toElement();
			}
			if (null != data) {
				// createCopy gives a detached element. A dom4j node may belong to only one parent,
				// so the widget's own element cannot be added directly.
				root.add(data.createCopy());
			} else {
				errorLabel = controller.getLabel();
				// The loop keeps going after a failure, so errorLabel ends up as the label of the
				// last widget that returned null.
				document = null;
			}
		}

		getSubmitter().submit(document);
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		handleActivityResult(requestCode, resultCode, data);
		// Request code 3 comes from openProductList. Its result goes to whichever supported widget
		// type was stored in pendingItem. Codes 1 and 2 are handled just above in
		// handleActivityResult.
		if (requestCode == 3) {
			if (data != null) {
				if (pendingItem instanceof ListController) {
					ListController orderController = (ListController) pendingItem;
					orderController.onResult(data);
				}else if (pendingItem instanceof OrderConsigneeInfoManager) {
					OrderConsigneeInfoManager orderConsigneeInfoController = (OrderConsigneeInfoManager) pendingItem;
					orderConsigneeInfoController.onResult(data);
				}
			}
		}
	}

	@Override
	public void openCamera(CameraWidget camera) {
		try {
			// The widget is stored first, so the camera result for request code 1 is added to this
			// widget.
			cameraWidget = camera;
			Intent it = new Intent();
			it.setClass(this, CameraActivity.class);
			startActivityForResult(it, 1);
		} catch (Exception e) {
			// If starting the camera throws, a short toast is shown instead.
			Toast t = Toast.makeText(context, R.string.toast_carmer,
					Toast.LENGTH_SHORT);
        Toast toast = t;
        if(!(t instanceof Toast))toast.show();
        else VdsAgent.showToast((Toast)toast);
		}
	}

	@Override
	public void openProductList(WidgetItem item) {
		pendingItem = item;
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), ProductListActivity.class);
		startActivityForResult(intent, 3);
	}

	@Override
	public void showOptions(CameraWidget widget, String[] options,
			int currentChoice) {
		this.cameraWidget = widget;
		// The last argument is true here, while the detail screen passes false.
		showOptionsDialog(this, currentChoice, options, true);
	}

	public void handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case 1: {
			if (data != null) {
				Bundle bundle = data.getExtras();
				// The "imgfilepath" and "poiInfo" extras are passed to the stored camera widget.
				String path = bundle.getString("imgfilepath");
				String poiInfo = bundle.getString("poiInfo");
				Logger.log(
						"DynamicEditActivity",
						"onCameraResult add imgfilepath = " + path);
				this.cameraWidget.addPhoto(path, poiInfo);
			}

		}
			break;
		case 2: {
			if (data != null) {
				Bundle bundle = data.getExtras();
				// The index array is read but not used. Photos are removed by path only.
				bundle.getIntArray("index");
				String[] paths = bundle.getStringArray("path");
				this.cameraWidget.removePhotos(paths);
			}
		}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every back press asks for confirmation. The method returns false for every key without
		// calling the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit();
		}
		return false;
	}

	public void onPathSelected(String path) {
	}

	public void onCancel() {
	}

	@Override
	public void showExitDialog() {

		// The confirm button finishes the activity, and the cancel button only closes the dialog.
		DialogHelper.getInstance((getParent() == null) ? this : this.getParent()).show(getString(R.string.friendly_tips_title),getString(R.string.friendly_tips_msg), getString(R.string.friendly_ok), new DialogButtonListener() {
			public void onDialogBottonButtonClick() {
				finish();
			}
		}, getString(R.string.friendly_cancle), new DialogButtonListener() {
			public void onDialogBottonButtonClick() {
			}
		});

	}

	public void confirmExit() {
		showExitDialog();

	}

	public void showUploadDialog() {
		showProgress("信息上传", "正在上传...");
	}

	// Every InfoCtrl starts a segment of its own; the following widgets start the next one.
	public void buildGroups() {
		groupStarts = new ArrayList<Integer>();
		groupStarts.add(0);
		controllers = new WidgetItem[ctrlInfos.size()];
		for (int i = 0; i < ctrlInfos.size(); i++) {
			WidgetItem controller = WidgetFactory.createWidget(ctrlElements
					.get(i));
			if (null != controller) {
				if (controller instanceof InfoCtrl) {
					if (i != 0) {
						groupStarts.add(i);
					}
					if (i + 1 <= ctrlInfos.size()) {
						groupStarts.add(i + 1);
					}
				}
			}
		}
	}

	@Override
	public void onDataReady() {
		// The title, id, xml and moduleId extras are read here. Without an intent, no widgets are
		// built, and only the progress dialog is dismissed.
		Intent it = this.getIntent();
		if (it != null) {
			title = it.getStringExtra("titleName");
			id = it.getStringExtra("id");

			dataManager.setRecordId(id);

			titleView.setText(title);
			String data = it.getStringExtra("xml");
			// The xml extra is converted by toXmlPayload and then parsed twice, into the parallel
			// ctrlInfos and ctrlElements lists.
			data = dataManager.toXmlPayload(data);
			ctrlInfos = dataManager.parseXmlToMaps(data);
			ctrlElements = dataManager.parseXmlChildren(data);
			// moduleId is stored for the id attribute that submitXmlDocument writes later.
			this.moduleId = it.getStringExtra("moduleId");

			buildGroups();
			loadControllers();

		}

		dismissProgress();
	}

	@Override
	public void addElements(List<Map> elements, boolean update, int messageId, String error) {
		// Without update, the elements go straight into a new module document. With update, they
		// are posted to dataHandler under the given message id, and the error argument is not
		// used.
		if (!update) {
			submitXmlDocument(elements);
		} else {
			Message m = new Message();
			m.what = messageId;
			m.obj = elements;
			dataHandler.sendMessage(m);
		}
	}

	private Handler dataHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every message is read as a list of maps, and handleDataResult only dismisses the
			// progress dialog.
			handleDataResult(msg.what, (List<Map>) msg.obj);
		}
	};

	private void handleDataResult(int what, List<Map> info) {
		dismissProgress();

	}

}
