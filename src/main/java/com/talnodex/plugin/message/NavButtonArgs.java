package com.talnodex.plugin.message;

/**
 * Arguments of biz.navigation.setRight: up to two buttons, shown as "text" or as "icon".
 */
public class NavButtonArgs extends PluginParam {

	private String[] texts;
	private String style;

	public String[] getTexts() {
		return texts == null ? new String[0] : texts;
	}

	public String getStyle() {
		return style == null ? "" : style;
	}

	@Override
	public boolean isValid() {
		return true;
	}
}
