/*
 * Holds the budget-payment details of a payment (payer type, budget and region codes, reason, tax
 * period, document number and date, payment type, UIN and code) and moves them between Android
 * components as a Parcel. Every field is a String. Nothing in this class changes a field, so
 * values are fixed once an instance exists.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Budget implements Parcelable{

	private String payerType;
	private String budgetCode;
	private String regionCode;
	private String paymentReason;
	private String taxPeriod;
	private String docNumber;
	private String docDate;
	private String paymentType;
	private String UIN;
	private String code;

	public String getPayerType(){
		return payerType;
	}

	public String getBudgetCode(){
		return budgetCode;
	}

	public String getRegionCode(){
		return regionCode;
	}

	public String getPaymentReason(){
		return paymentReason;
	}

	public String getTaxPeriod(){
		return taxPeriod;
	}

	public String getDocNumber(){
		return docNumber;
	}

	public String getDocDate(){
		return docDate;
	}

	public String getPaymentType(){
		return paymentType;
	}

	public String getUIN(){
		return UIN;
	}

	public String getCode(){
		return code;
	}

	/**
	 * Rebuilds an instance from a Parcel written by writeToParcel. The ten reads must follow the
	 * exact order of the ten writes, because Parcel strings carry no field names. Swapping two
	 * lines here would silently put, for example, the region code into budgetCode.
	 */
	protected Budget(Parcel in) {
		payerType = in.readString();
		budgetCode = in.readString();
		regionCode = in.readString();
		paymentReason = in.readString();
		taxPeriod = in.readString();
		docNumber = in.readString();
		docDate= in.readString();
		paymentType = in.readString();
		UIN = in.readString();
		code = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(payerType);
		dest.writeString(budgetCode);
		dest.writeString(regionCode);
		dest.writeString(paymentReason);
		dest.writeString(taxPeriod);
		dest.writeString(docNumber);
		dest.writeString(docDate);
		dest.writeString(paymentType);
		dest.writeString(UIN);
		dest.writeString(code);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The Parcelable contract needs this static field, which lets the framework rebuild instances
	 * and arrays of them.
	 */
	public static final Creator<Budget> CREATOR = new Creator<Budget>() {
		@Override
		public Budget createFromParcel(Parcel in) {
			return new Budget(in);
		}

		@Override
		public Budget[] newArray(int size) {
			return new Budget[size];
		}
	};
}
