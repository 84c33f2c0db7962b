/*
 * Immutable event object that holds only the id of one plugin.
 */
package com.talnodex.plugin;

/**
 * 
 * 插件更新id事件
 *
 */
public class PluginIdEvent {
	private final int pluginId;

	public PluginIdEvent(int pluginId) {
		this.pluginId = pluginId;
	}

}
