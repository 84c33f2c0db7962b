/*
 * Pairs one work item's name with its count, both fixed at construction. count is a boxed Integer
 * and can be null.
 */
package com.talnodex.entity;

/**
 * The count of one work item.
 */
public class WorkCount implements java.io.Serializable {

	private String name;
	private Integer count;

	public WorkCount(String name, Integer count) {
		this.name = name;
		this.count = count;
	}

	public String getName() {
		return name;
	}

	public Integer getCount() {
		return count;
	}
}
