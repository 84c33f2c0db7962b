/*
 * Checks a drawn gesture against the stored pattern and routes the user onward when it matches.
 * Failures are counted in a field mirrored into GesturePasswordUtil, so the count survives
 * reopening the screen; once maxAttempts is used up and the util reports a freeze, even a correct
 * drawing only shows the lock dialog. If gestures are enabled but no pattern has been started,
 * onCreate first opens GestureEditActivity for result 111 and onActivityResult recreates this
 * screen to load the new pattern. A successful check resets the stored state, acts on
 * PARAM_INTENT_CODE (and GESTURE_PASSWORD_NEXT as a fallback), then finishes with RESULT_OK. The
 * static isVerifying flag is true from onCreate until onDestroy.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.gesture.GestureCallbacks;
import com.talnodex.userdefined.gesture.GestureLockHelper;
import com.talnodex.userdefined.setting.GestureManagerActivity;
import com.talnodex.util.AvatarLoader;
import com.talnodex.util.GesturePasswordUtil;

@NickName("ssmm")
public class GestureVerifyActivity extends UserTrackActivity implements View.OnClickListener {

    /* 手势密码页 */
    public static boolean isVerifying = false;

    private TextView titleView, cancelView, phoneView, tipView, forgetView, manageView;
    private ImageView userLogo;
    private RelativeLayout topLayout;

    private FrameLayout gestureContainer;
    private GestureLockHelper gestureView;

    // 最大输入次数
    private int maxAttempts = 5;

    /**
     * In-memory copy of the stored failure count; loaded in onCreate and updated only through
     * saveFailCount.
     */
    private int failCount = 0;
    private String phoneNumber;
    private int intentCode;
    private int nextCode;
    /**
     * Absent extras stay -1; only showManage 0 hides the manage link, and only jumpManage 12
     * matters, on success with intentCode 5.
     */
    private int showManage = -1;
    private int jumpManage = -1;

    private long lockTime = 0;

    private GesturePasswordUtil passwordUtil = new GesturePasswordUtil();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_verify);
        // Set before the possible redirect to the edit screen, so the flag is already true while
        // that screen is shown.
        isVerifying = true;
        //当手势密码已启用，用户未设定密码，验证直接跳转到录入密码的界面
        if (passwordUtil.isGestureEnabled(this) && !passwordUtil.isGestureStarted(this)) {
            startEditForResult();
        }
        // Must run before initViews, whose final check reads failCount to decide whether to show
        // the lock text at once.
        failCount = loadFailCount();
        readIntentExtras();
        initViews();
        bindListeners();
    }

    private void startEditForResult() {
        Intent intent = new Intent(this, GestureEditActivity.class);
        intent.putExtra("from", 111);
        startActivityForResult(intent, 111);
    }

    private void readIntentExtras() {
        phoneNumber = getIntent().getStringExtra("PARAM_PHONE_NUMBER");
        intentCode = getIntent().getIntExtra("PARAM_INTENT_CODE", -1);
        nextCode = getIntent().getIntExtra("GESTURE_PASSWORD_NEXT", -1);
        showManage = getIntent().getIntExtra("GESTURE_TEXT_SHOW_MANAGE", -1);
        jumpManage = getIntent().getIntExtra("GESTURE_JUMP_MANAGE", -1);
    }

    private void initViews() {
        topLayout = findViewById(R.id.top_layout);

        titleView = findViewById(R.id.text_title);
        cancelView = findViewById(R.id.text_cancel);

        userLogo = findViewById(R.id.user_logo);
        phoneView = findViewById(R.id.text_phone_number);

        tipView = findViewById(R.id.text_tip);
        gestureContainer = findViewById(R.id.gesture_container);

        forgetView = findViewById(R.id.text_forget_gesture);
        forgetView.setOnClickListener(this);

        manageView = findViewById(R.id.manage_gesture_code);
        manageView.setOnClickListener(this);

        // Only an exact 0 hides the entry; a missing extra (-1) leaves it visible.
        if (showManage == 0) {
            // 隐藏管理手势密码入口
            manageView.setVisibility(View.GONE);
        } else {
            // 显示管理手势密码入口
            manageView.setVisibility(View.VISIBLE);
        }

        // The stored pattern is handed to the helper, and the work happens in onSuccess and
        // onFailure; onPatternInput only prints.
        gestureView = new GestureLockHelper(this, true, passwordUtil.getGesturePassword(this), new GestureCallbacks.Listener() {
            @Override
            public boolean isInteractive() {
                return true;
            }

            @Override
            public void onPatternInput(String canvas) {
                System.out.println("onGestureCodeInput");
            }

            @Override
            public void onSuccess() {
                UserTrackLogger.recordTitleClick("hzssmm");
                gestureView.clearAfter(0L);
                // A correct drawing is still refused while no attempts remain and the util reports
                // a freeze; the lock dialog is shown instead.
                if ((maxAttempts - failCount) < 1 && passwordUtil.isGestureFrozen(GestureVerifyActivity.this)) {
                    showLockDialog();
                } else {
                    passwordUtil.resetGestureState(GestureVerifyActivity.this);
                    // Codes are tried in order, so nextCode is looked at only when intentCode is
                    // none of 5, 0, 1, 2 or 3. For example, intentCode -1 with nextCode 10 opens
                    // the entry screen, and intentCode 3 with nextCode 10 opens LoadingActivity
                    // only.
                    if (intentCode == 5) {
                        passwordUtil.setGestureEnabled(GestureVerifyActivity.this, false);
                        if (jumpManage == 12) {
                            passwordUtil.openEntryScreen(GestureVerifyActivity.this);
                        }
                    } else if (intentCode == 0) {
                        Intent intent = new Intent(GestureVerifyActivity.this, GestureEditActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else if (intentCode == 1) {
                        Logger.debug("GestureVerifyActivity", "GesturePasswordUtil.GESTURE_PASSWORD_VERIFY_LOGIN登录的校验成功");
                        passwordUtil.openEntryScreen(GestureVerifyActivity.this);
                    } else if (intentCode == 2) {
                        Intent intent = new Intent(GestureVerifyActivity.this, MainFragmentActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else if (intentCode == 3) {
                        Logger.debug("GestureVerifyActivity", "normal登录的校验成功");
                        Intent intent = new Intent(GestureVerifyActivity.this, LoadingActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else if (intentCode == 10 || nextCode == 10) {
                        passwordUtil.openEntryScreen(GestureVerifyActivity.this);
                    }
                    // Every success that is not locked closes this screen with RESULT_OK,
                    // including unknown codes.
                    setResult(RESULT_OK);
                    finish();
                }

            }

            @Override
            public void onFailure() {
                // Stored at once, so closing and reopening the screen keeps the count.
                failCount++;
                saveFailCount(failCount);
                // With two earlier failures, failCount becomes 3 and remaining 2, so the tip
                // offers two more tries.
                int remaining = maxAttempts - failCount;
                gestureView.clearAfter(300L);
                tipView.setVisibility(View.VISIBLE);
                if (remaining > 0) {
                    tipView.setText(Html.fromHtml("<font color='#c70c1e'>密码错误,还可以输入" + remaining + " 次" + "</font>"));
                } else {
                    // When no attempts remain but the util reports no freeze, the count restarts
                    // at 1 and the method returns early, skipping the shake and the freeze
                    // timestamp.
                    if (!passwordUtil.isGestureFrozen(GestureVerifyActivity.this)) {
                        setOneFailure();
                        int r = maxAttempts - failCount;
                        tipView.setText(Html.fromHtml("<font color='#c70c1e'>密码错误,还可以输入" + r + " 次" + "</font>"));
                        return;
                    } else {
                        showLockDialog();
                    }
                }
                Animation shakeAnimation = AnimationUtils.loadAnimation(GestureVerifyActivity.this, R.anim.shake);
                tipView.startAnimation(shakeAnimation);
                // Every failure that does not take the early return above stamps the current time
                // as the freeze time, including ones with attempts left.
                recordFailTime();
            }
        });
        gestureView.setParentView(gestureContainer);

        // Shows the lockout text on opening when the saved count is already used up and the util
        // reports a freeze.
        if ((maxAttempts - failCount) < 1 && passwordUtil.isGestureFrozen(this)) {
            tipView.setText(Html.fromHtml("<font color='#c70c1e'>手机密码错误次数过多，你可以通过忘记手势密码来验证身份或10分钟后再试</font>"));
        }
    }

    public int loadFailCount() {
        int failCount = passwordUtil.getGestureFailedCount(this);
        return failCount;
    }

    /**
     * Updates storage and the field together so the two never differ.
     */
    public void saveFailCount(int count) {
        passwordUtil.setGestureFailedCount(this, count);
        failCount = count;
    }

    private void bindListeners() {
        cancelView.setOnClickListener(this);
        forgetView.setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.manage_gesture_code:
                /** 用户点击--管理手势密码 */
                UserTrackLogger.recordTitleClick("glssmm");
                startManageGesture();
                break;
            case R.id.text_cancel:
                /** 用户点击--返回 */
                UserTrackLogger.recordTitleClick("fh");
                finish();
                break;
            case R.id.text_forget_gesture:
                /** 用户点击--忘记手势密码 */
                UserTrackLogger.recordTitleClick("wjssmm");
                startForgetGesture();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the edit request is handled; result code and data are ignored. recreate reruns
        // onCreate, which reloads the stored pattern and failure count, and opens the edit screen
        // again if no pattern has been started yet.
        if (requestCode == 111) {
            recreate();
        }
    }

    private void startForgetGesture() {
        Intent intent = new Intent(GestureVerifyActivity.this, GestureForgetActivity.class);
        // 判断是否从 密码管理跳转过来的
        if (intentCode == 5) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("PARAM_INTENT_CODE", 5);
        }
        // Always forwarded; the forget screen passes it to the edit screen, which sends it back
        // here.
        intent.putExtra("GESTURE_PASSWORD_NEXT", nextCode);
        startActivity(intent);
    }

    private void startManageGesture() {
        Intent intent = new Intent(GestureVerifyActivity.this, GestureManagerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // 12 is the value this screen checks in jumpManage on success with intentCode 5.
        intent.putExtra("GESTURE_JUMP_MANAGE", 12);
        startActivity(intent);
    }

    private void recordFailTime() {
        // The current time in milliseconds is stored as the freeze time.
        passwordUtil.setFreezeTime(this, System.currentTimeMillis());
    }

    /**
     * The first dialog button leads to the password check in GestureForgetActivity; the cancel
     * button does nothing, leaving this screen open.
     */
    private void showLockDialog() {
        tipView.setText(Html.fromHtml("<font color='#c70c1e'>手机密码错误次数过多，你可以通过忘记手势密码来验证身份或10分钟后再试</font>"));
        DialogHelper.from(this)
                .showChoiceDialog("友情提示",
                        "手机密码错误次数过多，你可以通过忘记手势密码来验证身份或10分钟后再试",
                        "忘记手势密码", new DialogHelper.DialogButtonListener() {

                            @Override
                            public void onDialogBottonButtonClick() {
                                startForgetGesture();
                            }
                        }, "取消", new DialogHelper.DialogButtonListener() {

                            @Override
                            public void onDialogBottonButtonClick() {

                            }
                        });
    }

    /**
     * Restarting at 1 gives a new round: with maxAttempts 5 the tip then offers 4 tries.
     */
    private void setOneFailure() {
        failCount = 1;
        saveFailCount(failCount);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The avatar is reloaded on every resume, not just on creation.
        AvatarLoader.loadAvatar(this, userLogo);
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy so the flag is false once teardown begins.
        isVerifying = false;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is consumed only when the screen was opened with intentCode 112; any
            // other code keeps the default back behaviour.
            if (intentCode == 112) {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
