/*
 * Lists deposits in a RecyclerView, with an optional header view at position 0. When the list is
 * empty and a header exists, the listener's view-state container fills the next row. Deposit rows
 * show the product name and one sum line per account. A tap goes through this adapter's onClick,
 * which reads the bound Deposit from a view tag and passes it to ClickListener.onDepositClick.
 * Header and state rows wrap views supplied from outside in FakeHolder and are never bound.
 */
package ru.taltavia.faktura.jur.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.model.Deposit;
import ru.taltavia.faktura.jur.model.DepositAccount;
import ru.taltavia.faktura.jur.ui.view.RobotoTextView;
import ru.taltavia.faktura.jur.ui.view.SumTextView;
import ru.taltavia.faktura.jur.ui.view.ViewState;

public class DepositsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private static final int TYPE_SINGLE = 1;
    private static final int TYPE_VIEW_STATE = -1;
    private static final int TYPE_HEADER = -3;

    /**
     * Supplies the context for inflation, the view-state container and the click callback.
     */
    private ClickListener listener;
    private LayoutInflater inflater;
    private List<Deposit> deposits;
    private View header;

    public interface ClickListener {
        void onDepositClick(Deposit deposit);

        ViewState getViewState();

        Context getContext();
    }

    public DepositsAdapter(@NonNull ClickListener listener, ArrayList<Deposit> deposits, View header) {
        this.deposits = deposits;
        this.listener = listener;
        this.header = header;
        // Without a context the inflater stays null, and only header and state rows can then be
        // created.
        if (listener.getContext() != null)
            inflater = LayoutInflater.from(listener.getContext());
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 && header != null)
            return TYPE_HEADER;
        // The state row sits right after the header, or first when there is none; getItemCount
        // reserves a row for it only when a header is present.
        if (emptyList() && position == (header == null ? 0 : 1))
            return TYPE_VIEW_STATE;
        else
            return TYPE_SINGLE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_VIEW_STATE:
                return new FakeHolder(listener.getViewState().getContainer());
            case TYPE_HEADER:
                return new FakeHolder(header);
            default:
                View v = inflater.inflate(R.layout.item_deposit, parent, false);
                return new SingleHolder(v, this);
        }
    }

    private boolean emptyList() {
        return deposits == null || deposits.isEmpty();
    }

    /**
     * Maps an adapter position to a list index by skipping the header row: with a header, position
     * 2 gives deposits[1]. Out-of-range indexes give null.
     */
    private Deposit getDeposit(int position) {
        if (header != null) {
            position--;
        }
        return position >= 0 && position < deposits.size() ? deposits.get(position) : null;
    }

    @Override
    public int getItemCount() {
        int count;
        if(deposits == null)
            count = 0;
        else
            count = deposits.size();
        if (header != null) {
            // With a header, an empty list still needs two rows, the header and the state row;
            // otherwise the header adds one, so 3 deposits give 4 rows. Without a header an empty
            // list gives 0 rows.
            count = count == 0 ? count + 2 : count + 1;
        }
        return count;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only deposit rows are bound; header and state rows arrive ready-made.
        if (getItemViewType(position) == TYPE_SINGLE)
            ((SingleHolder) holder).setProduct(getDeposit(position));
    }

    @Override
    public void onClick(View v) {
        View parent = v;
        // Climbs from the tapped view until it reaches the tag_deposit view or runs out of View
        // parents, then reads the tag_req_key tag from the view it stopped on.
        while (parent.getId() != R.id.tag_deposit && parent.getParent() instanceof View) {
            parent = (View) parent.getParent();
        }
        Deposit deposit = (Deposit) parent.getTag(R.id.tag_req_key);
        listener.onDepositClick(deposit);
    }

    private static class SingleHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        RobotoTextView name;
        LinearLayout list;

        SingleHolder(View v, View.OnClickListener listener) {
            super(v);
            // Only the tag_deposit view receives clicks, with the adapter as its listener.
            View view = v.findViewById(R.id.tag_deposit);
            view.setOnClickListener(listener);
            icon = (ImageView) v.findViewById(R.id.icon);
            name = (RobotoTextView) v.findViewById(R.id.name);
            list = (LinearLayout) v.findViewById(R.id.list);
        }

        void setProduct(@NonNull Deposit deposit) {
            // Stored under tag_req_key, the key onClick reads back.
            itemView.setTag(R.id.tag_req_key, deposit);
            name.setText(deposit.getProductName());
            // Clears the account lines from the previous bind, since holders are recycled between
            // deposits.
            list.removeAllViewsInLayout();
            for (DepositAccount acc : deposit.getDepositAccountsList()) {
                if (acc != null) {
                    // Given a root, View.inflate attaches the new view to list, so it becomes the
                    // last child; the root of deposit_acc_sum must be a SumTextView for the cast
                    // below. A null currency gives an empty code.
                    View.inflate(list.getContext(), R.layout.deposit_acc_sum, list);
                    ((SumTextView) list.getChildAt(list.getChildCount() - 1))
                            .setSum(acc.getAmount(), acc.getCurrency() != null ? acc.getCurrency().getCode() : "");
                }
            }
        }
    }

}
