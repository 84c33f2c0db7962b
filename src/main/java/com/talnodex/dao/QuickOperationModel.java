/*
 * Plain mutable holder for one quick-operation entry, with getters and setters and no behaviour.
 * Which fields are filled depends on whether the entry is a plugin.
 */
package com.talnodex.dao;

/**
 * One entry of the quick operations: a configured module item (modulesId = its group, moduleId = the item) or an installed plugin (modulesId = the plugin id).
 */
public class QuickOperationModel {
	/**
	 * Identity key of the entry. Nothing here derives or checks it, so whoever builds the entry
	 * must set it.
	 */
	private String identityId;
	private String name;
	/**
	 * The icon is held as an int, next to pluginIconUrl, which holds an icon address as text. This
	 * class does not choose between them.
	 */
	private int icon;
	private String pluginIconUrl;
	/**
	 * Defaults to false, so an entry counts as a configured module item until setPlugin(true) is
	 * called.
	 */
	private boolean plugin;
	private String modulesId;
	private String moduleId;
	/**
	 * Name used for usage tracking, stored exactly as given.
	 */
	private String userTrackName;

	public String getIdentityId() {
		return identityId;
	}

	public void setIdentityId(String identityId) {
		this.identityId = identityId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public String getPluginIconUrl() {
		return pluginIconUrl;
	}

	public void setPluginIconUrl(String pluginIconUrl) {
		this.pluginIconUrl = pluginIconUrl;
	}

	public boolean isPlugin() {
		return plugin;
	}

	public void setPlugin(boolean plugin) {
		this.plugin = plugin;
	}

	public String getModulesId() {
		return modulesId;
	}

	public void setModulesId(String modulesId) {
		this.modulesId = modulesId;
	}

	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public String getUserTrackName() {
		return userTrackName;
	}

	public void setUserTrackName(String userTrackName) {
		this.userTrackName = userTrackName;
	}
}
