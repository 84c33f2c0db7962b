/*
 * Shows the signed-in user's profile and level, and sends taps on each row to the screen that
 * edits it. initViews looks up the views once and records each value field's layout text colors,
 * so that loadUserInfo can restore them after showing a gray placeholder. loadUserInfo reads the
 * stored UserInfo record by device id and fills the screen. onCreate and onResume both call it, so
 * it runs twice on first start, and changes saved on the edit screens appear when the user
 * returns. Choosing a photo starts a screen for a result with request code 4640, and
 * onActivityResult shows and uploads the cropped file it returns.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.entity.LevelInfo;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.user.UserInfo;
import com.talnodex.userdefined.integral.IntegralHelper;
import com.talnodex.userdefined.setting.SelectPhotoActivity;
import com.talnodex.util.AvatarLoader;
import com.talnodex.util.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息
 */
@NickName("grzl")
public class PersonInfoActivity extends UserTrackActivity implements View.OnClickListener
{
    private RelativeLayout selfPersonLayout;
    private RelativeLayout levelLayout;
    private RelativeLayout nameLayout;
    private RelativeLayout emailLayout;
    private RelativeLayout dutyLayout;
    private RelativeLayout consigneeAddressLayout;
    private TextView goBackView;
    private ImageView photoImage;

    private TextView departmentText;
    private TextView departmentDescText;
    private TextView dutyText;
    private TextView telphoneText;
    private TextView emailText;
    private TextView consigneeAddressText;

    /**
     * Text colors taken from the layout before any placeholder is applied. setTextColor(int)
     * replaces the whole ColorStateList, so these are reapplied once a real value is shown again.
     */
    private ColorStateList dutyTextColors;
    private ColorStateList telphoneTextColors;
    private ColorStateList emailTextColors;
    private ColorStateList consigneeAddressTextColors;

