/*
 * Lists the payment kinds, each with an icon, a title string resource and a server path fragment.
 * getByName turns the stored name back into a constant, as used by the payment and draft models.
 */
package ru.taltavia.faktura.jur.model;

import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import ru.taltavia.faktura.jur.R;

public enum PaymentType {
    TRANSFER_OWN_INSIDE_BANK(R.drawable.ic_type_own_acc, R.string.inner_transfers, "transferToOwnAccount"),
    TRANSFER_ORG(R.drawable.ic_type_contractor, R.string.transfer_contractor, "transferToOrganization"),
    TRANSFER_NATURAL_PERSON(R.drawable.ic_type_person, R.string.transfer_natural_person, "transferToNaturalPerson"),
    HOUSE_AND_UTILITY(R.drawable.ic_type_house_utility, R.string.house_and_utility, "transferToHouseAndUtility"),
    /**
     * BUDGET has no title resource (0) and no path fragment (null).
     */
    BUDGET(R.drawable.ic_type_budget, 0, null);

    int icon;
    int title;
    String url;

    PaymentType(@DrawableRes int icon, @StringRes int title, String url) {
        this.icon = icon;
        this.title = title;
        this.url = url;
    }

    @DrawableRes
    public int getIcon() {
        return icon;
    }

    @StringRes
    public int getTitle() {
        return title;
    }

    /**
     * Prefixes the fragment with "json/", e.g. "json/transferToOrganization". concat throws
     * NullPointerException when the fragment is null, so BUDGET must not be asked for it.
     */
    public String getUrl() {
        return "json/".concat(url);
    }

    public String getBaseUrl() {
        return url;
    }

    /**
     * Names are matched without regard to case, so "budget" gives BUDGET; null or an unknown name
     * gives null.
     */
    @Nullable
    public static PaymentType getByName(String str) {
        for (PaymentType type : PaymentType.values()) {
            if (type.name().equalsIgnoreCase(str)) {
                return type;
            }
        }
        return null;
    }
}
