/*
 * A form that builds a CusContacts from a name and a phone for the customer passed as the customer
 * extra and hands it back to the caller. Done accepts the input when at least one field is filled,
 * builds the contact and finishes with result 0x81 carrying it; Cancel finishes without setting a
 * result. The contact is only returned here, not stored.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talnodex.dao.CusContacts;
import com.talnodex.dao.VisitCustomer;
import com.talnodex.handler.CusContactsHandler;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.widget.ClearEditText;

public class CusContactAddActivity extends BaseActivity implements View.OnClickListener{
    private VisitCustomer customerEntity;
    private ClearEditText nameEdit;
    private ClearEditText telEdit;
    private TextView cancelButton;
    private TextView doneButton;
    private TextView titleView;
    private CusContacts contact;
    private CusContactsHandler contactManager;
    /**
     * Set only after buildContact has run, so finishWithResult attaches a contact only on the Done
     * path.
     */
    private boolean contactSaved = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
	}
	
	@Override
	public void initData() {
		customerEntity = (VisitCustomer) getIntent().getParcelableExtra("customer");
		contactManager = new CusContactsHandler(context);	
	}
	
	@Override
	public void initView() {
		cancelButton = (TextView) findViewById(R.id.top_left_text);
		cancelButton.setOnClickListener(this);
		cancelButton.setText("取消");
		titleView = (TextView) findViewById(R.id.top_activity_name);
		titleView.setText("新增联系人");
		doneButton = (TextView) findViewById(R.id.top_right_text);
		doneButton.setText("完成");
		doneButton.setOnClickListener(this);
		nameEdit = (ClearEditText) findViewById(R.id.contact_name);
		telEdit = (ClearEditText) findViewById(R.id.contact_tel);
		
		
	}

	@Override
	public int getLayout() {
		 return R.layout.activity_cuscontact_layout;
	}
	
	private void finishWithResult(){
		if(contactSaved){
        Intent intent = new Intent();
        intent.putExtra("contact", contact);
        setResult(0x81, intent);
        }
        finish();		
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_left_text:
			finishWithResult();
			break;
		case R.id.top_right_text:
			// Only both fields empty is rejected: a name with no phone, or a phone with no name,
			// passes.
			if(nameEdit.getText().toString().isEmpty() && telEdit.getText().toString().isEmpty()){
				Toast.makeText(context, "请填写联系人和联系电话", Toast.LENGTH_SHORT).show();
			}
			else{
				buildContact();
				contactSaved = true;
				finishWithResult();
			}
		default:
			break;
		}
	}
	
	/**
	 * Takes the customer code from the VisitCustomer extra, so that extra must be present.
	 */
	private void buildContact(){
		contact = new CusContacts();
		contact.setCode(customerEntity.getCustomer().getCode());
		contact.setContactsName(nameEdit.getText().toString());
		contact.setContactsTel(telEdit.getText().toString());
	}
	
}
