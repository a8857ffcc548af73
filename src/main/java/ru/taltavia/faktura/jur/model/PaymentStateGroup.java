/*
 * Maps a payment status string to a display group, and each group carries a colour resource and an
 * icon resource. All four REVOKE_ groups share one colour and differ only by icon. UNKNOWN is the
 * fallback for any status that cannot be matched.
 */
package ru.taltavia.faktura.jur.model;

import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;

import ru.taltavia.faktura.jur.R;

public enum PaymentStateGroup {
    SIGNED(R.color.status_signed, R.drawable.ic_status_signed),
    READY(R.color.status_ready, R.drawable.ic_status_ready),
    TO_CONTROL(R.color.status_to_control, R.drawable.ic_status_to_control),
    IN_PROCESS(R.color.status_in_process, R.drawable.ic_status_in_process),
    TO_CARD(R.color.status_to_card, R.drawable.ic_status_to_card),
    PROCESSED(R.color.status_processed, R.drawable.ic_status_processed),
    RETURNED(R.color.status_returned, R.drawable.ic_status_returned),
    REVOKE_SENT(R.color.status_revoke, R.drawable.ic_status_revoke_sent),
    REVOKE_RETURNED(R.color.status_revoke, R.drawable.ic_status_revoke_returned),
    REVOKE_PROCESSED(R.color.status_revoke, R.drawable.ic_status_revoke_processed),
    REVOKE_TO_SIGN(R.color.status_revoke, R.drawable.ic_status_revoke_to_sign),
    UNKNOWN(R.color.status_unknown, R.drawable.ic_status_unknown);

    private int color;
    private int icon;

    public int getColor() {
        return color;
    }

    @DrawableRes
    public int getIcon() {
        return icon;
    }

    PaymentStateGroup(@ColorRes int colorId, @DrawableRes int iconId) {
        color = colorId;
        icon = iconId;
    }

    public static PaymentStateGroup getDefault() {
        return UNKNOWN;
    }

    /**
     * The match is exact and case-sensitive against the constant name, e.g. "READY" gives READY
     * but "ready" gives UNKNOWN, as do null and "".
     */
    public static PaymentStateGroup getPaymentStatus(String state) {
        if (TextUtils.isEmpty(state)) {
            return getDefault();
        }
        for (PaymentStateGroup item : PaymentStateGroup.values()) {
            if (state.equals(item.toString())) {
                return item;
            }
        }
        return getDefault();
    }
}
