/*
 * Shows a full-screen welcome page: a vertical pager of four fragment pages over a looping
 * background video, with buttons that open the register, login and about screens. Subclasses
 * choose the mode in initMode, which must set loggedIn before initViews reads it. onCreate and
 * onNewIntent run the same sequence, initMode, initViews, bindClicks and initFragments, so a new
 * intent rebuilds the views, listeners and pager. Scrolling from the third page to the fourth
 * fades the pass animation out and the mode's buttons in, and keeps the buttons unclickable until
 * the last page is reached. In test mode an extra button opens a dialog that switches the server
 * address held in AppConfig and UserSession.
 */
package com.talnodex.userdefined.welcome;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.common.ExitManager;
import com.talnodex.log.Logger;
import com.talnodex.config.AppConfig;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.user.login.LoginActivity;
import com.talnodex.user.register.GetVerifyCodeActivity;
import com.talnodex.userdefined.about.AboutActivity;
import com.talnodex.util.UserSession;
import com.talnodex.widget.MyVideoView;
import com.talnodex.widget.VerticalViewPager;

import java.util.ArrayList;

public abstract class BaseWelcomeActivity extends UserTrackActivity implements ViewPager.OnPageChangeListener, View.OnClickListener
{

    private VerticalViewPager pager;
    private ArrayList<Fragment> fragments;

    /**
     * Set by the subclass in initMode; it decides which buttons are shown and faded, and whether
     * back exits the app.
     */
    protected boolean loggedIn = false;

    private LinearLayout logLayout;
    private Button registButton;
    private Button loginButton;
    private Button confirmButton;
    private Button urlModifyButton;

    private MyVideoView videoView;

    private ImageView passImage;
    private AnimationDrawable passAnimation;

    private ImageView playImage;

    protected abstract void initMode();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // 设置无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.welcom_main);

