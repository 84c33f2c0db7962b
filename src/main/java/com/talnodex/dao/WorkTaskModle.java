/*
 * Holds one task as a bean of seventeen String fields and makes it Parcelable, so it can be put
 * into an Android Intent or Bundle and passed between components. writeToParcel flattens the
 * fields one after another, and the protected Parcel constructor, reached through CREATOR, reads
 * them back in the same sequence. Parcel stores no field names, so that shared sequence is the
 * only thing that matches values to fields. The public no-argument constructor leaves every field
 * null for callers to fill through setters.
 */
package com.talnodex.dao;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A work task (row of v43_task_manager_tb) with its executor and customer.
 */
public class WorkTaskModle implements Parcelable {
	private String id;
	private String code;
	private String taskBatchCode;
	private String employeeCode;
	private String employeeName;
	private String employeeState;
	private String employeeHeadurl;
	private String title;
	private String taskDescribe;
	private String executeEmpInfo;
	private String planTime;
	private String refCustomerCode;
	private String refCustomerName;
	private String flowStatus;
	private String operatorStatus;
	private String taskContent;
	private String localStatus;

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Within this class taskBatchCode has no setter and is assigned only by the Parcel
	 * constructor.
	 */
	public String getTaskBatchCode() {
		return taskBatchCode;
	}

	public String getEmployeeCode() {
		return employeeCode;
	}

	public void setEmployeeCode(String employeeCode) {
		this.employeeCode = employeeCode;
	}

	public String getEmployeeName() {
		return employeeName;
	}

	public void setEmployeeName(String employeeName) {
		this.employeeName = employeeName;
	}

	public String getEmployeeState() {
		return employeeState;
	}

	public void setEmployeeState(String employeeState) {
		this.employeeState = employeeState;
	}

	public String getEmployeeHeadurl() {
		return employeeHeadurl;
	}

	public void setEmployeeHeadurl(String employeeHeadurl) {
		this.employeeHeadurl = employeeHeadurl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTaskDescribe() {
		return taskDescribe;
	}

	public void setTaskDescribe(String taskDescribe) {
		this.taskDescribe = taskDescribe;
	}

	public String getExecuteEmpInfo() {
		return executeEmpInfo;
	}

	public void setExecuteEmpInfo(String executeEmpInfo) {
		this.executeEmpInfo = executeEmpInfo;
	}

	public String getPlanTime() {
		return planTime;
	}

	public void setPlanTime(String planTime) {
		this.planTime = planTime;
	}

	public String getRefCustomerCode() {
		return refCustomerCode;
	}

	public void setRefCustomerCode(String refCustomerCode) {
		this.refCustomerCode = refCustomerCode;
	}

	public String getRefCustomerName() {
		return refCustomerName;
	}

	public void setRefCustomerName(String refCustomerName) {
		this.refCustomerName = refCustomerName;
	}

	public String getFlowStatus() {
		return flowStatus;
	}

	public void setFlowStatus(String flowStatus) {
		this.flowStatus = flowStatus;
	}

	public String getOperatorStatus() {
		return operatorStatus;
	}

	public void setOperatorStatus(String operatorStatus) {
		this.operatorStatus = operatorStatus;
	}

	public String getTaskContent() {
		return taskContent;
	}

	public void setTaskContent(String taskContent) {
		this.taskContent = taskContent;
	}

	public String getLocalStatus() {
		return localStatus;
	}

	public void setLocalStatus(String localStatus) {
		this.localStatus = localStatus;
	}

	/**
	 * Declared explicitly because adding the Parcel constructor removes Java's implicit default
	 * constructor, and callers build empty instances with it before using the setters.
	 */
	public WorkTaskModle() {
	}

	/**
	 * Reads each field with readString in exactly the order writeToParcel writes them. Parcel
	 * reads by position, so swapping or skipping one line shifts every later value into the wrong
	 * field. A string written as null comes back as null.
	 */
	protected WorkTaskModle(Parcel in) {
		id = in.readString();
		code = in.readString();
		taskBatchCode = in.readString();
		employeeCode = in.readString();
		employeeName = in.readString();
		employeeState = in.readString();
		employeeHeadurl = in.readString();
		title = in.readString();
		taskDescribe = in.readString();
		executeEmpInfo = in.readString();
		planTime = in.readString();
		refCustomerCode = in.readString();
		refCustomerName = in.readString();
		flowStatus = in.readString();
		operatorStatus = in.readString();
		taskContent = in.readString();
		localStatus = in.readString();
	}

	/**
	 * flags is not consulted because every field is a plain string. A new field must be written
	 * here and read in the Parcel constructor at the same position, or every value after it is
	 * misread.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(code);
		dest.writeString(taskBatchCode);
		dest.writeString(employeeCode);
		dest.writeString(employeeName);
		dest.writeString(employeeState);
		dest.writeString(employeeHeadurl);
		dest.writeString(title);
		dest.writeString(taskDescribe);
		dest.writeString(executeEmpInfo);
		dest.writeString(planTime);
		dest.writeString(refCustomerCode);
		dest.writeString(refCustomerName);
		dest.writeString(flowStatus);
		dest.writeString(operatorStatus);
		dest.writeString(taskContent);
		dest.writeString(localStatus);
	}

	/**
	 * 0 declares that the parcel carries no file descriptors or other special objects.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android looks up a public static field with exactly the name CREATOR to rebuild instances,
	 * so renaming it breaks unparcelling.
	 */
	public static final Creator<WorkTaskModle> CREATOR = new Creator<WorkTaskModle>() {
		@Override
		public WorkTaskModle createFromParcel(Parcel in) {
			return new WorkTaskModle(in);
		}

		@Override
		public WorkTaskModle[] newArray(int size) {
			return new WorkTaskModle[size];
		}
	};

}
