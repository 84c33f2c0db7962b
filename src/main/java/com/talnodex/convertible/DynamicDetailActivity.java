/*
 * Shows a read-only detail screen built from XML. onCreate sets up the views and the loader, then
 * readIntent asks the loader for data using the intent's code and moduleId. Replies arrive on
 * handler, which either stores the XML string in result and calls onDataReady, or shows an error
 * dialog that closes the screen. onDataReady must run loadCtrlInfo, buildGroups and
 * loadControllers in that order, because each one reads fields the previous one fills. Widgets are
 * laid out in vertical card groups, and each InfoCtrl is placed directly on the page between those
 * groups.
 */
package com.talnodex.convertible;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.customwidget.WidgetFactory;
import com.talnodex.customwidget.WidgetItem;
import com.talnodex.customwidget.extras.CameraWidget;
import com.talnodex.customwidget.extras.InfoCtrl;
import com.talnodex.customwidget.lines.LabelControl;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.exreport.widget.DialogHelper.DialogButtonListener;
import com.talnodex.handler.DynamicDataHandler;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.NetworkUtil2;

import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Element;

public class DynamicDetailActivity extends CarameCallBack {

	/**
	 * Created in initViews with handler, so its replies are delivered to handler. It is null until
	 * initViews has run.
	 */
	public DynamicDataHandler loader = null;

	private TextView titleView;

	/**
	 * Parsed from the same result string as detailElements. The loops bound by detailInfos.size()
	 * read detailElements by the same index, so the two lists must have the same length.
	 */
	public ArrayList<HashMap<String, String>> detailInfos;
	public ArrayList<Element> detailElements;
	/**
	 * Ascending start indexes into detailElements, one per group. Each group runs up to the next
	 * start, or to the end of the list for the last group.
	 */
	public ArrayList<Integer> detailGroupStarts;

	/**
	 * One slot per parsed entry, filled by loadControllers. A slot is null where WidgetFactory
	 * returned no widget.
	 */
	public WidgetItem[] detailControllers;

	private String detailModuleId;

	/**
	 * Walks detailControllers, so buildGroups must already have allocated the array. Null slots
	 * are skipped, and a widget that is both a CameraWidget and an InfoCtrl gets both calls.
	 */
	private void releaseControllers() {
		for (WidgetItem controller : detailControllers) {
			if (controller == null) {
				continue;
			}
			if (controller instanceof CameraWidget) {
				((CameraWidget) controller).onLoadFailed();
			}
			if (controller instanceof InfoCtrl) {
				((InfoCtrl) controller).commitInputs();
			}
		}
	}

	public String result = "";

	public String code = "";

	/**
	 * Every branch except 1048608 with an empty result dismisses the progress dialog first. Each
	 * error dialog's button finishes the activity through showDialog.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1048592:
				dismissProgress();
				result = (String) msg.obj;
				if (TextUtils.isEmpty(result)) {
					showDialog("提示", "当前未获取到数据,请稍候重试",
							"确定", null);
				} else {
					onDataReady();
				}
				break;
			case 1048593:
				dismissProgress();
				showDialog("提示", "网络连接错误,请重试",
						"确定", null);
				break;
			case 1048594:
				dismissProgress();
				showDialog("提示", "网络连接超时,请重试",
						"确定", null);
				break;
			case 1048595:
				dismissProgress();
				showDialog("提示", "当前无网络,请检查网络",
						"确定", null);
				break;
			// When the reply is empty, a second request is made with loader.queryModuleData using
			// the same code and module id. The progress dialog is shown only if no DialogHelper
			// dialog is already on screen, so two dialogs do not stack.
			case 1048608:
				result = (String) msg.obj;
				if (TextUtils.isEmpty(result)) {
					if (!DialogHelper.getInstance(DynamicDetailActivity.this).isShowing()) {
						showProgress(getResources().getString(R.string.prompt), getResources().getString(R.string.work_plan_progress_msg));
					}
					loader.queryModuleData(code, detailModuleId);
				} else {
					dismissProgress();
					onDataReady();
				}
				break;
			case 1048609:
				dismissProgress();
				releaseControllers();

				break;
			}
		}
	};

	/**
	 * Must run after initViews, because titleView and loader are assigned there. An empty or
	 * missing titleName is replaced by the fixed default title.
	 */
	public void readIntent() {
		Intent intent = getIntent();
		code = intent.getStringExtra("code");
		detailModuleId = intent.getStringExtra("moduleId");
		String titleName = intent.getStringExtra("titleName");
		titleView.setText(titleName);
		if (TextUtils.isEmpty(titleName)) {
			titleView.setText("待办详情");
		}
		loader.loadTsDataAsync(code, detailModuleId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(getLayoutId());

		showProgress(getResources().getString(R.string.prompt),"正在加载数据...");
		// initViews has to come before readIntent, which uses titleView and starts the load. The
		// progress dialog stays up until a handler branch dismisses it.
		initViews();
		readIntent();
	}

	@Override
	public void onDataReady() {
		loadCtrlInfo();
		buildGroups();
		loadControllers();
	}

	public int getLayoutId() {
		return R.layout.activity_customer;
	}

	public void initViews() {

		this.context = this;
		customerParent = (LinearLayout) this.findViewById(R.id.customer_parent);
		customerParent.setPadding(
				NetworkUtil2.dp2px(this, 10),
				NetworkUtil2.dp2px(this, 6),
				NetworkUtil2.dp2px(this, 10),
				NetworkUtil2.dp2px(this, 6));
		ImageView backBtn = (ImageView) this.findViewById(R.id.top_left_imgBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				UserTrackLogger.recordTitleClick("fh");
				finish();
			}
		});
		titleView = (TextView) this.findViewById(R.id.top_activity_name);
		Button submitBtn = (Button) this.findViewById(R.id.top_right_btn);
		submitBtn.setVisibility(View.GONE);

