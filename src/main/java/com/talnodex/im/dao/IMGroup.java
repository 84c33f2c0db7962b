/*
 * Models one IM work group as a database row that Gson also fills from server JSON, with a nested
 * GroupDao that stores it. Members are kept as two comma-separated strings of login ids, which
 * getMemberIdsSet merges without repeats; the count, the joined list and the friend lookups all
 * build on that set. A group without a name of its own borrows its members' names from the
 * application's friend map, and that display name feeds the sort letter and the index character.
 * GroupDao keeps each group's settings in a separate table keyed by the group id and attaches them
 * to every group it reads back.
 */
package com.talnodex.im.dao;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.talnodex.application.SOSApplication;
import com.talnodex.base.SortLetterProvider;
import com.talnodex.config.AppConfig;
import com.talnodex.log.Logger;
import com.talnodex.util.CharacterParser;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.storage.DaoConfigFactory;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An IM work group: its id, name, image, members (fixed and added ones), owners and settings.
 * Read from the server's JSON with Gson and kept in the database by {@link GroupDao}.
 * Type 0 is a group that users made; other types are the enterprise's default groups.
 */
@Table(name = "im_group_info")
public class IMGroup implements SortLetterProvider {

	/**
	 * The server supplies the id and it is the primary key, so saveOrUpdate matches rows on it.
	 * Gson accepts any of the listed spellings of the key.
	 */
	@Id
	@NoAutoIncrement
	@Column(column = "imGroupId")
	@SerializedName(value = "im_group_id", alternate = {"im_group_Id", "imGroupId"})
	private String imGroupId;

	@Column(column = "groupName")
	@SerializedName(value = "group_name", alternate = {"groupName"})
	private String groupName;

	@Column(column = "desc")
	@SerializedName("desc")
	private String desc;

	@Column(column = "groupImage")
	@SerializedName(value = "group_image", alternate = {"groupImage"})
	private String groupImage;

	/** The fixed members' login ids, comma separated. */
	@Column(column = "members")
	@SerializedName("members")
	private String members;

	/** The login ids of members added by hand, comma separated. */
	@Column(column = "nonFixedMembers")
	@SerializedName(value = "non_fixed_members", alternate = {"nonFixedMembers"})
	private String nonFixedMembers;

	/**
	 * A plain int column. Only the value 0 is tested, by isDefaultGroup.
	 */
	@Column(column = "type")
	@SerializedName("type")
	private int type;

	@Column(column = "createon")
	@SerializedName("createon")
	private long createon;

	@Column(column = "updateon")
	@SerializedName("updateon")
	private long updateon;

	/** Not stored: the owners come with the server's group data. */
	@SerializedName(value = "owner", alternate = {"ownerList"})
	private List<IMGroupInfo> ownerList;

	/** Stored in its own table and joined by {@link GroupDao}. */
	@SerializedName(value = "groupSetting", alternate = {"groupSettings"})
	private GroupSettings groupSettings;

	public IMGroup() {
	}

	public String getImGroupId() {
		return imGroupId;
	}

