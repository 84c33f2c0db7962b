/*
 * Shows visit records from a report service as a list, with a summary row for the first record.
 * Each request is an Intent holding a Request with an action code, and each result comes back
 * through onReportData. That method fills the summary row, the search suggestions and the list
 * adapter. A column-header sort choice starts SortThread, which sorts the list in place and posts
 * message 1001 to UiHandler, so the adapter is notified on the UI thread. A click count kept in
 * the adapter lets both the trajectory button and the Back key step back through trajectory
 * requests.
 */
package com.talnodex.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.report.model.Request;
import com.talnodex.report.model.VisitInfo;
import com.talnodex.report.util.DeviceUtil;
import com.talnodex.report.view.ListHeaderView;
import com.talnodex.report.view.ListViewEx;
import com.talnodex.sales.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Acts as its own click listener and as the list's refresh and first-visible-item listener, so all
 * of those callbacks are handled in this class.
 */
@Deprecated
public class VisitActivity extends BaseActivity implements View.OnClickListener, ListViewEx.OnRefreshListener,
        ListViewEx.OnFirstItemVisibleListener {

	private AutoCompleteTextView searchEdit;
	private ListViewEx visitList;
	private TextView tipText;
	
	private SearchAdapter searchAdapter;
	
	private VisitAdapter visitAdapter;
	/**
	 * The first record of the latest non-empty result; its id and keys feed the search-close,
	 * trajectory and location requests.
	 */
	private VisitInfo currentVisit;
	
	/**
	 * Summary row for currentVisit, added as the first list header and kept hidden by a negative
	 * top padding until the first non-empty result arrives.
	 */
	private View headerView;
	private TextView nameText;
	private ImageView trajectoryButton;
	private ImageView locationButton;
	private TextView field0Text;
	private TextView field1Text;
	private TextView field2Text;
	
	/**
	 * Sortable column header, shown or hidden by switching its top padding between 0 and minus
	 * listHeaderHeight.
	 */
	private ListHeaderView listHeader;
	private int listHeaderHeight;
	
	private int headerViewHeight;
	
	private ImageView topLeftImage;
	private Button searchButton;
	private Button refreshButton;
	private ImageView goToTopButton;
	
	private TextView updateTimeText;
	
	/**
	 * How far the go-to-top button is moved down to hide it; it is taken from the button's
	 * measured height on the first result, so it stays 0 until then.
	 */
	private int goToTopOffset;
	
	/**
	 * Starts true because onCreate sends the initial request; while true the refresh button only
	 * shows a toast.
	 */
	private boolean loading = true;
	
	/**
	 * Created in onCreate on the UI thread, so messages posted from SortThread are handled on that
	 * thread.
	 */
	private UiHandler uiHandler = null;
	
	@Override
	protected void onCreate(Bundle arg0) {
		// The no-title feature has to be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(arg0);

		setContentView(R.layout.activity_report_visit);
		
		uiHandler = new UiHandler(this);
		
		topLeftImage = (ImageView)findViewById(R.id.top_left_imgBtn);
		topLeftImage.setOnClickListener(this);
		
		searchButton = (Button)findViewById(R.id.top_right_btn_search);
		searchButton.setOnClickListener(this);
		refreshButton = (Button)findViewById(R.id.top_right_btn_refesh);
		refreshButton.setOnClickListener(this);
		
		searchEdit = (AutoCompleteTextView)findViewById(R.id.edittext_search);
		searchAdapter =  new SearchAdapter<VisitInfo>(this);
		searchEdit.setAdapter(searchAdapter);
		searchEdit.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				VdsAgent.onItemClick(this, adapterView, view, position, id);
				// Picking a suggestion leaves search mode the same way the top-left button does,
				// then narrows the list to the chosen item's code.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
				searchEdit.setVisibility(View.GONE);
				searchEdit.setText("");
				topLeftImage.setImageResource(R.drawable.top_left_img);
				refreshButton.setVisibility(View.VISIBLE);
				searchButton.setVisibility(View.VISIBLE);
				String code = searchAdapter.getItemCode(position);
				visitAdapter.filterById(code);
			}
		});

		goToTopButton = (ImageView)findViewById(R.id.report_visit_go_to_top);
		goToTopButton.setOnClickListener(this);
		
		tipText = (TextView)findViewById(R.id.report_visit_tip);
		
		visitList = (ListViewEx) findViewById(R.id.listview_visit);
		visitList.setEnabled(true);
		//add header view
		initHeaderView();
		
		// initHeaderView has already added both header views; the adapter is set only after that,
		// because older ListView versions accept header views only before an adapter is set.
		visitAdapter = new VisitAdapter(this);
		visitList.setAdapter(visitAdapter);
		visitList.setOnRefreshListener(this);
		visitList.setOnFirstItemVisibleListener(this);

		updateTimeText = (TextView)findViewById(R.id.report_updatetime_tip);
		updateTimeText.requestFocus();

		// Initial load with action 5 and id "-1"; if this answer is empty, onReportData shows the
		// no-visit tip.
		Intent intent = new Intent("com.ixnofen.report.ReportService");
		Request mRequest = new Request();
		mRequest.setAction(5);
		mRequest.setId("-1");
		intent.putExtra("REQUEST", mRequest);
		startService(intent);
	}

	/**
	 * Builds two list headers, the summary row and the sortable column header. Both are measured
	 * before layout so that their heights can serve as negative top padding. That padding hides a
	 * header while it stays in the list, and setting it back to 0 later reveals the header.
	 */
	private void initHeaderView() {
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView = inflater.inflate(R.layout.report_visit_item, null);
		nameText = (TextView)headerView.findViewById(R.id.textview_visit_name);
		trajectoryButton = (ImageView)headerView.findViewById(R.id.imageview_visit_trajectory);
		trajectoryButton.setBackgroundResource(R.drawable.ffrs_back_btn_bg);
		locationButton = (ImageView)headerView.findViewById(R.id.imageview_visit_location);
		field0Text =(TextView)headerView.findViewById(R.id.textview_visit_0);
		field1Text = (TextView)headerView.findViewById(R.id.textview_visit_1);
		field2Text = (TextView)headerView.findViewById(R.id.textview_visit_2);
		trajectoryButton.setOnClickListener(this);
		trajectoryButton.setVisibility(View.INVISIBLE);
		locationButton.setOnClickListener(this);
		
		listHeader = new ListHeaderView(this);
		listHeader.setItemLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,1));
		// A sort starts only when there are at least two visits; sequenceType picks the comparator
		// in SortThread.
		listHeader.setOnSequenceChangeListener(new ListHeaderView.OnSequenceChangeListener() {
			
			@Override
			public void onSequenceChanged(int sequenceType) {
				ArrayList<VisitInfo> visits = visitAdapter.getVisits();
				if(null != visits && visits.size() > 1){
					new SortThread(sequenceType,visits).start();
				}
			}
		});
		measureView(headerView);
		headerViewHeight = headerView.getMeasuredHeight();
		headerView.setPadding(0, -headerViewHeight, 0, 0);
		visitList.addHeaderView(headerView);
		
		measureView(listHeader);
		listHeaderHeight = listHeader.getMeasuredHeight();
		
		listHeader.setPadding(0, -listHeaderHeight, 0, 0);
		visitList.addHeaderView(listHeader);
	}
	
	@Override
	public void onReportData(Object result,Request request,String updateDate, int requestState) {
    	// On the first result the button's height becomes the hide offset and the button slides
    	// out of view; later results skip this because the offset is no longer 0.
    	if(0 == goToTopOffset){
    		goToTopOffset = goToTopButton.getMeasuredHeight();
    		slideDown(goToTopButton);
    	}

		// Only results for actions 0, 5, 6 and 7 are handled; for any other action even the
		// loading flag and the sync state are left untouched.
		int action = request.getAction();
		if(action == 0 ||
				action == 5 ||
				action == 6 ||
				action == 7){
			visitList.onRefreshComplete();
			ArrayList<VisitInfo> visits = (ArrayList<VisitInfo>)result;
			if(null != visits && visits.size() > 0){
				// A fresh refresh (action 0) resets the trajectory click count, so the trajectory
				// button hides.
				if(action == 0){
					visitAdapter.setClickCount(0);
					trajectoryButton.setVisibility(View.INVISIBLE);
				}
				currentVisit = visits.get(0);
				// updateDate is parsed as epoch milliseconds and formatted with the date pattern
				// from resources.
				if(null != updateDate){
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getResources().getString(R.string.report_visit_date_format)); 
					String dateStr = simpleDateFormat.format(Long.valueOf(updateDate));
					updateTimeText.setText(getResources().getString(R.string.report_updatetime) + dateStr);
				}
				// headerPadded makes sure the summary row is revealed only once, on the first
				// non-empty result.
				if(!headerPadded){
					//refresh current visit,and show head view,for first time
					headerView.setPadding(0, 0, 0, 0);
					headerPadded = true;
				}
				nameText.setText(currentVisit.getName());
				// The trajectory button is shown only while the click count is above 0.
				if(visitAdapter.getClickCount() > 0){
					trajectoryButton.setVisibility(View.VISIBLE);
				}
				field0Text.setText(currentVisit.getDistanceLabel() + ": " + currentVisit.getDistance());
				field1Text.setText(currentVisit.getRateLabel() + ": " + currentVisit.getRate());
				field2Text.setText(currentVisit.getAmountLabel() + ": " + currentVisit.getAmount());
				String ftitle = currentVisit.getColumnTitles();
				// Column titles replace the header labels only when they are non-empty.
				if(null != ftitle && !"".equals(ftitle)&& !"".equals(ftitle)){
					listHeader.setTexts(ftitle);
				}
				searchAdapter.setItems(visits);
				// If setVisits returns true, the column header is hidden and headerCollapsed
				// becomes false. If it returns false, the header is shown, headerCollapsed becomes
				// true, and the new list is re-sorted with the header's current choice. The flag
				// check before each setPadding call skips the call when the header is already in
				// that state.
				if(visitAdapter.setVisits(visits)){
					//hide list header
					if(headerCollapsed){
						listHeader.setPadding(0, -listHeaderHeight, 0, 0);
					}
					headerCollapsed = false;
				}else{
					//show list header
					if(!headerCollapsed){
						listHeader.setPadding(0, 0, 0, 0);
					}
					headerCollapsed = true;
					if(visits.size() > 1){
						new SortThread(listHeader.getAction(),visitAdapter.getVisits()).start();
					}
				}
				tipText.setVisibility(View.GONE);
			}else{
				//first request or refresh return 0
				if(0 == requestState){
					if(action == 5){
						tipText.setVisibility(View.VISIBLE);
						updateTimeText.setText(getResources().getString(R.string.report_novisit_tip));
					}else{
						if(null == visitAdapter.getVisits() || visitAdapter.getVisits().size() == 0){
							tipText.setText(getResources().getString(R.string.report_novisitinfo_tip));
							tipText.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			// loading is cleared for every handled action, whether or not the result was empty,
			// and then the request state is acted on.
			loading = false;	
			handleSyncResult(requestState);
		}
	}
	
	/**
	 * headerCollapsed is true while the column header is shown; headerPadded becomes true once the
	 * summary row has been revealed.
	 */
	private boolean headerCollapsed = false;
	private boolean headerPadded = false;
	@SuppressLint("NewApi") 
	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		Intent intent;
		switch (v.getId()) {
		case R.id.top_left_imgBtn:
			// In search mode, this button leaves search and hides the keyboard. If a current visit
			// exists, it also requests action 6 with that visit's id. Outside search mode it stops
			// the report service and closes the screen.
			if(searchEdit.getVisibility() == View.VISIBLE){
				searchEdit.setVisibility(View.GONE);
				searchEdit.setText("");
				topLeftImage.setImageResource(R.drawable.top_left_img);
				refreshButton.setVisibility(View.VISIBLE);
				searchButton.setVisibility(View.VISIBLE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
				if(null != currentVisit){
					intent = new Intent("com.ixnofen.report.ReportService");
					String id = currentVisit.getId();
					Request mRequest = new Request();
					mRequest.setAction(6);
					mRequest.setId(id);
					intent.putExtra("REQUEST", mRequest);
					startService(intent);
				}
			}else{
				stopService(new Intent("com.ixnofen.report.ReportService"));	
				this.finish();
			}
			break;
		case R.id.top_right_btn_search:
			searchEdit.setVisibility(View.VISIBLE);
			topLeftImage.setImageResource(R.drawable.ffrs_back);
			refreshButton.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);
			break;
		case R.id.top_right_btn_refesh:
			// While loading, a refresh tap only shows a short toast. Otherwise loading is set and
			// the list starts its refresh.
			if(loading){
				Toast toast = Toast.makeText(this, getResources().getString(R.string.report_visit_refreshing), Toast.LENGTH_SHORT);
				if(!(toast instanceof Toast)){
					toast.show();
				}else{
					VdsAgent.showToast(toast);
				}
			}else{
				loading = true;
				visitList.startRefresh();
			}
			break;
		case R.id.report_visit_go_to_top:
			// smoothScrollToPositionFromTop needs API level 11; older versions jump straight to
			// the top with setSelection.
			if(DeviceUtil.getSdkVersion() >= 11){
				visitList.smoothScrollToPositionFromTop(0, 0, 500);
			}else{
				visitList.setSelection(0);
			}
			break;  
		case R.id.imageview_visit_trajectory:
			// Each trajectory tap lowers the click count by one and requests action 7 with the
			// current trajectory key; the button hides when the count reaches 0.
			int  num = visitAdapter.getClickCount();
			visitAdapter.setClickCount(num - 1);
			if(visitAdapter.getClickCount() == 0)
			 trajectoryButton.setVisibility(View.INVISIBLE);
			
			intent = new Intent("com.ixnofen.report.ReportService");
			String key = currentVisit.getTrajectoryKey();
			Request mRequest = new Request();
			mRequest.setAction(7);
			mRequest.setId(key);
			intent.putExtra("REQUEST", mRequest);
			startService(intent);
			break;
		case R.id.imageview_visit_location:
			// Opens LocationActivity with a type-10 request that carries the visit id as its code
			// and the location key as its key.
			if (null != currentVisit) {
				intent = new Intent(this, LocationActivity.class);
				String locationKey = currentVisit.getLocationKey();
				String visitId = currentVisit.getId();
				Request request = new Request();
				request.setCode(visitId);
				request.setKey(locationKey);
				request.setType(10);
				intent.putExtra("REQUEST", request);
				startActivity(intent);
			}			
			break;
		}
	}

	@SuppressLint("NewApi") 
	@Override
	public void onRefresh() {
		// With a network, action 0 is requested and the list scrolls to the top. Without one, the
		// refresh ends at once and loading is cleared so the user can retry, then an error dialog
		// is shown.
		if(DeviceUtil.isNetworkAvailable()){
			Intent intent = new Intent("com.ixnofen.report.ReportService");
			Request mRequest = new Request();
			mRequest.setAction(0);
			mRequest.setId("-1");
			intent.putExtra("REQUEST", mRequest);
			startService(intent);
			if(DeviceUtil.getSdkVersion() >= 11){
				visitList.smoothScrollToPositionFromTop(0, 0, 300);
			}else{
				visitList.setSelection(0);
			}
		}else{
			visitList.onRefreshComplete();
			loading = false;
			showErrorDialog(getResources().getString(R.string.report_service_no_internetconnect));	
		}
	}

	@Override
	public void onFirstItemVisible(int position) {
		// Position 0 means the list is at its top, so the button is hidden; any other position
		// brings it back.
		if(position == 0){
			slideDown(goToTopButton);
		}else{
			slideUp(goToTopButton);
		}
	}

	
	/**
	 * Moves the view from goToTopOffset below its place up to its place over 500 ms; fillAfter
	 * keeps it at the end position.
	 */
	private void slideUp(View view){
		view.clearAnimation();
		TranslateAnimation slideUp = new TranslateAnimation(Animation.ABSOLUTE,0,Animation.ABSOLUTE,0,Animation.ABSOLUTE,goToTopOffset,
				Animation.ABSOLUTE,0);
		slideUp.setDuration(500);
		slideUp.setFillAfter(true);
		view.setAnimation(slideUp);
	}
	
	/**
	 * The reverse of slideUp over 1000 ms, leaving the view shifted down by goToTopOffset; while
	 * the offset is still 0 the view does not move.
	 */
	private void slideDown(final View view){
		view.clearAnimation();
		TranslateAnimation slideDown = new TranslateAnimation(Animation.ABSOLUTE,0,Animation.ABSOLUTE,0,
				Animation.ABSOLUTE,0,Animation.ABSOLUTE,goToTopOffset);
		slideDown.setDuration(1000);
		slideDown.setFillAfter(true);
		view.setAnimation(slideDown);
	}
	
	/**
	 * State 0 saves the current time, formatted with the resource date pattern, under "UpdateTime"
	 * in shared preferences. States 1 to 3 each post message 1002 with their own string, and
	 * UiHandler shows that string in a dialog. Any other value does nothing.
	 */
	private void handleSyncResult(int result) {

		SimpleDateFormat sdf;
		SharedPreferences sd;
		Message msg = new Message();
		msg.what = 1002; 
		switch (result) {
		case 0:
			getResources().getString(R.string.report_service_no_exception);
			sd = this.getSharedPreferences("UpdateTime", 0);
			sdf = new SimpleDateFormat(getResources().getString(R.string.report_visit_date_format));
			String updateTime = sdf.format(new Date());
			sd.edit().putString("UpdateTime", updateTime).commit();
			break;
		case 1:
			msg.obj = getResources().getString(R.string.report_service_timeout_exception);
			uiHandler.sendMessage(msg);
			break;
		case 2:
			msg.obj = getResources().getString(R.string.report_service_error_exception);
			uiHandler.sendMessage(msg);
			break;
		case 3:
			msg.obj = getResources().getString(R.string.report_service_data_exception);
			uiHandler.sendMessage(msg);
			break;
		}
	}

	/**
	 * The dialog only shows the message; its confirm button triggers no further action.
	 */
	private void showErrorDialog(String message){		
		DialogHelper.getInstance(VisitActivity.this).showAlertDialog("提示",message,"确定",
				new DialogHelper.DialogButtonListener() {					
			@Override
			public void onDialogBottonButtonClick() {
				// the dialog only informs, nothing to do on confirm
			}
		});
	}
	
	/**
	 * Measures a view that has not been laid out yet, so that getMeasuredHeight returns a usable
	 * value. Missing layout params default to match-parent width and wrap-content height. The
	 * height spec is exact only for a positive fixed height; otherwise it is unspecified, so the
	 * view reports its natural height.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
	
	/**
	 * Sorts the given list in place off the UI thread, then posts 1001 so UiHandler notifies the
	 * adapter. Types 0 and 1 sort by distance, 2 and 3 by rate, and 4 and 5 by amount, each pair
	 * ascending then descending. Any other type leaves the order as it is but still posts the
	 * message.
	 */
	class SortThread extends Thread{

		private int sortType;
		private ArrayList<VisitInfo> visits;
		
		public SortThread(int sortType,ArrayList<VisitInfo> visits){
			this.sortType = sortType;
			this.visits = visits;
		}
		
		@Override
		public void run() {
			switch(sortType){
			case 0:
				Collections.sort(visits, new Comparator() {
					@Override
					public int compare(Object v1, Object v2) {
						return compareByDistanceAsc((VisitInfo)v1, (VisitInfo)v2);
					}
					public int compareByDistanceAsc(VisitInfo v1, VisitInfo v2){
						// Distances are scaled by 10000 and cut to int before subtracting, so
						// digits past the fourth decimal are dropped: "1.23456" and "1.23459" both
						// become 12345 and compare equal.
						return (int)(Double.parseDouble(v1.getDistance()) * 10000) -(int)(Double.parseDouble(v2.getDistance()) * 10000);
					}
				});
				break;
			case 1:
				Collections.sort(visits, new Comparator() {
					@Override
					public int compare(Object v1, Object v2) {
						return compareByDistanceDesc((VisitInfo)v1, (VisitInfo)v2);
					}
					public int compareByDistanceDesc(VisitInfo v1, VisitInfo v2){
						return (int)(Double.parseDouble(v2.getDistance()) * 10000) -(int)(Double.parseDouble(v1.getDistance()) * 10000);
					}
				});
				break;
			case 2:
				Collections.sort(visits, new Comparator() {
					@Override
					public int compare(Object v1, Object v2) {
						return compareByRateAsc((VisitInfo)v1, (VisitInfo)v2);
					}
					public int compareByRateAsc(VisitInfo v1,VisitInfo v2){
						// Each rate string loses its final character before parsing; for example
						// "12.50" becomes 12.5, which scales to 125000.
						return (int)(Double.parseDouble(v1.getRate().substring(0, v1.getRate().length() - 1)) * 10000) -
								(int)(Double.parseDouble(v2.getRate().substring(0, v2.getRate().length() - 1)) * 10000);
					}
				});
				break;
			case 3:
				Collections.sort(visits, new Comparator() {
					@Override
					public int compare(Object v1, Object v2) {
						return compareByRateDesc((VisitInfo)v1, (VisitInfo)v2);
					}
					public int compareByRateDesc(VisitInfo v1,VisitInfo v2){
						return (int)(Double.parseDouble(v2.getRate().substring(0, v2.getRate().length() - 1)) * 10000) -
								(int)(Double.parseDouble(v1.getRate().substring(0, v1.getRate().length() - 1)) * 10000);
					}
				});
				break;
			case 4:
				Collections.sort(visits, new Comparator() {
					@Override
					public int compare(Object v1, Object v2) {
						return compareByAmountAsc((VisitInfo)v1, (VisitInfo)v2);
					}
					public int compareByAmountAsc(VisitInfo v1,VisitInfo v2){
						// Amounts are compared with Double.compare on the parsed values, with no
						// scaling.
						return Double.compare(Double.parseDouble(v1.getAmount()),
								Double.parseDouble(v2.getAmount()));
					}
				});
				break;
			case 5:
				Collections.sort(visits, new Comparator() {
					@Override
					public int compare(Object v1, Object v2) {
						return compareByAmountDesc((VisitInfo)v1, (VisitInfo)v2);
					}
					public int compareByAmountDesc(VisitInfo v1,VisitInfo v2){
						return Double.compare(Double.parseDouble(v2.getAmount()),
								Double.parseDouble(v1.getAmount()));
					}
				});
				break;
				
			}
			Message msg = new Message();
			msg.what = 1001;    //sort visit list has finished
			uiHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Holds the activity through a weak reference so a queued message does not keep it alive; a
	 * message that arrives after the activity has been collected is dropped.
	 */
	static class UiHandler extends Handler {

		// WeakReference to the outer class's instance.
		WeakReference<VisitActivity> activityRef;

		UiHandler(VisitActivity activity) {
			activityRef = new WeakReference<VisitActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final VisitActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			// 1001 follows a finished sort, and 1002 carries the error text to show in a dialog.
			if (msg.what == 1001) {
				activity.visitAdapter.notifyDataSetChanged();
			}
			if (msg.what == 1002) {
				activity.showErrorDialog(msg.obj.toString());
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is used to step one trajectory level back while the click count is above 0. Back
		// at count 0 also stops the report service before the normal handling.
		int  num = visitAdapter.getClickCount();
		if(num > 0 && KeyEvent.KEYCODE_BACK == keyCode){
			visitAdapter.setClickCount(num - 1);
			if(visitAdapter.getClickCount() == 0)
			 trajectoryButton.setVisibility(View.INVISIBLE);
			// Sends the same request as the trajectory button: action 7 with the current visit's
			// trajectory key.
			Intent intent = new Intent("com.ixnofen.report.ReportService");
			String key = currentVisit.getTrajectoryKey();
			Request request = new Request();
			request.setAction(7);
			request.setId(key);
			intent.putExtra("REQUEST", request);
			startService(intent);
			return true;		
		}else{
			if(KeyEvent.KEYCODE_BACK == keyCode && num == 0){
				stopService(new Intent("com.ixnofen.report.ReportService"));	
				return super.onKeyDown(keyCode, event);
			}else{
				return super.onKeyDown(keyCode, event);
			}
		}
	}
}
