/*
 * Holds the signed-in user's name, a client id and a list of per-organization rights.
 * isAdminInOrganization scans those rights to decide admin access. The Parcel form writes name,
 * rights list and client id in that order.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class User implements Parcelable {

    @SuppressWarnings("unused")
    private String userName;
    @SuppressWarnings("unused")
    private ArrayList<UserRights> corpRightsList;
    @SuppressWarnings("unused")
    private String absClientId;

    public String getName() {
        return userName;
    }

    /**
     * Returns true as soon as a rights entry has this org id and the admin flag. The rights list
     * must be non-null, and each orgId is unboxed, so a null entry id throws NullPointerException.
     */
    public boolean isAdminInOrganization(long id) {
        for (UserRights item : corpRightsList) {
            if (item.getOrgId().longValue() == id && item.isAdmin()) {
                return true;
            }
        }
        return false;
    }

    public String getAbsClientId() {
        return absClientId;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    protected User(Parcel in) {
        userName = in.readString();
        // createTypedArrayList gives null when a null list was written, and isAdminInOrganization
        // cannot handle that.
        corpRightsList = in.createTypedArrayList(UserRights.CREATOR);
        absClientId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userName);
        dest.writeTypedList(corpRightsList);
        dest.writeString(absClientId);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
