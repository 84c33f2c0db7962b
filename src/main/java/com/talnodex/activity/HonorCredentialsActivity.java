/*
 * Shows the signed-in user's monthly sales ranking: a summary line, a five-slot strip of ranks
 * with the user's avatar in their own slot, and a looping gallery of per-month credentials.
 * onCreate binds the views, draws the strip from the zeroed ranking fields, then posts the device
 * id to the integral URL. The response callback hands the body to mHandler, which dismisses the
 * progress dialog and parses the reply. Parsing updates the three ranking fields and
 * integralCarrierList, then redraws the strip and rebuilds the gallery adapter over that same
 * list. Tapping a gallery item opens HonorCredentialsDetailActivity with that month's carrier.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.sales.R;
import com.talnodex.userdefined.mime.BaseGalleryAdapter;
import com.talnodex.userdefined.mime.GalleryFlow;
import com.talnodex.userdefined.mime.IntegralCarrier;
import com.talnodex.userdefined.mime.IntegralGalleryAdapter;
import com.talnodex.userdefined.mime.MyHorizontalScrollView;
import com.talnodex.util.AvatarLoader;
import com.talnodex.util.UserSession;
import com.talnodex.widget.RoundedImageView;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 荣誉证书信息
 */
@SuppressLint({"ClickableViewAccessibility", "ResourceAsColor"})
@NickName("bypm")
public class HonorCredentialsActivity extends UserTrackActivity implements View.OnClickListener, Serializable {

    private final static String TAG = "HonorCredentialsActivity";
    private TextView goBack;
    private TextView my_levle_sumary;          //登录用户等级展示
    private LinearLayout my_level_round_layout; //登录用户等级展示
    private BaseGalleryAdapter mAdapter;
    private IntegralGalleryAdapter adapter;
    Animation centerScaleAnimation;
    // Points of the user ranked just ahead of this one, shown in the summary as the gap to close;
    // stays 0 until a successful reply sets it.
    int PRE_INTEGRAL_SUM = 0;
    // Rank of the user just ahead; 0 makes the summary read as first place and puts the avatar in
    // slot No.1.
    int PRE_INTEGRAL_RANK = 0;
    // This user's points for the current month, shown in the summary text.
    int SELF_CURRENT_INTEGRA_SUM = 0;
    // Backing list of the gallery adapter. handleIntegralResponse replaces its contents in place,
    // and initViews adds a placeholder when it is empty, so the adapter built there always gets at
    // least one item.
    ArrayList<IntegralCarrier> integralCarrierList = new ArrayList<>();
    private MyHorizontalScrollView mHorizontalScrollView;//自定义的ScrollView
    private GalleryFlow customGallery;                    //自定义的Gallery
    private RoundedImageView infoPhotoImage;


