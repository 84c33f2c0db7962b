package com.easemob.chatuidemo.net.entity;

import com.google.gson.JsonElement;

/**
 * Reply to a delete-message request; the payload is kept raw.
 */
public class DeleteMessageResult extends BaseStandartResult<JsonElement> {
}
