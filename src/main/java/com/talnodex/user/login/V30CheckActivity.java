/*
 * Runs the device validation for the v3.0 edition as soon as the page is created, with this
 * activity as the validator's listener. Each of the three outcomes first swaps the views into a
 * result layout and then animates the circular bar to 1 over 1000 ms. A success sets user type 3
 * and, after 1500 ms, opens the loading page and finishes. An error shows the abnormal icon with
 * the validator's text or a default, and clears the stored check state. A failure shows the error
 * icon with the retry link visible.
 */
package com.talnodex.user.login;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.LoadingActivity;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.userdefined.devicevalidity.DeviceValidator;
import com.talnodex.util.UserSession;
import com.talnodex.widget.HoloCircularProgressBar;

/**
 * V30版本检测流程页面
 */
public class V30CheckActivity extends BaseActivity
        implements View.OnClickListener, DeviceValidator.ValidityListener {
    private HoloCircularProgressBar progressBar;
    /**
     * Holds the most recent progress animation; it is replaced on each animateProgress call.
     */
    private ObjectAnimator progressAnimator = null;
    private TextView tipsText;
    private TextView cancelText;
    private TextView loadAnotherText;

    private ImageView resultImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressBar.setProgress(10);
        startCheck();
    }

    @Override
    public void initData() {
    }

    @Override
    public void initView() {
        progressBar = (HoloCircularProgressBar) findViewById(R.id.splash_loadingProgress);
        tipsText = (TextView)findViewById(R.id.check_tips);
        loadAnotherText = (TextView)findViewById(R.id.check_load_another);
        cancelText = (TextView)findViewById(R.id.check_cancle);
        cancelText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        resultImage = (ImageView)findViewById(R.id.check_show_img);
        loadAnotherText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        progressBar.setVisibility(View.VISIBLE);
        resultImage.setVisibility(View.GONE);
        resultImage.setImageResource(R.drawable.icon_correct_error);
        tipsText.setText(getResources().getText(R.string.check_loading));
        loadAnotherText.setVisibility(View.GONE);
        loadAnotherText.setText(getResources().getText(R.string.check_loading_another_times));
        cancelText.setText(getResources().getText(R.string.check_loading_cancel));
    }

    @Override
    public int getLayout() {
        return R.layout.splash_v30_check_activity;
    }

    /**
     * Animates the bar's "progress" property toward the target over the given duration. An update
     * listener copies each animated value onto the bar, and an optional extra listener receives
     * the lifecycle events.
     */
    private void animateProgress(final HoloCircularProgressBar hcpb,
                                 Animator.AnimatorListener listener, final float progress, int duration) {
        progressAnimator = ObjectAnimator.ofFloat(hcpb, "progress", progress);
        progressAnimator.setDuration(duration);

        progressAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationCancel(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                // Snaps the bar to the exact target at the end, so it finishes on the target value
                // regardless of the last animated frame.
                hcpb.setProgress(progress);
                if (((int)(progress * 100)) >= 100) {
                }
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }

            @Override
            public void onAnimationStart(final Animator animation) {
            }
        });
        if (listener != null) {
            progressAnimator.addListener(listener);
        }
        progressAnimator.reverse();
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                hcpb.setProgress((Float) animation.getAnimatedValue());
            }
        });
        progressAnimator.start();
    }

    private void startCheck() {
        // This activity is its own ValidityListener, so the result arrives in onSuccess, onFailure
        // or onError.
        DeviceValidator validator = new DeviceValidator(getApplicationContext(), this);
        validator.validate();
    }

    /**
     * Used for a request failure; unlike the abnormal state, it shows the retry link and turns the
     * cancel text into "back to login".
     */
    private void showErrorState() {
        progressBar.setVisibility(View.GONE);
        resultImage.setVisibility(View.VISIBLE);
        resultImage.setImageResource(R.drawable.icon_correct_error);
        tipsText.setText(getResources().getText(R.string.check_loading_error_tips));
        loadAnotherText.setVisibility(View.VISIBLE);
        loadAnotherText.setText(getResources().getText(R.string.check_loading_another_times));
        cancelText.setText(getResources().getText(R.string.check_back_log_in));
    }

    private void showAbnormalState(String error) {
        progressBar.setVisibility(View.GONE);
        resultImage.setVisibility(View.VISIBLE);
        resultImage.setImageResource(R.drawable.icon_abnormal);
        // A null or empty message falls back to the default not-v30 text.
        if(TextUtils.isEmpty(error)) {
            tipsText.setText(getResources().getText(R.string.check_not_v30));
        } else {
            tipsText.setText(error);
        }
        loadAnotherText.setVisibility(View.GONE);
        loadAnotherText.setText(getResources().getText(R.string.check_loading_another_times));
        cancelText.setText(getResources().getText(R.string.check_back_log_in));
        // Clears the check state saved in UserSession whenever validation reports an error.
        UserSession.clearV30CheckState();
    }

    private void showV30State() {
        progressBar.setVisibility(View.GONE);
        resultImage.setVisibility(View.GONE);
        tipsText.setText(getResources().getText(R.string.check_is_v30));
        loadAnotherText.setVisibility(View.GONE);
        cancelText.setVisibility(View.GONE);
        // The 1500 ms delay keeps the success text on screen; the handler below then opens the
        // loading page.
        handler.sendEmptyMessageDelayed(419329, 1500);
        UserSession.setUserType(3);
    }
    
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 419329:
                    gotoLoading();
                    break;
                default:
                    break;
            }
        }
    };
    
    private  void gotoLoading() {
        startActivity(new Intent(this, LoadingActivity.class));
        finish();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.check_cancle:
                // Both branches finish, so cancel and "back to login" lead to the same result.
                if (cancelText.getText().toString().equals(getResources().getText(R.string.check_loading_cancel))) {
                    finish();
                } else {
                    finish();
                }
                break;
            case R.id.check_load_another:
                initData();
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(String error) {
        showAbnormalState(error);
        // The bar is animated after the views are switched, even in states where the bar is
        // hidden.
        animateProgress(progressBar, null, 1, 1000);
    }

    @Override
    public void onSuccess(String message) {
        showV30State();
        animateProgress(progressBar, null, 1, 1000);
    }

    @Override
    public void onFailure(int statusCode, String message, Throwable error) {
        showErrorState();
        animateProgress(progressBar, null, 1, 1000);
    }
}
