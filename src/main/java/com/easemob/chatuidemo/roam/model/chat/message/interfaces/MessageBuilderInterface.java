package com.easemob.chatuidemo.roam.model.chat.message.interfaces;

import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.net.entity.HXMessageBody;
import com.google.gson.JsonElement;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Builds one Entity per message kind; every factory takes direction, message id, sender, receiver,
 * chat type and creation time.
 */
public interface MessageBuilderInterface<Entity> {

     /**
      * Source-only marker for direction parameters; the values are DIRECTION_SEND and
      * DIRECTION_RECEIVE below.
      */
     @Retention(RetentionPolicy.SOURCE)
    public @interface MessageBuilderDirection {}

    public static final int DIRECTION_SEND = 0;//发送
    public static final int DIRECTION_RECEIVE = 1;//接收


    public Entity createTextMsg(@MessageBuilderDirection int direction, String msgId, String fromId, String toId, JsonElement content, EMMessage.ChatType chatType, long createTime, String extension);

    public Entity createImageMsg(@MessageBuilderDirection int direction, String msgId, String fromId, String toId, String url, String thumbUrl, String localThumb, EMMessage.ChatType chatType, long createTime, String extension, HXMessageBody.Payload.Body.ImageSize size);

    public Entity createVideoMsg(@MessageBuilderDirection int direction, String msgId, String fromId, String toId, String url, String thumbUrl, String type,  int duration, int fileSize, EMMessage.ChatType chatType, long createTime, String extension);

    /**
     * Location messages take an address where the other factories take extension.
     */
    public Entity createLocationMsg(@MessageBuilderDirection int direction, String msgId, String fromId, String toId, double latitude, double longitude, EMMessage.ChatType chatType, long createTime, String address);

    public Entity createAudioMsg(@MessageBuilderDirection int direction, String msgId, String fromId, String toId, String url, String type, int duration, EMMessage.ChatType chatType, long createTime, String extension);

    /**
     * Parameter order differs here: createTime comes before chatType, and fileSize is a String
     * rather than an int.
     */
    public Entity createFileMsg(@MessageBuilderDirection int direction, String msgId, String fromId, String toId, String url, String fileName, String fileSize, long createTime, EMMessage.ChatType chatType, String extension);

}