    // Receives the outcome of requestIntegralData. It is created during activity construction on
    // the main thread, so its messages run there and may touch views. Every message first
    // dismisses the progress dialog; 417793 then carries the response body for parsing, and the
    // other codes each show a fixed error string.
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            DialogHelper.getInstance(HonorCredentialsActivity.this).dismiss();
            switch (msg.what) {
                case 417793:
                    handleIntegralResponse((String) msg.obj);
                    break;
                case 417794:
                    showToast(getResources().getString(R.string.log_in_time_out));
                    break;
                case 417795:
                    showToast(getResources().getString(R.string.log_in_net_error));
                    break;
                case 417796:
                    showToast(getResources().getString(R.string.log_in_no_net));
                    break;
            }
        }
    };

    private boolean isCenter = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_honor_credentials);


        // initViews must run first because refreshRankView writes into my_level_round_layout and
        // my_levle_sumary, which only initViews looks up; reversing the two calls would throw a
        // NullPointerException. The strip drawn here uses the zeroed fields until the reply
        // arrives.
        initViews();
        refreshRankView();
        requestIntegralData();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    // Rebuilds the summary text and the rank strip from the three ranking fields. It can be called
    // again after each reply because the layout is emptied first, so slots never pile up.
    private void refreshRankView() {
        my_level_round_layout.removeAllViewsInLayout();

        // The user's own rank is one below the rank just ahead, so a rank ahead of 4 gives the
        // user slot No.5.
        int showPointStartIndex = PRE_INTEGRAL_RANK + 1;  //小红点
        // With no rank ahead, or with ranking hidden by config, the text claims first place
        // instead of printing a points gap.
        if (PRE_INTEGRAL_RANK == 0 || AppConfig.isRankingHidden()){
            my_levle_sumary.setText(Html.fromHtml("本月累计" + SELF_CURRENT_INTEGRA_SUM + "分，您是第1名"));
        }else{
            my_levle_sumary.setText(Html.fromHtml("本月累计" + SELF_CURRENT_INTEGRA_SUM + "分，距离第" + PRE_INTEGRAL_RANK + "名还差 <font color='#f94f2c' size='25'> " + (PRE_INTEGRAL_SUM-SELF_CURRENT_INTEGRA_SUM) + " </font>分"));
        }
        LayoutInflater inflater = LayoutInflater.from(HonorCredentialsActivity.this);
        // The avatar slot is inflated once here and placed at the user's own rank inside the loop;
        // its label shows that rank.
        RelativeLayout roundView = (RelativeLayout)inflater.inflate(R.layout.my_level_round_imageview, null);
        infoPhotoImage = (RoundedImageView) roundView.findViewById(R.id.user_logo);
        AvatarLoader.loadInto(this, infoPhotoImage);

        TextView rankView_before = (TextView)roundView.findViewById(R.id.my_level_round);
        rankView_before.setText("No."+showPointStartIndex);

        // Picks the first of five slots so the user's rank sits second from the left when
        // possible. Rank ahead 4 gives start 5 and slots No.3 to No.7. Rank ahead 1 gives start 2;
        // start-2 is 0, so the slots are No.1 to No.5 with the avatar second. Rank ahead 0 gives
        // start 1 and slots No.1 to No.5 with the avatar first.
        int rankIndex = 0;
        if (showPointStartIndex-2 > 0){
            rankIndex = showPointStartIndex-2;
        }else if (showPointStartIndex-1 > 0){
            rankIndex = showPointStartIndex-1;
        }else {
            rankIndex = showPointStartIndex;
        }

        // Adds five slots with a 64 by 5 pixel connector after each one except the last, giving
        // four connectors. A fresh line view and text view are created on each pass because a view
        // can have only one parent. The slot equal to the user's rank gets the avatar view instead
        // of a numbered label.
        for (int i = rankIndex; i < (rankIndex + 5) ; i++) {

            View lineView = new View(this);
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(64, 5);
            lineView.setLayoutParams(lineParams);
            lineView.setBackgroundColor(getResources().getColor(R.color.my_level_point));

            TextView rankView = (TextView) inflater.inflate(R.layout.my_level_round_textview, null);
            rankView.setText("No." + i);

            if (i == showPointStartIndex){
                my_level_round_layout.addView(roundView);
            }else{
                my_level_round_layout.addView(rankView);
            }
            if (i != (rankIndex + 4)){
                my_level_round_layout.addView(lineView);
            }
        }

    }

    // Shows a cancelable progress dialog and posts {deviceId} as the integralReqStr form field to
    // the integral URL. If the put throws, the exception is only logged and the request goes out
    // with an empty object. Both callbacks forward to mHandler instead of touching views directly.
    // Success forwards the body under 417793; failure forwards under 417795, where only the error
    // toast is used.
    private void requestIntegralData() {
        DialogHelper.getInstance(this).show(getResources().getString(R.string.log_in_show_progress_tips),"正在处理...");
        DialogHelper.getInstance(this).setCancelable(true);
        JSONObject params = new JSONObject();
        try {
            params.put("deviceId",UserSession.getDeviceId(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient httpClient = SOSApplication.getAppDataHolder();
        RequestParams requestParams = new RequestParams("integralReqStr", params.toString());
        httpClient.post(this, AppConfig.getIntegralUrl(), requestParams, new ResponseHandler2() {
            @Override
            public boolean isDemo() {
                return false;
            }

            @Override
            public void onSuccess(int status, Header[] headers, String response) {
                Logger.info(TAG, "网络请求返回值:" + response);
                Message msg = mHandler.obtainMessage();
                msg.obj = response;
                msg.what = 417793;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onFailure(int status, Header[] headers, String response, Throwable e) {
                Logger.info(TAG, "网络请求返回值:" + status);
                Message msg = mHandler.obtainMessage();
                msg.obj = response;
                msg.what = 417795;
                mHandler.sendMessage(msg);
            }
        });
    }

    // Parses a reply made of result, desc and data. Only result "0" counts as success. Any other
    // value, including a missing result that stays "", shows desc as a toast, and that toast is
    // empty when desc is absent.
    private void handleIntegralResponse(String response) {
        Logger.info(TAG, response);
        String result = "";
        String desc = "";
        try {
            JSONObject resultObject = new JSONObject(response);
            if (resultObject.has("result")) {
                result = resultObject.get("result").toString();
            }
            if (resultObject.has("desc")) {
                desc = resultObject.get("desc").toString();
            }
            if ("0".equals(result)) {
                // A missing data or INTEGRAL_INFO throws JSONException. The exception is logged
                // and the views are redrawn on the list as it stands.
                JSONObject dataJson = resultObject.getJSONObject("data");
                // Each ranking field falls back to 0 when absent. A present but non-numeric value
                // throws and ends parsing, with the fields read before it already set.
                PRE_INTEGRAL_SUM = dataJson.has("PRE_INTEGRAL_SUM") ? dataJson.getInt("PRE_INTEGRAL_SUM") : 0;
                PRE_INTEGRAL_RANK = dataJson.has("PRE_INTEGRAL_RANK") ? dataJson.getInt("PRE_INTEGRAL_RANK") : 0;
                SELF_CURRENT_INTEGRA_SUM = dataJson.has("SELF_CURRENT_INTEGRA_SUM") ? dataJson.getInt("SELF_CURRENT_INTEGRA_SUM") : 0;
                JSONArray integralInfoArray = dataJson.getJSONArray("INTEGRAL_INFO");
                // An empty INTEGRAL_INFO array keeps the previous list, so the gallery keeps its
                // old months. Otherwise the list is cleared and refilled in server order; an
                // element that fails to parse ends the loop, leaving only the items read before
                // it.
                if (null != integralInfoArray && integralInfoArray.length() > 0) {
                    integralCarrierList.clear();
                    for (int i = 0; i < integralInfoArray.length(); i++) {
                        // Each element is re-parsed from its text form. Missing keys default to an
                        // empty month, or to 0 for points, rank and receive status.
                        JSONObject integralInfoObject = new JSONObject(integralInfoArray.get(i).toString());
                        String month = integralInfoObject.has("INTEGRAL_MM") ? integralInfoObject.getString("INTEGRAL_MM") : "";
                        int rankSum = integralInfoObject.has("INTEGRAL_SUM") ? integralInfoObject.getInt("INTEGRAL_SUM") : 0;
                        int rank = integralInfoObject.has("RANK_NUM") ? integralInfoObject.getInt("RANK_NUM") : 0;
                        int isRecive = integralInfoObject.has("IS_RECEIVE") ? integralInfoObject.getInt("IS_RECEIVE") : 0;
                        integralCarrierList.add(new IntegralCarrier(month, rankSum, rank, isRecive));
                    }
                }
                // Redraws the strip, then initViews builds a new adapter over the updated list and
                // resets the selection.
                refreshRankView();
                initViews();
            } else {
                showToast(desc);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            refreshRankView();
            initViews();
        }

    }

    // Hands the built toast to VdsAgent.showToast instead of calling show() here.
    private void showToast(String msg) {
        Toast toast = Toast.makeText(this,msg,Toast.LENGTH_SHORT);
        VdsAgent.showToast(toast);
    }

    // Looks up the views, registers the listeners and binds a new IntegralGalleryAdapter to
    // integralCarrierList. It runs from onCreate and again after each parsed reply or parse error,
    // so each run replaces the adapter and the listeners.
    private void initViews(){
        goBack = (TextView)findViewById(R.id.go_back);
        goBack.setOnClickListener(HonorCredentialsActivity.this);

        my_level_round_layout = (LinearLayout)findViewById(R.id.my_level_round_layout);
        infoPhotoImage = (RoundedImageView) findViewById(R.id.user_logo);
        // 本月累计  --> 排名摘要信息
        my_levle_sumary = (TextView)findViewById(R.id.my_levle_sumary);

        // An empty list gets one placeholder with rank -1; the click handler checks that rank and
        // opens no detail for it.
        if (null != integralCarrierList && integralCarrierList.size() < 1) {
            integralCarrierList.add(new IntegralCarrier("", 0, -1, 1));
        }
        customGallery = (GalleryFlow)this.findViewById(R.id.customgallery);
        adapter = new IntegralGalleryAdapter(this, integralCarrierList);
        customGallery.setAdapter(adapter);
        customGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            @Instrumented
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemSelected(this, parent, view, position, id);
                adapter.setSelectedPosition(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        customGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                UserTrackLogger.recordTitleClick("xq");
                System.out.println(position+"-----onClick------"+view );
                // Gallery positions run past the list size, so the position is reduced modulo the
                // size to find the item; with 3 items, position 302 maps to index 2.
                int indexInList = position%integralCarrierList.size();
                IntegralCarrier integralCarrier = integralCarrierList.get(indexInList);
                // Rank -1 marks the placeholder, which has no detail to show.
                if (integralCarrier.getRank() != -1) {
                    Intent intent = new Intent(HonorCredentialsActivity.this, HonorCredentialsDetailActivity.class);
                    intent.putExtra("integralCarrier",integralCarrier);
                    startActivity(intent);
                }
            }
        });

        // 默认选中靠中间的一项，以便左右循环滑动
        customGallery.setSelection(integralCarrierList.size() * 100 + integralCarrierList.size()-1);


    }

    // Back records the "fh" track event and closes the screen; the two integral layout ids open
    // the task-reward and integral-mall screens.
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()){
            case R.id.go_back:
                UserTrackLogger.recordTitleClick("fh");
                finish();
                break;
            case R.id.my_integral_howto_earn_integral_layout:
                Intent toTodayTaskReward = new Intent(HonorCredentialsActivity.this, TodayTaskRewardActivity.class);
                startActivity(toTodayTaskReward);
                break;
            case R.id.my_integral_howto_cost_integral_layout:
                Intent toIntergralMall = new Intent(HonorCredentialsActivity.this, IntegralMallActivity.class);
                startActivity(toIntergralMall);
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the progress dialog in case the activity ends before the reply arrives,
        // because otherwise only mHandler would dismiss it.
        DialogHelper.getInstance(this).dismiss();
    }

}