        // initMode must run first, because initViews reads loggedIn.
        initMode();
        initViews();
        bindClicks();
        initFragments();
    }

    @Override
    @Instrumented
    protected void onNewIntent(Intent intent)
    {
        VdsAgent.onNewIntent(this, intent);
        super.onNewIntent(intent);
        // Replaces the stored intent so that a subclass's initMode reads the new extras through
        // getIntent.
        setIntent(intent);

        initMode();
        initViews();
        bindClicks();
        initFragments();
    }

    private void initViews()
    {
        pager = (VerticalViewPager) findViewById(R.id.pager_content);
        logLayout = (LinearLayout) findViewById(R.id.ll_log);
        registButton = (Button) findViewById(R.id.btn_wel_regist);
        loginButton = (Button) findViewById(R.id.btn_wel_login);
        confirmButton = (Button) findViewById(R.id.btn_wel_confirm);
        urlModifyButton = (Button) findViewById(R.id.btn_url_modify);

        // The server-switch button is made visible only in test mode; otherwise it keeps the
        // visibility the layout gives it.
        if (AppConfig.testMode)
        {
            urlModifyButton.setVisibility(View.VISIBLE);
        }

        // Logged-in mode starts with the register/login row fully shown, and the other mode shows
        // only the confirm button; onPageScrolled later rewrites the alpha of just the group for
        // the current mode.
        if (loggedIn)
        {
            logLayout.setVisibility(View.VISIBLE);
            logLayout.setAlpha(1.0f);
        } else
        {
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setAlpha(1.0f);
            logLayout.setVisibility(View.INVISIBLE);
            logLayout.setAlpha(0.0f);
        }

        passImage = (ImageView) findViewById(R.id.iv_wel_pass);
        // The cast requires the image's drawable to be an AnimationDrawable; start() plays its
        // frames.
        passAnimation = (AnimationDrawable) passImage.getDrawable();
        passAnimation.start();

        initVideo();
    }

    private void initVideo()
    {
        videoView = (MyVideoView) findViewById(R.id.videoPlayer);
        playImage = (ImageView) findViewById(R.id.playimg);
        // 播放完毕后循环播放
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {

            @Override
            public void onCompletion(MediaPlayer player)
            {
                // Restarting on completion makes the background video loop.
                videoView.start();
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {

            @Override
            public void onPrepared(MediaPlayer player)
            {
            }
        });
        // Builds an android.resource URI that points at a raw resource of this package by its
        // numeric id.
        String videoURI = "android.resource://" + getPackageName() + "/2131558403";
        videoView.setVideoURI(Uri.parse(videoURI));
        videoView.setPlayMode(1);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {

            @Override
            public boolean onError(MediaPlayer player, int which, int extra)
            {
                Logger.info("welcome video", "play error");
                // On a playback error the static play image takes the place of the hidden video
                // view.
                playImage.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.INVISIBLE);
                return false;
            }
        });
    }

    @Override
    protected void onResume()
    {
        // Resumes playback each time the activity comes back to the foreground; onStop stops it.
        if (videoView != null)
        {
            videoView.start();
        } else
        {
            playImage.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    private void bindClicks()
    {
        registButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        urlModifyButton.setOnClickListener(this);

        // The buttons start clickable; onPageScrolled turns them off while the user swipes toward
        // the last page.
        registButton.setClickable(true);
        loginButton.setClickable(true);
        confirmButton.setClickable(true);

    }

    private void initFragments()
    {

        fragments = new ArrayList<Fragment>(4);
        fragments.add(new WelFragment1());
        fragments.add(new WelFragment2());
        fragments.add(new WelFragment3());
        fragments.add(new WelFragment4());

        // With four pages, an offscreen limit of 3 keeps every page's fragment alive while the
        // user moves through the pager.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(new WelcomePagerAdapter(getSupportFragmentManager()));
        pager.setOnPageChangeListener(this);

    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // position is the page left of the scroll, so 2 means moving between the third and fourth
        // pages. At offset 0.25, temp is 0.5, the pass image alpha is 0.5 and the buttons stay at
        // 0. At offset 0.75, temp is 1.5, the pass image is clamped to 0 and the buttons reach
        // 0.5.
        if (position == 2)
        {
            // The isClickable check skips the three calls on scroll frames after the first one.
            if (registButton.isClickable())
            {
                registButton.setClickable(false);
                loginButton.setClickable(false);
                confirmButton.setClickable(false);
            }
            float temp = (positionOffset) * 2;
            float alpha = 1 - temp < 0 ? 0 : 1 - temp;
            passImage.setAlpha(alpha);
            alpha = temp - 1 < 0 ? 0 : temp - 1;
            if (loggedIn)
            {
                logLayout.setAlpha(alpha);
            } else
            {
                confirmButton.setAlpha(alpha);
            }

        } else if (position == 3)
        {
            // Landing on the last page restores full alpha for the mode's buttons and makes all
            // three clickable again.
            if (loggedIn)
            {
                logLayout.setAlpha(1);
            } else
            {
                confirmButton.setAlpha(1);
            }
            registButton.setClickable(true);
            loginButton.setClickable(true);
            confirmButton.setClickable(true);
        }
    }

    @Override
    public void onPageSelected(int position)
    {

    }

    @Override
    @Instrumented
    public void onClick(View v)
    {
        VdsAgent.onClick(this, v);
        // Each button logs its short tracking code before opening its screen; the server button
        // opens dialog id 0, which Activity creates through onCreateDialog on first use and then
        // reuses.
        switch (v.getId())
        {
            case R.id.btn_wel_regist:
                UserTrackLogger.trackClick("zc");
                openRegister();
                break;
            case R.id.btn_wel_login:
                UserTrackLogger.trackClick("dl");
                openLogin();
                break;
            case R.id.btn_wel_confirm:
                UserTrackLogger.trackClick("fh");
                openConfirm();
                break;
            case R.id.btn_url_modify:
                showDialog(0);
                break;
            default:
                break;
        }
    }

    private void openRegister()
    {
        Intent intent = new Intent(this, GetVerifyCodeActivity.class);
        intent.putExtra("SKIP_ACTIVITY_FLAG", 2);
        startActivity(intent);
    }

    private void openLogin()
    {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("isFromWelCome", true);
        startActivity(intent);
    }

    private void openConfirm()
    {
        Intent intent = new Intent(this, AboutActivity.class);
        // With CLEAR_TOP, any activities above an existing AboutActivity in the task are finished
        // when it is started.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // In logged-in mode, back shuts the app down through ExitManager; in the other mode the
        // key gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && loggedIn)
        {
            ExitManager.getInstance().exit();
            return true;
        } else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The positions of these labels are the which values handled in onCreateDialog, and the last
     * entry opens free-text input.
     */
    private static final String[] urlLabels = new String[]{"178外", "91", "正式", "自定义"};

    @Override
    protected Dialog onCreateDialog(int id)
    {

        return new AlertDialog.Builder(this).setTitle("选择url").setItems(urlLabels, new DialogInterface.OnClickListener()
        {

            @Override
            @Instrumented
            public void onClick(DialogInterface dialog, int which)
            {
                VdsAgent.onClick(this, dialog, which);
                String url = null;
                String platformUrl = null;
                // Options 0 to 2 set both a server host and a platform URL. Option 3 opens the
                // input dialog and returns before the button label is changed.
                if (which == 0)
                {
                    url = "203.0.113.10:8030";
                    platformUrl = "http://ptest.example";
                } else if (which == 1)
                {
                    url = "203.0.113.11:8030";
                    platformUrl = "http://ptest.example";
                } else if (which == 2)
                {
                    url = "mobile.example";
                    platformUrl = "https://plugin.example";
                } else
                {
                    if (which == 3)
                    {
                        showUrlInputDialog();
                    }
                    return;
                }
                urlModifyButton.setText("当前地址:" + urlLabels[which]);
                if (!TextUtils.isEmpty(url))
                {
                    // The host is set in AppConfig for the running app and also saved through
                    // UserSession together with the platform URL.
                    AppConfig.setServerHost(url);
                    UserSession.saveServerHost(url);
                    UserSession.savePlatformUrl(platformUrl);
                    Logger.info("Test", "url changed to: " + AppConfig.getServerUrl());
                }
            }
        }).create();

    }

    private void showUrlInputDialog()
    {
        final EditText urlEdit = new EditText(this);
        // The field is prefilled with the current server URL, and the title reminds the user to
        // include the http prefix.
        urlEdit.setText(AppConfig.getServerUrl());
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.setting_url_modify) + ":前面要加http").setIcon(android.R.drawable.ic_dialog_info).setView(urlEdit).setNegativeButton("Cancel", null).setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {

            @Override
            @Instrumented
            public void onClick(DialogInterface dialog, int which)
            {
                VdsAgent.onClick(this, dialog, which);
                String url = urlEdit.getText().toString();
                // Empty input leaves the address as it was; custom input sets only AppConfig's
                // server URL and writes nothing to UserSession.
                if (!TextUtils.isEmpty(url))
                {
                    AppConfig.setServerUrl(url);
                    Logger.info("Test", "url changed to: " + AppConfig.getServerUrl());
                    urlModifyButton.setText("当前地址:自定义");
                }
            }
        });
        if (!(builder instanceof AlertDialog.Builder))
        {
            builder.show();
        } else
        {
            VdsAgent.showAlertDialogBuilder((AlertDialog.Builder) builder);
        }
    }

    /**
     * Serves the fragments list in order, so the pager shows exactly as many pages as the list
     * holds, which is four here.
     */
    public class WelcomePagerAdapter extends FragmentPagerAdapter
    {

        public WelcomePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            return fragments.get(position);
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }

    }

    @Override
    protected void onStop()
    {
        if (videoView != null)
        {
            // Stops playback when the activity is no longer visible; onResume starts it again.
            videoView.stopVideo();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

}
