/*
 * Turns the fields of a message fetched from the server into an EMMessage of one of six kinds:
 * text, voice, image, location, video or file. Each create method first calls createMessage to set
 * direction, sender, recipient, chat type, time and message id. It then builds the matching
 * message body, fills in remote URLs, file names and other extras, and adds the body to the
 * message. Exceptions while copying text extensions or image dimensions are printed and do not
 * stop creation, so a message is still returned without those values.
 */
package com.easemob.chatuidemo.roam.model.chat.message;

import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.NormalFileMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VideoMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.chatuidemo.net.entity.HXMessageBody;
import com.easemob.chatuidemo.roam.model.chat.message.interfaces.MessageBuilderInterface;
import com.easemob.chatuidemo.roam.utils.ReflectionUtil;
import com.google.gson.JsonElement;
import com.talnodex.logutil.DebugLog;

import java.io.File;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class EMMessageBuilder implements MessageBuilderInterface<EMMessage> {

    /**
     * Shared first step for every create method: sets the envelope fields, so the body and extras
     * are the only things each kind adds. The message id comes from the caller, which keeps the
     * server's id instead of a newly generated one.
     */
    private EMMessage createMessage(int msgDirection, EMMessage.Type type, String from, String to, EMMessage.ChatType chatType, long timestamp, String msgId) {
        // Only DIRECTION_RECEIVE makes a received message. Any other value, including an
        // unexpected one, makes a sent message.
        EMMessage message = msgDirection == DIRECTION_RECEIVE ? EMMessage.createReceiveMessage(type) : EMMessage.createSendMessage(type);
        message.setFrom(from);
        message.setTo(to);
        message.setChatType(chatType);
        message.setMsgTime(timestamp);
        message.setMsgId(msgId);
        return message;
    }

    @Override
    public EMMessage createTextMsg(int msgDirection, String from, String to, String content, JsonElement ext, EMMessage.ChatType chatType,
                                   long time, String msgId) {
        EMMessage message = createMessage(msgDirection, EMMessage.Type.TXT, from, to, chatType, time, msgId);
        TextMessageBody body = new TextMessageBody(content);
        try {
            // Re-parses the Gson element with org.json so each top-level key can be copied as a
            // message attribute. A null ext throws here; the catch below absorbs it and the text
            // body is still added.
            JSONObject obj = new JSONObject(ext.toString());
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object objChild = obj.get(key);

                // Nested objects and arrays keep their structure. Strings, numbers and booleans
                // are stored as plain attributes of the matching type.
                if (objChild instanceof JSONObject) {
                    message.setAttribute(key, (JSONObject) objChild);
                } else if (objChild instanceof JSONArray) {
                    message.setAttribute(key, (JSONArray) objChild);
                } else if (objChild instanceof String) {
                    message.setAttribute(key, (String) objChild);
                } else if (objChild instanceof Number) {
                    // Every number is stored as an int through intValue, so 2.9 is stored as 2. A
                    // long is also stored as an int.
                    message.setAttribute(key, ((Number) objChild).intValue());
                } else if (objChild instanceof Boolean) {
                    message.setAttribute(key, (boolean) objChild);
                } else {
                    // JSONObject.NULL and any other value type reach this branch. The key is
                    // skipped and only logged.
                    DebugLog.logWithLocation("unknown type");
                }
            }
        } catch (Exception e) {
            // A parse or attribute failure stops copying the remaining keys, but keys copied
            // before the failure stay on the message.
            e.printStackTrace();
        }
        message.addBody(body);
        return message;
    }

    @Override
    public EMMessage createAudioMsg(int msgDirection, String from, String to, String remoteFilePath, String localFilePath, String buddyName,
                                    int length, EMMessage.ChatType chatType, long timestamp, String msgId) {
        EMMessage message = createMessage(msgDirection, EMMessage.Type.VOICE, from, to, chatType, timestamp, msgId);
        // The local file is wrapped as given. The voice length passes straight into the body, and
        // the remote URL is set afterwards so the file can be fetched later.
        VoiceMessageBody body = new VoiceMessageBody(new File(localFilePath), length);
        body.setRemoteUrl(remoteFilePath);
        body.setFileName(buddyName);
        message.addBody(body);
        return message;
    }

    @Override
    public EMMessage createImageMsg(int msgDirection, String from, String to, String displayName, String localImagePath,
                                    String originalRemotePath, String thumbnailRemotePath, EMMessage.ChatType chatType, long timestamp,
                                    String msgId, HXMessageBody.Payload.Body.ImageSize imageSize) {
        EMMessage message = createMessage(msgDirection, EMMessage.Type.IMAGE, from, to, chatType, timestamp, msgId);
        ImageMessageBody body = new ImageMessageBody(new File(localImagePath));
        body.setThumbnailUrl(thumbnailRemotePath);
        body.setFileName(displayName);
        body.setRemoteUrl(originalRemotePath);
        // 图片尺寸没有公开的 setter，只能通过反射写入
        try {
            ReflectionUtil.setField(body,"width",imageSize.getWidth());
            ReflectionUtil.setField(body,"height",imageSize.getHeight());
        } catch (Exception e) {
            e.printStackTrace();
        }
        body.setSendOriginalImage(false);
        message.addBody(body);
        return message;
    }

    @Override
    public EMMessage createLocationMsg(int msgDirection, String from, String to, String address, double latitude, double longitude,
                                       EMMessage.ChatType chatType, long timestamp, String msgId) {
        EMMessage message = createMessage(msgDirection, EMMessage.Type.LOCATION, from, to, chatType, timestamp, msgId);
        LocationMessageBody body = new LocationMessageBody(address, latitude, longitude);
        message.addBody(body);
        return message;
    }

    @Override
    public EMMessage createVideoMsg(int msgDirection, String from, String to, String fileName, String localFilePath, String remoteFilePath,
                                    String thumbnailRemotePath, int duration, int fileLength, EMMessage.ChatType chatType, long timestamp, String msgId) {
        EMMessage message = createMessage(msgDirection, EMMessage.Type.VIDEO, from, to, chatType, timestamp, msgId);
        // The local thumbnail path is derived by suffixing the video path: "/a/v.mp4" gives
        // "/a/v.mp4-thumb". No thumbnail file is created here.
        VideoMessageBody body = new VideoMessageBody(new File(localFilePath), localFilePath+"-thumb", duration, fileLength);
        body.setRemoteUrl(remoteFilePath);
        body.setThumbnailUrl(thumbnailRemotePath);
        body.setFileName(fileName);
        message.addBody(body);
        return message;
    }


    @Override
    public EMMessage createFileMsg(int msgDirection, String from, String to, String fileRemotePath, String fileLocalPath, String filename,
                                   String msgId, long timestamp, EMMessage.ChatType chatType, String secret) {
        EMMessage message = createMessage(msgDirection, EMMessage.Type.FILE, from, to, chatType, timestamp, msgId);
        // The body is built from the file name, but its local URL is then replaced by
        // fileLocalPath. The secret is copied onto the body along with the remote URL.
        NormalFileMessageBody body = new NormalFileMessageBody(new File(filename));
        body.setRemoteUrl(fileRemotePath);
        body.setLocalUrl(fileLocalPath);
        body.setFileName(filename);
        body.setSecret(secret);
        message.addBody(body);
        return message;
    }
}
