/*
 * Wraps the full list of CurrencyRate entries together with a flag telling whether they are
 * central-bank rates. checkParsing must run after deserialization: it stores the flag, removes
 * null rates and passes the flag down to each rate, which in turn cleans its own offers.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.List;

public class CurrencyRates implements Parcelable {
	private boolean isCb;
	private List<CurrencyRate> rates;

	/**
	 * Stores the flag even when the list is null or empty. The loop removes one null per remove
	 * call until none remain, and only then visits each rate.
	 */
	public void checkParsing( boolean isCb ) {
		this.isCb = isCb;
		if ( rates != null && !rates.isEmpty() ) {
			while ( rates.remove( null ) ) {
			}
			for ( CurrencyRate rate : rates ) {
				rate.checkParsing( isCb );
			}
		}
	}

	public boolean isCb() {
		return isCb;
	}

	public int getSize() {
		return rates == null ? 0 : rates.size();
	}

	public boolean isEmpty() {
		return rates == null || rates.isEmpty();
	}

	@Nullable
	public CurrencyRate getValue( int pos ) {
		// Returns null for a null or empty list or for any pos outside 0 to size-1.
		return rates != null && !rates.isEmpty() && pos >= 0 && pos < rates.size() ? rates.get( pos ) : null;
	}

	protected CurrencyRates( Parcel in ) {
		// The flag is parcelled as one byte, 1 meaning true, and must be read before the list to
		// match the write order.
		isCb = in.readByte() == 1;
		rates = in.createTypedArrayList( CurrencyRate.CREATOR );
	}

	@Override
	public void writeToParcel( Parcel dest, int flags ) {
		dest.writeByte( isCb ? (byte) 1 : (byte) 0 );
		dest.writeTypedList( rates );
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<CurrencyRates> CREATOR = new Creator<CurrencyRates>() {
		@Override
		public CurrencyRates createFromParcel( Parcel in ) {
			return new CurrencyRates( in );
		}

		@Override
		public CurrencyRates[] newArray( int size ) {
			return new CurrencyRates[size];
		}
	};
}
