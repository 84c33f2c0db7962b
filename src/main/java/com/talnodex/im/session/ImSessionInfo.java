package com.talnodex.im.session;

import com.talnodex.dao.PointInfo;

/**
 * The location and photo of an IM check-in (sign) session.
 */
public class ImSessionInfo extends PointInfo {
	private String imagePath;
	private String code;

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getCode() {
		return code;
	}

	public String getPhotoPath() {
		return imagePath;
	}
}
