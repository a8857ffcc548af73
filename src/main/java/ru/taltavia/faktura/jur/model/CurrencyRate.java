/*
 * Holds the rates for one currency: an optional central-bank rate (cb) and a list of CourseValue
 * offers. After parsing, the owning CurrencyRates calls checkParsing, which either drops the
 * offers for central-bank data or removes null entries and builds each offer's hint. Reads are
 * bounds-checked and return null instead of throwing.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.List;

public class CurrencyRate implements Parcelable {
	private Currency currency;
	private Double cb;
	private String code;
	private List<CourseValue> values;

	/**
	 * When isCb is true, values becomes null, so getValuesSize reports 0. Otherwise each
	 * remove(null) call deletes one null entry, and the loop repeats until none are left. This has
	 * to happen before generateHint is called on each entry.
	 */
	public void checkParsing( boolean isCb ) {
		if ( isCb ) {
			values = null;
		} else if ( values != null && !values.isEmpty() ) {
			while ( values.remove( null ) ) {
			}
			for ( CourseValue value : values ) {
				value.generateHint();
			}
		}
	}

	public Double getCb() {
		return cb;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Returns the code of the nested Currency, which is separate from the code field. It returns
	 * null when no Currency is set.
	 */
	public String getCurrency() {
		return currency == null ? null : currency.getCode();
	}

	public int getValuesSize() {
		return values == null ? 0 : values.size();
	}

	@Nullable
	public CourseValue getValue( int pos ) {
		// Any pos outside 0 to size-1, or a null or empty list, yields null. For example,
		// getValue(3) on a list of three returns null.
		return values != null && !values.isEmpty() && pos >= 0 && pos < values.size() ? values.get( pos ) : null;
	}

	protected CurrencyRate( Parcel in ) {
		currency = in.readParcelable( Currency.class.getClassLoader() );
		cb = (Double) in.readValue( Double.class.getClassLoader() );
		code = in.readString();
		// A list written as null by writeTypedList is read back as null, not as an empty list.
		values = in.createTypedArrayList( CourseValue.CREATOR );
	}

	@Override
	public void writeToParcel( Parcel dest, int flags ) {
		dest.writeParcelable( currency, flags );
		dest.writeValue( cb );
		dest.writeString( code );
		dest.writeTypedList( values );
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<CurrencyRate> CREATOR = new Creator<CurrencyRate>() {
		@Override
		public CurrencyRate createFromParcel( Parcel in ) {
			return new CurrencyRate( in );
		}

		@Override
		public CurrencyRate[] newArray( int size ) {
			return new CurrencyRate[size];
		}
	};
}
