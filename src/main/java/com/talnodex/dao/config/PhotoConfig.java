/*
 * Describes one photo category by three text fields and collects, in a list the object creates and
 * owns, the paths of the photos taken for it. addPath appends and allows duplicates, while
 * clearPath empties the list. getPathList returns the live list, so edits a caller makes through
 * it skip removePath's bounds check.
 */
package com.talnodex.dao.config;

import java.util.ArrayList;
import java.util.List;

public class PhotoConfig {

	private String typeName;
	private String category;
	private String poiInfo;
	// Photos taken for this category, in the order they were added.
	private List<String> pathList = new ArrayList<String>();

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getPoiInfo() {
		return poiInfo;
	}

	public void setPoiInfo(String poiInfo) {
		this.poiInfo = poiInfo;
	}

	public List<String> getPathList() {
		return pathList;
	}

	public void addPath(String path) {
		pathList.add(path);
	}

	/**
	 * An index below 0 or at or past the list size is ignored silently instead of throwing.
	 */
	public void removePath(int index) {
		if (index >= 0 && index < pathList.size()) {
			pathList.remove(index);
		}
	}

	public void clearPath() {
		pathList.clear();
	}
}
