package com.talnodex.entity;

/**
 * One row of a search result list: a section header or a hit, with its name, the name with the
 * match marked, a detail line (plain and marked), an icon url and the object found.
 */
public class SearchResult2 {

	private int type;
	private String name;
	private CharSequence nameSpan;
	private String detailText;
	private CharSequence detailSpan;
	private String iconUrl;
	private Object data;

	public SearchResult2(int type, String name) {
		this.type = type;
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public void setNameSpan(CharSequence nameSpan) {
		this.nameSpan = nameSpan;
	}

	/** The name with the match marked, or null. */
	public CharSequence getDisplayName() {
		return nameSpan;
	}

	public void setDetailText(String detailText) {
		this.detailText = detailText;
	}

	public String getDescription() {
		return detailText;
	}

	public void setDetailSpan(CharSequence detailSpan) {
		this.detailSpan = detailSpan;
	}

	/** The detail line with the match marked, or null. */
	public CharSequence getMatchedDescription() {
		return detailSpan;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getImageUrl() {
		return iconUrl;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
