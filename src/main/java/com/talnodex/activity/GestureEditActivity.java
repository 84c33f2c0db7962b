/*
 * Lets the user set a gesture pattern by drawing it twice, then saves it and moves on to a screen
 * chosen by the "from" extra. The first valid drawing is kept in memory and shown on the lock
 * indicator. The second drawing must equal it exactly before savePattern writes everything through
 * GesturePasswordUtil. A mismatch shakes the tip and keeps comparing later drawings against the
 * same first pattern until the user taps reset. When no gesture has been started yet, the back
 * link is hidden, the back key is swallowed and a notice dialog is shown.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.gesture.GestureCallbacks;
import com.talnodex.userdefined.gesture.GestureLockHelper;
import com.talnodex.userdefined.gesture.LockIndicator;
import com.talnodex.util.GesturePasswordUtil;

@NickName("hzssmm")
public class GestureEditActivity extends UserTrackActivity implements View.OnClickListener {

    /* 手势密码页 */

    private TextView titleView, backView, tipView;
    private FrameLayout gestureContainer;
    private GestureLockHelper gestureView;
    private TextView resetView;
    private LockIndicator lockIndicator;

    // 输入首次手势密码的标识
    private boolean isFirstInput = true;
    /**
     * First valid drawing, kept until the confirming drawing is compared against it; a reset lets
     * the next valid drawing overwrite it.
     */
    private String firstPassword = null;
    private String pendingPassword = null;
    private int fromCode;
    private int nextCode;

    private GesturePasswordUtil passwordUtil = new GesturePasswordUtil();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_edit);
        // The "from" code picks what happens after saving; an absent extra gives -1, which falls
        // into the plain finish branch.
        fromCode = getIntent().getIntExtra("from", -1);
        // Only used when fromCode is 1, where it is passed on to the verify screen unchanged.
        nextCode = getIntent().getIntExtra("GESTURE_PASSWORD_NEXT", -1);
        initViews();
        bindListeners();
    }

    private void initViews() {
        titleView = findViewById(R.id.text_title);

        backView = findViewById(R.id.go_back);
        resetView = findViewById(R.id.text_reset);
        // Reset is hidden until a first valid pattern exists, because before that there is nothing
        // to reset.
        resetView.setVisibility(View.GONE);

        lockIndicator = findViewById(R.id.lock_indicator);

        tipView = findViewById(R.id.text_tip);
        gestureContainer = findViewById(R.id.gesture_container);
        // On this screen only onPatternInput does any work; onSuccess and onFailure are left
        // empty.
        gestureView = new GestureLockHelper(this, false, "", new GestureCallbacks.Listener() {
            @Override
            public boolean isInteractive() {
                return true;
            }

            @Override
            public void onPatternInput(String canvas) {
                // A string shorter than four characters is rejected before isFirstInput is
                // touched, so the round does not advance: a short drawing in the confirm round
                // still leaves firstPassword as the comparison target.
                if (!isValidPattern(canvas)) {
                    tipView.setText(Html.fromHtml("<font color='#c70c1e'>最少链接4个点, 请重新绘制</font>"));
                    gestureView.clearAfter(0L);
                    return;
                }
                // Set before branching, so the mismatch branch below overwrites it with the error
                // text.
                tipView.setText(Html.fromHtml("<font color='#333333'>请再次绘制解锁图案</font>"));
                if (isFirstInput) {
                    firstPassword = canvas;
                    setLockPath(canvas);
                    gestureView.clearAfter(0L);
                    resetView.setVisibility(View.VISIBLE);
                } else {
                    if (canvas.equals(firstPassword)) {
                        gestureView.clearAfter(0L);
                        savePattern(canvas);

                        // GestureForgetActivity sends from=1 after a successful password login;
                        // the verify screen is then opened in a cleared task with
                        // GESTURE_TEXT_SHOW_MANAGE 0, which hides its manage link.
                        if (1 == fromCode) {
                            Intent intent = new Intent(GestureEditActivity.this, GestureVerifyActivity.class);
                            intent.putExtra("GESTURE_TEXT_SHOW_MANAGE", 0);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("GESTURE_PASSWORD_NEXT", nextCode);
                            startActivity(intent);
                        } else if (4 == fromCode) {
                            Intent intent = new Intent(GestureEditActivity.this, MainFragmentActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else if (111 == fromCode) {
                            Intent intent = getIntent();
                            intent.putExtra("result", 10);
                            setResult(111, intent);
                            finish();
                        } else {
                            finish();
                        }
                    } else {
                        // Mismatch path: the longer 1300 ms clear keeps the wrong drawing visible
                        // while the tip shakes, and isFirstInput stays false, so the next drawing
                        // is compared again with the same firstPassword.
                        tipView.setText(Html.fromHtml("<font color='#c70c1e'>与上一次绘制不一致，请重新绘制</font>"));
                        Animation shakeAnimation = AnimationUtils.loadAnimation(GestureEditActivity.this, R.anim.shake);
                        tipView.startAnimation(shakeAnimation);
                        gestureView.clearAfter(1300L);
                    }
                }
                isFirstInput = false;
            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure() {

            }
        });
        gestureView.setParentView(gestureContainer);
        // An empty path blanks the indicator until a first pattern is drawn.
        setLockPath("");
        // First-time setup: together with onKeyDown, this leaves no back route off the screen
        // except finishing a pattern.
        if (!passwordUtil.isGestureStarted(this)) {
            backView.setVisibility(View.INVISIBLE);
            DialogHelper.from(this)
                    .showConfirmDialog("友情提示",
                            "示例应用新增手势密码功能，保障用户信息安全!",
                            "确定", new DialogHelper.DialogButtonListener() {

                                @Override
                                public void onDialogBottonButtonClick() {

                                }
                            });
        }

    }

    private void bindListeners() {
        backView.setOnClickListener(this);
        resetView.setOnClickListener(this);
    }

    private void setLockPath(String password) {
        lockIndicator.setPath(password);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.go_back:
                /** 用户点击--返回 */
                UserTrackLogger.recordTitleClick("fh");
                finish();
                break;
            case R.id.text_reset:
                /** 用户点击--重置手势密码 */
                UserTrackLogger.recordTitleClick("ssmmcz");
                // The next valid drawing becomes the new first pattern; the reset link stays
                // visible.
                isFirstInput = true;
                setLockPath("");
                tipView.setText(getString(R.string.set_gesture_pattern));
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false for back while no gesture has been started means the key is not handled
        // and this screen stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (passwordUtil.isGestureStarted(this)) {
                return super.onKeyDown(keyCode, event);
            }
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    private boolean isValidPattern(String password) {
        // TextUtils.isEmpty also covers null, so a null pattern counts as invalid rather than
        // throwing.
        return !TextUtils.isEmpty(password) && password.length() >= 4;
    }

    /**
     * The saved pattern is stored with freeze time 0 and failure count 0, so any lockout counted
     * by GestureVerifyActivity is cleared when a new pattern is set.
     */
    private void savePattern(String password) {
        GesturePasswordUtil passwordUtil = new GesturePasswordUtil();
        passwordUtil.markGestureStarted(this);
        passwordUtil.setGesturePassword(this, password);
        passwordUtil.setFreezeTime(this, 0L);
        passwordUtil.setGestureFailedCount(this, 0);
        passwordUtil.setGestureEnabled(this, true);
    }
}
