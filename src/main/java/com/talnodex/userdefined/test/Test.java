/*
 * Debug activity whose buttons start the login service, open several list, survey and history
 * screens, and trigger a dynamic module query. One button opens a dynamic detail screen with XML
 * read from external storage. Another clears the local database and re-syncs on a background
 * thread. onCreate initialises the shared ImageLoader. initView wires the buttons and then reads
 * the XML file, so the detail button passes whatever that read returned. It also logs one
 * generated set of test customer data.
 */
package com.talnodex.userdefined.test;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.AgencyListActivity;
import com.talnodex.activity.MarketPromotionActivity;
import com.talnodex.activity.MarketSurveyActivity;
import com.talnodex.activity.VisitAndCommunicationActivity;
import com.talnodex.activity.VisitHistoryActivity;
import com.talnodex.convertible.DynamicDetailActivity;
import com.talnodex.log.Logger;
import com.talnodex.handler.DynamicDataHandler;
import com.talnodex.sales.R;
import com.talnodex.service.LoginService;
import com.talnodex.sync.DataSyncManager2;
import com.talnodex.user.login.LoginActivity;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.storage.DbHelper;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.BufferedReader;
import java.io.FileReader;

public class Test extends BaseActivity {
	private static final String logTag = null;
	/**
	 * Filled by readTextFile at the end of initView and sent as the "xml" extra. It is an empty
	 * string when the file cannot be read.
	 */
	private String xmlContent;
	/**
	 * Created with the activity and handed to each DynamicDataHandler built by the module-query
	 * button.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loader threads run two steps below normal priority, memory keeps one size per image,
		// disc cache files are named by MD5, and the newest queued task is processed first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);
	}

	@Override
	public void initData() {
	}

	@Override
	public void initView() {
		Button buttonFarmer = (Button) findViewById(R.id.farmer);
		Button buttonAgency = (Button) findViewById(R.id.agency);

		buttonFarmer.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// Starts LoginService as a service, not an activity.
				Intent intent = new Intent(Test.this, LoginService.class);
				startService(intent);
			}
		});

		buttonAgency.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				Intent intent = new Intent(Test.this, AgencyListActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.market_survey).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(final View v) {
				VdsAgent.onClick(this, v);
				Intent intent = new Intent(Test.this, MarketSurveyActivity.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.market_promotion).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(final View v) {
				VdsAgent.onClick(this, v);
				Intent intent = new Intent(Test.this, MarketPromotionActivity.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.market_communication).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(final View v) {
				VdsAgent.onClick(this, v);
				Intent intent = new Intent(Test.this, VisitAndCommunicationActivity.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.history_farmer_agency).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(final View v) {
				VdsAgent.onClick(this, v);
				Intent intent = new Intent(Test.this, VisitHistoryActivity.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.test_detail_xml_interface).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(final View v) {
				VdsAgent.onClick(this, v);
				// A new DynamicDataHandler is built on every click and given the activity and its
				// handler.
				DynamicDataHandler xmlHandler = new DynamicDataHandler(Test.this, handler);
				xmlHandler.queryModuleData("67", "8851");
			}
		});

		findViewById(R.id.test_xml_to_detail).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(final View v) {
				VdsAgent.onClick(this, v);
				Intent intent = new Intent(Test.this, DynamicDetailActivity.class);
				// Passes the XML read during initView, with empty code and moduleId values.
				intent.putExtra("xml", xmlContent);
				intent.putExtra("code", "");
				intent.putExtra("moduleId", "");
				startActivity(intent);
			}
		});
		findViewById(R.id.test_customer_interface).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(final View v) {
				VdsAgent.onClick(this, v);
				clearLocalData();
			}
		});

		findViewById(R.id.test_log_in).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(final View v) {
				VdsAgent.onClick(this, v);
				Intent intent = new Intent(Test.this, LoginActivity.class);
				startActivity(intent);
			}
		});

		// The file is read synchronously while the view is being set up.
		xmlContent = readTextFile();
		CustomerDataProvider customerDataProvider = new CustomerDataProvider();
		// The generated data is only logged and is not kept.
		Logger.info(logTag, "json1:" + customerDataProvider.generateCustomerData());
	}

	@Override
	public int getLayout() {
		return R.layout.test;
	}

	/**
	 * The reset and the sync run one after the other on a new thread, so the database is reset
	 * before startSync begins and the UI thread is not blocked.
	 */
	private void clearLocalData() {
		new Thread() {
			@Override
			public void run() {
				DbHelper.getInstance(Test.this).reset();

				new DataSyncManager2(Test.this).startSync("talnodex_self_info");
			}
		}.start();
	}

	/**
	 * 读取xml文件  调试用
	 */
	private String readTextFile() {
		// The path is the external storage root joined with "/haha/text.txt".
		String filename = Environment.getExternalStorageDirectory() + 
				"/haha/" + "text.txt";
		String text = "";
		try {
			BufferedReader br = new BufferedReader(new FileReader(filename));
			String cur;
			StringBuilder sb = new StringBuilder();
			// readLine drops line terminators, so the lines are joined with no separator.
			while ((cur = br.readLine()) != null) {
				sb.append(cur);
			}
			br.close();
			text = sb.toString();
		} catch (Exception e) {
			// Any failure, such as a missing file, leaves the result as the empty string.
			e.printStackTrace();
		}
		return text;
	}

}
