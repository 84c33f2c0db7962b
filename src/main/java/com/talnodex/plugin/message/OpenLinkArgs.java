package com.talnodex.plugin.message;

import android.text.TextUtils;

/**
 * Arguments of biz.util.openLink: the page to open.
 */
public class OpenLinkArgs extends PluginParam {

	private String url;

	public String getUrl() {
		return url;
	}

	@Override
	public boolean isValid() {
		return !TextUtils.isEmpty(url);
	}
}
