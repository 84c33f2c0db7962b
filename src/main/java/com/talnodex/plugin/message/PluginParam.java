package com.talnodex.plugin.message;

/**
 * Arguments of a call from a plugin page, read from the call's JSON with Gson.
 */
public abstract class PluginParam {

	/** Whether the page sent what the call needs. */
	public abstract boolean isValid();
}
