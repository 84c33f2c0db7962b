/*
 * Holds one customer level and carries it in a Parcel. writeToParcel writes name, code, sort
 * letter and initial in that order, and the Parcel constructor reads them back in the same order,
 * so a new field must go in the same place in both.
 */
package com.talnodex.report.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnodex.base.SortLetterProvider;

/**
 * A customer level of the customer reports: its name and code ("-NaN-" for unclassified), with the pinyin sort letter and initial it is ordered by.
 */
public class CustomerLevel implements Parcelable, SortLetterProvider {

	private String name;
	private String code;
	private String sortLetter;
	private char initial;

	public CustomerLevel() {
	}

	protected CustomerLevel(Parcel in) {
		name = in.readString();
		code = in.readString();
		sortLetter = in.readString();
		// The char is written as an int and cast back, so the initial comes back as the same
		// UTF-16 code unit.
		initial = (char) in.readInt();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	@Override
	public String getSortLetter() {
		return sortLetter;
	}

	public void setSortLetter(String sortLetter) {
		this.sortLetter = sortLetter;
	}

	/**
	 * Sets the same field as setSortLetter.
	 */
	public void setSortLetters(String sortLetter) {
		this.sortLetter = sortLetter;
	}

	public void setInitial(char initial) {
		this.initial = initial;
	}

	/**
	 * Sets the same field as setInitial.
	 */
	public void setFirstLetter(char initial) {
		this.initial = initial;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(code);
		dest.writeString(sortLetter);
		dest.writeInt(initial);
	}

	public static final Creator<CustomerLevel> CREATOR = new Creator<CustomerLevel>() {
		@Override
		public CustomerLevel createFromParcel(Parcel in) {
			return new CustomerLevel(in);
		}

		@Override
		public CustomerLevel[] newArray(int size) {
			return new CustomerLevel[size];
		}
	};
}
