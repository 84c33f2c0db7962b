package com.talnodex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.DataCenter.DataModel.WorkEventData;
import com.talnodex.DataCenter.card.EventCardBuilder;
import com.talnodex.im.dao.IMCustomerConversation;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.IMHelper;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.storage.DbHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One post of the work circle, a row of the work_info table. Types "0" and "7" are plain posts
 * whose text is the message; every other type carries a work card whose text (JSON) is the card
 * data. Pictures are kept as one string of urls joined by ";". Likes (type "1") and comments
 * (type "2", replies "3") are kept together in the innerMessage JSON array, each entry with the
 * keys id, login_id, type, comment, createon and, for a reply, areCommentId.
 */
public class IMWorkInfo {

    private static final String TABLE = "work_info";

    private final Context context;
    private String id = "";
    private String userId = "";
    private String type = "";
    private long createon;
    private long updateon;
    private int contentType;
    private String message;
    private String cardText;
    private String nickname;
    private String iconPath;
    private String imagesStr = "";
    private List<String> picPath = new ArrayList<String>();
    private String innerMessageStr = "";
    private List<IMWorkComment> fabulous = new ArrayList<IMWorkComment>();
    private List<IMWorkComment> comment = new ArrayList<IMWorkComment>();
    /** Whether the row was already stored when the post was read from the server. */
    private boolean exist;
    /** Whether the full text is shown (the list folds long text). */
    private boolean details;
    private View llCardTitle;
    private View[] card;

    public IMWorkInfo(Context context) {
        this.context = context;
    }

    private static int cardIcon(String type) {
        if ("1".equals(type)) {
            return R.drawable.icon_card_visit;
        } else if ("2".equals(type)) {
            return R.drawable.icon_card_sign;
        } else if ("3".equals(type)) {
            return R.drawable.icon_card_order;
        } else if ("4".equals(type)) {
            return R.drawable.icon_card_promotion;
        } else if ("5".equals(type)) {
            return R.drawable.icon_card_customer;
        } else if ("6".equals(type)) {
            return R.drawable.icon_card_photo;
        }
        return R.drawable.icon_card_default;
    }

    public String getTypeStr() {
        return IMCustomerConversation.getTypeName(type);
    }

    private boolean isTextPost() {
        return "0".equals(type) || "7".equals(type);
    }

    private boolean hasCard() {
        return !isTextPost() && !TextUtils.isEmpty(cardText);
    }

    // ---- server JSON ----

