/*
 * Holds one bank account or card as a Parcelable subclass of Product: bank id, name, raw number,
 * currency, several balance amounts, open and close dates, account type, permission settings and a
 * user-managed flag. Some getters derive their values: the number is formatted through
 * StringUtils.mask, the closed state comes from the close date, and the offered action comes from
 * the settings. Amounts travel through a Parcel as decimal strings, so nulls and exact scale
 * survive. The Parcel constructor reads fields after the superclass part, in exactly the order
 * writeToParcel writes them.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.math.BigDecimal;

import ru.taltavia.faktura.jur.utils.StringUtils;

/**
 * Счет или карта
 */
public class Account extends Product {
	/**
	 * Pattern handed to StringUtils.mask by getNumber; the stored number field itself stays
	 * unformatted.
	 */
	static final String NUMBER_MASK = "### ## ### # #### #######";

	private long bankId;
	private String name;
	private String number;
	@Nullable
	private Currency currency;
	private BigDecimal saldo;
	private BigDecimal plannedBalance;
	//Сумма документов, которые находятся в статусе Подготовлен /На подписи /Подписан клиентом
	private BigDecimal preparedSum;
	//Сумма отправленных на обработку документов
	private BigDecimal sentSum;
	//Сумма полученных документов
	private BigDecimal receivedSum;
	//Остаток по кредитке
	private BigDecimal cardSum;
	private String openDate;
	private String closeDate;
	@Nullable
	private AccountType type;
	private AccountSettings settings;
	private boolean userManagedAccount;

	public long getBankId() {
		return bankId;
	}

	/**
	 * The id inherited from Product as a decimal string; AccountList.getDefaultByValue matches
	 * filter values against it.
	 */
	public String getPayId() {
		return String.valueOf(id);
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return StringUtils.mask(number, Account.NUMBER_MASK, true);
	}

	@Nullable
	public Currency getCurrency() {
		return currency;
	}

	public String getCurrencyCode() {
		return currency == null ? null : currency.getCode();
	}

	public BigDecimal getSaldo() {
		return saldo;
	}

	public BigDecimal getPlannedBalance() {
		return plannedBalance;
	}

	public BigDecimal getPreparedSum() {
		return preparedSum;
	}

	public BigDecimal getSentSum() {
		return sentSum;
	}

	public BigDecimal getReceivedSum() {
		return receivedSum;
	}

	public BigDecimal getCardSum() {
		return cardSum;
	}

	public String getOpenDate() {
		return openDate;
	}

	@Override
	public String getCloseDate() {
		return closeDate;
	}

	@Nullable
	public AccountType getType() {
		return type;
	}

	/**
	 * Any non-empty close date marks the account closed, and a null or empty one means open.
	 * AccountList sorting, closed-product detection and the forwarding lookup all rely on this.
	 */
	public boolean isClose() {
		return !TextUtils.isEmpty(closeDate);
	}

	@Nullable
	public AccountSettings getSettings() {
		return settings;
	}

	public boolean isUserManagedAccount() {
		return userManagedAccount;
	}

	/**
	 * With no settings the result is NONE. Forwarding allowed gives SEND even if signing is also
	 * allowed, signing alone gives SIGN, and neither gives NONE.
	 */
	public Action getAvailableAction() {
		if (settings == null) {
			return Action.NONE;
		} else if (settings.isForwardingAllowed()) {
			return Action.SEND;
		} else if (settings.isSigningAllowed()) {
			//перенаправление недоступно, зато доступна подпись
			return Action.SIGN;
		} else {
			return Action.NONE;
		}
	}

	public enum AccountType {
		ACTIVE, PASSIVE;

		public static AccountType getDefault() {
			return ACTIVE;
		}

		/**
		 * Matches the exact constant name, case-sensitive, so "PASSIVE" gives PASSIVE but
		 * "passive" gives ACTIVE. Null, empty or unknown strings all fall back to ACTIVE, so the
		 * result is never null.
		 */
		public static AccountType getType(String accountType) {
			if (TextUtils.isEmpty(accountType)) {
				return getDefault();
			}
			for (AccountType type : AccountType.values()) {
				if (accountType.equals(type.toString())) {
					return type;
				}
			}
			return getDefault();
		}
	}

	/**
	 * Each amount arrives as a string, and a null string gives a null BigDecimal.
	 */
	protected Account(Parcel in) {
		super(in);
		this.bankId = in.readLong();
		this.name = in.readString();
		this.number = in.readString();
		this.currency = in.readParcelable(Currency.class.getClassLoader());
		String value = in.readString();
		this.saldo = value == null ? null : new BigDecimal(value);
		value = in.readString();
		this.plannedBalance = value == null ? null : new BigDecimal(value);
		value = in.readString();
		this.preparedSum = value == null ? null : new BigDecimal(value);
		value = in.readString();
		this.sentSum = value == null ? null : new BigDecimal(value);
		value = in.readString();
		this.receivedSum = value == null ? null : new BigDecimal(value);
		value = in.readString();
		this.cardSum = value == null ? null : new BigDecimal(value);
		this.openDate = in.readString();
		this.closeDate = in.readString();
		// A null type was written as a null string, so it comes back as ACTIVE rather than null.
		this.type = AccountType.getType(in.readString());
		this.settings = in.readParcelable(AccountSettings.class.getClassLoader());
		this.userManagedAccount = in.readByte() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(this.bankId);
		dest.writeString(this.name);
		dest.writeString(this.number);
		dest.writeParcelable(this.currency, flags);
		dest.writeString(this.saldo == null ? null : this.saldo.toString());
		dest.writeString(this.plannedBalance == null ? null : this.plannedBalance.toString());
		dest.writeString(this.preparedSum == null ? null : this.preparedSum.toString());
		dest.writeString(this.sentSum == null ? null : this.sentSum.toString());
		dest.writeString(this.receivedSum == null ? null : this.receivedSum.toString());
		dest.writeString(this.cardSum == null ? null : this.cardSum.toString());
		dest.writeString(this.openDate);
		dest.writeString(this.closeDate);
		// Written with name() so that AccountType.getType can match it when the Parcel is read.
		dest.writeString(this.type != null ? this.type.name() : null);
		dest.writeParcelable(this.settings, flags);
		dest.writeByte((byte) (this.userManagedAccount ? 1 : 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Account> CREATOR = new Creator<Account>() {
		@Override
		public Account createFromParcel(Parcel source) {
			return new Account(source);
		}

		@Override
		public Account[] newArray(int size) {
			return new Account[size];
		}
	};
}
