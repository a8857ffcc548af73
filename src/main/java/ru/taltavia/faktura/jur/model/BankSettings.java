/*
 * Holds a bank's display settings: whether to show the currency rates section, an optional deposit
 * flag and e-mail settings. Bank creates it through the package-private constructor when rates
 * should be shown. It also travels through a Parcel.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Настройки банка
 */
public class BankSettings implements Parcelable {
	private boolean showCurrencyRatesSection;
	//при неустановленном принудительном признаке всегда показывать депозиты
	private Boolean showDeposit;
	private EmailSettings bankEmailPoll;

	BankSettings(boolean showCurrencyRatesSection) {
		this.showCurrencyRatesSection = showCurrencyRatesSection;
	}

	public boolean isShowCurrencyRatesSection() {
		return showCurrencyRatesSection;
	}

	public boolean isShowDeposit() {
		return showDeposit == null || showDeposit;
	}

	public EmailSettings getEmailSettings() {
		return bankEmailPoll;
	}

	protected BankSettings(Parcel in) {
		this.showCurrencyRatesSection = in.readByte() == 1;
		// writeToParcel writes isShowDeposit(), so an unset flag comes back as an explicit true
		// and the null state is lost.
		this.showDeposit = in.readByte() == 1;
		this.bankEmailPoll = in.readParcelable(EmailSettings.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (this.showCurrencyRatesSection ? 1 : 0));
		dest.writeByte((byte) (this.isShowDeposit() ? 1 : 0));
		dest.writeParcelable(this.bankEmailPoll, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<BankSettings> CREATOR = new Creator<BankSettings>() {
		@Override
		public BankSettings createFromParcel(Parcel source) {
			return new BankSettings(source);
		}

		@Override
		public BankSettings[] newArray(int size) {
			return new BankSettings[size];
		}
	};
}
