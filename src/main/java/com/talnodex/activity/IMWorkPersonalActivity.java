/*
 * Hosts IMWorkPersonalFragment for the user id passed in the intent. It restyles the title bar
 * from the scroll percent the fragment reports: a gradient background with light icons while
 * scrolling, and white with dark icons and a divider line at 100. On each resume the title text
 * gets a help icon that reflects a preference flag, and tapping it opens a plugin web page. The
 * right button opens the new-message list.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.BaseActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.config.PreferenceUtil;
import com.talnodex.fragment.IMWorkPersonalFragment;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.plugin.PluginActivity;
import com.talnodex.sales.R;
import com.talnodex.util.BitmapHelper;
import com.talnodex.util.NetworkUtil2;

/**
 * 个人工作台活动页
 */

@NickName("grdt")
public class IMWorkPersonalActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout titleBar;
    private View headLine;
    private TextView leftText;
    private TextView titleText;
    private ImageView rightButton;
    private int state = 0;
    private final int statusNormal = 0;
    private final int statusHighlight = 1;

    /**
     * Light and dark back arrows that the scroll listener swaps on the left text.
     */
    private Drawable backIconLight;
    private Drawable backIcon;

    private IMWorkPersonalFragment fragment;
    private String userId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_work_personal);

        userId = getIntent().getStringExtra("intent_user_id");

        initViews();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @SuppressLint("ResourceAsColor")
    private void initViews() {
        Resources resources = getResources();

        backIconLight = resources.getDrawable(R.drawable.title_back_white);
        backIcon = resources.getDrawable(R.drawable.title_back);
        backIconLight.setBounds(0, 0, backIconLight.getMinimumWidth(), backIconLight.getMinimumHeight());
        // Both arrows take their bounds from the light icon's size, so swapping them keeps the
        // same box next to the text.
        backIcon.setBounds(0, 0, backIconLight.getMinimumWidth(), backIconLight.getMinimumHeight());
        titleBar = (RelativeLayout) findViewById(R.id.rl_title);
        headLine = titleBar.findViewById(R.id.head_bottom_line);
        leftText = (TextView) titleBar.findViewById(R.id.top_left_text);
        leftText.setOnClickListener(this);
        titleText = (TextView) titleBar.findViewById(R.id.top_activity_name);
        rightButton =  (ImageView) titleBar.findViewById(R.id.top_right_btn);
        rightButton.setOnClickListener(this);

        // The fragment is declared in the layout, so it exists once setContentView has run. It
        // receives the user id before the listener is attached.
        fragment = (IMWorkPersonalFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_im_personal_work);
        fragment.setUserId(userId);
        fragment.setScrollListener(new IMWorkPersonalFragment.ScrollPercentListener() {
            @Override
            public void onScrollPercent(int percent) {
                // At exactly 100 the bar switches to dark-on-white styling with the divider
                // visible. Any lower value uses the light styling with the divider gone.
                if (percent == 100) {
                    titleBar.setBackgroundResource(R.color.bg_white);
                    rightButton.setImageResource(R.drawable.right_btn_red_message);
                    headLine.setVisibility(View.VISIBLE);
                    leftText.setTextAppearance(IMWorkPersonalActivity.this, R.style.new_comm_range_textview);
                    leftText.setCompoundDrawables(backIcon, null, null, null);
                    titleText.setTextAppearance(IMWorkPersonalActivity.this, R.style.new_comm_midd_textview);
                } else {
                    headLine.setVisibility(View.GONE);
                    rightButton.setImageResource(R.drawable.right_btn_message);
                    leftText.setTextAppearance(IMWorkPersonalActivity.this, R.style.comm_range_textview);
                    leftText.setCompoundDrawables(backIconLight, null, null, null);
                    titleText.setTextAppearance(IMWorkPersonalActivity.this, R.style.comm_midd_textview);
                }

                // The resource background set above is replaced by the color BitmapHelper derives
                // for this percent from 0 (transparent) and -1 (opaque white as an ARGB int).
                int alphaColor = BitmapHelper.getGradientColor(0, -1, percent);
                titleBar.setBackgroundColor(alphaColor);
            }
        });
    }

    @Override
    protected void onResume() {
        // Runs on every resume, before super.onResume, so the icon picks up the flag that the help
        // click may have just set.
        initHelpIcon();
        super.onResume();
    }
    private void initHelpIcon() {
        titleText.setCompoundDrawablePadding(NetworkUtil2.dip2px(this, 5.0F));
        // While the flag is false, the "new" variant of the icon is shown. After the help page has
        // been opened once, the flag is true and the next resume shows the plain icon.
        if (PreferenceUtil.getBoolean("experience_station_contactinfo")) {
            Drawable helpIcon = getResources().getDrawable(R.drawable.question_explanation);
            helpIcon.setBounds(0, 0, helpIcon.getMinimumWidth(), helpIcon.getMinimumHeight());
            titleText.setCompoundDrawables(null, null, helpIcon, null);
        } else {
            Drawable helpIcon = getResources().getDrawable(R.drawable.question_explanationnew);
            helpIcon.setBounds(0, 0, helpIcon.getMinimumWidth(), helpIcon.getMinimumHeight());
            titleText.setCompoundDrawables(null, null, helpIcon, null);
        }

        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent(IMWorkPersonalActivity.this, PluginActivity.class);
                // Opens the plugin activity in url mode, tagged with page id "yd" for user
                // tracking.
                intent.putExtra("mode", "url");
                intent.putExtra("url", "https://plugin.example/tiyanzhan/admin.html?mod=gzq");
                intent.putExtra(UserTrackActivity.INTENT_USER_TRACK_PAGE_ID, "yd");

                startActivity(intent);

                // The flag is written only the first time, and it stays true afterwards.
                if (!PreferenceUtil.getBoolean("experience_station_contactinfo")) {
                    PreferenceUtil.putBoolean("experience_station_contactinfo", true);
                }
                UserTrackLogger.recordTitleClick("yd");
            }
        });
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.top_left_text:
                finish();
                UserTrackLogger.recordTitleClick("fh");
                break;
            case R.id.top_right_btn:
                Intent intent = new Intent(this, IMWorkNewMsgActivity.class);
                // A count of 0 makes IMWorkNewMsgActivity page without a cap.
                intent.putExtra("TOTAL_COUNT", 0);
                startActivity(intent);
                UserTrackLogger.recordTitleClick("yhlt");
                break;
            default:
                break;
        }
    }
}
