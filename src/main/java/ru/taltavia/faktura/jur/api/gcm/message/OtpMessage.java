/*
 * Holds a push message whose text and one-time code are both decrypted with the same message id
 * and key, plus the numeric reference of the request that waits for the code. sendBroadcast hands
 * the message on: first to a request still in progress with that reference, by storing itself in
 * the request's bundle under OTP_KEY, and otherwise as a local broadcast when a confirmation
 * dialog for that reference is showing. The parcel holds the parent's text and id, then otp, then
 * reqRef, and the parcel constructor reads them back in the same order.
 */
package ru.taltavia.faktura.jur.api.gcm.message;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import ru.taltavia.faktura.jur.api.network.RequestManager;
import ru.taltavia.faktura.jur.ui.FragmentHelper;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.network.request.Request;
import ru.taltavia.faktura.security.KeyStoreClient;

/**
 * Message required OTP
 */
public class OtpMessage extends EncryptedMessage {
    public static final String OTP_KEY = "otp_key";
    private String otp;
    private int reqRef;

    public static final Parcelable.Creator<OtpMessage> CREATOR = new Parcelable.Creator<OtpMessage>() {
        public OtpMessage createFromParcel(Parcel in) {
            return new OtpMessage(in);
        }

        public OtpMessage[] newArray(int size) {
            return new OtpMessage[size];
        }
    };

    /**
     * A DataException from decrypting either the text (in the parent constructor) or the code ends
     * construction.
     */
    protected OtpMessage(String messageId, String key, String encryptedText, String otpCode, String reqRef) throws DataException {
        super(messageId, key, encryptedText);
        otp = KeyStoreClient.decryptMessage(messageId, key, otpCode);
        // A null reference leaves reqRef at its default 0, while a non-numeric one such as "abc"
        // sets it to -1, so the two cases stay apart.
        if(reqRef == null)
            return;
        try {
            this.reqRef = Integer.parseInt(reqRef);
        } catch (NumberFormatException e){
            this.reqRef = -1;
        }
    }

    /**
     * Returns true when the message reached one of the two receivers, false when neither a
     * matching request nor a matching dialog exists.
     */
    public boolean sendBroadcast() {
        Request request = RequestManager.getInstance().getRequestInProgressById(reqRef);
        if(request != null){
            Bundle bundle = request.getBundle();
            // A request without a bundle gets a new one attached first, so whoever later reads
            // that request's bundle finds the code.
            if(bundle == null){
                bundle = new Bundle();
                request.setBundle(bundle);
            }
            bundle.putParcelable(OTP_KEY, this);
            return true;
        }

        FakturaApp context = FakturaApp.getInstance();
        // Reached only when no in-progress request matched; the receiver finds this message under
        // MESSAGE_TAG.
        if(FragmentHelper.checkConfirmDialog(context.getCurrentBaseActivity(), reqRef)) {
            Intent intent = new Intent("p_c_d");
            intent.putExtra(Message.MESSAGE_TAG, this);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            return true;
        }
        return false;
    }

    /**
     * Getter of {@link #otp}
     * @return {@link #otp}
     */
    public String getOtp() {
        return otp;
    }

    /**
     * Getter of {@link #reqRef}
     * @return {@link #reqRef}
     */
    public int getReqRef() {
        return reqRef;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(otp);
        out.writeInt(reqRef);
    }

    /**
     * Reads in exactly the order writeToParcel writes: parent fields first, then otp, then reqRef.
     */
    protected OtpMessage(Parcel in) {
        super(in);
        otp = in.readString();
        reqRef = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
