/*
 * Carries a client's account details (name, KPP, INN, account number and bank) as a Parcelable.
 * The account number is stored raw and handed out only after masking.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;

import ru.taltavia.faktura.jur.utils.StringUtils;

public class ClientAccount implements Parcelable{

	private String account;
	private String name;
	private String kpp;
	private String bank;
	private String inn;

	/**
	 * Passes the stored number through StringUtils.mask with Account.NUMBER_MASK, so callers get
	 * the masked form rather than the raw field value.
	 */
	public String getAccount(){
		return StringUtils.mask(account, Account.NUMBER_MASK, true);
	}

	public String getName(){
		return name;
	}

	public String getKpp(){
		return kpp;
	}

	public String getInn(){
		return inn;
	}

	public String getBank(){
		return bank;
	}

	/**
	 * Reads in the order name, kpp, inn, account, bank, which differs from the field declaration
	 * order. It must match writeToParcel's order, not the declarations.
	 */
	protected ClientAccount(Parcel in) {
		name = in.readString();
		kpp = in.readString();
		inn = in.readString();
		account = in.readString();
		bank = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(kpp);
		dest.writeString(inn);
		dest.writeString(account);
		dest.writeString(bank);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<ClientAccount> CREATOR = new Creator<ClientAccount>() {
		@Override
		public ClientAccount createFromParcel(Parcel in) {
			return new ClientAccount(in);
		}

		@Override
		public ClientAccount[] newArray(int size) {
			return new ClientAccount[size];
		}
	};
}
