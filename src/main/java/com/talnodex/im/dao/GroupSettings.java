/*
 * Per-group chat settings. The class is stored as a row through xUtils table annotations, filled
 * from server JSON through the Gson names, and passed between Android components as a Parcelable.
 * Each switch method except switchDelete sends the new flag to the server through
 * GroupOperationHandler, then changes the field and saves the row right away without waiting for
 * the reply. The reply later only refreshes updateon. switchDelete changes the local row only.
 */
package com.talnodex.im.dao;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.talnodex.log.Logger;
import com.talnodex.util.IMHelper;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 群组设置
 */
@Table(name = "com_talnodex_im_dao_GroupSettings")
public class GroupSettings implements Parcelable {

	/**
	 * Rebuilds instances through the private Parcel constructor, which reads the fields in the
	 * order writeToParcel writes them.
	 */
	public static final Parcelable.Creator<GroupSettings> CREATOR = new Creator<GroupSettings>() {
		
		@Override
		public GroupSettings[] newArray(int size) {
			return new GroupSettings[size];
		}
		
		@Override
		public GroupSettings createFromParcel(Parcel source) {
			return new GroupSettings(source);
		}
	};
	
	/**
	 * Row key in the local table; it carries no SerializedName, unlike the other persisted flags.
	 */
	@Column(column = "id")
	@Id
	private int id;
	
	//IM群聊ID
	@Column(column = "im_group_id")
	@SerializedName("im_group_id")
	public String imGroupId;
	
	//是否置顶
	@Column(column = "is_top")
	@SerializedName("is_top")
	@NoAutoIncrement
	public boolean isTop;
	
	//是否置顶更新时间
	@Column(column = "top_updateon")
	@SerializedName("top_updateon")
	@NoAutoIncrement
	public long topUpdateon;
	
	//是否接受群消息(设置免打扰)
	@Column(column = "is_nodisturbing")
	@SerializedName("is_nodisturbing")
	@NoAutoIncrement
	public boolean isNodisturbing;
	
	//是否显示群成员的名称
	@Column(column = "is_show_group_memuser_name")
	@SerializedName("is_show_group_memuser_name")
	@NoAutoIncrement
	public boolean isShowGroupMemuserName;
	
	//接收工作助手消息
	@Column(column = "receive_work_state")
	@SerializedName("receive_work_state")
	@NoAutoIncrement
	public boolean receiveWorkState;

	/**
	 * The column and JSON name is send_work_state, while the field is isSendWorkState.
	 */
	@Column(column = "send_work_state")
	@SerializedName("send_work_state")
	@NoAutoIncrement
	public boolean isSendWorkState;
	
	//群组设置在服务端的更新时间
	@Column(column = "updateon")
	@NoAutoIncrement
	public long updateon;
	
	//会话是否删除
	@Column(column = "is_delete")
	@SerializedName("is_delete")
	@NoAutoIncrement
	public boolean isDelete;

	@Override
	public String toString() {
		return "GroupSettings{" +
				"id=" + id +
				", imGroupId='" + imGroupId + '\'' +
				", isTop=" + isTop +
				", topUpdateon=" + topUpdateon +
				", isNodisturbing=" + isNodisturbing +
				", isShowGroupMemuserName=" + isShowGroupMemuserName +
				", receiveWorkState=" + receiveWorkState +
				", isSendWorkState=" + isSendWorkState +
				", updateon=" + updateon +
				", isDelete=" + isDelete +
				'}';
	}

	public boolean isSendWorkState() {
		return isSendWorkState;
	}

