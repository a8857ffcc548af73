/*
 * Holds one organization id together with an admin flag. The flag is parcelled as a byte after the
 * id.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserRights implements Parcelable {

    @SuppressWarnings("unused")
    private Long orgId;
    @SuppressWarnings("unused")
    private boolean admin;

    public Long getOrgId() {
        return orgId;
    }

    public boolean isAdmin() {
        return admin;
    }

    public static final Creator<UserRights> CREATOR = new Creator<UserRights>() {
        @Override
        public UserRights createFromParcel(Parcel in) {
            return new UserRights(in);
        }

        @Override
        public UserRights[] newArray(int size) {
            return new UserRights[size];
        }
    };

    protected UserRights(Parcel in) {
        orgId = in.readLong();
        // Any non-zero byte reads as true.
        admin = in.readByte() != 0x00;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // orgId is unboxed here, so a null id throws NullPointerException.
        dest.writeLong(orgId);
        dest.writeByte((byte) (admin ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
