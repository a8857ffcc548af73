/*
 * Base for operation lists whose dataList mixes date entries and operations, as told apart by
 * OperationsByDate. It turns inherited data rows into date headers or operations, and can add a
 * spacer row of fab_bottom_offset height after a non-empty list. It binds the header dates, while
 * subclasses create and bind the operation rows. getOperationByView lets click handlers recover
 * the operation from a tapped view.
 */
package ru.taltavia.faktura.jur.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.model.AdapterOperation;
import ru.taltavia.faktura.jur.model.OperationsByDate;
import ru.taltavia.faktura.jur.model.TurnoverTotal;
import ru.taltavia.faktura.jur.ui.view.SumTextView;

public abstract class OperationAdapter<T extends AdapterOperation> extends ViewStateAdapter<T>
        implements View.OnClickListener {

    /**
     * View types added on top of the inherited ones, with values distinct from the loading and
     * data types.
     */
    protected static final int TYPE_DATE = 0x5C;
    protected static final int TYPE_ROW_IN_END = 0x5D;
    protected boolean addEmptyRowInEnd;

    protected OperationAdapter(Context context, List<T> dataList, View header, boolean addEmptyRowInEnd) {
        super(context, dataList, header);
        this.addEmptyRowInEnd = addEmptyRowInEnd;
    }

    @Override
    public int getItemViewType(int position) {
        // The spacer is the last row only when enabled and data exists, matching the extra row in
        // getItemCount; getItemCount can be overridden, so the last position follows the subclass
        // count.
        if (addEmptyRowInEnd && position == getItemCount() - 1  && !isEmptyDataList()) {
            return TYPE_ROW_IN_END;
        } else {
            int type = super.getItemViewType(position);
            // Data rows whose list entry is not an operation become date headers; other inherited
            // types pass through unchanged.
            return type == VIEW_TYPE_DATA ? !OperationsByDate.isOperation(dataList, checkPos(position)) ? TYPE_DATE : VIEW_TYPE_DATA : type;
        }
    }

    @Override
    public int getItemCount() {
        return super.getItemCount() + (addEmptyRowInEnd && !isEmptyDataList() ? 1 : 0);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case TYPE_DATE:
                holder = HeaderHolder.createHolder(inflater, parent);
                break;
            case TYPE_ROW_IN_END:
                Context ctx = parent.getContext();
                View view = new View(ctx);
                // An empty view with a minimum height of fab_bottom_offset, leaving room below the
                // last row.
                view.setMinimumHeight(ctx.getResources().getDimensionPixelSize(R.dimen.fab_bottom_offset));
                holder = new FakeHolder(view);
                break;
            case TYPE_HEADER:
                // header holder: its filter cancel button is handled by this adapter
                holder = super.onCreateViewHolder(parent, viewType);
                // The header layout must contain filter_cancel, since the lookup result is
                // used without a null check.
                holder.itemView.findViewById(R.id.filter_cancel).setOnClickListener(this);
                break;
            default:
                holder = super.onCreateViewHolder(parent, viewType);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int posInList;
        // Only date headers are bound here; spacer and header rows need no binding, and subclasses
        // bind the operation rows.
        switch (getItemViewType(position)) {
            case TYPE_DATE:
                posInList = checkPos(position);
                HeaderHolder headerHolder = (HeaderHolder) holder;
                // The date text comes from the list entry at the converted index.
                String name = OperationsByDate.getDate(dataList, posInList);
                headerHolder.headerName.setText(name);
                break;
            default:
                break;
        }
    }

    @Nullable
    AdapterOperation getOperationByView(View v) {
        View parent = v;
        // Climbs from v to the nearest view with id tag_operation, or to the top of the View
        // chain, and returns whatever tag_operation tag that view holds, which may be null.
        while (parent.getId() != R.id.tag_operation && parent.getParent() instanceof View) {
            parent = (View) parent.getParent();
        }
        return (AdapterOperation) parent.getTag(R.id.tag_operation);
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        TextView headerName;
        SumTextView creditSum;
        SumTextView debitSum;

        private HeaderHolder(@NonNull View v) {
            super(v);
            headerName = (TextView) v.findViewById(R.id.header_name);
            creditSum = (SumTextView) v.findViewById(R.id.credit_sum);
            debitSum = (SumTextView) v.findViewById(R.id.debit_sum);
        }

        private static HeaderHolder createHolder(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent) {
            View v = inflater.inflate(R.layout.item_header, parent, false);
            return new HeaderHolder(v);
        }

        /**
         * Shows the credit and debit sums in the totals' currency. With type "INCOMING", credit
         * 100 and debit 50, only the credit is shown; "OUTCOMING" hides the credit instead. A null
         * total or a null side hides that sum, and any other type shows both when present.
         */
        void setTotals(TurnoverTotal turnoverTotal, String type) {
            BigDecimal credit = turnoverTotal != null ? turnoverTotal.getCredit() : null;
            BigDecimal debit = turnoverTotal != null ? turnoverTotal.getDebit() : null;

            if (credit == null || "OUTCOMING".equals(type)) {
                creditSum.setVisibility(View.GONE);
            } else {
                creditSum.setSum(credit, turnoverTotal.getCurrency().getCode());
                creditSum.setVisibility(View.VISIBLE);
            }

            if (debit == null || "INCOMING".equals(type)) {
                debitSum.setVisibility(View.GONE);
            } else {
                debitSum.setSum(debit, turnoverTotal.getCurrency().getCode());
                debitSum.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Base holder for operation rows, with amount and number fields; subclasses add their own
     * fields and binding.
     */
    protected static class OperationHolder extends RecyclerView.ViewHolder {
        SumTextView amount;
        TextView number;

        protected OperationHolder(@NonNull View view) {
            super(view);
            amount = (SumTextView) view.findViewById(R.id.amount);
            number = (TextView) view.findViewById(R.id.number);
        }

        protected void setOperation(AdapterOperation operation) {
            // Stored under tag_operation so getOperationByView can find the operation on click.
            itemView.setTag(R.id.tag_operation, operation);
            amount.setSum(operation.getAmount(), operation.getCurrencyCode());
            number.setText(operation.getNumber());
        }
    }
}
