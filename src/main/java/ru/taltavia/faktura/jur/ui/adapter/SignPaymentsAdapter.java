/*
 * Lists the payments of a group signing, either as a plain list or, in result view, split under
 * headers into failed and sent payments. In result view, an error header sits at the top when any
 * payment failed, and a sent header follows the failed rows when some payments succeeded.
 * getItemCount, getItemViewType and onBindViewHolder each derive this layout from the errors map,
 * so they expect the failed payments to come first in the payments list. Each payment row is a
 * SignPaymentHolder that shows its error, if any, and reports action taps to the Listener.
 */
package ru.taltavia.faktura.jur.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.model.ClientAccount;
import ru.taltavia.faktura.jur.model.Payment;
import ru.taltavia.faktura.jur.model.PaymentType;
import ru.taltavia.faktura.jur.model.State;
import ru.taltavia.faktura.jur.utils.UiUtils;

public class SignPaymentsAdapter extends RecyclerView.Adapter {

    public interface Listener {

        void onSwipeAction(int position);

        Context getContext();

    }

    private Listener listener;
    private LayoutInflater inflater;
    private List<Payment> payments;
    /**
     * Error messages keyed by payment id. The map is read in every mode, so it must be non-null
     * even when isResultView is false.
     */
    private ArrayMap<Long, String> errors;
    private boolean isResultView;

    public SignPaymentsAdapter(Listener listener, List<Payment> payments,
            ArrayMap<Long, String> errors, boolean isResultView) {
        inflater = LayoutInflater.from(listener.getContext());
        this.payments = payments;
        this.errors = errors;
        this.isResultView = isResultView;
        this.listener = listener;
    }

    // View type 0 is a payment row; header rows use their title string resource as the type
    @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
            int viewType) {
        // Header view types are string resource ids, which are non-zero, so 0 never collides with
        // them.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.item_payment_compact, parent, false);
            return new SignPaymentHolder(view, listener);
        } else {
            View view = inflater.inflate(R.layout.props_title, parent, false);
            return new FakeHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isResultView) {
            // For 5 payments and 2 errors, position 0 is the error header, 1 and 2 are failed
            // payments, 3 is the sent header, and 4 to 6 are sent payments.
            if (errors.isEmpty() && position == 0) {
                return R.string.group_sign_result_sent_header;
            } else if (position == 0) {
                return R.string.group_sign_result_error_header;
            } else if (!errors.isEmpty() && position == errors.size() + 1) {
                return R.string.group_sign_result_sent_header;
            }
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int typeView = getItemViewType(position);
        if (typeView == 0) {
            SignPaymentHolder paymentHolder = ((SignPaymentHolder) holder);
            if (isResultView) {
                int errorsSize = errors.size();
                // Rows before the sent header are shifted by one header and rows after it by two,
                // while with no errors a single header precedes every row. For example, with 5
                // payments and 2 errors, position 5 gives payment index 3.
                int beforeSize = errorsSize + 1;
                int space = errorsSize == 0 ? 1 : 2;
                if (position < beforeSize) {
                    position = position - 1;
                } else {
                    position -= space;
                }
            }
            Payment payment = payments.get(position);
            paymentHolder.setItem(payment);
            // errors.get returns null for a payment that succeeded, which hides the error line.
            paymentHolder.setError(errors.get(payment.getId()));
        } else {
            Context context = holder.itemView.getContext();
            int errorsSize = errors.size();
            int size;
            // The header at position 0 counts the failures when there are any; the other header
            // counts the payments that were sent.
            if (position == 0 && errorsSize != 0) {
                size = errorsSize;
            } else {
                size = payments.size() - errorsSize;
            }
            // The resource is formatted with String formatting through getString and then again
            // with MessageFormat, both given the count.
            String title = MessageFormat
                    .format(context.getString(typeView, size), size);
            ((TextView) holder.itemView).setText(title);
        }
    }

    @Override
    public int getItemCount() {
        int size = payments != null ? payments.size() : 0;
        // The offset counts header rows: one when every payment succeeded or every payment failed,
        // and two when both groups exist. Outside result view no headers are added.
        int offset = errors.isEmpty() || errors.size() == payments.size() ? 1 : 2;
        return isResultView ? size + offset : size;
    }

    public static class SignPaymentHolder extends PaymentsAdapter.PaymentHolder {

        TextView error;
        @Nullable SignPaymentsAdapter.Listener swipeListener;

        SignPaymentHolder(@NonNull View itemView,
                @Nullable SignPaymentsAdapter.Listener swipeListener) {
            // Passing null collaborators leaves the row without the parent's click, long-click and
            // checking handlers, so only the action button is wired here.
            super(itemView, null, null);
            error = ((TextView) itemView.findViewById(R.id.error));
            this.swipeListener = swipeListener;
            itemView.findViewById(R.id.action).setOnClickListener(this);
        }

        @Override
        void setItem(Payment value) {
            amount.setSum(value.getAmount(), value.getCurrencyCode());
            ClientAccount payee = value.getPayee();
            this.payee.setText(payee == null ? null : payee.getName());
            PaymentType type = value.getPaymentType();
            icon.setImageResource(type == null
                    ? PaymentType.TRANSFER_ORG.getIcon() : type.getIcon());
            State state = value.getState();
            stateText.setVisibility(state == null ? View.GONE : View.VISIBLE);
            stateIcon.setVisibility(state == null ? View.GONE : View.VISIBLE);
            if (state != null) {
                UiUtils.setVectorDrawable(stateIcon, state.getCode().getIcon());
                stateText.setText(state.getNameAndDate());
                stateText.setTextColor(UiUtils.getColor(state.getCode().getColor()));
            }
        }

        void setError(String errorMessage) {
            error.setVisibility(errorMessage != null ? View.VISIBLE : View.GONE);
            error.setText(errorMessage);
        }

        @Override
        public void onClick(View v) {
            if (swipeListener == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.action:
                    swipeListener.onSwipeAction(getAdapterPosition());
                    break;
            }
        }
    }

}
