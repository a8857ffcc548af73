/*
 * Parcelable pair of a request key and its value. Equality and hash code use both strings, so
 * equal pairs collapse in sets and map keys.
 */
package ru.taltavia.faktura.jur.model.forms;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class FieldToServer implements Parcelable {
	private String reqKey;
	private String value;
	
	/**
	 * Both strings must be non-null because equals and hashCode call methods on them.
	 */
	public FieldToServer(@NonNull String reqKey, @NonNull String value) {
		this.reqKey = reqKey;
		this.value = value;
	}
	
	public String getReqKey() {
		return reqKey;
	}
	
	public String getValue() {
		return value;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(reqKey);
		dest.writeString(value);
	}
	
	/**
	 * Reads the two strings in the order writeToParcel wrote them.
	 */
	protected FieldToServer(Parcel in) {
		this.reqKey = in.readString();
		this.value = in.readString();
	}
	
	public static final Creator<FieldToServer> CREATOR = new Creator<FieldToServer>() {
		@Override
		public FieldToServer createFromParcel(Parcel source) {
			return new FieldToServer(source);
		}
		
		@Override
		public FieldToServer[] newArray(int size) {
			return new FieldToServer[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		FieldToServer that = (FieldToServer) o;
		
		return reqKey.equals(that.reqKey) && value.equals(that.value);
	}
	
	@Override
	public int hashCode() {
		// Combines the two hashes as 31 * hash(reqKey) + hash(value), matching the fields equals
		// compares.
		int result = reqKey.hashCode();
		result = 31 * result + value.hashCode();
		return result;
	}
}
