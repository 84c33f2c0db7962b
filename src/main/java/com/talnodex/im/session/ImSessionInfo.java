package com.talnodex.im.session;

/**
 * The location and photo of an IM check-in (sign) session.
 */
public class ImSessionInfo {
	private String locationType;
	private String address;
	private double latitude;
	private double longitude;
	private String imagePath;
	private String code;

	public String getLocationType() {
		return locationType;
	}

	public void setLocationType(String locationType) {
		this.locationType = locationType;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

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
