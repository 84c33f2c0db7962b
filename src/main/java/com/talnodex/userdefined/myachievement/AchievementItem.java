package com.talnodex.userdefined.myachievement;

/**
 * One achievement (a row of v40_achievement_info) shown as a tile; module id -1 marks an empty filler tile.
 */
public class AchievementItem {

	private int moduleId;
	private String title;
	private String description;
	private int counts;
	private String unit;

	public int getModuleId() {
		return moduleId;
	}

	public void setModuleId(int moduleId) {
		this.moduleId = moduleId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getCounts() {
		return counts;
	}

	public void setCounts(int counts) {
		this.counts = counts;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
}
