package com.talnodex.plugin;

/**
 * The plugin list answer of the server (read with Gson): whether it succeeded, what to do
 * ("install", "uninstall" or "list") and the plugins concerned.
 */
public class PluginListResponse {

	private boolean success;
	private String operation;
	private PluginInfo[] plugins;

	public boolean isSuccess() {
		return success;
	}

	public String getOperation() {
		return operation;
	}

	public PluginInfo[] getPlugins() {
		return plugins;
	}
}
