/*
 * Builds one text row per level, asking LevelConfig for levels 1, 2, 3 and so on, and shows them
 * in a plain list; the top-left text closes the screen.
 */
package com.talnodex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talnodex.level.LevelConfig;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.sales.R;

import java.util.ArrayList;

/**
 * 我的头衔: the titles of the levels and the integral points each one needs.
 */
@NickName("jx")
public class MyRankActivity extends UserTrackActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_rank);
		findViewById(R.id.top_left_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ArrayList<String> rows = new ArrayList<String>();
		for (int level = 1; ; level++) {
			LevelConfig config = LevelConfig.getLevel(level);
			// The table ends at the first level whose returned config reports another level
			// number.
			if (config.getLevel() != level) {
				break;
			}
			// For level 2 the row reads LV2, then the title, then the integral needed followed by
			// 积分.
			rows.add("LV" + level + "  " + config.getName() + "    " + LevelConfig.getIntegralForLevel(level) + "积分");
		}
		((ListView) findViewById(R.id.rank_list)).setAdapter(
				new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
