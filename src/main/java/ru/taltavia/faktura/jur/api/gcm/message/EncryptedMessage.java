package ru.taltavia.faktura.jur.api.gcm.message;

import android.os.Parcel;
import android.os.Parcelable;

import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.security.KeyStoreClient;

/**
 * Encrypted Message
 */
public class EncryptedMessage extends Message {

	public static final Parcelable.Creator<EncryptedMessage> CREATOR = new Parcelable.Creator<EncryptedMessage>() {
		public EncryptedMessage createFromParcel(Parcel in) {
			return new EncryptedMessage(in);
		}

		public EncryptedMessage[] newArray(int size) {
			return new EncryptedMessage[size];
		}
	};

	/**
	 * Constructor for new message object by decrypting push message text
	 * 
	 * @param messageId
	 *            message unique id
	 * @param key
	 *            key
	 * @param encryptedText
	 *            encrypted text
	 */
	protected EncryptedMessage(String messageId, String key, String encryptedText) throws DataException {
		// The text is decrypted here, during construction, so getText() returns plain text. If
		// decryption fails, DataException is thrown and no message is created.
		super(messageId, KeyStoreClient.decryptMessage(messageId, key, encryptedText));
	}

	/**
	 * Restores a message that was already decrypted. Nothing is decrypted again after unparceling.
	 */
	public EncryptedMessage(Parcel parcel) {
		super(parcel);
	}

	@Override
	public int describeContents() {
		return 0;
	}

}
