/*
 * Binds payment rows for a list managed by OperationAdapter and can let rows be checked for group
 * signing through a MultipleChoiceHelper. onCreateViewHolder and onBindViewHolder handle only
 * VIEW_TYPE_DATA rows themselves and pass every other type to the superclass. For a data row,
 * setItem fills the text, sum and state from the Payment and stores it as the row tag. updateState
 * then draws the type icon or checked mark and the enabled look from the helper and the limited
 * flag. PaymentHolder turns taps into check changes or Listener callbacks, and BasePaymentHolder
 * holds the view lookup shared with the draft and signing adapters.
 */
package ru.taltavia.faktura.jur.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.model.ClientAccount;
import ru.taltavia.faktura.jur.model.Payment;
import ru.taltavia.faktura.jur.model.PaymentType;
import ru.taltavia.faktura.jur.model.State;
import ru.taltavia.faktura.jur.ui.fragment.GroupSignFragment;
import ru.taltavia.faktura.jur.ui.view.SumTextView;
import ru.taltavia.faktura.jur.ui.view.ViewState;
import ru.taltavia.faktura.jur.utils.MultipleChoiceHelper;
import ru.taltavia.faktura.jur.utils.UiUtils;

/**
 * Shows payment rows as VIEW_TYPE_DATA and leaves every other row type to OperationAdapter.
 */
public class PaymentsAdapter extends OperationAdapter<Payment> {

    public interface Listener {

        void onStateClick(@NonNull Payment payment);

        void onPaymentClick(@NonNull Payment payment);

        Context getContext();

        ViewState getViewState();

        void onFilterCancel();

    }

    private Listener listener;
    /**
     * Must be set before rows are created, because holders receive it in onCreateViewHolder; rows
     * made earlier keep a null helper and never allow checking.
     */
    private MultipleChoiceHelper choiceHelper;
    /**
     * When true, rows that are not already checked are shown disabled; see updateState.
     */
    private boolean isLimited;

    public PaymentsAdapter(Listener listener, List<Payment> dataList, View header,
            boolean addEmptyRowInEnd) {
        super(listener.getContext(), dataList, header, addEmptyRowInEnd);
        this.listener = listener;
    }

    public void setMultipleChoiceHelper(MultipleChoiceHelper choiceHelper) {
        this.choiceHelper = choiceHelper;
    }

