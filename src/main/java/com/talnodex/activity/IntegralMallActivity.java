/*
 * Shows a static points-mall screen whose only behavior is the back control. onCreate inflates the
 * layout, initViews makes this activity the back view's click listener, and onClick logs a title
 * click and closes the screen.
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

@NickName(value = "jfsc")
public class IntegralMallActivity extends UserTrackActivity implements View.OnClickListener {

    private TextView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integral_mall);
        initViews();
        initData();
    }

    private void initViews(){
        backButton = (TextView)this.findViewById(R.id.go_back);
        backButton.setOnClickListener(this);
    }

    private void initData(){

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // The analytics agent is told of the click before the id check, so every click that
        // reaches this listener is reported.
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.go_back){
            // The click is logged before finish(), while the activity is still alive.
            UserTrackLogger.recordTitleClick("fh");
            this.finish();
        }
    }
}
