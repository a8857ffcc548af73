/*
 * Represents one bank contact: either a phone with optional notes, or a list of e-mail addresses.
 * isPhone tells the two kinds apart by whether the e-mail list is empty. Instances come from a
 * JSON object, from splitting a delimited string, from Bank's constructors, or from a Parcel.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Банковский контакт
 */
public class BankContact implements Parcelable {
	private String phone, notes;
	private ArrayList<String> emails;

	public static BankContact parse(JSONObject node) {
		BankContact contact = new BankContact();
		if (node == null) {
			return contact;
		}
		// optString gives an empty string, not null, for a missing key; a null node leaves both
		// fields null.
		contact.phone = node.optString("phone");
		contact.notes = node.optString("notes");
		return contact;
	}

	/**
	 * @param items список телефонов/контактов, разделенных запятой или точкой с запятой
	 * @return контакты, по одному на каждый элемент списка
	 */
	public static List<BankContact> getContacts(String items) {
		// Null or empty input gives null, not an empty list. Pieces are not trimmed, and split
		// drops trailing empty pieces, so "1; 2," gives contacts "1" and " 2".
		if (TextUtils.isEmpty(items)) {
			return null;
		}
		List<String> parts = Arrays.asList(items.split("[;,]"));
		ArrayList<BankContact> contacts = new ArrayList<>(parts.size());
		for (String part : parts) {
			contacts.add(new BankContact(part));
		}
		return contacts;
	}

	private BankContact() {}

	public BankContact(String phone) {
		this.phone = phone;
	}

	public BankContact(String phone, String notes) {
		this.phone = phone;
		this.notes = notes;
	}

	public BankContact(ArrayList<String> emails) {
		this.emails = emails;
	}

	protected BankContact(Parcel in) {
		this.phone = in.readString();
		this.notes = in.readString();
		this.emails = in.createStringArrayList();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.phone);
		dest.writeString(this.notes);
		dest.writeStringList(this.emails);
	}

	public String getNotes() {
		return notes;
	}

	public String getPhone() {
		return phone;
	}

	public String[] getEmails() {
		return this.emails.toArray(new String[]{});
	}

	/**
	 * Any contact with no e-mails, including one parsed from JSON, counts as a phone.
	 */
	public boolean isPhone() {
		return this.emails == null || this.emails.isEmpty();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<BankContact> CREATOR = new Creator<BankContact>() {
		@Override
		public BankContact createFromParcel(Parcel source) {
			return new BankContact(source);
		}

		@Override
		public BankContact[] newArray(int size) {
			return new BankContact[size];
		}
	};
}
