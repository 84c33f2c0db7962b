/*
 * Shows the user's level page. initViews wires the back control and asks
 * IntegralHelper.loadOrInitIntegral for the user's LevelInfo. When it returns one, two labels show
 * the current level with its configured name and the points still needed for the next level. A
 * null result leaves the layout's default texts.
 */
package com.talnodex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.level.LevelConfig;
import com.talnodex.entity.LevelInfo;
import com.talnodex.sales.R;
import com.talnodex.userdefined.integral.IntegralHelper;

public class LevelDescInfoActivity extends Activity implements View.OnClickListener {

    private TextView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_leveldesc);
        initViews();
        initData();
    }

    private void initData(){

    }

    private void initViews(){
        backButton = (TextView)this.findViewById(R.id.go_back);
        backButton.setOnClickListener(this);
        TextView myLevel = (TextView)this.findViewById(R.id.mylevel);
        TextView nextNeed = (TextView)this.findViewById(R.id.next_level_need);
        LevelInfo info = IntegralHelper.loadOrInitIntegral((this));
        if (info != null) {
            // The level's display name comes from LevelConfig, keyed by the numeric level.
            myLevel.setText("我的等级:Lv"+info.getLevel()+" "+LevelConfig.getLevelDefinition(info.getLevel()).getName());
            // The next level is always level+1. Example: level 3, 250 total points and 50 still
            // needed gives "已累计250分,距离下一级Lv4还差50积分".
            nextNeed.setText("已累计"+info.getTotalIntegral()+"分,距离下一级Lv"+(info.getLevel()+1)+"还差"+info.getIntegralToNextLevel()+"积分");
        }

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // The analytics agent records the click before the back id is checked.
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.go_back){
            this.finish();
        }
    }
}