    public void analyticalMessageInfo(JsonObject2 json) {
        try {
            analyticalMessageInfo(new JSONObject(json.toString()));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /**
     * Reads one post of the server's list (keys id, login_id, type, createon, updateon,
     * content_type, text, images, innerMessage as an array or its text). The author's name and
     * head come from the friends.
     */
    public void analyticalMessageInfo(JSONObject json) {
        id = json.optString("id", "");
        userId = json.optString("login_id", "");
        type = json.optString("type", "");
        createon = json.optLong("createon");
        updateon = json.optLong("updateon");
        contentType = json.optInt("content_type");
        String text = json.isNull("text") ? "" : json.optString("text");
        if (isTextPost()) {
            message = text;
        } else {
            cardText = text;
        }
        setImagesStr(json.isNull("images") ? "" : json.optString("images"));
        Object inner = json.opt("innerMessage");
        setInnerMessageStr(inner == null || inner == JSONObject.NULL ? "" : inner.toString());
        if (IMHelper.isFriend(userId)) {
            nickname = IMHelper.getFriendName(userId);
            iconPath = ImageUrlHelper.getImageUrl(IMHelper.getFriendHeadUrl(userId));
        }
        exist = rowExists();
    }

    /** True when this post was already stored before it was read from the server. */
    public boolean isExist() {
        return exist;
    }

    // ---- database ----

    private DbHelper db() {
        return DbHelper.getInstance(context);
    }

    private boolean rowExists() {
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        Cursor cursor = db().query(TABLE, new String[]{"id"}, "id = ?", new String[]{id}, null, null, null);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /** Writes the whole post to its row, adding the row when there is none. */
    public void saveOrUpdateDb() {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("createon", String.valueOf(createon));
        cv.put("updateon", String.valueOf(updateon));
        cv.put("content_type", String.valueOf(contentType));
        cv.put("login_id", userId);
        cv.put("type", type);
        cv.put("text", isTextPost() ? message : cardText);
        cv.put("images", imagesStr);
        cv.put("innerMessage", innerMessageStr);
        exist = rowExists();
        if (exist) {
            db().update(TABLE, cv, "id = ?", new String[]{id});
        } else {
            db().insert(TABLE, null, cv);
        }
    }

    /** Stores the server's likes and comments of this post (the innerMessage array text). */
    public void saveCommentDb(String data) {
        setInnerMessageStr(data);
        saveCommentDb();
    }

    public void saveCommentDb() {
        ContentValues cv = new ContentValues();
        cv.put("innerMessage", innerMessageStr);
        db().update(TABLE, cv, "id = ?", new String[]{id});
    }

    /** Writes the likes, then the comments, back into innerMessage and stores it. */
    public void updateCommentDb() throws JsonException {
        JSONArray array = new JSONArray();
        try {
            for (IMWorkComment c : fabulous == null ? new ArrayList<IMWorkComment>() : fabulous) {
                array.put(toJson(c));
            }
            for (IMWorkComment c : comment == null ? new ArrayList<IMWorkComment>() : comment) {
                array.put(toJson(c));
            }
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
        innerMessageStr = array.toString();
        saveCommentDb();
    }

    private static JSONObject toJson(IMWorkComment c) throws org.json.JSONException {
        JSONObject o = new JSONObject();
        o.put("id", c.getId());
        o.put("login_id", c.getUserId());
        o.put("type", c.getType());
        o.put("comment", c.getMessage());
        o.put("createon", c.getTime());
        if (!TextUtils.isEmpty(c.getReplyCommentId())) {
            o.put("areCommentId", c.getReplyCommentId());
        }
        return o;
    }

    /** Splits the innerMessage array into likes and comments; text that is no array gives none. */
    public void setInnerMessageStr(String innerMessageStr) {
        this.innerMessageStr = innerMessageStr;
        fabulous = new ArrayList<IMWorkComment>();
        comment = new ArrayList<IMWorkComment>();
        if (TextUtils.isEmpty(innerMessageStr)) {
            return;
        }
        try {
            JSONArray array = new JSONArray(innerMessageStr);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                IMWorkComment c = new IMWorkComment();
                c.setId(o.optString("id"));
                c.setUserId(o.optString("login_id"));
                c.setNickname(IMHelper.getFriendName(c.getUserId()));
                c.setType(o.optString("type"));
                c.setMessage(o.isNull("comment") ? "" : o.optString("comment"));
                c.setTime(o.optLong("createon"));
                c.setReplyCommentId(o.isNull("areCommentId") ? "" : o.optString("areCommentId"));
                if ("1".equals(c.getType())) {
                    fabulous.add(c);
                } else if ("2".equals(c.getType()) || "3".equals(c.getType())) {
                    comment.add(c);
                }
            }
        } catch (org.json.JSONException e) {
            fabulous.clear();
            comment.clear();
        }
    }

    // ---- cards ----

    /** The event of this post, its card text as the data. */
    public WorkEventData toWorkEventData() {
        WorkEventData event = new WorkEventData();
        event.setImWorkId(id);
        event.setUserId(userId);
        event.setTime(createon);
        event.setSubType(type);
        event.setData(cardText);
        return event;
    }

    /** The card of this post for a list row, or null for a plain post or a card text it cannot show. */
    public View getNewCard(LinearLayout parent) {
        if (!hasCard()) {
            return null;
        }
        return EventCardBuilder.createCard(context, null, parent, toWorkEventData());
    }

    /** Builds the short card title (icon and work type) that a list row shows instead of a card. */
    public void analyticalCardTitle() {
        if (!hasCard()) {
            llCardTitle = null;
            return;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int pad = DensityUtil.dip2px(context, 6f);
        layout.setPadding(pad, pad, pad, pad);
        ImageView icon = new ImageView(context);
        icon.setImageResource(cardIcon(type));
        int size = DensityUtil.dip2px(context, 32f);
        layout.addView(icon, new LinearLayout.LayoutParams(size, size));
        TextView title = new TextView(context);
        title.setText(getTypeStr());
        title.setPadding(pad, 0, 0, 0);
        layout.addView(title);
        llCardTitle = layout;
    }

    public View getllCardTitle() {
        return llCardTitle;
    }

    /** Builds the card of this post; a plain post has none. */
    public void analyticalCardView() {
        if (hasCard()) {
            analyticalCardView(toWorkEventData());
        } else {
            card = new View[0];
        }
    }

    /** Builds the full card of the event; a card text no card shows is shown as text. */
    public void analyticalCardView(WorkEventData event) {
        View view = EventCardBuilder.createCard(context, null, new LinearLayout(context), event);
        if (view == null && event != null && !TextUtils.isEmpty(event.getData())) {
            TextView text = new TextView(context);
            text.setText(event.getData());
            view = text;
        }
        card = new View[]{view};
    }

    public View[] getCard() {
        return card;
    }

    // ---- fields ----

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getCreateon() {
        return createon;
    }

    public void setCreateon(long createon) {
        this.createon = createon;
    }

    public long getUpdateon() {
        return updateon;
    }

    public void setUpdateon(long updateon) {
        this.updateon = updateon;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCardText(String cardText) {
        this.cardText = cardText;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    /** The picture urls joined by ";"; server paths become full urls. */
    public void setImagesStr(String imagesStr) {
        this.imagesStr = imagesStr;
        picPath = new ArrayList<String>();
        if (!TextUtils.isEmpty(imagesStr)) {
            for (String path : imagesStr.split(";")) {
                if (!TextUtils.isEmpty(path.trim())) {
                    picPath.add(ImageUrlHelper.getImageUrl(path.trim()));
                }
            }
        }
    }

    public List<String> getPicPath() {
        return picPath;
    }

    public void setPicPath(List<String> picPath) {
        this.picPath = picPath;
        this.imagesStr = TextUtils.join(";", picPath);
    }

    public List<IMWorkComment> getComment() {
        return comment;
    }

    public void setComment(List<IMWorkComment> comment) {
        this.comment = comment;
    }

    public List<IMWorkComment> getFabulous() {
        return fabulous;
    }

    public void setFabulous(List<IMWorkComment> fabulous) {
        this.fabulous = fabulous;
    }

    public boolean isDetails() {
        return details;
    }

    public void setDetails(boolean details) {
        this.details = details;
    }
}
