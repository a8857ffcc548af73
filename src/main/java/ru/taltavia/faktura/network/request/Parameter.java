/*
 * Carries one name/value pair of a request. Pairs are compared by value and cross a Parcel in
 * name-then-value order.
 */
package ru.taltavia.faktura.network.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Параметр запроса: имя и значение.
 */
final class Parameter implements Parcelable {

	final String name;
	final String value;

	Parameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	private Parameter(Parcel in) {
		name = in.readString();
		value = in.readString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Parameter))
			return false;
		Parameter p = (Parameter) o;
		// Null-safe per field: two parameters with null names and equal values are equal.
		return (name == null ? p.name == null : name.equals(p.name))
				&& (value == null ? p.value == null : value.equals(p.value));
	}

	@Override
	public int hashCode() {
		// Combines both field hashes, with null counting as 0; for example, a null name and a null
		// value give 0.
		return 31 * (name == null ? 0 : name.hashCode()) + (value == null ? 0 : value.hashCode());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the order the Parcel constructor reads.
		dest.writeString(name);
		dest.writeString(value);
	}

	static final Creator<Parameter> CREATOR = new Creator<Parameter>() {
		@Override
		public Parameter createFromParcel(Parcel in) {
			return new Parameter(in);
		}

		@Override
		public Parameter[] newArray(int size) {
			return new Parameter[size];
		}
	};
}