	public String getIm_group_Id() {
		return imGroupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroup_name() {
		return groupName;
	}

	public void setGroup_name(String groupName) {
		this.groupName = groupName;
	}

	/** The group's name, or the members' names when it has none of its own. */
	public String getName() {
		// Null and "" both take the fallback, so getName never returns null: with no named member
		// friends, getDefaultName gives groupName or "", and here that is "".
		return TextUtils.isEmpty(groupName) ? getDefaultName() : groupName;
	}

	public String getDesc() {
		return desc;
	}

	public String getGroupImage() {
		return groupImage;
	}

	public String getMembers() {
		return members;
	}

	public void setMembers(String members) {
		this.members = members;
	}

	public String getNonFixedMembers() {
		return nonFixedMembers;
	}

	public void setNonFixedMembers(String nonFixedMembers) {
		this.nonFixedMembers = nonFixedMembers;
	}

	public String getNon_fixed_members() {
		return nonFixedMembers;
	}

	public void setNon_fixed_members(String nonFixedMembers) {
		this.nonFixedMembers = nonFixedMembers;
	}

	public int getType() {
		return type;
	}

	public boolean isDefaultGroup() {
		return type != 0;
	}

	public long getCreateon() {
		return createon;
	}

	public void setUpdateon(long updateon) {
		this.updateon = updateon;
	}

	public List<IMGroupInfo> getOwnerList() {
		return ownerList;
	}

	public GroupSettings getGroupSettings() {
		return groupSettings;
	}

	public void setGroupSettings(GroupSettings groupSettings) {
		this.groupSettings = groupSettings;
	}

	/** The login ids of all members (fixed ones first), without repeats. */
	public Set<String> getMemberIdsSet() {
		// LinkedHashSet drops repeats and keeps first-seen order: members "a, b" with
		// nonFixedMembers "b,c" gives [a, b, c].
		Set<String> ids = new LinkedHashSet<String>();
		for (String list : new String[]{members, nonFixedMembers}) {
			if (list == null) {
				continue;
			}
			// Each piece is trimmed, and empty pieces from ",," or a trailing comma are skipped.
			for (String id : list.split(",")) {
				if (!TextUtils.isEmpty(id.trim())) {
					ids.add(id.trim());
				}
			}
		}
		return ids;
	}

	/** All members' login ids, comma separated. */
	public String getAllMembers() {
		// The result is normalized, with no spaces and no repeats: " a,b ,a" becomes "a,b".
		return TextUtils.join(",", getMemberIdsSet());
	}

	public int getMemberCount() {
		// Both strings are parsed again on every call; nothing is cached.
		return getMemberIdsSet().size();
	}

	/** The members that are known friends. */
	public Set<IMFriend> getMemberSet() {
		Set<IMFriend> set = new LinkedHashSet<IMFriend>();
		// Ids missing from the friend map are left out, so this set can be smaller than
		// getMemberCount. A null map gives an empty set.
		Map<String, IMFriend> friends = SOSApplication.getInstance().getFriendMap();
		if (friends != null) {
			for (String id : getMemberIdsSet()) {
				IMFriend friend = friends.get(id);
				if (friend != null) {
					set.add(friend);
				}
			}
		}
		return set;
	}

	/** The members' names joined with "、", for a group without a name of its own. */
	public String getDefaultName() {
		List<String> names = new ArrayList<String>();
		for (IMFriend friend : getMemberSet()) {
			if (!TextUtils.isEmpty(friend.getName())) {
				names.add(friend.getName());
			}
		}
		// When no member friend has a name, this falls back to groupName, with null turned into
		// "".
		return names.isEmpty() ? (groupName == null ? "" : groupName) : TextUtils.join("、", names);
	}

	@Override
	public String getSortLetter() {
		String name = getName();
		// The letters come from CharacterParser.getSelling applied to the display name. An empty
		// name or a null result gives "".
		String pinyin = TextUtils.isEmpty(name) ? "" : CharacterParser.getInstance().getSelling(name);
		return pinyin == null ? "" : pinyin;
	}

	public char getFirstChar() {
		String letter = getSortLetter();
		char c = TextUtils.isEmpty(letter) ? '#' : letter.toUpperCase().charAt(0);
		// Only A to Z is kept after upper-casing: "abc" gives 'A', while "1x" or an empty letter
		// gives '#'.
		return c >= 'A' && c <= 'Z' ? c : '#';
	}

	/** Stores groups and their settings. */
	public static class GroupDao {

		private static final String TAG = "IMGroupDao";
		private DbUtils mDbUtils;

		public GroupDao(Context context) {
			// The application context is used when there is one, so the DbUtils does not hold on
			// to the caller's context.
			Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			mDbUtils = DbUtils.create(DaoConfigFactory.createConfig(appContext, AppConfig.getDbName(appContext)));
		}

		/**
		 * The group row is written before its settings. updateGroupSettings catches and logs its
		 * own DbException, so once the group row is saved this returns true whatever happens to
		 * the settings.
		 */
		public boolean saveOrUpdategroup(IMGroup group) {
			try {
				mDbUtils.saveOrUpdate(group);
				if (group.getGroupSettings() != null) {
					updateGroupSettings(group.getGroupSettings());
				}
				return true;
			} catch (DbException e) {
				Logger.info(TAG, "saveOrUpdate group: " + Log.getStackTraceString(e));
				return false;
			}
		}

		/** Saves the group only when it is already stored. */
		public boolean updateIfExist(IMGroup group) {
			// The group is read once to test that it exists. A null group or an id with no stored
			// row returns false and nothing is written.
			if (group == null || getgroupByLoginId(group.getImGroupId()) == null) {
				return false;
			}
			return saveOrUpdategroup(group);
		}

		/** The stored group with this id (with its settings), or null. */
		public IMGroup getgroupByLoginId(String groupId) {
			try {
				// imGroupId is the primary key, so at most one row matches.
				IMGroup group = mDbUtils.findFirst(Selector.from(IMGroup.class).where("imGroupId", "=", groupId));
				if (group != null) {
					// The settings are null when none are stored for this group.
					group.setGroupSettings(findSettings(groupId));
				}
				return group;
			} catch (DbException e) {
				Logger.info(TAG, "find group: " + Log.getStackTraceString(e));
				return null;
			}
		}

		public Map<String, IMGroup> getAllgroupToMap() {
			// ConcurrentHashMap rejects null keys, which is why rows with a null id are skipped
			// below.
			Map<String, IMGroup> map = new ConcurrentHashMap<String, IMGroup>();
			try {
				List<IMGroup> list = mDbUtils.findAll(IMGroup.class);
				if (list != null) {
					for (IMGroup group : list) {
						if (group.getImGroupId() != null) {
							// This runs one settings query for each group.
							group.setGroupSettings(findSettings(group.getImGroupId()));
							map.put(group.getImGroupId(), group);
						}
					}
				}
			} catch (DbException e) {
				// findSettings can throw partway through the loop, so the returned map may be
				// partly filled or empty.
				Logger.info(TAG, "find groups: " + Log.getStackTraceString(e));
			}
			return map;
		}

		public boolean deleteGroup(String groupId) {
			try {
				mDbUtils.delete(IMGroup.class, WhereBuilder.b("imGroupId", "=", groupId));
				// The two tables name the key column differently: imGroupId for groups and
				// im_group_id for settings.
				mDbUtils.delete(GroupSettings.class, WhereBuilder.b("im_group_id", "=", groupId));
				return true;
			} catch (DbException e) {
				Logger.info(TAG, "delete group: " + Log.getStackTraceString(e));
				return false;
			}
		}

		/** Removes every stored group. */
		public boolean deleteAllGroups() {
			try {
				// A null WhereBuilder clears every row of im_group_info. The settings table is not
				// touched here.
				mDbUtils.delete(IMGroup.class, null);
				return true;
			} catch (DbException e) {
				Logger.info(TAG, "delete groups: " + Log.getStackTraceString(e));
				return false;
			}
		}

		/** Stores the settings, replacing those already stored for the same group. */
		public boolean updateGroupSettings(GroupSettings settings) {
			try {
				// The existing row's id is copied so that saveOrUpdate updates that row and does
				// not add a second settings row for the same group.
				GroupSettings old = findSettings(settings.getImGroupId());
				if (old != null) {
					settings.setId(old.getId());
					mDbUtils.saveOrUpdate(settings);
				} else {
					// xUtils' saveBindingId inserts the row and writes the generated id back into
					// the object.
					mDbUtils.saveBindingId(settings);
				}
				return true;
			} catch (DbException e) {
				Logger.info(TAG, "save group settings: " + Log.getStackTraceString(e));
				return false;
			}
		}

		/**
		 * This passes DbException on, so each public caller decides how to log it and what to
		 * return.
		 */
		private GroupSettings findSettings(String groupId) throws DbException {
			return mDbUtils.findFirst(Selector.from(GroupSettings.class).where("im_group_id", "=", groupId));
		}

		public Map<String, IMGroup> saveGroupJsonArray(JSONArray array) {
			// Both overloads turn the array back into text and let Gson parse it into IMGroup
			// objects.
			return saveGroupJson(array.toString());
		}

		public Map<String, IMGroup> saveGroupJsonArray(JsonArray array) {
			return saveGroupJson(array.toString());
		}

		/** Parses a JSON array of groups, stores each and returns them by id. */
		private Map<String, IMGroup> saveGroupJson(String json) {
			Map<String, IMGroup> map = new ConcurrentHashMap<String, IMGroup>();
			// Malformed text makes Gson throw JsonSyntaxException, which this method does not
			// catch.
			List<IMGroup> groups = new Gson().fromJson(json, new TypeToken<List<IMGroup>>() {
			}.getType());
			if (groups != null) {
				for (IMGroup group : groups) {
					// Null entries and entries without an id are skipped: they cannot be keyed in
					// the map or stored by primary key.
					if (group == null || group.getImGroupId() == null) {
						continue;
					}
					if (group.getGroupSettings() == null) {
						// A default settings object built from the id is supplied, so every saved
						// group gets a settings row.
						group.setGroupSettings(new GroupSettings(group.getImGroupId()));
					}
					// The save result is not checked, so a group is returned in the map even if
					// storing it failed.
					saveOrUpdategroup(group);
					map.put(group.getImGroupId(), group);
				}
			}
			return map;
		}
	}
}
