/*
 * Holds one application record as string fields plus a list of ApproveBean entries, and passes it
 * between Android components as a Parcelable. The Parcel constructor and writeToParcel move the
 * same fields in the same order, so the two must change together.
 */
package com.talnodex.messages;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * An application (leave, out of office...) with its approval flow (v40_apply_info).
 */
public class ApplyBean implements Parcelable {
	/**
	 * Every field is a String, even counts such as out_day_num and times such as start_time, so
	 * values are kept exactly as given and not parsed.
	 */
	private String id;
	private String code;
	private String employee_code;
	private String employeeName;
	private String entCode;
	private String deviceId;
	private String type;
	private String flow;
	private String flowEmpInfo;
	private String flow_state;
	private String leave_type;
	private String start_time;
	private String end_time;
	private String reason;
	private String out_address;
	private String out_day_num;
	private String out_hour_num;
	private String photo;
	private String name;
	private String createon;
	private String createby;
	private String updateon;
	private String updateby;
	/**
	 * Starts as an empty list, so getList is not null for a bean made with the default
	 * constructor; setList can still set null.
	 */
	private ArrayList<ApproveBean> list = new ArrayList<ApproveBean>();

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getEmployee_code() {
		return employee_code;
	}

	public void setEmployee_code(String employee_code) {
		this.employee_code = employee_code;
	}

	public String getEmployeeName() {
		return employeeName;
	}

	public void setEmployeeName(String employeeName) {
		this.employeeName = employeeName;
	}

	public String getEntCode() {
		return entCode;
	}

	public void setEntCode(String entCode) {
		this.entCode = entCode;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFlow() {
		return flow;
	}

	public void setFlow(String flow) {
		this.flow = flow;
	}

	public String getFlowEmpInfo() {
		return flowEmpInfo;
	}

	public void setFlowEmpInfo(String flowEmpInfo) {
		this.flowEmpInfo = flowEmpInfo;
	}

	public String getFlow_state() {
		return flow_state;
	}

	public void setFlow_state(String flow_state) {
		this.flow_state = flow_state;
	}

	public String getLeave_type() {
		return leave_type;
	}

	public void setLeave_type(String leave_type) {
		this.leave_type = leave_type;
	}

	public String getStart_time() {
		return start_time;
	}

	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getOut_address() {
		return out_address;
	}

	public void setOut_address(String out_address) {
		this.out_address = out_address;
	}

	public String getOut_day_num() {
		return out_day_num;
	}

	public void setOut_day_num(String out_day_num) {
		this.out_day_num = out_day_num;
	}

	public String getOut_hour_num() {
		return out_hour_num;
	}

	public void setOut_hour_num(String out_hour_num) {
		this.out_hour_num = out_hour_num;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	/**
	 * name has no setter; in the shown code it is filled only from a Parcel.
	 */
	public String getName() {
		return name;
	}

	public String getCreateon() {
		return createon;
	}

	public void setCreateon(String createon) {
		this.createon = createon;
	}

	public void setCreateby(String createby) {
		this.createby = createby;
	}

	public String getUpdateon() {
		return updateon;
	}

	public void setUpdateon(String updateon) {
		this.updateon = updateon;
	}

	public void setUpdateby(String updateby) {
		this.updateby = updateby;
	}

	public ArrayList<ApproveBean> getList() {
		return list;
	}

	public void setList(ArrayList<ApproveBean> list) {
		this.list = list;
	}

	public ApplyBean() {
	}

	/**
	 * A Parcel is read by position: each read must match the write at the same index in
	 * writeToParcel, or every later field shifts.
	 */
	protected ApplyBean(Parcel in) {
		id = in.readString();
		code = in.readString();
		employee_code = in.readString();
		employeeName = in.readString();
		entCode = in.readString();
		deviceId = in.readString();
		type = in.readString();
		flow = in.readString();
		flowEmpInfo = in.readString();
		flow_state = in.readString();
		leave_type = in.readString();
		start_time = in.readString();
		end_time = in.readString();
		reason = in.readString();
		out_address = in.readString();
		out_day_num = in.readString();
		out_hour_num = in.readString();
		photo = in.readString();
		name = in.readString();
		createon = in.readString();
		createby = in.readString();
		updateon = in.readString();
		updateby = in.readString();
		// createTypedArrayList rebuilds each entry with ApproveBean's CREATOR, and returns null
		// when the list written was null.
		list = in.createTypedArrayList(ApproveBean.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(code);
		dest.writeString(employee_code);
		dest.writeString(employeeName);
		dest.writeString(entCode);
		dest.writeString(deviceId);
		dest.writeString(type);
		dest.writeString(flow);
		dest.writeString(flowEmpInfo);
		dest.writeString(flow_state);
		dest.writeString(leave_type);
		dest.writeString(start_time);
		dest.writeString(end_time);
		dest.writeString(reason);
		dest.writeString(out_address);
		dest.writeString(out_day_num);
		dest.writeString(out_hour_num);
		dest.writeString(photo);
		dest.writeString(name);
		dest.writeString(createon);
		dest.writeString(createby);
		dest.writeString(updateon);
		dest.writeString(updateby);
		// writeTypedList writes each entry with its own writeToParcel; it must stay the last
		// write, to match the read order.
		dest.writeTypedList(list);
	}

	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	/**
	 * Android finds this static CREATOR field to unparcel the bean; newArray supplies arrays for
	 * typed parcel reads.
	 */
	public static final Creator<ApplyBean> CREATOR = new Creator<ApplyBean>() {
		@Override
		public ApplyBean createFromParcel(Parcel in) {
			return new ApplyBean(in);
		}

		@Override
		public ApplyBean[] newArray(int size) {
			return new ApplyBean[size];
		}
	};
}
