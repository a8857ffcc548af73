/*
 * Holds the rules for collecting an email address: a mode string compared against the GatherMode
 * constants, an optional rejection text, and the organization ids the rules apply to. isNeedGather
 * and isSkipAllowed derive their answers from the mode and the list, and the object is parcelled
 * with the list written behind a size prefix.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class EmailSettings implements Parcelable {
    private boolean rejectAllowed;
    private String rejectText;
    private String gatherEmployeeEmail;
    private ArrayList<Long> organizations;

    public boolean isNeedGather() {
        // Gathering is needed only when at least one organization id is present and the mode is
        // not SOFT. For example, ids [5] with mode HARD gives true, with SOFT gives false, and
        // with a null mode gives true.
        return organizations != null && !organizations.isEmpty() && !GatherMode.SOFT.equals(gatherEmployeeEmail);
    }
    public boolean isRejectAllowed() {
        return rejectAllowed;
    }
    public String getRejectText() {
        return rejectText;
    }
    public boolean isSkipAllowed() {
        // Every mode except BRUTAL allows skipping, including a null or unknown mode.
        return !GatherMode.BRUTAL.equals(gatherEmployeeEmail);
    }
    public ArrayList<Long> getOrganizations() {
        return organizations;
    }

    @StringDef({GatherMode.HARD, GatherMode.SOFT, GatherMode.BRUTAL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface GatherMode {
        String HARD = "HARD";
        String SOFT = "SOFT";
        String BRUTAL = "BRUTAL";
    }

    protected EmailSettings(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them, so both methods must
        // change together.
        rejectAllowed = in.readByte() != 0;
        rejectText = in.readString();
        gatherEmployeeEmail = in.readString();
        // A size of 0 means nothing follows, so an empty list and a null list both come back as
        // null.
        int size = in.readInt();
        if (size > 0) {
            organizations = new ArrayList<>(size);
            in.readList(organizations, Long.class.getClassLoader());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (rejectAllowed ? 1 : 0));
        dest.writeString(rejectText);
        dest.writeString(gatherEmployeeEmail);
        int size = organizations == null ? 0 : organizations.size();
        dest.writeInt(size);
        if (size > 0) {
            dest.writeList(organizations);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EmailSettings> CREATOR = new Creator<EmailSettings>() {
        @Override
        public EmailSettings createFromParcel(Parcel in) {
            return new EmailSettings(in);
        }

        @Override
        public EmailSettings[] newArray(int size) {
            return new EmailSettings[size];
        }
    };
}
