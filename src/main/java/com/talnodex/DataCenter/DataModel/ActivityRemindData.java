package com.talnodex.DataCenter.DataModel;

/**
 * A remind card for a plugin activity: header, content, picture and the plugin it opens.
 */
public class ActivityRemindData extends RemindData {

	private String header;
	private String content;
	private String imgUrl;
	private int pluginId;

	public String getHeader() {
		return header;
	}

	public String getContent() {
		return content;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public int getPluginId() {
		return pluginId;
	}
}
