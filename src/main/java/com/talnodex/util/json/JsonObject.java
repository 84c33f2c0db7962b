package com.talnodex.util.json;

/**
 * A JSON object under the name some screens use; everything is {@link JsonObject2}'s.
 */
public class JsonObject extends JsonObject2 {

	public JsonObject() {
		super();
	}

	public JsonObject(String text) {
		super(text);
	}
}
