/*
 * Response of the add-conversation call; its payload is kept as an untyped Gson JsonElement.
 */
package com.easemob.chatuidemo.net.entity;

import com.google.gson.JsonElement;

public class AddConversationResult extends BaseStandartResult<JsonElement> {
}
