/*
 * Filters a collection of chat friends down to those whose user code appears among known
 * organization codes, given either as map keys or as a list, and logs the input and output sizes.
 */
package com.talnodex.exreport.dao;

import com.talnodex.log.Logger;
import com.talnodex.im.dao.IMFriend;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 提供从本地数据过滤好友方法
 * 
 */
public class OrganizationUtil {
	/**
	 * 根据组织架构从公司同事列表取得系统用户
	 * @param originFriends 全部公司同事列表
	 * @param codeToEmployeeMap 组织架构中编码到员工的映射
	 * @return 系统用户
	 */
	public static ArrayList<IMFriend> filterFriendsByMap(Collection<IMFriend> originFriends, Map<String, Organization> codeToEmployeeMap) {
		ArrayList<IMFriend> ret = new ArrayList<IMFriend>();
		Logger.log("OrganizationUtil", "originFriends size=" + originFriends.size());
		Logger.log("OrganizationUtil", "codeToEmployeeMap size=" + codeToEmployeeMap.size());
		// Input order is kept and duplicate friends stay, while friends with a null user code are
		// skipped. For codes A, null, B, A checked against keys {A}, both A friends are returned.
		for (IMFriend friend : originFriends) {
			String userCode = friend.getUserCode();
			if (userCode != null && codeToEmployeeMap.containsKey(userCode)) {
				ret.add(friend);
			}
		}
		Logger.log("OrganizationUtil", "ret size=" + ret.size());
		return ret;
	}

	/**
	 * 根据组织架构从公司同事列表取得系统用户
	 * @param originFriends 全部公司同事列表
	 * @param codeList 组织架构中取得的code集
	 * @return 系统用户
	 */
	public static ArrayList<IMFriend> filterFriendsByCodes(
			Collection<IMFriend> originFriends, List<String> codeList) {
		ArrayList<IMFriend> ret = new ArrayList<IMFriend>();
		Logger.log("OrganizationUtil", "originFriends size=" + originFriends.size());
		Logger.log("OrganizationUtil", "codeList size=" + codeList.size());
		for (IMFriend friend : originFriends) {
			String userCode = friend.getUserCode();
			// List.contains scans the whole list for every friend, so cost grows with friends
			// times codes; the map version looks each code up by key instead.
			if (userCode != null && codeList.contains(userCode)) {
				ret.add(friend);
			}
		}
		Logger.log("OrganizationUtil", "ret size=" + ret.size());
		return ret;
	}
	
}
