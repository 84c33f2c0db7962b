/*
 * Turns one HXMessageBody message record into EMMessage objects through EMMessageBuilder, one
 * message per payload body of a known type. The direction comes from comparing the sender with the
 * current user id, and the chat type from the record's chat_type string. Media bodies get a local
 * path under a per-type directory, and a body whose path resolves outside that directory produces
 * no message. Links from records older than a day are rewritten onto a cloud base. Every message
 * built is marked read before it is returned.
 */
package com.easemob.chatuidemo.roam.model.chat.message;

import android.text.TextUtils;

import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.net.entity.HXMessageBody;
import com.easemob.chatuidemo.roam.model.chat.message.interfaces.MessageAdapterInterface;
import com.easemob.chatuidemo.roam.model.chat.message.interfaces.MessageBuilderInterface;
import com.easemob.chatuidemo.utils.UriPathUtil;
import com.easemob.util.PathUtil;
import com.google.gson.JsonElement;
import com.talnodex.logutil.DebugLog;
import com.talnodex.util.UserSession;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EMMessageAdapter implements MessageAdapterInterface<EMMessage> {

    private static final String TAG = EMMessageAdapter.class.getSimpleName();

    public static final String CHAT_TYPE_GROUPCHAT = "groupchat";
    public static final String CHAT_TYPE_CHAT = "chat";
    public static final String MESSAGE_TYPE_TXT = "txt";
    public static final String MESSAGE_TYPE_IMG = "img";
    public static final String MESSAGE_TYPE_LOC = "loc";
    public static final String MESSAGE_TYPE_AUDIO = "audio";
    public static final String MESSAGE_TYPE_VIDEO = "video";
    public static final String MESSAGE_TYPE_FILE = "file";

    /**
     * Computed once at class load from PathUtil's image path; the media directories below are
     * nested under it, each with a trailing separator.
     */
    public static final String ROOT_PATH = PathUtil.getInstance().getImagePath().getAbsolutePath()+"/";
    public static final String VOICE_PATH = ROOT_PATH+"voice/";
    public static final String IMG_PATH = ROOT_PATH+"image/";
    public static final String FILE_PATH = ROOT_PATH+"file/";
    public static final String VIDEO_PATH = ROOT_PATH+"video/";
    /**
     * Base for rewritten links of records older than a day; the raw file name from the original
     * URL is appended, plus "-thumb" for thumbnails.
     */
    public static final String CLOUD_SERVER_URL_ROOT = "http://oss.example/";


    private HXMessageBody mInfo;

    // 消息构建器
    MessageBuilderInterface<EMMessage> mFactory;

    public EMMessageAdapter(HXMessageBody info) {
        this.mInfo = info;
        this.mFactory = new EMMessageBuilder();
    }


    @Override
    public List<EMMessage> createMsgList() {
        // A null record fails at build time rather than at construction.
        if (mInfo == null) throw new IllegalStateException("EMMessageAdapter构造时传入的HXMessageBody对象不能为空");

        List<EMMessage> results = new ArrayList<EMMessage>();

        String from = mInfo.getFrom();
        String to = mInfo.getTo();
        long timestamp = mInfo.getTimestamp();
        String msgId = mInfo.getMsg_id();
        // Messages whose sender equals the current user id are treated as sent; all others are
        // treated as received.
        int dir = UserSession.getCurrentUserId().equals(from) ? MessageBuilderInterface.DIRECTION_SEND : MessageBuilderInterface.DIRECTION_RECEIVE;

        EMMessage.ChatType type = EMMessage.ChatType.Chat;
        String chatType = mInfo.getChat_type();
        if (CHAT_TYPE_GROUPCHAT.equals(chatType)) {
            type = EMMessage.ChatType.GroupChat;
        } else if (CHAT_TYPE_CHAT.equals(chatType)) {
            type = EMMessage.ChatType.Chat;
        } else {
            // An unrecognised chat type is logged and falls back to a single chat.
            DebugLog.logWithLocation("unknown chat type");
        }
        List<HXMessageBody.Payload.Body> bodies = mInfo.getPayload().getBodies();
        JsonElement ext = mInfo.getPayload().getExt();

        for (HXMessageBody.Payload.Body body : bodies) {
            String msgType = body.getType();
            String filename = body.getFilename();
            //本地路径要除去http://局域网ip/
            String localPath = UriPathUtil.getRawNameFromUrl(body.getUrl());
            int file_length = body.getFile_length();
            int duration = body.getLength();

            //超过有效期的链接改用云盘地址
            String remoteUrl = getValidRemoteUrl(timestamp, body);

            EMMessage msg = null;
            if (MESSAGE_TYPE_TXT.equals(msgType)) {
                String text = body.getMsg();
                msg = mFactory.createTextMsg(dir, from, to, text, ext, type, timestamp, msgId);
            } else if (MESSAGE_TYPE_IMG.equals(msgType)) {
                HXMessageBody.Payload.Body.ImageSize size = body.getSize();
                localPath = IMG_PATH+localPath;

                // For example, a raw name of "../x.jpg" resolves outside the image directory, so
                // the body is logged and skipped with no message.
                if (isInsideDir(new File(IMG_PATH), localPath)) {
                    String remoteThumbPath = getValidThumbUrl(timestamp, body);
                    msg = mFactory.createImageMsg(dir, from, to, filename, localPath, remoteUrl, remoteThumbPath, type, timestamp, msgId, size);
                } else {
                    DebugLog.logWithLocation("invalid file name");
                }
            } else if (MESSAGE_TYPE_LOC.equals(msgType)) {
                String addr = body.getAddr();
                double lng = body.getLng();
                double lat = body.getLat();
                msg = mFactory.createLocationMsg(dir, from, to, addr, lat, lng, type, timestamp, msgId);
            } else if (MESSAGE_TYPE_AUDIO.equals(msgType)) {
                int length = body.getLength();
                localPath = VOICE_PATH+localPath;
                if (isInsideDir(new File(VOICE_PATH), localPath)) {
                    // The body's length is passed to the audio message as its duration.
                    msg = mFactory.createAudioMsg(dir, from, to, remoteUrl, localPath, filename, length, type, timestamp, msgId);
                } else {
                    DebugLog.logWithLocation("invalid file name");
                }
            } else if (MESSAGE_TYPE_VIDEO.equals(msgType)) {
                localPath = VIDEO_PATH+localPath;
                if (isInsideDir(new File(VIDEO_PATH), localPath)) {
                    String remoteThumbPath = getValidThumbUrl(timestamp, body);
                    msg = mFactory.createVideoMsg(dir, from, to, filename, localPath, remoteUrl, remoteThumbPath, duration, file_length, type, timestamp, msgId);
                } else {
                    DebugLog.logWithLocation("invalid file name");
                }
            } else if (MESSAGE_TYPE_FILE.equals(msgType)) {
                File fileDir = PathUtil.getInstance().getFilePath();
                // File messages use the body's filename under PathUtil's file directory, not the
                // name taken from the URL, so the containment check guards that filename.
                localPath = fileDir.getAbsolutePath() + File.separator + filename;
                if (isInsideDir(fileDir, localPath)) {
                    String secret = body.getSecret();
                    msg = mFactory.createFileMsg(dir, from, to, remoteUrl, localPath, filename, msgId, timestamp, type, secret);
                } else {
                    DebugLog.logWithLocation("invalid file name");
                }
            } else {
                DebugLog.logWithLocation("unknown message type");
            }
            // Bodies with an unknown type or a failed path check add nothing; the others keep
            // their payload order.
            if (msg != null) {
                msg.setUnread(false);
                results.add(msg);
            }
        }

        return results;
    }

    private String getValidRemoteUrl(long timestamp, HXMessageBody.Payload.Body body) {
        // A null body gives an empty string. Otherwise the body's URL is kept unless the record is
        // older than a day, in which case the cloud base plus the URL's raw name is used.
        String remoteUrl = "";
        if (body != null) {
            long curTimeMillis = System.currentTimeMillis();
            remoteUrl = body.getUrl();
            final String fileName = UriPathUtil.getRawNameFromUrl(body.getUrl());

            if (isLinkOverdue(timestamp, curTimeMillis)) {
                remoteUrl = CLOUD_SERVER_URL_ROOT + fileName;
            }
        }
        return remoteUrl;
    }

    /**
     * Images use the cloud base plus the image's raw name and "-thumb" when the record is older
     * than a day or has no thumb. Videos switch to the thumb's raw name plus "-thumb" only when
     * older than a day. Other types get an empty string.
     */
    private String getValidThumbUrl(long timestamp, HXMessageBody.Payload.Body body) {
        String remoteUrl = "";

        if (body != null) {
            long curTimeMillis = System.currentTimeMillis();
            remoteUrl = body.getThumb();

            String thumbName = body.getThumb();
            String materialUrl = body.getUrl();
            String type = body.getType();

            thumbName = UriPathUtil.getRawNameFromUrl(thumbName);
            materialUrl = UriPathUtil.getRawNameFromUrl(materialUrl);

            final boolean overdue = isLinkOverdue(timestamp, curTimeMillis);

            if (MESSAGE_TYPE_IMG.equals(type)) {
                if (overdue) {
                    // For example, an image URL whose raw name is "abc" gives the cloud base
                    // followed by "abc-thumb".
                    remoteUrl = CLOUD_SERVER_URL_ROOT + materialUrl + "-thumb";
                } else if (TextUtils.isEmpty(remoteUrl)) {
                    remoteUrl = CLOUD_SERVER_URL_ROOT + materialUrl + "-thumb";
                }
            } else if (MESSAGE_TYPE_VIDEO.equals(type)) {
                if (overdue) {
                    remoteUrl = CLOUD_SERVER_URL_ROOT + thumbName + "-thumb";
                }
            } else {
                remoteUrl = "";
            }
        }
        return remoteUrl;
    }

    private boolean isLinkOverdue(long timestamp, long curTimeMillis) {
        // Strictly more than 86,400,000 ms between the record and now: a record 25 hours old is
        // overdue, one exactly 24 hours old is not, and a timestamp in the future never is.
        return (curTimeMillis-timestamp)>24*60*60*1000;
    }

    private static boolean isInsideDir(File dir, String path) {
        try {
            String base = dir.getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The base gets a trailing separator so a sibling such as "image2/p.jpg" does not
            // match "image". The directory itself also fails, because its canonical path lacks
            // that separator. An IOException from canonicalisation counts as outside.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
