package com.talnodex.plugin.message;

/**
 * Arguments of biz.contact.choose: whether several contacts may be chosen, and the screen title.
 */
public class ContactChooseArgs extends PluginParam {

	private boolean multiple;
	private String title;

	public boolean getMultiple() {
		return multiple;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public boolean isValid() {
		return true;
	}
}
