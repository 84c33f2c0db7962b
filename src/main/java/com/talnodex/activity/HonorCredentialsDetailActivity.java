/*
 * Displays one month's credential, passed in as the "integralCarrier" extra: the rank, the month,
 * a certificate image chosen by rank, and an apply button shown only to unclaimed top-three ranks.
 * The apply button opens HonorCredentialsApplyActivity with the month. The top-right button shares
 * the rank through DensityUtil.share, using a URL built by AppConfig.buildShareUrl. The carrier is
 * read before initViews, which dereferences it when filling the views.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.config.AppConfig;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.user.UserInfo;
import com.talnodex.userdefined.mime.IntegralCarrier;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.UserSession;

/**
 * 荣誉证书详情
 */
@NickName("ryzsxq")
public class HonorCredentialsDetailActivity extends UserTrackActivity implements View.OnClickListener {

    private TextView goBackView;
    private TextView topNoText;
    private TextView topTimeText;
    private TextView applyButton;
    private ImageView topImageView;

    IntegralCarrier integralCarrier;

    /**
     * Images for ranks 1 to 3 sit at index rank-1; the fourth image is used for every other rank.
     */
    int[] certificateIcons = new int[]{ R.drawable.certificate_first, R.drawable.certificate_second, R.drawable.certificate_third, R.drawable.certificate_fourth };
    /**
     * Highest rank allowed to apply; it matches the top-three message shown when a lower rank taps
     * apply.
     */
    int topRankLimit = 3;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_honor_credentials_detail);
        integralCarrier = (IntegralCarrier) getIntent().getSerializableExtra("integralCarrier");
        initViews();
        initData();
    }

    private void initViews() {
        goBackView = (TextView)findViewById(R.id.go_back);
        goBackView.setOnClickListener(HonorCredentialsDetailActivity.this);

        applyButton = (TextView)findViewById(R.id.applyPaper);
        applyButton.setOnClickListener(HonorCredentialsDetailActivity.this);

        topNoText = (TextView)findViewById(R.id.top_no);
        findViewById(R.id.top_right_btn).setOnClickListener(HonorCredentialsDetailActivity.this);
        topNoText.setText(Html.fromHtml("销售第 <font color='#faff15' size='25'> " + integralCarrier.getRank() + " </font>名"));

        topTimeText = (TextView)findViewById(R.id.top_time);
        topTimeText.setText(integralCarrier.getMonth());
        int rank = integralCarrier.getRank();
        topImageView = (ImageView)findViewById(R.id.topimageView);
        // Ranks 1 to 3 get their own image, so rank 2 picks index 1; any other rank, including 0
        // or -1, gets the fourth image.
        topImageView.setImageResource(rank > 0 && rank < 4 ? certificateIcons[rank-1] : R.drawable.certificate_fourth);
        // Apply shows only for ranks 1 to 3 whose receive status is not 1, so a month already
        // claimed, or a rank of 4, hides the button.
        if (integralCarrier.getRank() > 0 && integralCarrier.getRank() <= topRankLimit && 1 != integralCarrier.getReceiveStatus()) {
            applyButton.setVisibility(View.VISIBLE);
        }else{
            applyButton.setVisibility(View.GONE);
        }
    }

    private void initData() {

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.go_back) {
            UserTrackLogger.recordTitleClick("fh");
            this.finish();
        } else if (v.getId() == R.id.applyPaper) {
            UserTrackLogger.recordTitleClick("sqzs");
            // The rank is checked again before launching, and the month goes along as the "month"
            // extra that the apply screen sends as diplomaData.
            if (integralCarrier.getRank() > 0 && integralCarrier.getRank() <= topRankLimit) {
                Intent toApply = new Intent(HonorCredentialsDetailActivity.this, HonorCredentialsApplyActivity.class);
                toApply.putExtra("month", integralCarrier.getMonth());
                startActivity(toApply);
            }else {
                showToast("只有前3名才可以申请哦");
            }
        }else if (v.getId() == R.id.top_right_btn) {
            UserTrackLogger.recordTitleClick("fxry");
            String userName = new UserInfo.UserInfoBuilder(this).forDevice(UserSession.getDeviceId(this)).getEmpName();
            String currentDate = integralCarrier.getMonth();
            // An empty month yields two empty parts for the share URL. Otherwise the month is
            // split on "-" and its first two parts are passed in order.
            String[] months = {"", ""};
            if (!"".equals(currentDate)) {
                months = currentDate.split("-");
            }
            String shareUrl = AppConfig.buildShareUrl(months[0], months[1], userName, integralCarrier.getRank()+"");
            DensityUtil.share(this, "我是" + userName + "，我在公司销售中排名No." + integralCarrier.getRank() + "。快来为我点赞。", shareUrl, "突破自我，实现自我。我在星云销售取得了长足进步。你也来加入我们吧 ",
                    shareUrl, "", "", "", shareUrl);
        }
    }

    private void showToast(String msg) {
        Toast toast = Toast.makeText(this,msg,Toast.LENGTH_LONG);
        VdsAgent.showToast(toast);
    }
}
