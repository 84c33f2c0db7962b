/*
 * Bundles the link, title, thumbnail and text for a share.
 */
package com.talnodex.plugin.message;

import android.text.TextUtils;

public class ShareParams extends PluginParam {
	//分享链接
	private String url;
	//标题
	private String title;
	//缩略图
	private String image;
	//分享文字
	private String content;

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getImage() {
		return image;
	}

	public String getContent() {
		return content;
	}
	@Override
	public boolean isValid() {
		// Link and title are required; image and content may be null or empty without failing
		// validation.
		if(TextUtils.isEmpty(url)||TextUtils.isEmpty(title)){
			return false;
		}
		return true;
	}
}
