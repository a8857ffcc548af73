/*
 * Collects search criteria that can be passed between components as a Parcelable: an account, a
 * motion type, an amount range, a date range and a set of document states. getAccountId prefers
 * singleAccountId over accountId, and getIfDefined returns null while no criterion narrows the
 * search. States are held as enum values in an ArraySet, parcelled as their names and restored
 * through State.getByName.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import ru.taltavia.faktura.jur.R;

public class Filter implements Parcelable {
    public static final String FILTER_KEY = "filter_key";

    // region Fields
    private long accountId = -1;
    /**
     * "ALL" is the default that getIfDefined treats as no restriction.
     */
    private String motionsType = "ALL";
    private String minAmount;
    private String maxAmount;
    private boolean isExactAmount;
    private String dateFrom;
    private String dateTo;
    /**
     * A set, so adding the same state twice has no effect; 4 is only the initial capacity.
     */
    private ArraySet<State> stateGroup = new ArraySet<>(4);
    /**
     * -1 marks "not set"; when set it overrides accountId in getAccountId.
     */
    private long singleAccountId = -1;
    private boolean isMotionsFilter = true;
    //endregion

    //region Constructors
    public Filter(boolean isMotionsFilter) {
        this.isMotionsFilter = isMotionsFilter;
    }
    //endregion

    // region Getters
    public Long getAccountId() {
        // For example, singleAccountId 7 and accountId 3 return 7; with singleAccountId -1, an
        // accountId of 0 or below returns null.
        if (singleAccountId != -1) {
            return singleAccountId;
        } else {
            return (accountId > 0 ? accountId : null);
        }
    }
    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public String getMotionsType() {
        return motionsType;
    }
    public void setMotionsType(String motionsType) {
        this.motionsType = motionsType;
    }
    public String getMinAmount() {
        return minAmount;
    }
    public void setMinAmount(String minAmount) {
        this.minAmount = minAmount;
    }
    public String getMaxAmount() {
        return maxAmount;
    }
    public void setMaxAmount(String maxAmount) {
        this.maxAmount = maxAmount;
    }
    public boolean isExactAmount() {
        return isExactAmount;
    }
    public void setExactAmount(boolean exactAmount) {
        isExactAmount = exactAmount;
    }
    public String getDateFrom() {
        return dateFrom;
    }
    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }
    public String getDateTo() {
        return dateTo;
    }
    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }
    public String[] getStates() {
        // Names are taken in the set's index order, which need not be the order the states were
        // added.
        String[] states = new String[stateGroup.size()];
        for (int i = 0; i < stateGroup.size(); i++) {
            states[i] = stateGroup.valueAt(i).name();
        }
        return states;
    }

    public void addState(State state) {
        stateGroup.add(state);
    }
    public void removeState(State state) {
        stateGroup.remove(state);
    }
    public boolean hasState(State state) {
        return stateGroup.contains(state);
    }
    /**
     * Returns the boxed value, which is -1 while unset rather than null.
     */
    public Long getSingleAccountId() {
        return singleAccountId;
    }
    public void setSingleAccountId(long singleAccountId) {
        this.singleAccountId = singleAccountId;
    }
    public boolean isMotionsFilter() {
        return isMotionsFilter;
    }
    // endregion

    public Filter getIfDefined() {
        // isExactAmount, singleAccountId and isMotionsFilter are not checked, so a filter
        // differing only in those still counts as clear.
        boolean isClear = accountId <= 0
                && "ALL".equals(motionsType)
                && stateGroup.isEmpty()
                && TextUtils.isEmpty(minAmount)
                && TextUtils.isEmpty(maxAmount)
                && TextUtils.isEmpty(dateFrom)
                && TextUtils.isEmpty(dateTo);
        // Callers receive null instead of an empty filter, so they can skip filtering entirely.
        return !isClear ? this : null;
    }

    // region Parcelable
    protected Filter(Parcel in) {
        // Read order mirrors writeToParcel field by field, and the state names sit between dateTo
        // and singleAccountId.
        accountId = in.readLong();
        motionsType = in.readString();
        minAmount = in.readString();
        maxAmount = in.readString();
        isExactAmount = in.readByte() == 1;
        dateFrom = in.readString();
        dateTo = in.readString();
        // writeToParcel always writes a non-null array, so this rebuilds the set with the same
        // number of entries.
        final String[] states = in.createStringArray();
        if (states != null) {
            stateGroup = new ArraySet<>(states.length);
            for (String stateName : states) {
                stateGroup.add(State.getByName(stateName));
            }
        }
        singleAccountId = in.readLong();
        isMotionsFilter = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(accountId);
        dest.writeString(motionsType);
        dest.writeString(minAmount);
        dest.writeString(maxAmount);
        dest.writeByte((byte) (isExactAmount ? 1 : 0));
        dest.writeString(dateFrom);
        dest.writeString(dateTo);
        dest.writeStringArray(getStates());
        dest.writeLong(singleAccountId);
        dest.writeByte((byte) (isMotionsFilter ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Filter> CREATOR = new Creator<Filter>() {
        @Override
        public Filter createFromParcel(Parcel in) {
            return new Filter(in);
        }

        @Override
        public Filter[] newArray(int size) {
            return new Filter[size];
        }
    };
    // endregion

    // region State enum
    public enum State {
        /**
         * Each state pairs a display string resource with a tab icon resource.
         */
        DRAFT(R.string.group_draft, R.drawable.ic_tab_draft),
        SENT(R.string.group_sent, R.drawable.ic_tab_sent),
        PROCESSED(R.string.group_executed, R.drawable.ic_tab_processed),
        RETURNED(R.string.group_returned, R.drawable.ic_tab_returned),
        TO_SIGN(R.string.group_to_sign, R.drawable.ic_tab_signed),
        WAIT(R.string.group_wait, R.drawable.ic_tab_waiting);

        @StringRes
        private int name;
        @DrawableRes
        private int icon;

        State(@StringRes int name, @DrawableRes int icon) {
            this.name = name;
            this.icon = icon;
        }
        @StringRes
        public int getName() {
            return name;
        }
        @DrawableRes
        public int getIcon() {
            return icon;
        }
        @Nullable
        public static State getByName(String name) {
            // Matches the constant name case-insensitively, so "draft" gives DRAFT; a null or
            // unknown name falls through to null.
            for (State state : State.values()) {
                if (state.name().equalsIgnoreCase(name)) {
                    return state;
                }
            }
            return null;
        }
    }
    // endregion
}
