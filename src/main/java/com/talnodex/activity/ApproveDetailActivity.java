package com.talnodex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnodex.adapter.ApprovePhotoAdapter;
import com.talnodex.handler.ApproveUploader;
import com.talnodex.messages.ApplyBean;
import com.talnodex.messages.ApproveBean;
import com.talnodex.messages.EventBusObject;
import com.talnodex.sales.R;
import com.talnodex.util.NetworkUtil2;

import de.greenrobot.event.EventBus;

/**
 * Detail of one apply (leave, outing, business trip, general): its fields, photos and approval
 * steps. Opened from the approve list ("fromActivity" = "approve") it offers agree / refuse with
 * a remark while the apply is pending; from my applies ("apply") it offers to withdraw it.
 */
public class ApproveDetailActivity extends Activity implements View.OnClickListener {

	private ApplyBean applyBean;
	private boolean fromApprove;
	private EditText remarkEdit;
	private ApproveUploader uploader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_approve_detail);
		Bundle bundle = getIntent().getBundleExtra("obj");
		applyBean = bundle == null ? null : (ApplyBean) bundle.getParcelable("value");
		if (applyBean == null) {
			finish();
			return;
		}
		fromApprove = "approve".equals(getIntent().getStringExtra("fromActivity"));
		uploader = new ApproveUploader(this);
		EventBus.getDefault().register(this);

		((TextView) findViewById(R.id.top_activity_name)).setText(fromApprove ? "审批详情" : "申请详情");
		findViewById(R.id.top_left_text).setOnClickListener(this);
		remarkEdit = (EditText) findViewById(R.id.approve_remark);
		showApply();
	}

	private void showApply() {
		setText(R.id.approve_applicant, applyBean.getEmployeeName());
		setText(R.id.approve_type, typeName(applyBean.getType()));
		setText(R.id.approve_time, join(formTime(applyBean.getStart_time()), formTime(applyBean.getEnd_time()), " ~ "));
		setText(R.id.approve_address, applyBean.getOut_address());
		setText(R.id.approve_reason, applyBean.getReason());
		setText(R.id.approve_state, stateText());
		((GridView) findViewById(R.id.approve_photos)).setAdapter(new ApprovePhotoAdapter(this, applyBean.getPhoto()));

		LinearLayout flow = (LinearLayout) findViewById(R.id.approve_flow);
		flow.removeAllViews();
		if (applyBean.getList() != null) {
			for (ApproveBean step : applyBean.getList()) {
				TextView row = new TextView(this);
				row.setPadding(0, 8, 0, 8);
				row.setText(join(step.getName(), stepState(step.getState()), "  ") + (TextUtils.isEmpty(step.getRemark()) ? "" : "  " + step.getRemark()));
				flow.addView(row);
			}
		}

		boolean pending = "0".equals(trim(applyBean.getFlow_state()));
		findViewById(R.id.approve_actions).setVisibility(fromApprove && pending ? View.VISIBLE : View.GONE);
		findViewById(R.id.btn_withdraw).setVisibility(!fromApprove && pending ? View.VISIBLE : View.GONE);
		findViewById(R.id.btn_agree).setOnClickListener(this);
		findViewById(R.id.btn_refuse).setOnClickListener(this);
		findViewById(R.id.btn_withdraw).setOnClickListener(this);
	}

	private String typeName(String type) {
		String[] names = { "请假", "出差", "外出", "通用" };
		try {
			return names[Integer.parseInt(trim(type)) - 1];
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** The same words the lists show: withdrawn, agreed / refused, voided, or whose turn it is. */
	private String stateText() {
		String state = trim(applyBean.getFlow_state());
		if ("-1".equals(state)) {
			return getString(R.string.apply_cancle_tips);
		} else if ("2".equals(state)) {
			return getString(R.string.apply_cancel_tips);
		} else if ("1".equals(state)) {
			for (ApproveBean step : applyBean.getList()) {
				if ("-1".equals(step.getState())) {
					return getString(R.string.apply_refuse_tips);
				}
			}
			return getString(R.string.apply_agree_tips);
		}
		for (ApproveBean step : applyBean.getList()) {
			if (TextUtils.isEmpty(step.getState())) {
				return getString(R.string.apply_waitting_tips) + step.getName() + "审批";
			}
		}
		return "";
	}

	private static String stepState(String state) {
		if ("1".equals(state)) {
			return "同意";
		} else if ("-1".equals(state)) {
			return "拒绝";
		} else if ("2".equals(state)) {
			return "转交";
		}
		return "待审批";
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text == null ? "" : text);
	}

	private static String join(String a, String b, String sep) {
		if (TextUtils.isEmpty(a)) {
			return b == null ? "" : b;
		}
		return TextUtils.isEmpty(b) ? a : a + sep + b;
	}

	/** A time of the apply as its form showed it ("M月d日 EEEE HH时"); none (0) for a general apply. */
	private static String formTime(String millis) {
		return "0".equals(trim(millis)) ? "" : NetworkUtil2.formatTimeString(millis, "M月d日 EEEE HH时");
	}

	private static String trim(String s) {
		return s == null ? "" : s.trim();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.top_left_text) {
			finish();
		} else if (id == R.id.btn_agree) {
			uploader.submitApprove(applyBean, null, "1", remarkEdit.getText().toString());
		} else if (id == R.id.btn_refuse) {
			uploader.submitApprove(applyBean, null, "-1", remarkEdit.getText().toString());
		} else if (id == R.id.btn_withdraw) {
			uploader.withdraw(applyBean);
		}
	}

	/** Answers of the upload: 1003 done, 1014 voided meanwhile, others failed. */
	public void onEventMainThread(EventBusObject event) {
		switch (event.getType()) {
		case 1003:
			Toast.makeText(this, getString(R.string.alert_dialog_msg_success), Toast.LENGTH_SHORT).show();
			finish();
			break;
		case 1014:
			Toast.makeText(this, "该申请已作废", Toast.LENGTH_SHORT).show();
			finish();
			break;
		case 1004:
		case 1008:
		case 1009:
			Toast.makeText(this, "提交失败，请稍后再试", Toast.LENGTH_SHORT).show();
			break;
		case 1005:
			Toast.makeText(this, "网络未连接，请检查网络设置后重试", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		super.onDestroy();
	}
}
