/*
 * Describes one exchange-rate offer for a currency: buy and sale prices, whether it is cashless,
 * and optional lower and upper amount bounds. It also keeps a human-readable hint built from those
 * values. CurrencyRate.checkParsing calls generateHint for each value after parsing. The hint is
 * parcelled with the other fields, so a rebuilt copy keeps its text without generating it again.
 */
package ru.taltavia.faktura.jur.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.jur.utils.NumberUtils;

public class CourseValue implements Parcelable{
	private String name;
	private String currency;
	private boolean cashless;
	/**
	 * Display text built by generateHint. It stays null until generateHint runs or the value is
	 * read from a Parcel.
	 */
	private String hint;
	private Double buy;
	private Double sale;
	private Double loBoundValue;
	private Double hiBoundValue;

	/**
	 * Starts with the localized cash or non-cash label, then appends an "over" clause for a
	 * positive lower bound and an "up to" clause for a positive upper bound, each followed by the
	 * currency. For example, cashless with loBoundValue 1000 and no hiBoundValue gives the
	 * non_cash text, then the over text, then formatSum(1000) and the currency. A null or zero
	 * bound adds nothing. It needs FakturaApp.getContext() to return a usable Context.
	 */
	protected void generateHint() {
		StringBuilder builder = new StringBuilder();
		Context context = FakturaApp.getContext();

		builder.append( context.getString( isCashless() ? R.string.non_cash : R.string.cash ) );

		if ( loBoundValue != null && loBoundValue > 0 ) {
			builder.append(" ").append( context.getString( R.string.over ) ).append(" ")
					   .append(NumberUtils.formatSum(loBoundValue)).append(" ").append(currency);
		}

		if ( hiBoundValue != null && hiBoundValue > 0 ) {
			builder.append(" ").append( context.getString( R.string.up_to ) ).append(" ")
					   .append(NumberUtils.formatSum(hiBoundValue)).append(" ").append(currency);
		}

		hint = builder.toString();
	}

	public String getCurrency() {
		return currency;
	}

	public String getName(){
		return name;
	}

	public String getHint(){
		return hint;
	}

	public Double getBuy() {
		return buy;
	}

	public Double getSale() {
		return sale;
	}

	public boolean isCashless() {
		return cashless;
	}

	protected CourseValue(Parcel in) {
		name = in.readString();
		currency = in.readString();
		hint = in.readString();
		// readValue with a Double class loader keeps null prices and bounds as null, which a
		// primitive readDouble could not do.
		buy = (Double)in.readValue(Double.class.getClassLoader());
		sale = (Double)in.readValue(Double.class.getClassLoader());
		loBoundValue = (Double)in.readValue(Double.class.getClassLoader());
		hiBoundValue = (Double)in.readValue(Double.class.getClassLoader());
		// cashless is written last as a single byte, 1 for true, and decoded by comparing to 1.
		cashless = (in.readByte() == 1);

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(currency);
		dest.writeString(hint);
		dest.writeValue(buy);
		dest.writeValue(sale);
		dest.writeValue(loBoundValue);
		dest.writeValue(hiBoundValue);
		dest.writeByte((byte) (cashless ? 1 : 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<CourseValue> CREATOR = new Creator<CourseValue>() {
		@Override
		public CourseValue createFromParcel(Parcel in) {
			return new CourseValue(in);
		}

		@Override
		public CourseValue[] newArray(int size) {
			return new CourseValue[size];
		}
	};
}
