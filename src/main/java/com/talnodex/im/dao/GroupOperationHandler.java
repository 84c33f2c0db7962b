/*
 * Static helpers that send group chat operations to the server and, when the reply arrives, bring
 * three things into line with the result: the application's in-memory group map, the local
 * database through IMGroup.GroupDao, and UI listeners through EventBus. Each call builds a JSON
 * object holding the session's login id and enterprise code and posts it as the single form field
 * "userImReqStr". All local changes happen inside the response handler. Every method except
 * getGroupInfo returns without doing anything in read-only mode. The member and name methods read
 * the group from the map before sending, so the group must already be cached under groupId. The
 * setting calls pass their reply to updateGroupSettingTime so the stored settings pick up the
 * server's updateon.
 */
package com.talnodex.im.dao;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.easemob.chatuidemo.utils.CommonUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.log.Logger;
import com.talnodex.messages.CreateGroupMessage;
import com.talnodex.messages.DestroyGroupMessage;
import com.talnodex.messages.NewGroupMemberMessage;
import com.talnodex.messages.NewGroupNameMessage;
import com.talnodex.messages.RMGroupMemberMessage;
import com.talnodex.util.UserSession;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;

import org.apache.http.Header;

import de.greenrobot.event.EventBus;

/**
 * 用于请求一些IM、Group相关请求handle的公共方法
 */
public class GroupOperationHandler {