	public void setIsSendWorkState(boolean isSendWorkState) {
		this.isSendWorkState = isSendWorkState;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getImGroupId() {
		return imGroupId;
	}

	public void setImGroupId(String imGroupId) {
		this.imGroupId = imGroupId;
	}

	public boolean isTop() {
		return isTop;
	}

	public void setTop(boolean top) {
		this.isTop = top;
	}

	public long getTopUpdateon() {
		return topUpdateon;
	}

	public void setTopUpdateon(long topUpdateon) {
		this.topUpdateon = topUpdateon;
	}

	public boolean isNodisturbing() {
		return isNodisturbing;
	}

	public void setNodisturbing(boolean nodisturbing) {
		this.isNodisturbing = nodisturbing;
	}

	public boolean isShowGroupMemuserName() {
		return isShowGroupMemuserName;
	}

	public void setShowGroupMemuserName(boolean isShowGroupMemuserName) {
		this.isShowGroupMemuserName = isShowGroupMemuserName;
	}

	public void setReceiveWorkState(boolean receiveWorkState) {
		this.receiveWorkState = receiveWorkState;
	}
	
	public boolean isReceiveWorkState() {
		return receiveWorkState;
	}

	public void setUpdateon(long updateon) {
		this.updateon = updateon;
	}

	public long getUpdateon() {
		return updateon;
	}

	public boolean isDelete() {
		return isDelete;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(imGroupId);
		// Each boolean is written as one byte, 1 or 0. The Parcel constructor must read the same
		// fields in the same order, or every later field shifts.
		dest.writeByte(isTop ? (byte) 0x01 : (byte) 0x00);
		dest.writeLong(topUpdateon);
		dest.writeByte(isNodisturbing ? (byte) 0x01 : (byte) 0x00);
		dest.writeByte(isShowGroupMemuserName ? (byte) 0x01 : (byte) 0x00);
		dest.writeByte(receiveWorkState ? (byte) 0x01 : (byte) 0x00);
		dest.writeByte(isSendWorkState ? (byte) 0x01 : (byte) 0x00);
		dest.writeLong(updateon);
		dest.writeByte(isDelete ? (byte) 0x01 : (byte) 0x00);
	}
	
	/**
	 * receiveWorkState and isSendWorkState stay false here; only the String constructor may turn
	 * them on.
	 */
	public GroupSettings() {
		super();
		//默认 “是否显示群成员的名称” 是显示
		isShowGroupMemuserName = true;
		
		// 默认不免打扰
		isNodisturbing = false;
		
		// 默认不置顶
		isTop = false;
		
		//默认 会话 isDelete 为false 会话生效 不删除
		isDelete = false;
	}
	
	public GroupSettings(String groupId) {
		this();
		this.imGroupId = groupId;
		// Special groups start with both work-assistant states on; all other groups keep them
		// false.
		if(IMHelper.isSpecialGroup(groupId)) {
			receiveWorkState = true;
			isSendWorkState = true;
		}
	}

	private GroupSettings(Parcel in) {
		id = in.readInt();
		imGroupId = in.readString();
		isTop = in.readByte() != 0;
		topUpdateon = in.readLong();
		isNodisturbing = in.readByte() != 0;
		isShowGroupMemuserName = in.readByte() != 0;
		receiveWorkState = in.readByte() != 0;
		isSendWorkState = in.readByte() != 0;
		updateon = in.readLong();
		// Any nonzero byte reads back as true.
		isDelete =in.readByte() != 0;
	}


	/**
	 * 切换置顶
	 */
	public void switchTop(Context context, boolean checked) {

		// When the state is unchanged the method does nothing: no request is sent and topUpdateon
		// is not touched.
		if (checked != isTop()) {

			// The request is sent before the field changes, and its failure does not undo the
			// local change.
			GroupOperationHandler.setTopGroup(context, getImGroupId(), checked ? 1 : -1);

			setTop(checked);

			// Pinning clears isDelete so a hidden conversation shows again; unpinning leaves
			// isDelete as it is.
			if(checked){//如果置顶,则自动恢复删除
				setDelete(false);
			}
			// topUpdateon comes from the device clock, while updateon is later set from the server
			// reply.
			setTopUpdateon(System.currentTimeMillis());
			new IMGroup.GroupDao(context).updateGroupSettings(this);
		}
	}

	/**
	 * 开启或关闭群组免打扰
	 */
	public void switchNodisturb(Context context, boolean nodisturbing) {

		// There is no unchanged-state check here, so every call sends a request. true maps to -1,
		// matching the server's reversed values for this setting.
		GroupOperationHandler.setNoDisturbGroup(context, getImGroupId(), nodisturbing ? -1 : 1);

		setNodisturbing(nodisturbing);
		new IMGroup.GroupDao(context).updateGroupSettings(this);
	}
	
	public void switchShowName(Context context, boolean showName) {

		// Like the work-state switches, this sends a request on every call, even when the value is
		// unchanged.
		GroupOperationHandler.setIsShowGroupMemberName(context, getImGroupId(), showName ? 1 : -1);

		setShowGroupMemuserName(showName);
		new IMGroup.GroupDao(context).updateGroupSettings(this);
	}

	public void switchReceiveWorkState(Context context, boolean receiveWorkState) {
		Logger.info("IM", "receive work state: " + receiveWorkState);
		GroupOperationHandler.setReceiveWorkState(context, getImGroupId(), receiveWorkState ? 1 : -1);
		setReceiveWorkState(receiveWorkState);
		new IMGroup.GroupDao(context).updateGroupSettings(this);
	}

	public void switchSendWorkState(Context context, boolean sendWorkState) {
		Logger.info("IM", "send work state: " + sendWorkState);
		GroupOperationHandler.setSendWorkState(context, getImGroupId(), sendWorkState ? 1 : -1);
		setIsSendWorkState(sendWorkState);
		new IMGroup.GroupDao(context).updateGroupSettings(this);
	}
	
	/**
	 * 切换删除(假删除并不删除本地保存的此会话相关数据)
	 */
	public void switchDelete(Context context, boolean checked) {

		// No server request is made; only the local row changes, and the conversation's other
		// stored data is kept.
		if (checked != isDelete()) {

			setDelete(checked);

			new IMGroup.GroupDao(context).updateGroupSettings(this);
		}
	}
	
}
