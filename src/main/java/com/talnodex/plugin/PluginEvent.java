package com.talnodex.plugin;

/**
 * 
 * 插件更新事件
 *
 */
public class PluginEvent {
	private final String name;
	private final PluginInfo plugin;

	public PluginEvent(String name, PluginInfo plugin) {
		this.name = name;
		this.plugin = plugin.copy();
	}

	public String getName() {
		return name;
	}

	public PluginInfo getPlugin() {
		return plugin;
	}

	/** The same plugin as getPlugin(). */
	public PluginInfo getPluginInfo() {
		return plugin;
	}

	/** The same plugin as getPlugin(). */
	public PluginInfo getData() {
		return plugin;
	}

	/** The event's action ("install", "upgrade", "uninstall"): its name. */
	public String getAction() {
		return name;
	}

}
