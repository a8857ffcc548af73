/*
 * Extends Product with deposit contract data: dates, prolongation and interest-payment info, a
 * deposit type, a closed flag and a list of DepositAccount entries. Parcelling chains to Product
 * first, so the parent's fields always come before the deposit's own in the Parcel. The nested
 * DepositType enum has lowercase serialized names for JSON and a case-insensitive lookup used when
 * reading from a Parcel.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Deposit extends Product {

	private String productName;
	private String number;
	private String openDate;
	private String expiryDate;
	private List<DepositAccount> depositAccountsList;
	private String capitalizationPeriod;
	private String creditEnabledPeriodStart;
	private String creditEnabledPeriodEnd;
	private long contractPeriod;
	private int prolongations;
	private String lastProlongationDate;
	private String lastInterestPayDate;
	private String conversionMode;
	private DepositType depositType;
	private boolean closed;
	private String nextInterestPayDate;

	/**
	 * Reports expiryDate as the close date only for a closed deposit. An open deposit returns null
	 * even when expiryDate is set.
	 */
	@Override
	public String getCloseDate() {
		return closed ? expiryDate : null;
	}

	public String getProductName() {
		return productName;
	}

	public String getNumber() {
		return number;
	}

	public String getOpenDate() {
		return openDate;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public List<DepositAccount> getDepositAccountsList() {
		return depositAccountsList;
	}

	public int getProlongations() {
		return prolongations;
	}

	public String getConversionMode() {
		return conversionMode;
	}

	public String getCapitalizationPeriod() {
		return capitalizationPeriod;
	}

	public boolean isClosed() {
		return closed;
	}

	public String getNextInterestPayDate() {
		return nextInterestPayDate;
	}

	public String getLastProlongationDate() {
		return lastProlongationDate;
	}

	public String getLastInterestPayDate() {
		return lastInterestPayDate;
	}

	public String getCreditEnabledPeriodStart() {
		return creditEnabledPeriodStart;
	}

	public String getCreditEnabledPeriodEnd() {
		return creditEnabledPeriodEnd;
	}

	public long getContractPeriod() {
		return contractPeriod;
	}

	/**
	 * super(in) must run first because writeToParcel writes the Product fields before these. After
	 * that, every read mirrors the write order field for field. The account list uses
	 * DepositAccount.CREATOR, so a null list comes back as null.
	 */
	Deposit( Parcel in ) {
		super( in );
		productName = in.readString();
		number = in.readString();
		openDate = in.readString();
		expiryDate = in.readString();
		depositAccountsList = in.createTypedArrayList( DepositAccount.CREATOR );
		capitalizationPeriod = in.readString();
		creditEnabledPeriodStart = in.readString();
		creditEnabledPeriodEnd = in.readString();
		contractPeriod = in.readLong();
		prolongations = in.readInt();
		lastProlongationDate = in.readString();
		lastInterestPayDate = in.readString();
		conversionMode = in.readString();
		// The type is stored as its enum name and looked up again, so an unknown or null name
		// gives a null depositType rather than an exception.
		depositType = DepositType.getByName(in.readString());
		// closed is decoded from a byte, where 1 means true and any other value means false.
		closed = in.readByte() == 1;
		nextInterestPayDate = in.readString();
	}

	@Override
	public void writeToParcel( Parcel dest, int flags ) {
		// The parent's fields are written before the deposit's own. This order must stay in step
		// with the constructor.
		super.writeToParcel( dest, flags );
		dest.writeString( productName );
		dest.writeString( number );
		dest.writeString( openDate );
		dest.writeString( expiryDate );
		dest.writeTypedList( depositAccountsList );
		dest.writeString( capitalizationPeriod );
		dest.writeString( creditEnabledPeriodStart );
		dest.writeString(creditEnabledPeriodEnd);
		dest.writeLong( contractPeriod );
		dest.writeInt( prolongations );
		dest.writeString( lastProlongationDate );
		dest.writeString( lastInterestPayDate );
		dest.writeString( conversionMode );
		// Writes null when there is no type, which getByName turns back into null when reading.
		dest.writeString( depositType != null ? depositType.name() : null );
		dest.writeByte( closed ? (byte) 1 : (byte) 0 );
		dest.writeString( nextInterestPayDate );
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The SerializedName values let Gson map lowercase JSON strings such as "savings" to these
	 * constants.
	 */
	public enum DepositType {
		@SerializedName("checking")CHECKING,
		@SerializedName("savings")SAVINGS,
		@SerializedName("time")TIME;

		@Nullable
		public static DepositType getByName(String name) {
			for (DepositType type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}

			return null;
		}
	}

	public static final Creator<Deposit> CREATOR = new Creator<Deposit>() {
		@Override
		public Deposit createFromParcel( Parcel in ) {
			return new Deposit( in );
		}

		@Override
		public Deposit[] newArray( int size ) {
			return new Deposit[size];
		}
	};
}
