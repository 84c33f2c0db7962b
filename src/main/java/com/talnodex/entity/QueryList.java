package com.talnodex.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * A list answer of the server, as parsed for the disk cache.
 */
public class QueryList implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Object> items;

	public List<Object> getItems() {
		return items;
	}

	public void setItems(List<Object> items) {
		this.items = items;
	}

	/** The items by the service name (key) they were read under. */
	private HashMap<String, Object> dataMap = new HashMap<String, Object>();

	public HashMap<String, Object> getDataMap() {
		return dataMap;
	}
}