    private TextView personLevelText;
    private ProgressBar levelProgressBar;
    /**
     * Reassigned on every loadUserInfo call. If the query returns null, the views keep whatever
     * they showed before.
     */
    private UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_info);

        initViews();
        loadUserInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume so that an avatar changed elsewhere appears when the user comes
        // back.
        AvatarLoader.loadAvatar(this, photoImage);
        loadUserInfo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for the request code sent from the photo row are handled, and only when
        // intent data is present. resultCode is not read; a non-empty cutPic extra decides whether
        // anything happens.
        if (4640 == requestCode && data != null) {
            String imgFilePath = data.getStringExtra("cutPic");
            if (!TextUtils.isEmpty(imgFilePath)) {
                // The local file is shown at once, before the upload runs.
                // BitmapFactory.decodeFile returns null for a file it cannot decode, which clears
                // the image.
                photoImage.setImageBitmap(BitmapFactory.decodeFile(imgFilePath));
                new AvatarLoader().uploadAvatar(imgFilePath, this);
            }
        }
    }

    @SuppressLint("ResourceAsColor")
    private void loadUserInfo()
    {
        // The record is looked up by device id. The edit screens save by account, and both end up
        // in this same lookup.
        userInfo = new UserInfo.UserInfoBuilder(this).query(UserSession.getDeviceId(this));

        if (userInfo != null)
        {
            Logger.info("Test", "user info: " + userInfo);
            ((TextView) findViewById(R.id.info_user_name_tv)).setText(userInfo.getEmpName());
            departmentText.setText(userInfo.getDptName());

            // A null or empty duty shows the placeholder text in the gray divider color. A real
            // value restores the captured layout color.
            if(!TextUtils.isEmpty(userInfo.getDuty()))
            {
                dutyText.setText(userInfo.getDuty());
                dutyText.setTextColor(dutyTextColors);
            }
            else
            {
                dutyText.setText("未填写");
                dutyText.setTextColor(getResources().getColor(R.color.divider_list));
            }

            // Telephone and consignee address also treat the literal text "null" as missing, in
            // addition to null and the empty string.
            if(!TextUtils.isEmpty(userInfo.getTelphone()) && !"null".equals(userInfo.getTelphone()))
            {
                telphoneText.setText(userInfo.getTelphone());
                telphoneText.setTextColor(telphoneTextColors);
            }
            else
            {
                telphoneText.setText("未填写");
                telphoneText.setTextColor(getResources().getColor(R.color.divider_list));
            }

            if(!TextUtils.isEmpty(userInfo.getEmail()))
            {
                emailText.setText(userInfo.getEmail());
                emailText.setTextColor(emailTextColors);
            }
            else
            {
                emailText.setText("未填写");
                emailText.setTextColor(getResources().getColor(R.color.divider_list));
            }

            if(!TextUtils.isEmpty(userInfo.getConsigneeAddress()) && !"null".equals(userInfo.getConsigneeAddress()))
            {
                consigneeAddressText.setText(userInfo.getConsigneeAddress());
                consigneeAddressText.setTextColor(consigneeAddressTextColors);
            }
            else
            {
                consigneeAddressText.setText("未填写");
                consigneeAddressText.setTextColor(getResources().getColor(R.color.divider_list));
            }

            // The department description is only ever made visible here, when entCode equals
            // dptCode, and never hidden again. A null entCode leaves it as the layout set it.
            if(userInfo.getEntCode() != null && userInfo.getEntCode().equals(userInfo.getDptCode())) {
                departmentDescText.setVisibility(View.VISIBLE);
            }

            // When this returns null, the level text and progress bar keep their previous or
            // layout values.
            LevelInfo levelInfo = IntegralHelper.loadOrInitIntegral(this);
            if(levelInfo != null)
            {
                personLevelText.setText("Lv"+levelInfo.getLevel());
                // Looked up again on each call rather than in initViews.
                levelProgressBar = (ProgressBar) findViewById(R.id.person_level_progressBar);
                // Progress is the share of 140 already covered by points, truncated to an int. For
                // example, 35 remaining gives (140 - 35) / 140 * 100 = 75, 1 remaining gives
                // 99.28, which becomes 99, and 0 remaining gives 100.
                levelProgressBar.setProgress((int)((140f - levelInfo.getRemainingPoints()) / 140f * 100));
            }

        }
    }

    /**
     * init views
     */
    private void initViews()
    {
        // Every row below, plus the back button, routes to this activity's onClick.
        selfPersonLayout = (RelativeLayout) findViewById(R.id.info_self_person_rl);
        selfPersonLayout.setOnClickListener(this);

        levelLayout = (RelativeLayout) findViewById(R.id.levelLayout);
        levelLayout.setOnClickListener(this);

        nameLayout = (RelativeLayout) findViewById(R.id.nameLayout);
        nameLayout.setOnClickListener(this);

        emailLayout = (RelativeLayout) findViewById(R.id.emailLayout);
        emailLayout.setOnClickListener(this);

        dutyLayout = (RelativeLayout) findViewById(R.id.dutyLayout);
        dutyLayout.setOnClickListener(this);

        consigneeAddressLayout = (RelativeLayout) findViewById(R.id.consigneeAddressLayout);
        consigneeAddressLayout.setOnClickListener(this);

        goBackView = (TextView) findViewById(R.id.go_back);
        goBackView.setOnClickListener(this);

        photoImage = (ImageView) findViewById(R.id.info_photo_image);
        departmentText = (TextView) findViewById(R.id.department);
        departmentDescText = (TextView) findViewById(R.id.departmentDesc);
        dutyText = (TextView) findViewById(R.id.duty);
        telphoneText = (TextView) findViewById(R.id.telphone);
        emailText = (TextView) findViewById(R.id.email);
        personLevelText = (TextView) findViewById(R.id.person_level);
        consigneeAddressText = (TextView) findViewById(R.id.consigneeAddress);

        // Captured right after lookup and before loadUserInfo recolors anything. onCreate relies
        // on calling initViews first for these to hold the layout colors.
        dutyTextColors = dutyText.getTextColors();
        telphoneTextColors = telphoneText.getTextColors();
        emailTextColors = emailText.getTextColors();
        consigneeAddressTextColors = consigneeAddressText.getTextColors();
    }


    private Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // request succeeded
                case 417793:
                    String messageString = (String) msg.obj;
                    handleSyncResponse(messageString);
                    break;
                // network error
                case 417795:
                    showToast(getResources().getString(R.string.log_in_net_error));
                    break;
                // timed out
                case 417794:
                    showToast(getResources().getString(R.string.log_in_time_out));
                    break;
                // no network
                case 417796:
                    showToast(getResources().getString(R.string.log_in_no_net));
                    break;
                default:
                    break;
            }
        }
    };

    private void handleSyncResponse(String responseResult)
    {
        String lastUpdateTime = null;
        String picPath = "";
        String picMd5 = null;
        String flag = "";

        if (!TextUtils.isEmpty(responseResult))
        {
            Logger.info("SplashActivity", responseResult);
            try
            {
                JSONObject jsonObject = new JSONObject(responseResult);
                if (jsonObject.has("lastUpdateTime"))
                {
                    lastUpdateTime = jsonObject.get("lastUpdateTime").toString();
                }
                if (jsonObject.has("picPath"))
                {
                    picPath = jsonObject.get("picPath").toString();
                }
                if (jsonObject.has("picMd5"))
                {
                    picMd5 = jsonObject.get("picMd5").toString();
                }
                if (jsonObject.has("flag"))
                {
                    flag = jsonObject.get("flag").toString();
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    @Instrumented
    public void onClick(View v)
    {
        // The click is reported to VdsAgent first. Each case then records its own track code
        // before acting.
        VdsAgent.onClick(this, v);
        switch (v.getId())
        {
            case R.id.go_back:
                UserTrackLogger.recordTitleClick("fh");
                finish();
                break;
            case R.id.info_self_person_rl:
                UserTrackLogger.recordTitleClick("tx");
                // The two extras configure the photo screen. Its result comes back to
                // onActivityResult under the same code 4640, with the cropped image path in the
                // "cutPic" extra.
                Intent intent = new Intent(PersonInfoActivity.this, SelectPhotoActivity.class);
                intent.putExtra("SETTING_HEADER", "HEADER_RECT");
                intent.putExtra("HAS_RETURN_VALUE", true);
                startActivityForResult(intent, 4640);
                break;
            case R.id.levelLayout:
                UserTrackLogger.recordTitleClick("djsm");
                startActivity(new Intent(PersonInfoActivity.this, LevelDescInfoActivity.class));
                break;
            case R.id.nameLayout:
                UserTrackLogger.recordTitleClick("xm");
                // Name, email and duty share one edit screen. Its "flag" extra, "1", "2" or "3",
                // selects which field it edits there.
                Intent nameIntent = new Intent(PersonInfoActivity.this, PersonInfoEditActivity.class);
                nameIntent.putExtra("flag", "1");
                startActivity(nameIntent);
                break;
            case R.id.emailLayout:
                UserTrackLogger.recordTitleClick("yx");
                Intent emailIntent = new Intent(PersonInfoActivity.this, PersonInfoEditActivity.class);
                emailIntent.putExtra("flag", "2");
                startActivity(emailIntent);
                break;
            case R.id.dutyLayout:
                UserTrackLogger.recordTitleClick("zw");
                Intent dutyIntent = new Intent(PersonInfoActivity.this, PersonInfoEditActivity.class);
                dutyIntent.putExtra("flag", "3");
                startActivity(dutyIntent);
                break;
            case R.id.consigneeAddressLayout:
                UserTrackLogger.recordTitleClick("dz");
                // The address has its own screen, which reads the current address itself.
                Intent consigneeAddressIntent = new Intent(PersonInfoActivity.this, PersonInfoAddressActivity.class);
                consigneeAddressIntent.putExtra("flag", "address");
                startActivity(consigneeAddressIntent);
                break;
            default:
                break;
        }
    }

    private void showToast(String text)
    {
        // The long toast is passed to VdsAgent.showToast rather than shown with toast.show()
        // directly.
        Toast toast = Toast.makeText(PersonInfoActivity.this, text, Toast.LENGTH_LONG);
        VdsAgent.showToast(toast);
    }
}
