/*
 * Shows a customer map screen with three filter buttons: all customers, farmers and agencies. Each
 * click shows a progress dialog and asks CusCoorHandler to sync all coordinates or to load one
 * subset. The loader reports back through handler, which dismisses the progress dialog on every
 * message. On message 100 it loads the subset that matches pageType, which comes from the intent's
 * "type" extra; any other pageType loads nothing.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.exreport.widget.CenteredRadioImageButton;
import com.talnodex.dao.MyOverlayItem;
import com.talnodex.handler.CusCoorHandler;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.widget.GuideHelper;

import java.util.ArrayList;
import java.util.List;

public class CustomerCoordinateActivity extends BaseActivity {

    private CenteredRadioImageButton allButton = null;
    private CenteredRadioImageButton agencyButton = null;
    private CenteredRadioImageButton farmerButton = null;

    private List<MyOverlayItem> overlayItems = new ArrayList<MyOverlayItem>();
    private CusCoorHandler coordinateLoader;
    private String pageType;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dissmissProgress();
            switch (msg.what) {
                case 100:
                    if ("agency".equals(pageType)) {
                        coordinateLoader.loadAgencyCoordinates();
                    } else if ("farmer".equals(pageType)) {
                        coordinateLoader.loadFarmerCoordinates();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        leftImgBtn = (ImageView) this.findViewById(R.id.top_left_imgBtn);
        leftImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                CustomerCoordinateActivity.this.doBack();
            }
        });
        topTitle = (TextView) findViewById(R.id.top_activity_name);
        topTitle.setText("客户地图");

        // bmapView is removed from the frame layout, then from any FrameLayout parent that still
        // holds it.
        FrameLayout frameLayout = (FrameLayout) this.findViewById(R.id.framelayout);
        View bmapView = findViewById(R.id.bmapView);
        frameLayout.indexOfChild(bmapView);
        bmapView.getLayoutParams();
        frameLayout.removeView(bmapView);

        ViewParent root = bmapView.getParent();
        if (root != null && root instanceof FrameLayout) {
            ((FrameLayout) root).removeView(bmapView);
        }

        allButton = (CenteredRadioImageButton) findViewById(R.id.button_all);
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                CustomerCoordinateActivity.this.createProgress(
                        "请等待", "正在获取坐标信息…");
                // Unlike the other two buttons, this one syncs the full customer set instead of
                // loading one subset.
                coordinateLoader.syncCustomerCoordinates();
            }
        });

        farmerButton = (CenteredRadioImageButton) findViewById(R.id.button_farmers);
        farmerButton.setText("养殖户");
        farmerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                CustomerCoordinateActivity.this.createProgress(
                        "请等待", "正在获取坐标信息…");
                coordinateLoader.loadFarmerCoordinates();
            }
        });

        agencyButton = (CenteredRadioImageButton) findViewById(R.id.button_agency);
        agencyButton.setText("经销商");
        agencyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                CustomerCoordinateActivity.this.createProgress(
                        "请等待", "正在获取坐标信息…");
                coordinateLoader.loadAgencyCoordinates();
            }
        });
    }

    @Override
    public int getLayout() {
        return R.layout.customer_coordinates_layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createIng();
        // The loader is given this handler, so its results arrive as messages to it.
        coordinateLoader = new CusCoorHandler(this, handler);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            pageType = bundle.getString("type");
        }

        // agencyButton and farmerButton are assigned in initView, which must already have run by
        // the time they are checked here.
        if ("agency".equals(pageType)) {
            agencyButton.setChecked(true);
        } else if ("farmer".equals(pageType)) {
            farmerButton.setChecked(true);
        }

        // The guide with key "guide33" and id 33 is shown only on the agency page.
        if ("agency".equals(pageType)) {
            GuideHelper helper = new GuideHelper();
            helper.showGuide(this, "guide33", 33, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
