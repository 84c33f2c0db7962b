/*
 * Shows a screen of type choices and returns the tapped choice to the caller. Every click sets
 * result code 2 with an int extra "type": 1 to 9 for the nine known option ids and 0 for any other
 * view. The activity then finishes. onBack finishes without calling setResult, so the caller gets
 * the default cancelled result and no "type" extra.
 */
package com.talnodex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.sales.R;

public class ApplyTypeActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apply_type_pick_layout);
		TextView tv = (TextView)findViewById(R.id.top_right_btn_text);
		// The shared title bar's right-hand text button is not used on this screen.
		tv.setVisibility(View.GONE);
	}
	
	public void onBack(View view){
		finish();
	}
	
	/**
	 * Its public (View) signature is the form a layout's android:onClick attribute calls; every
	 * option button uses this one method.
	 */
	@Instrumented
	public void onClick(View view){
		VdsAgent.onClick(this,view);
		Intent intent = new Intent();
		switch(view.getId()){
		case R.id.apply_pick_event:
			intent.putExtra("type", 1);
			setResult(2, intent);
			break;
		case R.id.apply_pick_sick:
			intent.putExtra("type", 2);
			setResult(2, intent);
			break;
		case R.id.apply_pick_year:
			intent.putExtra("type", 3);
			setResult(2, intent);
			break;
		case R.id.apply_pick_rest:
			intent.putExtra("type", 4);
			setResult(2, intent);
			break;
		case R.id.apply_pick_marriage:
			intent.putExtra("type", 5);
			setResult(2, intent);
			break;
		case R.id.apply_pick_maternity:
			intent.putExtra("type", 6);
			setResult(2, intent);
			break;
		case R.id.apply_pick_accompany:
			intent.putExtra("type", 7);
			setResult(2, intent);
			break;
		case R.id.apply_pick_road:
			intent.putExtra("type", 8);
			setResult(2, intent);
			break;
		case R.id.apply_pick_other:
			intent.putExtra("type", 9);
			setResult(2, intent);
			break;
		// A click from any view not listed above still returns code 2, with type 0.
		default:
			intent.putExtra("type", 0);
			setResult(2, intent);
			break;
		}
		// Finishes after the result is set, so the caller receives it right away.
		finish();
	}
	
}