	/**
	 * 创建群聊
	 * 
	 * @param context
	 * @param groupMembers 群员loginId、逗号分割
	 */
	public static void createGroup(final Context context, String groupMembers) { 

		// In read-only mode no request is sent and no CreateGroupMessage is posted, so a caller
		// waiting for one gets nothing.
		if(!AppConfig.isReadOnlyMode()){
			JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty("loginId", UserSession.getLoginId());
			jsonObject.addProperty("groupMembers", groupMembers);
			jsonObject.addProperty("entCode", UserSession.getEntCode());
			// A new group always starts with this fixed default name; renaming it is a separate
			// changeGroupName call.
			jsonObject.addProperty("groupName", "群聊");
			
				RequestParams params = new RequestParams();
				params.put("userImReqStr", jsonObject.toString());
				// groupMembers is sent exactly as given, and the reply body is parsed as the
				// created group.
				SOSApplication.getHttpClient().post(context, AppConfig.getCreateGroupUrl(), params, new ResponseHandler2() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, String response) {
						Logger.info("imgroup", "createGroup " + arg0 + " return=" + response);
						// An empty body ends the call quietly: nothing is cached, nothing is
						// saved, and neither a success nor a failure event is posted.
						if (!TextUtils.isEmpty(response)) {
							// Gson maps the whole reply onto IMGroup, so the reply's field names
							// must match what IMGroup declares.
							IMGroup group = new Gson().fromJson(response,
									new TypeToken<IMGroup>() {
									}.getType());
							//为防止后台返回的groupSetting数据为空 自己构造下
							if (group.getGroupSettings() == null) {
								// The fallback settings come from GroupSettings(String), which
								// also turns on both work states when IMHelper treats the id as
								// special.
								group.setGroupSettings(new GroupSettings(group.getImGroupId()));
							}
							// The group is cached before the event is posted, so subscribers that
							// look it up in the map on receipt can find it.
							SOSApplication.getInstance().getGroupMap()
									.put(group.getImGroupId(), group);

							// Status 1 carries the id and name from the reply; the failure path
							// posts status 2 with no group data.
							EventBus.getDefault().post(
									new CreateGroupMessage(group.getImGroupId(), group.getGroupName(), 1));
							final IMGroup.GroupDao dao = new IMGroup.GroupDao(context);
							dao.saveOrUpdategroup(group);
							// The add-member notice lists every member of the new group, with the
							// current user's login id passed first.
							CommonUtils.addGroupAddMemberMsg(UserSession.getLoginId(), group.getAllMembers(), group.getImGroupId());
						}
					}
					
					@Override
					public void onFailure(int arg0, Header[] arg1,
							String arg2, Throwable arg3) {
						// On failure the call only logs and posts status 2; nothing is cached or
						// written.
						Logger.info("imgroup", "createGroup(Fail) " + arg0 + Log.getStackTraceString(arg3));
						EventBus.getDefault().post(new CreateGroupMessage(2));
					}
				});
			}
	}

	/**
	 * 设置群名称
	 * 
	 * @param context
	 * @param groupName 群名称
	 */
	public static void changeGroupName(final Context context, final String groupId,
			final String groupName) {
		if(!AppConfig.isReadOnlyMode()){
		// Precondition: groupId must be in the map; otherwise group is null and the next line
		// throws before any request is sent.
		IMGroup group = SOSApplication.getInstance().getGroupMap().get(groupId);
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("loginId", UserSession.getLoginId());
		jsonObject.addProperty("entCode", UserSession.getEntCode());
		jsonObject.addProperty("groupName", groupName);
		// The id sent is taken from the cached group, not directly from the groupId argument.
		jsonObject.addProperty("imGroupId", group.getImGroupId());
			RequestParams params = new RequestParams();
			params.put("userImReqStr", jsonObject.toString());
			SOSApplication.getHttpClient().post(context, AppConfig.getUpdateGroupUrl(), params, new ResponseHandler2() {
				@Override
				public void onSuccess(int arg0, Header[] arg1,
						String arg2) {
					Logger.info("imgroup", "changeGroupName " + arg0 + " return=" + arg2);
						// The group is looked up again when the reply arrives, so the change
						// applies to whatever object the map holds at that time.
						IMGroup group1 = SOSApplication.getInstance().getGroupMap().get(groupId);
						group1.setGroupName(groupName);
						// updateon comes from the device clock; the reply body in arg2 is only
						// logged.
						group1.setUpdateon(System.currentTimeMillis());
						
						EventBus.getDefault().post(
								new NewGroupNameMessage(groupId, groupName, 1));
						final IMGroup.GroupDao dao = new IMGroup.GroupDao(context);
						dao.saveOrUpdategroup(group1);
						// Adds a local notice to the group's chat whose text states the new name.
						CommonUtils.addGroupChangeMsg(groupId, "群名称修改为：" +groupName);
				}
				
				@Override
				public void onFailure(int arg0, Header[] arg1, String arg2,
						Throwable arg3) {
					Logger.info("imgroup", "changeGroupName(Fail) return=" + arg0 + Log.getStackTraceString(arg3));
					// On failure the cached entry is replaced by the copy read from the database,
					// which discards any in-memory edits made to that group.
					IMGroup group1 = new IMGroup.GroupDao(context).getgroupByLoginId(groupId);
					SOSApplication.getInstance().getGroupMap().remove(groupId);
					SOSApplication.getInstance().getGroupMap()
							.put(groupId, group1);
					// The status 2 message carries the name that was attempted, not the name that
					// was restored.
					EventBus.getDefault().post(
							new NewGroupNameMessage(groupId, groupName, 2));
				}
			});
		}
	}

	/**
	 * 添加群成员
	 * 
	 * @param context
	 * @param members 群员loginId 逗号分割
	 */
	public static void addGroupMembers(final Context context, final String groupId, String members) {
		if(!AppConfig.isReadOnlyMode()){
		// Same precondition as changeGroupName. This reference is final because the failure
		// handler reuses it for its event.
		final IMGroup group = SOSApplication.getInstance().getGroupMap().get(groupId);
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("loginId", UserSession.getLoginId());
		jsonObject.addProperty("entCode", UserSession.getEntCode());
		jsonObject.addProperty("imGroupId", group.getImGroupId());
		jsonObject.addProperty("addMembers", members);
		// Both add and remove send "1" here; delGroup sends "-1".
		jsonObject.addProperty("isUpdateMember", "1");
			RequestParams params = new RequestParams();
			params.put("userImReqStr", jsonObject.toString());
			final HttpClient httpClient = SOSApplication.getHttpClient();
			// Status 0 is posted before the request goes out; status 1 on success or 2 on failure
			// follows later from the handler.
			EventBus.getDefault().post(
					new NewGroupMemberMessage(group.getImGroupId(), group.getGroupName(), 0));
			// This final copy is the value the handler reads on success.
			final String finalMembers = members;
			httpClient.post(context, AppConfig.getUpdateGroupUrl(), params, new ResponseHandler2() {
				@Override
				public void onSuccess(int arg0, Header[] arg1,
						String arg2) {
					Logger.info("imgroup", "addGroupMembers " + arg0 + " return=" + arg2);
						IMGroup group1 = SOSApplication.getInstance().getGroupMap()
								.get(groupId);
						// The new ids are appended by plain concatenation, so the list stays
						// comma-separated only when both strings end with a comma; for example,
						// "a,b," plus "c," gives "a,b,c,". Ids that are already present are not
						// checked for, so a repeated id appears twice.
						group1.setNonFixedMembers(group1.getNonFixedMembers()+ finalMembers);// 添加群组成员
						group1.setUpdateon(System.currentTimeMillis());
						
						EventBus.getDefault().post(
								new NewGroupMemberMessage(group1.getImGroupId(), group1.getGroupName(), 1));
						final IMGroup.GroupDao dao = new IMGroup.GroupDao(context);
						dao.saveOrUpdategroup(group1);
						// The notice lists only the newly added ids, not the whole membership.
						CommonUtils.addGroupAddMemberMsg(UserSession.getLoginId(), finalMembers, groupId);
				}
				
				@Override
				public void onFailure(int arg0, Header[] arg1, String arg2,
						Throwable arg3) {
					Logger.info("imgroup", "addGroupMembers(Fail) return=" + arg0 + Log.getStackTraceString(arg3));
					// The failure event uses the group captured before the request was sent.
					EventBus.getDefault().post(
							new NewGroupMemberMessage(group.getImGroupId(), group.getGroupName(), 2));
				}
			});
		}
	}

	/**
	 * 删除群成员
	 * 
	 * @param context
	 * @param members 要删除的群员loginId 逗号分割
	 */
	public static void delGroupMembers(final Context context, final String groupId, final String members,
			boolean isCheck) {
		if(!AppConfig.isReadOnlyMode()){
		// Same precondition; this captured group is the object edited in the success branch below.
		final IMGroup group = SOSApplication.getInstance().getGroupMap().get(groupId);
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("loginId", UserSession.getLoginId());
		jsonObject.addProperty("entCode", UserSession.getEntCode());
		jsonObject.addProperty("imGroupId", group.getImGroupId());
		jsonObject.addProperty("removeMembers", members);
		jsonObject.addProperty("isUpdateMember", "1");
			RequestParams params = new RequestParams();
			params.put("userImReqStr", jsonObject.toString());
			SOSApplication.getHttpClient().post(context, AppConfig.getUpdateGroupUrl(), params, new ResponseHandler2() {
				@Override
				public void onSuccess(int arg0, Header[] arg1, String arg2) {
					Logger.info("imgroup", "dleGroupMembers " + arg0 + " return=" + arg2);
						// 删除的成员包含自己时即退出该群
						if (("," + members).contains("," + UserSession.getLoginId() + ",")) {
							// The current user counts as removed only when its login id appears
							// as a whole comma-separated entry in members. In that case the whole group is
							// dropped from cache and database instead of being edited.
							SOSApplication.getInstance().getGroupMap().remove(groupId);

							// Here the second argument is the removed-members string, whereas
							// delGroup passes the group name in that position.
							EventBus.getDefault().post(new DestroyGroupMessage(groupId, members, 1));
							final IMGroup.GroupDao dao = new IMGroup.GroupDao(context);
							// The result of deleteGroup only decides whether a log line is
							// written; the cache entry is already gone either way.
							boolean delete = dao.deleteGroup(groupId);
							if (delete) {
								Logger.info("IM", "dleGroupMembers: exit");
							}
						} else {
							// Each id in members is removed as a whole entry, wherever it appears.
							// For example, "a,b,c," with "a,c," becomes "b,".
							String str = "," + group.getNonFixedMembers();
							// split drops trailing empty strings, and the isEmpty check skips the
							// empty pieces that doubled commas produce.
							for (String m : members.split(",")) {
								if (!TextUtils.isEmpty(m)) {
									// Matching ",m," touches whole entries only, so removing "a"
									// leaves ",ab," alone. Matches do not overlap, so for example
									// ",a,a," becomes ",a,".
									str = str.replace("," + m + ",", ",");
								}
							}
							// Removes the leading comma added before the loop; the trailing comma
							// stays, which keeps the format that addGroupMembers appends to.
							str = str.substring(1);
							Logger.info("IM", "dleGroupMembers: " + str);
							// updateon comes from the device clock, not from the server reply.
							group.setUpdateon(System.currentTimeMillis());
							group.setNonFixedMembers(str);// 删除群组成员
							EventBus.getDefault().post(
									new RMGroupMemberMessage(group.getImGroupId(), 1));
							final IMGroup.GroupDao dao = new IMGroup.GroupDao(context);
							dao.saveOrUpdategroup(group);
							// The removal notice lists exactly the ids that were requested,
							// including any that were not members.
							CommonUtils.addGroupRemoveMemberMsg(UserSession.getLoginId(), members, groupId);
							Logger.info("IM", "dleGroupMembers: ");
						}
				}
				
				@Override
				public void onFailure(int arg0, Header[] arg1, String arg2,
						Throwable arg3) {
					Logger.info("imgroup", "dleGroupMembers(Fail) return=" + arg0 + Log.getStackTraceString(arg3));
					EventBus.getDefault().post(
							new RMGroupMemberMessage(group.getImGroupId(), 2));
					Logger.info("IM", "dleGroupMembers: fail");
				}
			});
			
			// Unlike addGroupMembers, status 0 is posted after post() returns rather than before
			// the request.
			EventBus.getDefault().post(
					new RMGroupMemberMessage(group.getImGroupId(), 0));
		}
	}

	/**
	 * 删除群
	 * 
	 * @param context
	 */
	public static void delGroup(final Context context, final String groupId) {
		if(!AppConfig.isReadOnlyMode()){
			Logger.info("imgroup", "Start to delete group " + groupId);
		// Same precondition. The id and name are copied here so the success handler can still use
		// them after the group has been removed from the map.
		final IMGroup group = SOSApplication.getInstance().getGroupMap().get(groupId);
		final String id = group.getImGroupId();
		final String name = group.getGroupName();
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("loginId", UserSession.getLoginId());
		jsonObject.addProperty("entCode", UserSession.getEntCode());
		jsonObject.addProperty("imGroupId", group.getImGroupId());
		// "-1" is the value this call sends for isUpdateMember, where the member calls send "1".
		jsonObject.addProperty("isUpdateMember", "-1");
			RequestParams params = new RequestParams();
			params.put("userImReqStr", jsonObject.toString());
			SOSApplication.getHttpClient().post(context, AppConfig.getUpdateGroupUrl(), params, new ResponseHandler2() {
				@Override
				public void onSuccess(int arg0, Header[] arg1, String arg2) {
					Logger.info("imgroup", "delGroup " + arg0 + " return=" + arg2);
						// The success path acts only if the id is still in getGroupIds();
						// otherwise the reply is only logged and no event is posted.
						if (SOSApplication.getInstance().getGroupIds().contains(id)) {
							// An exception from any step is printed and swallowed, so the steps
							// after the one that threw are skipped.
							try {
								SOSApplication.getInstance().getGroupMap().remove(id);
								EventBus.getDefault().post(
										new DestroyGroupMessage(id, name, 1));
								final IMGroup.GroupDao dao = new IMGroup.GroupDao(
										context);
								dao.deleteGroup(id);
								Logger.info("IM", "delGroup: ");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
				}
				
				@Override
				public void onFailure(int arg0, Header[] arg1, String arg2,
						Throwable arg3) {
					Logger.info("imgroup", "delGroup(Fail) return=" + arg0 + Log.getStackTraceString(arg3));
					// The failure event uses the group captured before the request, even if the
					// map has changed since.
					EventBus.getDefault().post(
							new DestroyGroupMessage(group.getImGroupId(), group.getGroupName(), 2));
					Logger.info("IM", "delGroup: fail");
				}
			});
			// Status 0 is posted after post() returns, as in delGroupMembers.
			EventBus.getDefault().post(
					new DestroyGroupMessage(group.getImGroupId(), group.getGroupName(), 0));
		}
	}

	/**
	 * 重新获取群详情
	 * 
	 * @param context
	 */
	public static void getGroupInfo(final Context context, final String groupId, final Callback listener) {

		// Unlike the other methods, this one has no read-only check, yet its success handler still
		// writes to the cache and the database.
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("loginId", UserSession.getLoginId());
		jsonObject.addProperty("entCode", UserSession.getEntCode());
		jsonObject.addProperty("imGroupId", groupId);
		RequestParams params = new RequestParams();
		params.put("userImReqStr", jsonObject.toString());
		SOSApplication.getHttpClient().post(context, AppConfig.getGroupInfoUrl(),
				params, new ResponseHandler2() {
					@Override
					public void onSuccess(int arg0, Header[] arg1, String arg2) {
						Logger.info("imgroup", "getGroupInfo " + arg0 + " return=" + arg2);
						if (!TextUtils.isEmpty(arg2)) {
							IMGroup group = new Gson().fromJson(arg2,
									new TypeToken<IMGroup>() {
									}.getType());

							// When the body is empty, or the parsed group is null or has no id,
							// the method returns before the listener is called, so the listener
							// gets neither onSuccess nor onFail.
							if (group == null
									|| TextUtils.isEmpty(group.getImGroupId())) {
								// 防止出现空群的情况
								return;
							}
							
							//为防止后台返回的groupSetting数据为空 自己构造下
							if (group.getGroupSettings() == null) {
								group.setGroupSettings(new GroupSettings(group.getImGroupId()));
							}
							SOSApplication.getInstance().getGroupMap()
									.put(group.getImGroupId(), group);
							// The listener runs after the map is updated but before the database
							// save, and its call does not depend on whether that save succeeds.
							if (listener != null) {
								listener.onSuccess();
							}
							final IMGroup.GroupDao dao = new IMGroup.GroupDao(context);
							boolean saveOrUpdategroup = dao
									.saveOrUpdategroup(group);
							if (saveOrUpdategroup) {
								Logger.info("IM", "getGroupInfo: ");
							}
						}
					}
					
					@Override
					public void onFailure(int arg0, Header[] arg1, String arg2,
							Throwable arg3) {
						Logger.info("imgroup", "getGroupInfo(Fail) return=" + arg0 + Log.getStackTraceString(arg3));
						// onFail is reached only through an HTTP failure, never from a bad or
						// empty success body.
						if (listener != null) {
							listener.onFail();
						}
						Logger.info("IM", "getGroupInfo: fail");
					}
				});
	}
	
	/**
	 * 回调拥有 updateon 字段 的修改设置api的返回结果，来更新GroupSettings表中的updateon
	 *
	 * @param groupId
	 * 			   群组id
	 * @param json
	 * 			   调用修改设置api的返回结果
	 */
	public static void updateGroupSettingTime(Context context, String groupId, String json) {
		// Setting replies arrive here; a body that JsonObject2 cannot parse is logged and ignored,
		// and a body without "updateon" changes nothing. For example, {"updateon":123} stores 123.
		if(!AppConfig.isReadOnlyMode()){
			try {
				JsonObject2 obj = new JsonObject2(json);
				if (obj.has("updateon")) {
					IMGroup group = SOSApplication.getInstance().getGroupMap().get(groupId);
					// A group that is not in the cache is skipped entirely, so its stored settings
					// keep their old updateon.
					if(group != null) {
						// Groups cached by createGroup or getGroupInfo always have settings,
						// because both fill in defaults when the reply has none.
						GroupSettings groupSettings = group.getGroupSettings();

						// 回调后更新groupsetting表的 列 updateon 字段
						groupSettings.setUpdateon(obj.getLong("updateon"));
						final IMGroup.GroupDao dao = new IMGroup.GroupDao(context);
						// Only the settings row is written; the group row itself is left
						// unchanged.
						dao.updateGroupSettings(groupSettings);
					}
				}

			} catch (JsonException e) {
				Logger.error("IM", "updateGroupSettingTime: " + Log.getStackTraceString(e));
			}
		}
	}

	/**
	 * Listener for getGroupInfo: onSuccess fires after the group is cached, and onFail fires only
	 * on an HTTP failure.
	 */
	public interface Callback {
		public void onSuccess();

		public void onFail();
	}

	/**
	 * 会话置顶
	 * 
	 * @param context
	 * @param groupId
	 * 			   群组id
	 * @param state
	 * 			   会话置顶状态 1 置顶 -1 取消置顶
	 */
	public static void setTopGroup(final Context context, final String groupId, int state) {
		// No EventBus message is posted on either outcome; GroupSettings.switchTop has already
		// changed and saved the local state before calling this.
		if(!AppConfig.isReadOnlyMode()){
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("loginId", UserSession.getLoginId());
		jsonObject.addProperty("entCode", UserSession.getEntCode());
		jsonObject.addProperty("imGroupId", groupId);
		// 1 pins the group and -1 unpins it.
		jsonObject.addProperty("state", state);
		RequestParams params = new RequestParams();
		params.put("userImReqStr", jsonObject.toString());
		SOSApplication.getHttpClient().post(context, AppConfig.getTopGroupUrl(), params, new ResponseHandler2() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, String arg2) {
				// The reply is used only for its updateon value.
				updateGroupSettingTime(context, groupId, arg2);
				Logger.info("IM", "setTopGroup success");
				}
				
			@Override
			public void onFailure(int arg0, Header[] arg1, String arg2,
					Throwable arg3) {
				// A failure is only logged; the local setting already changed by the caller is not
				// put back.
				Logger.info("IM", "setTopGroup fail");
			}
				});
		}
	}

	/**
	 * 设置免打扰
	 * 
	 * @param context
	 * @param groupId
	 * 			   群组id
	 * @param state
	 * 			   会话免打扰状态 -1 免打扰 1 取消免打扰
	 */
	public static void setNoDisturbGroup(final Context context, final String groupId, int state) {
		if(!AppConfig.isReadOnlyMode()){
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("loginId", UserSession.getLoginId());
		jsonObject.addProperty("entCode", UserSession.getEntCode());
		jsonObject.addProperty("imGroupId", groupId);
		// The polarity is reversed here: -1 turns do-not-disturb on and 1 turns it off, which is
		// why switchNodisturb maps true to -1.
		jsonObject.addProperty("state", state);
		RequestParams params = new RequestParams();
		params.put("userImReqStr", jsonObject.toString());
		SOSApplication.getHttpClient().post(context, AppConfig.getNoDisturbGroupUrl(), params, new ResponseHandler2() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, String arg2) {
				// As with pinning, a successful reply only refreshes updateon.
				updateGroupSettingTime(context, groupId, arg2);
				Logger.info("IM", "setNoDisturbGroup success");
				}
				
			@Override
			public void onFailure(int arg0, Header[] arg1, String arg2,
					Throwable arg3) {
				Logger.info("IM", "setNoDisturbGroup fail");
			}
				});
		}
	}

	/**
	 * 接收工作助手消息
	 * 
	 * @param context
	 * @param groupId
	 * 			   群组id
	 * @param state
	 * 			   接收工作助手消息状态 1 代表开启， - 1 代表关闭
	 */
	public static void setReceiveWorkState(final Context context, final String groupId, int state) {
		if(!AppConfig.isReadOnlyMode()){
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("loginId", UserSession.getLoginId());
		jsonObject.addProperty("entCode", UserSession.getEntCode());
		jsonObject.addProperty("imGroupId", groupId);
		// 1 turns receiving work-assistant messages on and -1 turns it off.
		jsonObject.addProperty("state", state);
		RequestParams params = new RequestParams();
		params.put("userImReqStr", jsonObject.toString());
		SOSApplication.getHttpClient().post(context, AppConfig.getReceiveWorkStateUrl(),
				params, new ResponseHandler2() {
							@Override
							public void onSuccess(int arg0, Header[] arg1, String arg2) {
							updateGroupSettingTime(context, groupId, arg2);
								Logger.info("IM", "save receive work state success");
							}
						
							@Override
							public void onFailure(int arg0, Header[] arg1, String arg2,
									Throwable arg3) {
								Logger.info("IM", "save receive work state fail");
							}
						});
		}
	}

	/**
	 * 员工发言状态
	 * 
	 * @param context
	 * @param groupId
	 * 			   群组id
	 * @param state
	 * 			   发送消息的状态 1 代表员工可发言 -1 代表员工不可发言
	 */
	public static void setSendWorkState(final Context context, final String groupId, int state) {
		if(!AppConfig.isReadOnlyMode()){
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("loginId", UserSession.getLoginId());
		jsonObject.addProperty("entCode", UserSession.getEntCode());
		jsonObject.addProperty("imGroupId", groupId);
		// 1 lets staff post messages and -1 stops them.
		jsonObject.addProperty("state", state);
		RequestParams params = new RequestParams();
		params.put("userImReqStr", jsonObject.toString());
		SOSApplication.getHttpClient().post(context, AppConfig.getSendWorkStateUrl(),
				params, new ResponseHandler2() {
							@Override
							public void onSuccess(int arg0, Header[] arg1, String arg2) {
							updateGroupSettingTime(context, groupId, arg2);
								Logger.info("IM", "save send work state success");
							}
						
							@Override
							public void onFailure(int arg0, Header[] arg1, String arg2,
									Throwable arg3) {
								Logger.info("IM", "save send work state fail");
							}
						});
		}
	}

	/**
	 * 是否显示群成员名称
	 * 
	 * @param context
	 * @param groupId
	 * 			   群组id
	 * @param state
	 * 			   是否显示群成员名称	1代表开启， 	- 1代表关闭
	 */
	public static void setIsShowGroupMemberName(final Context context, final String groupId, int state) {
		if(!AppConfig.isReadOnlyMode()){
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("loginId", UserSession.getLoginId());
		jsonObject.addProperty("entCode", UserSession.getEntCode());
		jsonObject.addProperty("imGroupId", groupId);
		// 1 shows member names and -1 hides them.
		jsonObject.addProperty("state", state);
		RequestParams params = new RequestParams();
		params.put("userImReqStr", jsonObject.toString());
		SOSApplication.getHttpClient().post(context, AppConfig.getShowMemberNameUrl(),
				params, new ResponseHandler2() {
							@Override
							public void onSuccess(int arg0, Header[] arg1, String arg2) {
							// This call shares the updateon refresh with the other setting calls,
							// and a failure is only logged.
							updateGroupSettingTime(context, groupId, arg2);
								Logger.info("IM", "setIsShowGroupMemberName success");
							}
						
							@Override
							public void onFailure(int arg0, Header[] arg1, String arg2,
									Throwable arg3) {
								Logger.info("IM", "setIsShowGroupMemberName fail");
							}
						});
		}
	}
}
