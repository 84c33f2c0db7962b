/*
 * Adapts the dynamic entry form for promotion execution: it reads an execute id and a customer
 * code from the intent, prefills customer search fields, and marks the execution done after a
 * submit.
 */
package com.talnodex.convertible;

import android.os.Bundle;
import android.os.Message;

import com.talnodex.customwidget.WidgetItem;
import com.talnodex.customwidget.cascade.TsEditTextSearch;
import com.talnodex.userdefined.promotion.execute.SalesExecutiveDataManager;

public class PromotionDynamicActivity extends DynamicIncreasedActivity {

	public String executeId = "";
	public String customerCode = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public void onPrepareData() {
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			// executeId is read only for module 52 within modules 31, while customerCode is read
			// for every module.
			if("31".equals(modulesId) && "52".equals(moduleId)) {
				executeId = extras.getString("executeId");
			}
			customerCode = extras.getString("customerCode");
		}
	}
	

	@Override
	public void loadControllers() {
		super.loadControllers();
		
		// Every TsEditTextSearch widget gets customerCode, and null slots are skipped.
		for(WidgetItem control : widgets) {
			if(control != null && control instanceof TsEditTextSearch) {
				control.setValue(customerCode);
			}
		}
	}
	
	@Override
	public void setResultData() {
		
	}
	
	@Override
	public void onSubmitResult(Message msg) {
		// The execution is marked done only for module 52 with a non-empty executeId.
		if("52".equals(moduleId)
				&& executeId != null && !"".equals(executeId)) {
			new SalesExecutiveDataManager(getApplicationContext()).markExecuted(executeId);
		}
	}
	
	@Override
	public void onMessageHandled(Message msg) {
		showSuccessDialog();
	}
	
	@Override
	public void onDataReady() {

	}

	@Override
	public void onUploadFinished() {
		// Posts 589825 to the inherited resultHandler once the upload finishes.
		Message msg = new Message();
		msg.what = 589825;
		resultHandler.sendMessage(msg);
	}
	
	@Override
	public void sendResultId(long id) {

	}

}
