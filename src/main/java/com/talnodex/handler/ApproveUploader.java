/*
 * Sends approval replies and withdrawals for an application to the server and reports the outcome
 * over EventBus. submitApprove checks that the current employee code is known, builds an
 * ApproveBean, works out the stage as the user's position in the application's approver list, and
 * passes all of it to upload; withdraw goes straight to sending. Both actions build a JSON body of
 * account fields plus an obj payload and post it as a single form parameter. On a success reply
 * they store a local operator record and tell ApplyDataCleaner that data changed.
 */
package com.talnodex.handler;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.log.Logger;
import com.talnodex.messages.ApplyBean;
import com.talnodex.messages.ApproveBean;
import com.talnodex.messages.EventBusObject;
import com.talnodex.sales.R;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.UserSession;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;

public class ApproveUploader extends BaseHandler {
	/**
	 * Form parameter name under which sendJson posts the whole JSON body as one string.
	 */
	private final String requestKey = "userExamineReqStr";
	private Context context;

	public ApproveUploader(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * The stage string is written into the payload unchanged. The approval state must be a numeric
	 * string: it is parsed as an int here, and a non-numeric value throws NumberFormatException
	 * before anything is sent.
	 */
	public void upload(ApplyBean applyBean, ApproveBean approveBean,
			String currentStage) {
		JsonObject2 json = buildApproveJson(applyBean, approveBean,
				currentStage);
		sendJson(json, AppConfig.getApproveUrl(),
				Integer.parseInt(approveBean.getState()), applyBean,
				approveBean);
	}

	public void withdraw(ApplyBean applyBean) {
		JsonObject2 json = buildWithdrawJson(applyBean);
		// State 0 marks a withdrawal in sendJson, which is why no ApproveBean is needed on this
		// path.
		sendJson(json, AppConfig.getWithdrawUrl(), 0, applyBean, null);
	}

	private JsonObject2 buildApproveJson(ApplyBean applyBean,
			ApproveBean approveBean, String currentStage) {
		JsonObject2 json = buildBaseJson();
		JsonObject2 obj = new JsonObject2();
		try {
			obj.put("employee_code", approveBean.getEmployee_code());
			obj.put("ent_code", approveBean.getEnt_code());
			obj.put("code", approveBean.getCode());
			obj.put("examine_code", approveBean.getExamine_code());
			obj.put("transfer_examine_code",
					approveBean.getTransfer_examine_code());
			obj.put("state", approveBean.getState());
			obj.put("remark", approveBean.getRemark());
			obj.put("currentStage", currentStage);
			// employeeName is sent only when it is non-empty, so the server gets no key rather
			// than an empty value.
			if (!TextUtils.isEmpty(approveBean.getEmployeeName())) {
				obj.put("employeeName", approveBean.getEmployeeName());
			}
			json.put("obj", obj);
			Logger.info("Approve", "prepareApproveFlowJson:" + json.toString());
		} catch (JsonException e) {
			e.printStackTrace();
		}
		return json;
	}

	private JsonObject2 buildWithdrawJson(ApplyBean applyBean) {
		JsonObject2 json = buildBaseJson();
		JsonObject2 obj = new JsonObject2();
		try {
			obj.put("employee_code", applyBean.getEmployee_code());
			obj.put("ent_code", applyBean.getEntCode());
			// For a withdrawal, the application's own code goes into examine_code.
			obj.put("examine_code", applyBean.getCode());
			json.put("obj", obj);
		} catch (JsonException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * These are the shared top-level fields; each caller adds its own payload under obj.
	 */
	private JsonObject2 buildBaseJson() {
		JsonObject2 json = new JsonObject2();
		try {
			json.put("deviceId", UserSession.getAccount(context));
			json.put("account", UserSession.getAccount(context));
			json.put("entCode", UserSession.getEntCode());
		} catch (JsonException e) {
			e.printStackTrace();
		}
		return json;
	}

	private void sendJson(final JsonObject2 json, String url, final int state,
			final ApplyBean applyBean, final ApproveBean approveBean) {
		final EventBusObject event = new EventBusObject();
		// Without network no request is made, and listeners get only the offline event type.
		if (NetworkUtil2.isNetworkAvailable(context)) {
			HttpClient httpClient = SOSApplication.getAppDataHolder();
			RequestParams params = new RequestParams(this.requestKey,
					json.toString());
			httpClient.post(context, url,
					params, new ResponseHandler2() {
						@Override
						public void onSuccess(int statusCode,
								Header[] headers, String response) {
							try {
								JsonObject2 resultJson = new JsonObject2(
										response);
								// A reply with no result field, or with a code other than 1, -1 or
								// 2, posts no event at all.
								if (resultJson.has("result")) {
									String resultCode = resultJson.get("result")
											.toString();
									if ("1".equals(resultCode)) {// 成功
										// State 0 is a withdrawal and is recorded against the
										// application code. Any other state is a reply: it is
										// recorded against the new ApproveBean code, and the
										// application code and state are attached to the event.
										if (state == 0) {// 撤销成功
											saveOperatorRecord(String.valueOf(0),
													json.toString(), "0",
													applyBean.getCode());
										} else {// 提交成功
											saveOperatorRecord(
													String.valueOf(state),
													json.toString(), "0",
													approveBean.getCode());
											event.setStrInfo(applyBean
													.getCode());
											event.setObj(approveBean.getState());
										}
										event.setType(1003);
										postEvent(event);
										new ApplyDataCleaner(context).notifyChanged();
										Logger.info("Approve", "上传成功");
									} else if ("-1".equals(resultCode)) {// 非法数据
										event.setType(1008);
										postEvent(event);
										Logger.info("Approve", "上传非法数据");
										new ApplyDataCleaner(context)
												.notifyChanged();
									} else if ("2".equals(resultCode)) {// 审批已作废
										ApplyDataCleaner cleaner = new ApplyDataCleaner(
												context);
										// Marks the local application row with this code as voided
										// (flow_state 2) and stamps the update time in
										// milliseconds.
										ContentValues values = new ContentValues();
										values.put("flow_state", "2");
										values.put("updateon",
												String.valueOf(System
														.currentTimeMillis()));
										cleaner.updateApplyTable(values, "code",
												applyBean.getCode());
										event.setType(1014);
										postEvent(event);
										Logger.info("Approve", "审批已作废");
									}
								}
							} catch (JsonException e) {
								// A reply that cannot be parsed gets its own event type, so
								// listeners still hear an outcome.
								e.printStackTrace();
								event.setType(1009);
								postEvent(event);
							}
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, String arg2, Throwable arg3) {
							event.setType(1004);
							postEvent(event);
							Logger.info("Approve", "上传失败");
						}
					});
		} else {
			event.setType(1005);
			postEvent(event);
			Logger.info("Approve", "上传没有网络");
		}
	}

	private void postEvent(EventBusObject event) {
		EventBus.getDefault().post(event);
	}

	/**
	 * Builds the record content from the state. State 0 gives the start-approval type with the
	 * withdraw label. States 1, -1 and 2 give the reply type with the agree, reject or transfer
	 * label. Any other state gives the reply type with an empty label. The label is shown in
	 * brackets, and status and the request JSON are stored as passed.
	 */
	private void saveOperatorRecord(String signIn_leave, String request,
			String status, String requestID) {
		// 提交成功了需要保存本地的操作表
		MyOperatorRecord record = new MyOperatorRecord();

		String operateResult = "";
		String operateType = "";
		if ("0".equals(signIn_leave)) {
			operateType = "发起审批";
			operateResult = "撤销";
		} else {
			if ("1".equals(signIn_leave)) {
				operateResult = "同意";
			} else if ("-1".equals(signIn_leave)) {
				operateResult = "拒绝";
			} else if ("2".equals(signIn_leave)) {
				operateResult = "转交";
			}
			operateType = "回复审批";
		}
		record.setContent(operateType + "【" + operateResult + "】");
		record.setRequestData(request);// 请求报文
		record.setCreatetime(String.valueOf(new Date().getTime()));
		record.setRecordsId(requestID);// 请求Id
		record.setStatus(status);
		record.setType("2");// 审批
		operatorHandler.addRecord(record);
	}

	/**
	 * Returns the zero-based position of the user's entry in the approver list as a string; for
	 * example, the third entry gives 2. When no entry matches, or indexOf cannot find it, the
	 * result falls back to 1.
	 */
	private String getApproveIndex(ApplyBean applyBean) {
		ApproveBean approveBean = findMyApprove(applyBean);
		int approveIndex = 1;
		if (approveBean != null) {
			approveIndex = applyBean.getList().indexOf(approveBean);
			if (approveIndex < 0) {
				approveIndex = 1;
			}
		}
		return String.valueOf(approveIndex);
	}

	/**
	 * Returns the first entry, in list order, that shouldApproveByMe accepts for the current
	 * employee code, or null if none does.
	 */
	private ApproveBean findMyApprove(ApplyBean applyBean) {
		String currentEmpCode = new ApplyDataCleaner(context)
				.getCurrentEmpCode();

		ArrayList<ApproveBean> approvelist = applyBean.getList();
		for (int index = 0; index < approvelist.size(); index++) {
			ApproveBean approveBean = approvelist.get(index);
			if (approveBean.shouldApproveByMe(currentEmpCode)) {
				return approveBean;
			}
		}
		return null;
	}

	private ApproveBean createApproveBean(ApplyBean applyBean,
			String transferExamineCode, String type, String approveCode,
			String content) {
		ApproveBean approveBean = new ApproveBean();
		approveBean.setEmployee_code(approveCode);// 本人员工号
		approveBean.setEnt_code(UserSession.getEntCode());// 企业号
		// The approval code is the enterprise code, an underscore and the current milliseconds;
		// for example, E1 at 123456 gives E1_123456.
		approveBean.setCode(UserSession.getEntCode() + "_"
				+ String.valueOf(System.currentTimeMillis()));
		approveBean.setExamine_code(applyBean.getCode());// 审批单的Code
		approveBean.setTransfer_examine_code(transferExamineCode);
		// 1同意，-1拒绝，2转交
		approveBean.setState(type);
		approveBean.setCreateon(String.valueOf(System.currentTimeMillis()));
		approveBean.setRemark(content);
		return approveBean;
	}

	public void submitApprove(ApplyBean applyBean, String transferExamineCode,
			String type, String content) {
		String currentEmpCode = new ApplyDataCleaner(context)
				.getCurrentEmpCode();
		// Without a current employee code, the user is shown a message and nothing is uploaded.
		if (TextUtils.isEmpty(currentEmpCode)) {
			Toast toast = Toast.makeText(
					context,
					context.getResources().getString(
							R.string.apply_no_my_self_data), Toast.LENGTH_LONG);

			if (!(toast instanceof Toast)) {
				toast.show();
			} else {
				VdsAgent.showToast(toast);
			}
			return;
		}
		// A rejection sets flow_state 1 on the passed-in application object before the upload
		// starts.
		if ("-1".equals(type)) {
			applyBean.setFlow_state("1");
		}
		upload(applyBean, createApproveBean(applyBean, transferExamineCode,
				type, currentEmpCode, content), getApproveIndex(applyBean));
	}
}