    /**
     * Rebinds all rows only when the flag actually changes, because the new value is applied only
     * during binding.
     */
    public void setLimited(boolean isLimited) {
        if (this.isLimited != isLimited) {
            this.isLimited = isLimited;
            notifyDataSetChanged();
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_DATA:
                View view = inflater.inflate(R.layout.item_payment_operation, parent, false);
                return new PaymentHolder(view, listener, choiceHelper);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_DATA) {
            // dataList is indexed through checkPos rather than the raw position, because the list
            // also holds rows of other types served by the superclass. Both calls below are needed
            // on every bind, since only updateState draws the icon.
            Payment payment = dataList.get(checkPos(position));
            ((PaymentHolder) holder).setItem(payment);
            ((PaymentHolder) holder).updateState(payment, position, isLimited);
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    protected View getViewStateView() {
        return listener.getViewState().getContainer();
    }

    @Override
    public void onClick(View v) {
        // Only the filter cancel button is acted on; clicks from other views are ignored.
        switch (v.getId()) {
            case R.id.filter_cancel:
                listener.onFilterCancel();
                break;
        }
    }

    /**
     * Looks up the shared row views once per holder. Each layout used with a subclass is expected
     * to contain these ids with matching view classes, because the subclasses use the fields
     * without null checks.
     */
    abstract static class BasePaymentHolder<T> extends RecyclerView.ViewHolder {

        SumTextView amount;
        TextView number;
        ImageView icon;
        TextView payee;
        TextView stateText;
        ImageView stateIcon;
        View divider;

        BasePaymentHolder(@NonNull View itemView) {
            super(itemView);
            amount = ((SumTextView) itemView.findViewById(R.id.amount));
            number = ((TextView) itemView.findViewById(R.id.number));
            icon = ((ImageView) itemView.findViewById(R.id.icon));
            payee = ((TextView) itemView.findViewById(R.id.payee));
            stateText = ((TextView) itemView.findViewById(R.id.state_text));
            stateIcon = ((ImageView) itemView.findViewById(R.id.state_icon));
            divider = itemView.findViewById(R.id.divider);
        }

        /**
         * Binds one item into the shared views; each subclass decides which of them it fills.
         */
        abstract void setItem(T value);

    }

    static class PaymentHolder extends BasePaymentHolder<Payment>
            implements View.OnClickListener, View.OnLongClickListener {

        Listener listener;
        MultipleChoiceHelper helper;

        /**
         * Handlers are attached only for non-null collaborators. Without a listener, taps can only
         * change checks; without a helper, there is no long click and no icon tap.
         */
        PaymentHolder(@NonNull View itemView, Listener listener, MultipleChoiceHelper helper) {
            super(itemView);
            if (listener != null) {
                this.listener = listener;
                itemView.setOnClickListener(this);
                stateText.setOnClickListener(this);
            }
            if (helper != null) {
                this.helper = helper;
                icon.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            if (helper != null) {
                // With a helper, taps go to checking first; getAdapterPosition may be NO_POSITION
                // while the row is being laid out or removed.
                int position = getAdapterPosition();
                boolean isChecked = helper.isItemChecked(position);
                // no more payments can be checked at once than a group signing takes
                if (helper.getCheckedCount() >= GroupSignFragment.MAX_COUNT && !isChecked) {
                    return;
                }
                // In action mode, any tap on the row or the icon toggles its check instead of
                // opening the payment.
                if (position != RecyclerView.NO_POSITION && helper.isInActionMode()) {
                    helper.setPositionChecked(position, !isChecked);
                    return;
                }
                // Outside action mode, a tap on the icon checks the row; other taps fall through
                // to the listener.
                if (v.getId() == R.id.icon) {
                    helper.setPositionChecked(position, true);
                    return;
                }
            }
            // The payment comes from the row tag set in setItem, and the row root's id must be
            // tag_operation for a row tap to reach onPaymentClick.
            Payment payment = (Payment) itemView.getTag(R.id.tag_operation);
            if (listener == null || payment == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.tag_operation:
                    listener.onPaymentClick(payment);
                    break;
                case R.id.state_text:
                    listener.onStateClick(payment);
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Runs only when a helper exists, because the long-click listener is registered only
            // then. Returning false for NO_POSITION leaves the event unconsumed.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                helper.setPositionChecked(position, true);
                return true;
            } else {
                return false;
            }
        }

        @Override
        void setItem(Payment value) {
            itemView.setTag(R.id.tag_operation, value);
            Context context = number.getContext();
            number.setText(context.getString(R.string.payment_from_date,
                    value.getNumber(), value.getDate()));
            amount.setSum(value.getAmount(), value.getCurrencyCode());
            ClientAccount payee = value.getPayee();
            // A payment without a payee shows an empty payee line.
            this.payee.setText(payee == null ? null : payee.getName());
            State state = value.getState();
            // Without a state, the status line is removed, while the divider becomes INVISIBLE so
            // it still takes its space in the layout.
            if (state == null) {
                stateText.setVisibility(View.GONE);
                stateIcon.setVisibility(View.GONE);
                divider.setVisibility(View.INVISIBLE);
            } else {
                UiUtils.setVectorDrawable(stateIcon, state.getCode().getIcon());
                stateText.setVisibility(View.VISIBLE);
                stateIcon.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                stateText.setText(state.getNameAndDate());
                stateText.setTextColor(UiUtils.getColor(state.getCode().getColor()));
            }
        }

        void updateState(Payment payment, int position, boolean isLimit) {
            // The position is the adapter position, the same key onClick uses with the helper.
            boolean checked = helper != null && helper.isItemChecked(position);
            if (checked) {
                icon.setImageResource(R.drawable.ic_item_checked);
            } else {
                PaymentType type = payment.getPaymentType();
                // A payment without a type falls back to the TRANSFER_ORG icon.
                icon.setImageResource(type == null
                        ? PaymentType.TRANSFER_ORG.getIcon() : type.getIcon());
            }
            // Without a helper, the row's activated and enabled states are left untouched. With
            // one, isLimit true and an unchecked row give a disabled row, while a checked row
            // stays enabled.
            if (helper != null) {
                itemView.setActivated(checked);
                itemView.setEnabled(!isLimit || checked);
            }
        }

    }

}
