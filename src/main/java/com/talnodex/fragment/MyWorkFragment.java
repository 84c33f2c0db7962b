/*
 * Shows the work screen's grid of modules and opens the screen behind each tile. After
 * onActivityCreated, HomeModuleHandler loads the modules and posts them to moduleHandler, which
 * rebuilds a TableLayout with columnCount tiles per row from cached tile views. Each tile's tag is
 * its module id. ModuleClickListener matches that id against the loaded modules to pick a target:
 * the tab activity or card-scan dialog for custom modules, a registered activity class, a fixed
 * set of special ids, or a toast when nothing fits. Results of screens started from here are
 * handed to CardScanHelper.
 */
package com.talnodex.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.config.ModuleClassManager;
import com.talnodex.convertible.TsTabActivity;
import com.talnodex.convertible.UseHelpActivity;
import com.talnodex.dao.Modules;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.HomeModuleHandler;
import com.talnodex.sales.R;
import com.talnodex.user.register.ExperienceStartPage;
import com.talnodex.util.CardScanHelper;
import com.talnodex.util.ForegroundTracker;
import com.talnodex.util.ModuleUtils;
import com.talnodex.util.storage.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class MyWorkFragment extends BaseMainFragment {
	private int columnCount = 3;
	private TableLayout moduleTable;
	private Context appContext;
	/**
	 * Holds tiles keyed by module id across rebuilds, so each module's view is inflated only once;
	 * nothing here ever removes an entry.
	 */
	private HashMap<String, View> viewCache = new HashMap<String, View>();
	/**
	 * Replaced by each module list the handler receives; the click listener searches it for the
	 * tapped id.
	 */
	private ArrayList<Modules> modules = null;
	private HomeModuleHandler homePresenter;
	private ModuleClickListener clickListener = new ModuleClickListener();

	/**
	 * Matching stops at the first module with the tapped id, so a later module with a duplicate id
	 * is never reached.
	 */
	class ModuleClickListener implements View.OnClickListener {

		@Override
		@Instrumented
		public void onClick(View v) {
			VdsAgent.onClick(this, v);
			RelativeLayout module_main = (RelativeLayout) v;
			String module_id = module_main.getTag().toString();
			for (int i = 0; i < modules.size(); i++) {
				Modules module = modules.get(i);
				if (module_id.equals(module.getId())) {
					// The id is saved before any rewriting below, so for id 63 the preference
					// keeps 63 even when 28 is passed on.
					PreferenceHelper.getInstance(appContext).putString("id", module_id);
					// Custom modules other than the six excluded ids go to the tab activity or the
					// card-scan dialog. The excluded ids and every non-custom module fall through
					// to the activity lookup.
					if (module.getType().equals("cus_module")&& !module.getId().equals("6") && !module.getId().equals("5")&& !module.getId().equals("29")	&& !module.getId().equals("84") && !module.getId().equals("28")
							&& !module.getId().equals("30")) {
						if (module_id.equals("32")) {
							CardScanHelper.showCardScanDialog(activity, CardScanHelper.TYPE_TS_TAB, 0);
						} else {
							// The id is rewritten only when ModuleUtils has no module for it and
							// it is 63; the tab activity then gets 28 as btntag.
							if (ModuleUtils.findModule((module_id)) == null) {
								if (module_id.equals("63")) {
									module_id = "28";
								}
							}
							Intent intent = new Intent();
							intent.setClass(activity, TsTabActivity.class);
							intent.putExtra("btntag", module_id);
							activity.startActivity(intent);
						}
					} else {
						// A null class means no screen is registered for the id, which leads to
						// the special ids handled below.
						Class<?> activityClass = ModuleClassManager.getActivityClass(module_id);
						if(activityClass != null){
							Intent modulesIntent = new Intent();
							modulesIntent.setClass(activity, activityClass);
							modulesIntent.putExtra("btntag", module_id); // 模块ID
							activity.startActivity(modulesIntent);
						} else {
							if (module_id.equals("82")) {
								// Starts a fixed launcher component of an external app. If
								// starting fails, for example because the app is not installed,
								// the download dialog is offered instead.
								try {
									Intent intent = new Intent();
									ComponentName cop = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
									intent.setAction(Intent.ACTION_MAIN);
									intent.addCategory(Intent.CATEGORY_LAUNCHER);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setComponent(cop);
									startActivityForResult(intent, 0);
								} catch (Exception e) {
									e.printStackTrace();
									showDownloadDialog("http://weixin.qq.com/d");
								}
							} else if (module_id.equals("83")) {
								// Same pattern as above for a second external app, with its own
								// download link.
								try {
									Intent intent = new Intent();
									ComponentName cop = new ComponentName("com.xiaomi.channel", "com.xiaomi.channel.ui.ChannelLauncherActivity");
									intent.setAction(Intent.ACTION_MAIN);
									intent.addCategory(Intent.CATEGORY_LAUNCHER);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setComponent(cop);
									startActivityForResult(intent, 0);
								} catch (Exception e) {
									e.printStackTrace();
									showDownloadDialog("http://miliao.com/d");
								}
							} else if (module_id.equals("1002")) {
								Intent intent = new Intent(activity,UseHelpActivity.class);
								intent.putExtra("usehelp", true);
								startActivity(intent);
							} else if (module_id.equals("204")) {
								Intent intent = new Intent(activity,ExperienceStartPage.class);
								startActivity(intent);
							}  else {
				            	// Any other id without a registered activity gets a long toast,
				            	// centered on screen, with the undefined-module message.
				            	Toast m_Toast=Toast.makeText(appContext,
	                            		getString(R.string.main_module_undefine),
	                                    Toast.LENGTH_LONG);
				            	 m_Toast.setGravity(Gravity.CENTER, 0, 0);
				            	 if (m_Toast instanceof Toast) {
								    VdsAgent.showToast((Toast) m_Toast); 
								 } else { 
								 	m_Toast.show();
								 } 
				            }
						}
					}
					break;
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_main, null);

		// moduleHandler checks this field for null, so a module message that arrives before the
		// view exists is dropped.
		moduleTable = (TableLayout) view.findViewById(R.id.tblmain);

		ImageView topleftBtn = (ImageView) view
				.findViewById(R.id.top_left_imgBtn);
		topleftBtn.setImageResource(R.drawable.chat_home_logo);
		
		View topRightBtn=view.findViewById(R.id.top_right_btn);
		topRightBtn.setVisibility(View.GONE);
		
		TextView moduleName=(TextView)view.findViewById(R.id.top_activity_name);
		moduleName.setText("工作");

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loading starts here, after onCreateView has set moduleTable, because the handler writes
		// into that table.
		initPresenter();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public void onResume() {
		// Page tracking starts on resume and ends on pause, so each visible period is reported as
		// one page visit.
		ForegroundTracker.onPageStart("MyWorkFragment");
		super.onResume();
	}

	@Override
	public void onPause() {
		ForegroundTracker.onPageEnd("MyWorkFragment");
		super.onPause();
	}

	private void initPresenter() {
		appContext = activity.getApplicationContext();
		homePresenter = new HomeModuleHandler(appContext, moduleHandler);
		homePresenter.loadModules();
	}

	/**
	 * Fills the module table with the modules that the presenter hands on, columnCount tiles a
	 * row; each tile's tag is its module id. onDestroy clears any queued messages.
	 */
	private Handler moduleHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Other message kinds are ignored, as is a module list that arrives before
			// onCreateView has set the table.
			if (msg.what != HomeModuleHandler.MSG_MODULES || moduleTable == null) {
				return;
			}
			modules = (ArrayList<Modules>) msg.obj;
			// Clearing the rows first lets a later module list replace the grid instead of being
			// appended to it.
			moduleTable.removeAllViews();
			TableRow row = null;
			for (int i = 0; i < modules.size(); i++) {
				// A new row starts at every multiple of columnCount: with 7 modules and 3 columns,
				// rows begin at indices 0, 3 and 6.
				if (i % columnCount == 0) {
					row = new TableRow(appContext);
					moduleTable.addView(row);
				}
				row.addView(moduleView(modules.get(i)));
			}
			// The last row is filled up with empty cells, so its tiles keep the column width.
			for (int i = modules.size(); i % columnCount != 0; i++) {
				// With 7 modules, i takes the values 7 and 8, which adds two empty cells so the
				// last row has 3 cells. An empty list skips this loop because 0 % 3 is 0.
				row.addView(new View(appContext), new TableRow.LayoutParams(0, 1));
			}
		}
	};

	/** The tile of a module, made once per module id and kept in viewCache. */
	private View moduleView(Modules module) {
		// A cached tile still belongs to a row of the previous grid, since removeAllViews drops
		// the rows but not their children. It is detached below because a view that already has a
		// parent cannot be added to another row. The icon, tag and listener are set only on
		// creation, while the name is refreshed every time.
		View tile = viewCache.get(module.getId());
		if (tile == null) {
			tile = LayoutInflater.from(activity).inflate(R.layout.work_module_item, null);
			((ImageView) tile.findViewById(R.id.module_icon)).setImageResource(R.drawable.plain_icon);
			tile.setTag(module.getId());
			tile.setOnClickListener(clickListener);
			viewCache.put(module.getId(), tile);
		} else if (tile.getParent() != null) {
			((ViewGroup) tile.getParent()).removeView(tile);
		}
		((TextView) tile.findViewById(R.id.module_name)).setText(module.getText());
		// A width of 0 with weight 1 shares each row evenly among its cells, including the empty
		// filler cells.
		tile.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1));
		return tile;
	}

	/**
	 * The confirm button opens the given link with a VIEW intent; the cancel button only closes
	 * the dialog.
	 */
	public void showDownloadDialog(final String uri) {
		DialogHelper.getInstance(activity).showConfirmDialog(getString(R.string.please_select),
				getString(R.string.app_whether_install),
				getString(R.string.strOK), new DialogHelper.DialogButtonListener() {

					@Override
					public void onDialogBottonButtonClick() {
						Uri issuesUri = Uri.parse(uri);
						Intent intent = new Intent("android.intent.action.VIEW",issuesUri);
						startActivity(intent);
					}
				}, getString(R.string.strCancel),new DialogHelper.DialogButtonListener() {
					@Override
					public void onDialogBottonButtonClick() {
					}
				});
	}

	@Override
	public void onDestroy() {
		if (moduleHandler != null) {
			// Dropping pending messages keeps a late module list from rebuilding the grid of a
			// destroyed fragment.
			moduleHandler.removeCallbacksAndMessages(null);
			moduleHandler = null;
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without an attached activity the result is ignored. Otherwise every result is forwarded
		// with the same card-scan type that was used when the dialog was shown.
		if (activity == null) {
			return;
		}
		CardScanHelper.handleActivityResult(activity, requestCode, resultCode, data,
				CardScanHelper.TYPE_TS_TAB, 0);
	}
}
