/*
 * Displays the service clause layout; its go-back text view records a title click with
 * UserTrackLogger and closes the activity.
 */
package com.talnodex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;

@NickName("fwtk")
public class ServiceClauseActivity extends UserTrackActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_clause);
		TextView textView=(TextView)findViewById(R.id.go_back);
		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// The click is logged before finish, so it is recorded even though the activity
				// closes right after.
				UserTrackLogger.recordTitleClick("fh");
				ServiceClauseActivity.this.finish();
			}
		});
	}
}
