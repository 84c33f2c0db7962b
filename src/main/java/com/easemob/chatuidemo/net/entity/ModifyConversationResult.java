/*
 * Response of the modify-conversation call; its payload is kept as an untyped Gson JsonElement.
 */
package com.easemob.chatuidemo.net.entity;

import com.google.gson.JsonElement;

public class ModifyConversationResult extends BaseStandartResult<JsonElement> {
}
