/*
 * Base for stored models identified by a long id. Two instances are equal when one class is
 * assignable from the other and their ids match. The id is parcelled first, so subclasses call
 * super in both the constructor and writeToParcel before handling their own fields.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.CallSuper;

public abstract class Persistent implements Parcelable {

    long id;

    public long getId() {
        return id;
    }

    /**
     * The boxed argument is unboxed, so passing null throws NullPointerException.
     */
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // Either direction of subclassing is accepted, which keeps equals symmetric between a
        // class and its subclass.
        if (!getClass().isAssignableFrom(o.getClass()) && !o.getClass().isAssignableFrom(getClass())) {
            return false;
        }

        Persistent that = (Persistent) o;

        return id == that.id;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, in the same way as Long.hashCode.
        return (int) (id ^ (id >>> 32));
    }

    Persistent(Parcel in) {
        id = in.readLong();
    }

    @Override
    @CallSuper
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
