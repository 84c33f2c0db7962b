/*
 * Stores a contact as one row in the "im_friend_info" table and as a Parcelable, and Gson fills
 * the same fields from server JSON using the @SerializedName keys. The nested IMFriendDao opens
 * the app database and runs all reads and writes. It turns JSON objects or arrays into friends and
 * saves them, and it loads friends into lists or maps keyed by loginId or userCode. It also saves
 * per-friend FriendSettings rows, keyed by loginId, which setTop changes. deleteFriendById moves a
 * friend between the in-memory maps held by SOSApplication before deleting the row.
 */
package com.talnodex.im.dao;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.easemob.chat.EMContact;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.talnodex.application.SOSApplication;
import com.talnodex.base.SortLetterProvider;
import com.talnodex.config.AppConfig;
import com.talnodex.log.Logger;
import com.talnodex.util.IMHelper;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.storage.DaoConfigFactory;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NotNull;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("serial")
@Table(name = "im_friend_info")
public class IMFriend extends EMContact implements SortLetterProvider, Comparable<IMFriend> {

    /**
     * Rebuilds instances through the private Parcel constructor, which must read fields in exactly
     * the order writeToParcel writes them.
     */
    public static final Parcelable.Creator<IMFriend> CREATOR = new Parcelable.Creator<IMFriend>() {

        @Override
        public IMFriend createFromParcel(Parcel source) {
            return new IMFriend(source);
        }

        @Override
        public IMFriend[] newArray(int size) {
            return new IMFriend[size];
        }
    };
    /**
     * Values stored in isHiddenPhoneNo; getIsHiddenPhoneNo falls back to TEL_NOTHIDE when the
     * field is empty.
     */
    public static final String TEL_HIDE = "1";
    public static final String TEL_NOTHIDE = "0";
    @SerializedName("friend_ids")
    @Column(column = "friendsIds")
    private String friendsIds;
    @Column(column = "groupIds")
    private String groupIds;
    /**
     * Defaults to "1" for a new object; Gson or the database can overwrite it.
     */
    @SerializedName("rank")
    @Column(column = "rank")
    private String rank = "1";
    @SerializedName("isHiddenPhoneNo")
    @Column(column = "isHiddenPhoneNo")
    private String isHiddenPhoneNo = "0";
    /**
     * Primary key used by saveOrUpdate; saveOrUpdateFriend copies it from an existing row so the
     * update replaces that row.
     */
    @Column(column = "id")
    @Id
    private int _id;
    /**
     * Unique lookup key for most DAO queries and map keys, and it may not be null in the table.
     */
    @SerializedName("login_id")
    @Column(column = "loginId")
    @NotNull
    private String loginId;
    @SerializedName("nick_name")
    @Column(column = "name")
    private String name;
    @SerializedName("org_name")
    @Column(column = "department")
    private String department;
    @SerializedName("title")
    @Column(column = "position")
    private String position;
    @SerializedName("email")
    @Column(column = "email")
    private String email;
    @SerializedName("user_image")
    @Column(column = "headUrl")
    private String headUrl;
    @SerializedName("user_image_thumbnal")
    @Column(column = "headThumbnailUrl")
    private String headThumbnailUrl;
    @SerializedName("tel_phone")
    @Column(column = "telephone")
    private String telephone;
    @SerializedName("pin_yin")
    @Column(column = "sortLetter")
    private String sortLetter;
    @SerializedName("user_code")
    @Column(column = "user_code")
    private String userCode;


    public IMFriend() {

    }

    /**
     * The read order must match writeToParcel field for field; adding a field means adding it at
     * the same position in both methods.
     */
    private IMFriend(Parcel source) {
        _id = source.readInt();
        loginId = source.readString();
        name = source.readString();
        department = source.readString();
        position = source.readString();
        email = source.readString();
        headUrl = source.readString();
        headThumbnailUrl = source.readString();
        telephone = source.readString();
        sortLetter = source.readString();
        userCode = source.readString();
        rank = source.readString();
        isHiddenPhoneNo = source.readString();
    }

