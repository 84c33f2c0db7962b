/*
 * Carries one approval node between screens as a Parcelable. The Parcel constructor reads fourteen
 * strings in exactly the order writeToParcel writes them, with employee_code last, and CREATOR
 * rebuilds the bean through that constructor. The getters and setters only store and return
 * fields; shouldApproveByMe is the one method that derives a value from them.
 */
package com.talnodex.messages;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One node of an approval flow: who approves, the state (empty pending, 1 agreed, -1 refused, 2 transferred, 3 rejected) and remark.
 */
public class ApproveBean implements Parcelable {
	private String id;
	private String code;
	private String ent_code;
	private String examine_code;
	/**
	 * Kept as text. shouldApproveByMe treats null and "" alike as pending, so any other value,
	 * such as "1" or "2", means the node was already handled.
	 */
	private String state;
	private String remark;
	private String createon;
	private String createby;
	private String updateon;
	private String updateby;
	private String transfer_examine_code;
	private String employeeName;
	private String name;

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getEnt_code() {
		return ent_code;
	}

	public void setEnt_code(String ent_code) {
		this.ent_code = ent_code;
	}

	public String getExamine_code() {
		return examine_code;
	}

	public void setExamine_code(String examine_code) {
		this.examine_code = examine_code;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setCreateon(String createon) {
		this.createon = createon;
	}

	public void setCreateby(String createby) {
		this.createby = createby;
	}

	public void setUpdateon(String updateon) {
		this.updateon = updateon;
	}

	public void setUpdateby(String updateby) {
		this.updateby = updateby;
	}

	public String getTransfer_examine_code() {
		return transfer_examine_code;
	}

	public void setTransfer_examine_code(String transfer_examine_code) {
		this.transfer_examine_code = transfer_examine_code;
	}

	public String getEmployeeName() {
		return employeeName;
	}

	public void setEmployeeName(String employeeName) {
		this.employeeName = employeeName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ApproveBean() {
	}

	/**
	 * Must mirror writeToParcel field for field. Adding, dropping or moving a field on one side
	 * only shifts every later value, e.g. remark would be read into state.
	 */
	protected ApproveBean(Parcel in) {
		id = in.readString();
		code = in.readString();
		ent_code = in.readString();
		examine_code = in.readString();
		state = in.readString();
		remark = in.readString();
		createon = in.readString();
		createby = in.readString();
		updateon = in.readString();
		updateby = in.readString();
		transfer_examine_code = in.readString();
		employeeName = in.readString();
		name = in.readString();
		employee_code = in.readString();
	}

	/**
	 * Writes the same fourteen strings in the constructor's order. No file descriptors are
	 * written, which is why describeContents returns 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(code);
		dest.writeString(ent_code);
		dest.writeString(examine_code);
		dest.writeString(state);
		dest.writeString(remark);
		dest.writeString(createon);
		dest.writeString(createby);
		dest.writeString(updateon);
		dest.writeString(updateby);
		dest.writeString(transfer_examine_code);
		dest.writeString(employeeName);
		dest.writeString(name);
		dest.writeString(employee_code);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<ApproveBean> CREATOR = new Creator<ApproveBean>() {
		@Override
		public ApproveBean createFromParcel(Parcel in) {
			return new ApproveBean(in);
		}

		@Override
		public ApproveBean[] newArray(int size) {
			return new ApproveBean[size];
		}
	};

	/**
	 * Public and declared after CREATOR, yet it is still the last string of the parcel on both
	 * sides.
	 */
	public String employee_code;

	public String getEmployee_code() {
		return employee_code;
	}

	public void setEmployee_code(String employee_code) {
		this.employee_code = employee_code;
	}

	/** True when this node waits for the employee with the given code. */
	public boolean shouldApproveByMe(String userCode) {
		// userCode is tested first so a null code gives false instead of throwing. E.g. userCode
		// "E7" with employee_code "E7" and state "" gives true. State "2" or employee_code "E8"
		// gives false.
		return userCode != null && userCode.equals(employee_code) && (state == null || state.length() == 0);
	}
}
