/*
 * Shows one daily report passed in through the launching intent, in one of two header styles.
 * readIntentExtras has to run before bindViews, because the isSub flag decides which header layout
 * is hidden. fillData then fills the visible header and the content from the DailyEntry. A
 * subordinate's report also shows the employee's name and avatar, while one's own report shows
 * only the day and time.
 */
package com.talnodex.userdefined.workdaily;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnodex.activity.UserTrackActivity;
import com.talnodex.application.SOSApplication;
import com.talnodex.entity.DailyEntry;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;

@NickName("rbxq")
public class WorkDailyDetailFromImActivity extends UserTrackActivity {
    
    private TextView topRightText;
    private TextView titleText;
    private RelativeLayout mineTitleLayout;
    private RelativeLayout subTitleLayout;
    private TextView mineTimeText;
    private TextView mineDayText;
    private TextView subTimeText;
    private TextView subNameText;
    private TextView subDayText;
    private TextView contentText;
    private ImageView avatarView;
    private TextView backButton;
    private boolean isSubReport; // 是否为下属的日报
    /**
     * Null when the intent carries no daily extra, in which case fillData leaves every field
     * empty.
     */
    private DailyEntry daily;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_daily_detail_from_im);
        readIntentExtras();
        bindViews();
        bindListeners();
        fillData();
    }

    private void readIntentExtras() {
        isSubReport = getIntent().getBooleanExtra("isSub", false);
        // The cast throws ClassCastException if the extra holds a different Serializable type.
        daily = (DailyEntry) getIntent().getSerializableExtra("daily");
    }

    private void bindViews() {
        backButton = (TextView) findViewById(R.id.top_left_text);
        topRightText = (TextView) findViewById(R.id.top_right_text);
        titleText = (TextView) findViewById(R.id.top_activity_name);
        topRightText.setVisibility(View.GONE);
        titleText.setText("日报详情");
        mineTitleLayout = (RelativeLayout) findViewById(R.id.rl_title_mine);
        mineTimeText = (TextView) findViewById(R.id.tv_time_mine);
        mineDayText = (TextView) findViewById(R.id.tv_day_mine);
        subTitleLayout = (RelativeLayout) findViewById(R.id.rl_title_sub);
        avatarView = (ImageView) findViewById(R.id.iv_img);
        subNameText = (TextView) findViewById(R.id.tv_name_sub);
        subTimeText = (TextView) findViewById(R.id.tv_time_sub);
        subDayText = (TextView) findViewById(R.id.tv_day_sub);
        contentText = (TextView) findViewById(R.id.tv_content);
        // Only one header stays visible: the subordinate header when isSub is set, otherwise the
        // own-report header.
        if (isSubReport) {
            mineTitleLayout.setVisibility(View.GONE);
        } else {
            subTitleLayout.setVisibility(View.GONE);
        }
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs the back tap under the fh key before closing the screen.
                UserTrackLogger.recordTitleClick("fh");
                finish();
            }
        });

    }
    
    private void fillData() {
        if (daily != null) {
            if (isSubReport) {
                contentText.setText(daily.getContent());
                subDayText.setText(DensityUtil.getDayText(daily.getCreateTime()));
                // getTimeText receives createTime parsed as a long, so a non-numeric value throws
                // NumberFormatException. getDayText takes the raw string.
                subTimeText.setText(DensityUtil.getTimeText(Long.valueOf(daily.getCreateTime())));
                subNameText.setText(daily.getEmployeeName());
                // The avatar is sized at 40 dp converted to pixels. The head icon chosen by the
                // employee code is passed into the image options.
                SOSApplication.getGlobalImageLoader().displayImage(ImageUrlHelper.getImageUrl(daily.getHeadImage()), avatarView,
                        ImageOptionsUtil.buildOptions(DensityUtil.dip2px(this, 40.0F), IMHelper.getChatHeadIcon(daily.getEmployeeCode())));
            } else {
                contentText.setText(daily.getContent());
                mineDayText.setText(DensityUtil.getDayText(daily.getCreateTime()));
                mineTimeText.setText(DensityUtil.getTimeText(Long.valueOf(daily.getCreateTime())));
            }
        }
    }
    
}
