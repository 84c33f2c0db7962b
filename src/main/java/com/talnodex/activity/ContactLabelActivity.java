/*
 * Lets the user pick a label for a contact field. The launching intent's "id" selects which preset
 * list is shown, and tapping a preset or entering a custom label in a dialog ends the activity
 * with that text. The result intent echoes back the id and position it was started with, so the
 * caller can tell which field the label belongs to.
 */
package com.talnodex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;

@NickName("xzlx")
public class ContactLabelActivity extends BaseActivity {
	
	private LinearLayout labelContainer;
	/**
	 * View id of the button that launched this screen, read from the "id" extra; -1 when absent.
	 */
	private int typeId;
	/**
	 * Index of the field being labelled, read from "pos" and only passed back to the caller.
	 */
	private int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setupOptions writes to topTitle and labelContainer, so initView must already have
		// assigned them by this point.
		initData();
	}
	
	@Override
	public int getLayout() {
		return R.layout.contact_label;
	}
	
	@Override
	public void initView() {
		
		findViewById(R.id.top_left_imgBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				UserTrackLogger.recordTitleClick("fh"); 
				finish();
			}
		});
		
		topTitle = (TextView)findViewById(R.id.top_activity_name);
		labelContainer = (LinearLayout)findViewById(R.id.ll_phone);
		
		findViewById(R.id.more_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				UserTrackLogger.recordTitleClick("zdy");  
				showInputDialog();
			}
		});
	}
	
	@Override
	public void initData() {		
		Intent it = getIntent();
		typeId = it.getIntExtra("id", -1);
		position = it.getIntExtra("pos", -1);
		
		setupOptions(typeId);
	}
	
	/**
	 * Each case sets the title and adds one row per preset. An id that matches no case adds
	 * nothing and leaves the title as it was.
	 */
	private void setupOptions(int id){
		switch(id){
		case R.id.add_phone:
			topTitle.setText("电话");
			addLabelItem("移动电话");
			addLabelItem("个人电话");
			addLabelItem("工作电话");
			addLabelItem("个人传真");
			addLabelItem("工作传真");
			addLabelItem("其它");
			break;
		case R.id.add_mail:
			topTitle.setText("邮箱");
			addLabelItem("工作邮箱");
			addLabelItem("个人邮箱");
			addLabelItem("其它");
			break;
		case R.id.add_birthday:			
			topTitle.setText("生日");
			addLabelItem("生日");
			addLabelItem("农历生日");
			break;
		case R.id.add_website:			
			topTitle.setText("网站");
			addLabelItem("公司网站");
			addLabelItem("个人网站");
			addLabelItem("其它");
			break;
		case R.id.add_dep:
			topTitle.setText("部门");
			addLabelItem("部门");
			break;
		case R.id.add_social:
			topTitle.setText("社交");
			addLabelItem("微信");
			addLabelItem("QQ");
			addLabelItem("新浪微博");
			break;
		case R.id.add_addr:
			topTitle.setText("地址");
			addLabelItem("公司");
			addLabelItem("个人");
			addLabelItem("其它");
			break;		
		}		
	}
	
	void addLabelItem(String content) {

		// Inflated without a parent, then added to the container; each row gets its own listener
		// holding its label text.
		LinearLayout ll = (LinearLayout) LinearLayout.inflate(context, R.layout.contact_label_item, null);
		labelContainer.addView(ll);
		TextView tv = (TextView)ll.findViewById(R.id.phone_tv);
		tv.setText(content);
		tv.setOnClickListener( new LabelClickListener(content) );
	}
	
	/**
	 * Opens a centered dialog for typing a custom label; Cancel only dismisses it, and OK returns
	 * the trimmed text.
	 */
	void showInputDialog() {
		final Dialog dialog = new Dialog(this, R.style.MyDialog);
		dialog.setContentView(R.layout.contact_label_dialog);
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		DisplayMetrics d = context.getResources().getDisplayMetrics();
		WindowManager.LayoutParams p = window.getAttributes();
		// The dialog is 90% of the screen width; on a 1080-pixel-wide screen that is 972 pixels.
		p.width = (int) (d.widthPixels * 0.9);
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(p);
		VdsAgent.showDialog(dialog);
		final EditText text = (EditText)dialog.findViewById(R.id.tv_label);
		final TextView errorView = (TextView)dialog.findViewById(R.id.tv_error);
		text.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any edit hides the empty-label error shown by the OK button.
				errorView.setVisibility(View.INVISIBLE);
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}						
		});
		
		Button btnCancel = (Button)dialog.findViewById(R.id.btnCancel);
		Button btnOK = (Button)dialog.findViewById(R.id.btnDetermin);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				dialog.dismiss();
			}
		});
		
		btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				String result = text.getText().toString().trim();
				// Blank or whitespace-only input keeps the dialog open and shows the error instead
				// of returning.
				if(result.isEmpty()){
					errorView.setText("标签不能为空哦");
					errorView.setVisibility(View.VISIBLE);
				}else{
					dialog.dismiss();	
					returnResult( result );
				}
			}
		});
	
	}
	
	/**
	 * Shared by preset taps and the custom dialog. It finishes with result code 300, which the
	 * caller has to check for.
	 */
	void returnResult(String result){
		Intent it = new Intent();
		it.putExtra("result", result);
		it.putExtra("id", typeId);
		it.putExtra("pos", position);
		setResult(300, it);		
		finish();
	}
	
	/**
	 * Holds one preset label and returns it as the result when its row is tapped.
	 */
	class LabelClickListener implements View.OnClickListener{

		String label;
		public LabelClickListener(String label){
			this.label = label;
		}
		@Override
		@Instrumented
		public void onClick(View v) {
			VdsAgent.onClick(this, v);
			UserTrackLogger.recordTitleClick("xz");  
			ContactLabelActivity.this.returnResult(label);
		}
		
	};
}
