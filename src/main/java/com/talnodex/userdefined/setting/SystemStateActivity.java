/*
 * Status screen that builds, once in onCreate, a list of text rows for the app version, account,
 * Android release and model, network, GPS and push permission, and shows them in a plain list. It
 * reuses the rank list layout with its title replaced, and the values are not refreshed while the
 * screen stays open.
 */
package com.talnodex.userdefined.setting;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnofen.push.config.PushConfig;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.sales.R;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;

import java.util.ArrayList;

/**
 * 系统状态: the state of the app and the device that its features rely on.
 */
@NickName("xtzt")
public class SystemStateActivity extends UserTrackActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_rank);
		((TextView) findViewById(R.id.rank_title)).setText("系统状态");
		findViewById(R.id.top_left_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// An unknown package leaves the version row empty instead of failing the screen.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "";
		}
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// A missing location service counts as GPS off.
		boolean gps = lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		ArrayList<String> rows = new ArrayList<String>();
		rows.add("版本：" + version);
		rows.add("账号：" + UserSession.getAccount(this));
		rows.add("系统：Android " + Build.VERSION.RELEASE + " (" + Build.MODEL + ")");
		rows.add("网络：" + (NetworkUtil2.isNetworkAvailable(this) ? "已连接" : "未连接"));
		rows.add("GPS：" + (gps ? "已开启" : "未开启"));
		// Reads the static push flag as it is at this moment.
		rows.add("消息推送：" + (PushConfig.permission ? "已开启" : "未开启"));
		((ListView) findViewById(R.id.rank_list)).setAdapter(
				new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
