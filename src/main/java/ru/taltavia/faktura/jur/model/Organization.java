/*
 * An organization with an id and registration details, plus the ids of its banks and a deposits
 * display flag. Equality and hashing use the id alone. checkParsing cleans the bank list after
 * JSON parsing, and the list is parcelled behind a size prefix.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Organization implements Parcelable {
    private long id;
    private String regNumber;
    private String name;
    private String inn;
    private String kpp;
    private ArrayList<Long> banks;
    private boolean showDeposits;

    public boolean checkParsing() {
        // Removes null bank ids one at a time until none remain.
        if (banks != null && !banks.isEmpty()) while (banks.remove(null)) {
        }
        // Valid only when at least one bank id is left, for example [null, 3] becomes [3] and
        // returns true, while [null] becomes empty and returns false.
        return banks != null && !banks.isEmpty();
    }

    public long getId() {
        return id;
    }
    public String getRegNumber() {
        return regNumber;
    }
    public String getName() {
        return name;
    }
    public String getInn() {
        return inn;
    }
    public String getKpp() {
        return kpp;
    }
    public ArrayList<Long> getBanks() {
        return banks;
    }
    public boolean isShowDeposits() {
        return showDeposits;
    }
    public void setShowDeposits(boolean showDeposits) {
        this.showDeposits = showDeposits;
    }

    @Override
    public boolean equals(Object o) {
        // Two organizations are equal when their ids match, whatever their other fields hold.
        if (!(o instanceof Organization))
            return false;
        return id == ((Organization) o).id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the same way Long.hashCode does, which keeps it
        // consistent with equals.
        return (int) (id ^ (id >>> 32));
    }

    protected Organization(Parcel in) {
        id = in.readLong();
        regNumber = in.readString();
        name = in.readString();
        inn = in.readString();
        kpp = in.readString();
        // A size of 0 means no list follows, so an empty bank list comes back as null.
        int size = in.readInt();
        if (size > 0) {
            banks = new ArrayList<>(size);
            in.readList(banks, Long.class.getClassLoader());
        }
        showDeposits = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(regNumber);
        dest.writeString(name);
        dest.writeString(inn);
        dest.writeString(kpp);
        int size = banks == null ? 0 : banks.size();
        dest.writeInt(size);
        if (size > 0) {
            dest.writeList(banks);
        }
        dest.writeByte((byte) (showDeposits ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Organization> CREATOR = new Creator<Organization>() {
        @Override
        public Organization createFromParcel(Parcel in) {
            return new Organization(in);
        }

        @Override
        public Organization[] newArray(int size) {
            return new Organization[size];
        }
    };
}
