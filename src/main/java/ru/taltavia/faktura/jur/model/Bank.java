/*
 * Describes a bank or branch: identity and requisites, contact phones and e-mails, KPP codes and
 * display settings. It is filled either by a parser followed by checkParsing, which cleans the
 * lists and folds support e-mails into the contact list, or by the constructors. Getters join KPP
 * codes and phone numbers into comma-separated strings, and equality depends on id alone. The
 * Parcel form carries contacts but not supportEmails, so e-mails survive it only after
 * checkParsing has moved them into contacts.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Банк
 */
public class Bank implements Parcelable {
	private long id;
	private String name;
	private String internationalName;
	private String bic;
	private String correspondentAccount;
	private String address;
	private boolean mainBranch;
	private Long branchId;
	private ArrayList<BankContact> contacts;
	private ArrayList<String> supportEmails;
	private String inn;
	private ArrayList<String> kppList;
	private BankSettings settings;

	/**
	 * Only the name is set and id stays 0, so any two banks built this way compare equal.
	 */
	public Bank(String name) {
		this.name = name;
	}

	/**
	 * Descriptions pair with numbers by index; a missing description leaves notes null. With no
	 * numbers, contacts stays null, and settings exists only when the rates flag is true.
	 */
	public Bank(String bankName, String bic, boolean mainBranch, List<String> phoneNumbers, List<String> phoneDescriptions, boolean showCurrencyRatesSection) {
		this.name = bankName;
		this.bic = bic;
		this.mainBranch = mainBranch;
		if (phoneNumbers != null && !phoneNumbers.isEmpty()) {
			this.contacts = new ArrayList<>(phoneNumbers.size());
			for (int i = 0, size = phoneNumbers.size(); i < size; i++) {
				String phone = phoneNumbers.get(i);
				String notes = null;
				if (phoneDescriptions != null && phoneDescriptions.size() > i) {
					notes = phoneDescriptions.get(i);
				}
				this.contacts.add(new BankContact(phone, notes));
			}
		}
		if (showCurrencyRatesSection) {
			settings = new BankSettings(true);
		}
	}

	/**
	 * Each call appends a further e-mail contact built from supportEmails, placed at the end of
	 * the list after the phone contacts.
	 */
	public void checkParsing() {
		if (contacts != null && !contacts.isEmpty()) {
			// remove(null) deletes one null per call, so the loop runs until none is left.
			while (contacts.remove(null)) {}
		}
		if (supportEmails != null && !supportEmails.isEmpty()) {
			if (contacts == null) {
				contacts = new ArrayList<>();
			}
			contacts.add(new BankContact(supportEmails));
		}
		if (kppList != null && !kppList.isEmpty()) {
			while (kppList.remove(null)) {}
		}
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getInternationalName() {
		return internationalName;
	}

	public String getBic() {
		return bic;
	}

	public String getCorrespondentAccount() {
		return correspondentAccount;
	}

	public String getAddress() {
		return address;
	}

	public boolean isMainBranch() {
		return mainBranch;
	}

	public Long getBranchId() {
		return branchId;
	}

	public ArrayList<BankContact> getContacts() {
		return contacts;
	}

	public String getInn() {
		return inn;
	}

	/**
	 * Joins the codes with ", ", so ["1", "2"] gives "1, 2"; a null or empty list gives null.
	 */
	public String getKppList() {
		if (kppList == null || kppList.isEmpty()) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		for (String data : kppList) {
			if (result.length() > 0) {
				result.append(", ");
			}
			result.append(data);
		}
		return result.toString();
	}

	/**
	 * Phone values joined with ", ", the e-mail contact left out; null when there are no contacts.
	 */
	public String getContactsList() {
		if (contacts == null || contacts.isEmpty()) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		for (BankContact contact : contacts) {
			if (contact.getPhone() == null) {
				continue;
			}
			if (result.length() > 0) {
				result.append(", ");
			}
			result.append(contact.getPhone());
		}
		// When every contact is an e-mail one, the result is an empty string rather than null.
		return result.toString();
	}

	public BankSettings getSettings() {
		return settings;
	}

	@Override
	public boolean equals(Object o) {
		// Only id counts, so banks built without an id (id 0) are all equal. hashCode uses the
		// same formula as Long.hashCode on the id, keeping the two consistent.
		return o instanceof Bank && id == ((Bank) o).id;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}

	/**
	 * The field order must match writeToParcel exactly.
	 */
	protected Bank(Parcel in) {
		this.id = in.readLong();
		this.name = in.readString();
		this.internationalName = in.readString();
		this.bic = in.readString();
		this.correspondentAccount = in.readString();
		this.address = in.readString();
		this.mainBranch = in.readByte() != 0;
		// branchId goes through writeValue and readValue, so a null id survives the round trip.
		this.branchId = (Long) in.readValue(Long.class.getClassLoader());
		this.contacts = in.createTypedArrayList(BankContact.CREATOR);
		this.inn = in.readString();
		this.kppList = in.createStringArrayList();
		this.settings = in.readParcelable(BankSettings.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.name);
		dest.writeString(this.internationalName);
		dest.writeString(this.bic);
		dest.writeString(this.correspondentAccount);
		dest.writeString(this.address);
		dest.writeByte((byte) (this.mainBranch ? 1 : 0));
		dest.writeValue(this.branchId);
		dest.writeTypedList(this.contacts);
		dest.writeString(this.inn);
		dest.writeStringList(this.kppList);
		dest.writeParcelable(this.settings, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Bank> CREATOR = new Creator<Bank>() {
		@Override
		public Bank createFromParcel(Parcel source) {
			return new Bank(source);
		}

		@Override
		public Bank[] newArray(int size) {
			return new Bank[size];
		}
	};
}
