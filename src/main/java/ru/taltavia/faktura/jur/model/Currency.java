/*
 * Models a currency by code, with an optional short and full name and a rounding precision, and
 * defines equality that treats RUB and RUR as the same currency. Instances travel as Parcels. Rate
 * and deposit models embed them.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Locale;

import ru.taltavia.faktura.jur.utils.FakturaApp;

public class Currency implements Parcelable {
	public static final String EUR_CODE = "EUR";
	public static final String USD_CODE = "USD";
	public static final String GBP_CODE = "GBP";
	public static final String CHF_CODE = "CHF";
	public static final String KZT_CODE = "KZT";
	public static final String RUR_CODE = "RUR";
	public static final String RUB_CODE = "RUB";
	public static final String UAH_CODE = "UAH";

	/**
	 * A shared rouble instance with two decimals. Only code and roundDecimals are set on it.
	 */
	public static final Currency RUB = new Currency( RUB_CODE, 2 );

	private String shortName;
	private String code;
	private int roundDecimals;
	private String name;

	public Currency( String code, int roundDecimals ) {
		this.code = code;
		this.roundDecimals = roundDecimals;
	}

	protected Currency( Parcel in ) {
		shortName = in.readString();
		code = in.readString();
		name = in.readString();
		roundDecimals = in.readInt();
	}

	@Override
	public void writeToParcel( Parcel dest, int flags ) {
		dest.writeString( shortName );
		dest.writeString( code );
		dest.writeString( name );
		dest.writeInt( roundDecimals );
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Currency> CREATOR = new Creator<Currency>() {
		@Override
		public Currency createFromParcel( Parcel in ) {
			return new Currency( in );
		}

		@Override
		public Currency[] newArray( int size ) {
			return new Currency[size];
		}
	};

	/**
	 * Gives the short name only when FakturaApp.isRu() holds and the code is RUB or RUR. Otherwise
	 * it gives the code, for example "USD".
	 */
	public String getDisplayName() {
		return FakturaApp.isRu() && isRu( code ) ? shortName : code;
	}

	/**
	 * Matches either rouble code while ignoring case, so "rur" and "RUB" both return true. A null
	 * code returns false.
	 */
	public static boolean isRu( String code ) {
		return RUB_CODE.equalsIgnoreCase( code ) || RUR_CODE.equalsIgnoreCase( code );
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the absolute value, so a stored -2 is reported as 2.
	 */
	public int getRoundDecimals() {
		return Math.abs( roundDecimals );
	}

	@Override
	public boolean equals( Object obj ) {
		if ( this == obj ) {
			return true;
		}
		if ( obj == null || !(obj instanceof Currency) || code == null ) {
			return false;
		}
		Currency currency = (Currency) obj;
		return code.equalsIgnoreCase( currency.code ) || isRu(code) && isRu( currency.code );
	}

	@Override
	public int hashCode() {
		// Consistent with equals: case is ignored and RUB and RUR hash alike.
		return code == null || isRu( code ) ? 0 : code.toUpperCase( Locale.ROOT ).hashCode();
	}

	@Override
	public String toString() {
		return !TextUtils.isEmpty( code ) ? (!TextUtils.isEmpty( name )
				? name + " (" + code + ")"
				: code) : "";
	}

	/**
	 * A receiver for a chosen currency. A null argument is allowed.
	 */
	public interface Host {
		void setCurrency( @Nullable Currency currency );
	}
}
