/*
 * Declares a factory for chat messages of a caller-chosen entity type, with one method for each
 * kind: text, image, video, location, audio and file. Each method takes a direction flag, a
 * sender, a receiver, content for that kind, the EMMessage chat type, a time and a message id, and
 * returns the built entity.
 */
package com.easemob.chatuidemo.roam.model.chat.message.interfaces;

import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.net.entity.HXMessageBody;
import com.google.gson.JsonElement;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface MessageBuilderInterface<Entity> {

     /**
      * Source-only marker for direction parameters; the values are DIRECTION_SEND and
      * DIRECTION_RECEIVE below.
      */
     @Retention(RetentionPolicy.SOURCE)
    public @interface MessageBuilderDirection {}

    /**
     * Directions are plain ints, and the source-only annotation only marks the parameters meant to
     * take these two values, so nothing checks them at runtime.
     */
    public static final int DIRECTION_SEND = 0;//发送
    public static final int DIRECTION_RECEIVE = 1;//接收


    /**
     * Only the text builder takes an extra JSON element, and it calls its time parameter time
     * rather than timestamp.
     */
    public Entity createTextMsg(@MessageBuilderDirection int msgDirection, String from, String to, String content, JsonElement ext, EMMessage.ChatType chatType, long time, String msgId);

    /**
     * Image messages carry a local path plus separate remote paths for the original and the
     * thumbnail, and the image size comes from the network message body entity.
     */
    public Entity createImageMsg(@MessageBuilderDirection int msgDirection, String from, String to, String displayName, String localImagePath, String originalRemotePath, String thumbnailRemotePath, EMMessage.ChatType chatType, long timestamp, String msgId, HXMessageBody.Payload.Body.ImageSize imageSize);

    /**
     * Video lists the local path before the remote one; duration and fileLength are ints, so both
     * are limited to the int range.
     */
    public Entity createVideoMsg(@MessageBuilderDirection int msgDirection, String from, String to, String fileName, String localFilePath, String remoteFilePath, String thumbnailRemotePath,  int duration, int fileLength, EMMessage.ChatType chatType, long timestamp, String msgId);

    /**
     * Location messages take an address and a point (latitude, longitude) after the receiver.
     */
    public Entity createLocationMsg(@MessageBuilderDirection int msgDirection, String from, String to, String address, double latitude, double longitude, EMMessage.ChatType chatType, long timestamp, String msgId);

    /**
     * Audio lists the remote path before the local one, as the file builder does, which is the
     * reverse of video.
     */
    public Entity createAudioMsg(@MessageBuilderDirection int msgDirection, String from, String to, String remoteFilePath, String localFilePath, String buddyName, int length, EMMessage.ChatType chatType, long timestamp, String msgId);

    /**
     * Parameter order differs here: msgId and timestamp come before chatType, and secret comes
     * last.
     */
    public Entity createFileMsg(@MessageBuilderDirection int msgDirection, String from, String to, String fileRemotePath, String fileLocalPath, String filename, String msgId, long timestamp, EMMessage.ChatType chatType, String secret);

}
