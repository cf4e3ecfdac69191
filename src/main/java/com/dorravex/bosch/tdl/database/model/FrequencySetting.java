/*
 * Name/value pair that describes a preset frequency. Preset stores it as JSON through Gson, and it
 * can also travel between Android components as a Parcelable. writeToParcel and the private Parcel
 * constructor must handle the fields in the same order: name, then value.
 */
package com.dorravex.bosch.tdl.database.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FrequencySetting implements Parcelable {
	
	private String name;
	private String value;
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	

	public String getName() {
		return name;
	}
	
	public String getValue() {
		return value;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This order must match the private constructor, which reads name first and value second.
		out.writeString(name);
		out.writeString(value);
	}
	
	/**
	 * Android looks up this static CREATOR field to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<FrequencySetting> CREATOR = new Parcelable.Creator<FrequencySetting>() {

		@Override
		public FrequencySetting createFromParcel(Parcel source) {
			return new FrequencySetting(source);
		}

		@Override
		public FrequencySetting[] newArray(int size) {
			return new FrequencySetting[size];
		}
	};

	/**
	 * The no-argument constructor creates an empty instance for Gson or for callers to fill with
	 * setters.
	 */
	public FrequencySetting() {
	}
	
	private FrequencySetting(Parcel in) {
		name = in.readString();
		value = in.readString();
	}
}
