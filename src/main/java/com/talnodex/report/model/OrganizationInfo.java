/*
 * Carries the report tree as two lists of Organization, groups and their members, in one Parcel.
 * Each list is written with writeTypedList and read back with readTypedList, organizations first
 * and child organizations second.
 */
package com.talnodex.report.model;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;

/**
 * The report service's organisation tree: the groups and, under them, all members.
 */
public class OrganizationInfo implements Parcelable {

	/**
	 * Both lists start empty, so a new instance returns empty lists until the setters replace
	 * them.
	 */
	private ArrayList<Organization> organizations = new ArrayList<Organization>();
	private ArrayList<Organization> childOrganizations = new ArrayList<Organization>();

	public OrganizationInfo() {
	}

	protected OrganizationInfo(Parcel in) {
		// readTypedList fills the lists created at the field declarations. The read order must
		// match the write order in writeToParcel.
		in.readTypedList(organizations, Organization.CREATOR);
		in.readTypedList(childOrganizations, Organization.CREATOR);
	}

	public ArrayList<Organization> getOrganizations() {
		return organizations;
	}

	public void setOrganizations(ArrayList<Organization> organizations) {
		this.organizations = organizations;
	}

	public ArrayList<Organization> getChildOrganizations() {
		return childOrganizations;
	}

	public void setChildOrganizations(ArrayList<Organization> childOrganizations) {
		this.childOrganizations = childOrganizations;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(organizations);
		dest.writeTypedList(childOrganizations);
	}

	public static final Creator<OrganizationInfo> CREATOR = new Creator<OrganizationInfo>() {
		@Override
		public OrganizationInfo createFromParcel(Parcel in) {
			return new OrganizationInfo(in);
		}

		@Override
		public OrganizationInfo[] newArray(int size) {
			return new OrganizationInfo[size];
		}
	};
}
