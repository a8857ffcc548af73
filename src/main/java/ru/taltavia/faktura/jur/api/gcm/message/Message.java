package ru.taltavia.faktura.jur.api.gcm.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import ru.taltavia.faktura.network.exception.DataException;

/**
 * Message
 */
public class Message implements Parcelable {

    /**
     * Key for text in server JSON
     */
    public static final String TEXT_TAG = "text";

    /**
     * Key for encryption key in server JSON
     */
    public static final String KEY_TAG = "key";

    /**
     * Key for otp code result in server JSON
     */
    public static final String OTP_TAG = "otp";

    public static final String MESSAGE_ID_TAG = "messageId";

    public static final String REQ_REF_TAG = "reqRef";

    /**
     * Key for whole message holder
     */
    public static final String MESSAGE_TAG = "whole_message";

    /**
     * Message id from server
     */
    protected String messageId;

    /**
     * Text message
     */
    protected String text;

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    /**
     * Constructor for new message object
     *
     * @param messageId message unique id
     * @param text      text
     */
    protected Message(String messageId, String text) {
        this.messageId = messageId;
        this.text = text;
    }

    /**
     * Creator for all version push messages
     *
     * @param messageId     message id {@link #MESSAGE_ID_TAG}
     * @param text          message text
     * @param notDecrypted  key, the text is encrypted if it is set
     * @param wholePayload  encrypted otp code
     * @param parameters    request reference
     * @return message with decrypted text
     * @throws DataException
     */
    public static Message newInstance(String messageId, String text, String notDecrypted, String wholePayload, String parameters) throws DataException {
        // The order matters. An OTP push also carries a key, so the payload must be checked first
        // or the message would be built as a plain EncryptedMessage.
        if (!TextUtils.isEmpty(wholePayload)) {
            return new OtpMessage(messageId, notDecrypted, text, wholePayload, parameters);
        } else if (!TextUtils.isEmpty(notDecrypted)) {
            // A key without a payload means only the text is encrypted.
            return new EncryptedMessage(messageId, notDecrypted, text);
        } else {
            // Neither the key nor the payload is set (null or empty), so the text is used as is.
            return new Message(messageId, text);
        }
    }

    /**
     * Returns messageId
     *
     * @return {@link #messageId}
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Returns text
     *
     * @return {@link #text}
     */
    public String getText() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Message(Parcel) must read in this same order: text first, then messageId. Subclasses
        // write their own fields after these two.
        dest.writeString(text);
        dest.writeString(messageId);
    }

    /**
     * Reads the fields in the order writeToParcel wrote them.
     */
    public Message(Parcel parcel) {
        text = parcel.readString();
        messageId = parcel.readString();
    }
}
