/*
 * Holds the money figures of one deposit account: balances, interest, credit and balance limits,
 * withdrawal and conversion availability, initial instalment and withholding tax, plus its
 * currencies and rate. Every BigDecimal goes into the Parcel as its string form and comes back
 * through new BigDecimal(String), so null values survive as null, and scale survives too, for
 * example "100.50" keeps two decimals. Currencies travel as nested Parcelables and the interest
 * rate as a nullable Double.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class DepositAccount implements Parcelable {
	private String number;
	private BigDecimal amount;
	private BigDecimal currentAmount;
	/**
	 * The account's own currency. It is also the fallback for creditAmountsCurrency.
	 */
	private Currency currency;
	/**
	 * An optional separate currency for credit amounts. It may be null, in which case
	 * getCreditAmountsCurrency uses currency instead.
	 */
	private Currency creditAmountsCurrency;
	private Double interestRate;
	private String interestRateComment;
	private BigDecimal interestPaid;
	private BigDecimal nextInterestAmount;
	private BigDecimal minimumCreditAmount;
	private BigDecimal maximumCreditAmount;
	private BigDecimal minimumBalance;
	private BigDecimal maximumBalance;
	private BigDecimal availableWithdrawalAmount;
	private BigDecimal availableConversionAmount;
	private BigDecimal initialInstalment;
	private BigDecimal withholdingTax;

	public String getNumber() {
		return number;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public BigDecimal getCurrentAmount() {
		return currentAmount;
	}

	public Currency getCurrency() {
		return currency;
	}

	public Currency getCreditAmountsCurrency() {
		// Prefers creditAmountsCurrency and falls back to the account currency. This gives null
		// only when both are null.
		return creditAmountsCurrency != null ? creditAmountsCurrency : currency;
	}

	public Double getInterestRate() {
		return interestRate;
	}

	public BigDecimal getInterestPaid() {
		return interestPaid;
	}

	public BigDecimal getNextInterestAmount() {
		return nextInterestAmount;
	}

	public BigDecimal getMinimumCreditAmount() {
		return minimumCreditAmount;
	}

	public BigDecimal getMaximumCreditAmount() {
		return maximumCreditAmount;
	}

	public BigDecimal getMaximumBalance() {
		return maximumBalance;
	}

	public BigDecimal getAvailableWithdrawalAmount() {
		return availableWithdrawalAmount;
	}

	public BigDecimal getWithholdingTax() {
		return withholdingTax;
	}

	/**
	 * Reads seventeen values in exactly the order writeToParcel writes them. Each BigDecimal is
	 * read as a string and, unless null, parsed with new BigDecimal. BigDecimal's string form can
	 * use an exponent, such as "1E+3", and parsing gives back the same value and scale. Adding a
	 * field means adding the read here and the write in writeToParcel at the same position.
	 */
	DepositAccount( Parcel in ) {
		number = in.readString();
		String amountStr = in.readString();
		amount = amountStr == null ? null : new BigDecimal( amountStr );
		String currentAmountStr = in.readString();
		currentAmount = currentAmountStr == null ? null : new BigDecimal( currentAmountStr );
		// Each nested Currency is restored with its own CREATOR found through the class loader. A
		// null Currency written by writeParcelable comes back as null.
		currency = in.readParcelable( Currency.class.getClassLoader() );
		creditAmountsCurrency = in.readParcelable( Currency.class.getClassLoader() );
		// readValue keeps a missing interest rate as null instead of turning it into 0.
		interestRate = (Double) in.readValue( Double.class.getClassLoader() );
		interestRateComment = in.readString();
		String interestPaidStr = in.readString();
		interestPaid = interestPaidStr == null ? null : new BigDecimal( interestPaidStr );
		String nextInterestAmountStr = in.readString();
		nextInterestAmount = nextInterestAmountStr == null ? null : new BigDecimal( nextInterestAmountStr );
		String minimumCreditAmountStr = in.readString();
		minimumCreditAmount = minimumCreditAmountStr == null ? null : new BigDecimal( minimumCreditAmountStr );
		String maximumCreditAmountStr = in.readString();
		maximumCreditAmount = maximumCreditAmountStr == null ? null : new BigDecimal( maximumCreditAmountStr );
		String minimumBalanceStr = in.readString();
		minimumBalance = minimumBalanceStr == null ? null : new BigDecimal( minimumBalanceStr );
		String maximumBalanceStr = in.readString();
		maximumBalance = maximumBalanceStr == null ? null : new BigDecimal( maximumBalanceStr );
		String availableWithdrawalAmountStr = in.readString();
		availableWithdrawalAmount = availableWithdrawalAmountStr == null ? null : new BigDecimal(
				availableWithdrawalAmountStr );
		String availableConversionAmountStr = in.readString();
		availableConversionAmount = availableConversionAmountStr == null ? null : new BigDecimal(
				availableConversionAmountStr );
		String initialInstalmentStr = in.readString();
		initialInstalment = initialInstalmentStr == null ? null : new BigDecimal( initialInstalmentStr );
		String withholdingTaxStr = in.readString();
		withholdingTax = withholdingTaxStr == null ? null : new BigDecimal( withholdingTaxStr );
	}

	@Override
	public void writeToParcel( Parcel dest, int flags ) {
		// Writes number, then the two balances, then both currencies, rate and comment, and then
		// the remaining eleven amounts. The constructor depends on this order. Each amount is
		// written as a null string when absent, so the reader can tell a missing amount from zero.
		dest.writeString( number );
		dest.writeString( amount == null ? null : amount.toString() );
		dest.writeString( currentAmount == null ? null : currentAmount.toString() );
		dest.writeParcelable( currency, flags );
		dest.writeParcelable( creditAmountsCurrency, flags );
		dest.writeValue( interestRate );
		dest.writeString( interestRateComment );
		dest.writeString( interestPaid == null ? null : interestPaid.toString() );
		dest.writeString( nextInterestAmount == null ? null : nextInterestAmount.toString() );
		dest.writeString( minimumCreditAmount == null ? null : minimumCreditAmount.toString() );
		dest.writeString( maximumCreditAmount == null ? null : maximumCreditAmount.toString() );
		dest.writeString( minimumBalance == null ? null : minimumBalance.toString() );
		dest.writeString( maximumBalance == null ? null : maximumBalance.toString() );
		dest.writeString( availableWithdrawalAmount == null ? null : availableWithdrawalAmount.toString() );
		dest.writeString( availableConversionAmount == null ? null : availableConversionAmount.toString() );
		dest.writeString( initialInstalment == null ? null : initialInstalment.toString() );
		dest.writeString( withholdingTax == null ? null : withholdingTax.toString() );
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<DepositAccount> CREATOR = new Creator<DepositAccount>() {
		@Override
		public DepositAccount createFromParcel( Parcel in ) {
			return new DepositAccount( in );
		}

		@Override
		public DepositAccount[] newArray( int size ) {
			return new DepositAccount[size];
		}
	};
}
