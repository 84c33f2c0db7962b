package com.talnodex.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The customer figures of one organisation (department or employee) in a customer report: its
 * count (new customers, or visits), its total (all customers, or visited customers), its member
 * count and its per-level counts (items, in the order they were last set: the report's level order).
 * The report screens read the same figures under several names: count = visit count = new count,
 * total count = customer count = amount, member count = sub count, isEmployee = type, name = title.
 */
public class CustomerStat {

	private String code;
	private String name;
	/** "0" a department, "1" an employee. */
	private String isEmployee;
	private int count;
	private int totalCount;
	private int memberCount;
	private List<CustomerStatItem> items = new ArrayList<CustomerStatItem>();

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return name;
	}

	public void setIsEmployee(String isEmployee) {
		this.isEmployee = isEmployee;
	}

	public String getType() {
		return isEmployee;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getNewCount() {
		return count;
	}

	public int getTotal() {
		return count;
	}

	public int getVisitCount() {
		return count;
	}

	public void setVisitCount(int visitCount) {
		this.count = visitCount;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getCustomerCount() {
		return totalCount;
	}

	public void setCustomerCount(int customerCount) {
		this.totalCount = customerCount;
	}

	public int getAmount() {
		return totalCount;
	}

	public void setAmount(int amount) {
		this.totalCount = amount;
	}

	public int getMemberCount() {
		return memberCount;
	}

	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}

	public int getSubCount() {
		return memberCount;
	}

	public List<CustomerStatItem> getItems() {
		return items;
	}

	public List<CustomerStatItem> getLevelItems() {
		return items;
	}

	public List<CustomerStatItem> getLevelStats() {
		return items;
	}

	/** Replaces the per-level counts; null clears them. */
	public void setItems(List<CustomerStatItem> items) {
		this.items = items == null ? new ArrayList<CustomerStatItem>() : items;
	}

	/** A copy of the per-level counts. */
	public List<CustomerStatItem> getLevelData() {
		List<CustomerStatItem> copy = new ArrayList<CustomerStatItem>();
		for (CustomerStatItem item : items) {
			copy.add(new CustomerStatItem(item.getName(), item.getCount()));
		}
		return copy;
	}

	public void setLevelData(List<CustomerStatItem> levelData) {
		setItems(levelData);
	}

	/** The count of the level, 0 if it has none. */
	public int getLevelValue(String level) {
		CustomerStatItem item = find(level);
		return item == null ? 0 : item.getCount();
	}

	public void setLevelValue(String level, int value) {
		items.remove(find(level));
		items.add(new CustomerStatItem(level, value));
	}

	public int getLevelCount(String level) {
		return getLevelValue(level);
	}

	public void setLevelCount(String level, int count) {
		setLevelValue(level, count);
	}

	/** Adds value to the count of the level. */
	public void addLevelValue(String level, int value) {
		setLevelValue(level, getLevelValue(level) + value);
	}

	public void addLevelCount(String level, int count) {
		addLevelValue(level, count);
	}

	public void addItem(String level, int count) {
		addLevelValue(level, count);
	}

	private CustomerStatItem find(String level) {
		for (CustomerStatItem item : items) {
			if (level == null ? item.getName() == null : level.equals(item.getName())) {
				return item;
			}
		}
		return null;
	}

	/** The count of one customer level. */
	public static class LevelStat {
		String name;
		int count;

		public LevelStat(String name, int count) {
			this.name = name;
			this.count = count;
		}

		public String getName() {
			return name;
		}

		public int getCount() {
			return count;
		}
	}

	/** The count of one customer level, as the pie and the tree read it. */
	public static class CustomerStatItem extends LevelStat {

		public CustomerStatItem(String name, int count) {
			super(name, count);
		}

		public String getLevel() {
			return name;
		}

		public int getNum() {
			return count;
		}

		public int getValue() {
			return count;
		}
	}
}
