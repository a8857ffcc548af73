/*
 * Lists payment drafts in a RecyclerView and adds one blank spacer row after the last draft
 * whenever the list is non-empty. getItemCount and getItemViewType both treat the final position
 * as that spacer, so onBindViewHolder binds only the draft rows above it. Each draft row is a
 * DraftHolder, which reports taps on the row body and on its action button to the Listener the
 * adapter was built with.
 */
package ru.taltavia.faktura.jur.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.model.PaymentDraft;
import ru.taltavia.faktura.jur.model.PaymentStateGroup;
import ru.taltavia.faktura.jur.utils.TimeUtils;
import ru.taltavia.faktura.jur.utils.UiUtils;

public class PaymentDraftsAdapter extends RecyclerView.Adapter {

    public interface Listener {

        /**
         * Receives the adapter position of the row whose action button was tapped; this can be
         * RecyclerView.NO_POSITION while the row is being removed or the layout is pending.
         */
        void onSwipeAction(int position);

        void onDraftClick(@NonNull PaymentDraft draft);

        Context getContext();

    }

    private Listener listener;
    private LayoutInflater inflater;
    /**
     * The adapter keeps the caller's list, and nothing here notifies on changes, so a caller that
     * edits it must call the notify methods itself.
     */
    private List<PaymentDraft> dataList;

    /**
     * The listener must be non-null, because its context builds the inflater used for every draft
     * row.
     */
    public PaymentDraftsAdapter(Listener listener, List<PaymentDraft> dataList) {
        inflater = LayoutInflater.from(listener.getContext());
        this.listener = listener;
        this.dataList = dataList;
    }

    // The last position is an empty spacer that keeps the list clear of the FAB
    @Override
    public int getItemViewType(int position) {
        return position == getItemCount() - 1 ? OperationAdapter.TYPE_ROW_IN_END : 0;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case OperationAdapter.TYPE_ROW_IN_END:
                Context context = parent.getContext();
                View view = new View(context);
                view.setMinimumHeight(context.getResources()
                        .getDimensionPixelSize(R.dimen.fab_bottom_offset));
                return new FakeHolder(view);
            default:
                view = inflater.inflate(R.layout.item_payment_draft, parent, false);
                return new DraftHolder(view, listener);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Skips the spacer, whose holder is a FakeHolder with no data: for 3 drafts the count is 4
        // and position 3 is not bound.
        if (position != getItemCount() - 1) {
            PaymentDraft draft = dataList.get(position);
            ((DraftHolder) holder).setItem(draft);
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives 0 rows, so no lone spacer appears; otherwise the count is one
        // more than the draft count, so 3 drafts give 4 rows.
        return dataList == null || dataList.isEmpty() ? 0 : dataList.size() + 1;
    }

    static class DraftHolder extends PaymentsAdapter.BasePaymentHolder<PaymentDraft> implements
            View.OnClickListener {

        View item;
        @Nullable PaymentDraftsAdapter.Listener listener;

        DraftHolder(@NonNull View itemView, @Nullable PaymentDraftsAdapter.Listener listener) {
            super(itemView);
            // R.id.tag_operation is both the id of the tappable row body and the tag key that
            // holds its draft, and onClick relies on both.
            item = itemView.findViewById(R.id.tag_operation);
            this.listener = listener;
            item.setOnClickListener(this);
            itemView.findViewById(R.id.action).setOnClickListener(this);
        }

        @Override
        void setItem(PaymentDraft value) {
            item.setTag(R.id.tag_operation, value);
            number.setText(value.getType().getTitle());
            amount.setSum(value.getSum(), "RUB");
            payee.setText(value.getPayee());
            icon.setImageResource(value.getType().getIcon());

            // Drafts carry no server state, so every draft shows the READY icon and colour, with
            // its last-modified time in the status text.
            UiUtils.setVectorDrawable(stateIcon, PaymentStateGroup.READY.getIcon());
            stateText.setVisibility(View.VISIBLE);
            stateIcon.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            String date = TimeUtils.formatServerDateTime(value.getLastModified());
            stateText.setText(itemView.getContext().getString(R.string.status_draft, date));
            stateText.setTextColor(UiUtils.getColor(R.color.status_ready));
        }

        @Override
        public void onClick(View v) {
            // A holder built without a listener still inflates and binds, but it ignores taps.
            if (listener == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.action:
                    listener.onSwipeAction(getAdapterPosition());
                    break;
                case R.id.tag_operation:
                    // setItem sets this tag, so a body tapped before any bind has no tag and the
                    // tap is ignored.
                    Object tag = v.getTag(R.id.tag_operation);
                    if (tag != null) {
                        listener.onDraftClick((PaymentDraft) tag);
                    }
                    break;
            }
        }
    }
}
