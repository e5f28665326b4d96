/*
 * Pairs a CrnInfo with one language and a UI expanded flag, for display lists built by
 * CrnInfoVec.getCrnViewInfoVec. Equality, hashing and ordering use the project and then the
 * language; the expanded flag is left out. Instances travel through Parcel with the CrnInfo nested
 * as a Parcelable.
 */
package de.dalbeto.android.cisrun;

import android.os.Parcel;
import android.os.Parcelable;

public class CrnViewInfo implements Comparable<CrnViewInfo>, Parcelable {

	// Static fields
	public static final Parcelable.Creator<CrnViewInfo> CREATOR = new Parcelable.Creator<CrnViewInfo>() {
		@Override
		public CrnViewInfo createFromParcel(Parcel in) {
			return new CrnViewInfo(in);
		}

		@Override
		public CrnViewInfo[] newArray(int it) {
			return null;
		}
	};

	// Member fields
	private CrnInfo _crnInfo;
	private String _language = "";

	private boolean _expanded = false;

	public CrnInfo getCrnInfo() {
		return _crnInfo;
	}

	public CrnViewInfo(Parcel in) {
		// Uses CrnInfo's class loader so the nested Parcelable can be recreated.
		_crnInfo = in.readParcelable(CrnInfo.class.getClassLoader());
		_language = in.readString();
		_expanded = in.readByte() != 0;
	}

	public String getLanguage() {
		// A null language is treated as "" here, so equals, hashCode and compareTo behave the same
		// for null and empty values.
		return _language == null ? "" : _language;
	}

	public void setLanguage(String language) {
		this._language = language;
	}

	public boolean getExpanded() {
		return _expanded;
	}

	public void setExpanded(boolean expanded) {
		_expanded = expanded;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof CrnViewInfo))
			return false;

		CrnViewInfo it = ((CrnViewInfo) o);

		return getCrnInfo().equals(it.getCrnInfo()) && getLanguage().equals(it.getLanguage());
	}
	
	
	@Override
	public int hashCode() {
		int h = getCrnInfo().hashCode();
		h = h * 31 + getLanguage().hashCode();
		return h;
	}
	
	@Override
	public int compareTo(CrnViewInfo another) {
		int cmp = getCrnInfo().compareTo(another.getCrnInfo());
		if (cmp == 0)
			cmp = getLanguage().compareTo(another.getLanguage());
		return cmp;
	}

	public CrnViewInfo(CrnInfo crninfo, String language) {
		_crnInfo = crninfo;
		_language = language;
	}

	public CrnViewInfo(CrnViewInfo crninfo) {
		// Shares the same CrnInfo object rather than copying it, so changes to the project's
		// progress or updating state show in both.
		_crnInfo = crninfo._crnInfo;
		_language = crninfo._language;
		_expanded = crninfo._expanded;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(_crnInfo, flags);
		dest.writeString(_language);
		dest.writeInt(_expanded?1:0);
	}
}
