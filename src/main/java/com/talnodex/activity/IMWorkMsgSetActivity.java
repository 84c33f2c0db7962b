/*
 * Settings screen for work messages, with one toggle that shows and changes the blocked flag kept
 * by UserSession. The title bar's icon and right-hand buttons are hidden, and the back text closes
 * the screen.
 */
package com.talnodex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.easemob.chatuidemo.activity.BaseActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.UserSession;

@NickName("gzxxsz")
public class IMWorkMsgSetActivity extends BaseActivity implements View.OnClickListener
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_work_message_set);

        initViews();

    }

    private void initViews()
    {
        TextView titleTV = (TextView) findViewById(R.id.top_activity_name);
        titleTV.setText(R.string.set);

        ImageView top_activity_icon_imageview = (ImageView) findViewById(R.id.top_activity_icon);
        top_activity_icon_imageview.setVisibility(View.GONE);

        ImageView top_right_btn = (ImageView) findViewById(R.id.top_right_btn1);
        top_right_btn.setVisibility(View.GONE);

        top_right_btn = (ImageView) findViewById(R.id.top_right_btn);
        top_right_btn.setVisibility(View.GONE);

        TextView top_left_btn = (TextView) findViewById(R.id.top_left_text);
        top_left_btn.setOnClickListener(this);

        //屏蔽消息
        ToggleButton tb_block_msg = (ToggleButton) findViewById(R.id.tb_block_msg);
        // The toggle is set from the stored flag before its listener is attached, so this initial
        // state is not written back or tracked.
        if (UserSession.isWorkMessageBlocked())
        {
            tb_block_msg.setChecked(true);
        }
        else
        {
            tb_block_msg.setChecked(false);
        }

        tb_block_msg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            @Instrumented
            public void onCheckedChanged(CompoundButton v, boolean isChecked)
            {
                VdsAgent.onCheckedChanged(this, v, isChecked);
                // Stores the new state at once and records a tracking click whether the toggle was
                // turned on or off.
                if (isChecked)
                {
                    UserSession.setWorkMessageBlocked(true);
                }
                else
                {
                    UserSession.setWorkMessageBlocked(false);
                }
                UserTrackLogger.recordTitleClick("xxmdr");
            }
        });


    }

    @Override
    @Instrumented
    public void onClick(View v)
    {
        VdsAgent.onClick(this, v);
        switch (v.getId())
        {
            // Closes the screen and records the back click for tracking.
            case R.id.top_left_text:
                this.finish();
                UserTrackLogger.recordTitleClick("fh");
                break;

            default:
                break;
        }

    }

}