		loader = new DynamicDataHandler(context, handler);
	}

	public void loadCtrlInfo() {
		Logger.log("DynamicDetailActivity", "initCtrlInfo begin");

		detailInfos = loader.parseXmlToMaps(result);
		detailElements = loader.parseXmlChildren(result);

		Logger.log("DynamicDetailActivity", "initCtrlInfo end");
	}

	public void loadControllers() {
		Logger.log("DynamicDetailActivity", "loadControllers begin");

		// Example: starts [0, 3] with 5 entries give the ranges [0,3) and [3,5). The last range
		// always ends at detailInfos.size().
		for (int i = 0; i < detailGroupStarts.size(); ++i) {

			int iSigmentEnd = ((i + 1 == detailGroupStarts.size()) ? detailInfos.size()
					: detailGroupStarts.get(i + 1));
			LinearLayout _llPar = createGroupLayout();

			for (int j = detailGroupStarts.get(i); j < iSigmentEnd; ++j) {
				WidgetItem controller = WidgetFactory.createWidget(detailElements
						.get(j));
				if (null != controller) {
					if (controller instanceof InfoCtrl) {
						// An InfoCtrl goes straight onto customerParent, outside the current group
						// card. Because of this, the group is added only after its loop ends and
						// appears below such widgets.
						controller.addDetailView(this, customerParent);
					} else {
						controller.addDetailView(this, _llPar);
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
				// The slot is stored even when controller is null, which keeps the indexes aligned
				// with detailElements.
				detailControllers[j] = controller;
			}

			// A range that adds no view is dropped. This happens, for example, when the range is
			// empty or holds only an InfoCtrl.
			if (_llPar.getChildCount() > 0) {
				customerParent.addView(_llPar);
			}

		}

		Logger.log("DynamicDetailActivity", "loadControllers end");
	}

	private LinearLayout createGroupLayout() {
		LinearLayout _llPar = new LinearLayout(context);
		LinearLayout.LayoutParams _llParl = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		_llPar.setLayoutParams(_llParl);
		_llPar.setOrientation(LinearLayout.VERTICAL);
		_llPar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_widget));
		return _llPar;
	}

	// Every InfoCtrl starts a segment of its own; the following widgets start the next one.
	public void buildGroups() {
		detailGroupStarts = new ArrayList<Integer>();
		detailGroupStarts.add(0);
		detailControllers = new WidgetItem[detailInfos.size()];
		// Widgets are created here only to test their type. loadControllers creates them again.
		// Example: with 4 entries and an InfoCtrl at 2, the starts are [0, 2, 3]. An InfoCtrl at 0
		// gives [0, 1]. An InfoCtrl at the last index adds a start equal to the size, which
		// produces an empty final range.
		for (int i = 0; i < detailInfos.size(); i++) {
			WidgetItem controller = WidgetFactory.createWidget(detailElements
					.get(i));
			if (null != controller) {
				if (controller instanceof InfoCtrl) {
					if (i != 0) {
						detailGroupStarts.add(i);
					}
					if (i + 1 <= detailInfos.size()) {
						detailGroupStarts.add(i + 1);
					}
				}
			}
		}
	}

	@Override
	public void openCamera(CameraWidget camera) {
	}

	@Override
	public void openProductList(WidgetItem item) {
	}

	/**
	 * Stores the widget so the inherited options dialog can act on it. The last argument is false
	 * here, while the edit screen passes true.
	 */
	@Override
	public void showOptions(CameraWidget widget, String[] options,
			int currentChoice) {
		this.cameraWidget = widget;
		showOptionsDialog(this, currentChoice, options, false);
	}

	public void onPathSelected(String path) {
	}

	public void onCancel() {

	}

	/**
	 * The negative label is ignored, so the dialog has one button, and that button finishes the
	 * activity.
	 */
	public void showDialog(String title, String msg, String positive,
			String negative) {
		DialogHelper.getInstance(this).show(title, msg, positive,
				new DialogButtonListener() {

					@Override
					public void onDialogBottonButtonClick() {
						finish();
					}
				});
	}

}
