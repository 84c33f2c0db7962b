package com.talnodex.dao;

/**
 * A photo tile of a photo grid: its path and upload state (0 not uploaded, 1 uploaded/uploading).
 */
public class PicInfo {
	private String path;
	private int state;
	private String position;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public PicInfo() {
	}

	public PicInfo(String path) {
		this.path = path;
	}

	public PicInfo(String path, String position) {
		this.path = path;
		this.position = position;
	}
}
