/*
 * Holds three permission flags for an account or card: statement request, forwarding and signing.
 * Account.getAvailableAction turns the forwarding and signing flags into an action. Its only
 * constructor reads from a Parcel, where each flag travels as one byte, and the reading
 * constructor and writeToParcel must keep the same order.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Набор разрешений для счета или карты
 */
public class AccountSettings implements Parcelable {
	private boolean statementRequestAllow;
	private boolean forwardingAllowed;
	private boolean signingAllowed;

	public boolean isStatementRequestAllow() {
		return statementRequestAllow;
	}

	public boolean isForwardingAllowed() {
		return forwardingAllowed;
	}

	public boolean isSigningAllowed() {
		return signingAllowed;
	}

	protected AccountSettings(Parcel in) {
		// Any non-zero byte reads as true.
		this.statementRequestAllow = in.readByte() != 0;
		this.forwardingAllowed = in.readByte() != 0;
		this.signingAllowed = in.readByte() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (this.statementRequestAllow ? 1 : 0));
		dest.writeByte((byte) (this.forwardingAllowed ? 1 : 0));
		dest.writeByte((byte) (this.signingAllowed ? 1 : 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AccountSettings> CREATOR = new Creator<AccountSettings>() {
		@Override
		public AccountSettings createFromParcel(Parcel source) {
			return new AccountSettings(source);
		}

		@Override
		public AccountSettings[] newArray(int size) {
			return new AccountSettings[size];
		}
	};
}