    /**
     * Keeps username in userCode, not loginId, and sets headUrl to an empty string rather than
     * leaving it null.
     */
    public IMFriend(String username, String nickname) {
        this.userCode = username;
        this.name = nickname;
        this.headUrl = "";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(loginId);
        dest.writeString(name);
        dest.writeString(department);
        dest.writeString(position);
        dest.writeString(email);
        dest.writeString(headUrl);
        dest.writeString(headThumbnailUrl);
        dest.writeString(telephone);
        dest.writeString(sortLetter);
        dest.writeString(userCode);
        dest.writeString(rank);
        dest.writeString(isHiddenPhoneNo);
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    /**
     * Returns "" instead of null, so callers and compareTo can use the result without a null
     * check.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public String getHeadThumbnailUrl() {
        return headThumbnailUrl;
    }

    public void setHeadThumbnailUrl(String headThumbnailUrl) {
        this.headThumbnailUrl = headThumbnailUrl;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    @Override
    public String getSortLetter() {
        return sortLetter;
    }

    public void setSortLetter(String sortLetter) {
        this.sortLetter = sortLetter;
    }

    /**
     * Uppercases sortLetter and returns its first character, e.g. "zhang" gives 'Z'. A null or
     * empty sortLetter gives '#'.
     */
    public char getFirstChar() {
        return TextUtils.isEmpty(sortLetter) ? '#' : sortLetter.toUpperCase().charAt(0);
    }

    public String getUserCode() {
        return userCode;
    }

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        this._id = id;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    /**
     * An empty or null stored value reads as TEL_NOTHIDE ("0").
     */
    public String getIsHiddenPhoneNo() {
        return TextUtils.isEmpty(isHiddenPhoneNo) ? TEL_NOTHIDE : isHiddenPhoneNo;
    }

    public void setIsHiddenPhoneNo(String isHiddenPhoneNo) {
        this.isHiddenPhoneNo = isHiddenPhoneNo;
    }

    @Override
    public String toString() {
        return "IMFriend{" +
                "_id=" + _id +
                ", loginId='" + loginId + '\'' +
                ", sortLetter='" + sortLetter + '\'' +
                ", telephone='" + telephone + '\'' +
                ", userCode='" + userCode + '\'' +
                ", headUrl='" + headUrl + '\'' +
                ", headThumbnailUrl='" + headThumbnailUrl + '\'' +
                ", friendsIds='" + friendsIds + '\'' +
                ", name='" + name + '\'' +
                ", position='" + position + '\'' +
                ", email='" + email + '\'' +
                ", department='" + department + '\'' +
                ", groupIds='" + groupIds + '\'' +
                ", rank=" + rank +
                '}';
    }

    /**
     * 设置朋友置顶
     */
    public void setTop(Context context, boolean is_top) {
        // Reuses the settings found for this loginId; if none exist, it creates a new record for
        // this loginId so the save below inserts it.
        FriendSettings friendSettings = IMHelper.getFriendSettings(getLoginId());
        if (friendSettings == null) {
            friendSettings = new FriendSettings();
            friendSettings.setLoginId(getLoginId());
        }
        // Writes only when the flag actually changes, so repeating the same value keeps the
        // existing top_updateon time.
        if (friendSettings.is_top() != is_top) {
            friendSettings.setIs_top(is_top);
            friendSettings.setTop_updateon(System.currentTimeMillis());
            // Opens a new DAO on the given context for this single write and ignores its success
            // result.
            new IMFriendDao(context).saveOrUpdateFriendSettings(friendSettings);
        }
    }

    /**
     * 按照名称排序
     */
    @Override
    public int compareTo(IMFriend another) {
        // Orders a null argument before this object. Equal non-null names compare as 0, and a null
        // name on this side sorts first. Otherwise it compares the names as strings, where the
        // other side's null name counts as "", so "abc" sorts after it.
        if (another == null) return 1;
        if (name != null && name.equals(another.name)) return 0;
        if (name == null) return -1;
        return name.compareTo(another.getName());
    }

    /**
     * Each instance opens its own DbUtils handle on the database named by AppConfig. Every method
     * catches DbException, logs it in most cases, and reports failure as false, null or an empty
     * map instead of throwing.
     */
    public static class IMFriendDao {

        private static final String TAG = "ImFriendDao";
        private Context mContext;
        private DbUtils mDbUtils;

        public DbUtils getmDbUtils() {
            return mDbUtils;
        }

        public IMFriendDao(Context context) {
            // Keeps the application context rather than the caller's, so a DAO held beyond an
            // Activity does not keep that Activity alive.
            mContext = context.getApplicationContext();
            mDbUtils = DbUtils.create(DaoConfigFactory.createConfig(mContext, AppConfig.getDbName(context)));
        }

        /**
         * Returns the result of saveBindingId, or false when it throws.
         */
        public boolean saveFriend(IMFriend imFriend) {
            boolean flag;
            try {
                flag = mDbUtils.saveBindingId(imFriend);
            } catch (DbException e) {
                flag = false;
                Logger.debug(TAG, "save friend exception: " + Log.getStackTraceString(e));
            }
            return flag;
        }

        /**
         * 根据loginId查询IMFriend 信息.
         */
        public IMFriend getFriendByLoginId(String loginId) {
            // Stays null when no row has this loginId or when the query throws, so callers must
            // check for null.
            IMFriend imFriend = null;
            try {
                Logger.debug("IM", "getFriendByLoginId : " + loginId);
                imFriend = mDbUtils.findFirst(Selector.from(IMFriend.class).where("loginId", "=",
                        loginId));
            } catch (DbException e) {
                Logger.error("IM", "getFriendByLoginId: " + Log.getStackTraceString(e));
            }
            return imFriend;
        }

        /**
         * Queries the "user_code" column, which holds the userCode field. A DbException is
         * swallowed without logging and returns null.
         */
        public IMFriend getFriendByUserCode(String userCode) {
            IMFriend imFriend = null;
            try {
                imFriend = mDbUtils.findFirst(Selector.from(IMFriend.class).where("user_code", "=",
                        userCode));
            } catch (DbException e) {
            }
            return imFriend;
        }

        /**
         * 保存或更新联系人对象.
         */
        public boolean saveOrUpdateFriend(IMFriend imFriend) {
            // Upsert by loginId. If the lookup finds an existing row, its _id is copied onto the
            // incoming object so saveOrUpdate overwrites that row instead of inserting a
            // duplicate. Returns false only when a DbException is thrown.
            boolean flage = true;
            try {
                IMFriend oldInfo = mDbUtils.saveIfNotExist(imFriend, Selector.from(IMFriend.class).where("loginId",
                        "=", imFriend.getLoginId()));
                if (oldInfo != null) {
                    Logger.info("Test", "old user info exist, now to update");
                    imFriend.setId(oldInfo.getId());
                    mDbUtils.saveOrUpdate(imFriend);
                }
            } catch (DbException e) {
                flage = false;
                Logger.debug("Test", "saveOrUpdate: " + Log.getStackTraceString(e));
            }
            return flage;
        }

        /**
         * 保存或则更新用户设置
         */
        public boolean saveOrUpdateFriendSettings(FriendSettings friendSettings) {
            boolean flage = true;
            try {
                // A null argument writes nothing and still returns true. Otherwise it follows the
                // same copy-the-_id pattern as saveOrUpdateFriend, matching on loginId.
                if (friendSettings != null) {
                    FriendSettings settings = mDbUtils.saveIfNotExist(friendSettings, Selector.from(FriendSettings.class).where("loginId", "=",
                            friendSettings.getLoginId()));
                    if (settings != null) {
                        friendSettings.set_id(settings.get_id());
                        mDbUtils.saveOrUpdate(friendSettings);
                    }
                }
            } catch (DbException e) {
                flage = false;
                Logger.debug("IMFriend", "saveOrUpdateFriendSettings: " + Log.getStackTraceString(e));
            }
            return flage;
        }

        /**
         * 获取所有联系人.
         */
        public Map<String, IMFriend> getAllFriendToMap() {
            // ConcurrentHashMap rejects null keys, which is why friends without a loginId are
            // skipped below. If two rows share a loginId, the later one in the list wins. A failed
            // query returns an empty map.
            Map<String, IMFriend> friendsMap = new ConcurrentHashMap<String, IMFriend>();
            try {
                List<IMFriend> list = mDbUtils.findAll(IMFriend.class);
                if (list != null) {
                    for (IMFriend friend : list) {
                        if (friend.getLoginId() != null) {
                            friendsMap.put(friend.getLoginId(), friend);
                        }
                    }
                }
            } catch (DbException e) {
                Logger.debug("IM", "getAllFriendToMap: " + Log.getStackTraceString(e));
            }
            return friendsMap;
        }

        /**
         * 所有的userCode好友
         */
        public Map<String, IMFriend> getAllUserCodeFriendMap() {
            // A plain HashMap accepts a null userCode as a key. Rows that share a userCode
            // collapse to the last one read.
            Map<String, IMFriend> friendsMap = new HashMap<String, IMFriend>();
            try {
                List<IMFriend> list = mDbUtils.findAll(IMFriend.class);
                if (list != null) {
                    for (IMFriend friend : list) {
                        friendsMap.put(friend.getUserCode(), friend);
                    }
                }
            } catch (DbException e) {
                Logger.debug("IM", "getAllUserCodeFriendMap: " + Log.getStackTraceString(e));
            }
            return friendsMap;
        }


        /**
         * 所有的朋友设置项
         */
        public Map<String, FriendSettings> getAllFriendSettingsToMap() {
            Map<String, FriendSettings> friendSettingsMap = new HashMap<String, FriendSettings>();
            try {
                List<FriendSettings> list = mDbUtils.findAll(FriendSettings.class);
                if (list != null) {
                    for (FriendSettings friendSettings : list) {
                        friendSettingsMap.put(friendSettings.getLoginId(), friendSettings);
                    }
                }
            } catch (DbException e) {
                Logger.debug("Test", "getAllFriendSettingsToMap: " + Log.getStackTraceString(e));
            }
            return friendSettingsMap;
        }

        /**
         * Unlike the map methods, this returns null when the query throws, so callers cannot treat
         * the result as always non-null.
         */
        public List<IMFriend> getAllFriends() {
            List<IMFriend> list = null;
            try {
                list = mDbUtils.findAll(IMFriend.class);
            } catch (DbException e) {
                Logger.debug("Test", "getAllFriendToMap: " + Log.getStackTraceString(e));
            }
            return list;
        }

        /**
         * 保存本地联系人列表.
         */
        public boolean saveAll(List<IMFriend> list) {
            // Passes the list straight to DbUtils.saveAll, which inserts rows. There is no loginId
            // matching here, unlike saveOrUpdateFriend.
            boolean flage = true;
            try {
                mDbUtils.saveAll(list);
            } catch (DbException e) {
                flage = false;
                Logger.debug("Test", "saveAll: " + Log.getStackTraceString(e));
            }
            return flage;
        }

        /**
         * 根据json转换为好友信息。
         */
        private IMFriend json2Friend(JsonObject2 jsonObj) {
            // Goes through the JsonObject2 text form so Gson can fill fields by their
            // @SerializedName keys. Keys without a matching field are ignored, and missing keys
            // leave field defaults such as rank "1".
            Type type = new TypeToken<IMFriend>() {
            }.getType();
            Gson gson = new Gson();
            return gson.fromJson(jsonObj.toString(), type);
        }

        /**
         * json数据转换为IMFriend对象.
         *
         * @return 返回对应好友, 否则返回null;
         */
        public IMFriend saveFriendJson(JsonObject2 jsonObj) {
            // The friend is returned even when saveOrUpdateFriend fails, because its boolean
            // result is ignored.
            IMFriend friend = json2Friend(jsonObj);
            if (friend != null) {
                saveOrUpdateFriend(friend);
            }
            return friend;
        }

        /**
         * json数据转换为IMFriend对象.
         *
         * @return 返回转换成功的IMFriend, 以loginId为键;
         */
        public Map<String, IMFriend> saveFriendJson(JsonArray array) {
            // Collects valid entries first and then saves them together with one saveAll call.
            Map<String, IMFriend> friends = new ConcurrentHashMap<String, IMFriend>();
            try {
                List<IMFriend> friendList = new ArrayList<IMFriend>();
                for (int i = 0; i < array.length(); i++) {
                    IMFriend friend = json2Friend((JsonObject2) array.get(i));
                    // Entries without a loginId are neither saved nor returned, which keeps the
                    // ConcurrentHashMap free of null keys.
                    if (friend != null && friend.getLoginId() != null) {
                        friendList.add(friend);
                        friends.put(friend.getLoginId(), friend);
                    }
                }
                // The saveAll result is ignored, so the returned map can list friends that were
                // not stored. A JsonException thrown while reading the array skips saveAll
                // entirely and returns only the entries parsed so far.
                saveAll(friendList);
            } catch (JsonException e) {
                Logger.info("IM", "save friend cause: " + Log.getStackTraceString(e));
            }
            return friends;
        }

        public boolean updateHeadUrl(IMFriend friend, String url) {
            boolean flage = true;
            try {
                // The object gets the new URL before the database write, so after a DbException it
                // differs from the stored row.
                friend.setHeadUrl(url);
                // Updates only the headUrl column of rows whose loginId matches, leaving every
                // other stored field as it is.
                mDbUtils.update(friend, WhereBuilder.b("loginId", "=", friend.getLoginId()), "headUrl");
            } catch (DbException e) {
                flage = false;
                Logger.debug("IM", "deleteAllFriends: " + Log.getStackTraceString(e));
            }
            return flage;
        }

        public boolean deleteAllFriends() {
            boolean flage = true;
            try {
                // Passes no condition, so the delete targets every IMFriend row. FriendSettings
                // rows are left in place.
                mDbUtils.delete(IMFriend.class, null);
            } catch (DbException e) {
                flage = false;
                Logger.debug("IM", "deleteAllFriends: " + Log.getStackTraceString(e));
            }
            return flage;
        }

        /**
         * 根据好友id(loginId) 删除本地存储的好友信息 并把好员工添加到好友选择中
         */
        public boolean deleteFriendById(String id) {
            // Updates the SOSApplication caches first. The friend is removed from the userCode and
            // loginId maps and added to the temp map (keyed by loginId) and the deleted map (keyed
            // by userCode). If the id is not cached, only the database delete runs.
            IMFriend deleted = SOSApplication.getInstance().getAllFriends().get(id);
            if (deleted != null) {
                SOSApplication.getInstance().getUserCodeFriends().remove(deleted.getUserCode());
                SOSApplication.getInstance().getAllFriends().remove(id);
                SOSApplication.getInstance().getTempFriends().put(id, deleted);
                SOSApplication.getInstance().getDeletedFriends().put(deleted.getUserCode(), deleted);
            }
            boolean flage = true;
            try {
                // Runs even when the cache held nothing. A DbException returns false, but the
                // cache changes above stay in place.
                mDbUtils.delete(IMFriend.class, WhereBuilder.b("loginId", "=", id));
            } catch (DbException e) {
                flage = false;
            }
            return flage;
        }

    }

}
