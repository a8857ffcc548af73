/*
 * Shows account motions grouped under date headers, building on OperationAdapter, and can add an
 * all-operations button row after the data. Each date header also gets that day's turnover totals,
 * looked up by the date of the operation right after the header and filtered by the type string.
 * All row clicks reach onClick, which tells filter cancel, the button and a motion apart and
 * forwards each to ClickListener.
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

import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.model.AdapterOperation;
import ru.taltavia.faktura.jur.model.Motion;
import ru.taltavia.faktura.jur.model.OperationsByDate;
import ru.taltavia.faktura.jur.model.TurnoverTotal;
import ru.taltavia.faktura.jur.model.TurnoverTotalsList;
import ru.taltavia.faktura.jur.ui.view.ViewState;

public class MotionsAdapter extends OperationAdapter<Motion> {

    private ClickListener clickListener;
    /**
     * Source of the per-date credit and debit totals shown in date headers.
     */
    protected TurnoverTotalsList turnoverTotals;
    private static final int TYPE_ALL_OPERATION_BUTTON = 0x3C;
    private boolean hasAllOperationsButton;
    /**
     * Passed to HeaderHolder.setTotals to hide one side of the totals; setType only affects
     * headers bound after the call.
     */
    private String type;

    public interface ClickListener {
        ViewState getViewState();

        void onMotionClick(@NonNull Motion motion);

        void onAllOperationBtnClick();

        Context getContext();

        void onFilterCancel();
    }

    public MotionsAdapter(ClickListener listener, List<Motion> motions, View header, boolean emptyRowInEnd,
                          boolean hasAllOperationButton, TurnoverTotalsList turnoverTotals, String type) {
        super(listener.getContext(), motions, header, emptyRowInEnd);
        this.clickListener = listener;
        this.hasAllOperationsButton = hasAllOperationButton;
        this.turnoverTotals = turnoverTotals;
        this.type = type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    protected View getViewStateView() {
        return clickListener.getViewState().getContainer();
    }

    @Override
    public int getItemViewType(int position) {
        // When enabled and data exists, the button takes the last position; this check runs before
        // the inherited types, so that row is never treated as data or a date.
        return hasAllOperationsButton && !isEmptyDataList() && position == getItemCount() - 1 ? TYPE_ALL_OPERATION_BUTTON
                : super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // Adds one row for the button, only for a non-empty list.
        return super.getItemCount() + (hasAllOperationsButton && !isEmptyDataList() ? 1 : 0);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_ALL_OPERATION_BUTTON:
                View allOperationsView = inflater.inflate(R.layout.item_all_operations, parent, false);
                // The button row carries no operation tag, which is how onClick recognises it.
                allOperationsView.setOnClickListener(this);
                return new FakeHolder(allOperationsView);
            case VIEW_TYPE_DATA:
                return MotionHolder.createHolder(inflater, parent, this);
            default:
                return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_DATA:
                // checkPos converts the adapter position to a dataList index; that index gives
                // both the operation and whether it opens its date block.
                int pos = checkPos(position);
                AdapterOperation operation = OperationsByDate.getOperation(dataList, pos);
                MotionHolder motionHolder = (MotionHolder) holder;
                motionHolder.setOperation((Motion) operation, OperationsByDate.isFirstInBlockOperation(dataList, pos));
                break;
            case TYPE_DATE:
                super.onBindViewHolder(holder, position);
                int posInList = checkPos(position);
                // The entry after a date header is the first operation under that date, and its
                // date selects the totals; when there is no such entry, the totals are left as
                // they were.
                AdapterOperation nextOperation = OperationsByDate.getOperation(dataList, (posInList + 1));
                if (nextOperation != null) {
                    TurnoverTotal turnoverTotal = OperationsByDate.getTotalsByDate(turnoverTotals, nextOperation.getDate());
                    ((HeaderHolder) holder).setTotals(turnoverTotal, type);
                }
                break;
            default:
                super.onBindViewHolder(holder, position);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The filter cancel id is checked first; any other view with no motion tag along its
        // parent chain counts as the all-operations button.
        Motion motion = (Motion) getOperationByView(v);
        if (v.getId() == R.id.filter_cancel) {
            clickListener.onFilterCancel();
        } else if (motion == null) {
            clickListener.onAllOperationBtnClick();
        } else {
            clickListener.onMotionClick(motion);
        }
    }


    static class MotionHolder extends OperationHolder {

        TextView purpose;
        View topDivider;

        private MotionHolder(@NonNull View v) {
            super(v);
            purpose = (TextView) v.findViewById(R.id.purpose);
            topDivider = v.findViewById(R.id.top_divider);
        }

        static MotionHolder createHolder(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                         View.OnClickListener listener) {
            View v = inflater.inflate(R.layout.item_motion, parent, false);
            // The adapter is the row's click listener, and setOperation puts the motion on this
            // same view.
            v.setOnClickListener(listener);
            return new MotionHolder(v);
        }

        void setOperation(Motion motion, boolean needShowHeader) {
            // Stored under the tag key that getOperationByView reads in onClick.
            itemView.setTag(R.id.tag_operation, motion);
            amount.setSum(motion.getAmount(), motion.getCurrencyCode());
            Context ctx = number.getContext();
            // The number line is a formatted string resource holding the document name and number.
            number.setText(ctx.getString(R.string.operation_type_number, motion.getDocName(), motion.getNumber()));

            purpose.setText(motion.getNameForAdapter());
            // The divider is shown only for the first operation in a date block.
            topDivider.setVisibility(needShowHeader ? View.VISIBLE : View.GONE);
        }
    }

}
